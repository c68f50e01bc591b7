/*
 * Immutable value holder for CameraX's thread configuration: the executor that runs camera work
 * and the Handler used for scheduling. The constructor rejects null for either one, so the
 * getters, equals and hashCode use both fields without null checks. equals accepts any
 * CameraThreadConfig subclass and compares through its getters, and hashCode folds both field
 * hashes in turn so equal objects hash alike.
 */
package app.chat;

import android.os.Handler;

import java.util.concurrent.Executor;

final class CameraThreadConfig extends androidx.camera.core.impl.CameraThreadConfig {

    private final Executor cameraExecutor;
    private final Handler schedulerHandler;

    CameraThreadConfig(Executor cameraExecutor, Handler schedulerHandler) {
        if (cameraExecutor == null) {
            throw new NullPointerException("Null cameraExecutor");
        }
        this.cameraExecutor = cameraExecutor;
        if (schedulerHandler == null) {
            throw new NullPointerException("Null schedulerHandler");
        }
        this.schedulerHandler = schedulerHandler;
    }

    @Override
    public Executor getCameraExecutor() {
        return cameraExecutor;
    }

    @Override
    public Handler getSchedulerHandler() {
        return schedulerHandler;
    }

    @Override
    public String toString() {
        return "CameraThreadConfig{"
                + "cameraExecutor=" + cameraExecutor
                + ", schedulerHandler=" + schedulerHandler
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof androidx.camera.core.impl.CameraThreadConfig) {
            androidx.camera.core.impl.CameraThreadConfig that = (androidx.camera.core.impl.CameraThreadConfig) o;
            // Relies on the executor's and handler's own equals, which for types that do not
            // override it is identity.
            return (this.cameraExecutor.equals(that.getCameraExecutor()))
                    && (this.schedulerHandler.equals(that.getSchedulerHandler()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= cameraExecutor.hashCode();
        h$ *= 1000003;
        h$ ^= schedulerHandler.hashCode();
        return h$;
    }

}
