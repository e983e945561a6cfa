/*
 * Bridges calls from a Cordova web page to native file and activity work. execute parses each
 * action's JSON argument and hands it to a private handler, which replies through the callback
 * with a JSON string holding an errorCode. The "initialize" action must run first: it creates the
 * ContentIntentHandler that each content action checks for, and without it those actions answer
 * -2. Actions that open another activity keep their callback in mCallback, and the chosen
 * destination in mSavePath, then reply later from onActivityResult, sometimes after copying
 * returned content on a background thread. The rest copies a fixed shared folder into a
 * destination, cleaning names and numbering duplicates.
 */
package com.dalvolor.osnativefuncs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSNativeFuncsProxy extends CordovaPlugin implements ContentIntentHandler.ActivityLauncher {

	/**
	 * checkFileNameDuplicated treats this as a compound suffix, so the type written before it
	 * stays attached to it when a name is numbered.
	 */
	public static final String EXTENSION = ".psmaenc";
	static final int MAX_FILE_INDEX = Integer.MAX_VALUE;
	private static final String PATH = "/storage/emulated/0/PageScopeMobile/";

	/**
	 * Set only by the "initialize" action; while it is null each content action answers -2.
	 */
	private ContentIntentHandler mContentHandler = null;
	/**
	 * Callback of the last action that is waiting on another activity; onActivityResult and the
	 * background copy task answer through it.
	 */
	private CallbackContext mCallback = null;
	/**
	 * Destination folder recorded by the print and photo selections; the copy task answers -2 when
	 * it is empty.
	 */
	private String mSavePath;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Activity activity = cordova.getActivity();
		if (activity != null) {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            
	        }
	}

	private static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}

	@Override
	public boolean execute(String action, JSONArray inputs, CallbackContext callback) throws JSONException {
		boolean result = false;
		if (action.equals("initialize")) {
			initialize(callback);
			result = true;
		} else if (action.equals("getAppStartMode")) {
			getAppStartMode(callback);
			result = true;
		} else if (action.equals("getSharedContents")) {
			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			String dest = jsonObj != null ? jsonObj.getString("dest") : null;
			getSharedContents(dest, callback);
			result = true;
		} else if (action.equals("saveContents")) {
			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			saveContents(jsonObj != null ? jsonObj.getJSONObject("Contents") : null, callback);
			result = true;
		} else if (action.equals("setRequestResult")) {
			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			setRequestResult(jsonObj != null ? jsonObj.getJSONObject("Result") : null, callback);
			result = true;
		} else if (action.equals("previewContent")) {
			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			previewContent(jsonObj != null ? jsonObj.getJSONObject("Contents") : null, callback);
			result = true;
		} else if (action.equals("selectPrintContents")) {
			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			String dest = jsonObj != null ? jsonObj.getString("dest") : null;
			selectPrintContents(dest, callback);
			result = true;
		} else if (action.equals("selectPhotoContents")) {

			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			String dest = jsonObj != null ? jsonObj.getString("dest") : null;
			selectPhotoContents(dest, callback);
			result = true;
		} else if (action.equals("previewWebPage")) {
			String dest = null;
			String url = null;
			JSONObject caption = null;

			JSONObject jsonObj = getJsonObjParam(inputs, 0);
			if (jsonObj != null) {
				dest = jsonObj.getString("dest");
				url = jsonObj.getString("url");
				caption = jsonObj.getJSONObject("caption");
			}
			previewWebPage(dest, url, caption, callback);
			result = true;

		} else if (action.equals("getWebCaptureImage")) {
			getWebCaptureImage(callback);
			result = true;
		} else if (action.equals("finishApplication")) {
			finishApplication(callback);
			result = true;
		} else if (action.equals("isExistSharedFolder")) {
			isExistSharedFolder(callback);
			result = true;
		} else if (action.equals("importDataTo")) {
			// Drops the first seven characters of the string argument and uses the rest as a
			// prefix to which entry names are appended directly, so it needs a trailing separator.
			String path = inputs.getString(0).substring(7);
			importDataTo(path, callback);
			result = true;
		}

		return result;

	}

	/**
	 * Throws JSONException when the index is absent or the string is not valid JSON; a null array
	 * or an empty string gives null.
	 */
	private JSONObject getJsonObjParam(JSONArray input, int index) throws JSONException {
		JSONObject jsonObj = null;
		if (input != null) {
			String strParam = input.getString(index);
			if (!TextUtils.isEmpty(strParam)) {
				jsonObj = new JSONObject(strParam);
			}
		}
		return jsonObj;
	}

	
	/**
	 * Replaces any earlier handler, so state held by a previous one is dropped; the reply is
	 * whatever handleIncomingIntent returns.
	 */
	private void initialize(CallbackContext callback) {
		mContentHandler = new ContentIntentHandler(cordova.getActivity(), this);
		callback.success(mContentHandler.handleIncomingIntent());
	}

	private void getAppStartMode(CallbackContext callback) {
		if (mContentHandler != null) {
			String json = mContentHandler.buildStartupInfo();

			// An empty startup description is reported as failure (-2), not as an empty string.
			callback.success(!TextUtils.isEmpty(json) ? json : getSimpleResultJsonByBool(false));

		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void getSharedContents(String dest, CallbackContext callback) {
		String json;
		if (mContentHandler != null) {
			if (TextUtils.isEmpty(dest)) {
				json = getSimpleResultJson(-1);
			} else {
				json = mContentHandler.copyPendingFiles(dest);
				json = !TextUtils.isEmpty(json) ? json : getSimpleResultJsonByBool(false);
			}
		} else {
			json = getSimpleResultJsonByBool(false);
		}

		callback.success(json);
	}

	private void saveContents(JSONObject jsonObj, CallbackContext callback) {

		if (mContentHandler != null) {
			if (jsonObj != null && jsonObj.length() > 0) {
				// On 0 the callback is kept and answered later from onActivityResult; any other
				// value is sent back at once as the errorCode.
				int result = mContentHandler.shareFiles(jsonObj);

				if (result == 0) {
					mCallback = callback;
				} else {
					callback.success(getSimpleResultJson(result));
				}

			} else {
				callback.success(getSimpleResultJson(-1));
			}
		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void setRequestResult(JSONObject jsonObj, CallbackContext callback) {
		if (mContentHandler == null) {
			callback.success(getSimpleResultJsonByBool(false));
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.setAction(mContentHandler.currentAction);
		if (jsonObj == null) {
			callback.success(getSimpleResultJson(-1));
		} else {
			String path = null;
			try {
				// Only the first entry of the "path" array is used; if it is missing, path stays
				// null and the page still gets success with no data URI set.
				JSONArray arr = jsonObj.getJSONArray("path");
				path = arr != null && arr.length() > 0 ? arr.getString(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			File file = path != null ? new File(path) : null;
			Uri uri= null;

			// From API 24 a content URI with a read grant is returned; the authority must match a
			// FileProvider the app declares. Without a path no URI is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && file != null) {
				uri = FileProvider.getUriForFile(cordova.getActivity().getApplication(),"com.dalvolor.mobileprint.fileprovider", file);
				resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				if (path != null) {
					uri = Uri.fromFile(new File(path));
				}
			}
			resultIntent.setData(uri);
			callback.success(getSimpleResultJsonByBool(true));
		}

		// Once initialized, the activity always ends with RESULT_OK, even when no result object was given.
		cordova.getActivity().setResult(Activity.RESULT_OK, resultIntent);
		cordova.getActivity().finish();
	}

	private void previewContent(JSONObject jsonObj, CallbackContext callback) {
		if (mContentHandler != null) {
			if (jsonObj != null && jsonObj.length() > 0) {
				int result = mContentHandler.openFiles(jsonObj);

				if (result == 0) {
					mCallback = callback;
				} else {
					callback.success(getSimpleResultJson(result));
				}

			} else {
				callback.success(getSimpleResultJson(-1));
			}
		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void selectPrintContents(String dest, CallbackContext callback) {
		if (mContentHandler != null) {
			if (!TextUtils.isEmpty(dest)) {
				// Besides keeping the callback, dest is recorded so the copy task knows where to
				// place what is picked.
				int result = mContentHandler.pickAnyFile();

				if (result == 0) {
					mCallback = callback;
					mSavePath = dest;
				} else {
					callback.success(getSimpleResultJson(result));
				}

			} else {
				callback.success(getSimpleResultJson(-1));
			}
		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void selectPhotoContents(String dest, CallbackContext callback) {
		if (mContentHandler != null) {
			if (!TextUtils.isEmpty(dest)) {
				int result = mContentHandler.pickImage();

				if (result == 0) {
					mCallback = callback;
					mSavePath = dest;
				} else {
					callback.success(getSimpleResultJson(result));
				}

			} else {
				callback.success(getSimpleResultJson(-1));
			}
		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void previewWebPage(String savePathWebPage, String url, JSONObject caption, CallbackContext callback) {
		if (mContentHandler != null) {
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(savePathWebPage)) {
				int result = mContentHandler.openPrintRangeSettings(savePathWebPage, url, caption);

				if (result == 0) {
					mCallback = callback;
				} else {
					callback.success(getSimpleResultJson(result));
				}

			} else {
				callback.success(getSimpleResultJson(-1));
			}
		} else {
			callback.success(getSimpleResultJsonByBool(false));
		}
	}

	private void getWebCaptureImage(CallbackContext callback) {
		// Only broadcasts the capture request and answers success at once; no image comes back in
		// this reply.
		PrintRangeSettingReceiver.requestCapture(cordova.getActivity().getApplicationContext());
		callback.success(getSimpleResultJsonByBool(true));
	}

	@Override
	public void callStartActivityForResult(Intent intent, int requestCode) {
		cordova.startActivityForResult(this, intent, requestCode);
	}

	/**
	 * Copies what a picker returned into mSavePath off the main thread, then answers mCallback
	 * with errorCode 0 and, under keyName, a list of path and name entries.
	 */
	private void resultContentsJsonCreate(Intent intent, String keyName) {
		AsyncTask<Object, String, Object> task = new AsyncTask<Object, String, Object>() {
			@Override
			protected Object doInBackground(Object[] params) {
				return buildResultJson(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				sendResult((String) result);
			}

			protected void sendResult(String result) {
				// onPostExecute runs on the main thread, so the callback is answered there.
				super.onPostExecute(result);
				if (mCallback != null) {
					mCallback.success(result);
				}
			}

			protected String buildResultJson(Object... param) {
				Intent intent = (Intent) param[0];
				String keyName = (String) param[1];

				String result = null;
				Map<String, Object> mapJson = new HashMap<String, Object>();
				List<ContentIntentHandler.CopiedFile> files = new ArrayList<>();

				// Without a destination or a result intent nothing is copied and -2 is returned.
				if (!TextUtils.isEmpty(mSavePath) && intent != null) {
					if (intent.getData() != null) {
						Uri uri = intent.getData();
						// The single data URI and each clip item are copied alike; the list built
						// so far is passed along with every copy.
						ContentIntentHandler.CopiedFile file = mContentHandler.copyToDirectory(mSavePath, uri, files);
						if (file != null) {
							files.add(file);
						}
					}

					// getClipData needs API 16, so older devices see only the data URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ClipData clipData = intent.getClipData();
						if (clipData != null) {
							for (int i = 0; i < clipData.getItemCount(); i++) {
								try {
									ClipData.Item item = clipData.getItemAt(i);
									if (item != null) {
										Uri uri = item.getUri();
										ContentIntentHandler.CopiedFile file = mContentHandler.copyToDirectory(mSavePath, uri, files);
										if (file != null) {
											files.add(file);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									// A failure on any clip item ends the task with -2, even when
									// earlier files were already copied.
									return getSimpleResultJson(-2);
								}
							}
						}
					}

					// If no copy produced a file, the page gets -2.
					if (files.size() == 0) {
						result = getSimpleResultJson(-2);
					} else {
						mapJson.put(ContentIntentHandler.errorCodeKey, 0);
						List<Map<String, Object>> mapPathList = new ArrayList<Map<String, Object>>();
						for (ContentIntentHandler.CopiedFile cf : files) {
							Map<String, Object> mapPath = new HashMap<String, Object>();
							mapPath.put(ContentIntentHandler.filePathKey, cf.file.getAbsolutePath());
							mapPath.put(ContentIntentHandler.fileNameKey, cf.name);
							mapPathList.add(mapPath);
						}
						mapJson.put(keyName, mapPathList);

						result = new JSONObject(mapJson).toString();
					}
				} else {
					result = getSimpleResultJson(-2);
				}

				return result;
			}
		};
		// The thread pool executor runs the copy beside other AsyncTasks instead of queuing it on
		// the serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent, keyName);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Map<String, Object> mapJson = new HashMap<String, Object>();
		if (mCallback != null) {
			if (requestCode == 3) {
				if (resultCode != Activity.RESULT_OK) {
					mCallback.success(getSimpleResultJson(-2));
				} else {
					resultContentsJsonCreate(intent, "PrintContents");
				}
			} else if (requestCode == 4) {
				if (resultCode != Activity.RESULT_OK) {
					mCallback.success(getSimpleResultJson(-2));
				} else {
					resultContentsJsonCreate(intent, "PhotoContents");
				}
			} else if (requestCode == 5) {
				
				// Cancel is reported as errorCode 2, unlike the -2 used for other failures.
				if (resultCode == Activity.RESULT_CANCELED) {
					mapJson.put(ContentIntentHandler.errorCodeKey, 2);
					mCallback.success(new JSONObject(mapJson).toString());
				} else {
					// Success needs the errorCode extra to be the string "0"; any other value, or
					// none, gives -2.
					String errorCode = intent.getStringExtra(ContentIntentHandler.errorCodeKey);
					if ("0".equals(errorCode)) {
						Map<String, Object> mapImageAction = new HashMap<String, Object>();
						Map<String, Object> mapImages = new HashMap<String, Object>();
						List<Map<String, Object>> listMapImages = new ArrayList<Map<String, Object>>();

						mapJson.put(ContentIntentHandler.errorCodeKey, 0);

						mapImageAction.put(ContentIntentHandler.pageTitleKey,intent.getStringExtra(ContentIntentHandler.pageTitleKey));
						// Nests the page title with an images map whose contents list holds one
						// path and name pair per bundle; a missing path or name becomes an empty
						// string, and a missing list leaves the images map empty.
						ArrayList<Bundle> listbundleImages = (ArrayList<Bundle>) intent.getSerializableExtra(ContentIntentHandler.imagesKey);
						if (listbundleImages != null) {
							for (Bundle bundleImages : listbundleImages) {
								Map<String, Object> mapImageName = new HashMap<String, Object>();
								mapImageName.put(ContentIntentHandler.pathKey,bundleImages.getString(ContentIntentHandler.pathKey,""));
								mapImageName.put(ContentIntentHandler.nameKey,bundleImages.getString(ContentIntentHandler.nameKey,""));
								listMapImages.add(mapImageName);
							}
							mapImages.put(ContentIntentHandler.contentsKey,listMapImages);
						}

						mapImageAction.put(ContentIntentHandler.imagesKey,mapImages);

						mapJson.put(ContentIntentHandler.captureImageAction,mapImageAction);
						
						// A missing analyze extra defaults to 1, which skips this step; any other
						// value copies the tag, result, id and decrypted data extras onto the
						// activity's own intent so later getIntent reads see them.
						int analyzeResult = intent.getIntExtra(ContentIntentHandler.externalAnalyzeResultKey, 1);
						if (analyzeResult != 1) {
							Intent externalNfcIntent = cordova.getActivity().getIntent();
							if (externalNfcIntent != null) {
								externalNfcIntent.putExtra(ContentIntentHandler.externalNfcTagKey,(Parcelable) intent.getParcelableExtra(ContentIntentHandler.externalNfcTagKey));
								externalNfcIntent.putExtra(ContentIntentHandler.externalAnalyzeResultKey,analyzeResult);
								externalNfcIntent.putExtra(ContentIntentHandler.externalTagIdKey,intent.getStringExtra(ContentIntentHandler.externalTagIdKey));
								externalNfcIntent.putExtra(ContentIntentHandler.externalDecryptDataKey,intent.getStringExtra(ContentIntentHandler.externalDecryptDataKey));
								cordova.getActivity().setIntent(externalNfcIntent);
							}
						}

						mCallback.success(new JSONObject(mapJson).toString());
					} else {
						mCallback.success(getSimpleResultJson(-2));
					}
				}
			} else {
				mCallback.success(getSimpleResultJsonByBool(true));
			}
		}

	}

	private void finishApplication(CallbackContext callback) {
		cordova.getActivity().finish();
		// finish only asks the activity to close, so the callback can still be sent afterwards.
		callback.success(getSimpleResultJson(0));

	}

	private String getSimpleResultJson(int errorCode) {
		// For example -1 gives {"errorCode": -1}.
		return String.format("{\"errorCode\": %d}", errorCode);
	}

	private String getSimpleResultJsonByBool(boolean success) {
		// true maps to 0 and false to -2, the general failure code used across this class.
		return getSimpleResultJson(success ? 0 : -2);
	}

	private void isExistSharedFolder(CallbackContext callback) {
		// Answers the plain strings "true" or "false", not the errorCode JSON form.
		File f = new File(PATH);
		if (f.exists()) {
			callback.success("true");
		} else {
			callback.success("false");
		}
	}

	/**
	 * Copies each entry of the fixed shared folder into dest under a cleaned, de-duplicated name.
	 * Any exception, including a missing folder whose list() returns null, makes the reply 0
	 * instead of 1, and entries copied before it stay in place.
	 */
	private void importDataTo(String dest, CallbackContext callback) {
		try {
			File from = new File(PATH);

			String[] list = from.list();
			for (int i = 0; i < list.length; i++) {
				File f = new File(PATH + list[i]);
				String dst = checkFileNameDuplicated(dest + renameFileHasSpecialCharacter(list[i]), f.isFile());
				copyFileOrDirectory(PATH + list[i], dst);
			}
			callback.success(1);

		} catch (Exception e) {
			callback.success(0);
		}
	}

	
	/**
	 * Recursively copies a file or directory tree, cleaning each child name; errors are printed
	 * and rethrown, so importDataTo answers 0.
	 */
	public void copyFileOrDirectory(String srcDirName, String destDirName) throws IOException {

		try{
				File srcDir = new File(srcDirName);
				File destDir = new File(destDirName);
		
		            if (srcDir.isDirectory()) {
	
	            if (!destDir.exists()) {
	
	                destDir.mkdirs();
	
	            }
	
	            for (String copyFile : srcDir.list()) {
	
	
	                copyFileOrDirectory(new File(srcDir, copyFile).getPath(),
	
	                        destDir.getPath() + "/" + renameFileHasSpecialCharacter(copyFile));
	
	            }
	
	        } else {
	
	
	            copyFile(srcDir, destDir);
	
	        }
	}catch(Exception e){
		e.printStackTrace();
		throw e;
	}
	
	}

	public void copyFile(File srcFile, File destFile) throws IOException {

		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel srcChannel = null;
		FileChannel destChannel = null;

		try {

			srcChannel = new FileInputStream(srcFile).getChannel();

			destChannel = new FileOutputStream(destFile.getParent() + "/" + renameFileHasSpecialCharacter(destFile.getName())).getChannel();

			// Copies the whole source in one transferFrom call from position 0; the finally block
			// closes both channels even when it throws.
			destChannel.transferFrom(srcChannel, 0, srcChannel.size());

		} finally {

			if (srcChannel != null) {
				srcChannel.close();
			}

			if (destChannel != null) {
				destChannel.close();
			}

		}

	}


	/**
	 * Replaces each of twelve characters with an underscore; for example "a:b?.pdf" becomes
	 * "a_b_.pdf", and a name without them comes back unchanged.
	 */
	public String renameFileHasSpecialCharacter(String fileName) {
		String specialCharacters[] = { "/", "\\", ":", "*", "?", "\"", "<", ">", "|", ";", "#", "%" };
		for (int i = 0; i < specialCharacters.length; i++) {
			if (fileName.contains(specialCharacters[i])) {
				fileName = fileName.replace(specialCharacters[i], "_");
			}

		}

		return fileName;
	}

	/**
	 * Returns fileName unchanged when nothing exists there; otherwise it returns the first free
	 * numbered variant, or null if none is found. Example: for an existing "/d/report.pdf" it
	 * tries "/d/report(1).pdf", then "/d/report(2).pdf", and so on.
	 */
	public String checkFileNameDuplicated(String fileName, boolean isFile) {

		int separatorPosition = -1;
		int extensionPosition = -1;

		if (new File(fileName).exists()) {

			String basePath = fileName;
			String extension = File.separator;

			if (basePath.contains(File.separator)) { 
				separatorPosition = basePath.lastIndexOf(File.separator);
			}
			if (basePath.contains(".")) { 
				extensionPosition = basePath.lastIndexOf(".");
			}
			
			// The extension is split off only for files whose last dot follows the last separator;
			// otherwise extension stays the separator, so a directory candidate ends with one.
			if (isFile && separatorPosition > 0 && separatorPosition < extensionPosition) {
					basePath = fileName.substring(0, extensionPosition);
					extension = fileName.substring(extensionPosition); 
					// Keeps the type in front of EXTENSION together, so "/d/doc.pdf.psmaenc" is
					// numbered as "/d/doc(1).pdf.psmaenc".
					if(extension.equals(EXTENSION) && basePath.contains(".")){
						String pathWithoutType = basePath.substring(0, basePath.lastIndexOf("."));
						extension = basePath.substring(basePath.lastIndexOf(".")) + EXTENSION;
						basePath = pathWithoutType; 
					}
			}

			for (int i = 1; i < MAX_FILE_INDEX; i++) {
				File f = new File(basePath);
				String currentName = f.getName();
				// Shorten the name so that the numbered copy stays within the file name length limit
				if(isFile){
					// At i == 1 a file name longer than 252 minus the extension length is cut to
					// exactly that length; with ".pdf" it keeps 248 characters, and "(1).pdf"
					// brings it to 255.
					if(currentName.length() > 252 - extension.length() && i == 1){
						String shortName = currentName.substring(0, 255 - extension.length() - 3);
						basePath = f.getParent()+"/"+shortName;
					}

					// When the counter gains a digit (at 10, 100 and so on), a name already at the
					// limit loses one more character, so "(10)" fits where "(9)" did.
					if(Integer.toString(i).length() > Integer.toString(i-1).length() &&  currentName.length() >= 252 - extension.length()){
						String shortName = currentName.substring(0, currentName.length()-1);
						basePath = f.getParent()+"/"+shortName;
					}
				} else{
					// Directory names are capped at 252 characters, because their candidate ends
					// with the separator instead of an extension.
					if(currentName.length() > 252 && i == 1){
						String shortName = currentName.substring(0, 252);
						basePath = f.getParent()+"/"+shortName;
					}

					if(Integer.toString(i).length() > Integer.toString(i-1).length() &&  currentName.length() >= 252){
						String shortName = currentName.substring(0, currentName.length()-1);
						basePath = f.getParent()+"/"+shortName;
					}
				}

				// For a directory the extension is the separator, so a candidate looks like
				// "/d/photos(1)/".
				String candidate = basePath + "(" + Integer.toString(i) + ")";
				if(extension != null){
					candidate += extension;
				}

				if (!new File(candidate).exists()) {
					fileName = candidate;
					return fileName;
				}
			}
			// Reached only after every index from 1 to Integer.MAX_VALUE - 1 is taken.
			fileName = null;
			return fileName;
		}
		return fileName;
	}
}
