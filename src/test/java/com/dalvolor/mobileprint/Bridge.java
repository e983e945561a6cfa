/*
 * Lets JVM tests reach the plugins without a page. It builds MainActivity under Robolectric, takes
 * the bridge secret from gap_init, sends exec calls with generated callback ids, and parses the
 * queued native-to-JS messages into Answer objects kept in one shared list. await pulls answers
 * out of that list one at a time, so a callback that answers several times is read with repeated
 * awaits. Each instance starts its own activity and keeps its own id counter.
 */
package com.dalvolor.mobileprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity and calls its plugins as the page's JavaScript does, through the host's bridge.
 */
public class Bridge {
	/** One answer: "S" or "F", whether the callback is kept, the status, the callback id, the payload. */
	public static class Answer {
		public final boolean ok;
		public final boolean keep;
		public final int status;
		public final String callbackId;
		/** The payload with its type letter: s (string), n (number), t/f, N, or the JSON itself. */
		public final String payload;

		/**
		 * Parses one message such as "S11 Mfp3 {...}". S makes ok true and '1' makes keep true;
		 * the digits up to the first space are the status (1), the next word is the callback id
		 * ("Mfp3"), and the rest is the payload.
		 */
		Answer(String message) {
			ok = message.charAt(0) == 'S';
			keep = message.charAt(1) == '1';
			int space = message.indexOf(' ');
			status = Integer.parseInt(message.substring(2, space));
			int next = message.indexOf(' ', space + 1);
			callbackId = message.substring(space + 1, next);
			payload = message.substring(next + 1);
		}

		/** The payload as the page reads it: a string without its type letter, JSON as it is. */
		public String text() {
			char type = payload.charAt(0);
			// JSON payloads start with { or [ and pass through unchanged, and t, f and N stay as
			// letters.
			return type == 's' || type == 'n' ? payload.substring(1) : payload;
		}

		@Override
		public String toString() {
			return (ok ? "OK " : "ERROR ") + status + " " + callbackId + " " + payload;
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final CordovaBridge bridge;
	private final int secret;
	private final List<Answer> answers = new ArrayList<>();
	private int nextId = 1;

	public Bridge(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// appView is private in CordovaActivity, hence the reflective read.
		CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
		// Robolectric's WebView never finishes loading the page, so the host's 20 s load timeout would show its
		// error dialog in a later test; clear the timeout as a finished load does.
		appView.stopLoading();
		Object engine = appView.getEngine();
		bridge = (CordovaBridge) field(engine.getClass(), "bridge").get(engine);
		// gap_init answers with the bridge secret, which every later jsExec and
		// jsRetrieveJsMessages call must present.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	public Bridge() throws Exception {
		this(new Intent(Intent.ACTION_MAIN));
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls service.action with the arguments given as a JSON array; returns the callback id. */
	public String exec(String service, String action, String argsJson) throws Exception {
		// Ids such as "Mfp1" and "Mfp2" are unique within one Bridge, so each answer can be
		// matched to its call.
		String callbackId = service + nextId++;
		// jsExec can return messages that a plugin queued while answering at once, so they are
		// collected here rather than lost.
		collect(bridge.jsExec(secret, service, action, callbackId, argsJson));
		return callbackId;
	}

	/** Calls and waits for the first answer. */
	public Answer call(String service, String action, String argsJson) throws Exception {
		return await(exec(service, action, argsJson));
	}

	/** Waits up to 20 seconds for the next answer to the callback, running the main looper meanwhile. */
	public Answer await(String callbackId) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs work posted to the main looper, such as answers sent from it, before the queue
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			collect(bridge.jsRetrieveJsMessages(secret, false));
			synchronized (answers) {
				for (Answer answer : answers) {
					if (answer.callbackId.equals(callbackId)) {
						// Removes only the first match and returns at once, so the loop never goes
						// on over a changed list and the next await gets the next answer.
						answers.remove(answer);
						return answer;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer to " + callbackId);
	}

	private void collect(String encoded) {
		// An empty reply, or one starting with @, holds no answers to parse.
		if (encoded == null || encoded.isEmpty() || encoded.startsWith("@")) {
			return;
		}
		int pos = 0;
		while (pos < encoded.length()) {
			int space = encoded.indexOf(' ', pos);
			// Each entry is its length, a space, then that many characters. For example, "11 S01
			// Mfp1 n0" gives the message "S01 Mfp1 n0" and moves pos past it.
			int length = Integer.parseInt(encoded.substring(pos, space));
			String message = encoded.substring(space + 1, space + 1 + length);
			pos = space + 1 + length;
			// Only success and failure answers are kept, and other queued messages are dropped.
			if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
				synchronized (answers) {
					answers.add(new Answer(message));
				}
			}
		}
	}
}
