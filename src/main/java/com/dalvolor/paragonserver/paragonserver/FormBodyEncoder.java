/*
 * Turns a file's bytes into one request body. Callers set fileBytes (and, if they wish, encode and
 * verbose), call build, then read getEncodedBody.
 */
package com.dalvolor.paragonserver.paragonserver;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds the application/ipp body of an upload: an IPP Print-Job request followed by the file's
 * bytes, or the bytes as they are when encode is off.
 */
public class FormBodyEncoder {
    private static final String TAG = FormBodyEncoder.class.getSimpleName();

    /**
     * Must be set before build runs.
     */
    public byte[] fileBytes;
    public boolean encode = true;
    public boolean verbose = false;
    private final String requestName;
    private byte[] encodedBody;

    public FormBodyEncoder(String requestName) {
        this.requestName = requestName;
    }

    /**
     * With encode off, the body is the very array held in fileBytes. Otherwise it is the fixed
     * header, three attributes, the end tag 3 and the file bytes, in that order.
     */
    public void build() throws IOException {
        if (!encode) {
            encodedBody = fileBytes;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{1, 1, 0, 2, 0, 0, 0, 1, 1}); // IPP 1.1, Print-Job, request 1, operation attributes
        // IPP needs the charset and natural-language attributes first among the operation
        // attributes, so this order must stay.
        writeAttribute(out, 0x47, "attributes-charset", "utf-8");
        writeAttribute(out, 0x48, "attributes-natural-language", "en");
        writeAttribute(out, 0x42, "job-name", requestName);
        out.write(3); // end of attributes
        out.write(fileBytes);
        encodedBody = out.toByteArray();
        if (verbose) {
            Log.d(TAG, "IPP body of " + encodedBody.length + " bytes for " + requestName);
        }
    }

    /**
     * Null until build has run.
     */
    public byte[] getEncodedBody() {
        return encodedBody;
    }

    /**
     * Writes tag, name length, name, value length and value. For example, attributes-charset gives
     * 0x47, then 0x00 0x12, the 18 name bytes, 0x00 0x05 and "utf-8".
     */
    private static void writeAttribute(ByteArrayOutputStream out, int tag, String name, String value) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        // Each length takes two bytes, high byte first.
        out.write(new byte[]{(byte) (nameBytes.length >> 8), (byte) nameBytes.length});
        out.write(nameBytes);
        out.write(new byte[]{(byte) (valueBytes.length >> 8), (byte) valueBytes.length});
        out.write(valueBytes);
    }
}
