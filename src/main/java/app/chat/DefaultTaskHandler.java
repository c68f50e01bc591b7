package app.chat;

import android.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler that was in place
 * before.
 */
public class DefaultTaskHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("!!!", "uncaught exception in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
