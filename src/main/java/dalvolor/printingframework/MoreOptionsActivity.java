/*
 * Shows an HTML page of advanced print options in a WebView and exchanges data with it through a
 * JavaScript bridge registered as AndroidFunction. onResume reads the print job and the printer
 * from the intent extras. It stores them, with the job's copies and color mode, in fields that the
 * bridge methods read later. The page gets its starting values from dataToHtml, which merges
 * defaults, options saved for the same printer and the current job's settings. When the page posts
 * its result to reciveDataFromHtml, the options are saved to SharedPreferences, and
 * buildPrintJobInfo turns them into the PrintJobInfo returned as the activity result.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalvolor.mobileprint.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity {
	
	/* variables */
	
	static String PREFERENCE_NAME = "KMMP_PREFERRENCE";
	/**
	 * Stores the local id of the printer whose options were saved last, so dataToHtml reuses saved
	 * options only for that same printer.
	 */
	static String LAST_USED_MFP_KEY = "KMMP_LAST_USED_MFP";
	/**
	 * Key under which the page's full JSON is attached to the edited job as an advanced option.
	 */
	public static String FIRST_ADVANCED_OPTION_EXTRA =
            "EXTRA_FIRST_ADVANCED_OPTION";
	
	PrintJobInfo printJobInfo = null;
	PrinterCapabilitiesInfo capabilities = null;
	PrinterInfo printerInfo = null;
	PrintAttributes printAttributes = null;
	WebView webView = null;
	
	/**
	 * Static, so shared by every instance; onResume sets both from the current job and dataToHtml
	 * writes them over any saved values.
	 */
	public static int copies = 1;
	public static int colorMode = PrintAttributes.COLOR_MODE_COLOR;
	/**
	 * Created with the activity on the main thread; the bridge methods run on the WebView's own
	 * background thread and post through this handler to touch the activity.
	 */
	final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_more_options_webview);

        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the inner class methods through the global name AndroidFunction.
        this.webView.addJavascriptInterface(new JavaScriptInterface(MoreOptionsActivity.this), "AndroidFunction");
    }
    
    @Override
    public void onResume() {
    		super.onResume();
    		new JavaScriptInterface(MoreOptionsActivity.this);
    		Intent intent = getIntent();
    		// onResume needs both extras; without the job or the printer, the reads just below
    		// fail.
    		printJobInfo = intent.getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        printerInfo = getIntent().getParcelableExtra("android.intent.extra.print.EXTRA_PRINTER_INFO");
        
        colorMode = printJobInfo.getAttributes().getColorMode();
        copies = printJobInfo.getCopies();
        PageRange[] pageRange = printJobInfo.getPages();
        pageRange[0].getStart();
        pageRange[0].getEnd();
        
        capabilities = printerInfo.getCapabilities();

        // get(0) requires the printer capabilities to list at least one resolution;
        // buildPrintJobInfo later replaces these attributes with ones built from the page's
        // choices.
        printAttributes =
            new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(capabilities.getResolutions().get(0))
                    .build();
        // Loaded only after the fields above are set, because the bridge methods read printerInfo,
        // copies and colorMode; and only on the first resume, so a later one keeps the page's edits.
        if (webView.getUrl() == null) {
            webView.loadUrl("file:///android_asset/www/more_options.html");
        }
        webView.setLongClickable(false);
    	}
    
    public class JavaScriptInterface {
    		
    		Context context;
    		
        JavaScriptInterface(Context c) {
            context = c;
        }
        
        /* reciveDataFromHtml()
         * 
         * Here the values from the HTML page are received,
         * saved in the preferences as the last edited printing
         * options for a specific MFP, and returned to the
         * print dialog as the resulting print job
         */

        @JavascriptInterface
        public String reciveDataFromHtml(final String dataFromHtml) {
        		// Send the information to the preference
        		SharedPreferences activityPreferences =
                		getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        		// Only one set of options is kept: saving for a different printer replaces the
        		// previous printer's options and id.
        		SharedPreferences.Editor editor = activityPreferences.edit();
        		editor.putString("more_options", dataFromHtml);
        		editor.putString(LAST_USED_MFP_KEY, printerInfo.getId().getLocalId());
        		// commit writes synchronously, so the values are stored before the result is
        		// posted.
        		editor.commit();

        		// setResult and finish are posted to the main thread because this method is called
        		// on the WebView bridge thread.
        		handler.post(new Runnable() {
				public void run() {
				
	            Intent intent = new Intent();
	            // If the JSON cannot be read, buildPrintJobInfo gives null and the result carries
	            // a null job extra.
	            intent.putExtra("android.intent.extra.print.PRINT_JOB_INFO", buildPrintJobInfo(dataFromHtml));
	            setResult(RESULT_OK, intent);
	            finish();
				}
        		});
            // The page gets an empty string back; the real result leaves through the activity
            // result.
            return "";
        }
        
        
        @JavascriptInterface
        public String dataToHtml() {
        		String strJson = null;
        		SharedPreferences activityPreferences =
                		getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
            String lastUsedMfp =
            		activityPreferences.getString(LAST_USED_MFP_KEY, null);
            // The printer's local id, compared below with the id saved with the last options.
            String mfpId = printerInfo.getId().getLocalId();

            // setting the default options
        		strJson = "{\n" +
        				"\"inputTray\" : \"KMPF_VID_PRINT_FEED_TRAY_AUTO\",\n" +
        				"\"selectColor\" : \"KMPF_VID_PRINT_COLOR_CHOICE_COLOR\",\n" +
        				"\"staple\" : \"KMPF_VID_PRINT_STAPLE_OFF\",\n" +
        				"\"print\" : \"KMPF_VID_PRINT_KIND_SIMPLEX\",\n" +
        				"\"copies\" : \"1\",\n" +
        				"\"Punch\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n" +
        				"\"printRange\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n" +
        				"\"printRangeStart\" : \"1\",\n" +
        				"\"printRangeEnd\" : \"1\",\n" +
        				"\"userAuthentication\" : \"KMPF_VID_PRINT_PUNCH_AUTO\",\n" +
        				"\"userAuthentication_username\" : \"\",\n" +
        				"\"userAuthentication_password\" : \"\",\n" +
        				"\"accountAuthentication\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n" +
        				"\"accountAuthentication_username\" : \"\",\n" +
        				"\"accountAuthentication_password\" : \"\",\n" +
        				"\"Collate\" : \"KMPF_VID_PRINT_PUNCH_AUTO\",\n" +
        				"\"Offset\" : \"KMPF_VID_PRINT_PUNCH_OFF\"\n" +
        				"}";
       

            // Use the saved options when they belong to this MFP
            if (!TextUtils.isEmpty(lastUsedMfp) && lastUsedMfp.equals(mfpId)) {
            	String settingsJson = activityPreferences.getString(
            		"more_options", null);

            		// If the id matches but nothing is saved under more_options, the defaults
            		// above stay in use.
            		if (settingsJson != null) {
            			strJson = settingsJson;
            		}

            		JSONObject json;
            		try {
            			json = new JSONObject(strJson);
            			json.remove("copies");
							json.put("copies", copies);
							json.remove("selectColor");
            			if (colorMode == PrintAttributes.COLOR_MODE_COLOR) {
            				json.put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_COLOR");
            			} else {
            				json.put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE");
            			}
            			strJson = json.toString();						
						} catch (JSONException e) {
						}
            	}           

            // Apply the copies and color mode of the current print job
            JSONObject json;
            // Runs on every path, so the current job's copies and color always win. For example,
            // saved options with copies 3 and grayscale, read for a job of 2 color copies, give
            // copies 2 and the COLOR choice. copies is stored as a JSON number, replacing the
            // default string "1".
            try {
    			json = new JSONObject(strJson);
    			json.remove("copies");
				json.put("copies", copies);
				json.remove("selectColor");
    			if (colorMode == PrintAttributes.COLOR_MODE_COLOR) {
    				json.put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_COLOR");
    			} else {
    				json.put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE");
    			}
    			strJson = json.toString();						
			} catch (JSONException e) {
			}


        	    // If parsing failed, strJson is the unchanged default or saved text.
        	    return strJson;
        }
        

        @JavascriptInterface
        public String printerNameToHtml() {
            // Removes the KMMPPrintService_ prefix that PrinterDiscovery puts before an address
            // when it builds local ids, leaving that address as the shown name.
            String printerName = printerInfo.getId().getLocalId();
            printerName = printerName.replace("KMMPPrintService_", "");
            return printerName;
        }
        
        @JavascriptInterface
        public String getStringFromAsset(String item) {
            // Looks the item up through ResourceStrings, using the activity as the context.
            return ResourceStrings.getLocalizedString(context, item);
        }
        
        @JavascriptInterface
        public void showToast(String toast){
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

	}

    /**
     * Returns null when data is not valid JSON or lacks any key read below, since getInt and
     * getString throw and the catch leaves editedJobInfo null.
     */
    public PrintJobInfo buildPrintJobInfo(String data) {
    		
    		JSONObject jo = null;
        PrintJobInfo editedJobInfo = null;
		try {
			jo = new JSONObject(data);
			
        // This local copies hides the static field of the same name; getInt also accepts a numeric
        // string such as "2".
        int copies = jo.getInt("copies");
        String color = jo.getString("selectColor");
        String userAuthentication = jo.getString("userAuthentication");
        String accountAuthentication = jo.getString("accountAuthentication");         
        String print = jo.getString("print");
        String inputTray = jo.getString("inputTray");
        String printRange = jo.getString("printRange");
        String startPageRange = jo.getString("printRangeStart");
        String endPageRange = jo.getString("printRangeEnd");
        String collate = jo.getString("Collate");
        String offset = jo.getString("Offset");
        String staple = jo.getString("staple");
        String punch = jo.getString("Punch");

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Only the exact COLOR choice gives color; any other value, including the GRAYSCALE
        // choice, gives monochrome.
        if(color.equals("KMPF_VID_PRINT_COLOR_CHOICE_COLOR")){
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        } else {
        		builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }
        // Media size is fixed to A4 whatever the page chose.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        builder.setResolution(capabilities.getResolutions().get(0));
        printAttributes = builder.build();
        // Starting from the incoming job keeps its other fields; only the attributes, the copies
        // and the advanced option change.
        PrintJobInfo.Builder jobInfoBuilder = new PrintJobInfo.Builder(printJobInfo);
        jobInfoBuilder.setAttributes(printAttributes);
        jobInfoBuilder.setCopies(copies);
        
        // The other values read above change nothing here; they reach the job only inside this
        // full JSON text.
        jobInfoBuilder.putAdvancedOption(FIRST_ADVANCED_OPTION_EXTRA, data);
        
        editedJobInfo = jobInfoBuilder.build();
        
		} catch (JSONException e) {
		}
		
		return editedJobInfo;

    }

    @Override
    public void onBackPressed() {
    			// Back does not finish the activity itself; it calls the page's done() function
    			// instead.
    			webView.loadUrl("javascript:done();");
    }
}
