/*
 * Hosts the image editor. onCreate reads the source and output paths from the launching intent,
 * wires the views and six panel fragments into the bottom pager, and then loads the source image
 * scaled toward the screen size. Panels replace the shown image through changeMainBitmap, and a
 * recorded change raises editCount. Saving writes a JPEG only when that count is above zero, and
 * on success returns both paths plus the edited flag. The public mode field is shared state that
 * tells onBackPressed which open panel to apply; any other mode cancels the activity.
 */
package com.melvarex.editor.editimage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.dev.R;
import com.melvarex.editor.BaseActivity;
import com.melvarex.editor.editimage.view.BrightnessView;
import com.melvarex.editor.editimage.view.SaturationView;
import com.melvarex.editor.editimage.view.StickerView;
import com.melvarex.editor.editimage.view.imagezoom.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.chat.BeautyFragment;
import app.chat.BrightnessFragment;
import app.chat.MainMenuFragment;
import app.chat.SaturationFragment;
import app.chat.StickerFragment;
import app.chat.TextStickerFragment;

import java.io.FileOutputStream;

/**
 * The image editor. Opens the image at source_path; the menu on the bottom pager leads to the
 * sticker, text, brightness, saturation and beauty panels. Saving writes the edited image to
 * output_path and returns is_image_edited, source_path and output_path.
 */
public class EditImageActivity extends BaseActivity {
    /**
     * SOURCE_PATH and OUTPUT_PATH appear in both the launching intent and the result,
     * IS_IMAGE_EDITED appears only in the result, and FORCE_PORTRAIT is only read from the
     * launching intent.
     */
    public static final String SOURCE_PATH = "source_path";
    public static final String OUTPUT_PATH = "output_path";
    public static final String IS_IMAGE_EDITED = "is_image_edited";
    public static final String FORCE_PORTRAIT = "force_portrait";

    /** 0 is the main view; each panel sets its own mode while it is open. */
    public int mode = 0;
    /**
     * These views, and the fragments below, are assigned once in onCreate and are null before it
     * runs.
     */
    public ImageViewTouchBase mainImage;
    public BrightnessView brightnessView;
    public SaturationView saturationView;
    public StickerView stickerView;
    public HeaderSwitcher headerSwitcher;
    public View actionButton;
    public ViewPager bottomPager;
    /** The same top bar, save button and pager, under the names the saturation and sticker panels use. */
    public HeaderSwitcher menuBar;
    public View menuView;
    public ViewPager menuPager;

    public MainMenuFragment mainMenuFragment;
    public StickerFragment stickerFragment;
    public TextStickerFragment textStickerFragment;
    public BrightnessFragment brightnessFragment;
    public SaturationFragment saturationFragment;
    public BeautyFragment beautyFragment;

    /**
     * The bitmap currently shown; changeMainBitmap replaces it and saveImage compresses it.
     */
    private Bitmap mainBitmap;
    private String sourcePath;
    private String outputPath;
    /**
     * Number of recorded edits; only whether it is above zero matters, because that decides
     * whether saveImage writes outputPath.
     */
    private int editCount = 0;

    /**
     * Only forwards the call; the caller supplies the intent, for example from
     * ImageEditorIntentBuilder.build, and receives the result in its onActivityResult under
     * requestCode.
     */
    public static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so orientation is left unchanged unless the launcher asked
        // for portrait.
        if (getIntent().getBooleanExtra(FORCE_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_image_edit);
        // Must run before loadImage, which uses the ImageLoader singleton at the end of onCreate.
        initImageLoaderIfNeeded();
        sourcePath = getIntent().getStringExtra(SOURCE_PATH);
        outputPath = getIntent().getStringExtra(OUTPUT_PATH);

        mainImage = findViewById(R.id.main_image);
        brightnessView = findViewById(R.id.brightness_panel);
        saturationView = findViewById(R.id.saturation_panel);
        stickerView = findViewById(R.id.sticker_panel);
        headerSwitcher = new HeaderSwitcher((ViewFlipper) findViewById(R.id.header_switcher));
        actionButton = findViewById(R.id.save_btn);
        // Both back buttons go through onBackPressed, so they apply the open panel instead of
        // always leaving.
        actionButton.setOnClickListener(v -> saveImage());
        findViewById(R.id.back_btn).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.edit_back_btn).setOnClickListener(v -> onBackPressed());

        mainMenuFragment = MainMenuFragment.newInstance();
        stickerFragment = StickerFragment.newInstance();
        textStickerFragment = TextStickerFragment.newInstance();
        brightnessFragment = BrightnessFragment.newInstance();
        saturationFragment = SaturationFragment.newInstance();
        beautyFragment = BeautyFragment.newInstance();
        // This array order fixes the pager's page indices: 0 main menu, 1 sticker, 2 text, 3
        // brightness, 4 saturation, 5 beauty.
        final Fragment[] panels = {mainMenuFragment, stickerFragment, textStickerFragment,
                brightnessFragment, saturationFragment, beautyFragment};
        bottomPager = findViewById(R.id.bottom_gallery);
        // An offscreen limit equal to the panel count keeps all six fragments attached, so the
        // pager does not destroy a panel while another page is shown.
        bottomPager.setOffscreenPageLimit(panels.length);
        // getItem hands out the pre-built instances, so the fragment fields above are the same
        // objects the pager shows.
        bottomPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return panels[position];
            }

            @Override
            public int getCount() {
                return panels.length;
            }
        });

        // These are aliases of the same objects, not copies; if the originals are reassigned, the
        // aliases must be reassigned too.
        menuBar = headerSwitcher;
        menuView = actionButton;
        menuPager = bottomPager;
        // Runs last because changeMainBitmap needs mainImage already bound.
        loadImage();
    }

    private void loadImage() {
        // The screen size is the decode target, so a photo larger than the display is loaded at
        // reduced resolution rather than full size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + sourcePath,
                new ImageSize(metrics.widthPixels, metrics.heightPixels));
        // Unreadable or missing file: the activity shows an error and finishes without calling
        // setResult, so the caller gets RESULT_CANCELED.
        if (bitmap == null) {
            Toast.makeText(this, R.string.editor_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Passing false keeps the initial image from counting as an edit, so saving an untouched
        // image writes nothing.
        changeMainBitmap(bitmap, false);
    }

    public Bitmap getMainBitmap() {
        return mainBitmap;
    }

    /**
     * Shows bitmap as the new main image; needRecord counts it as an edit, so saving writes it.
     */
    public void changeMainBitmap(Bitmap bitmap, boolean needRecord) {
        // A null bitmap is ignored completely: it is neither shown nor counted.
        if (bitmap == null) {
            return;
        }
        mainBitmap = bitmap;
        mainImage.setImageBitmap(bitmap);
        // setDisplayType also clears any zoom and pan, so each new bitmap starts fitted to the
        // screen.
        mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // For example, two applied panels leave editCount at 2; only whether it is above zero is
        // ever read.
        if (needRecord) {
            editCount++;
        }
    }

    private void saveImage() {
        Intent result = new Intent();
        result.putExtra(SOURCE_PATH, sourcePath);
        result.putExtra(OUTPUT_PATH, outputPath);
        // Copies the "recipients" extra from the launching intent unchanged; it is null if that
        // extra was absent.
        result.putExtra("recipients", getIntent().getStringExtra("recipients"));
        boolean edited = editCount > 0;
        if (edited) {
            // The output is always JPEG at quality 90, whatever outputPath's extension.
            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                mainBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // When nothing was edited, the caller receives false, and outputPath has not been written
        // by this save.
        result.putExtra(IS_IMAGE_EDITED, edited);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Back from a panel applies it, as its own button does; back from the main view cancels. */
    @Override
    public void onBackPressed() {
        // The mode values match the panels: 1 sticker, 5 text, 7 beauty, 8 brightness, 9
        // saturation. Applying a panel does not finish the activity. Any other value, including 0
        // for the main view, cancels the editor.
        switch (mode) {
            case 1:
                stickerFragment.applyStickers();
                break;
            case 5:
                textStickerFragment.saveSticker();
                break;
            case 7:
                beautyFragment.saveBeauty();
                break;
            case 8:
                brightnessFragment.applyBrightness();
                break;
            case 9:
                saturationFragment.applySaturation();
                break;
            default:
                setResult(RESULT_CANCELED);
                finish();
        }
    }

    /** The top bar: back and save on the main view, a back button while a panel is open. */
    public static class HeaderSwitcher {
        /**
         * Child 0 of the flipper must be the main header and child 1 the edit header, because the
         * methods below select them by index.
         */
        private final ViewFlipper flipper;

        HeaderSwitcher(ViewFlipper flipper) {
            this.flipper = flipper;
        }

        public void showMainHeader() {
            flipper.setDisplayedChild(0);
        }

        public void showEditHeader() {
            flipper.setDisplayedChild(1);
        }

        /**
         * hide and show only swap headers: hide shows the edit header and show brings back the
         * main one. Neither hides the flipper itself.
         */
        public void hide() {
            showEditHeader();
        }

        public void show() {
            showMainHeader();
        }
    }
}
