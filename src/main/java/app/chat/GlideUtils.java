package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import X.asr;
import X.atk;
import X.auz;
import X.aww;
import X.awz;
import X.aze;
import X.bbt;
import X.bcb;
import X.bcd;
import X.bce;
import X.bcf;

public class GlideUtils {

    /**
     * Builds the request with a CDN-User-Agent header from Config. If building it throws, the
     * exception is dropped and null is passed to the loader.
     */
    public static void loadImageUri(Context context, ImageView v, String uri, boolean avatar) {
        Log.e("GlideUtils", "loadUriImageWithoutCache: " + uri);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww uriCookieless = null;
        try {
            uriCookieless = new aww(uri, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }

        // Chain order is kept as written. The avatar flag picks the dark-mode-aware resource
        // passed to b().
        asr.b(context)
                .a(uriCookieless)
                .a(auz.b)
                .b(true)
                .h()
                .b(placeholderResId)
                .a(v);
    }

    /**
     * Same steps and chain as loadImageUri, taking the target as imageView.
     */
    public static void loadImageUriAlt(Context context, ImageView imageView, String uri, boolean avatar) {
        Log.e("GlideUtils", "loadUriImageWithoutCache: " + uri);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww uriCookieless = null;
        try {
            uriCookieless = new aww(uri, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }

        /* load image */
        asr.b(context)
                .a(uriCookieless)
                .a(auz.b)
                .b(true)
                .h()
                .b(placeholderResId)
                .a(imageView);
    }

    /**
     * Same header request as the others, plus a transition factory. Only images whose data source
     * is atk.REMOTE get the bcb transition.
     */
    public static void loadImageRemoteCached(Context context, ImageView v, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }

        asr.b(context)
                .a(url_cookieless)
                .c(3000)
                .h()
                .a(placeholderResId)
                .b(placeholderResId)
                .a(aze.b(new bcf<Drawable>() {
                    @Override
                    public bce<Drawable> a(atk dataSource, boolean isFirstResource) {
                        // Any source other than atk.REMOTE, such as a cache, gets bcd.b() instead
                        // of the default transition.
                        if (dataSource != atk.REMOTE) {
                            // do not apply animation for cached resources
                            return bcd.b();
                        }
                        // use default animation for other cases
                        return new bcb.a().a().a(dataSource, isFirstResource);
                    }
                }))
                .a(v);
    }

    /**
     * Same as loadImageRemoteCached, with auz.b and b(true) added after the transition factory.
     */
    public static void loadImageRemoteTransformed(Context context, ImageView v, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }

        /* load image */
        asr.b(context)
                .a(url_cookieless)
                .c(3000)
                .h()
                .a(placeholderResId)
                .b(placeholderResId)
                .a(aze.b(new bcf<Drawable>() {
                    @Override
                    public bce<Drawable> a(atk dataSource, boolean isFirstResource) {
                        if (dataSource != atk.REMOTE) {
                            // do not apply animation for cached resources
                            return bcd.b();
                        }
                        // use default animation for other cases
                        return new bcb.a().a().a(dataSource, isFirstResource);
                    }
                }))
                .a(auz.b)
                .b(true)
                .a(v);
    }

    /**
     * Same as loadImageRemoteCached without the transition factory. The same placeholder resource
     * goes to both a() and b().
     */
    public static void loadImageWithTimeout(Context context, ImageView v, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }

        /* error and loading */
        asr.b(context)
                .a(url_cookieless)
                .c(3000)
                .h()
                .a(placeholderResId)
                .b(placeholderResId)
                .a(v);
    }

    /**
     * Only the main url carries the CDN header. thumbUrl is requested as a plain string inside a
     * nested request handed to the outer chain.
     */
    public static void loadImageWithFallback(Context context, ImageView v, String thumbUrl, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }
        /* thumbnail load */
        asr.b(context)
                .a(url_cookieless)
                .a(asr.b(context).a(thumbUrl))
                .b(placeholderResId)
                .a(v);
    }

    /**
     * Same as loadImageWithFallback, with auz.b and b(true) added before the target.
     */
    public static void loadImageWithFallbackCropped(Context context, ImageView v, String thumbUrl, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }
        /* thumbnail load */
        asr.b(context)
                .a(url_cookieless)
                .a(asr.b(context).a(thumbUrl))
                .b(placeholderResId)
                .a(auz.b)
                .b(true)
                .a(v);
    }

    /**
     * Loads into a caller-supplied bbt<Bitmap> target instead of an ImageView. The cast to Object
     * picks the overload taking an untyped model.
     */
    public static void loadBitmapInto(Context context, bbt<Bitmap> t, String url, boolean avatar) {
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);

        /* request with the CDN user agent header */
        aww url_cookieless = null;
        try {
            url_cookieless = new aww(url, new awz.a().a("CDN-User-Agent", Config.getCdnUserAgent()).a());
        } catch (Exception e) {
        }
        asr.b(context)
                .h()
                .a((Object) url_cookieless)
                .a(auz.d)
                .a(placeholderResId)
                .b(true)
                .b(placeholderResId)
                .h()
                .a(t);
    }

    public static void loadBase64Image(Context context, ImageView v, String base64, boolean avatar) {
        // A null or empty input becomes "", which decodes to an empty byte array. Malformed Base64
        // makes Base64.decode throw IllegalArgumentException out of this method.
        base64 = StringUtils.isNotEmpty(base64) ? base64 : "";
        byte[] rawImageBytes = Base64.decode(base64, Base64.DEFAULT);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);
        asr.b(context)
                .h()
                .a(rawImageBytes)
                .h()
                .a(placeholderResId)
                .a(auz.b)
                .b(true)
                .i()
                .a(new bbt<Bitmap>() {
                    @Override
                    public void a(Bitmap bitmap, bce<? super Bitmap> glideAnimation) {
                        // The bitmap is set by hand because the target here is a custom bbt, not
                        // the ImageView.
                        v.setImageBitmap(bitmap);
                    }

                    @Override
                    public void b(Drawable errorDrawable) {
                        super.b(errorDrawable);
                        // On error the placeholder resource replaces whatever the view showed.
                        v.setImageResource(placeholderResId);
                    }

                    @Override
                    public void a_(Drawable placeholder) {
                    }
                });
    }

    /**
     * Optional hook for loadBase64ImageWithCallback. A null callback is skipped.
     */
    public interface ImageLoadCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    public static void loadBase64ImageWithCallback(Context context, ImageView v, String base64, boolean avatar, ImageLoadCallback cb) {
        base64 = StringUtils.isNotEmpty(base64) ? base64 : "";
        byte[] rawImageBytes = Base64.decode(base64, Base64.DEFAULT);
        int placeholderResId = DarkModeUtils.getAvatarResource(context, avatar);
        asr.b(context)
                .h()
                .a(rawImageBytes)
                .a(placeholderResId)
                .a(auz.b)
                .b(true)
                .i()
                .a(new bbt<Bitmap>() {
                    @Override
                    public void a(Bitmap bitmap, bce<? super Bitmap> glideAnimation) {
                        v.setImageBitmap(bitmap);
                        if (cb != null) cb.onSuccess();
                    }

                    @Override
                    public void b(Drawable errorDrawable) {
                        super.b(errorDrawable);
                        v.setImageResource(placeholderResId);
                        // The caller gets a generic exception, not the cause of the failure.
                        if (cb != null) cb.onFailure(new Exception("image load exception"));
                    }

                    @Override
                    public void a_(Drawable placeholder) {
                    }
                });
    }

    /**
     * The log line is written before the background work runs, so it does not confirm completion.
     */
    @SuppressWarnings("deprecation")
    public static void clearDiskCache(final Context context) {
        Log.e("GlideUtils", "clearCache: Glide disk cache cleaned!");
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... unused) {
                // Runs on the AsyncTask worker thread, off the main thread.
                asr.a(context).g();
                return null;
            }
        };
        task.execute();
    }
}
