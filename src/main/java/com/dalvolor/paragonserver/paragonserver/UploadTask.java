/*
 * Uploads a file as an encoded POST body on an Android background thread and reports the outcome
 * as a ServerResponse. runRequest calls sendRequest and retries once at the new location on a 301.
 * sendRequest opens the connection, adds certificate checks for https, sets headers in
 * configureConnection, writes the body through writeBody and readFileBytes, then reads the reply.
 * Failures never escape sendRequest; they come back as small status codes in place of an HTTP
 * status.
 */
package com.dalvolor.paragonserver.paragonserver;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadTask extends AsyncTask  {
    public String url;
    public String credentials;
    public String requestName;
    public String bodyFile;
    /**
     * writeBody inverts this into the encoder's encode flag, so true sets encode to false.
     */
    private Boolean sendAsIs = false;
    private Boolean verbose = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground only returns the ServerResponse built by
        // runRequest.
        deliverResult((ServerResponse)result);
    }

    public UploadTask(String url, String credentials, String requestName, String bodyFile, Boolean sendAsIs, Boolean verbose) {
        this.url = url;
        this.credentials = credentials;
        this.requestName = requestName;
        this.bodyFile = bodyFile;
        this.sendAsIs = sendAsIs;
        this.verbose = verbose;
    }
    protected ServerResponse runRequest(String... params) {
        ServerResponse response = sendRequest(this.url, this.credentials, this.requestName, this.bodyFile);
        // configureConnection disables redirects, so a 301 arrives with body holding the Location
        // header, which becomes the URL for a single repost; a second 301 is returned as is.
        if (HttpURLConnection.HTTP_MOVED_PERM == response.statusCode)
            response = sendRequest(response.body, this.credentials, this.requestName, this.bodyFile);
        return response;
    }

    protected void deliverResult(ServerResponse response){

        super.onPostExecute(response);
    }

    public ServerResponse sendRequest(String connectionURL, String credentials, String requestName, String bodyFileName) {
        HttpURLConnection connection = null;
        BufferedReader in = null;
        InputStreamReader rd = null;
        ServerResponse response = new ServerResponse();
        boolean isHttps = connectionURL.toLowerCase().startsWith("https://");
        try {
            URL url = new URL(connectionURL);
            connection = (HttpURLConnection)url.openConnection();
            if (isHttps) {
                connection = SslTrustHelper.applyCertificateChecks((HttpsURLConnection)connection);
            }
            connection = configureConnection(connection, credentials);
        } catch (Exception e) {
            response.setBody(null);
            // Status 1 means there was no usable connection: either opening it failed here, or the
            // server gave no valid response code below.
            response.setStatusCode(1);
            return response;// Connection could not be opened
        }
        // If writeBody returns null, getResponseCode below throws and the general catch reports
        // status 4.
        connection = writeBody(connection, requestName, bodyFileName);
        try {
            int responseAvailability = connection.getResponseCode();
            if (-1 == responseAvailability) {
                connection.disconnect();
                connection = null;
                response.setBody(null);
                response.setStatusCode(1);
                return response;// Connection closed
            }
            response.setStatusCode(connection.getResponseCode());
            int statusCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_MOVED_PERM == statusCode) {//Use new location to repost
                // The body is not read for a 301, because the caller uses the Location value as
                // the next URL; the finally block still disconnects.
                response.setBody(connection.getHeaderField("location"));
                response.setStatusCode(HttpURLConnection.HTTP_MOVED_PERM);
                return response;
            }
            if( HttpURLConnection.HTTP_OK == statusCode ) {
                rd  = new InputStreamReader(connection.getInputStream());
            } else {
                // Replies other than 200 carry their content on the error stream, so the body is
                // read from there.
                rd  = new InputStreamReader(connection.getErrorStream());
            }
            in       = new BufferedReader(rd);

            // Reads chunks of up to 1,048,576 chars until read returns -1; a 2,500,000-char reply
            // therefore needs at least three reads.
            char[] reponseBuffer  = new char[1024*1024];
            int    numberOfCharsRead = 0;
            int    bufferLength      = reponseBuffer.length;
            StringBuilder responseBody = new StringBuilder();

            while(true) {
                numberOfCharsRead = in.read(reponseBuffer, 0, bufferLength);

                if ( -1 == numberOfCharsRead )
                    break;

                // Otherwise append the chars to the body
                responseBody.append(reponseBuffer, 0, numberOfCharsRead);
            }
            response.setStatusCode(statusCode);
            response.setBody(responseBody.toString());
            return response;
        }
        catch (SocketTimeoutException e) {
            response.setBody(null);
            // Status 5 marks a timeout while waiting for or reading the reply, under the 5 s read
            // limit; any other failure here becomes status 4.
            response.setStatusCode(5);
            return response;// Connection timed out
        }
        catch (Exception e) {
            response.setBody(null);
            response.setStatusCode(4);
            return response;// Connection lost
        } finally {
            try {
                if (null != in)
                    in.close();
                if (null != rd)
                    rd.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if ( null != connection )
                connection.disconnect();
        }
    }

    private HttpURLConnection writeBody(HttpURLConnection connection, String requestName, String bodyFileName) {
        FormBodyEncoder encoder = null;
        try {
            // Any failure while reading the file or building the body disconnects the connection
            // and sets it to null; the write block below then also fails and returns null.
            encoder = new FormBodyEncoder(requestName);
            encoder.fileBytes = readFileBytes(bodyFileName);
            encoder.encode = !this.sendAsIs;
            encoder.verbose = this.verbose;
            encoder.build();
        } catch (Exception e1) {
            if (connection != null)
                connection.disconnect();
            connection = null;
        }
        try {

            OutputStream body = connection.getOutputStream();
            BufferedOutputStream output = new BufferedOutputStream(body);
            body.write(encoder.getEncodedBody());

            output.flush();
            output.close();
            body.close();
        } catch (Exception e) {
            if (connection != null)
                connection.disconnect();
            connection = null;
        }
        return connection;
    }

    private HttpURLConnection configureConnection(HttpURLConnection connection, String credentials) {
        try {
            // The connect wait is capped at 10 s and each read at 5 s. Redirects are turned off so
            // that runRequest can handle a 301 itself.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(5000);
            // Builds a Basic auth header from credentials as given, for example "user:pass",
            // Base64-encoded without line breaks, using the platform default charset for the
            // bytes.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/ipp");
            connection.setRequestProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
        } catch (Exception e) {
            // On any setter failure this returns null, which flows on through writeBody and ends
            // as status 4 in sendRequest.
            connection = null;
        }
        return connection;

    }


    private byte[] readFileBytes(String filePath) throws IOException {
        byte[] result = null;
        File requestBody = new File(filePath);
        // The array is sized from File.length cast to int; a missing file gives length 0, and
        // opening it below throws FileNotFoundException.
        result = new byte[(int)requestBody.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(requestBody));
            bis.read(result, 0, result.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The exception is printed and then rethrown, so writeBody disconnects and sendRequest
            // ends with status 4.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }
}
