/*
 * Drives a WebView. Each link the page follows is loaded by this client, but only while the device
 * is online, and is pushed onto a shared history stack. Each page start schedules a timeout toast
 * that fires 30 seconds later only if onPageFinished has not yet cleared isLoading. Main-frame
 * connection failures replace the page with an inline no-connection screen. When a server asks for
 * a client certificate, the key and chain built from CertificateProvider's text are cached in
 * fields and offered; if none could be loaded, the request falls back to the default handling.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melvarex.dev.connectivity.AbstractNetworkReceiver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Stack;

public class CustomWebViewClient extends WebViewClient {

    /**
     * Static, so all instances share one stack. It grows by one for every overridden link, even
     * when the device was offline and the link was not loaded.
     */
    public static Stack<String> history = new Stack<String>();
    private WebView webView;
    private static ProgressBar progressBar;
    private static Context context;
    boolean isLoading = true;

    /**
     * Set together by loadClientCertificate. While either is null, each certificate request tries
     * the load again.
     */
    private X509Certificate[] clientCertificates;
    private PrivateKey clientPrivateKey;


    public CustomWebViewClient(Context mainActivity, WebView mWebViewMain, ProgressBar mProgressBar) {
        this.context = mainActivity;
        webView = mWebViewMain;
        progressBar = mProgressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        final Runnable r = new Runnable() {
            public void run() {
                if (isLoading) {
                    Toast.makeText(context, "Connection Timed out", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Each page start posts its own check and nothing removes it, so two quick starts give two
        // checks, each 30000 ms after its own start.
        new Handler(Looper.myLooper()).postDelayed(r, 30000);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Zoom is turned on only for URLs with this prefix. The settings stay on the WebView for
        // later pages, since nothing here turns them off.
        if(url.startsWith("https://ajans")) {
            view.getSettings().setSupportZoom(true);
            view.getSettings().setBuiltInZoomControls(true);
            view.getSettings().setDisplayZoomControls(false);
        }

        // Returning true stops the WebView from loading the URL itself, so a tap while offline
        // does nothing visible.
        if (AbstractNetworkReceiver.isNetworkConnected(context)) {
            view.loadUrl(url);
        }
        history.push(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        progressBar.setVisibility(View.GONE);
        isLoading = false;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (request.getUrl().equals("")) {
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Acts only from API 23, and only for the main frame, so a failed subresource such as an
        // image never brings up the error page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {

            if (error.getDescription().equals("net::ERR_INTERNET_DISCONNECTED") || error.getDescription().equals("net::ERR_CONNECTION_ABORTED") || error.getDescription().equals("net::ERR_CONNECTION_TIMED_OUT") || error.getDescription().equals("net::ERR_ADDRESS_UNREACHABLE")) {
                showErrorPage(view);
            } else if (error.getDescription().equals("net::ERR_NAME_NOT_RESOLVED")) {
                if (!view.getUrl().startsWith("https://ajans")) {
                    showErrorPage(view);
                }
            }

        }
    }

    /**
     * Stops the failing load, steps back one history entry when it can, and then paints an inline
     * HTML screen. A null view is ignored.
     */
    private void showErrorPage(WebView view) {
        if (view != null) {
            view.stopLoading();
            view.clearView();
            if (view.canGoBack()) {
                view.goBack();
            }
            String html = "<html>\n" +
                    "<body style=\"background-color:#34495e;\">\n" +
                    "\n" +
                    "<script type=\"text/javascript\">\n" +
                    "    function refreshPage() {\n" +
                    "        Android.refreshPage();\n" +
                    "    }\n" +
                    "</script>\t" +
                    "<div style=\"margin: 0;\n" +
                    "  position: absolute;\n" +
                    "  top: 50%;\n" +
                    "  left: 50%;\n" +
                    "  -ms-transform: translate(-50%, -50%);\n" +
                    "  transform: translate(-50%, -50%);\">\n" +
                    "<div>\n" +
                    "\t\t\t<img src=\"file:///android_res/drawable/error.png\" style=\"display: block;\n" +
                    "  margin-left: auto;\n" +
                    "  margin-right: auto;\n" +
                    "  width: 50%;\">\n" +
                    "\t\t</div>" +
                    "\t\t\t<div>\n" +
                    "\t\t\t\t<p style=\"text-align:center; color:#db4c4c; font-size:6vw;\">İnternet Bağlantısı Yok</p>\n" +
                    "\t\t\t</div>\n" +
                    "<br><br><br>" +
                    "\t\t\t<p style=\"text-align:center; color:#ffffff; font-size:3vw;\">Lütfen internet bağlantınızı kontrol edip tekrar deneyiniz.</p>\n" +
                    "\t<input style=\"margin:0px auto; display:block; font-size:4vw; height:80px; width:200px;\" type=\"button\" value=\"Yenile\" onClick=\"refreshPage()\" />\n" +
                    "\n" +
                    "</body>\n" +
                    "\n" +
                    "</html>";
            // The page's Refresh button calls Android.refreshPage(), so it does something only if
            // the WebView exposes a JavaScript object under that name.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            view.invalidate();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Check if we have a client certificate and private key.
        if (clientCertificates == null || clientPrivateKey == null) {

            // Load the client certificate and private key.
            loadClientCertificate();
        }

        // Checked again because the load can fail and leave a field null. In that case the request
        // goes to the default WebViewClient handling instead of proceeding.
        if (clientCertificates == null || clientPrivateKey == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }

        // Proceed with the loaded client certificate and private key.
        request.proceed(clientPrivateKey, clientCertificates);
    }

    /**
     * Parses the text as an X.509 certificate and stores it as a certificate entry under the alias
     * ca in a fresh in-memory key store. It then reads the key of the first alias with no
     * password. The fields are set only when that key is a PrivateKey. Any exception is printed
     * and ends the load.
     */
    private void loadClientCertificate() {
        try {

            // Create a CertificateFactory instance for X.509 certificates.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // Load the client certificate from the ByteArrayInputStream.
            InputStream certificateInputStream = new ByteArrayInputStream(CertificateProvider.getClientCertificate().getBytes(StandardCharsets.UTF_8));
            Certificate clientCertificate = certificateFactory.generateCertificate(certificateInputStream);

            // Put the certificate into an empty keystore of the default type and read the key of its first alias.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", clientCertificate);

            String keyAlias = keyStore.aliases().nextElement();
            Key privateKey = keyStore.getKey(keyAlias, null);
            if (privateKey instanceof PrivateKey) {
                clientPrivateKey = (PrivateKey) privateKey;
                Certificate retrievedCertificate = keyStore.getCertificate(keyAlias);
                clientCertificates = new X509Certificate[1];
                clientCertificates[0] = (X509Certificate) retrievedCertificate;
            }

            // Close the certificate input stream.
            certificateInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
