/*
 * Java facade over the native MfpLibrary, which loads when the class is first used. Each public
 * method forwards its arguments plus this instance's sessionId to a matching jni method. Results
 * are delivered through static callback methods keyed by the same sessionId. initialize must run
 * first: it stores the context for KmResourceReaderForAnd, derives the sessionId, registers the
 * Callback in a static map and hands the database path to native code. Results for ids missing
 * from the map are dropped.
 */
package com.dalvolor.mfp;

import android.content.Context;

import java.util.HashMap;

public class Mfp {
    /**
     * Stays null until initialize runs, so any request sent earlier passes a null id to native
     * code.
     */
    private String sessionId = null;

    private Callback callback = null;

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, the first use
        // of Mfp fails with an UnsatisfiedLinkError.
        System.loadLibrary("MfpLibrary");
    }

    /**
     * 初期化
     * @param appBinPath アプリのbinディレクトリ
     * @param callback
     */
    public void initialize(Context applicationContext, String appBinPath, Callback callback) {
        KmResourceReaderForAnd.setContext(applicationContext.getApplicationContext());

        this.callback = callback;
        this.sessionId = String.valueOf(this.hashCode());
        callbacks.put(sessionId, callback);
        // The Callback is put in the map before jniInitialize so that an initialize result
        // carrying this sessionId can already find it.
        jniInitialize(appBinPath, KmResourceReaderForAnd.getDbPath(), this, this.sessionId);
    }

    private native void jniInitialize(String appBinPath, String dbDirPath, Object object, String sessionId);

    /**
     * プリントメニュー一覧を取得
     */
    public void getPrintMenuList() {
        jniGetPrintMenuList(this.sessionId);
    }

    private native void jniGetPrintMenuList(String sessionId);

    /**
     * スキャンメニュー一覧を取得
     */
    public void getScanMenuList() {
        jniGetScanMenuList(this.sessionId);
    }

    private native void jniGetScanMenuList(String sessionId);

    /**
     * 認証設定を取得
     */
    public void getAuthSetting() {
        jniGetAuthSetting(this.sessionId);
    }
    private native void jniGetAuthSetting(String sessionId);

    /**
     * ジョブ送信開始（プリントジョブ）
     */
    public void print(String jobData, String printSetting) {
        jniPrint(jobData, printSetting, this.sessionId);
    }
    private native void jniPrint(String jobData, String printSetting, String sessionId);

    public void saveDefaultSetting(String json) {
        jniSaveDefaultSetting(json, this.sessionId);
    }
    private native void jniSaveDefaultSetting(String json, String sessionId);

    /**
     * Unlike the other requests, cancelling has no matching method in Callback.
     */
    public void cancelByKey(String jobKey) {
        jniCancelByKey(jobKey, this.sessionId);
    }
    private native void jniCancelByKey(String jobKey, String sessionId);

    /**
     * スキャンジョブ実行
     *
     * @param jobData ジョブデータ
     * @param appenvParam アプリ設定
     */
    public void scan(String jobData, String appenvParam) {
        jniScan(jobData, appenvParam, this.sessionId);
    }
    private native void jniScan(String jobData, String appenvParam, String sessionId);

    /**
     * 機能結合違反をチェック
     * @param screenId 画面ID
     * @param actionId 処理ID
     * @param jobSettingParam ジョブ設定
     * @param appenvParam アプリ設定
     */
    public void getProhibitCombCheckResults(String screenId,
            String actionId,
            String jobSettingParam,
            String appenvParam) {
        jniGetProhibitCombCheckResults (screenId, actionId, jobSettingParam, appenvParam, this.sessionId);
    }
    private native void jniGetProhibitCombCheckResults(String screenId,
            String actionId,
            String jobSettingParam,
            String appenvParam,
            String sessionId);

    /**
     * ログイン試行
     */
    public void login(String userName, String password) {
        jniLogin(userName, password, this.sessionId);
    }
    private native void jniLogin(String userName, String password, String sessionId);

    /**
     * ローカルDBお気に入り操作
     * @param listType リスト種別
     * @param mode 操作モード
     * @param itemNo 設定アイテム番号
     * @param settingName 設定名前
     * @param favoriteStatus お気に入り としての取り扱い要否
     * @param settingParam 設定パラメータ
     */
    public void controlFavoriteSettingDb(int listType, int mode, int itemNo, String settingName, boolean favoriteStatus, String settingParam) {
        // All seven values go to native code unchanged; their meaning is decided there, and the
        // result returns through onControlFavoriteSettingDb.
        jniControlFavoriteSettingDb(listType, mode, itemNo, settingName, favoriteStatus, settingParam, this.sessionId);
    }
    private native void jniControlFavoriteSettingDb(int listType, int mode, int itemNo, String settingName, boolean favoriteStatus, String settingParam, String sessionId);

    public void saveAuthSetting(int authType, String authID, String authPassword, String groupID) {
        jniSaveAuthSetting(authType, authID, authPassword, groupID, this.sessionId);
    }
    private native void jniSaveAuthSetting(int authType, String authID, String authPassword, String groupID, String sessionId);

    public void saveDisplayName(int authType, String displayName) {
        jniSaveDisplayName(authType, displayName, this.sessionId);
    }
    private native void jniSaveDisplayName(int authType, String displayName, String sessionId);

    /*
     * callback
     */
    public interface Callback {
        public void onInitialize(String param);
        public void onGetPrintMenuList(String param);
        public void onGetScanMenuList(String param);
        public void onGetAuthSetting(String param);
        public void onPrint(String param);
        public void onSaveDefaultSetting(String param);
        public void onScan(String param);
        public void onGetProhibitCombCheckResults(String param);
        public void onLogin(String param);
        public void onControlFavoriteSettingDb(String param);
        public void onSaveAuthSetting(String param);
        public void onSaveDisplayName(String param);
    }

    /**
     * Static and shared by every Mfp instance; it is a plain HashMap, and this class adds no
     * locking around it.
     */
    static HashMap<String, Callback> callbacks = new HashMap<String, Callback>();

    /**
     * After removal, later results for this sessionId are ignored. The instance's callback field
     * and sessionId stay set, so calling initialize again registers a new entry.
     */
    public void unregisterNativeCallback () {
        if (callbacks.containsKey(this.sessionId)) {
            callbacks.remove(this.sessionId);
        }
    }
    /**
     * Every static callback follows this pattern: look up the sessionId and call the matching
     * Callback method, doing nothing when the id is unknown or unregistered.
     */
    public static void callbackInitialize(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onInitialize(param);
        }
    }

    public static void callbackGetPrintMenuList(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onGetPrintMenuList(param);
        }
    }

    public static void callbackGetScanMenuList(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onGetScanMenuList(param);
        }
    }

    public static void callbackGetAuthSetting(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onGetAuthSetting(param);
        }
    }

    public static void callbackPrint(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onPrint(param);
        }
    }

    public static void callbackSaveDefaultSetting(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onSaveDefaultSetting(param);
        }
    }

    public static void callbackScan(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onScan(param);
        }
    }

    public static void callbackGetProhibitCombCheckResults(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onGetProhibitCombCheckResults(param);
        }
    }

    public static void callbackLogin(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onLogin(param);
        }
    }

    public static void callbackControlFavoriteSettingDb(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onControlFavoriteSettingDb(param);
        }
    }

    public static void callbackSaveAuthSetting(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onSaveAuthSetting(param);
        }
    }

    public static void callbackSaveDisplayName(String param, String sessionId) {
        if (callbacks.containsKey(sessionId)) {
            callbacks.get(sessionId).onSaveDisplayName(param);
        }
    }
}
