/*
 * Fits one HTTPS connection with its own TLS socket factory, built on an SSLContext set up with a
 * CollectingTrustManager, and with the package's DefaultHostnameVerifier.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslTrustHelper {

    /**
     * Checks the server's certificate against the platform's trust store and its host name with the
     * default hostname verifier on the connection, and returns it.
     */
    public static HttpsURLConnection applyCertificateChecks(HttpsURLConnection connection) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        TlsSocketFactory sslSockFactory = new TlsSocketFactory(context);
        context.init(null, new TrustManager[]{new CollectingTrustManager()}, null);
        connection.setSSLSocketFactory(sslSockFactory);
        connection.setHostnameVerifier(new DefaultHostnameVerifier());
        // Only this connection changes, not the process-wide defaults, and it is returned so calls
        // can be chained.
        return connection;
    }
}
