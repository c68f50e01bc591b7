/*
 * A base activity that offers two things: a static helper that builds progress dialogs, and a
 * one-time setup of the process-wide Universal Image Loader singleton. Subclasses call
 * initImageLoaderIfNeeded before they load images. Its isInited check means only the first
 * activity to call it configures the loader, and later calls do nothing. The configuration keeps
 * images in a memory LRU cache and an unlimited disk cache in the app's cache directory.
 */
package com.melvarex.editor;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class BaseActivity extends AppCompatActivity {
    public static Dialog createProgressDialog(final Context context, final int msgId, final boolean cancelable) {
        // Resolves the string resource, then delegates to the String overload.
        return createProgressDialog(context, context.getString(msgId), cancelable);
    }

    public static Dialog createProgressDialog(final Context context, final String msg, final boolean cancelable) {
        // The dialog is built but not shown; the caller has to show and dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(msg);
        return dialog;
    }

    protected void initImageLoaderIfNeeded() {
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader();
        }
    }

    private void initImageLoader() {
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // maxMemory is the heap limit in bytes. One fifth of it goes to the LRU cache below; a 256
        // MB heap, for example, gives about 51 MB.
        long memoryCacheSize = Runtime.getRuntime().maxMemory();

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Cached bitmaps are limited to 480x800 in memory and on disk, with no extra processing
        // before saving. Three threads load images in FIFO order. Only one size of each image is
        // kept in memory, and disk file names come from URI hash codes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache((int) (memoryCacheSize / 5)))
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .imageDecoder(new BaseImageDecoder(false))
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Configures the shared singleton, which every activity then uses.
        ImageLoader.getInstance().init(config);
    }
}
