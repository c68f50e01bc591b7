package com.melvarex.editor.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Layer of the text panel: the main bitmap in a centred holder sized to the shown image, with the
 * text stickers added as child views on top of it.
 */
public class TextStickerView extends RelativeLayout {
    private final ImageView bitmapHolder;

    public TextStickerView(Context context) {
        this(context, null);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapHolder = new ImageView(context);
        bitmapHolder.setAdjustViewBounds(true);
        bitmapHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void updateBitmap(Bitmap bitmap) {
        // removeAllViews also takes the holder away, so it is put back first.
        if (bitmapHolder.getParent() == null) {
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT, TRUE);
            addView(bitmapHolder, 0, params);
        }
        bitmapHolder.setImageBitmap(bitmap);
    }

    public ImageView getBitmapHolderImageView() {
        return bitmapHolder;
    }
}
