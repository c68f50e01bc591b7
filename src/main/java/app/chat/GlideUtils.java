/*
 * Wraps Glide image loading for image views and bitmap targets. Each URL load first wraps the URL
 * in a GlideUrl that carries a CDN-User-Agent header from Config. If that throws, the exception is
 * swallowed and load() gets a null model, which Glide treats as a failed load. The placeholder and
 * error image come from DarkModeUtils.getAvatarResource, chosen by the avatar flag. The variants
 * differ in caching, the 3000 ms timeout, a thumbnail request, the cross-fade rule and the target,
 * while the Base64 variants decode on the calling thread and set the bitmap by hand.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.NoTransition;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class GlideUtils {

    /**
     * Skips both the disk and the memory cache, so every call fetches from the network again.
     * Nothing is shown while loading, and the URL is logged at error level on each call.
     */
    public static void loadImageUri(Context context, ImageView v, String uri, boolean avatar) {
        Log.e("GlideUtils", "loadUriImageWithoutCache: " + uri);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl uriCookieless = null;
        try {
            // GlideUrl throws for a null or empty URL, which lands in the empty catch.
            uriCookieless = new GlideUrl(uri, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }

        // Chain order is kept as written. The avatar flag picks the dark-mode-aware resource
        // passed to error().
        Glide.with(context)
                .load(uriCookieless)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .error(placeholderResId)
                .into(v);
    }

    /**
     * Behaves the same as loadImageUri: no caching, no placeholder, and the error image on
     * failure.
     */
    public static void loadImageUriAlt(Context context, ImageView imageView, String uri, boolean avatar) {
        Log.e("GlideUtils", "loadUriImageWithoutCache: " + uri);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl uriCookieless = null;
        try {
            uriCookieless = new GlideUrl(uri, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }

        /* load image */
        Glide.with(context)
                .load(uriCookieless)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .error(placeholderResId)
                .into(imageView);
    }

    /**
     * Same header request as the others, plus a transition factory. Only images whose data source
     * is DataSource.REMOTE get the cross-fade transition.
     */
    public static void loadImageRemoteCached(Context context, ImageView v, String url, boolean avatar) {
        // Uses Glide's default caching, so after one remote fetch later calls can be served from
        // cache and then appear without the fade.
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }

        // On a fetch longer than 3000 ms the error image replaces the placeholder, and here both
        // are the same image.
        Glide.with(context)
                .load(url_cookieless)
                .timeout(3000)
                .dontAnimate()
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .transition(DrawableTransitionOptions.with(new TransitionFactory<Drawable>() {
                    @Override
                    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
                        // Any source other than DataSource.REMOTE, such as a cache, gets NoTransition.get() instead
                        // of the default transition.
                        if (dataSource != DataSource.REMOTE) {
                            // do not apply animation for cached resources
                            return NoTransition.get();
                        }
                        // use default animation for other cases
                        return new DrawableCrossFadeFactory.Builder().build().build(dataSource, isFirstResource);
                    }
                }))
                .into(v);
    }

    /**
     * Same as loadImageRemoteCached, with DiskCacheStrategy.NONE and skipMemoryCache(true) added after the transition factory.
     */
    public static void loadImageRemoteTransformed(Context context, ImageView v, String url, boolean avatar) {
        // Because both caches are skipped, fetched images arrive as DataSource.REMOTE and get the
        // cross-fade.
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }

        /* load image */
        Glide.with(context)
                .load(url_cookieless)
                .timeout(3000)
                .dontAnimate()
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .transition(DrawableTransitionOptions.with(new TransitionFactory<Drawable>() {
                    @Override
                    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
                        if (dataSource != DataSource.REMOTE) {
                            // do not apply animation for cached resources
                            return NoTransition.get();
                        }
                        // use default animation for other cases
                        return new DrawableCrossFadeFactory.Builder().build().build(dataSource, isFirstResource);
                    }
                }))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(v);
    }

    /**
     * Same as loadImageRemoteCached without the transition factory. The same placeholder resource
     * goes to both placeholder() and error().
     */
    public static void loadImageWithTimeout(Context context, ImageView v, String url, boolean avatar) {
        // Default caching applies, so repeat calls can be served from cache. A fetch that exceeds
        // 3000 ms leaves the shared placeholder image in place as the error image.
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }

        /* error and loading */
        Glide.with(context)
                .load(url_cookieless)
                .timeout(3000)
                .dontAnimate()
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .into(v);
    }

    /**
     * The thumbnail request loads thumbUrl as a plain string, so it goes without the
     * CDN-User-Agent header that the full-size request carries. It shows until the full image is
     * ready, and this method sets no placeholder.
     */
    public static void loadImageWithFallback(Context context, ImageView v, String thumbUrl, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }
        /* thumbnail load */
        Glide.with(context)
                .load(url_cookieless)
                .thumbnail(Glide.with(context).load(thumbUrl))
                .error(placeholderResId)
                .into(v);
    }

    /**
     * Same as loadImageWithFallback, with DiskCacheStrategy.NONE and skipMemoryCache(true) added before the target.
     */
    public static void loadImageWithFallbackCropped(Context context, ImageView v, String thumbUrl, String url, boolean avatar) {
        // With both caches off, the full-size image is fetched again on every call.
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }
        /* thumbnail load */
        Glide.with(context)
                .load(url_cookieless)
                .thumbnail(Glide.with(context).load(thumbUrl))
                .error(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(v);
    }

    /**
     * Loads into a caller-supplied CustomTarget<Bitmap> target instead of an ImageView. The cast to Object
     * picks the overload taking an untyped model.
     */
    public static void loadBitmapInto(Context context, CustomTarget<Bitmap> t, String url, boolean avatar) {
        // DiskCacheStrategy.RESOURCE keeps the decoded bitmap on disk while the memory cache is
        // skipped, so repeat loads can read it from disk. The caller's target receives the
        // placeholder and error drawables through its own callbacks and decides how to show them.
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        GlideUrl url_cookieless = null;
        try {
            url_cookieless = new GlideUrl(url, new LazyHeaders.Builder().addHeader("CDN-User-Agent", Config.getCdnUserAgent()).build());
        } catch (Exception e) {
        }
        Glide.with(context)
                .asBitmap()
                .load((Object) url_cookieless)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(placeholderResId)
                .skipMemoryCache(true)
                .error(placeholderResId)
                .dontAnimate()
                .into(t);
    }

    public static void loadBase64Image(Context context, ImageView v, String base64, boolean avatar) {
        // A null or empty string becomes an empty one, which decodes to zero bytes; Glide then
        // fails to decode and onLoadFailed sets the placeholder. Malformed Base64 makes
        // Base64.decode throw IllegalArgumentException out of this method.
        base64 = StringUtils.isNotEmpty(base64) ? base64 : "";
        byte[] rawImageBytes = Base64.decode(base64, Base64.DEFAULT);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);
        Glide.with(context)
                .asBitmap()
                .load(rawImageBytes)
                .dontAnimate()
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                        // The bitmap is set by hand because the target here is a custom CustomTarget, not
                        // the ImageView.
                        v.setImageBitmap(bitmap);
                    }

                    // No error() is set on the request, so the placeholder is applied here by
                    // hand.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        v.setImageResource(placeholderResId);
                    }

                    // Left empty, so when the request is cleared the ImageView keeps its last
                    // bitmap.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Lets a caller of loadBase64ImageWithCallback learn whether the bitmap or the placeholder
     * ended up in the view.
     */
    public interface ImageLoadCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Uses the same decoding and empty-input handling as loadBase64Image. The callback may be
     * null, and it is called only after the view has been updated.
     */
    public static void loadBase64ImageWithCallback(Context context, ImageView v, String base64, boolean avatar, ImageLoadCallback cb) {
        base64 = StringUtils.isNotEmpty(base64) ? base64 : "";
        byte[] rawImageBytes = Base64.decode(base64, Base64.DEFAULT);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);
        Glide.with(context)
                .asBitmap()
                .load(rawImageBytes)
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                        v.setImageBitmap(bitmap);
                        if (cb != null) cb.onSuccess();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        v.setImageResource(placeholderResId);
                        // Glide's own failure cause is not passed on; the callback always gets
                        // this generic exception.
                        if (cb != null) cb.onFailure(new Exception("image load exception"));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Glide requires clearDiskCache to run off the main thread, so it runs in an AsyncTask. The
     * log line is written before the clear starts, and nothing reports when it finishes.
     */
    @SuppressWarnings("deprecation")
    public static void clearDiskCache(final Context context) {
        Log.e("GlideUtils", "clearCache: Glide disk cache cleaned!");
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... unused) {
                Glide.get(context).clearDiskCache();
                return null;
            }
        };
        task.execute();
    }
}
