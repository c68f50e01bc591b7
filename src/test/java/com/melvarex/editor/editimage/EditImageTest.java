/*
 * Checks the image editor end to end. It writes a flat grey JPEG (RGB 100) into the cache of a
 * plain host activity and launches the editor on it. It then opens the menu item labelled
 * Parlaklık, sets the brightness bar to 180, applies and saves. Finally it checks that the editor
 * finished with RESULT_OK and an intent whose output file decodes to a brighter pixel.
 * @GraphicsMode NATIVE makes bitmap drawing and JPEG coding real, so pixel values can be compared.
 */
package com.melvarex.editor.editimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.chat.EditImageLauncher;
import app.chat.Screen;

/** A photo opened in the editor is brightened and saved; the caller gets the edited file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {

    @Test
    public void brightenedPhotoIsSavedForTheCaller() throws Exception {
        // A bare Activity serves as the caller, so the editor's result is returned to it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(host.getCacheDir(), "photo.jpg");
        Bitmap grey = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 95 keeps the decoded grey close to 100.
            grey.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        // The third argument is left empty.
        EditImageLauncher.launchEditImage(host, photo.getAbsolutePath(), "");
        // Screen.follow builds the activity that the launcher started.
        EditImageActivity editor = (EditImageActivity) Screen.follow(host);
        System.out.println(Screen.describe(editor));

        RecyclerView menu = editor.findViewById(R.id.menu_list);
        // Menu items are matched by their visible label, and only the icon inside each matching
        // row is clicked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if ("Parlaklık".contentEquals(((TextView) item.findViewById(R.id.menu_label)).getText())) {
                item.findViewById(R.id.menu_icon).performClick();
            }
        }
        SeekBar bar = editor.findViewById(R.id.brightness_seek_bar);
        // The brightness panel must be visible after the click.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.brightness_panel).getVisibility());
        bar.setProgress(180);
        // Apply is pressed inside the brightness fragment's own view, and only then is the image
        // saved.
        editor.brightnessFragment.getView().findViewById(R.id.btn_apply).performClick();
        editor.findViewById(R.id.save_btn).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        Intent result = Shadows.shadowOf(editor).getResultIntent();
        assertTrue(result.getBooleanExtra("is_image_edited", false));
        // source_path gives back the input path, while output_path names the written file.
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("source_path"));
        byte[] jpeg = Files.readAllBytes(new File(result.getStringExtra("output_path")).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Pixel (10,10) started with a red value of 100; a value above 150 shows that the
        // brightened image was saved.
        assertTrue(Color.red(saved.getPixel(10, 10)) > 150);
    }
}
