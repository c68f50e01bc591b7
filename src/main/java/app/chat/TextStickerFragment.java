/*
 * Lets the user place text stickers over the main image and flatten them into it. The add button
 * and taps on selected stickers open TextInputDialog, and confirmed text becomes an inflated
 * sticker view added both to the TextStickerView panel and to stickerViews, which add, remove and
 * removeAll keep in step. Each sticker's border background, close icon and border tag together
 * form its selection state. enterStickerMode shows the panel in place of the main image;
 * saveSticker clears selection, crops the panel's drawing cache to the image, commits it when any
 * sticker exists, and restoreEditor then empties the panel and returns to mode 0.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.dev.R;
import com.melvarex.editor.editimage.view.TextStickerView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TextStickerFragment extends BaseEditFragment
        implements EditorPanel, StickerEventListener, SelectionListener3, View.OnClickListener {
    public static final String TAG = "X.god";
    /**
     * Set in onCreateView; hideKeyboard and isKeyboardActive depend on it.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Kept so onDestroy can cancel a capture still in flight.
     */
    private Disposable saveTask;
    /**
     * Tracks the stickers added to the panel; selection clearing walks it and saveSticker commits
     * only when it is non-empty.
     */
    private List<View> stickerViews;
    /**
     * The shared panel from the activity layout; several methods have a local or parameter of the
     * same name, so this.stickerView is used there to mean the panel.
     */
    private TextStickerView stickerView;
    private View rootView;


    public static TextStickerFragment newInstance() {
        TextStickerFragment fragment = new TextStickerFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        rootView = inflater.inflate(R.layout.fragment_edit_image_text, container, false);
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel's drawing cache is turned on so captureSticker can read it, and stickerViews
        // is created here, so adding or saving needs onActivityCreated to have run.
        stickerView = (TextStickerView) getActivity().findViewById(R.id.text_sticker_panel);
        stickerView.setDrawingCacheEnabled(true);
        stickerViews = new ArrayList<>();

        rootView.findViewById(R.id.btn_apply).setOnClickListener(new SaveClickListener());
        ((LinearLayout) rootView.findViewById(R.id.add_text_button)).setOnClickListener(this);
    }

    public void editStickerText(View v, String text, int textColor) {
        // The dialog opens prefilled with the sticker's current text and color, and confirming
        // routes to updateStickerText for that same view.
        TextInputDialog.show(editActivity, text, textColor).setOnConfirmListener((s, color) -> updateStickerText(v, s, color));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.add_text_button) {
            // Confirming the empty dialog creates a new sticker through addTextSticker.
            TextInputDialog.show(editActivity).setOnConfirmListener(this::addTextSticker);
        }
    }

    public void onStickerSelected(View v) {

    }

    public void onStickerTouchStart() {

    }

    public void onStickerTouchEnd() {
    }

    public void onSelected() {
        onStickerTouchStart();
    }

    public void onDeselected() {
        onStickerTouchEnd();
    }

    public void hideKeyboard() {
        // Needs an attached activity, a focused view for the window token and an active input
        // method; otherwise nothing happens.
        if (getActivity() != null && getActivity().getCurrentFocus() != null && isKeyboardActive()) {
            inputMethodManager.hideSoftInputFromWindow((getActivity().getCurrentFocus().getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isKeyboardActive() {
        // isActive() without a view reports whether any view is active in the input method, not
        // only this fragment's views.
        return inputMethodManager.isActive();
    }

    public void refreshBitmap() {
        stickerView.updateBitmap(editActivity.getMainBitmap());
    }

    public void saveSticker() {
        // Passing null deselects every sticker, so borders and close icons are hidden before the
        // panel is captured into the saved bitmap.
        clearSelection((View) null);
        // Both the capture and the result run on the main thread.
        saveTask = Single.fromCallable(() -> captureSticker(stickerView))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bitmap -> {
                            // With no stickers the captured bitmap is dropped and the main bitmap
                            // stays as it was; the editor is restored either way.
                            if (stickerViews.size() > 0) {
                                editActivity.changeMainBitmap(bitmap, true);
                            }
                            restoreEditor();
                        },
                        e -> {
                            e.printStackTrace();
                            restoreEditor();
                            Toast.makeText(getContext(), getString(R.string.editor_save_failed), Toast.LENGTH_SHORT).show();
                        }
                );
    }

    /**
     * Removes every sticker and returns the activity to mode 0 and pager page 0, with the main
     * image and header back in place.
     */
    private void restoreEditor() {
        hideKeyboard();
        removeAllStickers();

        editActivity.mode = 0;
        editActivity.bottomPager.setCurrentItem(0);
        editActivity.mainImage.setVisibility(View.VISIBLE);

        editActivity.headerSwitcher.showMainHeader();
        editActivity.actionButton.setVisibility(View.VISIBLE);

        stickerView.setVisibility(View.GONE);
    }

    /**
     * Mode 5 marks the text panel as active; the panel shows the current main bitmap in place of
     * the hidden main image.
     */
    public void enterStickerMode() {
        editActivity.mode = 5;
        editActivity.mainImage.setVisibility(View.GONE);
        stickerView.updateBitmap(editActivity.getMainBitmap());

        editActivity.headerSwitcher.showEditHeader();
        editActivity.actionButton.setVisibility(View.GONE);

        stickerView.setVisibility(View.VISIBLE);
    }

    private void removeAllStickers() {
        stickerView.removeAllViews();
        stickerViews.clear();
    }

    // Crops the drawing cache to the area of the image shown in the center.
    private Bitmap captureSticker(View v) {
        Bitmap top = v.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        int y = stickerView.getHeight() / 2;
        int x = stickerView.getWidth() / 2;
        int height = stickerView.getBitmapHolderImageView().getHeight();
        int width = stickerView.getBitmapHolderImageView().getWidth();
        return Bitmap.createBitmap(top, x - width / 2, y - height / 2, width, height);
    }

    public void onDestroy() {
        if (saveTask != null && !saveTask.isDisposed()) saveTask.dispose();
        super.onDestroy();
    }

    public void addTextSticker(String text, int textColor) {
        View stickerView = createStickerView();
        final TextView textView = (TextView) stickerView.findViewById(R.id.sticker_text);
        final ImageView close = (ImageView) stickerView.findViewById(R.id.sticker_remove);
        final FrameLayout border = (FrameLayout) stickerView.findViewById(R.id.sticker_border);

        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sticker_text_size));

        DragScaleTouchListener touchListener = new DragScaleTouchListener(close, this.stickerView, editActivity.mainImage, this, getContext());
        touchListener.setGestureCallback(new GestureCallback() {
            // Lets the first tap on a sticker only select it; a later tap on an already selected
            // sticker opens the edit dialog. This depends on onDown running before onClick for the
            // same tap.
            boolean justSelected = false;

            public void onClick() {
                // A border tag that is still null, as on a newly added sticker, counts as not
                // selected.
                boolean bordered = border.getTag() != null && (Boolean) border.getTag();
                if (bordered && !justSelected) {
                    String text = textView.getText().toString();
                    int textColor = textView.getCurrentTextColor();
                    editStickerText(stickerView, text, textColor);
                }
            }

            public void onDown() {
                boolean bordered = border.getTag() != null && (Boolean) border.getTag();
                if (!bordered) {
                    border.setBackgroundResource(R.drawable.sticker_border_selected);
                    close.setVisibility(View.VISIBLE);
                    border.setTag(true);
                    // Here stickerView is this sticker, so every other sticker is deselected and
                    // only this one stays selected.
                    clearSelection(stickerView);
                    justSelected = true;
                } else {
                    justSelected = false;
                }
            }

            public void onLongClick() {
            }
        });

        stickerView.setOnTouchListener(touchListener);
        addStickerView(stickerView);
    }

    private View createStickerView() {
        // Inflated without a parent; addStickerView supplies the layout params when adding it to
        // the panel.
        View stickerView = LayoutInflater.from(getContext()).inflate(R.layout.text_sticker_item, (ViewGroup) null);
        final TextView text = (TextView) stickerView.findViewById(R.id.sticker_text);
        if (text != null) {
            text.setGravity(Gravity.CENTER);
            ImageView close = (ImageView) stickerView.findViewById(R.id.sticker_remove);
            if (close != null) {
                // The close icon removes only the sticker it belongs to.
                close.setOnClickListener(v -> removeStickerView(stickerView));
            }
        }
        return stickerView;
    }

    /**
     * Deselects each tracked sticker except except by removing its border background, hiding its
     * close icon and setting its tag to false; null deselects all.
     */
    private void clearSelection(View except) {
        for (View stickerView : stickerViews) {
            if (stickerView != except) {
                FrameLayout border = (FrameLayout) stickerView.findViewById(R.id.sticker_border);
                border.setBackgroundResource(0);

                ImageView close = (ImageView) stickerView.findViewById(R.id.sticker_remove);
                close.setVisibility(View.GONE);
                border.setTag(false);
            }
        }
    }

    public void updateStickerText(View stickerView, String text, int textColor) {
        TextView textView = (TextView) stickerView.findViewById(R.id.sticker_text);
        // The update applies only to a sticker still in the list and only for non-empty text, so
        // confirming an empty dialog leaves the sticker as it was.
        if (textView != null && stickerViews.contains(stickerView) && !TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setTextColor(textColor);
            // Relayout is requested because new text can change the sticker's wrap-content size.
            this.stickerView.updateViewLayout(stickerView, stickerView.getLayoutParams());
            int index = stickerViews.indexOf(stickerView);
            if (index > -1) {
                stickerViews.set(index, stickerView);
            }
        }
    }

    private void addStickerView(View stickerView) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every new sticker starts centred in the panel.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.stickerView.addView(stickerView, layoutParams);
        stickerViews.add(stickerView);

        // Others are deselected while the new sticker keeps its inflated look, with no border tag
        // yet.
        clearSelection(stickerView);
    }

    private void removeStickerView(View stickerView) {
        // Removal updates both the panel and the list so they stay in step, then redraws the panel
        // and clears any selection.
        this.stickerView.removeView(stickerView);
        stickerViews.remove(stickerView);
        this.stickerView.invalidate();
        clearSelection(null);
    }

    final class SaveClickListener implements View.OnClickListener {

        private SaveClickListener() {
        }

        public void onClick(View v) {
            saveSticker();
        }
    }
}
