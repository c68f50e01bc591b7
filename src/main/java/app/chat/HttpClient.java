/*
 * Sends a JSON POST through JsonPostTask unless a proxy is configured. With a proxy set, it shows
 * a non-cancelable dialog whose only button ends the process, and no request is made. Otherwise a
 * wrapping callback passes success straight to the caller and, for send_message tasks, re-runs the
 * request on failure before reporting the error.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    private static final String TAG = "X.gni";

    private Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    public void sendPost(final ResponseCallback<String> callback, final String requestJson, final Map params) {
        if (ProxyUtils.isProxySet()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Uyarı");
            dialogBuilder.setMessage("Uygulamayı kullanabilmek için proxy ayarlarınızı kapatınız.");
            dialogBuilder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create().show();

        } else {
            ResponseCallback<String> postCallback = new ResponseCallback<String>() {
                // The counter lives in the wrapping callback, and that same object is passed as
                // the callback of each retry, so it counts across all attempts. It goes 0 → 1 → 2,
                // giving three attempts in total before callback.onError is called.
                int retryCount = 0;

                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "makeHttpPOSTCall.onSuccess");

                    callback.onSuccess(response);
                }

                @Override
                public void onError(Exception e) {
                    Log.d(TAG, "makeHttpPOSTCall.onError");

                    // only sending a message is retried, up to two more times
                    if (((String) params.get("task")).equals("send_message")) {
                        if (retryCount<2) {
                            // The incremented count is also passed to execute, so the first
                            // attempt runs with 0 and the retries run with 1 and 2.
                            new JsonPostTask(context, params, requestJson, this).execute(++retryCount);
                        } else
                            callback.onError(e);
                    } else
                        callback.onError(e);

                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            };

            JsonPostTask postTask = new JsonPostTask(context, params, requestJson, postCallback);
            postTask.execute(0);
        }

    }

}
