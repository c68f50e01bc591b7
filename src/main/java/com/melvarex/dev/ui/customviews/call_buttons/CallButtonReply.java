/*
 * Builds a quick-reply control: a dark round message button that the user drags up like the accept
 * and reject variants, with the arrow shimmer and hint shown only during a touch. Releasing at the
 * top opens a list dialog of the strings from setCallReplyMessages. Picking one passes that string
 * to the StringCallback2, and closing the dialog in either way slides the button back. The button
 * stays at the top while the dialog is open. Both setters must be called before a swipe reaches
 * the top, or the release throws.
 */
package com.melvarex.dev.ui.customviews.call_buttons;

import app.chat.StringCallback2;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melvarex.dev.R;

public class CallButtonReply extends CallButtons {

    private ImageView swipeButton;
    /**
     * Gets the chosen reply text through onResult.
     */
    private StringCallback2 replyListener;
    /**
     * Items shown in the dialog in this order. The index the dialog reports points back into this
     * array.
     */
    private String[] replyMessages;

    public CallButtonReply(Context context) {
        super(context);
        addPlaceholderView();
    }

    public CallButtonReply(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPlaceholderView();
    }

    public CallButtonReply(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addPlaceholderView();
    }

    private void addPlaceholderView() {
        //add swipe arrow animation
        ShimmerFrameLayout shimmerArrowLayout = createArrowShimmer();
        shimmerArrowLayout.setVisibility(INVISIBLE);
        ViewGroup.LayoutParams shimmerParams = createShimmerLayoutParams();
        this.addView(shimmerArrowLayout, shimmerParams);
        //add swipe button
        swipeButton = new ButtonBuilder()
                .setIconResource(R.drawable.ic_message)
                .setIconPadding(context.getResources().getDimensionPixelSize(R.dimen.button_icon_padding))
                .setBackgroundResource(R.drawable.bg_circle_black_transparent)
                .build();
        ViewGroup.LayoutParams buttonParams = createButtonLayoutParams();
        this.addView(swipeButton, buttonParams);
        //add hint text for user about swiping
        TextView hintTextView = createHintView("Cevaplamak için yukarı kaydırın");
        hintTextView.setTextColor(ContextCompat.getColor(context, R.color.textPrimaryLight));
        hintTextView.setTextSize(10);
        ViewGroup.LayoutParams buttonTextParams = createHintLayoutParams();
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
                        // Centers the button on the finger while the whole button fits in the
                        // frame. For example, a 100 px button and a finger at 250 give a Y of 200.
                        if (event.getY() > (swipeButton.getHeight() / 2.0F) && event.getY() + (swipeButton.getHeight() / 2.0F) < getHeight()) {
                            swipeButton.setY(event.getY() - (swipeButton.getHeight() / 2.0F));
                        }
                        // Near the top edge the button snaps to exactly 0, which is the value the
                        // release check looks for.
                        if (event.getY() < (swipeButton.getHeight() / 2.0F) && swipeButton.getY() > 0) {
                            swipeButton.setY(0);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        shimmerArrowLayout.setVisibility(INVISIBLE);
                        fadeOut.start();
                        if (swipeButton.getY() == 0) {
                            // Both must be set. With either one missing, a completed swipe throws
                            // instead of showing the dialog.
                            if (replyMessages != null && replyListener != null) {
                                new AlertDialog.Builder(context)
                                        .setItems(replyMessages, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is the tapped row's position, so it maps
                                                // straight to the message string.
                                                replyListener.onResult(replyMessages[which]);
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                animateSwipeBack();
                                            }
                                        })
                                        .show();
                            } else {
                                throw new RuntimeException("Set reply message array before using");
                            }

                        } else {
                            // A release below the top skips the dialog and only returns the
                            // button.
                            animateSwipeBack();
                        }
                        return true;
                    }
                    default:
                        // Cancel and other actions return false and leave the button and arrows as
                        // they are.
                        return false;
                }
            }
        });
    }

    /**
     * Animates the button from its current Y to its rest Y over 200 ms. The rest Y is frame height
     * minus button height minus the bottom margin from createButtonLayoutParams, for example 400 -
     * 100 - 20 = 280 px.
     */
    private void animateSwipeBack() {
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

    public void setCallReplyMessageClickListener(final StringCallback2 replyCallback) {
        this.replyListener = replyCallback;
    }

    /**
     * Keeps the given array itself, so later changes to it show in the next dialog. An empty array
     * still passes the null check and opens a dialog with no rows.
     */
    public void setCallReplyMessages(String[] messages) {
        this.replyMessages = messages;
    }
}
