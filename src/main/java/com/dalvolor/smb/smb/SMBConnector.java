/*
 * Static bridge from the plugin to SmbTransferManager and AccountStore. Each transfer method
 * builds a fresh SmbTransferManager, registers one listener that turns its result into a string
 * (often JSON made by Gson) for the caller's accept or reject callback, and then starts the
 * operation. getAccounts and deleteAccount answer before they return, while network results arrive
 * whenever the manager calls its listener. The only state between calls is the cancel flags, set
 * through static setters on SmbTransferManager rather than on any one manager.
 */
package com.dalvolor.smb.smb;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.dalvolor.smb.smb.database.AccountStore;
import com.dalvolor.smb.smb.callback.Callbacks;
import com.dalvolor.smb.smb.util.FileUtils;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFile;
import com.dalvolor.smb.smb.model.SMBFileResponse;
import com.dalvolor.smb.smb.transfer.SmbTransferManager;

import java.util.ArrayList;
import java.util.List;

public class SMBConnector {
    public final static String TAG = SMBConnector.class.getSimpleName();

    /**
     * Changes the account in place: a non-empty server string becomes its server address and that
     * server is listed, otherwise the account's root folder is listed. Success sends the listing
     * as a JSON array of SMBFile. A null listing or any error sends the fixed text Connect fail!
     * and drops the error detail.
     */
    public static void connectAccount(final SMBAccount account, final String server, final Callbacks.ConnectCallback callback) {

        final SmbTransferManager manager = new SmbTransferManager();

        manager.setListListener(new SmbTransferManager.ListListener() {
            @Override
            public void onResult(ArrayList<SMBFile> results) {
                if (results != null) {

                    Gson gson = new Gson();
                    callback.onAccept(gson.toJson(results));
                    Log.d(TAG, "Connect success: " + gson.toJson(results));

                } else {
                    callback.onReject("Connect fail!");
                    Log.d(TAG, "Connect fail!");
                }
            }

            @Override
            public void onError(String error) {
                callback.onReject("Connect fail!");
                Log.d(TAG, "Connect fail!");
            }
        });

        if (server != null && !server.isEmpty()) {
            account.setServerAddress(server);
            manager.listServerFiles(account);
        } else {
            manager.listRootFolder(account);
        }
    }

    /**
     * One boolean answers for the whole list: true accepts and false rejects, each with a fixed
     * message.
     */
    public static void deleteFiles(final SMBAccount account, final List<SMBFileResponse> responses, final Callbacks.DeleteCallback callback) {

        final SmbTransferManager manager = new SmbTransferManager();
        manager.setDeleteListener(new SmbTransferManager.DeleteListener() {

            @Override
            public void onResult(boolean result) {

                if (result) {
                    callback.onAccept("Delete file success!");
                    Log.d(TAG, "Delete file success!");
                } else {
                    callback.onReject("Delete file fails!");
                    Log.d(TAG, "Delete file fails!");
                }
            }
        });
        manager.deleteFiles(account, responses);
    }

    /**
     * Downloads into FileUtils.getTempDirPath() and answers with a JSON array of each returned
     * SMBFile's getPath() value, in list order. A null list and an error both reject with Copy
     * files error.
     */
    public static void downloadTempFiles(final SMBAccount account, final List<SMBFileResponse> responses, final Callbacks.DownloadTempCallback callback) {

        String destinationPath = FileUtils.getTempDirPath();

        final SmbTransferManager manager = new SmbTransferManager();
        manager.setDownloadListener(new SmbTransferManager.DownloadListener() {
            @Override
            public void onResult(List<SMBFile> files) {
                if (files != null) {
                    Gson gson = new Gson();
                    List<String> urls = new ArrayList<>();
                    for (SMBFile file : files) {
                        urls.add(file.getPath());
                    }

                    callback.onAccept(gson.toJson(urls));
                } else {
                    callback.onReject("Copy files error");
                }
            }

            @Override
            public void onError(String error) {
                callback.onReject("Copy files error");
            }
        });
        manager.downloadFiles(account, responses, destinationPath);
    }

    public static void downloadFiles(final SMBAccount account, final List<SMBFileResponse> responses, final String destinationPath, final Callbacks.DownloadCallback callback) {

        final SmbTransferManager manager = new SmbTransferManager();
        // Per-entry events are passed through one to one: success, error and cancel map to accept,
        // reject and cancel.
        manager.setTransferListener(new SmbTransferManager.TransferListener() {

            @Override
            public void onSuccess(String data) {
                callback.onAccept(data);
            }

            @Override
            public void onError(String error) {
                callback.onReject(error);
            }

            @Override
            public void onCancel(String path) {
                callback.onCancel(path);
            }

        });
        // downloadEntries reports through the TransferListener set above, not through a
        // DownloadListener.
        manager.downloadEntries(account, responses, destinationPath);
    }

    /**
     * Uploads the local sourcePaths into destinationPath and passes the manager's messages through
     * unchanged.
     */
    public static void uploadFiles(final SMBAccount account, final String[] sourcePaths, final String destinationPath, final Callbacks.UploadCallback callback) {

        SmbTransferManager manager = new SmbTransferManager();
        manager.setCopyListener(new SmbTransferManager.CopyListener() {

            @Override
            public void onSuccess(String data) {
                callback.onAccept(data);
            }

            @Override
            public void onError(String error) {
                callback.onReject(error);
            }
        });
        manager.uploadFiles(account, sourcePaths, destinationPath);
    }

    /**
     * Answers with all stored accounts as a JSON array. Any exception, including one from opening
     * the store or from addAll on a null query result, is passed on as its toString text.
     */
    public static void getAccounts(final Context context, final Callbacks.AccountsCallback callback) {
        try {
            final AccountStore manager = new AccountStore(context);

            List<SMBAccount> accounts = new ArrayList<>();
            accounts.addAll(manager.queryAccounts(""));

            callback.onAccept(new Gson().toJson(accounts));

            Log.d(TAG, "Get account success!");

        } catch (Exception e) {
            callback.onReject(e.toString());
        }
    }

    /**
     * Deletes by id and answers before returning. On failure only a fixed message is passed on,
     * not the exception text.
     */
    public static void deleteAccount(final int accountId, final Context context, final Callbacks.DeleteAccountCallback callback) {
        try {
            final AccountStore manager = new AccountStore(context);
            manager.deleteAccount(accountId);
            callback.onAccept("Delete account success!");

            Log.d(TAG, "Delete account success!");

        } catch (Exception e) {
            callback.onReject("Delete account fail!");
            Log.d(TAG, "Delete account fail!");
        }
    }

    /**
     * Results go back as a JSON array of SMBFile, or the text null if the listener gets a null
     * list. Errors keep their integer code.
     */
    public static void search(final SMBAccount account, final String path, final String keywords, final Callbacks.SearchCallback callback) {

        SmbTransferManager manager = new SmbTransferManager();
        manager.setSearchListener(new SmbTransferManager.SearchListener() {

            @Override
            public void onResult(List<SMBFile> files) {
                Gson gson = new Gson();
                callback.onResult(gson.toJson(files));
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
        manager.searchFiles(account, path, keywords);
    }

    /**
     * Checks the credentials by listing the account's root folder before storing anything, so an
     * account is saved only after a successful listing.
     */
    public static void updateAccount(final SMBAccount account, final Context context, boolean isNew,final Callbacks.UpdateAccountCallback callback) {
        // User name, password and server address must all be non-empty. Otherwise the account is
        // rejected with "Error".
        if (!account.getUserName().isEmpty() && !account.getPassword().isEmpty() && !account.getServerAddress().isEmpty()) {
            final AccountStore manager = new AccountStore(context);
            List<SMBAccount> accounts = manager.queryAccounts("");
            // exists can become true only when isNew is true, so an update of an existing account
            // always goes on to the connection test.
            boolean exists = false;
            if (accounts != null && accounts.size() > 0) {
                for (SMBAccount temp : accounts) {
                    // Duplicate test: the user name is compared case-insensitively ("Admin"
                    // matches "ADMIN"), while root folder and server must match exactly. A match
                    // counts only when isNew is true.
                    if (temp.getUserName().toUpperCase().equals(account.getUserName().toUpperCase()) && temp.getRootFolderName().equals(account.getRootFolderName()) &&
                            temp.getServerAddress().equals(account.getServerAddress()) && isNew) {
                        exists = true;
                    }

                }
            }
            if (exists == false) {
                final SmbTransferManager transferManager = new SmbTransferManager();
                transferManager.setListListener(new SmbTransferManager.ListListener() {

                    @Override
                    public void onResult(ArrayList<SMBFile> result) {

                        if (result != null) {
                            // isNew true inserts a new account. False overwrites the stored row
                            // whose id equals account.getId().
                            if (isNew == true) {
                                new AccountStore(context).insertAccount(account);
                                callback.onAccept("");
                                Log.d(TAG, "Create user success!");
                            } else {
                                new AccountStore(context).updateAccount(account, account.getId());
                                callback.onAccept("");
                                Log.d(TAG, "Update user success!");
                            }

                        } else {
                            // A null listing is treated as no permission, while a listing error is
                            // reported with the same text as a duplicate.
                            callback.onReject("Do not permission!");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        callback.onReject("User already exits!");
                    }
                });
                transferManager.listRootFolder(account);
            } else {
                // Duplicate found: no network call is made.
                callback.onReject("User already exits!");
                Log.d(TAG, "Already exits!");
            }
        } else {
            // Reached when any of the three fields is empty. A null field throws instead, since
            // isEmpty is called on it.
            callback.onReject("Error");
        }
    }

    /**
     * Sets SmbTransferManager's static download cancel flag. It stays set until
     * SMBProxy.downloadFiles clears it for the next run.
     */
    public static void cancelDownloads(boolean cancel) {
        SmbTransferManager.setCancelDownload(cancel);
    }

    /**
     * Upload counterpart: the flag stays set until SMBProxy.uploadFile clears it.
     */
    public static void cancelUploads(boolean cancel) {
        SmbTransferManager.setCancelCopy(cancel);
    }
}
