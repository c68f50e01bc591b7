/*
 * Provides the skin smoothing and whitening panel of the image editor. enterBeautyMode puts the
 * shared EditImageActivity into mode 7 with a fixed, fit-to-screen view. Each time a slider is
 * released, applyBeautyPreview runs PhotoProcessing on a copy of the main bitmap in the background
 * and shows the result without committing it. The apply button calls saveBeauty, which commits the
 * last preview only when a level is nonzero, then resets both sliders and returns the activity to
 * its main mode. Pending processing is dropped when the fragment pauses or is destroyed.
 */
package app.chat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melvarex.dev.R;
import com.melvarex.editor.BaseActivity;
import com.melvarex.editor.editimage.fliter.PhotoProcessing;
import com.melvarex.editor.editimage.view.imagezoom.ImageViewTouchBase;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BeautyFragment extends BaseEditFragment
        implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "X.gog";

    private View rootView;
    private SeekBar smoothSeekBar;
    private SeekBar whiteSeekBar;
    private Dialog progressDialog;

    /**
     * The current preview job, kept so a newer slider release can cancel it before starting
     * another one.
     */
    private Disposable processTask;
    /**
     * Last finished preview; saveBeauty commits it only while at least one level is nonzero.
     */
    private Bitmap beautyBitmap;
    /**
     * Cleared in onPause, which cancels jobs but lets the container take new ones, and disposed
     * for good in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private int smoothLevel = 0;
    private int whiteLevel = 0;


    public static BeautyFragment newInstance() {
        BeautyFragment fragment = new BeautyFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_edit_image_beauty, null);
        smoothSeekBar = rootView.findViewById(R.id.smooth_seek_bar);
        whiteSeekBar = rootView.findViewById(R.id.white_seek_bar);
        progressDialog = BaseActivity.createProgressDialog(getActivity(), R.string.editor_processing, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.btn_apply).setOnClickListener(new ApplyClickListener());
        smoothSeekBar.setOnSeekBarChangeListener(this);
        whiteSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The preview is rebuilt only when a slider is released, not on each progress tick, so
     * dragging does not start a job per step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        applyBeautyPreview();
    }

    /**
     * Uses editActivity directly, so it needs onActivityCreated to have run first.
     */
    protected void applyBeautyPreview() {
        // Cancelling first means only the latest slider values can reach the screen.
        if (processTask != null && !processTask.isDisposed())
            processTask.dispose();
        smoothLevel = smoothSeekBar.getProgress();
        whiteLevel = whiteSeekBar.getProgress();
        // With both levels at 0 the untouched main bitmap is shown and no job runs; beautyBitmap
        // keeps any older preview, which saveBeauty ignores because it checks the levels too.
        if (smoothLevel == 0 && whiteLevel == 0) {
            editActivity.mainImage.setImageBitmap(editActivity.getMainBitmap());
            return;
        }

        // Work runs on the io scheduler and results arrive on the main thread; the dialog is shown
        // on subscribe and doFinally dismisses it on success, error or cancellation. Errors are
        // swallowed, so a failed job leaves the previous image on screen.
        processTask = processBeauty(smoothLevel, whiteLevel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(
                        (Consumer<Disposable>) d -> progressDialog.show())
                .doFinally(
                        (Action) () -> progressDialog.dismiss())
                .subscribe(
                        bitmap -> {
                            if (bitmap == null)
                                return;
                            editActivity.mainImage.setImageBitmap(bitmap);
                            beautyBitmap = bitmap;
                        }, error -> {
                        });
        disposables.add(processTask);
    }

    private Observable<Bitmap> processBeauty(int skinLevel, int whiteLevel) {
        return Observable.fromCallable((Callable<Bitmap>) () -> {
            // Processing works on a mutable ARGB_8888 copy from copy(), so the activity's main
            // bitmap stays unchanged until saveBeauty commits the result.
            Bitmap bitmap = Bitmap.createBitmap(editActivity.getMainBitmap().copy(Bitmap.Config.ARGB_8888, true));
            PhotoProcessing.handleSmoothAndWhiteSkin(bitmap, skinLevel, whiteLevel);
            return bitmap;
        });
    }

    public void saveBeauty() {
        // Example: raise smoothing to 5, release, then drag it back to 0 with whitening at 0;
        // beautyBitmap is still set but both levels are 0, so nothing is committed.
        if (beautyBitmap != null && !(smoothLevel == 0 && whiteLevel == 0)) {
            Log.e("123", "beauty yapıldı");
            editActivity.changeMainBitmap(beautyBitmap, true);
        } else {
            Log.e("123", "beauty yapılmadı");
        }
        // From here on the panel is reset and the activity goes back to mode 0 and pager page 0
        // whether or not anything was committed.
        smoothLevel = 0;
        whiteLevel = 0;

        smoothSeekBar.setProgress(0);
        whiteSeekBar.setProgress(0);
        editActivity.mode = 0;
        editActivity.bottomPager.setCurrentItem(0);
        editActivity.mainImage.setImageBitmap(editActivity.getMainBitmap());
        editActivity.mainImage.setVisibility(View.VISIBLE);
        editActivity.mainImage.setScaleEnabled(true);

        editActivity.headerSwitcher.showMainHeader();
        editActivity.actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mode 7 marks the beauty panel as active; scaling is turned off so the preview stays fit to
     * screen while the sliders are used.
     */
    public void enterBeautyMode() {
        editActivity.mode = 7;
        editActivity.mainImage.setImageBitmap(editActivity.getMainBitmap());
        editActivity.mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        editActivity.mainImage.setScaleEnabled(false);

        editActivity.headerSwitcher.showEditHeader();
        editActivity.actionButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Clearing here cancels a running job, whose doFinally then dismisses the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        disposables.clear();
    }

    final class ApplyClickListener implements View.OnClickListener {

        private ApplyClickListener() {
        }

        public void onClick(View v) {
            saveBeauty();
        }
    }
}
