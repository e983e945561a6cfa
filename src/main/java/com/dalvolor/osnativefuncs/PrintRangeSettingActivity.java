/*
 * Shows a web page on a portrait screen and lets the user pick one of three capture ranges. On OK,
 * or on a broadcast, it renders the page to JPEG files in the directory the launching intent
 * names, and returns their paths and the page title as the activity result. Two WebViews load the
 * same URL: the visible one is captured and the hidden preview supplies the zoom scale.
 * startCapture shows a progress dialog and, directly or through scheduleCapture, posts the range
 * mode to ActivityHandler. Its background task calls captureToFiles or saveJpeg and then reports
 * on the main thread. A touched NFC tag instead ends the screen with a tag result.
 */
package com.dalvolor.osnativefuncs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvolor.nfc.NfcManager;
import com.dalvolor.osnativefuncs.exception.OSNativeFuncsPageOverException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to capture web page as bitmap, normal print.
 */
public class PrintRangeSettingActivity extends Activity implements FileListListener {
	/**
	 * Spinner dialog for a running capture. Its Cancel button nulls it and shows
	 * cancelProgressDialog; onPostExecute and isProgressDismissed read it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Non-null and showing only between a Cancel press and the end of the background task;
	 * isCancelRequested reads this.
	 */
	private ProgressDialog cancelProgressDialog;
	private Context activityContext;

	/**
	 * Built in onCreate on the main looper, so the dialogs and results in onPostExecute run on the
	 * UI thread.
	 */
	private ActivityHandler messageHandler = null;

	/**
	 * Paths of the images written by the current capture: cleared in startCapture, filled on the
	 * background thread, then handed to onPathsSelected.
	 */
	ArrayList<String> capturedFiles = new ArrayList<String>();

	protected WebView browserWebView;
	protected WebView capturePreviewWebView;

	/**
	 * Range chosen in the spinner: 0 for allLabel, 1 for onePageLabel, 2 for dispOnlyLabel. It is
	 * also the message code posted to ActivityHandler.
	 */
	private int rangeMode = 0;

	/**
	 * Read from browserWebView when a capture starts; it names the files and is returned in the
	 * result.
	 */
	private String pageTitle = null;

	private String packageName = null;
	private Resources appResources = null;

	/**
	 * State for the browser touch listener; touchCount counts ACTION_MOVE events since the last
	 * ACTION_DOWN.
	 */
	int lastTouchAction = 0;
	int touchCount = 0;

	/**
	 * Written on the UI thread through runOnUiThreadAndWait and read by captureToFiles on the
	 * background thread. It keeps its value across loop passes and across captures.
	 */
	private Picture pagePicture = null;

	private CaptureWebView captureView = null;

	private Dialog currentDialog = null;

	private PrintRangeSettingReceiver receiver = null;

	private String saveDirectory = null;

	/**
	 * These defaults hold unless the caption JSON from the intent supplies a value in
	 * loadLabelsFromJson.
	 */
	private String titleLabel = "Title";
	private String targetLabel = "Target";
	private String okLabel = "OK";
	private String allLabel = "ALL";
	private String onePageLabel = "ONE_PAGE";
	private String dispOnlyLabel = "DISP_ONLY";
	private String progressLabel = "Progress";
	private String overLimitLabel = "Over 5Page Error";
	private String errorLabel = "Error";
	private String positiveLabel = "OK";
	private String cancelLabel = "Cancel";
	private String cancellingLabel = "Cancelling...";
	private String cancelledLabel = "Cancelled";

	/**
	 * Layout views are looked up by name through getIdentifier, and each one is optional. The
	 * capture code casts both WebViews to CaptureWebView, so the layout must supply that type for
	 * them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Resource Data
		packageName = getApplication().getPackageName();
		appResources = getApplication().getResources();
		// Portrait mode only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/*
		 * Enable slow whole document draw for newer versions, so that bitmap
		 * capture can grab the whole WebView content, not just the current
		 * View.
		 */
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
		}

		// Assign activity domain
		activityContext = this;

		// From Main Looper
		messageHandler = new ActivityHandler(Looper.getMainLooper(), this);

		// Set Layout
		setContentView(appResources.getIdentifier("activity_web", "layout", packageName));

		Uri pageUrl = null;
		String urlStr = null;
		// Get Action
		final Intent intent = getIntent();

		if (intent != null) {
			// Get URL To Be Displayed on WebView
			pageUrl = intent.getData();
		}

		final String caption = intent.getStringExtra(ContentIntentHandler.captionKey);
		// Output folder for every range mode; the file name is built from the page title.
		saveDirectory = intent.getStringExtra(ContentIntentHandler.capturePathKey);

		// Must run before any view gets text, since the title, target, spinner items and button
		// all read the label fields.
		loadLabelsFromJson(caption);

		// Title
		TextView title = (TextView) findViewById(appResources.getIdentifier("title", "id", packageName));
		if (title != null) {
			title.setText(titleLabel);
		}

		browserWebView = (WebView) findViewById(appResources.getIdentifier("browser_web", "id", packageName));
		if (browserWebView != null) {
			browserWebView.setWebViewClient(new WebViewClient());
			WebSettings settings = browserWebView.getSettings();
			configureWebSettings(settings);
		}

		capturePreviewWebView = (WebView) findViewById(appResources.getIdentifier("browser_web_for_capture", "id",
				packageName));
		if (capturePreviewWebView != null) {
			WebSettings settings = capturePreviewWebView.getSettings();
			configureWebSettings(settings);
		}

		// Target
		TextView target = (TextView) findViewById(appResources.getIdentifier("target", "id", packageName));
		if (target != null) {
			target.setText(targetLabel);
		}

		// home button
		ImageButton btnHome = (ImageButton) findViewById(appResources.getIdentifier("btn_home", "id", packageName));
		if (btnHome != null) {
			btnHome.setOnTouchListener(new View.OnTouchListener() {
				// Any touch, including ACTION_DOWN, closes the screen with RESULT_CANCELED, so the
				// button reacts before release.
				public boolean onTouch(final View v, final MotionEvent event) {
					cancelAndFinish();
					return true;
				}
			});
		}

		// Range select dropdown list
		Spinner spinner = (Spinner) findViewById(appResources.getIdentifier("target_spinner", "id", packageName));
		if (spinner != null) {
			AdapterView.OnItemSelectedListener spinnerListener = new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					if (parent != null) {
						Spinner s = (Spinner) parent;
						// The item is compared without the " ▽" suffix, which goes only onto the
						// shown view. If the JSON gives two options the same label, the earlier
						// branch wins: for example, allLabel equal to onePageLabel always yields
						// mode 0.
						String value = s.getSelectedItem().toString();

						// Set selected item to textview
						((TextView) s.getSelectedView()).setText(value + " ▽");

						if (allLabel.equals(value)) {
							rangeMode = 0;
						} else if (onePageLabel.equals(value)) {
							rangeMode = 1;
						} else if (dispOnlyLabel.equals(value)) {
							rangeMode = 2;
						}
					}
				}

				public void onNothingSelected(AdapterView parent) {
				}
			};
			spinner.setOnItemSelectedListener(spinnerListener);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.add(allLabel);
			adapter.add(onePageLabel);
			adapter.add(dispOnlyLabel);
			spinner.setAdapter(adapter);
			// Starts on range 0, matching rangeMode's initial value.
			spinner.setSelection(adapter.getPosition(allLabel));
		}

		// 'OK' Button
		Button okButton = (Button) findViewById(appResources.getIdentifier("webpage_button", "id", packageName));
		if (okButton != null) {
			okButton.setText(okLabel);
			okButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					startCapture();
				}
			});
		}

		if (browserWebView != null) {
			setupBrowserListeners();
			// Set URL
			if (pageUrl != null) {
				urlStr = pageUrl.toString();
				browserWebView.loadUrl(urlStr);
			}
		}

		// getWebCaptureImage asks for a capture by broadcast while this screen is shown
		receiver = new PrintRangeSettingReceiver(new PrintRangeSettingReceiver.CaptureListener() {
			public void onCapture() {
				startCapture();
			}
		});
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter(PrintRangeSettingReceiver.action));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a result or error dialog from outliving the window.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		// To assure that bitmap cached is cleared on capture activity close.
		releaseCaptureView();
		unregisterReceiver(receiver);
	}

	private void setupBrowserListeners() {
		browserWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Mirrors each navigation into the hidden preview view, so scheduleCapture reads
				// the scale of the same page.
				if (capturePreviewWebView != null) {
					capturePreviewWebView.loadUrl(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Do not open new window, but launch URL on this
				if (!url.equalsIgnoreCase("about:blank")) {
					view.loadUrl(url);
				}
				return true;
			}
		});

		// Disable long click
		browserWebView.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes every long click on the page.
			public boolean onLongClick(View view) {
				return true;
			}
		});

		browserWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = true;

				// Disable webview touch UI
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchCount = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					touchCount++;
					break;
				default:
				}

				// Returning false passes the event on to WebView; true consumes it. Every event
				// except ACTION_UP passes, and ACTION_UP passes only after six or more moves.
				// Example: down, three moves, up gives WebView the down and the moves but not the
				// up, while a drag of six moves ends normally.
				if (event.getAction() != MotionEvent.ACTION_UP || touchCount >= 6) {
					lastTouchAction = event.getAction();
					result = false;
				}
				return result;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back is always consumed. It closes the screen only while no progress dialog is showing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (messageHandler.isProgressDismissed() == true) {
				cancelAndFinish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A tag touched while this screen is shown comes to onNewIntent, as it does for NfcManager.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Null filters and tech lists ask for every tag. FLAG_ACTIVITY_SINGLE_TOP makes the
			// dispatch reach this instance through onNewIntent.
			adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			// Turns off the dispatch enabled in onResume before the activity leaves the
			// foreground.
			adapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * Hands the tag back to the page with the statuses NfcManager reports (2 empty payload, 3 data,
	 * 101 tech, 102 tag); OSNativeFuncsProxy copies these extras for checkNfcRead.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		NfcManager.AnalyzeResult result = new NfcManager.AnalyzeResult();
		// 1 means no tag action was recognised, including an NDEF message for which
		// analyzeNdefMessage returns null. Nothing happens then and the screen stays open.
		int analyzeResult = 1;
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			result = NfcManager.analyzeNdefMessage(intent);
			if (result != null) {
				analyzeResult = result.emptyPayload ? 2 : 3;
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			analyzeResult = 101;
		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			analyzeResult = 102;
		}
		if (analyzeResult != 1) {
			Intent data = new Intent();
			data.putExtra(ContentIntentHandler.errorCodeKey, "0");
			data.putExtra(ContentIntentHandler.externalNfcTagKey, (Parcelable) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
			data.putExtra(ContentIntentHandler.externalAnalyzeResultKey, analyzeResult);
			// For tech and tag actions, tagId and decryptData come from the freshly constructed
			// AnalyzeResult.
			data.putExtra(ContentIntentHandler.externalTagIdKey, result.tagId);
			data.putExtra(ContentIntentHandler.externalDecryptDataKey, result.decryptData);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * A null or empty caption skips parsing. Each key overrides its label only when present, and a
	 * JSONException is only logged.
	 */
	private void loadLabelsFromJson(final String caption) {
		if (!TextUtils.isEmpty(caption)) {
			try {
				JSONObject capJson = new JSONObject(caption);
				if (capJson.has(ContentIntentHandler.titleKey)) {
					titleLabel = capJson.getString(ContentIntentHandler.titleKey);
				}
				if (capJson.has(ContentIntentHandler.printTargetLabelKey)) {
					targetLabel = capJson.getString(ContentIntentHandler.printTargetLabelKey);
				}
				if (capJson.has(ContentIntentHandler.okButtonKey)) {
					okLabel = capJson.getString(ContentIntentHandler.okButtonKey);
				}
				if (capJson.has(ContentIntentHandler.allPagesLabelKey)) {
					allLabel = capJson.getString(ContentIntentHandler.allPagesLabelKey);
				}
				if (capJson.has(ContentIntentHandler.onePageLabelKey)) {
					onePageLabel = capJson.getString(ContentIntentHandler.onePageLabelKey);
				}
				if (capJson.has(ContentIntentHandler.displayLabelKey)) {
					dispOnlyLabel = capJson.getString(ContentIntentHandler.displayLabelKey);
				}
				if (capJson.has(ContentIntentHandler.progressMsgKey)) {
					progressLabel = capJson.getString(ContentIntentHandler.progressMsgKey);
				}
				if (capJson.has(ContentIntentHandler.onePageOverMsgKey)) {
					overLimitLabel = capJson.getString(ContentIntentHandler.onePageOverMsgKey);
				}
				if (capJson.has(ContentIntentHandler.errorMsgKey)) {
					errorLabel = capJson.getString(ContentIntentHandler.errorMsgKey);
				}
				if (capJson.has(ContentIntentHandler.msgOkButtonKey)) {
					positiveLabel = capJson.getString(ContentIntentHandler.msgOkButtonKey);
				}
				if (capJson.has(ContentIntentHandler.msgCancelButtonKey)) {
					cancelLabel = capJson.getString(ContentIntentHandler.msgCancelButtonKey);
				}
				if (capJson.has(ContentIntentHandler.msgCancellingKey)) {
					cancellingLabel = capJson.getString(ContentIntentHandler.msgCancellingKey);
				}
				if (capJson.has(ContentIntentHandler.msgCancelledKey)) {
					cancelledLabel = capJson.getString(ContentIntentHandler.msgCancelledKey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// To close activity without capturing from home/back button
	private void cancelAndFinish() {
		// Same result as pressing back while no progress dialog is showing.
		Intent intent_cancel = new Intent();
		setResult(RESULT_CANCELED, intent_cancel);
		finish();
	}

	// start capturing
	private void startCapture() {
		// Get title of WebPage
		pageTitle = browserWebView.getTitle();
		// Each capture hands back only its own images
		capturedFiles.clear();

		progressDialog = new ProgressDialog(activityContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(progressLabel);
		progressDialog.setCancelable(false);
		// Cancel does not stop the task. It swaps in the cancelling dialog, whose showing state is
		// what isCancelRequested and the split loop read.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						cancelProgressDialog = new ProgressDialog(activityContext);
						cancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						cancelProgressDialog.setMessage(cancellingLabel);
						cancelProgressDialog.setCancelable(false);
						cancelProgressDialog.show();
					}
				});
		progressDialog.show();

		boolean captureCalled = false;

		// Modes 0 and 1 first try scheduleCapture; when it returns false no callback will post, so
		// the mode is posted directly after 100 ms. Mode 2 always posts directly and saves the
		// drawing cache without scheduleCapture.
		switch (rangeMode) {
		case 0:
		case 1:
			captureCalled = scheduleCapture(messageHandler, rangeMode);
			messageHandler.sendDelayedMessage(rangeMode, !captureCalled);
			break;
		case 2:
			messageHandler.sendDelayedMessage(rangeMode, true);
			break;
		}
	}

	/**
	 * Returns 0 on success and -2 when splitPageImages reports too many pages. Returns -1 when no
	 * bitmap or picture can be had, or when a failure happens with no bitmap. Written paths are
	 * appended to files.
	 */
	private int captureToFiles(final String basePath, boolean isTruePaging, final ArrayList<String> files) {
		int height;
		int width;
		int ret = -1;
		String[] filePath = null;

		captureView = (CaptureWebView) browserWebView;

		// Set HTML image size here (width, height)
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			height = 530;
			width = 750;
		} else {
			height = 750;
			width = 530;
		}
		// Is picture available when Scale is changed?
		while (true) {
			// A cached bitmap is used as is, and pagePicture keeps whatever it held.
			// splitPageImages prefers the picture whenever it is non-null. Only without a bitmap
			// is a new Picture taken, retried until it reports nonzero width and height.
			Bitmap bitmap = captureView.getBitmap();

			if (bitmap == null) {
				// For safe, retry until getting the correct data; each capture is waited for on the UI
				// thread before pagePicture is read
				runOnUiThreadAndWait(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						pagePicture = captureView.capturePicture();
					}
				});
				if (pagePicture != null) {
					while (pagePicture.getWidth() == 0 || pagePicture.getHeight() == 0) {
						runOnUiThreadAndWait(new Runnable() {
							@SuppressLint("NewApi")
							@Override
							public void run() {
								pagePicture = captureView.capturePicture();
							}
						});
					}
				} else {
					return -1; // There is no picture from beginning
				}
			}

			try {
				// Removes files named basePath0.jpeg, basePath1.jpeg and so on, stopping at the first
				// index that does not exist.
				deleteOldFiles(basePath);
				filePath = splitPageImages(basePath, pagePicture, bitmap, width, height, isTruePaging);
				if (filePath != null && filePath.length > 0) {
					Collections.addAll(files, filePath);
				}
				ret = 0;
				break; // success
			} catch (IOException e) {
				// With a bitmap, a failure recycles it and loops again, so the next pass calls
				// getBitmap afresh. Without one, the failure ends the method with -1.
				if (bitmap == null) {
					return ret;
				}
				captureView.recycleBitmap();
			} catch (OutOfMemoryError e) {
				if (bitmap == null) {
					return ret;
				}
				captureView.recycleBitmap();
			} catch (OSNativeFuncsPageOverException ope) {
				// The page-limit error ends the loop without a retry.
				ret = -2;
				break;
			} catch (Exception e) {
				if (bitmap == null) {
					return ret;
				}
				captureView.recycleBitmap();
			}
		}
		return ret;
	}

	// Runs r on the UI thread and returns once it has run, so what it sets is seen here
	private void runOnUiThreadAndWait(final Runnable r) {
		// Called from the background task, this blocks that thread until the UI thread has run r.
		// Exceptions from r or from waiting are only logged, and the caller continues.
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		runOnUiThread(task);
		try {
			task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the drawing cache of browserWebView as a quality-100 JPEG when fitsMemoryLimit
	 * allows. A bitmap over the limit returns false without writing.
	 */
	private boolean saveJpeg(final String path) {
		boolean result = false;

		browserWebView.setDrawingCacheEnabled(true);
		Bitmap bitmap = browserWebView.getDrawingCache();
		if (fitsMemoryLimit(bitmap.getWidth(), bitmap.getHeight())) {
			FileOutputStream outs = null;
			try {
				outs = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outs);
			} catch (IOException e) {
				// memory leak countermeasure
				bitmap.recycle();
				return result;
			} finally {
				if (outs != null) {
					try {
						outs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			bitmap.recycle();
			browserWebView.setDrawingCacheEnabled(false);
			result = true;
		}
		return result;
	}

	private void releaseCaptureView() {
		// Looks the view up again by id instead of using captureView, which is null until a
		// capture has run.
		CaptureWebView v = (CaptureWebView) findViewById(appResources.getIdentifier("browser_web", "id", packageName));
		if (v != null) {
			v.recycleBitmap();
		}
	}

	/**
	 * Stops at the first missing index: with basePath0, basePath1 and basePath3 present, the first
	 * two are deleted and basePath3 stays. Errors are swallowed.
	 */
	private void deleteOldFiles(final String basePath) {
		if (!TextUtils.isEmpty(basePath)) {
			int cnt = 0;
			String name = basePath + cnt + ".jpeg";

			try {
				while (true) {
					File tmpFile = new File(name);
					if (tmpFile.exists()) {
						tmpFile.delete();
					} else {
						break;
					}
					name = basePath + (++cnt) + ".jpeg";
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Renders the captured page into JPEG files named basePath + index + ".jpeg".
	 *
	 * @return paths of the written files
	 */
	public String[] splitPageImages(final String basePath, final Picture picture, final Bitmap bitmap,
			final int a3Width, final int a3Height, final boolean isTruePaging) throws Exception {
		String[] paths = null;
		List<String> pathList = new ArrayList<String>();
		Bitmap output = null;
		boolean usedSameBmp = false;
		try {
			int myWidth = 0;
			int myHeight = 0;
			// height of one output image
			int pageHeight = a3Height;

			// The picture's size wins over the bitmap's whenever a picture is given.
			if (picture == null) {
				myWidth = bitmap.getWidth();
				myHeight = bitmap.getHeight();
			} else {
				myWidth = picture.getWidth();
				myHeight = picture.getHeight();
			}

			int part = 0;
			// With true paging, a page at most a3Width wide keeps pageHeight at a3Height. For
			// example, width 500 gives 750, so a height of 3000 counts 4 pages and passes while
			// 3750 counts 5 and throws. Wider pages scale pageHeight by a3Height/a3Width before
			// counting.
			if (isTruePaging) {
				if (myWidth > a3Width) {
					float aspect = (float) a3Height / a3Width;

					// Resize if captured data exceeds A3 size
					pageHeight = (int) (myWidth * aspect);
				}

				int pageCount = myHeight / pageHeight;

				if (pageCount > 4) {
					throw new OSNativeFuncsPageOverException();
				} else if (picture == null) {
					// Without a picture, the caller's bitmap is compressed as is, with no canvas
					// or white fill.
					output = bitmap;
					usedSameBmp = true;
				} else {
					output = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565);
				}

				// out size: the whole page goes into one image
				pageHeight = myHeight;
			} else {
				// Narrower pages go unscaled onto an a3Width by a3Height canvas. Wider ones get a
				// canvas of their own width, with a height of that width times a3Height/a3Width.
				if (myWidth < a3Width) {
					output = Bitmap.createBitmap(a3Width, a3Height, Bitmap.Config.RGB_565);
				} else {
					float aspect = (float) a3Height / a3Width;
					pageHeight = (int) (myWidth * aspect);
					output = Bitmap.createBitmap(myWidth, pageHeight, Bitmap.Config.RGB_565);
				}
			}

			Canvas canvas = null;

			// if we didn't use the same data, draw background
			if (!usedSameBmp) {
				canvas = new Canvas(output);
				canvas.drawColor(Color.WHITE);
			}

			// Each pass draws the whole page shifted up by part*pageHeight, so one slice lands on
			// the canvas. With pageHeight 750 and myHeight 2000, y runs 0, 750, 1500 and writes
			// basePath0 to basePath2, the last partly white. In true paging pageHeight equals
			// myHeight, so one pass writes basePath0.jpeg.
			for (int y = 0; y < myHeight;) {
				// Checked before each slice. Files already written are returned as a normal
				// result, and onPostExecute then drops them because of the cancel.
				if (isCancelRequested()) {
					// Try to break when requested to cancel.
					break;
				}

				Rect rect;

				// draw the part of the page for this file
				if (canvas != null) {
					rect = new Rect(0, -(part * pageHeight), myWidth, myHeight - (part * pageHeight));
					if (picture == null) {
						canvas.drawBitmap(bitmap, null, rect, null);
					} else {
						canvas.drawPicture(picture, rect);
					}
				}
				y += pageHeight;

				String path = basePath + part + ".jpeg";
				File outputFile = new File(path);
				FileOutputStream outputStream = new FileOutputStream(outputFile);
				// Recorded before compressing, so the finally block can also delete a partly
				// written file.
				pathList.add(path);

				output.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.close();

				if (canvas != null) {
					// Refills with white so any area the next slice leaves undrawn stays blank.
					canvas.drawColor(Color.WHITE);
				}

				part++;
			}

			// String[] list
			int count = pathList.size();
			paths = new String[count];

			for (int i = 0; i != count; i++) {
				paths[i] = pathList.get(i);
			}

		} catch (IOException e) {
			throw new IOException();
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryError();
		} catch (OSNativeFuncsPageOverException e) {
			throw new OSNativeFuncsPageOverException();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			// The output bitmap is recycled only when this method created it; when usedSameBmp is
			// set it is the caller's bitmap.
			if (!usedSameBmp && output != null) {
				output.recycle();
			}

			// When an error occurs, delete the intermediate file.
			if (paths == null) {
				// paths stays null whenever an error is thrown, so this deletes each file listed
				// so far.
				int count = pathList.size();
				for (int i = 0; i != count; i++) {
					if (pathList.get(i) != null) {
						File f = new File(pathList.get(i));
						if (f != null && f.exists()) {
							f.delete();
						}
					}
				}
			}
		}

		return paths;
	}

	@Override
	public void onPathsSelected(final ArrayList<String> paths) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();

		extras.putString(ContentIntentHandler.errorCodeKey, "0");
		ArrayList<Bundle> images = new ArrayList<Bundle>();
		ArrayList<String> pathList = new ArrayList<String>();

		if (paths != null && paths.size() > 0) {
			Bundle image;
			for (String path : paths) {
				image = new Bundle();
				image.putString(ContentIntentHandler.pathKey, path);
				image.putString(ContentIntentHandler.nameKey, new File(path).getName());
				images.add(image);
			}
			extras.putSerializable(ContentIntentHandler.imagesKey, images);
		}

		extras.putString(ContentIntentHandler.pageTitleKey, pageTitle);
		intent.putExtras(extras);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Falls back to "capture" for a null or empty title, or one that strips to nothing; "A/B: C?"
	 * becomes "ABC".
	 */
	private String safeFileName(final String fileName) {
		// Parameter
		String name = "capture";
		if ((fileName != null) && (fileName.length() > 0)) {
			name = stripIllegalChars(fileName);
			if (name.length() <= 0) {
				name = "capture";
			}
		}
		return name;
	}

	private String stripIllegalChars(final String value) {
		String name = value;
		final String[] invalids = { " ", "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n", "\r" };
		for (String s : invalids) {
			name = name.replace(s, "");
		}
		return name;
	}

	/**
	 * Counts 2 bytes per pixel against 10 MiB. For example, 1080 by 4000 is 8,640,000 bytes and
	 * fits, while 1080 by 5000 is 10,800,000 and does not.
	 */
	private boolean fitsMemoryLimit(int width, int height) {
		return (width * height * 2) <= (10 * 1024 * 1024);
	}

	/**
	 * Copies the hidden preview's scale onto browserWebView as its default, then reapplies the
	 * current scale. Returns true when a message will be posted: the capture callback posts mode
	 * 100 ms after capturing, or, when checkCaptureBitmap fails, message 2 runs the drawing-cache
	 * save whatever mode was chosen. Returns false when a view is missing or startCapture returns
	 * false.
	 */
	private boolean scheduleCapture(final Handler handler, final int mode) {
		boolean result = false;

		CaptureWebView src = (CaptureWebView) capturePreviewWebView;
		if (src != null) {
			float scale = src.getScale();

			CaptureWebView dst = (CaptureWebView) browserWebView;
			if (dst != null) {
				dst.setScaleDefault(scale);
				dst.setScale(dst.getScale());

				if (dst.checkCaptureBitmap() == true) {
					result = dst.startCapture(new CaptureWebView.CaptureCallback() {
						@Override
						public void onCaptured(final CaptureWebView view) {
							// need to send out message through handler
							// in order to run rest of the code on main
							// thread
							handler.sendMessageDelayed(handler.obtainMessage(mode), 100);
						}
					});
				} else {
					// Slight delay needed
					handler.sendMessageDelayed(handler.obtainMessage(2), 100);
					result = true;
				}
			}
		}

		return result;
	}

	private void configureWebSettings(WebSettings settings) {
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	/**
	 * Returns null for a null context, and a null message shows as empty. Cancelling with back
	 * runs the listener as if BUTTON_NEGATIVE were pressed.
	 */
	private Dialog createMessageDialog(final Context context, final String message,
			final DialogInterface.OnClickListener listener) {

		Dialog dialog = null;
		if (context != null) {
			dialog = new AlertDialog.Builder(context).setMessage(message != null ? message : "").setIcon(null)
					.setPositiveButton(positiveLabel, listener).create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
		}
		return dialog;
	}

	/**
	 * Read both from the background split loop and from onPostExecute.
	 */
	boolean isCancelRequested() {
		return (cancelProgressDialog != null && cancelProgressDialog.isShowing() == true);
	}

	/**
	 * Each message starts a task on the thread pool with msg.what as the mode; the listener given
	 * in onCreate is this activity.
	 */
	@SuppressLint("HandlerLeak")
	private class ActivityHandler extends Handler {
		FileListListener listener = null;

		ActivityHandler(final Looper looper, final FileListListener l) {
			super(looper);
			listener = l;
		}

		@Override
		public void handleMessage(Message msg) {
			new AsyncTask<Integer, Void, Boolean>() {

				Integer mode = null;
				String outputPath = null;
				String fname = null;
				int ret = -1;

				@Override
				protected Boolean doInBackground(Integer... args) {
					boolean resultOK = false;

					mode = args[0];
					// Every capture of a page with the same title writes to the same names,
					// replacing earlier files.
					outputPath = saveDirectory + File.separator + safeFileName(pageTitle);

					// Mode 1 sets isTruePaging, giving one whole-page image; mode 0 cuts the page
					// into slices.
					if (mode == 0 || mode == 1) {
						ret = captureToFiles(outputPath, mode == 1, capturedFiles);
						if (ret == 0) {
							resultOK = true;
						}
					} else if (mode == 2) {
						resultOK = saveJpeg(outputPath + ".jpeg");
						// The path is added whatever saveJpeg returned; onPostExecute hands the
						// list on only when it returned true.
						capturedFiles.add(outputPath + ".jpeg");
					}

					return resultOK;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Runs first, so the cached bitmap is freed on every outcome.
					releaseCaptureView();

					// Dismiss progress dialog
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Cancellation is checked before the result, so a capture cancelled midway
					// returns no files.
					if (isCancelRequested() == true) {
						// User requested to cancel, hence the files are not
						// returned
						cancelProgressDialog.dismiss();
						cancelProgressDialog = null;
						currentDialog = createMessageDialog(activityContext, cancelledLabel, null);
						currentDialog.show();
					} else if (mode == 0 || mode == 1) {
						if (result == false) {
							String msg = null;
							// -2 selects the page-limit message; every other failure shows the
							// generic error.
							if (ret == -2) {
								msg = overLimitLabel;
							} else {
								msg = errorLabel;
							}
							currentDialog = createMessageDialog(activityContext, msg, null);
							currentDialog.show();
						} else {
							listener.onPathsSelected(capturedFiles);
						}
					} else if (mode == 2) {
						if (result == false) {
							currentDialog = createMessageDialog(activityContext, errorLabel, null);
							currentDialog.show();
						} else {
							listener.onPathsSelected(capturedFiles);
						}
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.what);
		}

		/**
		 * Posts 100 ms later through messageHandler, which is this handler. false posts nothing,
		 * because scheduleCapture has already arranged a message.
		 */
		void sendDelayedMessage(final int what, final boolean mustSend) {
			if (mustSend == true) {
				messageHandler.sendMessageDelayed(messageHandler.obtainMessage(what), 100);
			}
		}

		/**
		 * True when no capture dialog is up, including after Cancel has swapped it for the
		 * cancelling dialog.
		 */
		boolean isProgressDismissed() {
			return (progressDialog == null || progressDialog.isShowing() == false);
		}
	}
}
