/*
 * Exposes NFC operations to Cordova JavaScript by mapping action names in execute to NfcManager
 * calls and replying with short JSON strings. Each handler creates the manager with the shared
 * listener if it is missing, while initialize always replaces it and discards any stored tag.
 * startNfcRead keeps its callback open, and the listener streams every later asynchronous result
 * to that single callback: tag discoveries, additional-info reads, authentication writes and
 * replayed launch data. Results produced before startNfcRead are dropped. checkNfcRead copies tag
 * data from the activity's intent into the manager and replays it.
 */
package com.dalvolor.nfc;

import android.content.Intent;
import android.nfc.Tag;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcProxy extends CordovaPlugin {

    /**
     * In the JSON replies, 0 means success and 1 means an unknown error.
     */
    static int SUCCESS_ERROR_CODE = 0;
    static int UNKNOWN_ERROR_CODE = 1;
    /**
     * cardreaderAuthenticate answers 1 for this status and 2 for any other.
     */
    static int CARDREADER_STATUS_ON = 0;
    static boolean mIsReadMode = false;

    private NfcManager mNfcManager = null;
    /**
     * Set by startNfcRead and never cleared; the listener drops results while it is null.
     */
    private CallbackContext mStartNfcReadCallback = null;
    /**
     * Serialises each result to JSON, leaving out an action of -1 and a null or empty tagId or
     * data. For example, onResult(-4, 204, null, null) gives {"errorCode":-4,"action":204}.
     */
    private NfcManager.ResultListener mNfcListener = new NfcManager.ResultListener() {

        @Override
        public void onResult(int errorCode, int action, String tagId, String decryptData) {

            if (null != mStartNfcReadCallback) {
                PluginResult result = null;
                JSONObject json = new JSONObject();
                try {
                    json.put("errorCode", errorCode);
                    if (action != -1) {
                        json.put("action", action);
                    }
                    if (tagId != null && !tagId.isEmpty()) {
                        json.put("tagId", tagId);
                    }
                    if (decryptData != null && !decryptData.isEmpty()) {
                        json.put("data", decryptData);
                    }
                    String jsonText = json.toString();

                    result = new PluginResult(PluginResult.Status.OK, jsonText);
                } catch (JSONException e) {
                    result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
                }
                // Keeping the callback lets the same JavaScript callback receive every later
                // result instead of being released after this one.
                result.setKeepCallback(true);
                mStartNfcReadCallback.sendPluginResult(result);
            }
        }
    };

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // A tag intent can arrive before any JavaScript action has created the manager.
        if (this.mNfcManager == null) {
            this.mNfcManager = new NfcManager();
            this.mNfcManager.setListener(this.mNfcListener);
        }

        this.mNfcManager.onNewIntent(intent);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // init result
        boolean result = false;

        // check args
        if (null == action || null == callbackContext) {
            // A null action or callback returns false, as does an unknown action name, which
            // Cordova reports as an invalid action.
            return result;
        }

        // main process
        if (action.equals("initialize")) {

            result = initialize(callbackContext);

        } else if (action.equals("getNfcState")) {

            result = getNfcState(callbackContext);

        } else if (action.equals("startNfcRead")) {

            result = startNfcRead(callbackContext);

        } else if (action.equals("getAdditionalInfo")) {

            result = getAdditionalInfo(callbackContext);

        } else if (action.equals("sendAuthenticateData")) {

            // A missing argument makes getString throw JSONException out of execute.
            String authenticateData = args.getString(0);
            result = sendAuthenticateData(callbackContext, authenticateData);

        } else if (action.equals("stopNfcRead")) {

            result = stopNfcRead(callbackContext);

        } else if (action.equals("cardreaderAuthenticate")) {

            // The status only selects the reply code; no NFC work is done.
            int status = args.getInt(0);
            result = cardreaderAuthenticate(callbackContext, status);

        } else if (action.equals("cancel")) {

            result = cancel(callbackContext);

        } else if (action.equals("checkNfcRead")) {

            result = checkNfcRead(callbackContext);

        }

        return result;
    }

    private boolean initialize(CallbackContext callbackContext) {

        // Always replaces the manager, dropping any tag or external data it held.
        mNfcManager = new NfcManager();
        mNfcManager.setListener(this.mNfcListener);

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(SUCCESS_ERROR_CODE)));

        return true;
    }

    private boolean getNfcState(CallbackContext callbackContext) {

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        int state = mNfcManager.getNfcState(cordova.getActivity().getApplicationContext());

        PluginResult result = null;
        JSONObject json = new JSONObject();
        try {
            // errorCode is fixed at 1 here; state carries 1 (enabled), 0 (no adapter) or -1 (no
            // NFC feature).
            json.put("errorCode", 1);
            json.put("state", state);
            String jsonText = json.toString();

            result = new PluginResult(PluginResult.Status.OK, jsonText);
        } catch (JSONException e) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
        }

        callbackContext.sendPluginResult(result);

        return true;
    }

    private boolean startNfcRead(CallbackContext callbackContext) {

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        // Stored before dispatch is enabled, so a tag intent that arrives afterwards already has a
        // callback; it replaces any earlier read callback.
        mStartNfcReadCallback = callbackContext;
        int errorCode = mNfcManager.startNfcRead(cordova.getActivity());

        // Records whether foreground dispatch was enabled, that is, whether startNfcRead returned
        // 1.
        if (1 == errorCode) {
            //READIモード起動
            mIsReadMode = true;
        } else {
            mIsReadMode = false;
        }

        PluginResult result = null;
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            String jsonText = json.toString();
            result = new PluginResult(PluginResult.Status.OK, jsonText);
        } catch (JSONException e) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
        }
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        return true;
    }

    private boolean getAdditionalInfo(CallbackContext callbackContext) {

        PluginResult result = null;

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        // Without a start callback, the worker's results would be dropped, so the request fails
        // with -1001. Otherwise the reply is the immediate code 3, and the read result follows on
        // the start callback.
        if (mStartNfcReadCallback == null) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(-1001));
        } else {
            int additionalInfo = mNfcManager.getAdditionalInfo();
            result = new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(additionalInfo));
        }

        callbackContext.sendPluginResult(result);

        return true;
    }

    private boolean sendAuthenticateData(CallbackContext callbackContext, String data) {

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        // Only the immediate code 5 goes to this callback; the write outcome goes to the start
        // callback.
        int result = mNfcManager.sendAuthenticateData(data);

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(result)));

        return true;
    }

    private boolean stopNfcRead(CallbackContext callbackContext) {

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        // Replies 0 when dispatch was disabled and -1 when there is no adapter; the start callback
        // stays open.
        int result = mNfcManager.stopNfcRead(cordova.getActivity());

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(result)));

        return true;
    }

    private boolean cardreaderAuthenticate(CallbackContext callbackContext, int status) {

        int result = 0;
        if (status == CARDREADER_STATUS_ON) {
            result = 1;
        } else {
            result = 2;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(result)));

        return true;
    }

    private boolean cancel(CallbackContext callbackContext) {

        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        // Replies success at once; a running worker reports its cancel status through the start
        // callback.
        mNfcManager.cancel();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(SUCCESS_ERROR_CODE)));

        return true;
    }

    private boolean checkNfcRead(CallbackContext callbackContext) {
        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }

        setExtraNfcData();//読み込みデータが存在していたらCallBack強制実行する

        // True means stored data was just sent through the listener to the start callback; this
        // reply only says whether that happened.
        boolean isReadDataExiting = mNfcManager.checkOtherNfcRead();
        String ret = null;

        if (isReadDataExiting == true) {
            ret = "{ \"isReadDataExisting\":true}";
        } else {
            ret = "{ \"isReadDataExisting\":false}";
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));

        return true;
    }

    private String simpleErrorCodeToJson(int errorCode) {
        // Builds the reply by concatenation, so 5 gives { "errorCode": 5 }.
        return "{ \"errorCode\": " + Integer.toString(errorCode) + " }";
    }

    /**
     * The defaults (no tag, empty strings, result 1) leave nothing stored when the intent carries
     * no NFC extras.
     */
    public void setExtraNfcData() {
        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
            mNfcManager.setListener(this.mNfcListener);
        }
        Intent intent = cordova.getActivity().getIntent();

        Tag targetTag = null;
        String tagId = "";
        String decryptData = "";
        int analyzeResult = 1;

        if (intent != null) {
            targetTag = intent.getParcelableExtra(StringResources.NFC_TAG_KEY);
            tagId = intent.getStringExtra(StringResources.TAG_ID_KEY);
            decryptData = intent.getStringExtra(StringResources.DECRYPT_DATA_KEY);
            // A missing result extra defaults to 1, which setExtraData treats as no data.
            analyzeResult = intent.getIntExtra(StringResources.ANALYZE_RESULT_KEY, 1);

            mNfcManager.setExtraData(targetTag, tagId, decryptData, analyzeResult);
            // The extras are removed so that a later checkNfcRead on the same intent does not
            // replay the same tag data.
            intent.removeExtra(StringResources.NFC_TAG_KEY);
            intent.removeExtra(StringResources.TAG_ID_KEY);
            intent.removeExtra(StringResources.DECRYPT_DATA_KEY);
            intent.removeExtra(StringResources.ANALYZE_RESULT_KEY);
        }

    }

}
