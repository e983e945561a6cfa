/*
 * Hands every host name check to the platform's default HTTPS verifier and adds no rule of its
 * own; the default is fetched again on each call.
 */
package com.dalvolor.mfp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DefaultHostnameVerifier implements HostnameVerifier {

    private static final String TAG = DefaultHostnameVerifier.class.getSimpleName();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
