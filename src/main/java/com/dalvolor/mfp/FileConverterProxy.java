package com.dalvolor.mfp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that runs native image conversions off the UI thread. execute maps each action
 * name to a ConvertTask carrying the input path, and for convert2Jpg also the output directory. It
 * returns true at once. The task's doInBackground calls the matching native function, and
 * onPostExecute sends the returned string to JavaScript with status OK.
 */
public class FileConverterProxy extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        boolean ret = true;

        // An unknown action or a missing context returns false, and no task is started.
        if (action != null &&  callbackContext != null) {

            if (action.equals(ACTION_JPEG2PDF)) {
                String inputJpegPath = args.getString(0);
                new FileConverterProxy.ConvertTask(action, callbackContext).execute(new String[]{inputJpegPath});
            }
            else if (action.equals(ACTION_PNG2JPG)) {
                String inputPngPath = args.getString(0);
                new FileConverterProxy.ConvertTask(action, callbackContext).execute(new String[]{inputPngPath});
            }
            else if (action.equals(ACTION_GIF2JPG)) {
                String inputGifPath = args.getString(0);
                new FileConverterProxy.ConvertTask(action, callbackContext).execute(new String[]{inputGifPath});
            }
            else if (action.equals(ACTION_BMP2JPG)) {
                String inputBmpPath = args.getString(0);
                new FileConverterProxy.ConvertTask(action, callbackContext).execute(new String[]{inputBmpPath});
            }
            else if (action.equals(ACTION_CONVERT2JPG)) {
                String inputImagePath = args.getString(0);
                String outputDirPath = args.getString(1);
                new FileConverterProxy.ConvertTask(action, callbackContext).execute(new String[]{inputImagePath, outputDirPath});
            }
            else {
                ret = false;
            }
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Each task serves one request and holds the action and the context that receives its result.
     * AsyncTask runs convert on a worker thread and sendResult on the main thread.
     */
    public class ConvertTask extends AsyncTask {
        private String action      = "";
        private Boolean completed  = false;
        private String extension   = "";
        private CallbackContext callback = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return convert((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((String) result);
        }

        public ConvertTask(String action, CallbackContext cb) {
            this.action     = action;
            this.callback   = cb;
        }

        protected String convert(String... args) {
            // The empty string is sent to JavaScript when no branch produces a value, for example
            // when the PNG step throws.
            String ret = "";
            FileConverter fc = new FileConverter();

            if (action.equals(ACTION_JPEG2PDF)) {
                String inputJpegPath = args[0];
                ret = fc.jniJpeg2Pdf(inputJpegPath, callback);
            }
            else if (action.equals(ACTION_PNG2JPG)) {
                String inputPngPath = args[0];
                ret = fc.jniConvertPng2Jpeg(inputPngPath, callback);
            }
            else if (action.equals(ACTION_GIF2JPG)) {
                String inputGifPath = args[0];
                ret = fc.jniConvertGif2Jpeg(inputGifPath, callback);
            }
            else if (action.equals(ACTION_BMP2JPG)) {
                String inputBmpPath = args[0];
                ret = fc.jniConvertBmp2Jpeg(inputBmpPath, callback);
            }
            else if (action.equals(ACTION_CONVERT2JPG)) {
                String inputImagePath = args[0];
                String outputDirPath = args[1];
                // The extension is everything after the last dot, so "/a/b.PNG" gives "PNG". A
                // path with no dot yields the whole path, which then follows the non-PNG branch.
                extension = inputImagePath.substring(inputImagePath.lastIndexOf(".") + 1);
                if(extension.toUpperCase().equals("PNG")) {
                    // PNGは一旦JPEG形式で書き出してから変換する
                    String tmpImagePath = inputImagePath + ".jpg";
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(inputImagePath);
                        FileOutputStream outJpeg = new FileOutputStream(new File(tmpImagePath));

                        // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outJpeg);
                        outJpeg.close();
                        ret = fc.jniConvert2Jpeg(tmpImagePath, outputDirPath);
                    }
                    catch (Exception e) {
                        // A failed decode or write leaves ret as the empty string, which the JSON
                        // step below then returns unchanged.
                        e.printStackTrace();
                    }
                }
                else {
                    ret = fc.jniConvert2Jpeg(inputImagePath, outputDirPath);
                }

                try {
                    // The native result is expected to be a JSON object with a "path" member,
                    // which is copied to "url". For example, {"path":"/x.jpg"} becomes
                    // {"path":"/x.jpg","url":"/x.jpg"}. If the text is not JSON or has no "path",
                    // ret keeps its earlier value.
                    JSONObject json = new JSONObject(ret);
                    json.put("url", json.getString("path"));
                    ret = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return ret;
        }

        protected void sendResult(String result) {
            super.onPostExecute(result);
            // Every result, including the empty string, is sent with status OK, so JavaScript must
            // check the content to detect a failure.
            if (callback != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                callback.sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * These action names must match the strings that the JavaScript side sends to execute.
     */
    private final static String ACTION_JPEG2PDF = "jpeg2Pdf";
    private final static String ACTION_PNG2JPG = "png2Jpg";
    private final static String ACTION_GIF2JPG = "gif2Jpg";
    private final static String ACTION_BMP2JPG = "bmp2Jpg";
    private final static String ACTION_CONVERT2JPG = "convert2Jpg";
}
