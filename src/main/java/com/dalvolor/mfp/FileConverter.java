/*
 * Declares the native image conversion functions of the shared native library. The CallbackContext
 * from FileConverterProxy is passed through as the callback object.
 */
package com.dalvolor.mfp;

public class FileConverter {
    static {
        System.loadLibrary("MfpLibrary");
    }

    public native String jniJpeg2Pdf(String inputJpegPath, Object callback);
    public native String jniConvertPng2Jpeg(String inputPngPath, Object callback);
    public native String jniConvertGif2Jpeg(String inputGifPath, Object callback);
    public native String jniConvertBmp2Jpeg(String inputBmpPath, Object callback);
    /**
     * Unlike the other conversions, this one takes an output directory and receives no callback
     * object.
     */
    public native String jniConvert2Jpeg(String inputFilePath, String outputDirPath);
}
