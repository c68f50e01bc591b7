package app.chat;

import android.content.Context;

import java.io.File;

/**
 * Returns true as soon as any inherited check reports a finding.
 */
public class RootDetector extends fwq {

    public RootDetector(Context context) {
        super(context);
    }

    @Override
    public boolean a() {
        // The || chain short-circuits, so later checks run only when earlier ones find nothing,
        // and their order sets which ones execute.
        return c()
                || d()
                || a("su")
                || f()
                || g()
                || b()
                || h()
                || j()
                || e();
    }

    @Override
    public boolean a(String binaryName) {
        // The loop does not stop at the first hit, so every matching path gets logged.
        boolean fileFound = false;
        String[] searchPaths = fwp.d;
        int length = searchPaths.length;
        for (int i = 0; i < length; i++) {
            String path = searchPaths[i];
            // fullPath only builds the log text; the existence test uses File(path, binaryName).
            String fullPath = path + binaryName;
            File file = new File(path, binaryName);
            // Zero-length files are ignored.
            if (file.exists() && file.length() > 0) {
                fwr.b(fullPath + " binary detected!");
                fileFound = true;
            }
        }
        return fileFound;
    }
}
