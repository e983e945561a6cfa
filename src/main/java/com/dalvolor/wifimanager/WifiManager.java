/*
 * Drives the device's Wi-Fi radio and network choice through the platform WifiManager, and reports
 * outcomes asynchronously to a single WifiResultListener. enableWifi switches the radio on, then a
 * WifiSettingChecker waits up to 10 seconds for the enabled state and hands over to a
 * WifiConnectChecker that waits up to 30 seconds for any connection. changeConnection disables the
 * current network, finds or adds a profile for the target SSID, enables it, and waits with a
 * WifiConnectChecker for that network ID. The fields previousNetworkId, addedSsid and
 * changedConnection record what was changed so that restoreConnection can undo it. Whether
 * settingChecker is still set tells the shared completion handlers which listener method to report
 * to.
 */
package com.dalvolor.wifimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.dalvolor.logger.Logger;

import java.util.List;

/**
 * Wi-Fi接続機能共通ライブラリ制御クラス
 */
public class WifiManager {
	/** Wi-Fiの有効化処理と接続切替処理の結果を通知するリスナ */
	private WifiResultListener		resultListener			= null;
	/**
	 * AndroidのWi-Fiの設定を変更するためのAPI。
	 */
	private android.net.wifi.WifiManager	wifiManager				= null;
	/** アプリケーションコンテキスト。 */
	private Context						context					= null;
	/** 変更前のNetworkID。変更前の状態に戻す時に必要。 */
	private int							previousNetworkId		= -1;
	/** 追加したConfiguredNetworkのNetworkID。プロファイル削除のため保持する。 */
	private int							addedNetworkId			= -1;
	/** WiFi接続設定を変更したか。変更前の状態に戻す時に必要。 */
	private boolean						changedConnection		= false;
	/** 追加したWiFi接続設定のSSID:プロファイル削除のため保持する。 */
	private String						addedSsid				= "";
	/** 接続設定変更キャンセルがリクエストされた场合true:接続設定変更、Wi-Fi有効化待機時に信頼性を持って分岐するため保持する。 */
	private boolean						cancelled				= false;
	/** Wi-Fi接続待機中の場合に動作するタスククラス：接続変更中に接続変更キャンセルが呼ばれた場合、キャンセルするため保持する。 */
	private WifiConnectChecker			connectChecker			= null;
	/** Wi-Fi有効化待機中の場合に動作するタスククラス：Wi-Fi有効化中にWi-Fi有効キャンセルが呼ばれた場合、キャンセルするため保持する。 */
	private WifiSettingChecker			settingChecker			= null;

	/** Wi-Fi認証種別 */
	public enum AuthTypeEnum {
		/** なし */
		AUTH_NON,
		/** WEP */
		AUTH_WEP,
		/** WPA */
		AUTH_WPA,
		/** その他 */
		AUTH_OTHER
	};

	/**
	 * 接続変更の結果。
	 */
	public enum ChangeConnectionResult {
		/** 接続先ネットワーク変更成功 */
		SUCCESS_WITH_CHANGE(1),
		/** 接続先ネットワーク変更不要 */
		SUCCESS_NO_CHANGE(2),
		/** プロファイル要インストール */
		NEED_INSTALL_PROFILE(3),
		/** Wi-Fi接続変更開始 */
		START_CHANGE_WIFI(1001),
		/** エラー：パラメータ異常 */
		ERROR_PARAM(-1),
		/** エラー：不明なエラー */
		ERROR_UNKNOWN(-2),
		/** エラー：タイムアウト */
		ERROR_TIMEOUT(-3),
		/** エラー：キャンセルされた */
		ERROR_CANCELED(-5);

		/**
		 * Value exposed through getValue; for example ERROR_TIMEOUT gives -3, and the proxy
		 * forwards it as the errorCode.
		 */
		private final int mVal;// アクセス権限を変えないから、unwriteableのみを提供する

		private ChangeConnectionResult(int val) {// 外からアクセスしないから、コンストラクタをprivateにする
			this.mVal = val;
		}

		/**
		 * @return 処理結果
		 */
		public int getValue() {
			return mVal;
		}
	};

	/**
	 * Wi-Fi有効化の結果。
	 */
	public enum EnableWiFiResult {
		/** Wi-Fi有効化成功 */
		SUCCESS_WITH_WIFI_ON(4),
		/** Wi-Fi有効化不要 */
		SUCCESS_ALREADY_WIFI_ON(5),
		/** Wi-Fi有効化開始 */
		START_WIFI_ENABLE(1002),
		/** エラー：不明なエラー */
		ERROR(-2),
		/** エラー：キャンセルされた */
		CANCELED(-5);

		/**
		 * For example SUCCESS_WITH_WIFI_ON gives 4 and CANCELED gives -5; these numbers reach
		 * JavaScript unchanged.
		 */
		private final int mVal;// アクセス権限を変えないから、unwriteableのみを提供する

		private EnableWiFiResult(int val) {// 外からアクセスしないから、コンストラクタをprivateにする
			this.mVal = val;
		}

		/**
		 * @return 処理結果
		 */
		public int getValue() {
			return mVal;
		}
	};

	/**
	 * Wi-Fi有効化、接続切替の結果通知リスナ
	 */
	public interface WifiResultListener {
		/**
		 * onEnableWifiResult
		 * @param result 結果
		 */
		public void onEnableWifiResult(EnableWiFiResult result);

		/**
		 * onChangeConnectionResult
		 * @param result 結果
		 */
		public void onChangeConnectionResult(ChangeConnectionResult result);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public WifiManager(Context context) {
		// With a null context, both context and wifiManager stay null, so every later operation
		// takes its null-wifiManager branch and reports an error, returns false or returns an
		// empty SSID.
		if (context == null) {
			Logger.log("constructor context invalid");
		} else {
			// Receivers are registered and unregistered on this application context, so both calls
			// use the same object.
			this.context = context.getApplicationContext();
			wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
	}

	/**
	 * 結果取得のIF設定
	 * メモリリークに注意
	 * @param listener Wi-Fi有効化、接続切替の結果通知リスナ
	 */
	public void setResultListener(WifiResultListener listener) {
		// Only one listener is kept and a later call replaces it; null silences all notifications
		// because both notify methods check for it.
		resultListener = listener;
	}

	/**
	 * Wi-Fiを有効にする。<br>
	 */
	public void enableWifi() {

		if (wifiManager == null) {
			Logger.log("enableWifi mAndWifiManager == null");

			notifyEnableResult(EnableWiFiResult.ERROR);
			return;
		}

		// If Wi-Fi is already on, success is reported at once and no checker starts, so no further
		// enable notification follows.
		if (wifiManager.isWifiEnabled()) {
			notifyEnableResult(EnableWiFiResult.SUCCESS_ALREADY_WIFI_ON);
			return;
		}

		// START_WIFI_ENABLE is sent synchronously before the radio is switched, so the listener
		// sees it before any final result, including the ERROR sent when setWifiEnabled returns
		// false.
		notifyEnableResult(EnableWiFiResult.START_WIFI_ENABLE);
		boolean result = wifiManager.setWifiEnabled(true);
		if (result == false) {
			notifyEnableResult(EnableWiFiResult.ERROR);
			return;
		}

		// cancelled is cleared only after the switch request succeeded; a cancel arriving while
		// the checkers run sets it again, and onChangeSuccess or onChangeTimeout read it.
		cancelled = false;
		// settingChecker stays non-null through the whole enable flow, including the later connect
		// wait, which marks the flow as enabling for the completion handlers.
		settingChecker = new WifiSettingChecker();
		settingChecker.startChecking();

		return;
	}

	/**
	 * Wi-Fiを無効にする。<br>
	 * @return 成否
	 */
	public boolean disableWifi() {
		if (wifiManager == null) {
			Logger.log("disableWiFi mAndWifiManager == null");

			return false;
		}

		// Returns the platform's answer when a switch-off is requested, and true when Wi-Fi is
		// already off.
		if (wifiManager.isWifiEnabled()) {
			return wifiManager.setWifiEnabled(false);
		}

		return true;
	}

	/**
	 * 指定した無線LANの接続先を変更する。<br>
	 * 結果はWifiResultListener#onChangeConnectionResultに通知される。<br>
	 * @param ssid 変更先無線LAN
	 * @param preSharedKey ネットワーク共有キー
	 * @param auth 認証方式
	 */
	public void changeConnection(String ssid, String preSharedKey, String auth) {

		// Cleared first so that a flag left by an earlier successful change cannot make
		// restoreConnection disable a network this call did not connect.
		changedConnection = false;

		if (ssid == null || ssid.length() <= 0) {
			Logger.log("changeConnection ssid invalid");

			notifyChangeResult(ChangeConnectionResult.ERROR_PARAM);
			return;
		}

		if (wifiManager == null) {
			Logger.log("changeConnection mAndWifiManager == null");

			notifyChangeResult(ChangeConnectionResult.ERROR_UNKNOWN);
			return;
		}

		// Wi-Fi must already be on because this method never enables it; callers run enableWifi
		// first.
		if (!wifiManager.isWifiEnabled()) {
			Logger.log("changeConnection isWifiEnabled() == false");

			notifyChangeResult(ChangeConnectionResult.ERROR_UNKNOWN);
			return;
		}

		/////////////////////////////////////////////////////////////////
		// 構成情報取得
		// ・現在の接続先SSID
		/////////////////////////////////////////////////////////////////
		ChangeConnectionResult result = ChangeConnectionResult.ERROR_UNKNOWN;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// If the device is already on the target SSID, the call ends with SUCCESS_NO_CHANGE before
		// any state is recorded, so restoreConnection has nothing from this call to undo.
		if (wifiInfo != null) {
			// 接続先が変更先のSSIDと同じか("が付いている場合あり)
			if (wifiInfo.getSSID().replace("\"", "").equals(ssid)) {
				// 接続先ネットワーク変更不要
				notifyChangeResult(ChangeConnectionResult.SUCCESS_NO_CHANGE);
				return;
			}
			// The current ID is saved even when it is -1 (not connected). Only IDs above zero are
			// disabled here, while restoreConnection re-enables any saved ID other than -1.
			previousNetworkId = wifiInfo.getNetworkId();
			if (previousNetworkId > 0) {
				// 接続を切る
				wifiManager.disableNetwork(previousNetworkId);
			}
		}
		// Sent before the profile lookup, so a later ERROR_UNKNOWN, success, timeout or cancel
		// result follows it.
		notifyChangeResult(ChangeConnectionResult.START_CHANGE_WIFI);

		/////////////////////////////////////////////////////////////////
		// Wi-Fi接続設定を検索する
		// ・Wi-Fi接続設定を確認する
		//　・Wi-Fi接続設定を保存する
		// ・Wi-Fi接続先を変更する
		//　・Wi-Fi接続完了/タイムアウトを待ち受ける(WifiConnectCheckerで実施する)
		/////////////////////////////////////////////////////////////////
		int networkId = getNetworkIdBySsid(ssid);
		// getNetworkIdBySsid returns -1 when nothing matches, and a new profile is added then. If
		// adding fails, enableNetwork(-1) returns false and ERROR_UNKNOWN is reported.
		if (networkId == -1) {
			// Wi-Fi接続設定を追加する
			networkId = addWifiConfiguration(ssid, preSharedKey, auth);
		}
		// The true argument asks the platform to attempt a connection to this network and disable
		// the others.
		boolean bRet = wifiManager.enableNetwork(networkId, true);
		if (bRet == false) {
			notifyChangeResult(ChangeConnectionResult.ERROR_UNKNOWN);
			return;
		}

		// Wi-Fi接続待機
		cancelled = false;
		// The checker waits up to 30 seconds for the connected network ID to equal networkId.
		connectChecker = new WifiConnectChecker(networkId, ssid);
		connectChecker.startChecking();

		return;
	}


	/**
	 * 無線LANの接続先変更をキャンセルする。<br>
	 */
	public void cancelChangeConnection() {
		// The flag is set even when nothing is waiting. During the enable wait (settingChecker
		// set, connectChecker null), nothing else happens here, and the flag is picked up when the
		// following connect wait finishes.
		cancelled = true;

		// Only an active connect wait is stopped. Its timer is cancelled, so onChangeTimeout will
		// not run for it, and the cancel result is sent from here instead.
		if (connectChecker != null) {
			connectChecker.stopChecking();

			connectChecker = null;

			// 接続を戻す
			restoreConnection();

			// During the enable flow, a cancel also switches Wi-Fi back off and reports through
			// the enable callback rather than the change callback.
			if (settingChecker != null) {
				disableWifi();

				notifyEnableResult(EnableWiFiResult.CANCELED);

				settingChecker = null;
			} else {
				notifyChangeResult(ChangeConnectionResult.ERROR_CANCELED);
			}
		}
	}



	/**
	 * 変更前の無線LANに接続先を戻す。<br>
	 * @return 成否
	 */
	public boolean restoreConnection() {

		if (wifiManager == null) {
			Logger.log("restoreConnection mAndWifiManager == null");
			return false;
		}

		// 接続しているなら切る
		WifiInfo info = wifiManager.getConnectionInfo();
		// The network is disabled only if onChangeSuccess marked a completed change; a wait that
		// was cancelled or timed out leaves changedConnection false.
		if (info != null && changedConnection) {
			wifiManager.disableNetwork(info.getNetworkId());
			changedConnection = false;
		}

		// The added profile is removed by looking its SSID up again, so the first configured
		// network with that SSID is the one removed.
		if (addedSsid.length() > 0) {
			removeConfiguredNetwork(addedSsid);

			addedSsid = "";
		}

		// previousNetworkId is reset after one use, so a second restore returns true without
		// reconnecting.
		if (previousNetworkId != -1) {
			boolean result = wifiManager.enableNetwork(previousNetworkId, true);

			previousNetworkId = -1;

			return result;
		}

		return true;
	}

	/**
	 * 接続中の無線LANのSSIDを返す。SSIDが存在しない場合、空文字列を返す。<br>
	 * @return SSID、存在しない場合"";
	 */
	public String getConnectionSsid() {
		// For example, a quoted connection SSID "Office" is returned as Office; a null connection
		// info gives the empty string.
		String ssid = "";
		if (wifiManager == null) {
			Logger.log("getConnectionSsid mAndWifiManager == null");
		} else {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				ssid = info.getSSID();
			}

			// "が付いている場合あり
			ssid = ssid.replace("\"", "");
		}
		return ssid;
	}
	/**
	 * Wi-Fi有効化の結果を通知する。
	 * @param result Wi-Fi有効化の結果
	 */
	private  void  notifyEnableResult(EnableWiFiResult result){
		// The listener is called directly on the current thread, which may be the caller's thread
		// or a timer or receiver callback.
		if (resultListener != null) {
			resultListener.onEnableWifiResult(result);
		}
	}
	/**
	 * Wi-Fi接続先変更の結果を通知する。
	 * @param result Wi-Fi接続先変更の結果
	 */
	private void  notifyChangeResult(ChangeConnectionResult result){
		if (resultListener != null) {
			resultListener.onChangeConnectionResult(result);
		}
	}

	/**
	 * 引数のSSIDに対応するidが存在するか確認する。<br>
	 * @param ssid SSID
	 * @return ネットワークID
	 */
	private int getNetworkIdBySsid(String ssid) {
		if (wifiManager == null) {
			Logger.log("getNetworkIdBySsid mAndWifiManager == null");
			return -1;
		}

		if(!TextUtils.isEmpty(ssid)) {
			// Wi-Fi接続設定を検索する
			List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
			// Wi-Fi接続設定からidを取得
			if (wifiConfigurations != null) {
				for(WifiConfiguration network : wifiConfigurations) {
					// Quotes are stripped before comparing, and the first match wins; -1 covers no
					// match, an empty ssid or a null list.
					if (!TextUtils.isEmpty(network.SSID) && ssid.equals(network.SSID.replace("\"", ""))) {
						// 接続設定が存在）
						return network.networkId;
					}
				}
			} else {
				Logger.log("wifiConfigurations is null at getNetworkIdBySsid");
			}
		} else {
			Logger.log("ssid is null at getNetworkIdBySsid");
		}
		return -1;
	}

	/**
	 * Wi-Fi設定追加
	 * 引数の無線LANの設定を追加する。<br>
	 * @param ssid SSID
	 * @param preSharedKey ネットワーク共有キー
	 * @param authString 認証種別
	 * @return networkId 追加されたネットワークID。失敗すると-1が返る
	 */
	private int addWifiConfiguration(String ssid, String preSharedKey, String authString) {

		int networkId;
		WifiConfiguration config = new WifiConfiguration();
		// authType starts from the caller's string (for example "wpa" gives AUTH_WPA) and may be
		// overridden below.
		AuthTypeEnum authType = getAuthTypeFromString(authString);

		if (wifiManager == null) {
			Logger.log("addWiFiConfiguration mAndWifiManager == null");
			networkId =  -1;	// networkIdの初期値
		} else if (ssid == null || ssid.length() <= 0) {
			Logger.log("addWiFiConfiguration ssid invalid");
			networkId = -1;		// networkIdの初期値

		} else {
			addedNetworkId = -1;

			// 追加
			if (preSharedKey == null || preSharedKey.length() <= 0) {
				// ※空の場合None設定
				authType = AuthTypeEnum.AUTH_NON;
			} else {
				// Wi-Fiスキャン
				wifiManager.startScan();
				// スキャン結果の取得
				List<ScanResult> results = wifiManager.getScanResults();
				// Results are read right after startScan, so they are whatever the platform
				// currently holds. The first result with exactly this SSID decides: if its
				// capabilities are non-empty they replace the auth type, for example
				// "[WPA2-PSK-CCMP][ESS]" gives AUTH_WPA.
				if(results != null && results.size() > 0){
					for (int i = 0; i < results.size(); i++) {
						if (results.get(i).SSID.equals(ssid)) {
							// 認証種別
							if (!TextUtils.isEmpty(results.get(i).capabilities)) {
								authType = getAuthTypeFromString(results.get(i).capabilities);
							}
							break;
						}
					}
				}
			}
			// 非公開SSIDにも接続できるようにする
			config.hiddenSSID = true;
			// Because an empty key forces AUTH_NON above, setConfigSecurity only reaches its
			// key-handling branches with a non-empty key.
			setConfigSecurity(ssid, preSharedKey, authType, config);
			// addNetwork returns -1 on failure. Only a successful add is recorded in addedSsid, so
			// restoreConnection removes only profiles this class created.
			networkId = wifiManager.addNetwork(config);
			// 追加に成功した場合、削除のため保持する
			if (networkId != -1) {
				addedNetworkId = networkId;
				addedSsid = ssid;
			}
			// Both calls run after every add attempt, whether or not it succeeded.
			wifiManager.saveConfiguration();
			wifiManager.updateNetwork(config);
		}
		return networkId;
	}

	private AuthTypeEnum getAuthTypeFromString(String authString) {
		AuthTypeEnum authType;
		if (TextUtils.isEmpty(authString)) {
			Logger.log("getAuthAlgorithmFromString str empty");
			authType = AuthTypeEnum.AUTH_OTHER;

		} else {
			// The checks run in the order WEP, WPA, NONE on the upper-cased string, so a string
			// containing both WEP and WPA maps to AUTH_WEP; anything else, for example "open",
			// gives AUTH_OTHER.
			String upperStr = authString.toUpperCase();
			authType = upperStr.contains("WEP") ? AuthTypeEnum.AUTH_WEP :
					upperStr.contains("WPA") ? AuthTypeEnum.AUTH_WPA :
					upperStr.contains("NONE") ? AuthTypeEnum.AUTH_NON : AuthTypeEnum.AUTH_OTHER;
		}
		return authType;
	}

	/**
	 * Wi-Fiの接続待機中に時間切れになった場合、結果を通知する。
	 */
	private void onChangeTimeout(){
		// Clearing connectChecker first makes a later cancelChangeConnection do nothing for this
		// finished wait.
		connectChecker = null;
		// A settingChecker that is still set means this wait followed enableWifi, so the result
		// goes to the enable callback.
		if (settingChecker != null) {
			settingChecker = null;
			if (cancelled) {
				notifyEnableResult(EnableWiFiResult.CANCELED);
			} else {
				notifyEnableResult(EnableWiFiResult.ERROR);
			}
		} else {
			if(cancelled) {
				notifyChangeResult(ChangeConnectionResult.ERROR_CANCELED);
			} else {
				notifyChangeResult(ChangeConnectionResult.ERROR_TIMEOUT);
			}
		}
	}

	/**
	 * Wi-Fiの接続に成功した場合、結果を通知する。
	 */
	private void onChangeSuccess(){
		// The routing matches onChangeTimeout. Only a non-cancelled change sets changedConnection,
		// which lets restoreConnection later disable the new network.
		connectChecker = null;
		if (settingChecker != null) {
			settingChecker = null;
			if(cancelled) {
				notifyEnableResult(EnableWiFiResult.CANCELED);
			} else {
				notifyEnableResult(EnableWiFiResult.SUCCESS_WITH_WIFI_ON);
			}
		} else {
			if(cancelled) {
				notifyChangeResult(ChangeConnectionResult.ERROR_CANCELED);
			} else {
				// 接続先を変更したことを保持する
				changedConnection = true;
				notifyChangeResult(ChangeConnectionResult.SUCCESS_WITH_CHANGE);
			}
		}
	}

	/**
	 * Wi-Fi有効化に失敗した場合、結果を通知する。
	 */
	private void onEnableFailed(){
		notifyEnableResult(EnableWiFiResult.ERROR);
	}

	/**
	 * Wi-Fiの有効化に成功した場合、アクセスポイント接続待機を開始する。<br>
	 */
	private void onWifiEnabled() {
		// ID -1 with an empty SSID makes isTargetNetworkConnected accept any current connection,
		// so this wait ends on the first connected broadcast that passes the other checks.
		connectChecker = new WifiConnectChecker(-1, "");	// networkIdの初期値は"-1"として妥当
		connectChecker.startChecking();
	}
	/**
	 * 認証情報を作成。
	 * @param ssid SSID
	 * @param preSharedKey ネットワーク共有キー
	 * @param auth 認証種別
	 * @param config WifiCongiguration
	 */
	private void setConfigSecurity(String ssid, String preSharedKey, AuthTypeEnum auth, WifiConfiguration config){
		// Every branch wraps the SSID in quotes (Home becomes "Home"), which getNetworkIdBySsid
		// strips again when searching.
		switch(auth) {
			//認証種別がなし(None)の場合(暗号化BITMASKにKeyManagement.NONEを設定する)
		case AUTH_NON:
			config.SSID = "\"" + ssid + "\"";
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			break;
			//認証種別がWEPの場合(キーマネジメント種別にKeyMgmt.NONEを設定し、
			//グループCiphers種別にGroupCipher.WEP40とGroupCipher.WEP104を設定する)
		case AUTH_WEP:
			config.SSID = "\"" + ssid + "\"";
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedGroupCiphers.set(GroupCipher.WEP40);
			config.allowedGroupCiphers.set(GroupCipher.WEP104);
			int keyLength = preSharedKey.length();
			// 10桁または26桁の16進数の場合はそのまま使用する
			if((keyLength == 10 || keyLength == 26) && preSharedKey.matches("[0-9A-Fa-f]*")){
				config.wepKeys[0] = preSharedKey;
			}
			else{
				config.wepKeys[0] = "\"" + preSharedKey + "\"";
			}
			config.wepTxKeyIndex = 0;	// WEPのキーIndexは接続先とあわせる
			break;
			//認証種別がWPAの場合(プロトコル種別にProtocol.RSNとProtocol.WPAを設定し、
			//キーマネジメント種別にKeyMgmt.WPA_PSKを設定し、ペアワイズCiphers種別に
			//PairwiseCipher.CCMPとPairwiseCipher.TKIPを設定し、(と)ネットワーク共有キーを設定する)
		case AUTH_WPA:
			config.SSID = "\"" + ssid + "\"";
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedProtocols.set(Protocol.WPA);
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			//WPAの暗号はTKIP・CCMP対応とする
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			// 64桁の16進数の場合はそのまま、それ以外は"で囲む
			if(preSharedKey.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = preSharedKey;
			} else {
				config.preSharedKey = "\"" + preSharedKey + "\"";
			}
			break;
		// AUTH_OTHER lands here and sets only the SSID and key, with no key-management, protocol
		// or cipher bits.
		default:
			// その他の場合
			config.SSID = "\"" + ssid + "\"";
			// 64桁の16進数の場合はそのまま、それ以外は"で囲む
			if(preSharedKey.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = preSharedKey;
			} else {
				config.preSharedKey = "\"" + preSharedKey + "\"";
			}
			break;
		}
	}

	/**
	 * 無線LANの設定を削除する。<br>
	 * - ssidに対応するidが存在しない場合は何もしない。<br>
	 * - 削除可否はwifiManager.getNetworkIdBySsidメソッドに準ずる<br>
	 * @param ssid SSID
	 */
	private void removeConfiguredNetwork(String ssid) {
		int networkId = getNetworkIdBySsid(ssid);
		if (networkId != -1) {
			wifiManager.removeNetwork(networkId);
		}
	}

	/**
	 * <p>
	 * Build.VERSION.SDK_INT >= Build.VERSION_CODES.M<br>
	 * を行う<br>
	 * </p>
	 * @return Android 6.0以降の場合true
	 */
	protected boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	/**
	 * Wi-Fiの有効化待機処理<br>
	 * Wi-Fiが有効になった場合、アクセスポイント接続待機を開始する<br>
	 */
	public class WifiSettingChecker extends BroadcastReceiver {
		/** タイムアウト管理タイマー */
		private CountDownTimer		timeoutTimer		= null;

		private WifiSettingChecker() {
		}

		/**
		 * Wi-Fiの有効化待機を開始する
		 */
		private void startChecking() {
			// Each start creates a fresh 10-second timer whose single tick interval equals its
			// length, so only onFinish matters.
			context.registerReceiver(this,
					new IntentFilter(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
			timeoutTimer = new CountDownTimer((long) 10 * 1000, 10 * 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					Logger.log("WifiSettingChecker TIMEOUT");

					// The receiver is removed first so that a late enabled broadcast cannot start
					// a connect wait after ERROR was reported.
					stopChecking();

					onEnableFailed();

					// settingChecker is cleared on timeout, but not when Wi-Fi comes on, because
					// the enable flow stays marked until the connect wait ends.
					settingChecker = null;
				}
			};
			timeoutTimer.start();
		}

		/**
		 * Wi-Fiの有効化待機を終了する
		 */
		private void stopChecking(){
			if (context != null) {
				try {
					// Unregistering a receiver that is not registered throws, so the catch lets
					// stopChecking be called more than once.
					context.unregisterReceiver(this);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// The current state is read from the platform rather than from the intent extras;
				// intermediate states such as enabling are ignored and the wait continues.
				int wifiState = wifiManager.getWifiState();
				if (wifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
					stopChecking();

					onWifiEnabled();
				}
			}
		}
	}

	/**
	 * Wi-Fi切替待機処理<br>
	 * 目的のネットワークへの接続を待ち、時間切れの場合はタイムアウトを通知する<br>
	 */
	private class WifiConnectChecker extends BroadcastReceiver {

		/** タイムアウト管理タイマー */
		private CountDownTimer 	timeoutTimer 	= null;

		/**
		 * -1 together with an empty ssid is the enable-flow wildcard checked in
		 * isTargetNetworkConnected.
		 */
		private int			networkId		= -1;
		private String		ssid			= "";

		private WifiConnectChecker(int networkId, String ssid) {
			this.networkId = networkId;
			this.ssid = ssid;
		}

		/**
		 * Wi-Fi切替待機を開始する
		 */
		private void startChecking() {
			// AndroidMarshmallow(6.0)以降の場合はCONNECTIVITY_ACTIONで取得を行う
			if(isMarshmallowOrLater()) {
				// [Marshmallow level]ブロードキャストのフィルタを作成
				IntentFilter filter = new IntentFilter();
				// onReceive repeats the same version test, so it parses the kind of broadcast
				// registered here.
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				// Marshmallow level]ブロードキャストレシーバを登録
				context.registerReceiver(this, filter);
			} else {
				// [DroidLevel]ブロードキャストレシーバを登録
				context.registerReceiver(this,
						new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));

			}

			// When the 30 seconds expire, onChangeTimeout reports a timeout, a cancel or an enable
			// error, depending on the flow and the cancelled flag.
			timeoutTimer = new CountDownTimer((long) 30 * 1000, 30 * 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				Logger.log("WifiConnectChecker TIMEOUT");

				stopChecking();
				onChangeTimeout();
			}
		};
		timeoutTimer.start();

		}

		/**
		 * Wi-Fi接続待機を終了する
		 */
		public void stopChecking(){
			if (context != null) {
				try {
					context.unregisterReceiver(this);
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// AndroidMarshmallow(6.0)以降の場合はCONNECTIVITY_ACTIONで取得を行う

			if(isMarshmallowOrLater()) {
				String action = intent.getAction();
				// ConnectivityActionの場合は接続情報が取得できてから判断する
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// Wi-Fi接続状態を取得
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Success needs the active network to be connected, to be Wi-Fi, and to carry
					// the expected network ID; no active network or a non-Wi-Fi one leaves the
					// wait running.
					NetworkInfo activeInfo = cm.getActiveNetworkInfo();
					if(activeInfo != null) {
						boolean isConneting = activeInfo.isConnected();
						boolean isActivating = activeInfo.isConnected();
						boolean isWiFi =  (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
						// 接続が終わっているかつアクティブになっている かつ Wi-Fi接続かつ目的のネットワークと接続している場合
						if (isActivating && isWiFi && isTargetNetworkConnected(networkId)) {
							// 切替要求したネットワークに接続した場合、正常の報告を上げる
							stopChecking();
							onChangeSuccess();
						}
					}
				}
			} else {	// for Below Marshmallow level

				// 通知内容からWi-Fi接続状態を確認する
				if (android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// Below 6.0 the state comes from the broadcast's EXTRA_NETWORK_INFO;
						// missing extras or info leave the wait running.
						NetworkInfo info = extras.getParcelable(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
						if (info != null) {
							NetworkInfo.State state = info.getState();
							// Wi-Fi接続状態 かつ 目的のネットワークと接続している場合
							if (state.equals(NetworkInfo.State.CONNECTED) && isTargetNetworkConnected(networkId)) {
								stopChecking();
								onChangeSuccess();
							}
						}

					}
				}

			}
		}

		/**
		 * 目的のWifiに接続完了したか
		 * @param networkid 目的のnetworkId
		 * @return true Wifi接続完了, false Wifi未接続
		 */
		private boolean isTargetNetworkConnected(int networkid) {
			// For example, waiting for ID 7 while connected to 7 gives true and connected to 3
			// gives false. The enable-flow checker (ID -1, empty ssid) accepts any ID, while a
			// null connection info always gives false.
			boolean bRet = false;
			if(wifiManager != null) {
				// Wi-Fi接続状態を取得
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null) {
					int curNetworkId = info.getNetworkId();
					if (networkid == curNetworkId) {
						// 切替要求したNetworkIdと現在のNetworkIdが一致した場合、正常の報告を上げる
						bRet = true;
					}
					// Wi-Fi有効化後の接続待機の場合(SSID未指定かつnetworkIdが"-1")
					if(TextUtils.isEmpty(ssid) && networkid == -1) {
						bRet = true;
					}
				}
			}

			return bRet;
		}
	}
}
