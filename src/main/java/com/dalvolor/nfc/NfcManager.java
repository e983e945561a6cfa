/*
 * Handles NFC tags for an activity. startNfcRead sends tag intents to the activity through
 * foreground dispatch. onNewIntent parses the NDEF payload (a tag ID line, a newline, then
 * encrypted bytes) and reports a status to the ResultListener. The discovered Tag is kept in mTag
 * so that getAdditionalInfo and sendAuthenticateData can later read or write it on worker threads,
 * which report through the same listener. cancel raises a volatile flag that those threads check
 * after their tag I/O, and setListener must be called before anything reports.
 */
package com.dalvolor.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.text.TextUtils;

import com.kmbt.pagescopemobile.NativeLibrary;
import com.dalvolor.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CordovaPlugin;

public class NfcManager extends CordovaPlugin {

    private static final String SPLIT_RETURN = "\n";
    private static final int NFC_TAG_ID_POS = 0;
    /**
     * Volatile so that a cancel() from the plugin thread is seen by the worker threads started in
     * getAdditionalInfo and sendAuthenticateData.
     */
    private volatile boolean mIsCancelled = false;
    /**
     * Last discovered tag, set by onReadNfcTag or setExtraData; while it is null the read and
     * write threads report their no-tag codes.
     */
    private Tag mTag = null;
    private TagReader mGetAdditionalInfoSequence;
    private TagWriter mActiveTagAuthSequence;
    private ResultListener mListener = null;
    private PendingIntent mPendingIntent = null;
    /**
     * Values stored by setExtraData; an analyze result of 1 means nothing is stored.
     */
    public String mExternalTagId = "";
    public String mExternalDecryptData = "";
    public int mExternalAnalyzeResult = 0;

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        String action = intent.getAction();
        // Starts at -1001, the value that suppresses notification at the end of this method.
        int status = -1001;
        AnalyzeResult result = new AnalyzeResult();
        result.tagId = null;
        result.decryptData = null;

        // NDEF intents give 2 when a supported record has no bytes after its ID line and 3
        // otherwise; 3 is also sent, with the default empty strings, when no record qualifies.
        // Tech and plain tag intents are not parsed, so they report 101 or 102 with null tagId and
        // decryptData.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            //NFC Tag取得
            result = onReadNfcTag(intent);
            if (result == null) {
                status = -1001;
            } else if (result.emptyPayload == true) {
                status = 2;
            } else {
                status = 3;
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            status = 101;
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            status = 102;
        }
        // -1001 は通知しない
        if (-1001 != status) {
            // The first listener argument is 2 for every tag-discovery notification; the status
            // goes in the second.
            mListener.onResult(2, status, result.tagId, result.decryptData);
        }

    }

    public void setListener(ResultListener listener) {
        mListener = listener;
    }

    // 1: NFC有効, 0: アダプタなし, -1: 非対応
    public int getNfcState(Context appContext) {
        PackageManager packageManager = appContext.getPackageManager();
        boolean hasFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);

        if (hasFeature) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(appContext);

            if (adapter != null) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public int startNfcRead(Activity targetActivity) {

        int nfcState = -1;

        // The PendingIntent is built once and reused. CLEAR_TOP and SINGLE_TOP make the dispatched
        // tag intent reach the running activity through onNewIntent instead of starting a new
        // instance.
        if (mPendingIntent == null) {
            Intent intent = new Intent(targetActivity, targetActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(targetActivity, 0, intent, 0);

        }

        if (1 == getNfcState(targetActivity.getApplicationContext())) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(targetActivity);
            if (adapter != null) {
                // Null filters and tech lists send every discovered tag to this activity; Android
                // requires the activity to be in the foreground for this call. The method returns
                // -1 unless dispatch was enabled.
                adapter.enableForegroundDispatch(targetActivity, mPendingIntent, null, null);
                nfcState = 1;
            }
        }

        return nfcState;
    }

    /**
     * Returns 3 at once. The outcome arrives later through the listener with first argument -4 and
     * status -1001 (no tag), 300 (cancelled), 204 (read gave null) or 205 (unsupported or empty
     * tag ID), or as onResult(4, 4, tagId, decrypted text) on success.
     */
    public int getAdditionalInfo() {

        mIsCancelled = false;

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (mTag == null) {
                    mListener.onResult(-4, -1001, null, null);
                } else {
                    mGetAdditionalInfoSequence = new TagReader();

                    byte[] payloadBinary = mGetAdditionalInfoSequence.readTagData(mTag);

                    // Cancel is checked only after readTagData returns, so a cancelled run reports
                    // 300 even when data was read.
                    if (mIsCancelled == true) {
                        mListener.onResult(-4, 300, null, null);
                    } else if (payloadBinary == null) {
                        mListener.onResult(-4, 204, null, null);
                    } else {
                        String tagId = getNfcTagId(payloadBinary);
                        String decryptString = null;
                        if (!isSupportTag(tagId)) {
                            mListener.onResult(-4, 205, null, null);
                        } else {
                            if (TextUtils.isEmpty(tagId) == true) {
                                mListener.onResult(-4, 205, null, null);
                            } else {
                                // The encrypted bytes start right after the ID line: "PSM00-001"
                                // plus the newline is 10 bytes, so decryption starts at index 10.
                                byte[] encryptData = getEncryptData(payloadBinary, (tagId + SPLIT_RETURN).getBytes().length);
                                decryptString = getDecryptDataToString(encryptData);

                                mListener.onResult(4, 4, tagId, decryptString);
                            }
                        }
                    }

                }

            }
        }).start();

        return 3;
    }

    /**
     * Returns 5 at once. The worker reports (-6, 1) when the data or the tag is null, (-6, 301)
     * when cancelled during the write, and otherwise (6, 0) for a successful write or (6, 1) for a
     * failed one.
     */
    public int sendAuthenticateData(final String authData) {

        // Reset before the thread starts, so an earlier cancel does not abort this write.
        mIsCancelled = false;

        new Thread(new Runnable() {

            String authDataValue = null;

            // Stores the argument in the Runnable before start(), so run() reads authDataValue
            // rather than the enclosing parameter.
            public Runnable withAuthData(String authData) {
                authDataValue = authData;
                return this;
            }

            @Override
            public void run() {
                if (authDataValue == null) {
                    mListener.onResult(-6, booleanToInt(false), null, null);
                } else if (mTag == null) {
                    mListener.onResult(-6, booleanToInt(false), null, null);
                } else {

                    mActiveTagAuthSequence = new TagWriter();
                    boolean result = mActiveTagAuthSequence.writeAuthData(mTag, authDataValue);

                    if (mIsCancelled == true) {
                        mListener.onResult(-6, 301, null, null);
                    } else {
                        mListener.onResult(6, booleanToInt(result), null, null);
                    }
                }
            }
        }.withAuthData(authData)).start();

        return 5;
    }


    /**
     * Returns 0 when an adapter exists and dispatch was turned off, otherwise -1.
     */
    public int stopNfcRead(Activity targetActivity) {

        int nfcState = -1;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(targetActivity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(targetActivity);
            nfcState = 0;
        }

        return nfcState;
    }


    /**
     * Only the most recently created reader and writer are cancelled, because each request
     * replaces these fields; if none exists yet, only the flag is set.
     */
    public void cancel() {
        mIsCancelled = true;

        if (mGetAdditionalInfoSequence != null) {
            mGetAdditionalInfoSequence.cancel();
        }
        if (mActiveTagAuthSequence != null) {
            mActiveTagAuthSequence.cancel();
        }

    }

    /**
     * Keeps the tag so that later additional-info reads and authentication writes can use it.
     */
    private AnalyzeResult onReadNfcTag(Intent intent) {

        if (intent != null) {
            mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }

        return analyzeNdefMessage(intent);
    }

    /**
     * getNdefMessages returns an empty array instead of null, so parsing always runs. When no
     * record qualifies, the AnalyzeResult keeps its default fields.
     */
    public static AnalyzeResult analyzeNdefMessage(Intent intent) {
        AnalyzeResult data = null;

        NdefMessage[] ndefMessages = getNdefMessages(intent);
        if (ndefMessages != null) {

            ArrayList<NdefRecordInfo> infoList = parseNdefMessage(ndefMessages);
            data = getNdefAnalyzeData(infoList);
        }

        return data;

    }

    /**
     * Uses only the first record that is MIME media of type application/octet-stream with a
     * supported tag ID. A non-empty remainder is decrypted; otherwise emptyPayload is set and
     * tagId stays "".
     */
    private static AnalyzeResult getNdefAnalyzeData(ArrayList<NdefRecordInfo> infoList) {
        AnalyzeResult data = new AnalyzeResult();

        for (int i = 0; i < infoList.size(); i++) {
            NdefRecordInfo info = infoList.get(i);
            if (info.tnf.shortValue() == NdefRecord.TNF_MIME_MEDIA
                    && "application/octet-stream".equals(info.recordType) && isSupportTag(info.tagId)) {
                if (info.encryptedData != null && info.encryptedData.length >= 1) {
                    data.decryptData = getDecryptDataToString(info.encryptedData);

                    data.tagId = info.tagId;
                } else {
                    data.emptyPayload = true;
                }

                break;
            }

        }

        return data;

    }

    /**
     * Returns null for null or empty input; otherwise the native library decrypts the bytes, with
     * a fixed string as its first argument, and its result is returned unchanged.
     */
    private static String getDecryptDataToString(byte[] payloadBinary) {
        String decryptString = null;
        if (payloadBinary != null && payloadBinary.length >= 1) {
            NativeLibrary nativeLibrary = new NativeLibrary();
            //復号化する
            decryptString = nativeLibrary.DecryptPassWordBinary("E2663E88712F3329D34537F0B5517FE488C1803F8168D77281D108FF79B7ED171112D9D929916BDF46B332CDC39B6D3C", payloadBinary);
        }
        return decryptString;
    }


    /**
     * Accepts exactly these five IDs; null or any other value gives false.
     */
    private static boolean isSupportTag(String tagId) {
        if ("PSM00-001".equals(tagId) ||
                "PSM00-002".equals(tagId) ||
                "RA00-002".equals(tagId) ||
                "RA01-002".equals(tagId) ||
                "RA02-002".equals(tagId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing extra gives an empty array. Each parcelable is cast to NdefMessage, the type
     * NfcAdapter places in this extra.
     */
    public static NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        Parcelable[] rawMsgs = null;
        if (intent != null) {
            rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }
        NdefMessage[] msgs;
        if (rawMsgs == null) {
            msgs = new NdefMessage[0];
        } else {
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        }

        return msgs;
    }

    private static ArrayList<NdefRecordInfo> parseNdefMessage(NdefMessage[] messages) {
        ArrayList<NdefRecordInfo> infoList = new ArrayList<NdefRecordInfo>();

        if (messages != null) {
            // Parse every message found in the NFC tag
            for (int i = 0; i < messages.length; i++) {
                // Get the array of records
                for (NdefRecord record : messages[i].getRecords()) {
                    NdefRecordInfo info = new NdefRecordInfo();

                    // Type bytes are decoded with the platform default charset before the MIME
                    // comparison in getNdefAnalyzeData.
                    info.recordType = new String(record.getType());
                    info.tnf = record.getTnf();

                    // Payloadを取得します.
                    byte[] payload = record.getPayload();
                    // A null payload stops the loop over this message's records only; later
                    // messages are still parsed.
                    if (payload == null) {
                        break;
                    }

                    info.tagId = getNfcTagId(payload);
                    if (!TextUtils.isEmpty(info.tagId)) {
                        // The offset is the default-charset byte length of the ID plus the
                        // newline, which matches the raw payload bytes for ASCII IDs.
                        info.encryptedData = getEncryptData(payload, (info.tagId + SPLIT_RETURN).getBytes().length);
                    }

                    infoList.add(info);
                }
            }
        }
        return infoList;
    }

    /**
     * Decodes the whole payload as text and keeps what comes before the first newline, so
     * "RA00-002\n..." gives "RA00-002". A null or empty payload, or one that starts with a
     * newline, gives "".
     */
    private static String getNfcTagId(byte[] payloadData) {
        String tagId = "";
        if (payloadData != null && payloadData.length > 0) {
            String payloadString = new String(payloadData);

            String[] datas = payloadString.split(SPLIT_RETURN);
            if (!TextUtils.isEmpty(datas[NFC_TAG_ID_POS])) {
                tagId = datas[NFC_TAG_ID_POS];
            }
        }
        return tagId;
    }

    /**
     * Copies from pos to the end. If pos equals the length, the result is an empty array, which
     * callers treat as no data. If pos is beyond the length, copyOfRange throws; the error is
     * logged and null is returned.
     */
    private static byte[] getEncryptData(byte[] payloadBinary, int pos) {
        byte[] encryptData = null;
        if (payloadBinary != null && payloadBinary.length > 0) {

            try {
                encryptData = Arrays.copyOfRange(payloadBinary, pos, payloadBinary.length);
            } catch (Exception e) {
                Logger.log("palyloadBinary get error at getEncryptData()");
            }
        }

        return encryptData;
    }

    /**
     * Inverted mapping for listener codes: true becomes 0 and false becomes 1.
     */
    private int booleanToInt(boolean flg) {

        int result = 1;
        if (flg == true) {
            result = 0;
        }

        return result;
    }

    /**
     * Replays stored data through the listener as a tag-discovery notification (first argument 2)
     * and returns true. Returns false when the stored result is 1, meaning nothing was set.
     */
    public boolean checkOtherNfcRead() {
        boolean isExistData = true;
        if (mExternalAnalyzeResult != 1) {
            mListener.onResult(2, mExternalAnalyzeResult,
                    mExternalTagId, mExternalDecryptData);
        } else {
            isExistData = false;
        }
        return isExistData;
    }

    /**
     * Clears earlier data first. The new values and tag are stored only when analyzeResult is not
     * 1; with 1, the previous mTag is kept.
     */
    public void setExtraData(Tag targetTag, String tagId, String decryptData, int analyzeResult) {

        mExternalTagId = "";
        mExternalDecryptData = "";
        mExternalAnalyzeResult = 1;

        if (analyzeResult != 1) {
            mTag = targetTag;
            mExternalTagId = tagId;
            mExternalDecryptData = decryptData;
            mExternalAnalyzeResult = analyzeResult;
        }

    }

    /*****************************内部クラス*****************************/
    public static class NdefRecordInfo {
        public String recordType = "";// MIMEタイプを取得します.
        public Short tnf = 0; // TNFの値を取得します.
        /**
         * Text before the first newline of the payload; encryptedData holds the bytes after it and
         * stays null when this is empty.
         */
        public String tagId = "";
        public byte[] encryptedData = null;
    }

    /**
     * Result of NDEF parsing for onNewIntent; emptyPayload marks a supported record with nothing
     * after its ID line.
     */
    public static class AnalyzeResult {
        public String tagId = "";
        public String decryptData = "";
        public boolean emptyPayload = false;
    }


    /**
     * Callers in NfcManager pass an operation code first (2, 4, -4, 6 or -6) and a status second.
     */
    public interface ResultListener {
        void onResult(int errorCode, int action, String tagId, String decryptData);
    }

}
