/*
 * Cordova plugin that maps JavaScript action names onto one StorageManager and answers through
 * Cordova callback contexts. initialize creates the manager. Several actions check for it and send
 * nothing back while it is null. Results that arrive later come back through this class, which
 * acts as both listener types. For the sample method, callback contexts are kept by key until
 * onResult removes them.
 */
package com.dalvolor.storagemanager;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StorageManagerProxy extends CordovaPlugin
implements StorageManager.TempFilesDeletedListener, StorageManager.ResultCallback {

    /**
     * Set by initialize and replaced by getLogFileRootPath; null until one of them runs.
     */
    StorageManager mStorageManager = null;
    /**
     * Holds only the latest deleteTempFiles context, so a new call overwrites it before an earlier
     * deletion finishes.
     */
    CallbackContext mDeleteTempFilesCallback = null;

	/**
	 * Written on Cordova's thread and read on worker threads, so every access locks the map.
	 */
	HashMap<String, CallbackContext> mCallbackMap = new HashMap<String, CallbackContext>();

    /**
     * Returning false for an unknown action lets Cordova report that action as invalid to
     * JavaScript.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean executed = true;

        if (action.equals("initialize")) {
            initialize(args.getString(0), callbackContext);
        } else if (action.equals("getLogFileRootPath")) {
            getLogFileRootPath(callbackContext);
        } else if (action.equals("createTempFolder")) {
            createTempFolder(callbackContext);
        } else if (action.equals("deleteTempFiles")) {
            deleteTempFiles(callbackContext, args.getJSONArray(0), args.getBoolean(1));
        } else if (action.equals("isTempFileExisting")) {
            isTempFileExisting(callbackContext, args.getString(0));
        } else if (action.equals("cleanOldTempFiles")) {
            cleanOldTempFiles(callbackContext);
        } else if (action.equals("sampleAsyncMethod")) {
            sampleAsyncMethod(args.getString(0), callbackContext);
        }
        else {
            executed = false;
        }

        return executed;
    }

    /**
     * Both directory values come from getExternalFilesDir, which returns null when shared storage
     * is unavailable; in that case the path stays empty.
     */
    public void initialize(String serviceName, CallbackContext callbackContext) {

        mStorageManager = new StorageManager();

        String externalDirPath = "";
        String appDirectoryPath = "";

        Activity activity = cordova.getActivity();
        if (activity != null) {
            File externalDir = activity.getExternalFilesDir(null);
            if (externalDir != null) {
                externalDirPath = externalDir.getAbsolutePath();
            }

            File logDir = activity.getExternalFilesDir(null);
            if (logDir != null) {
                appDirectoryPath = logDir.getAbsolutePath();
            }
        }

        // Sends the reply string from native initialize straight to JavaScript.
        callbackContext.success(mStorageManager.setupPaths(externalDirPath, appDirectoryPath));
    }

    public void getLogFileRootPath(CallbackContext callbackContext) {

        // Creates a new manager on every call, replacing the one from initialize. The log root
        // comes from native code, not from this instance.
        mStorageManager = new StorageManager();

        callbackContext.success(mStorageManager.getLogRoot());
    }

    public void createTempFolder(CallbackContext callbackContext) {
        if (mStorageManager != null) {
            String folder = mStorageManager.createTempFolder();
            callbackContext.success(folder);
        }
    }

    public void sampleAsyncMethod(String key, CallbackContext callbackContext) {
        if (mStorageManager != null) {
            synchronized (mCallbackMap) {
                mCallbackMap.put(key, callbackContext);
            }
            // The context is stored before runAsync starts the worker, so onResult can find it
            // even if the worker finishes at once. Reusing a key replaces the earlier context.
            mStorageManager.runAsync(key, this);
        }
    }

    public void cancel(String key, CallbackContext callbackContext) {
        if (mStorageManager != null) {
            mStorageManager.cancelRequest(key);
        }
    }

    // This method runs on the worker thread.
    @Override
    public void onResult(String key, String result) {
        // Get cordova callback context and call it.
        CallbackContext callbackContext = null;
        synchronized (mCallbackMap) {
            callbackContext = mCallbackMap.remove(key);
        }
        if (callbackContext != null) {
            callbackContext.success(result);
        }
    }

    /**
     * Success is sent at once, whether or not deletion was started. The stored context is also
     * used by onTempFilesDeleted when the background task ends.
     */
    private void deleteTempFiles(CallbackContext callbackContext, JSONArray tempFilePaths, boolean deleteParent) {
        if (tempFilePaths != null) {
            String[] paths = new String[tempFilePaths.length()];
            for (int i=0; i<tempFilePaths.length(); i++) {
                try {
                    paths[i] = tempFilePaths.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mStorageManager != null) {
                mDeleteTempFilesCallback = callbackContext;
                mStorageManager.deleteTempFiles(paths, deleteParent, this);
            }
        }
        callbackContext.success(StorageErrorCodes.SUCCESS);
    }

    private void isTempFileExisting(CallbackContext callbackContext, String tempFilePath) {
        if (mStorageManager != null) {
            boolean exists = mStorageManager.tempFileExists(tempFilePath);
            // The result is sent as 1 or 0 rather than as a boolean.
            callbackContext.success((exists ? 1 : 0));
        }
    }

    /**
     * Reports success as soon as the cleanup task is queued, before any folder is removed.
     */
    private void cleanOldTempFiles(CallbackContext callbackContext) {
        if (mStorageManager != null) {
            mStorageManager.cleanOldTempFiles();
        }
        callbackContext.success(StorageErrorCodes.SUCCESS);
    }

    /**
     * Runs on the deletion task's background thread.
     */
    @Override
    public void onTempFilesDeleted() {
        if (mDeleteTempFilesCallback != null) {
            mDeleteTempFilesCallback.success(StorageErrorCodes.SUCCESS);
        }
    }
}
