/*
 * Drives the capture screen that previewWebPage opens, from the OK button or home through to the
 * answer MainActivity sends back. Robolectric's WebView has no engine, so draw swaps each
 * WebView's provider by reflection for one that reports a scale of 1 and a chosen content height
 * and lets layout size the view. Each test opens the screen, picks a spinner position, presses OK,
 * and runs the main looper until the capture finishes or a dialog replaces the progress one. The
 * result is then passed to MainActivity with receiveResult.
 */
package com.dalvolor.osnativefuncs;

import static com.dalvolor.osnativefuncs.OSNativeFuncsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dalvolor.mobileprint.Bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The web capture screen, opened by previewWebPage through the bridge, its result handed back as Android does. */
@RunWith(RobolectricTestRunner.class)
public class PrintRangeSettingActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The spinner tells its listener after layout, as on a device, not at once inside setSelection. */
	@BeforeClass
	public static void realSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinner() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private Bridge bridge;
	private IntentForResult opened;
	private String callbackId;
	private PrintRangeSettingActivity screen;

	/** Opens the screen on a page contentHeight high at scale 1 (Robolectric gives the URL as the page's title). */
	private void open(int contentHeight) throws Exception {
		bridge = started(new Intent(Intent.ACTION_MAIN));
		JSONObject caption = new JSONObject().put("one_page_over_msg", "Too long for one page");
		JSONObject args = new JSONObject().put("dest", tmp.getRoot().getPath()).put("url", "http://127.0.0.1/page").put("caption", caption);
		callbackId = bridge.exec("OSNativeFuncs", "previewWebPage", new JSONArray().put(args.toString()).toString());
		opened = shadowOf(bridge.activity).getNextStartedActivityForResult();
		// previewWebPage must start PrintRangeSettingActivity. Nothing launches it, so the screen
		// is built from that intent.
		assertEquals(PrintRangeSettingActivity.class.getName(), opened.intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(PrintRangeSettingActivity.class, opened.intent).setup().get();
		// Both WebViews get the new provider only after setup. The looper then runs 100 ms so the
		// requested layout reaches it.
		draw(screen.browserWebView, contentHeight);
		draw(screen.capturePreviewWebView, contentHeight);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Stands in for the browser engine that Robolectric's WebView lacks: it takes the frame the layout gives and
	 * reports the page's scale and height. Set after setup, as Robolectric renews the engine when the view turns visible.
	 */
	private static void draw(WebView view, int contentHeight) throws Exception {
		Field provider = WebView.class.getDeclaredField("mProvider");
		provider.setAccessible(true);
		Object shadowEngine = provider.get(view);
		// Keeps the engine Robolectric installed; every call not handled below is passed to it.
		Method getViewDelegate = provider.getType().getMethod("getViewDelegate");
		Object shadowDelegate = getViewDelegate.invoke(shadowEngine);
		Class<?> access = Class.forName("android.webkit.WebView$PrivateAccess");
		Object webView = access.getConstructor(WebView.class).newInstance(view);
		Method setFrame = access.getMethod("super_setFrame", int.class, int.class, int.class, int.class);
		// The view delegate is wrapped so setFrame reaches View's own setFrame through
		// WebView$PrivateAccess, giving the view its real size from layout.
		Object delegate = Proxy.newProxyInstance(view.getClass().getClassLoader(), new Class<?>[] { getViewDelegate.getReturnType() },
				(proxy, method, args) -> method.getName().equals("setFrame") ? setFrame.invoke(webView, args) : method.invoke(shadowDelegate, args));
		// Only getScale and getContentHeight are answered here. These are the values the screen's
		// page arithmetic reads.
		provider.set(view, Proxy.newProxyInstance(view.getClass().getClassLoader(), new Class<?>[] { provider.getType() },
				(proxy, method, args) -> method.getName().equals("getScale") ? 1f
						: method.getName().equals("getContentHeight") ? contentHeight
						: method.getName().equals("getViewDelegate") ? delegate : method.invoke(shadowEngine, args)));
		view.requestLayout();
	}

	private void select(int mode) {
		// With the real spinner the listener runs only after layout, so the looper is run after
		// setSelection. Here 2 gives one image of the visible area, 1 one image of the page, and 0
		// several page-sized images.
		Spinner spinner = screen.findViewById(screen.getResources().getIdentifier("target_spinner", "id", screen.getPackageName()));
		spinner.setSelection(mode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void ok() {
		screen.findViewById(screen.getResources().getIdentifier("webpage_button", "id", screen.getPackageName())).performClick();
	}

	/** Runs the screen's capture until it finishes or shows a message. */
	private void capture() throws Exception {
		// The loop ends when the screen finishes, when a newer dialog such as a message replaces
		// the progress dialog, or after 20 seconds. Idling runs main-thread steps, and the sleep
		// lets any background work advance.
		Dialog progress = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 20000;
		while (!screen.isFinishing() && ShadowDialog.getLatestDialog() == progress && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Hands the screen's result back to MainActivity and returns the plugin's answer. */
	private JSONObject answer() throws Exception {
		assertTrue(screen.isFinishing());
		// MainActivity gets the code and intent that the screen set, as the system would deliver
		// them.
		shadowOf(bridge.activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return new JSONObject(bridge.await(callbackId).text());
	}

	/**
	 * Each listed image must be a nonempty file whose name matches its path, and the page title is
	 * the URL.
	 */
	private static JSONArray images(JSONObject answer) throws Exception {
		assertEquals(0, answer.getInt("errorCode"));
		JSONObject capture = answer.getJSONObject("CaptureImage");
		assertEquals("http://127.0.0.1/page", capture.getString("page_title"));
		JSONArray images = capture.getJSONObject("images").getJSONArray("contents");
		for (int i = 0; i < images.length(); i++) {
			File image = new File(images.getJSONObject(i).getString("path"));
			assertTrue(image.length() > 0);
			assertEquals(image.getName(), images.getJSONObject(i).getString("name"));
		}
		return images;
	}

	@Test
	public void displayOnlyCapturesTheVisibleArea() throws Exception {
		open(1600);
		select(2);
		ok();
		capture();
		JSONArray images = images(answer());
		assertEquals(1, images.length());
		// The name is the URL without its ':' and '/' characters, plus .jpeg.
		assertEquals("http127.0.0.1page.jpeg", images.getJSONObject(0).getString("name"));
	}

	@Test
	public void onePageIsOneImageAndRefusedOverFourPageHeights() throws Exception {
		// A 1600-high page fits one image.
		open(1600);
		select(1);
		ok();
		capture();
		assertEquals(1, images(answer()).length());

		// A 3750-high page is refused: the screen stays open and shows the one_page_over_msg
		// caption.
		open(3750);
		select(1);
		ok();
		capture();
		assertFalse(screen.isFinishing());
		assertEquals("Too long for one page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void allPagesAfterACancelledCaptureGivesOnlyItsOwnPageSizedImages() throws Exception {
		open(1600);
		select(2);
		ok();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of the progress dialog cancels the running capture, which ends in a
		// Cancelled message.
		shadowOf(Looper.getMainLooper()).idle();
		capture();
		assertEquals("Cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowDialog.getLatestDialog().dismiss();
		select(0);
		ok();
		capture();
		JSONArray images = images(answer());
		// All pages of a 1600-high page give three images, numbered from 0, with nothing left over
		// from the cancelled run.
		assertEquals(3, images.length());
		assertEquals("http127.0.0.1page0.jpeg", images.getJSONObject(0).getString("name"));
	}

	@Test
	public void getWebCaptureImageCapturesAsOkDoes() throws Exception {
		open(700);
		// The call answers 0 at once, and the images arrive in the preview's own answer.
		assertEquals(0, new JSONObject(bridge.call("OSNativeFuncs", "getWebCaptureImage", "[]").text()).getInt("errorCode"));
		capture();
		assertEquals(1, images(answer()).length());
	}

	@Test
	public void homeCancels() throws Exception {
		open(700);
		View home = screen.findViewById(screen.getResources().getIdentifier("btn_home", "id", screen.getPackageName()));
		// A single ACTION_DOWN on btn_home cancels. The screen's RESULT_CANCELED reaches
		// previewWebPage as errorCode 2.
		home.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(2, answer().getInt("errorCode"));
	}
}
