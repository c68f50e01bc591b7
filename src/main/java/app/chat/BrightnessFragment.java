/*
 * Provides the brightness panel of the image editor. enterBrightnessMode puts the activity in mode
 * 8, hides the main image and shows its bitmap in the activity's BrightnessView, whose brightness
 * follows the seek bar live. The apply button calls applyBrightness: if the bar is off its
 * midpoint, it bakes the view's current brightness into a new bitmap through BrightnessUtils and
 * commits it. In every case it then restores the main image and header.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melvarex.dev.R;
import com.melvarex.editor.editimage.view.BrightnessView;
import com.melvarex.editor.editimage.view.imagezoom.ImageViewTouchBase;

public class BrightnessFragment extends BaseEditFragment {
    public static final String TAG = "X.goh";
    BrightnessView brightnessView;
    SeekBar seekBar;
    private View confirmView;
    private View rootView;
    private boolean active = true;

    public static BrightnessFragment newInstance() {
        BrightnessFragment fragment = new BrightnessFragment();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_image_brightness, null);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        seekBar = rootView.findViewById(R.id.brightness_seek_bar);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        confirmView = rootView.findViewById(R.id.btn_apply);
        // The same view the activity owns; applyBrightness reads both its drawable and its
        // brightness from here.
        this.brightnessView = getEditActivity().brightnessView;

        confirmView.setOnClickListener(new ConfirmClickListener());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The middle of the seek bar means unchanged brightness.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // getMax() / 2 is integer division, and bright / 10 is float division; with a max
                // of 100, progress 70 gives bright 20 and setBright(2.0), while progress 50 gives
                // 0.
                float bright = progress - seekBar.getMax() / 2;
                editActivity.brightnessView.setBright(bright / 10);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runs after the listener is attached, so if this moves the bar, the listener also pushes
        // a brightness of 0 to the view.
        resetSeekBar();
    }

    /**
     * The view is reset to the midpoint each time the panel opens, so a brightness from an earlier
     * visit is not carried over.
     */
    public void enterBrightnessMode() {
        editActivity.mode = 8;
        editActivity.mainImage.setImageBitmap(editActivity.getMainBitmap());
        editActivity.mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        editActivity.mainImage.setVisibility(View.GONE);

        editActivity.brightnessView.setImageBitmap(editActivity.getMainBitmap());
        editActivity.brightnessView.setVisibility(View.VISIBLE);
        resetSeekBar();

        editActivity.headerSwitcher.showEditHeader();
        editActivity.actionButton.setVisibility(View.GONE);
    }

    public void applyBrightness() {
        // A bar left at its midpoint means no change, so no new bitmap is made or committed.
        if (seekBar.getProgress() != seekBar.getMax() / 2) {
            // The bitmap is read back from the view's drawable, which enterBrightnessMode set from
            // the main bitmap; the cast needs that drawable to be a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) brightnessView.getDrawable()).getBitmap();
            editActivity.changeMainBitmap(
                    BrightnessUtils.applyBrightness(bitmap, brightnessView.getBright()),
                    true);
        }

        editActivity.mode = 0;
        editActivity.bottomPager.setCurrentItem(0);
        editActivity.mainImage.setVisibility(View.VISIBLE);

        editActivity.brightnessView.setVisibility(View.GONE);

        editActivity.headerSwitcher.showMainHeader();
        editActivity.actionButton.setVisibility(View.VISIBLE);
    }

    private void resetSeekBar() {
        // With an odd max such as 101 the midpoint rounds down to 50.
        seekBar.setProgress(seekBar.getMax() / 2);
    }

    final class ConfirmClickListener implements View.OnClickListener {

        private ConfirmClickListener() {
        }

        public void onClick(View v) {
            applyBrightness();
        }
    }
}
