/*
 * Asks Firebase Messaging for the current push token and reports it through a TokenCallback.
 * Success and task failure are reported later, when the task completes; an exception thrown while
 * starting the request is reported at once.
 */
package app.chat;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenFetcher {

    public static void fetchToken(Context context, TokenCallback callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        // A failed task is reported with an empty message rather than with the
                        // task's own exception.
                        callback.onFailure(new Exception(""));
                        return;
                    } // Get new Instance ID token
                    String pushToken = task.getResult();
                    callback.onSuccess(pushToken);
                }
            });

        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
