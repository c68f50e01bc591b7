/*
 * Returns the client certificate string from Config as it is.
 */
package app.chat;

public class CertificateProvider {

    public static String getClientCertificate() {
        return Config.getClientCertificate();
    }

}
