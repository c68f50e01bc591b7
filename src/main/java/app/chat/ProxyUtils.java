package app.chat;

/**
 * Tells whether the device sends its traffic through an HTTP proxy.
 */
public class ProxyUtils {

    public static boolean isProxySet() {
        return StringUtils.isNotEmpty(System.getProperty("http.proxyHost"))
                || StringUtils.isNotEmpty(System.getProperty("https.proxyHost"));
    }
}
