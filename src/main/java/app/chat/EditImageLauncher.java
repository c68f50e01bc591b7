package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melvarex.editor.editimage.EditImageActivity;

import java.io.File;

import X.gnx;

public class EditImageLauncher {

    public static void launchEditImage(Activity activity, String imagePath, String recipients) {
        try {
            // Every launch reuses the same temp.jpg in the cache directory, so the previous output
            // is overwritten.
            File file = new File(activity.getCacheDir(), "temp.jpg");
            Intent it = new gnx(activity, imagePath, file.getAbsolutePath())
                    .a().b().c().d().e().f().g().h()
                    .i().a(true)
                    .j();
            it.putExtra("recipients", recipients);

            // The result comes back under request code 1923, which the caller's result handler
            // must match.
            EditImageActivity.a(activity, it, 1923);
        } catch (Exception e) {
            Log.e("Demo App", e.getMessage());
        }
    }
}
