package com.melvarex.editor;

import app.chat.CacheDirs;
import app.chat.BaseDecoder;
import app.chat.ContextDownloader;
import app.chat.DiskCacheImpl;
import app.chat.DisplayOptions;
import app.chat.HashFileNamer;
import app.chat.ImageLoader;
import app.chat.LoaderConfig;
import app.chat.MemoryCacheImpl;
import app.chat.QueueOrder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class BaseActivity extends AppCompatActivity {
    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    public static Dialog createProgressDialog(final Context context, final int msgId, final boolean cancelable) {
        return createProgressDialog(context, context.getString(msgId), cancelable);
    }

    public static Dialog createProgressDialog(final Context context, final String msg, final boolean cancelable) {
        // The dialog is returned unshown; callers must call show().
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(msg);
        return dialog;
    }

    /**
     * The loader is a process-wide singleton, so only the first activity to call this configures
     * it.
     */
    protected void initImageLoaderIfNeeded() {
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader();
        }
    }

    private void initImageLoader() {
        File cacheDir = CacheDirs.getCacheDirectory(this);
        // One fifth of this goes to the memory cache. For example, a 256 MB heap gives about 51
        // MB.
        int memoryCacheSize = (int) Runtime.getRuntime().maxMemory();

        DisplayOptions defaultOptions = new DisplayOptions.Builder()
                .setCacheInMemory(true)
                .setCacheOnDisk(true)
                .build();

        // Cached images are capped at 480x800, and only one size per image is kept in memory.
        LoaderConfig config = new LoaderConfig.Builder(this)
                .setMemoryCacheExtraOptions(480, 800)
                .setDefaultDisplayOptions(defaultOptions)
                .setDiskCacheExtraOptions(480, 800, null)
                .setThreadPoolSize(3)
                .setThreadPriority(3)
                .setTasksOrder(QueueOrder.FIFO)
                .denyCacheMultipleSizes()
                .setMemoryCache(new MemoryCacheImpl(memoryCacheSize / 5))
                .setDiskCache(new DiskCacheImpl(cacheDir))
                .setFileNamer(new HashFileNamer())
                .setDownloader(new ContextDownloader(this))
                .setDecoder(new BaseDecoder(false))
                .setDefaultDisplayOptions(DisplayOptions.createDefault())
                .build();

        ImageLoader.getInstance().init(config);
    }
}
