/*
 * Wraps a CameraX ImageProxy so it reports a chosen size and image info instead of the wrapped
 * image's, and keeps a crop rectangle clamped to that reported size. Other calls go to the wrapped
 * image.
 */
package app.chat;

import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.ForwardingImageProxy;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

final class CroppedImageProxy extends ForwardingImageProxy {
    private Rect cropRect;
    private final ImageInfo imageMetadata;
    private final int height;
    private final int width;

    CroppedImageProxy(ImageProxy image, ImageInfo metadata) {
        this(image, (Size) null, metadata);
    }

    /**
     * A null size keeps the wrapped image's dimensions; otherwise the given size is reported.
     */
    CroppedImageProxy(ImageProxy image, Size size, ImageInfo imageMetadata) {
        super(image);
        if (size == null) {
            this.width = super.getWidth();
            this.height = super.getHeight();
        } else {
            this.width = size.getWidth();
            this.height = size.getHeight();
        }

        this.imageMetadata = imageMetadata;
    }

    @Override
    public synchronized Rect getCropRect() {
        // Returns a copy so callers cannot change the stored rectangle; with no crop set, the
        // whole reported frame.
        return this.cropRect == null ? new Rect(0, 0, this.getWidth(), this.getHeight()) : new Rect(this.cropRect);
    }

    @Override
    public synchronized void setCropRect(Rect cropRect) {
        // Clamps to the reported bounds. With width 640 and height 480, (600, 400, 800, 600)
        // becomes (600, 400, 640, 480); (700, 0, 800, 10) lies outside and becomes empty. Null
        // clears the crop.
        if (cropRect != null) {
            Rect rect = new Rect(cropRect);
            boolean result = rect.intersect(0, 0, this.getWidth(), this.getHeight());
            if (!result) {
                rect.setEmpty();
            }

            cropRect = rect;
        }

        this.cropRect = cropRect;
    }

    @Override
    public synchronized int getWidth() {
        return this.width;
    }

    @Override
    public synchronized int getHeight() {
        return this.height;
    }

    @Override
    public ImageInfo getImageInfo() {
        return this.imageMetadata;
    }

}
