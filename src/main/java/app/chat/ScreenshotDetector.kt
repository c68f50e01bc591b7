/*
 * Watches the external image store for changes and reports those whose file path looks like a
 * screenshot to a listener. startObserving launches a main-thread coroutine that collects
 * observeMediaUris, a callback flow fed by a content observer and debounced by 500 ms. Each
 * remaining URI is checked only while the activity is still reachable through the weak reference.
 * A check first requires read-storage permission, then queries the file path and matches it
 * against "screenshot". stopObserving cancels the job, which closes the flow and unregisters the
 * observer.
 */
package app.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class ScreenshotDetector(
    private val activityReference: WeakReference<Activity>,
    private val listener: ScreenshotListener,
) {

    /**
     * Wraps the activity in a weak reference, so the detector does not keep it alive.
     */
    constructor(activity: Activity, listener: ScreenshotListener) : this(
        WeakReference(activity),
        listener,
    )

    /**
     * Null until startObserving runs; stopObserving cancels whatever job is stored here.
     */
    private var job: Job? = null

    fun startObserving() {
        job = GlobalScope.launch(Dispatchers.Main) {
            // debounce(500) keeps only the last URI of a burst arriving within 500 ms, so several
            // change events for one saved image yield one check.
            observeMediaUris().debounce(500).collect { uri ->
                activityReference.get()?.let { activity -> checkMediaUri(activity, uri) }
            }
        }
    }

    fun stopObserving() {
        job?.cancel()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeMediaUris(): Flow<Uri> = callbackFlow {
        val observer = MediaContentObserver(this, Handler(Looper.getMainLooper()))
        // If the activity is already gone, no observer is registered and the flow just waits until
        // it is closed.
        activityReference.get()?.contentResolver?.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer,
        )
        // Keeps the flow open until the collector is cancelled, then unregisters the observer.
        awaitClose {
            activityReference.get()?.contentResolver?.unregisterContentObserver(observer)
        }
    }

    private fun checkMediaUri(context: Context, uri: Uri) {
        // Without permission, the listener is told permission is missing on each debounced change,
        // and no path is read.
        if (hasStoragePermission()) {
            val path = queryDataPath(context, uri)
            if (path != null && isScreenshotPath(path)) {
                notifyScreenshot(path)
            }
        } else {
            notifyPermissionMissing()
        }
    }

    private fun notifyScreenshot(path: String) {
        listener.onScreenshotTaken(path)
    }

    private fun notifyPermissionMissing() {
        listener.onPermissionMissing()
    }

    /**
     * Matches case-insensitively anywhere in the path, so any directory or file name containing
     * the word counts.
     */
    private fun isScreenshotPath(path: String): Boolean {
        return path.toLowerCase(Locale.getDefault())
            .contains("screenshot")
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or any
     * exception is thrown, which is logged.
     */
    private fun queryDataPath(context: Context, uri: Uri): String? {
        try {
            val cursor =
                context.contentResolver.query(
                    uri,
                    arrayOf(
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                    ),
                    null,
                    null,
                    null,
                )

            cursor?.apply {
                moveToFirst()
                val path =
                    getString(getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                close()
                return path
            }
        } catch (e: Exception) {
            Log.w(TAG, e.message ?: "")
        }

        return null
    }

    private fun hasStoragePermission(): Boolean {
        return activityReference.get()?.let {
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    private class MediaContentObserver(
        private val producer: ProducerScope<Uri>,
        handler: Handler,
    ) : ContentObserver(handler) {

        /**
         * Each non-null change URI is offered with trySend, which does not suspend on the
         * main-thread handler.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            uri?.let {
                producer.trySend(it)
            }
        }
    }

    interface ScreenshotListener {
        fun onScreenshotTaken(path: String)
        fun onPermissionMissing()
    }

    companion object {
        private const val TAG = "ScreenshotDetection"
    }
}
