/*
 * Stand-in for RecordView's RecordView (com.devlomi.record_view). No registry serves the library.
 * The bar beside the record button, shown while the button is held: the time held so far and a
 * hint that sliding left cancels. It tells its OnRecordListener when the hold starts, when it is
 * slid away (more than 100dp to the left) and when it ends, too short under a second or else
 * with its length.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class RecordView extends LinearLayout {

    private final TextView counter;
    private OnRecordListener listener;
    private long startTime;
    private float startX;
    private boolean holding;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            counter.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
            postDelayed(this, 1000);
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        counter = new TextView(context);
        TextView hint = new TextView(context);
        hint.setText("   ‹ iptal için kaydırın");
        addView(counter);
        addView(hint);
        setVisibility(GONE);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    void onActionDown(MotionEvent event) {
        startTime = SystemClock.elapsedRealtime();
        startX = event.getRawX();
        holding = true;
        setVisibility(VISIBLE);
        tick.run();
        if (listener != null) listener.onStart();
    }

    void onActionMove(MotionEvent event) {
        if (holding && startX - event.getRawX() > 100 * getResources().getDisplayMetrics().density) {
            end();
            if (listener != null) listener.onCancel();
        }
    }

    void onActionUp(boolean cancelled) {
        if (!holding) return;
        end();
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        if (listener == null) return;
        if (cancelled) listener.onCancel();
        else if (recordTime < 1000) listener.onLessThanSecond();
        else listener.onFinish(recordTime);
    }

    private void end() {
        holding = false;
        removeCallbacks(tick);
        setVisibility(GONE);
    }
}
