package app.chat

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class Base64ImageFetcher {

    /** Perform a synchronous download of the given [imageUrl].
     *
     * @return a String containing the image encoded with Base64, `null` if there was an error loading the image,
     * or an empty String if the download timed out.
     */
    fun fetchBase64(imageUrl: String) = runBlocking { fetchWithTimeout(imageUrl) }

    private suspend fun fetchWithTimeout(imageUrl: String) = try {
        // The 3000 ms limit covers the whole download; expiry gives an empty string, unlike null
        // for I/O errors.
        withTimeout(3000) { fetchBase64Coroutine(imageUrl) }
    } catch (e: TimeoutCancellationException) {
        ""
    }

    private suspend fun fetchBase64Coroutine(imageUrl: String): String? {
        val url = try { URL(imageUrl) } catch (e: IOException) { return null }
        // The blocking connection and read run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            downloadBase64Coroutine(url)
        }
    }



    private fun downloadBase64Coroutine(url: URL): String? {
        return try {
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.setRequestProperty("CDN-User-Agent", Config.getCdnUserAgent())
            val stream = conn.inputStream
            // Base64.DEFAULT wraps the output with line breaks.
            Base64
                .encodeToString(stream.readBytes(), Base64.DEFAULT)
                .toString()

        } catch (e: IOException) {
            // Any IOException, including HTTP error statuses raised by inputStream, becomes null.
            null
        }
    }
}
