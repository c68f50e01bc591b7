package app.chat;

import android.util.Rational;

import androidx.core.util.Preconditions;

/** Options for crop the captured image. */
public final class ImageCropOptions {
  private int scaleFactor;
  private Rational aspectRatio;
  private int maxSize;
  private int margin;

  /**
   * Package-private, so outside code goes through Builder, which requires a non-null aspect ratio.
   */
  ImageCropOptions(int scaleFactor, Rational aspectRatio, int maxSize, int margin) {
    this.scaleFactor = scaleFactor;
    this.aspectRatio = aspectRatio;
    this.maxSize = maxSize;
    this.margin = margin;
  }

  /** Gets aspect ratio. */
  public Rational getAspectRatio() {
    return aspectRatio;
  }

  /** Gets the max dimension. */
  public int getMaxSize() {
    return maxSize;
  }

  /** Gets the scale factor. */
  public int getScaleFactor() {
    return scaleFactor;
  }

  /**
   * Zero unless set through Builder.setMargin.
   */
  public int getMargin() {
    return margin;
  }

  /** Builder for {@link ImageCropOptions}. */
  public static final class Builder {
    private int scaleFactor;
    private final Rational aspectRatio;
    private final int maxSize;
    private int margin;

    /** Builds the builder with required values. */
    public Builder(Rational aspectRatio, int maxSize) {
      // Defaults are scale factor 1 and margin 0.
      scaleFactor = 1;
      margin = 0;
      this.aspectRatio = aspectRatio;
      this.maxSize = maxSize;
    }

    /** Sets the scale factor for image cropping. */
    public Builder setScaleFactor(int scaleFactor) {
      this.scaleFactor = scaleFactor;
      return this;
    }



    public Builder setMargin(int margin) {
      this.margin = margin;
      return this;
    }

    /** Builds an instance of {@link ImageCropOptions}. */
    public ImageCropOptions build() {
      // Only the aspect ratio is checked. maxSize, scale factor and margin pass through as given,
      // including zero or negative values.
      Preconditions.checkNotNull(aspectRatio, "The crop aspect ratio must be set.");
      return new ImageCropOptions(scaleFactor, aspectRatio, maxSize, margin);
    }
  }
}
