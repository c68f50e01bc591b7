/*
 * Builds a green accept control on top of the sized placeholder from CallButtons: an arrow shimmer
 * that is always visible, a round call button that bounces and shakes while idle, and a hint line.
 * The whole frame listens for touches, so a drag anywhere moves the button up and down with the
 * finger. Releasing it at exactly Y 0 calls the swipe listener. Releasing it anywhere else
 * restarts the idle animation and slides the button back to its resting spot.
 * setCallButtonSwipeListener must be called before the user can finish a swipe.
 */
package com.melvarex.dev.ui.customviews.call_buttons;

import app.chat.SimpleCallback;
import androidx.core.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melvarex.dev.R;

/**
 * Button allows the user to swipe from down to the top in order to accept the call.
 */
public class CallButtonAccept extends CallButtons {

    /**
     * Receives onComplete when the button is released at the top. It is read only on release, so
     * it may be set at any time before that.
     */
    private SimpleCallback swipeListener;
    /**
     * The draggable button. The touch handler and the slide-back animator both set its Y directly.
     */
    private ImageView swipeButton;

    public CallButtonAccept(Context context) {
        super(context);
        // Runs after the CallButtons constructor has set context and added the sizing placeholder,
        // so the children added here stack above that placeholder.
        addPlaceholderView();
    }

    public CallButtonAccept(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPlaceholderView();
    }

    public CallButtonAccept(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addPlaceholderView();
    }

    //add layout that is user interact with
    private void addPlaceholderView() {
        //add swipe arrow animation
        ShimmerFrameLayout shimmerArrowLayout = createArrowShimmer();
        ViewGroup.LayoutParams shimmerParams = createShimmerLayoutParams();
        this.addView(shimmerArrowLayout, shimmerParams);
        //add swipe button
        swipeButton = new ButtonBuilder()
                .setIconResource(R.drawable.ic_call_start)
                .setIconPadding(context.getResources().getDimensionPixelSize(R.dimen.button_icon_padding))
                .setBackgroundResource(R.drawable.bg_circle_accept_green)
                .build();
        ViewGroup.LayoutParams buttonParams = createButtonLayoutParams();
        this.addView(swipeButton, buttonParams);
        //create shake animation
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
        Animation bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_bounce);
        // Passing true makes the bounce and shake share this set's interpolator. The set is kept
        // so that a failed swipe can restart the same idle motion.
        AnimationSet mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(bounceAnimation);
        mAnimationSet.addAnimation(shakeAnimation);
        swipeButton.startAnimation(mAnimationSet);
        //add hint text for user about swiping
        TextView hintTextView = createHintView("Kabul etmek için yukarı kaydırın");
        hintTextView.setTextColor(ContextCompat.getColor(context, R.color.textPrimaryLight));
        hintTextView.setTextSize(10);
        ViewGroup.LayoutParams buttonTextParams = createHintLayoutParams();
        this.addView(hintTextView, buttonTextParams);
        //add swipe up features
        //set on touch event for swipe button
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Stops the bounce and shake so the button is drawn where setY puts it
                        // while dragging; the button moves on later move events.
                        swipeButton.clearAnimation();
                        // Returning true claims the gesture, so the later move and up events are
                        // delivered here.
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Centers the button on the finger only while the whole button stays
                        // inside the view. With a 100 px button in a 400 px frame, a finger at Y
                        // 150 puts the button at 100. A finger at 380 gives 380 + 50, which is not
                        // below 400, so the button stays where it was.
                        if (event.getY() > (swipeButton.getHeight() / 2.0F) && event.getY() + (swipeButton.getHeight() / 2.0F) < getHeight()) {
                            swipeButton.setY(event.getY() - (swipeButton.getHeight() / 2.0F));
                        }
                        // Once the finger is within half a button height of the top, the button
                        // snaps to 0. This snap is the only way its Y becomes exactly 0, and the
                        // release check depends on that.
                        if (event.getY() < (swipeButton.getHeight() / 2.0F) && swipeButton.getY() > 0) {
                            swipeButton.setY(0);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // This is an exact comparison, so a drag that stops just below the snap
                        // band leaves a positive Y and counts as a failed swipe.
                        if (swipeButton.getY() == 0) {
                            swipeButton.clearAnimation();
                            swipeListener.onComplete();
                        } else {
                            swipeButton.startAnimation(mAnimationSet);
                            // Slides back to the resting Y that createButtonLayoutParams gives:
                            // frame height minus button height minus the bottom margin. For
                            // example, 400 - 100 - 20 = 280.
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
                    // Other actions, including cancel, return false and leave the button where it
                    // is.
                    default:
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
