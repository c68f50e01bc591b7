/*
 * Reports root when any of nine RootBeer checks succeeds. The checks run in order, joined by
 * short-circuit OR, so later checks are skipped after the first hit. The su lookup uses the
 * overridden binary check, which counts a file only if it exists with a nonzero length.
 */
package app.chat;

import android.content.Context;

import com.scottyab.rootbeer.Const;
import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.util.QLog;

import java.io.File;

public class RootDetector extends RootBeer {

    public RootDetector(Context context) {
        super(context);
    }

    @Override
    public boolean isRooted() {
        return detectRootManagementApps()
                || detectPotentiallyDangerousApps()
                || checkForBinary("su")
                || checkForDangerousProps()
                || checkForRWPaths()
                || detectTestKeys()
                || checkSuExists()
                || checkForRootNative()
                || checkForMagiskBinary();
    }

    @Override
    public boolean checkForBinary(String binaryName) {
        boolean fileFound = false;
        String[] searchPaths = Const.suPaths;
        int length = searchPaths.length;
        for (int i = 0; i < length; i++) {
            String path = searchPaths[i];
            String fullPath = path + binaryName;
            File file = new File(path, binaryName);
            if (file.exists() && file.length() > 0) {
                QLog.v(fullPath + " binary detected!");
                // The loop keeps going after a hit, so every matching path gets logged.
                fileFound = true;
            }
        }
        return fileFound;
    }
}
