/*
 * Builds the red reject control: the same drag-up button as the accept variant, but with no idle
 * animation, and with the arrow shimmer and hint hidden until the frame is touched. A touch fades
 * the hint in and shows the arrows. A drag moves the button with the finger and snaps it to the
 * top near the upper edge. On release the arrows hide and the hint fades out. A button sitting at
 * Y 0 then fires the swipe listener, and any other position slides it back down over 200 ms.
 */
package com.melvarex.dev.ui.customviews.call_buttons;

import app.chat.SimpleCallback;
import androidx.core.content.ContextCompat;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melvarex.dev.R;

public class CallButtonReject extends CallButtons {

    /**
     * Receives onComplete on a release at the top. It must be set before that release, because it
     * is called without a null check.
     */
    private SimpleCallback swipeListener;
    private ImageView swipeButton;

    public CallButtonReject(Context context) {
        super(context);
        addPlaceholderView();
    }

    public CallButtonReject(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPlaceholderView();
    }

    public CallButtonReject(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addPlaceholderView();
    }

    //add layout that is user interact with
    private void addPlaceholderView() {
        //add swipe arrow animation
        ShimmerFrameLayout shimmerArrowLayout = createArrowShimmer();
        // Hidden until a touch starts. The touch handler switches it on and off.
        shimmerArrowLayout.setVisibility(INVISIBLE);
        ViewGroup.LayoutParams shimmerParams = createShimmerLayoutParams();
        this.addView(shimmerArrowLayout, shimmerParams);
        //add swipe button
        swipeButton = new ButtonBuilder()
                .setIconResource(R.drawable.ic_call_end)
                .setIconPadding(context.getResources().getDimensionPixelSize(R.dimen.button_icon_padding))
                .setBackgroundResource(R.drawable.bg_circle_reject_red)
                .build();

        ViewGroup.LayoutParams buttonParams = createButtonLayoutParams();
        this.addView(swipeButton, buttonParams);
        //add hint text for user about swiping
        TextView hintTextView = createHintView("Reddetmek için yukarı kaydırın");
        hintTextView.setTextColor(ContextCompat.getColor(context, R.color.textPrimaryLight));
        hintTextView.setTextSize(10);
        ViewGroup.LayoutParams buttonTextParams = createHintLayoutParams();
        // Starts fully transparent, so the hint appears only through fadeIn.
        hintTextView.setAlpha(0f);
        this.addView(hintTextView, buttonTextParams);
        //add swipe up features
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(hintTextView, "alpha", 0f, 1f);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(hintTextView, "alpha", 1f, 0f);
        fadeIn.setDuration(500);
        fadeOut.setDuration(500);
        //set on touch event for swipe button
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A down event only shows the hint and the arrows; the button moves on
                        // later move events.
                        fadeIn.start();
                        shimmerArrowLayout.setVisibility(VISIBLE);
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        shimmerArrowLayout.setVisibility(VISIBLE);
                        // Follows the finger only while the whole button fits inside the view.
                        // With a 100 px button in a 400 px frame, a finger at 200 puts the button
                        // at 150.
                        if (event.getY() > (swipeButton.getHeight() / 2.0F) && event.getY() + (swipeButton.getHeight() / 2.0F) < getHeight()) {
                            swipeButton.setY(event.getY() - (swipeButton.getHeight() / 2.0F));
                        }
                        // The snap to 0 is the only path to an exact 0 Y. With a 100 px button,
                        // the finger must rise above Y 50.
                        if (event.getY() < (swipeButton.getHeight() / 2.0F) && swipeButton.getY() > 0) {
                            swipeButton.setY(0);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        shimmerArrowLayout.setVisibility(INVISIBLE);
                        fadeOut.start();
                        // Any Y other than exactly 0, even 1 px, counts as a failed swipe.
                        if (swipeButton.getY() == 0) {
                            swipeListener.onComplete();
                        } else {
                            ValueAnimator slideAnimator = ValueAnimator
                                    .ofFloat(swipeButton.getY(), getHeight() - swipeButton.getHeight() - context.getResources().getDimensionPixelSize(R.dimen.button_margin_bottom));
                            slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (Float) slideAnimator.getAnimatedValue();
                                    swipeButton.setY(value);
                                }
                            });
                            // add animation properties
                            slideAnimator.setDuration(200);
                            // start the animation
                            slideAnimator.start();
                        }
                        return true;
                    }
                    default:
                        // Cancel and other actions return false, and neither the arrows nor the
                        // button are reset.
                        return false;
                }
            }
        });
    }

    //sets listener for button it self
    public void setCallButtonSwipeListener(SimpleCallback swipeCallback) {
        this.swipeListener = swipeCallback;
    }
}
