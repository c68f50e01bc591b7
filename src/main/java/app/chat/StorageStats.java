/*
 * Reports the total, free and used bytes of the partition that holds the app data directory, using
 * a new StatFs for each query.
 */
package app.chat;

import android.os.Environment;
import android.os.StatFs;

public class StorageStats {

    private static final String TAG = "X.glp";

    private static long getBlockSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockSizeLong();
    }

    public static long getTotalBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * getBlockSize();
    }

    public static long getAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * getBlockSize();
    }

    public static long getUsedBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks are those free to apps, so reserved blocks count as used. For example,
        // 1000 blocks with 250 available at 4096 bytes each give 3072000 used bytes.
        return (stat.getBlockCountLong() - stat.getAvailableBlocksLong()) * getBlockSize();
    }

    /**
     * 3072000 of 4096000 gives 75.0. A zero total gives NaN or Infinity rather than an exception.
     */
    public static float toPercentage(long used, long total) {
        return (float) ((double) used / (double) total) * 100.0F;
    }
}
