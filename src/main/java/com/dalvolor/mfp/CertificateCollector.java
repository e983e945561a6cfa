/*
 * Records every certificate in each chain it is asked to check, then passes the same chain to the
 * platform's default trust manager, so the trust decision comes from the platform while the
 * recorded list keeps growing with each call. getAcceptedIssuers reports that recorded list.
 */
package com.dalvolor.mfp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateCollector implements X509TrustManager {
    /**
     * This list only grows. Certificates are appended before the platform check runs, so a chain
     * the platform then rejects stays in the list, and a chain checked twice is added twice.
     */
    private ArrayList<X509Certificate> acceptedCertificates = new ArrayList<X509Certificate>();
    
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
            for(int i=0; i < chain.length; i++){
                this.acceptedCertificates.add(chain[i]);
            }
        }
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
            for(int i=0; i < chain.length; i++){
                this.acceptedCertificates.add(chain[i]);
            }
        }
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return acceptedCertificates.toArray(new X509Certificate[0]);
    }

    /** The platform's default trust manager (its trust store), which decides whether a chain is trusted. */
    public static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The null key store makes init load the platform's default trust store, and the first
            // trust manager the factory returns is used.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }
}
