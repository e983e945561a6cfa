package dalvolor.printingframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.webkit.WebView;

import com.dalvolor.mobileprint.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreOptionsTest {
	@Test
	public void handsThePageSettingsBackIntoTheJobAsItsAdvancedOption() throws Exception {
		Spooler spooler = new Spooler();
		PrinterInfo printer = new PrinterDiscovery(spooler.service)
				.buildServerPrinterInfo("{\"serverAddress\":\"127.0.0.1\",\"displayName\":\"Uploads\"}");
		PrintJobInfo job = spooler.job("KMMPPrintService_127.0.0.1");
		Intent intent = new Intent().putExtra("android.intent.extra.print.PRINT_JOB_INFO", job)
				.putExtra("android.intent.extra.print.EXTRA_PRINTER_INFO", printer);
		MoreOptionsActivity activity = Robolectric.buildActivity(MoreOptionsActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/more_options.html", shadowOf(webView).getLastLoadedUrl());
		MoreOptionsActivity.JavaScriptInterface page =
				(MoreOptionsActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");

		JSONObject options = new JSONObject(page.dataToHtml());
		assertEquals(1, options.getInt("copies"));
		assertEquals("KMPF_VID_PRINT_COLOR_CHOICE_COLOR", options.getString("selectColor"));
		assertEquals("127.0.0.1", page.printerNameToHtml());
		for (String key : new String[] {"more_options", "done", "inputTray", "userAuthentication_password", "Offset"}) {
			assertTrue(key, page.getStringFromAsset("IDS_LBL_" + key.toUpperCase()).length() > 0);
		}

		options.put("copies", "3").put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE")
				.put("userAuthentication_username", "alice").put("userAuthentication_password", "secret");
		page.reciveDataFromHtml(options.toString());
		Spooler.idle();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		PrintJobInfo edited = shadow.getResultIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
		assertEquals(3, edited.getCopies());
		assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, edited.getAttributes().getColorMode());
		assertEquals(options.toString(), edited.getAdvancedStringOption("EXTRA_FIRST_ADVANCED_OPTION"));
	}
}
