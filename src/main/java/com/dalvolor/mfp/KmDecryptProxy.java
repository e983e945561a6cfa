/*
 * Cordova plugin that answers two JavaScript actions. "decrypt" takes a list of asset names from
 * the first argument and returns the JSON array built by AssetDecryptor. "decryptWithKMAesLib"
 * passes a key string to the native library's DecryptPassWord and returns the resulting string.
 * Both reply with an OK PluginResult; any other action returns false, which Cordova treats as
 * unhandled.
 */
package com.dalvolor.mfp;

import com.kmbt.pagescopemobile.NativeLibrary;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class KmDecryptProxy extends CordovaPlugin {
    private static final String KM_DECRYPT = "decrypt";
    private static final String KM_DECRYPT_WITH_KMAESLIB = "decryptWithKMAesLib";
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        boolean status = false;
        if (action == null || callback == null) {
            return status;
        }
        if (action.equals(KM_DECRYPT)) {
            JSONArray arr = args.getJSONArray(0);
            if (arr == null) {
                arr = new JSONArray();
            }
            int length = arr.length();
            String[] fileNames = new String[length];
            // Copies the JSON array into a String array of the same order and length for
            // AssetDecryptor.
            for (int i = 0; i < length; i++) {
                fileNames[i] = arr.getString(i);
            }
            status = this.decrypt(callback, fileNames);
        } else if(action.equals(KM_DECRYPT_WITH_KMAESLIB)) {
            String key = args.getString(0);
            this.decryptWithKMAesLib(callback, key);
            status = true;
        }

        return status;
    }

    private boolean decrypt(CallbackContext callbackContext, String[] fileNames) {
        JSONArray dataList = AssetDecryptor.decryptAssets(this.cordova.getActivity().getApplication().getApplicationContext(), fileNames);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataList);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    /**
     * A null or empty key skips the native call, and the callback receives an empty string.
     */
    private void decryptWithKMAesLib(CallbackContext callbackContext, String key) {
        String decryptedkey = "";
        if (key != null && !key.isEmpty()) {
            decryptedkey = new NativeLibrary().DecryptPassWord("E2663E88712F3329D34537F0B5517FE488C1803F8168D77281D108FF79B7ED171112D9D929916BDF46B332CDC39B6D3C", key);
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, decryptedkey);
        callbackContext.sendPluginResult(pluginResult);
    }
}
