/*
 * Passes every host name check straight to the default HttpsURLConnection verifier, looked up on
 * each call, so a later change to that default applies here too.
 */
package com.dalvolor.paragonserver.paragonserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DefaultHostnameVerifier implements HostnameVerifier {
    private static final String TAG = DefaultHostnameVerifier.class.getSimpleName();

    @Override
    public boolean verify(String hostname, SSLSession ssls) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ssls);
    }

}
