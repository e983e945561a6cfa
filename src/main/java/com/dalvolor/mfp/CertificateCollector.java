package com.dalvolor.mfp;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

public class CertificateCollector implements X509TrustManager {
    private ArrayList<X509Certificate> acceptedCertificates = new ArrayList<X509Certificate>();
    
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
            for(int i=0; i < chain.length; i++){
                this.acceptedCertificates.add(chain[i]);
            }
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
            for(int i=0; i < chain.length; i++){
                this.acceptedCertificates.add(chain[i]);
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return (X509Certificate[]) acceptedCertificates.toArray(new X509Certificate[0]);
    }
}
