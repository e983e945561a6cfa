/*
 * Sends a request string as an HTTP POST with SOAP-style headers and captures the status code and
 * body of the reply. sendHttp calls sendRequest and follows one 301 redirect by sending the same
 * request again to the Location value. It then stores the final code and body in lastResponseCode
 * and lastResponse. sendRequest opens the connection, with a TLS setup for https URLs, applies the
 * headers, writes the body, and reads either the input or the error stream into a string. Failures
 * are never thrown: they come back as a Response with a null body and a small internal code (1, 2,
 * 4 or 5), and that code is also kept in errorCode.
 */
package com.dalvolor.mfp;

import com.dalvolor.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class KMPFURLConnection {
    /**
     * Written only by sendHttp, so it holds either the final HTTP status or one of sendRequest's
     * internal failure codes.
     */
    private int lastResponseCode;
    private String lastResponse;
    /**
     * Reset to 0 at the start of every sendRequest. It ends as 1 for a connect failure or a
     * missing status, 2 for a write failure, 4 for other read errors and 5 for a read timeout.
     */
    private int errorCode = 0;
    private int connectTimeout = 10000; // 10sec
    private int readTimeout = 5000; // 5sec
    private static int STATE_IDLE = 0;
    private static int STATE_ACTIVE = 1;
    private static int STATE_FAILED = -1;
    
    private boolean cancelled = false;
    
    /**
     * On a normal reply, code is the HTTP status and body is the text read. On a 301, body holds
     * the Location header instead. On failure, body is null and code is the internal error number.
     */
    private class Response {
        String body;
        void setBody(String body) { this.body = body; }
        int code;
        public void setCode(int code) { this.code = code; }
    }
    
    public int getLastResponseCode(){
        return lastResponseCode;
    }
    
    
    public String getLastResponse(){
        return lastResponse;
    }
    
    /**
     * Returns true only when the final code is 200. A 301 is followed once; a second 301 is stored
     * as it is. Example: the server answers 301 and then 200, so lastResponseCode becomes 200 and
     * the method returns true. A connect failure leaves lastResponseCode at 1, lastResponse null,
     * and returns false.
     */
    public boolean sendHttp(String urlStr, String request, String requestParams, int timeoutMilisec) {

        boolean ret=false;
        
        Response result = sendRequest(urlStr, request, requestParams, timeoutMilisec);
        if (result != null) {
            // リダイレクト処理
            if (result.code == HttpURLConnection.HTTP_MOVED_PERM) {
                result = sendRequest(result.body, request, requestParams, timeoutMilisec);
            }
        }
        
        
        if ( result != null ){
            lastResponseCode = result.code;
            lastResponse = result.body;
            
            if(result.code == HttpURLConnection.HTTP_OK){
                ret=true;
            }
        }
        
        return ret;
    }
    
    /**
     * Only sets the cancelled flag; any later call returns early and changes nothing.
     */
    public void sendCancel() {
        if (this.cancelled == true) {
            return;
        } else {
            this.cancelled = true;
        }
    }

    /**
     * Runs one POST in three guarded phases (connect, write, read). Each phase returns its own
     * failure code instead of throwing, so callers must check Response.code rather than catch
     * exceptions.
     */
    public Response sendRequest(String urlStr, String request, String requestParams, int timeoutMilisec) {

        Response result = new Response();
        // This is the byte count in the platform default charset, and it feeds Content-Length and
        // fixed-length streaming. The OutputStreamWriter below also uses the default charset, so
        // the two must keep matching or the write fails.
        byte[] data = request.getBytes();

        errorCode = 0;
        HttpURLConnection urlConnection = null;

        boolean isHttps=false;

        if(urlStr.toLowerCase().startsWith("https://")){
            isHttps=true;
        }


        try {
            URL url = new URL(urlStr);

            // openConnection does not contact the server yet, which is why the TLS and header
            // settings can still be applied before connect().
            HttpURLConnection openedConnection = (HttpURLConnection) url.openConnection();

            if(isHttps==true){
                urlConnection = setSSLSettings((HttpsURLConnection) openedConnection);
            }
            else{
                urlConnection = openedConnection;
            }

            // Request properties and streaming mode must be set before connect();
            // HttpURLConnection rejects them afterwards.
            urlConnection = setHttpHeaderParams(urlConnection, data.length, requestParams);

            urlConnection.connect();
        } catch (Exception e) {
            logE("connection error: " + e.getMessage());
            errorCode = 1;
            result.setBody(null);
            result.setCode(1);
            return result;
        }

        try {
            // In fixed-length mode, writing more or fewer bytes than the declared length makes the
            // stream throw, which lands in the catch as code 2.
            OutputStream out = urlConnection.getOutputStream();

            OutputStreamWriter os = new OutputStreamWriter(out);
            os.write(request);
            os.flush();
            os.close();
            out.close();
        } catch (Exception e1) {
            logE("Send Http error: " + e1.getMessage());

            // The write phase disconnects itself because the finally below covers only the read
            // phase.
            urlConnection.disconnect();
            if(isHttps==true){
                errorCode = 3;
            }
            else{
                errorCode = 2;
            }

            errorCode = 2;
            result.setBody(null);
            result.setCode(2);
            return result;
        }

        Reader reader = null;
        InputStreamReader inputStreamReader = null;
        try {
            // getResponseCode gives -1 when the reply cannot be parsed as HTTP.
            if ( -1 == urlConnection.getResponseCode()) {
                urlConnection.disconnect();
                urlConnection = null;
                logE("no valid response code : -1 == getResponseCode()");
                errorCode = 1;
                result.setBody(null);
                result.setCode(1);
                return result;
            }

            // リダイレクト処理
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = urlConnection.getHeaderField("location");
                result.setBody(location);
                result.setCode(HttpURLConnection.HTTP_MOVED_PERM);
                return result;
            }

            // Non-200 replies read the error stream, so a server's fault body is still returned
            // with its status. When the server sent no error body, getErrorStream gives null, the
            // reader constructor throws, and the call ends as code 4.
            if ( HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(inputStreamReader);
            } else {
                inputStreamReader = new InputStreamReader(urlConnection.getErrorStream());
                reader = new BufferedReader(inputStreamReader);
            }
            int readLength = 0;

            // The buffer holds 1M chars and is refilled until read returns -1. Each chunk is
            // appended, so a 2.5M-char body takes at least three reads.
            int length = (1024 * 1024);
            char[] buf = new char[length];
            StringBuilder builder = new StringBuilder();

            for (;;) {
                readLength = reader.read(buf, 0, buf.length);
                if (-1 == readLength) {
                    break;
                }
                builder.append(buf, 0, readLength);
            }

            result.setCode(urlConnection.getResponseCode());
            result.setBody(builder.toString());

            return result;
        } catch (SocketTimeoutException e) {
            logE("SocketTimeoutException: " + e.getMessage());
            errorCode = 5;
            result.setBody(null);
            result.setCode(errorCode);
            return result;
        } catch (Exception e) {
            logE("Exception: " + e.getMessage());
            errorCode = 4;
            result.setBody(null);
            result.setCode(errorCode);
            return result;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

    }
    
    /**
     * 接続に使うHTTPURLコネクションにヘッダ情報（Content-lengthなど）をセットして返す。
     * @param urlConnection
     * @param contentLength
     * @param soapAction
     * @return
     */
    private HttpURLConnection setHttpHeaderParams(HttpURLConnection urlConnection, int contentLength, String soapAction) {
        try {
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            urlConnection.setRequestMethod ( "POST" );

            urlConnection.setRequestProperty("Content-Type","text/xml; charset=\"utf-8\"");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            urlConnection.setRequestProperty("SOAPAction", soapAction);
            urlConnection.setFixedLengthStreamingMode(contentLength);
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setDoOutput(true);
            return urlConnection;

        } catch (Exception e) {
            logE("setHttpHeaderParams : " + e.getMessage());
        }
        return null;
    }

    /**
     * TLSのコンテキスト、トラストマネージャ、ホスト名検証を設定したhttps用のconnectionを返す。
     * 設定に失敗した場合はnullを返す。
     */
    private HttpsURLConnection setSSLSettings(HttpsURLConnection result){
        TlsSocketFactory sslSockFactory = null;
        SSLContext context=null;

        try {
            context = SSLContext.getInstance("TLS");// TLSでの実装。
            sslSockFactory = new TlsSocketFactory(context);

        } catch (NoSuchAlgorithmException e) {
            logE("TLSErr : " + e.getMessage());
            return null;
        } catch (KeyManagementException e) {
            logE("TLSErr : " + e.getMessage());
            return null;
        } catch (UnrecoverableKeyException e) {
            logE("TLSErr : " + e.getMessage());
            return null;
        } catch (KeyStoreException e) {
            logE("TLSErr : " + e.getMessage());
            return null;
        }


        CertificateCollector certificateCollector = new CertificateCollector();

        try {

            context.init(null, new TrustManager[]{certificateCollector}, null);
        } catch (KeyManagementException e) {
            logE("TLSErr : " + e.getMessage());
            return null;

        }
        result.setSSLSocketFactory(sslSockFactory);
        result.setHostnameVerifier(new DefaultHostnameVerifier());// ドメインチェックは既定の検証で行う

        return result;
    }
    
    public native void callResultObservers(int reasonCode, int event, String description);
    
    private void logE(String...strings) {
        Logger.log(createLog(strings));
    }
    
    /**
     * Each part is followed by a space, so ("a", "b") becomes "a b " with a trailing space.
     */
    private String createLog(String...text) {
        final int size = text.length;
        final StringBuilder stringBuilder = new StringBuilder();
        for ( int i = 0; i < size; i++ ) {
            stringBuilder.append(text[i]).append(" ");
        }
        return stringBuilder.toString();
    }

}
