/*
 * Edits saturation with a seek bar. resetToOriginal switches the edit activity into mode 9: it
 * hides the main image and menus, shows the saturation view with the main bitmap, and dragging the
 * bar then sets that view's saturation live. Confirming runs applySaturation, which filters the
 * view's bitmap with SaturationFilter and hands it to changeMainBitmap, unless the bar sits at its
 * maximum. It then restores mode 0, the first menu page, the main image and the menus. The seek
 * bar is bound in onCreateView and wired in onActivityCreated, so both must run before the other
 * methods.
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
import com.melvarex.editor.editimage.view.SaturationView;
import com.melvarex.editor.editimage.view.imagezoom.ImageViewTouchBase;

/**
 * 饱和度
 *
 */
public class SaturationFragment extends BaseEditFragment {
  public static final String W = "X.goo";
  private View rootView;
  private boolean isEnable = true;
  private View btnConfirm;

  public static SaturationFragment newInstance() {
    SaturationFragment fragment = new SaturationFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_saturation, null);

    bindViews(rootView);
    return rootView;
  }

  @Override

  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  private void bindViews(View rootView) {

    seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    btnConfirm = rootView.findViewById(R.id.btn_apply);
    // The activity's saturation view is cached here for applySaturation; the change listener below
    // reads it from the activity directly.
    saturationView = getEditActivity().saturationView;
    btnConfirm.setOnClickListener(new ConfirmClickListener());
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is centred on half the maximum (integer division) and divided by 10: with a
        // maximum of 100, progress 70 gives 20 and a saturation of 2.0, while progress 30 gives
        // -2.0.
        float s = progress - (seekBar.getMax() / 2);
        editActivity.saturationView.setSaturation(s / 10);
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    resetSeekBar();
  }

  public void resetToOriginal() {

    // 切换到饱和度模式
    editActivity.mode = 9;
    editActivity.mainImage.setImageBitmap(editActivity.getMainBitmap());
    editActivity.mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    editActivity.mainImage.setVisibility(View.GONE);
    editActivity.saturationView.setImageBitmap(editActivity.getMainBitmap());
    editActivity.saturationView.setVisibility(View.VISIBLE);
    resetSeekBar();
    // 切换底栏
    editActivity.menuBar.hide();
    editActivity.menuView.setVisibility(View.GONE);
  }

  private void resetSeekBar() {

    // Progress at the maximum is the state applySaturation treats as unchanged, so the filter is
    // skipped.
    seekBar.setProgress(seekBar.getMax());
  }

  public void applySaturation() {

    if (seekBar.getProgress() != seekBar.getMax()) {
      // 生成饱和度图片
      Bitmap bmpResult = ((BitmapDrawable) saturationView.getDrawable()).getBitmap();
      bmpResult = SaturationFilter.adjustSaturation(bmpResult, saturationView.getSaturation());
      editActivity.changeMainBitmap(bmpResult, true);
    }
    // 恢复主图
    editActivity.mode = 0;
    editActivity.menuPager.setCurrentItem(0);
    editActivity.mainImage.setVisibility(View.VISIBLE);
    editActivity.saturationView.setVisibility(View.GONE);
    // 恢复底栏
    editActivity.menuBar.show();
    editActivity.menuView.setVisibility(View.VISIBLE);
  }
  SaturationView saturationView;
  SeekBar seekBar;
  final class ConfirmClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

      applySaturation();
    }
  }
}
