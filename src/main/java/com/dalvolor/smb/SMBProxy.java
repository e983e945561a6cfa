/*
 * Exposes SMB file access to JavaScript. execute maps each action name to a private method, which
 * turns JSON arguments into SMBAccount or SMBFileResponse objects with Gson and passes them to the
 * static SMBConnector calls, whose accept or reject callbacks complete the Cordova callback. The
 * account from the last successful connect is kept in mSMBAccount and used by deleteFiles, the
 * downloads, uploadFile, search and getShortDate, so connect must succeed before these. Download
 * and upload contexts are kept so getFileTransfers can report open transfers, and cancelling works
 * through static flags on SmbTransferManager that each new transfer clears.
 */
package com.dalvolor.smb;

import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalvolor.smb.smb.SMBConnector;
import com.dalvolor.smb.smb.callback.Callbacks;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFileResponse;
import com.dalvolor.smb.smb.transfer.SmbTransferManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class proxy plugin
 */
public class SMBProxy extends CordovaPlugin {
	
	public final static String TAG = SMBProxy.class.getSimpleName();

	/**
	 * Set only in connect's onAccept, so it stays null until a connection succeeds, and later
	 * calls pass it on as it is.
	 */
	private SMBAccount mSMBAccount;

	/** The callbacks of the last download and upload; each runs until it has answered. */
	private CallbackContext downloadContext;
	private CallbackContext uploadContext;

	/**
	 * Each branch passes the same callbackContext twice, as success and failure context, and reads
	 * arguments by position, so a missing or mistyped argument throws JSONException out of
	 * execute.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if (action.equals("coolMethod")) {
			this.coolMethod(args.getString(0), callbackContext);
			result = true;
		} else if (action.equals("connect")) {
			this.connect(callbackContext, callbackContext, args.getJSONObject(0) , args.getBoolean(1), args.getString(2));
			result = true;
		} else if (action.equals("deleteFiles")) {
			this.deleteFiles(callbackContext, callbackContext, args.getJSONArray(0) );
			result = true;
		}else if (action.equals("downloadTempFiles")) {
			this.downloadTempFiles(callbackContext, callbackContext, args.getJSONArray(0) );
			result = true;
		}else if (action.equals("downloadFiles")) {
			this.downloadFiles(callbackContext, callbackContext, args.getJSONArray(0), args.getString(1) );
			result = true;
		}else if (action.equals("uploadFile")) {
			this.uploadFile(callbackContext, callbackContext, args.getJSONArray(0), args.getString(1));
			result = true;
		}else if (action.equals("getFileTransfers")) {
			this.getFileTransfers(callbackContext);
			result = true;
		}else if (action.equals("cancelFileTransfer")) {
			this.cancelFileTransfer(callbackContext, callbackContext, args.getString(0));
			result = true;
		}else if (action.equals("getAccounts")) {
			this.getAccounts(callbackContext, callbackContext);
			result = true;
		}else if (action.equals("updateAccount")) {
			this.updateAccount(callbackContext, callbackContext, args.getJSONObject(0), args.getBoolean(1));
			result = true;
		}else if (action.equals("deleteAccount")) {
			this.deleteAccount(callbackContext, callbackContext, args.getInt(0));
			result = true;
		}else if (action.equals("search")) {
			this.search(callbackContext, callbackContext, args.getString(0), args.getString(1));
			result = true;
		}else if (action.equals("getShortDate")) {
			this.getShortDate(callbackContext, callbackContext, args.getString(0));
			result = true;
		}else if (action.equals("cancelDownloadFiles")) {
			this.cancelDownloadFiles();
			result = true;
		}else if (action.equals("cancelUploadFiles")) {
			this.cancelUploadFiles();
			result = true;
		}
		return result;
	}

	/**
	 * Echo test: returns the string unchanged, or an error when it is null or empty.
	 */
	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * Parses the account JSON into an SMBAccount through Gson, rewrites the path, refuses unusable
	 * root folder names and then asks SMBConnector to list the share.
	 */
	private void connect(final CallbackContext callbackContext, final CallbackContext failContext, JSONObject accountObject, final Boolean isNew, final String filePath)
	{
		final String objectJSON = accountObject.toString();
		final JsonElement jsonElement = new JsonParser().parse(objectJSON);
		final Gson gson = new Gson();
		final SMBAccount account = gson.fromJson(jsonElement, SMBAccount.class);
		
		// Convert a UNC-style path into an smb:// URL
		String currentPath=filePath;
		if (!filePath.contains("smb://")&&filePath.length()>0) {
			currentPath="smb:"+filePath.replace("\\", "/")+File.separator;
		}
		// A root folder name containing the path separator or ending in a backslash is refused
		// with the fixed text Error before any network call.
		if (account.getRootFolderName().contains(File.separator) || account.getRootFolderName().endsWith("\\"))
		{
			failContext.error("Error");
		}
		else {
			SMBConnector.connectAccount(account, currentPath, new Callbacks.ConnectCallback() {
		        
		        @Override
		        public void onAccept(String message) {
		        	// Only a successful connect replaces the stored account, so a failed attempt
		        	// keeps the previous one. SMBConnector has already set this account's server
		        	// address to currentPath if that path was not empty.
		        	mSMBAccount=account;
		        	callbackContext.success(message);
		        }
		
		        @Override
		        public void onReject(String message)  {
		        	failContext.error(message);
		        }
			});
		}
	}

	/**
	 * Each array element is a JSON object read into an SMBFileResponse. A null array gives an
	 * empty list, which is still sent to SMBConnector.deleteFiles.
	 */
	private void deleteFiles(final CallbackContext callbackContext, CallbackContext failContext, JSONArray filePaths) throws JSONException
	{
		List<SMBFileResponse> responses = new ArrayList<SMBFileResponse>();
		if(filePaths != null)
		{
			for (int i = 0; i < filePaths.length(); i++) {
				
				responses.add( new Gson().fromJson( filePaths.getJSONObject(i).toString(), SMBFileResponse.class ) );
			}
		}
		if( responses != null )
		{
			SMBConnector.deleteFiles( mSMBAccount, responses, new Callbacks.DeleteCallback() {
				
				@Override
				public void onAccept(String message) {
					callbackContext.success(message);
				}
				
				@Override
				public void onReject(String message) {
					failContext.error(message);
					
				}
			});
		}
		else
		{
			failContext.error("Error");
		}
	}
	
	/**
	 * Copies the listed entries into the folder from FileUtils.getTempDirPath. An empty or null
	 * list fails at once with Error and never reaches SMBConnector.
	 */
	private void downloadTempFiles(final CallbackContext callbackContext, CallbackContext failContext, JSONArray filePaths) throws JSONException
	{
		List<SMBFileResponse> responses = new ArrayList<SMBFileResponse>();
		if(filePaths != null)
		{
			for (int i = 0; i < filePaths.length(); i++) {
				
				responses.add( new Gson().fromJson( filePaths.getJSONObject(i).toString(), SMBFileResponse.class ));
			}
		}
		if( responses != null && responses.size()>0)
		{
			SMBConnector.downloadTempFiles( mSMBAccount, responses, new Callbacks.DownloadTempCallback() {
				
				@Override
				public void onAccept(String message) {
					callbackContext.success(message);
				}
				
				@Override
				public void onReject(String message) {
					failContext.error(message);
				}
			});
		}
		else
		{
			failContext.error("Error");
		}
	}
	
	private void downloadFiles(final CallbackContext callbackContext, CallbackContext failContext, JSONArray filePaths, String saveFolder) throws JSONException
	{
		// The cancel and failure flags are static and shared by all transfers. They are reset here
		// so that an earlier cancelDownloadFiles or failed download does not abort this new run.
		SmbTransferManager.cancelDownload = SmbTransferManager.downloadFailed = false;
		// Remembered so getFileTransfers lists "download" until this context gets its success
		// call.
		downloadContext = callbackContext;
		List<SMBFileResponse> responses = new ArrayList<SMBFileResponse>();
		if(filePaths != null)
		{
			for (int i = 0; i < filePaths.length(); i++) {				
				responses.add( new Gson().fromJson( filePaths.getJSONObject(i).toString(), SMBFileResponse.class ) );
			}
		}
		if( responses != null && responses.size()>0)
		{
			// Accept, reject and cancel all complete callbackContext through success with the
			// message. failContext is never called, so JavaScript has to tell the outcomes apart
			// by the text.
			SMBConnector.downloadFiles( mSMBAccount, responses, saveFolder, new Callbacks.DownloadCallback()  {
				
				@Override
				public void onAccept(String message) {
					callbackContext.success(message);
					Log.d(TAG, "Download success!");
				}
				
				@Override
				public void onReject(String message) {
					callbackContext.success(message);
					Log.d(TAG, "Download error!");
				}
				
				@Override
				public void onCancel(String message) {
					callbackContext.success(message);
					Log.d(TAG, "Download cancel!");
				}
			} );
		}
		else
		{
			// Nothing to download: the call still resolves, with an empty string.
			callbackContext.success("");	
			Log.d(TAG, "Download error!");
		}
	}
	
	/**
	 * Source paths arrive as a JSON array of strings and are read straight into a String array. As
	 * in downloadFiles, both outcomes resolve through success.
	 */
	private void uploadFile(final CallbackContext callbackContext, CallbackContext failContext, JSONArray filePaths, String destinationPath) throws JSONException
	{
		// Clears the shared static upload cancel and failure flags left set by an earlier upload.
		SmbTransferManager.cancelCopy = SmbTransferManager.copyFailed = false;
		// Lets getFileTransfers report "upload" until this context has answered.
		uploadContext = callbackContext;
		String[] fileNames = new String[]{};
		if(filePaths != null)
		{
			fileNames = ( new Gson().fromJson( filePaths.toString(), String[].class ) );
		}
		// No source paths: resolves with an empty string and starts no upload.
		if( fileNames.length>0 )
		{
			SMBConnector.uploadFiles( mSMBAccount, fileNames, destinationPath, new Callbacks.UploadCallback() {
				
				@Override
				public void onAccept(String message) {
					callbackContext.success(message);
					Log.d(TAG, "Upload success!");
				}
				
				@Override
				public void onReject(String message) {
					callbackContext.success(message);
					Log.d(TAG, "Upload error!");
				}
			});
		}
		else
		{
			callbackContext.success("");
			Log.d(TAG, "Upload error!");
		}
	}
	
	/**
	 * Answers with a JSON array of the transfers whose saved context is not finished, for example
	 * ["download","upload"] while both run, or [] when none was started or both have answered.
	 */
	private void getFileTransfers(CallbackContext callbackContext)
	{
		JSONArray transfers = new JSONArray();
		if (downloadContext != null && !downloadContext.isFinished()) {
			transfers.put("download");
		}
		if (uploadContext != null && !uploadContext.isFinished()) {
			transfers.put("upload");
		}
		callbackContext.success(transfers);
	}
	/**
	 * Accepts only "download" or "upload". It sets the cancel flag and echoes the id back at once,
	 * without waiting for the transfer to stop. Any other id fails with Error.
	 */
	private void cancelFileTransfer(CallbackContext callbackContext, CallbackContext failContext, String transferId)
	{
		if (transferId.equals("download")) {
			cancelDownloadFiles();
		} else if (transferId.equals("upload")) {
			cancelUploadFiles();
		} else {
			failContext.error("Error");
			return;
		}
		callbackContext.success(transferId);
	}
	
	/**
	 * Loads the saved accounts through the activity context and returns them as a JSON string.
	 */
	private void getAccounts(final CallbackContext callbackContext, final CallbackContext failContext)
	{
		SMBConnector.getAccounts( cordova.getActivity(), new Callbacks.AccountsCallback() {
			
			@Override
			public void onAccept(String message) {
				callbackContext.success(message);
			}
			
			@Override
			public void onReject(String message) {
				failContext.error(message);
			}
		});
	}
	
	/**
	 * Unlike connect, this refuses only a root folder name containing the path separator. A
	 * successful save answers with the account list read again through getAccounts, not with the
	 * save message.
	 */
	private void updateAccount(final CallbackContext callbackContext, final CallbackContext failContext, JSONObject accountObject, final Boolean isNew)
	{
		final String objectJSON = accountObject.toString();
		final JsonElement jsonElement = new JsonParser().parse(objectJSON);
		final Gson gson = new Gson();
		final SMBAccount account = gson.fromJson(jsonElement, SMBAccount.class);
		
		// The domain flag is stored as the string "true" when domain use is on and "fail"
		// otherwise.
		if(account.isDomainEnable())
		{
			account.setUseDomain("true");
		}
		else
		{
			account.setUseDomain("fail");
		}
		if (account.getRootFolderName().contains(File.separator))
		{
			failContext.error("Error");
		}
		else {
			SMBConnector.updateAccount(account, cordova.getActivity(),isNew, new Callbacks.UpdateAccountCallback() {
				
				@Override
				public void onAccept(String message) {
					SMBConnector.getAccounts( cordova.getActivity(), new Callbacks.AccountsCallback() {
						
						@Override
						public void onAccept(String message) {
							callbackContext.success(message);
						}
						
						@Override
						public void onReject(String message) {
							failContext.error(message);
						}
					});
			        
				}
				
				@Override
				public void onReject(String message) {
					failContext.error(message);
				}
			});
		}
	}
	
	/**
	 * After the row with this id is deleted, answers with the remaining accounts as JSON. A failed
	 * delete or read goes to failContext.
	 */
	private void deleteAccount(final CallbackContext callbackContext, final CallbackContext failContext, int accountId)
	{
		SMBConnector.deleteAccount( accountId, cordova.getActivity(),new Callbacks.DeleteAccountCallback() {
			
			@Override
			public void onAccept(String message) {
				
				SMBConnector.getAccounts( cordova.getActivity(), new Callbacks.AccountsCallback() {
					
					@Override
					public void onAccept(String message) {
						callbackContext.success(message);
					}
					
					@Override
					public void onReject(String message) {
						failContext.error(message);
					}
				});
			}
			
			@Override
			public void onReject(String message) {
				failContext.error(message);
			}
		});
	}
	
	/**
	 * Searches below path for searchTerm with the connected account. A failure gives failContext
	 * an integer code, not a message.
	 */
	private void search(final CallbackContext callbackContext, final CallbackContext failContext, String searchTerm, String path)
	{
		SMBConnector.search(mSMBAccount, path, searchTerm, new Callbacks.SearchCallback() {
			
			@Override
			public void onResult(String message) {
				callbackContext.success(message);
			}
			
			@Override
			public void onError(int code) {
				failContext.error(code);
			}
		});
	}
	
	/**
	 * Opens the file with the connected account's user name and password and formats its date with
	 * the device's date format. Any exception, including a NullPointerException when no account is
	 * connected yet, returns its text to failContext.
	 */
	private void getShortDate(CallbackContext callbackContext, CallbackContext failContext, String filePath)
	{
		try {
			SmbFile file = new SmbFile(filePath, new NtlmPasswordAuthentication("", mSMBAccount.getUserName(), mSMBAccount.getPassword()));
			callbackContext.success(DateFormat.getDateFormat(cordova.getActivity()).format(new Date(file.getDate())));
		} catch (Exception e) {
			failContext.error(e.toString());
		}
	}
	/**
	 * Both cancel methods only set a static flag in SmbTransferManager and send no answer, so the
	 * cancelDownloadFiles and cancelUploadFiles actions never call their callback.
	 */
	private void cancelDownloadFiles() {
		SMBConnector.cancelDownloads(true);
	}
	private void cancelUploadFiles() {
		SMBConnector.cancelUploads(true);
	}
}
