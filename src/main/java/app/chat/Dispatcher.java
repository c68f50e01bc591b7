package app.chat;

/**
 * Installs the handler that every thread's uncaught exceptions go to.
 */
public class Dispatcher {

    public static void dispatch(Thread.UncaughtExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
