/*
 * Java side of a native storage library that creates, checks and removes temporary folders and
 * files. setupPaths hands the log and temp roots to native initialize as JSON. Later calls read
 * those roots back from native code rather than keeping them in Java fields. Deletion and
 * stale-folder cleanup run as AsyncTasks on the shared thread pool. runAsync starts a WorkerThread
 * that calls a native method and hands the result to the callback stored under its key.
 */
package com.dalvolor.storagemanager;

import android.os.AsyncTask;

import com.dalvolor.plugincommons.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {
    static {
        // A library that cannot be found throws UnsatisfiedLinkError here, so the class fails to
        // initialize and none of its native methods can be used.
        System.loadLibrary("LoggerLibrary");
        System.loadLibrary("PluginCommonsLibrary");
        System.loadLibrary("StorageManagerLibrary");
    }

    private native String initialize(String text);

    /**
     * Builds a JSON object with the keys Log and Temp and returns whatever native initialize
     * replies. A JSONException while putting is printed, and the partly filled object is still
     * sent on.
     */
    public String setupPaths(String externalDirectory, String logDirectory) {
        JSONObject jObj = new JSONObject();

        // The log folder is a log subfolder of the given directory, and mkdirs also creates any
        // missing parent folders.
        File logFolder = new File(logDirectory + "/log");
        // Create dir if not exists
        if (!logFolder.mkdirs()) {

        }

        try {
            jObj.put("Log", logFolder.getAbsolutePath());
            // The temp path is only passed on to native code; it is not created here.
            jObj.put("Temp", externalDirectory + "/kmpftemp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return initialize(jObj.toString());
    }

    // # Log
    private native String getLogFileRootPath();

    public String getLogRoot() {
        return getLogFileRootPath();
    }

    // # TemporaryFile
    private native String getTempFileRootPath();

    private native String createTempFolderName();

    /**
     * Returns JSON with errorCode and Path. Path stays empty and errorCode stays
     * FOLDER_CREATION_FAILED unless a new folder was made.
     */
    public String createTempFolder() {
        int errorCode = StorageErrorCodes.FOLDER_CREATION_FAILED;
        String path = "";

        String folderName = createTempFolderName();
        // Allows 100 attempts: first the base name, then the base name with 99, 98 and so on down
        // to 1 appended.
        int retryCount = 100;
        String tempFileRootPath = getTempFileRootPath();
        // If native code returns an empty name or root, no attempt is made and the failure JSON is
        // returned.
        if (!folderName.isEmpty() && !tempFileRootPath.isEmpty()) {
            String suffixedFolderName = folderName;
            // Retry with a numeric suffix until a new folder can be created
            while (retryCount > 0) {
                String folderPath = tempFileRootPath + File.separator + suffixedFolderName;
                File tempFolder = new File(folderPath);
                // Checking that the folder does not exist yet makes a name already in use count as
                // a failed attempt. mkdirs also creates the temp root if it is missing.
                if (!tempFolder.exists() && tempFolder.mkdirs()) {
                    errorCode = StorageErrorCodes.SUCCESS;
                    path = tempFolder.getPath();
                    break;
                }
                retryCount--;
                // Example: with base name t, the second attempt uses t99 and the last uses t1.
                // When the count reaches 0, t0 is built but never tried.
                suffixedFolderName = folderName + retryCount;
            }
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("errorCode", errorCode);
            jObj.put("Path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj.toString();
    }

    /**
     * Accepts any path, not only paths under the temp root.
     */
    public boolean tempFileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Called once per deleteTempFiles run, on the background thread, after every path has been
     * handled.
     */
    public interface TempFilesDeletedListener {
        public void onTempFilesDeleted();
    }

    /**
     * Background task that deletes only paths inside the temp root and can then remove their
     * parent folders once those are empty.
     */
    class TempFileDeleter extends AsyncTask<Void, Void, Void>{

        private String[] paths;

        private boolean deleteParentFolder;

        private TempFilesDeletedListener listener;

        public TempFileDeleter (String[] paths, boolean deleteParentFolder, TempFilesDeletedListener listener) {
            super();
            this.paths = paths;
            this.deleteParentFolder = deleteParentFolder;
            this.listener = listener;
        }

        /**
         * Canonical paths resolve .. segments and symbolic links before the prefix test. The added
         * trailing separator keeps /tmp/ab from matching the folder /tmp/a. A folder does not
         * count as inside itself, and an IOException counts as outside.
         */
        private boolean isInsideFolder(File file, File folder) {
            try {
                String filePath = file.getCanonicalPath();
                String folderPath = folder.getCanonicalPath();
                if (!folderPath.endsWith(File.separator)) {
                    folderPath = folderPath + File.separator;
                }
                return filePath.startsWith(folderPath);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The root is read from native code once per run, so every path is checked against the
            // same root.
            File tempRoot = new File(getTempFileRootPath());
            for (String path:paths) {
                File f = new File(path);
                // Paths outside the temp root are skipped without any report.
                if (!isInsideFolder(f, tempRoot)) {
                    continue;
                }
                File folder = null;
                if (f.exists()) {
                    if (deleteParentFolder) {
                        // The parent is recorded only when the file existed, so a missing file
                        // never causes its folder to be removed.
                        folder = f.getParentFile();
                    }
                    f.delete();
                }
                // Checking the parent again keeps a file that sits directly in the temp root from
                // leading to removal of the root itself.
                if (folder != null && isInsideFolder(folder, tempRoot) && folder.isDirectory()) {
                    String[] fileNames = folder.list();
                    // list returns null on an I/O error. Such folders, and folders that still hold
                    // entries, are left in place.
                    if (fileNames != null && fileNames.length == 0) {
                        folder.delete();
                    }
                }
            }
            if (listener != null) {
                listener.onTempFilesDeleted();
            }
            return null;
        }
    }

    /**
     * Returns at once. The listener is called later, from the pool thread, when the task ends.
     */
    public void deleteTempFiles(String[] paths, boolean deleteParent, TempFilesDeletedListener listener) {
        TempFileDeleter deleter = new TempFileDeleter(paths, deleteParent, listener);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the serial executor.
        deleter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Note: task parameter is ignored
    }

    /**
     * Background task that removes every subfolder of the temp root that isStaleFolder marks;
     * plain files in the root are left alone.
     */
    class OldTempCleaner extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            String tempRootPath = getTempFileRootPath();

            File tempRootFolder = new File(tempRootPath);
            if (tempRootFolder.exists()) {
                File[] subFolders = tempRootFolder.listFiles();
                for (File subFolder:subFolders) {
                    if (!subFolder.isDirectory()) {
                        continue;
                    }
                    if (isStaleFolder(subFolder.getName())) {
                        deleteFolder(subFolder);
                    }
                }
            }

            return null;
        }

        /**
         * Compares the integer before the first dash in a freshly made native folder name with the
         * same part of the checked name. Example: current 12-x and checked 10-y give 12 - 10 = 2,
         * so the folder is stale, while 11-y gives 1 and is kept. Both names need a dash after a
         * numeric prefix for the parse to succeed.
         */
        private boolean isStaleFolder(String folderName) {
            // A new name is requested from native code for every folder checked.
            String currentFolderName = createTempFolderName();

            String nameCurrent = currentFolderName.substring(0, currentFolderName.indexOf("-"));
            String nameChecked = folderName.substring(0, folderName.indexOf("-"));

            int deltaD = Integer.parseInt(nameCurrent) - Integer.parseInt(nameChecked);

            return (deltaD > 1);
        }

        /**
         * Deletes depth-first, because File.delete cannot remove a directory that still has
         * entries. Any exception is printed and stops the rest of this folder, while outer levels
         * carry on.
         */
        private void deleteFolder(File folder) {
            if (folder == null) {
                return;
            }
            try {
                File[] files = folder.listFiles();
                for (File file:files) {
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            deleteFolder(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                folder.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Find & delete temporary subfolders whose numeric name prefix (before the first '-')
     * is more than one below the prefix of the current temp folder name.
     */
    public void cleanOldTempFiles() {
        OldTempCleaner cleaner = new OldTempCleaner();
        cleaner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // # Sample for Asynchronous API implementation.
    interface ResultCallback {
        void onResult(String key, String result);
    }

    /**
     * Lets the runner thread reach the enclosing manager.
     */
    private StorageManager owner = this;
    /**
     * Callbacks waiting for a result, keyed by request key; a second request with the same key
     * replaces the first callback. Every access locks the map because worker threads remove
     * entries.
     */
    private HashMap<String, ResultCallback> pendingCallbacks = new HashMap<String, ResultCallback>();

    /**
     * Removing the entry under the lock means each callback runs at most once. It then runs
     * outside the lock on the calling worker thread, so a slow callback does not hold up other
     * keys.
     */
    public void deliverResult(String key, String result) {

        // Run the callback registered for this key, if any.
        ResultCallback callback = null;
        synchronized (pendingCallbacks) {
            callback = pendingCallbacks.remove(key);
        }
        if (callback != null) {
            callback.onResult(key, result);
        }
    }

    /**
     * Calls native sampleAsyncMethod for its key in doWork and passes the result to deliverResult.
     */
    class AsyncMethodRunner extends WorkerThread {
        private String key;

        public AsyncMethodRunner(String key) {
            this.key = key;
        }

        private String result;

        @Override
        protected void doWork() {
            result = sampleAsyncMethod(key);
            owner.deliverResult(key, result);
        }
    }

    /**
     * The callback is stored before the runner starts, so even a result that arrives at once finds
     * its callback registered.
     */
    public void runAsync(String key, ResultCallback callback) {
        AsyncMethodRunner runner = new AsyncMethodRunner(key);

        synchronized (pendingCallbacks) {
            pendingCallbacks.put(key, callback);
        }
        // Start runner thread.
        runner.start();
    }

    /**
     * Only forwards the key to native cancel; the stored callback stays in the map.
     */
    public void cancelRequest(String key) {

        cancel(key);
    }

    private native String sampleAsyncMethod(String key);
    private native void cancel(String key);
}
