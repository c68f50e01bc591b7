/*
 * Stand-in for StorageGrapher's segment type (com.tonyodev.storagegrapher): one coloured part of a
 * StorageGraphView with its legend. No registry serves the library.
 */
package com.tonyodev.storagegrapher;

public final class StorageGraphBar {

    private final float percentage;
    private final int color;
    private final String legendTitle;
    private final String legendSubtitle;

    /** percentage of the whole bar, 0-100. */
    public StorageGraphBar(float percentage, int color, String legendTitle, String legendSubtitle) {
        this.percentage = percentage;
        this.color = color;
        this.legendTitle = legendTitle;
        this.legendSubtitle = legendSubtitle;
    }

    public float getPercentage() {
        return percentage;
    }

    public int getColor() {
        return color;
    }

    public String getLegendTitle() {
        return legendTitle;
    }

    public String getLegendSubtitle() {
        return legendSubtitle;
    }
}
