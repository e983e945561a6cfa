/*
 * Wraps one blocking java.net Socket, plain or TLS, behind connect, send, receive, file-send,
 * flush and disconnect calls. These report failure by logging and returning false instead of
 * throwing. Each public method packs its arguments into a small command object, converting
 * timeouts from seconds to milliseconds, and hands it to a private worker that acts on the shared
 * socket field. connectToHost must succeed first: every other operation checks that the socket
 * exists and is connected, and otherwise only logs.
 */
package com.dalvolor.mfp;

import com.dalvolor.logger.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class to manage TCP connection.
 *
 */
public class TcpSocket {

    private static int CODE_0 = 0;
    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;
    private static int CODE_6 = 6;
    private static int CODE_7 = 7;
    private static int CODE_8 = 8;
    private static int CODE_9 = 9;
    private static int CODE_10 = 10;

    public boolean busy = false;
    public boolean cancelFlag = false;
    /**
     * Holds the current connection. It is null until connectToHost runs, and null again if TLS
     * setup failed; each connectToHost call replaces it.
     */
    public Socket socket = null;



    public void TcpSocket() {
    }

    /**
     * Returns an unconnected TLS socket whose certificate checks go through DefaultTrustManager.
     * If the TLS context cannot be created or initialised, the error is logged and null is
     * returned, which connect treats as failure.
     */
    private Socket getSSLSocket() throws IOException {
        Socket ret = null;
        try {

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Only the trust manager is supplied; the key managers and the random source fall back
            // to the provider defaults.
            sslcontext.init(null, new TrustManager[]{new DefaultTrustManager()}, null);

            ret = sslcontext.getSocketFactory().createSocket();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.log("NoSuchAlgorithmException at connect()");
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Logger.log("KeyManagementException at connect()");
        }
        return ret;
    }

    /**
     * A command carries one call's arguments from a public method to its private worker; each
     * subclass fixes its type in its constructor.
     */
    class Command {
        protected CommandType type;
    }

    class ConnectCommand extends Command {
        String host;
        int port;
        int timeoutMs;
        boolean useSsl;

        public ConnectCommand() {
            type = CommandType.TYPE_CONNECT;
        }
    }

    class ReceiveCommand extends Command {
        int timeoutMs;
        int expectedLength;
        int length;

        public ReceiveCommand() {
            type = CommandType.TYPE_RECEIVE;
        }
    }

    class SendCommand extends Command {
        int timeoutMs;
        byte[] data;
        int length;

        public SendCommand() {
            type = CommandType.TYPE_SEND;
        }
    }

    class FlushCommand extends Command {
        public FlushCommand() {
            type = CommandType.TYPE_FLUSH;
        }
    }

    class FileSendCommand extends Command {
        String path;
        int timeoutMs;
        long fileSize;

        public FileSendCommand() {
            type = CommandType.TYPE_SENDFILEANDFLUSH;
        }
    }

    enum CommandType {
        TYPE_CONNECT,
        TYPE_SEND,
        TYPE_RECEIVE,
        TYPE_FLUSH,
        TYPE_SENDFILEANDFLUSH
    }

    /* ********** Connect ********** */
    public boolean connectToHost(String host, int port, int timeout, boolean isSSl) {
        ConnectCommand cmd = new ConnectCommand();
        cmd.host = host;
        cmd.port = port;
        // Converts seconds to milliseconds: a timeout of 10 becomes 10000 ms, used below both for
        // connecting and as the read timeout. Values above 2147483 seconds overflow int.
        cmd.timeoutMs = timeout * 1000;
        cmd.useSsl = isSSl;

        return connect(cmd);

    }

    private boolean connect(ConnectCommand command) {
        boolean ret = false;
        try {

            // InetSocketAddress tries to resolve the host name here; an unresolved address makes
            // socket.connect throw, so the result is false.
            InetSocketAddress sockAddr = new InetSocketAddress(command.host, command.port);

            socket = getSocket(command.useSsl);
            if (socket != null) {
                try {

                    // A zero timeout means waiting forever, both for the connect and for later
                    // reads; receive sets its own read timeout before reading.
                    socket.setSoTimeout(command.timeoutMs);
                    socket.connect(sockAddr, command.timeoutMs);
                    // Fetching the output stream checks that the connected socket can be written;
                    // an IOException here also makes the result false.
                    socket.getOutputStream();
                    ret = true;

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    Logger.log("SocketTimeoutException at connect()");
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.log("IOException at connect()");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;

    }

    private Socket getSocket(boolean isSSl) throws IOException {
        Socket ret;
        if (isSSl) {
            ret = getSSLSocket();
        } else {
            ret = new Socket();
        }

        return ret;
    }

    /**
     * Delegates both client and server certificate checks to the platform trust manager obtained
     * from CertificateCollector, so a chain is accepted exactly when that manager accepts it.
     */
    public class DefaultTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateCollector.platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateCollector.platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /* ********** Receive ********** */
    public boolean readDataToLength(int minLength, int timeout, int maxLength, byte[] bt) {
        // minLength is the number of bytes that must arrive before success. bt must have room for
        // that many bytes from index 0; otherwise read throws an unchecked
        // IndexOutOfBoundsException that is not caught here.
        ReceiveCommand cmd = new ReceiveCommand();
        cmd.expectedLength = minLength;
        cmd.length = maxLength;
        cmd.timeoutMs = timeout * 1000;
        return receive(cmd, bt);
    }

    private boolean receive(ReceiveCommand command, byte[] bt) {
        boolean ret = false;
        if (socket != null && socket.isConnected()) {
            InputStream inputStream = null;
            try {
                // The timeout applies to each individual read call, not to the whole transfer, so
                // a slow but steady sender can take longer in total.
                socket.setSoTimeout(command.timeoutMs);
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("IOException 1 at receive()");
                return ret;
            }

            if (inputStream != null && bt != null) {

                int remainingToRead = command.expectedLength;
                int readCount = 0;
                // For minLength 150000, the first read asks for up to 65536 bytes. read may return
                // fewer, so the loop keeps asking for the remainder, capped at 64 KiB each time,
                // until remainingToRead reaches zero.
                while (socket.isConnected()) {
                    // read in chunks of at most 64 KiB
                    int count = (remainingToRead > 64 * 1024 ? 64 * 1024 : remainingToRead);

                    try {
                        int bytesRead = inputStream.read(bt, readCount, count);
                        // Reaching end of stream before minLength bytes have arrived counts as
                        // failure; the bytes already read stay in bt.
                        if (bytesRead < 0) {
                            return ret;
                        }
                        remainingToRead -= bytesRead;
                        readCount += bytesRead;
                        // A minLength of zero succeeds after one zero-length read; a negative
                        // value makes read throw.
                        if (remainingToRead <= 0) {
                            ret = true;
                            return ret;
                        }

                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        Logger.log("SocketTimeoutException at receive()");
                        return ret;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.log("IOException 2 at receive()");
                        return ret;
                    }


                }

            } else {
                Logger.log("error not connected at receive()");
            }

        } else {
            Logger.log("inputStream or outputat is null at receive()");
        }

        return ret;
    }

    /* ********** Send ********** */
    public void writeData(byte[] data, int timeout, int length) {
        SendCommand cmd = new SendCommand();
        cmd.data = data;
        cmd.length = length;
        cmd.timeoutMs = timeout * 1000;

        send(cmd);

    }

    /**
     * Writes the first length bytes of data. Failures are only logged and nothing is returned, so
     * callers cannot see them.
     */
    private void send(SendCommand command) {
        if (socket != null && socket.isConnected()) {
            try {
                OutputStream os = socket.getOutputStream();
                os.write(command.data, 0, command.length);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("IOException at send()");
            }
        } else {
            Logger.log("error not connected at send()");
        }

    }

    public boolean writeFileAndFlush(String path, int timeout, long fileSize) {
        FileSendCommand cmd = new FileSendCommand();
        cmd.path = path;
        cmd.timeoutMs = timeout * 1000;
        cmd.fileSize = fileSize;

        return sendFileAndFlush(cmd);

    }

    /**
     * Copies the file to the socket in reads of up to 1 MiB until end of file, and returns true
     * only when the whole file was written. try-with-resources closes the file stream on every
     * path, and a missing file fails with an IOException that is logged.
     */
    private boolean sendFileAndFlush(FileSendCommand command) {
        boolean ret = false;
        if (socket != null && socket.isConnected()) {
            try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(command.path))) {
                OutputStream os = socket.getOutputStream();
                int readCount = 1024 * 1024;
                byte[] buffer = new byte[readCount];

                int count;
                while ((count = reader.read(buffer, 0, readCount)) != -1) {
                    os.write(buffer, 0, count);
                }
                ret = true;

            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("IOException at sendFileAndFlush()");
            }

        } else {
            Logger.log("error not connected at sendFileAndFlush()");
        }

        return ret;
    }

    public void setCancelFlag(boolean afterflag) {
        cancelFlag = afterflag;
    }

    /**
     * Reports the socket's own connected state. This is false when no socket exists or when
     * connectToHost failed before connecting.
     */
    public boolean isConnected() {
        boolean ret = false;
        if (socket != null) {
            ret = socket.isConnected();
        } else {
            Logger.log("mSocket is null at isConnected()");

        }
        return ret;
    }

    /* ********** Flush ********** */

    public boolean writeFlush() {
        FlushCommand flcmd = new FlushCommand();
        return flush(flcmd);

    }

    /**
     * Flushes the socket's output stream; returns false when not connected or on an IOException.
     */
    private boolean flush(FlushCommand command) {
        boolean ret = false;
        if (socket != null && socket.isConnected()) {
            try {
                OutputStream os = socket.getOutputStream();
                os.flush();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("IOException at flush()");
            }
        } else {
            Logger.log("error not connected at flush()");
        }

        return ret;
    }

    /* ********** Disconnect ********** */

    public boolean disconnect() {
        // Closes the socket; returns false without closing anything when no socket exists or it
        // never connected.
        boolean ret = false;
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
                ret = true;

            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("IOException at disconnect()");
            }

        } else {
            Logger.log("error not connected at disconnect()");
        }
        return ret;
    }

}
