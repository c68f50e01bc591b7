/*
 * Stand-in for RecordView's listener (com.devlomi.record_view). No registry serves the library.
 */
package com.devlomi.record_view;

public interface OnRecordListener {

    /** The record button is pressed. */
    void onStart();

    /** The finger slid left far enough to cancel, or the touch was taken away. */
    void onCancel();

    /** The button is let go after recordTime milliseconds, a second or more. */
    void onFinish(long recordTime);

    /** The button is let go before a second has passed. */
    void onLessThanSecond();
}
