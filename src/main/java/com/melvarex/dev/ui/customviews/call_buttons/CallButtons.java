/*
 * Serves as the base frame for the swipe call buttons. Each constructor keeps the context in a
 * public field and adds a fixed-size empty child that gives the view its size. Subclasses then use
 * the factory methods here to make the arrow shimmer, the hint text and the round button, plus the
 * layout params that place each one in this frame. The button params put the button at the bottom
 * center, and the subclasses compute their slide-back target from the same height and bottom
 * margin.
 */
package com.melvarex.dev.ui.customviews.call_buttons;

import com.facebook.shimmer.Shimmer;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melvarex.dev.R;

public class CallButtons extends FrameLayout {

    /**
     * Set before any child is built. Subclasses and ButtonBuilder read resources through it.
     */
    public Context context;

    public CallButtons(Context context) {
        super(context);
        this.context = context;
        addPlaceholderView();

    }

    public CallButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addPlaceholderView();
    }


    public CallButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        addPlaceholderView();
    }

    //add static placeholder to determine size of view
    private void addPlaceholderView() {
        // Being private, this runs only from these constructors, and the subclass methods with the
        // same name do not replace it. As the first child, the empty frame sits under everything
        // added later and sets the frame's minimum wrap size.
        View placeholder = new FrameLayout(context);
        LayoutParams layoutParams = new LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.button_view_width),
                context.getResources().getDimensionPixelSize(R.dimen.button_view_height)
        );
        this.addView(placeholder, layoutParams);
    }

    //hint text view for the given text
    public TextView createHintView(String text) {
        TextView textView = new TextView(context);
        // Allows the text to wrap onto a second line. Longer text is cut off.
        textView.setMaxLines(2);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    //layout params for hint text
    public ViewGroup.LayoutParams createHintLayoutParams() {
        // Same width as the placeholder, so the centered text spans the whole control.
        LayoutParams layoutParams = new LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.button_view_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return layoutParams;
    }

    //swipe arrow animation creator for buttons
    public ShimmerFrameLayout createArrowShimmer() {
        // The arrow image is the only child, so the shimmer highlight sweeps across that image.
        ShimmerFrameLayout shimmerFrameLayout = new ShimmerFrameLayout(context);
        Shimmer.AlphaHighlightBuilder shimmerBuilder = new Shimmer.AlphaHighlightBuilder();
        shimmerBuilder.setDirection(3);
        shimmerFrameLayout.setShimmer(shimmerBuilder.build());
        ImageView arrowImageView = new ImageView(context);
        Drawable arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrows);
        arrowImageView.setImageDrawable(arrowDrawable);
        shimmerFrameLayout.addView(arrowImageView);
        return shimmerFrameLayout;
    }

    //layout params for arrow shimmer
    public ViewGroup.LayoutParams createShimmerLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Centered in the frame and lifted by its own bottom margin, so the arrows sit above the
        // button's rest spot.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.button_shimmer_margin_bottom);
        return layoutParams;
    }

    //layout params for swipe button
    public ViewGroup.LayoutParams createButtonLayoutParams() {
        // The bottom margin here is the same dimension the subclasses subtract when sliding the
        // button back, so the two stay in step only while both read that resource.
        LayoutParams layoutParams = new LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.button_width),
                context.getResources().getDimensionPixelSize(R.dimen.button_height)
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.button_margin_bottom);
        return layoutParams;
    }

    //helper builder class for swipe buttons
    public class ButtonBuilder {
        private int iconResId;
        private int backgroundResId;
        private int iconPadding;

        public ButtonBuilder() {
        }

        public ButtonBuilder setIconResource(int iconRes) {
            this.iconResId = iconRes;
            return this;
        }

        public ButtonBuilder setIconPadding(int padding) {
            this.iconPadding = padding;
            return this;
        }

        public ButtonBuilder setBackgroundResource(int backgroundRes) {
            this.backgroundResId = backgroundRes;
            return this;
        }

        public ImageView build() {
            // Each field stays 0 until its setter runs. The icon and background ids must be set
            // before build, while an unset padding just means no padding.
            Drawable icon = ContextCompat.getDrawable(context, iconResId);
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            image.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            image.setBackground(ContextCompat.getDrawable(context, backgroundResId));
            return image;
        }
    }
}
