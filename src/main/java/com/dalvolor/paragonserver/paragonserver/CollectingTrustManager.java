package com.dalvolor.paragonserver.paragonserver;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CollectingTrustManager implements X509TrustManager {
    private ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
    @Override
    public void checkClientTrusted( final X509Certificate[] chain, final String authType )
            throws CertificateException {
        if ( chain != null )
        {
            for ( int i = 0; i < chain.length; i++ )
            {
                certificates.add(chain[i]);
            }
        }
        platformTrustManager().checkClientTrusted(chain, authType);
    }
    @Override
    public void checkServerTrusted( final X509Certificate[] chain, final String authType )
            throws CertificateException {
        if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
                certificates.add(chain[i]);
            }
        }
        platformTrustManager().checkServerTrusted(chain, authType);
    }
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return certificates.toArray(new X509Certificate[0]);
    }
    /** The platform's default trust manager (its trust store), which decides whether a chain is trusted. */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }
}
