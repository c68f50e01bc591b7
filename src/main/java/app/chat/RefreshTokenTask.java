/*
 * Replaces the push token on a background thread: doInBackground deletes the current Firebase
 * Messaging token, waits for a new one, saves it with Preferences.saveEncryptedPref and returns
 * it. onPostExecute then runs on the main thread and hands the result to notifyResult, which calls
 * the RefreshCallback. Any exception in the background step is logged and becomes a null result,
 * which then reaches onFailure.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class RefreshTokenTask extends AsyncTask<Object, Void, String> {

    private RefreshCallback callback;
    private static final String TAG = "X.gco";
    private String token;
    private Context context;

    public RefreshTokenTask(Context context, RefreshCallback callback){
        //Refresh Instance ID and get new push token
        Log.d(TAG, "RefreshInstanceIdTask: initialized!");
        this.context = context;
        this.callback = callback;
    }

    protected String doInBackground(Object... params) {
        try {
            // Tasks.await blocks until the deletion finishes and throws if it failed, so a new
            // token is requested only after the old one is gone.
            Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                            Log.d(TAG, "RefreshInstanceIdTask.doInBackground: " + "instanceId deleted with success.");
            Log.d(TAG, "RefreshInstanceIdTask.doInBackground: " + "Getting new token...");
            // The token task is awaited here, off the main thread, and its listener then runs at once
            // on this thread, so token is set before it is saved and returned.
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            Tasks.await(tokenTask);
            tokenTask.addOnCompleteListener(Runnable::run, new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {

                        return;
                    }
                    // Get new Instance ID token
                    token = task.getResult();
                }
            });
            Log.d(TAG, "RefreshInstanceIdTask.doInBackground: " + "new token = " + (token == null ? "null" : "<redacted>"));
            // The token is saved before it is returned, so storage already holds it when the
            // callback runs.
            Preferences.saveEncryptedPref(context, "YLDZ_FB_TOKEN", token );
            return token;
        } catch (Exception e) {
            Log.e(TAG, "RefreshInstanceIdTask.doInBackground: " + e.getMessage());
            return null;
        }
    }

    protected void onPostExecute(String token) {
        notifyResult(token);
    }

    protected void notifyResult(String response){
        // A null result from an exception and an empty string both count as failure.
        if(response == null || response.isEmpty()){
            callback.onFailure(new Exception("response is not valid"));
        }
        else {
            callback.onSuccess(response);
        }
    }
}
