/*
 * Runs a single JSON POST off the main thread and reports its outcome on it. The static post
 * method does all the HTTP work and can also be called directly from any background thread.
 * doInBackground calls it and keeps any IOException in the error field. onPostExecute then reads
 * that field on the main thread to choose between onError and onSuccess. So error is the only
 * state passed between the two threads.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts one task to the chat server as a JSON object and hands the response text to the callback
 * on the main thread. The argument of execute is the attempt number (0 for the first).
 */
public class JsonPostTask extends AsyncTask<Integer, Void, String> {

    private static final String TAG = "JsonPostTask";
    /**
     * Used for both the connect timeout and the read timeout, so each phase can wait up to 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Context context;
    private final Map params;
    private final String url;
    private final ResponseCallback<String> callback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute after
     * doInBackground returns, so the read sees the value.
     */
    private Exception error;

    public JsonPostTask(Context context, Map params, String url, ResponseCallback<String> callback) {
        this.context = context;
        this.params = params;
        this.url = url;
        this.callback = callback;
    }

    /** Posts params as JSON to url and returns the response body; used off the main thread. */
    public static String post(String url, Map params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(StringUtils.mapToJson(params).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an IOException, including other 2xx codes such as
            // 201 or 204, so the body is never read for them.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns 0 or -1, e.g. a 20000-byte body arrives as chunks of
                // 8192, 8192 and 3616.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success, on a non-200 status and on a failed write or read, so the
            // connection is always released.
            connection.disconnect();
        }
    }

    @Override
    protected String doInBackground(Integer... attempt) {
        try {
            return post(url, params);
        } catch (IOException e) {
            // The attempt number is only logged; it is 0 when execute is called with no argument.
            // Only IOException is caught here.
            Log.d(TAG, "attempt " + (attempt.length > 0 ? attempt[0] : 0) + " of " + params.get("task") + " failed: " + e.getMessage());
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // post either returns a body or throws, so a null response always comes with error set.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(response);
        }
    }
}
