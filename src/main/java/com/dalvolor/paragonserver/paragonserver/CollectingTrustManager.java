/*
 * Records every certificate chain presented during a TLS handshake and leaves the actual trust
 * decision to the trust manager returned by CertificateCollector.platformTrustManager(). Each
 * check appends the chain's certificates before delegating, so they are kept even when validation
 * throws, and getAcceptedIssuers returns everything gathered so far.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

import com.dalvolor.mfp.CertificateCollector;

public class CollectingTrustManager implements X509TrustManager {
    /**
     * Grows across every check on this instance; nothing here clears it, and repeated chains add
     * duplicates.
     */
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
        CertificateCollector.platformTrustManager().checkClientTrusted(chain, authType);
    }
    @Override
    public void checkServerTrusted( final X509Certificate[] chain, final String authType )
            throws CertificateException {
        if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
                certificates.add(chain[i]);
            }
        }
        CertificateCollector.platformTrustManager().checkServerTrusted(chain, authType);
    }
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return certificates.toArray(new X509Certificate[0]);
    }
}
