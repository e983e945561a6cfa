/*
 * SSLSocketFactory that creates sockets from a caller-supplied SSLContext, remembers the most
 * recent one, and passes each through the configureSocket hook before returning it. Only the
 * no-argument and layering createSocket overloads use the context.
 */
package com.dalvolor.mfp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private static final String TAG = TlsSocketFactory.class.getSimpleName();

    /**
     * This initializer runs before the constructor body, which is why the constructor declares
     * NoSuchAlgorithmException; the constructor then replaces the value with the supplied context.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Overwritten by each socket created through the context.
     */
    SSLSocket lastSocket = null;

    public TlsSocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        this.sslContext = sslContext;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the TLS
        // socket also closes s.
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);

        // The context's default protocols and cipher suites stay as they are

        lastSocket = ss;
        configureSocket(ss);
        return ss;
    }

    @Override
    public Socket createSocket() throws IOException {
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket();

        // The context's default protocols and cipher suites stay as they are

        lastSocket = ss;
        configureSocket(ss);
        return ss;
    }


    /**
     * Called on every new socket before it is returned. The body does nothing, so a subclass can
     * override it to adjust protocols or cipher suites.
     */
    public void configureSocket(SSLSocket s) {
    }



    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return null;
    }


}
