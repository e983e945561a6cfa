/*
 * Cordova plugin that turns JavaScript actions into calls on an Mfp object and returns Mfp's
 * asynchronous answers to the caller. execute parses the JSON arguments for each action, stores
 * that action's CallbackContext in a dedicated field and invokes Mfp. When Mfp later calls the
 * matching method of mMfpListener, the stored context receives the result string. The Mfp instance
 * is created by whichever action arrives first and is shared by all actions, but only initialize
 * hands it the activity, address and listener. Each action keeps one pending context, so a repeat
 * call before the reply replaces the earlier one.
 */
package com.dalvolor.mfp;

import android.os.Handler;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MfpProxy extends CordovaPlugin {
	private static final String TAG = "MfpProxy";
	/**
	 * Shared by every action and created on first use; onDestroy unregisters its native callback.
	 */
	private Mfp m_mfp = null;	
	/**
	 * One slot per action, holding the most recent caller. The listener reads these when Mfp
	 * answers, and a slot is only ever overwritten, never cleared.
	 */
	private CallbackContext cbInitialize = null;
	private CallbackContext cbGetPrintMenuList = null;
	private CallbackContext cbGetScanMenuList = null;
	private CallbackContext cbGetAuthSetting = null;
	private CallbackContext cbPrint = null;
	private CallbackContext cbSaveDefaultSetting = null;
	private CallbackContext cbScan = null;
	private CallbackContext cbCancel = null;
	private CallbackContext cbGetProhibitCombCheckResults = null;
	private CallbackContext cbLogin = null;
	private CallbackContext cbControlFavoriteSettingDb = null;
	private CallbackContext cbSaveAuthSetting = null;
	private CallbackContext cbSaveDisplayName = null;
	
	/**
	 * Registered with Mfp only by initialize. Every method follows the same pattern: log, then
	 * send the result string with status OK to the stored context if one exists. An answer that
	 * arrives before its action was ever called is therefore dropped. The string is passed through
	 * unchanged, so the JavaScript side must read success or failure from its contents.
	 */
	private Mfp.Callback mMfpListener = new Mfp.Callback() {
		@Override
		public void onInitialize(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultInitialize called " + result);			
			if (cbInitialize != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbInitialize.sendPluginResult(pluginResult);
			}
		}
		
		@Override
		public void onGetPrintMenuList(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetPrintMenuList called " + result);
			if (cbGetPrintMenuList != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetPrintMenuList.sendPluginResult(pluginResult);
			}			
		}

		@Override
		public void onGetScanMenuList(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetScanMenuList called " + result);
			if (cbGetScanMenuList != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetScanMenuList.sendPluginResult(pluginResult);
			}	
		}

		@Override
		public void onGetAuthSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetAuthSetting called " + result);
			if (cbGetAuthSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetAuthSetting.sendPluginResult(pluginResult);
			}	
		}

		@Override
		public void onPrint(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultPrint called " + result);
			if (cbPrint != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbPrint.sendPluginResult(pluginResult);
			}	
		}

		@Override
		public void onSaveDefaultSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveDefaultSetting called " + result);
			if (cbSaveDefaultSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbSaveDefaultSetting.sendPluginResult(pluginResult);
			}	
		}

		@Override
		public void onScan(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultScan called " + result);
			if (cbScan != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbScan.sendPluginResult(pluginResult);
			}	
		}

		@Override
		public void onGetProhibitCombCheckResults(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetProhibitCombCheckResults called " + result);
			if (cbGetProhibitCombCheckResults != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetProhibitCombCheckResults.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onLogin(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultLogin called " + result);
			if (cbLogin != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbLogin.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onControlFavoriteSettingDb(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultControlFavoriteSettingDb called " + result);
			if (cbControlFavoriteSettingDb != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbControlFavoriteSettingDb.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onSaveAuthSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveAuthSetting called " + result);
			if (cbSaveAuthSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbSaveAuthSetting.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onSaveDisplayName(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveDisplayName called " + result);
			if (cbSaveDisplayName != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbSaveDisplayName.sendPluginResult(pluginResult);
			}
		}
	};

	@Override
	public void onDestroy() {		
		if(m_mfp != null) {
			// Unregisters Mfp's native callback when the plugin is destroyed; this is skipped if
			// no action ever created Mfp.
			m_mfp.unregisterNativeCallback();
		}		
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returns true only for a recognised action whose arguments parsed and whose call did not
		// throw; Cordova treats false as an invalid action.
		boolean passing = false;
		if(action == null || callbackContext == null) {
			return passing;
		}
		
		// Any exception is caught and logged, including a JSONException from a missing or mistyped
		// argument. execute therefore never throws despite its signature, and the result stays
		// false.
		try {
			if (action.equals("initialize")) {
				String addr = args.getString(0);
				initialize(addr, callbackContext);
				passing = true;				
			} else if (action.equals("getPrintMenuList")) {
				getPrintMenuList(callbackContext);
				passing = true;
			} else if (action.equals("getScanMenuList")) {
				getScanMenuList(callbackContext);
				passing = true;
			} else if (action.equals("getAuthSetting")) {
				getAuthSetting(callbackContext);
				passing = true;
			} else if (action.equals("print")) {
				String jobData = args.getString(0);
				// The print arguments are read from positions 0 and 2; position 1 is not read.
				String printSetting = args.getString(2);
				print(jobData, printSetting, callbackContext);
				passing = true;
			} else if (action.equals("scan")) {
				String jobData = args.getString(0);
				String scanSetting = args.getString(2);
				scan(jobData, scanSetting, callbackContext);
				passing = true;
			} else if (action.equals("cancel")) {
				String jobID = args.getString(0);
				cancel(jobID, callbackContext);
				passing = true;
			} else if (action.equals("saveDefaultSetting")) {
				String json = args.getString(0);
				saveDefaultSetting(json, callbackContext);
				passing = true;
			} else if (action.equals("getProhibitCombCheckResults")) {
				// Positions 0 to 3 are read as strings in that order and handed to a deferred call
				// below, rather than to Mfp directly.
				String screenId			= args.getString(0);
				String actionId			= args.getString(1);
				String jobSettingParam	= args.getString(2);
				String appenvParam		= args.getString(3);
				getProhibitCombCheckResults(screenId, actionId, jobSettingParam, appenvParam, callbackContext);
				passing = true;
			} else if (action.equals("login")) {
				 String userName = args.getString(0);
				 // As with print and scan, the two values come from positions 0 and 2.
				 String password = args.getString(2);
				login(userName, password, callbackContext);
				passing = true;
			} else if (action.equals("controlFavoriteSettingDb")) {
				// Positions 0 to 5 must hold int, int, int, string, boolean and string, in that
				// order; a wrong type makes getInt or getBoolean throw and the action fail.
				int listType			= args.getInt(0);
				int mode				= args.getInt(1);
				int itemNo				= args.getInt(2);
				String settingName		= args.getString(3);
				boolean favoriteStatus	= args.getBoolean(4);
				String settingParam		= args.getString(5);
				controlFavoriteSettingDb(listType, mode, itemNo, settingName,
						favoriteStatus, settingParam, callbackContext);
				passing = true;
			} else if (action.equals("saveAuthSetting")) {
				int authType		= args.getInt(0);
				String authID		= args.getString(1);
				String authPassword	= args.getString(2);
				String groupID		= args.getString(3);
				saveAuthSetting(authType, authID, authPassword, groupID,callbackContext);
				passing = true;
			} else if (action.equals("saveDisplayName")) {
				// Position 0 holds the integer auth type, as in saveAuthSetting, and position 1
				// holds the name.
				int authType		= args.getInt(0);
				String displayName	= args.getString(1);
				saveDisplayName(authType, displayName, callbackContext);
				passing = true;
			}
		} catch(Exception e){
			Log.d(TAG, "Exception:" + e.toString());
		} finally {
			Log.d(TAG, "finally");
		}
		
		return passing;
	}
		
	/**
	 * Creates Mfp if needed and registers mMfpListener with it, the only place the listener is
	 * passed on. The context is stored before the call so that a callback made during the call can
	 * still reach it.
	 */
	private void initialize(String addr, CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();			
		}
		cbInitialize = callbackContext;		
		m_mfp.initialize(this.cordova.getActivity(), addr, mMfpListener);		
	}
	
	/**
	 * The activity and listener reach Mfp only through initialize, so callers should run
	 * initialize before this and the other actions.
	 */
	private void getPrintMenuList(CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();			
		}
		cbGetPrintMenuList = callbackContext;
		m_mfp.getPrintMenuList();
	}
	
	private void getScanMenuList(CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();			
		}
		cbGetScanMenuList = callbackContext;
		m_mfp.getScanMenuList();
	}

	private void getAuthSetting(CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();			
		}
		cbGetAuthSetting = callbackContext;
		m_mfp.getAuthSetting();
	}
	
	/**
	 * Stores the context, then forwards both strings unchanged; the reply comes back through
	 * onPrint.
	 */
	private void print(String jobData, String printSetting, CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();			
		}
		cbPrint = callbackContext;
		m_mfp.print(jobData, printSetting);
	}

	private void saveDefaultSetting(String setting, CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();
		}
		cbSaveDefaultSetting = callbackContext;
		m_mfp.saveDefaultSetting(setting);
	}

	private void scan(String jobData, String scanSetting, CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();
		}
		cbScan = callbackContext;
		m_mfp.scan(jobData, scanSetting);
	}

	private void cancel(String jobID, CallbackContext callbackContext) {
		 if (m_mfp == null) {
		 	m_mfp = new Mfp();
		 }
		 m_mfp.cancelByKey(jobID);
		 cbCancel = callbackContext;
	}

	private void getProhibitCombCheckResults(final String screenId, final String actionId, final String jobSettingParam, final String appenvParam,
			CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		cbGetProhibitCombCheckResults = callbackContext;
		// new Handler() binds to the calling thread's Looper and throws if that thread has none.
		// Posting defers the Mfp call until after execute has returned, then runs it on that
		// Looper's thread; the parameters are final so the runnable can capture them.
		Handler handler = new Handler();
		handler.post(new Runnable() {
		   @Override
		   public void run() {
			   m_mfp.getProhibitCombCheckResults(screenId, actionId, jobSettingParam, appenvParam);
		   }
		});
	}

	private void login(String userName, String password, CallbackContext callbackContext) {
		 if (m_mfp == null) {
		 	m_mfp = new Mfp();
		 }
		 cbLogin = callbackContext;
		 // The values are forwarded unchanged, and the reply comes back through onLogin to
		 // cbLogin.
		 m_mfp.login(userName, password);
	}

	private void controlFavoriteSettingDb(int listType, int mode, int itemNo, String settingName,
			boolean favoriteStatus, String settingParam, CallbackContext callbackContext) {
		 if (m_mfp == null) {
		 	m_mfp = new Mfp();
		 }
		 cbControlFavoriteSettingDb = callbackContext;
		 m_mfp.controlFavoriteSettingDb(listType, mode, itemNo, settingName,
				 favoriteStatus, settingParam);
	}

	private void saveAuthSetting(int authType, String authID, String authPassword, String groupID,CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();
		}
		cbSaveAuthSetting = callbackContext;
		m_mfp.saveAuthSetting(authType, authID, authPassword, groupID);
	}

	private void saveDisplayName(int authType, String displayName,CallbackContext callbackContext) {
		if (m_mfp == null) {
			m_mfp = new Mfp();
		}
		cbSaveDisplayName = callbackContext;
		m_mfp.saveDisplayName(authType, displayName);
	}
}
