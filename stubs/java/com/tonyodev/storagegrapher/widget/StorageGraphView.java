/*
 * Stand-in for StorageGrapher's StorageGraphView (com.tonyodev.storagegrapher.widget). No registry
 * serves the library. A bar (inner view with the app's id "graph"; its background shows through as
 * the rest) drawing the given segments side by side by percentage, with a legend below.
 */
package com.tonyodev.storagegrapher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tonyodev.storagegrapher.StorageGraphBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageGraphView extends LinearLayout {

    private final List<StorageGraphBar> bars = new ArrayList<>();
    private final LinearLayout legend;

    public StorageGraphView(Context context) {
        this(context, null);
    }

    public StorageGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View graph = new View(context) {
            private final Paint paint = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                float x = 0;
                for (StorageGraphBar bar : bars) {
                    float w = getWidth() * Math.max(0, Math.min(100, bar.getPercentage())) / 100f;
                    paint.setColor(bar.getColor());
                    canvas.drawRect(x, 0, x + w, getHeight(), paint);
                    x += w;
                }
            }
        };
        graph.setId(getResources().getIdentifier("graph", "id", context.getPackageName()));
        float dp = getResources().getDisplayMetrics().density;
        addView(graph, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (16 * dp)));
        legend = new LinearLayout(context);
        addView(legend, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void clearBars() {
        bars.clear();
        legend.removeAllViews();
        getChildAt(0).invalidate();
    }

    public void addBars(StorageGraphBar... newBars) {
        bars.addAll(Arrays.asList(newBars));
        for (StorageGraphBar bar : newBars) {
            TextView item = new TextView(getContext());
            item.setText("\u25A0 " + bar.getLegendTitle()
                    + (bar.getLegendSubtitle() == null || bar.getLegendSubtitle().isEmpty() ? "" : " " + bar.getLegendSubtitle()));
            item.setTextColor(bar.getColor());
            item.setPadding(0, 0, 24, 0);
            legend.addView(item);
        }
        getChildAt(0).invalidate();
    }
}
