/*
 * Runs one Android print-service job through the Mfp library. It first reads the job's document
 * and info on the main thread, then hands a JSON printer description to Mfp.initialize. When
 * onInitialize reports success, it copies the document to a temporary file and builds a JSON print
 * request with print parameters and authentication fields, which it sends with Mfp.print. The
 * onPrint result completes or fails the job, deletes the temporary file and notifies the
 * JobListener. Calls must come in the order constructor, initializeMfp, then the Mfp callbacks;
 * the shared cancelled flag and jobKey let cancel stop or target that sequence.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.util.Log;

import com.dalvolor.mfp.Mfp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the callback of its own Mfp instance, so every Mfp result for this job comes
 * back here. Only the initialize and print callbacks move the job forward; the others only log or
 * do nothing.
 */
public class PrintJobController implements Mfp.Callback {
    /**
     * Resource key resolved through ResourceStrings for every failure; all failure paths report
     * this same localized message.
     */
    private static String errorKey = "IDS_ERR_PRINT_FAILED";
    /**
     * Advanced string option of the PrintJob that holds a JSON object of custom settings;
     * buildPrintParams and applyAuthSettings both parse this same object.
     */
    public static String advancedOptionKey = "EXTRA_FIRST_ADVANCED_OPTION";
    public static String logTag = "KMMPPrintService";
    /**
     * Created lazily in initializeMfp; cancel forwards to it only once it exists.
     */
    Mfp mfp;
    /**
     * Filled by the constructor's main-thread task; writePrintData reads it once and closes it in
     * every path.
     */
    private ParcelFileDescriptor documentDescriptor = null;
    String publicUserId = "public";
    /**
     * Holds "cancelKey" until the print request is built, when it becomes the current millisecond
     * time and is sent with Mfp.print. Cancel forwards whatever value is current, so a cancel
     * before printing passes "cancelKey".
     */
    String jobKey = "cancelKey";
    private Context context = null;
    protected PrinterEntry deviceInfo = null;
    String jobName = null;
    public PrintJob printJob = null;
    /**
     * Also filled by the constructor's task; buildPrintParams reads copies and attributes from it
     * and createPrintFile reads the label.
     */
    PrintJobInfo printJobInfo = null;
    private JobListener listener = null;
    /**
     * Set by cancel and checked only just before initialize and just before print; once the
     * request is sent, the flag stops nothing in this class.
     */
    boolean cancelled = false;
    /**
     * fileName and filePath are set by buildPrintParams from the created temp file; deleteTempFile
     * relies on filePath, so nothing is deleted before parameters have been built.
     */
    private String fileName = null;
    private String filePath = null;

    /**
     * Called from completePrintJob and failPrintJob after the temp file is removed and the job's
     * completion or failure has been posted.
     */
    public interface JobListener{
        public void onFinished(PrintJobController controller);
    }

    /**
     * Stores the references and defers reading the document descriptor and job info to the main
     * looper, which is where this class calls every PrintJob method. Any exception there is
     * swallowed, leaving documentDescriptor or printJobInfo null; writePrintData then reports
     * failure.
     */
    public PrintJobController(Context context, PrinterEntry deviceInfo, final PrintJob printJob, JobListener listener) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.printJob = printJob;
        this.listener = listener;
        Handler handler = new Handler(this.context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Because onInitialize later posts its own work to the same main looper, this task
                // runs first, so both fields are set before buildPrintParams reads them.
                try {
                    PrintDocument document = printJob.getDocument();
                    documentDescriptor = document.getData();
                    printJobInfo = PrintJobController.this.printJob.getInfo();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Creates the Mfp object only once, then passes it the JSON from buildDeviceInfo with this
     * controller as callback; the result arrives in onInitialize.
     */
    public void initializeMfp() {

        if (mfp == null)
            mfp = new Mfp();

        // When the printer's stored strings cannot be parsed this is an empty string, and
        // initialize is still called with it.
        String deviceInfoString = buildDeviceInfo(deviceInfo);

        // A cancel that arrives before this point skips Mfp entirely; no callback then runs, so
        // neither the job nor the listener is finished by this class.
        if (cancelled)
            return;

        mfp.initialize(context, deviceInfoString, this);
    }

    /**
     * callback from initialize(), send print command if initialize complete
     */
    @Override
    public void onInitialize(String result) {
        Log.d(PrintJobController.logTag, "MFP onResultInitialize  " + result);
        // Any code other than success, including 999 from an unreadable result, fails the job with
        // the shared message.
        if (ResultCode.RESULT_SUCCESS == parseErrorCode(result)) {
            try {
                final JSONObject requestJson = new JSONObject();
                final JSONObject mfpPrintParam = new JSONObject();
                if (null != printJob) {

                    // Request building is posted to the main looper because it reads PrintJob
                    // options and printJobInfo there. The outer try has already returned by the
                    // time this runs, so failures inside must be caught in the task itself.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // buildPrintParams also creates the temp file and copies the
                                // document into it, so the data copy happens here on the main
                                // thread.
                                mfpPrintParam.put("KMPFMfpPrintParam", buildPrintParams());
                                requestJson.put("PrintParam", mfpPrintParam);

                                // Starts from a fresh parse of the stored mfpInfo string, so the
                                // auth values added below never change deviceInfo.mfpInfo itself.
                                JSONObject jsonObj = new JSONObject(deviceInfo.mfpInfo);
                                JSONObject mfpInfo;
                                mfpInfo = applyAuthSettings(jsonObj);

                                requestJson.put("MfpInfo", mfpInfo);

                                // Each request gets a new key. It is stored before the cancelled
                                // check, so any cancel from here on targets this exact value.
                                jobKey = String.valueOf(System.currentTimeMillis());
                                if (cancelled)
                                    return;
                                // The result comes back through onPrint.
                                mfp.print(requestJson.toString(), PrintJobController.this.jobKey);

                            } catch (Exception e) {
                                final String message = ResourceStrings.getLocalizedString(context, PrintJobController.errorKey);
                                failPrintJob(printJob, message);
                            }
                        }
                    });
                } else {
                    // Reached when the job reference is null; failPrintJob then only logs and
                    // notifies the listener.
                    final String message = ResourceStrings.getLocalizedString(context, PrintJobController.errorKey);
                    failPrintJob(printJob, message);
                }

            } catch (Exception e) {
                final String message = ResourceStrings.getLocalizedString(context, PrintJobController.errorKey);
                failPrintJob(printJob, message);
            }
        } else {
            final String message = ResourceStrings.getLocalizedString(context, PrintJobController.errorKey);
            failPrintJob(printJob, message);
        }
    }

    /**
     * Only logged; print menu lists do not affect the job.
     */
    @Override
    public void onGetPrintMenuList(String result) {
        Log.d(PrintJobController.logTag, result);
    }

    @Override
    public void onGetScanMenuList(String result) {
    }

    /**
     * Only logged; the auth settings used for printing come from the job's advanced option
     * instead.
     */
    @Override
    public void onGetAuthSetting(String result) {
        Log.d(PrintJobController.logTag, "onResultGetAuthSetting " + result);
    }

    /**
     * callback from print(), handle result of print command
     */
    @Override
    public void onPrint(String result) {
        Log.d(PrintJobController.logTag, "onResultPrint " + result);
        // Success completes the job; any other code, or a result without a readable errorCode,
        // fails it.
        if (ResultCode.RESULT_SUCCESS == parseErrorCode(result)) {

            completePrintJob(printJob);
        } else {
            final String message = ResourceStrings.getLocalizedString(context, PrintJobController.errorKey);
            failPrintJob(printJob, message);
        }

    }

    /**
     * The remaining Mfp callbacks belong to operations this controller never starts, so they do
     * nothing.
     */
    @Override
    public void onSaveDefaultSetting(String result) {
    }

    @Override
    public void onScan(String result) {
    }

    @Override
    public void onGetProhibitCombCheckResults(String result) {
    }

    @Override
    public void onLogin(String result) {
    }

    @Override
    public void onControlFavoriteSettingDb(String result) {
    }

    @Override
    public void onSaveAuthSetting(String result) {
    }

    @Override
    public void onSaveDisplayName(String result) {

    }

    /**
     * create device info json from the device's mib, mfp and capability info
     *
     * @return create result
     */
    public String buildDeviceInfo(PrinterEntry device) {

        // Stays empty when any of the three stored strings is not valid JSON or mfpInfo lacks
        // productName; the JSON error is only logged.
        String deviceInfoString = "";
        try {
            String mibInfoStr = device.deviceInfo;
            String mfpInfoStr = device.mfpInfo;
            String deviceCapabilityStr = device.deviceCapability;

            // Nests the three parsed objects under DeviceCapability, MfpInfo and MibInfo,
            // alongside the fixed id, current-device flag and display name.
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("DeviceCapability", new JSONObject(deviceCapabilityStr));
            deviceInfo.put("MfpInfo", new JSONObject(mfpInfoStr));
            deviceInfo.put("MibInfo", new JSONObject(mibInfoStr));
            deviceInfo.put("id", 2);
            deviceInfo.put("isCurrentDevice", true);
            // mfpInfo is parsed a second time only to read productName as the display name.
            JSONObject mfpinfo = new JSONObject(mfpInfoStr);
            deviceInfo.put("displayName", mfpinfo.getString("productName"));
            deviceInfoString = deviceInfo.toString();
        } catch (JSONException e) {
            Log.d(PrintJobController.logTag, "createDeviceInfoString : " + e.getMessage() + ":");
        }
        return deviceInfoString;
    }

    /**
     * set print job error and delete temp file
     */
    private void failPrintJob(final PrintJob printJob, final String errMsg) {
        // The temp file is removed first, on the calling thread, before the state change and
        // listener call.
        deleteTempFile();

        if (null != printJob) {
            // fail is posted to the main looper, so when this runs off the main thread, onFinished
            // below can run before the job shows as failed; exceptions from fail are ignored.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.fail(errMsg);
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            LogUtil.error(PrintJobController.logTag, "printJob is null at setPrintJobFailed");
        }
        // The listener is called even when printJob is null, so it must be non-null for every
        // controller.
        listener.onFinished(this);
    }

    /**
     * set print job succeed and delete temp file
     */
    private void completePrintJob(final PrintJob printJob) {
        // Same order as failPrintJob: delete the temp file, post complete to the main looper, then
        // notify the listener immediately.
        deleteTempFile();

        if (null != printJob) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.complete();
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            LogUtil.error(PrintJobController.logTag, "printJob is null at setPrintJobSucceed");
        }
        listener.onFinished(this);
    }

    /**
     * getting error code from json as parameter
     *
     * @return error code (999 if it cannot be read)
     */
    int parseErrorCode(String jsonStr) {
        // Stays 999 when jsonStr is null, is not JSON, or lacks an integer errorCode.
        int errorCode = 999;

        try {
            JSONObject json = new JSONObject(jsonStr);
            errorCode = json.getInt("errorCode");
        } catch (Exception e) {
        }

        return errorCode;
    }

    /**
     * Always marks the controller cancelled, but returns true only when an Mfp object exists,
     * after forwarding the current jobKey to it. A cancel before initializeMfp returns false and
     * relies on the flag alone.
     */
    public boolean cancel() {
        boolean canceled = false;
        cancelled = true;
        if (mfp != null) {
            canceled = true;
            mfp.cancelByKey(this.jobKey);
        }

        return canceled;
    }

    public PrintJob getPrintJob() {
        return this.printJob;
    }

    /**
     * create driver job id
     */
    private String  createDriverJobId(){
        // Null when context is null; otherwise a fixed prefix followed by the 14 hex digits from
        // createTimestampId, 20 characters in all.
        String id = null;
        if (null!= context ) {
            id = "ACDE48" + createTimestampId();
        } else {
            LogUtil.error(PrintJobController.logTag, "mContext is null at createDriverJobId");
        }

        return id;
    }

    /**
     * return the fields of the current UTC "MMddHHmmssSSSS" time as a hex string
     */
    private String  createTimestampId(){
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSSS");
        // UTC keeps the id independent of the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String nowString = dateFormat.format(now);
        // Each decimal field is reparsed as a number and written again in hex: month 12 becomes
        // "0c", minute 59 becomes "3b", and milliseconds 123, formatted as "0123", become "007b",
        // so the result is always 14 characters.
        int MM = Integer.valueOf(nowString.substring(0,2)).intValue();
        int dd = Integer.valueOf(nowString.substring(2,4)).intValue();
        int hh = Integer.valueOf(nowString.substring(4,6)).intValue();
        int mm = Integer.valueOf(nowString.substring(6,8)).intValue();
        int ss = Integer.valueOf(nowString.substring(8,10)).intValue();
        int SSSS = Integer.valueOf(nowString.substring(10,14)).intValue();

        return String.format("%02x%02x%02x%02x%02x%04x",MM , dd,hh,mm,ss,SSSS);
    }


    /**
     * delete temp file
     */
    private void deleteTempFile(){

        // Does nothing until buildPrintParams has recorded a path.
        if(null!= filePath){
            boolean delRet ;

            File delFile = new File(filePath);
            if(delFile.exists()){

                // The parent is the per-second timestamp directory that createPrintFile made for
                // this file.
                File parentDir = delFile.getParentFile();

                // delete file
                delRet = delFile.delete();
                if(delRet){
                    // delete parent directory
                    if(parentDir.exists()){
                        // Directory removal fails while another file is still in it, for example
                        // one from another job created in the same second; that is only logged at
                        // debug level.
                        delRet = parentDir.delete();
                        if (!delRet) {

                            LogUtil.debug(PrintJobController.logTag, "cant delete temp folder at deleteTempFile");
                        }
                    }
                } else {
                    LogUtil.error(PrintJobController.logTag, "cant delete temp file at deleteTempFile");
                }

            }

        }
    }

    /**
     * create print parameter json from print job info
     *
     * @return build result
     */
    private JSONObject buildPrintParams() {
        // On a JSONException the partly filled object is returned. Other exceptions, such as the
        // one a null temp file causes, escape this method and reach the caller's catch, which
        // fails the job.
        JSONObject printParam = null;

        try {
            // Null when the file cannot be created or written; getAbsolutePath below then throws.
            File tempFile = createPrintFile();

            printParam = new JSONObject();

            printParam.put("driverJobID", this.createDriverJobId());

            this.filePath = tempFile.getAbsolutePath();
            this.fileName = tempFile.getName();
            printParam.put("printFilePath", "" + filePath);
            printParam.put("printFileName", "" + fileName);

            JSONObject paramInteger = new JSONObject();
            paramInteger.put("paramInteger", printJobInfo.getCopies());
            paramInteger.put("isEnable", true);
            printParam.put("paramCirculation", paramInteger);

            // Defaults to 2 when there are no attributes; monochrome maps to 2, color to 1, and
            // any other mode value is passed through unchanged.
            int colorModeParam = 2;
            PrintAttributes attributes = printJobInfo.getAttributes();
            if (null != attributes) {
                int param = attributes.getColorMode();

                switch (param) {
                    case PrintAttributes.COLOR_MODE_MONOCHROME:
                        colorModeParam = 2;
                        break;
                    case PrintAttributes.COLOR_MODE_COLOR:
                        colorModeParam = 1;
                        break;
                    default:
                        colorModeParam = param;
                        break;
                }
            }

            // Duplex is mapped only on API 23 and later, where getDuplexMode exists; older devices
            // send neither paramPrintKind nor paramBinding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int duplex = attributes.getDuplexMode();

                // No duplex gives paramPrintKind 1; any duplex mode gives 2 and also adds
                // paramBinding.
                if (duplex == PrintAttributes.DUPLEX_MODE_NONE) {
                    paramInteger = new JSONObject();
                    paramInteger.put("paramInteger", 1);
                    paramInteger.put("isEnable", true);
                    printParam.put("paramPrintKind", paramInteger);
                } else {
                    paramInteger = new JSONObject();
                    paramInteger.put("paramInteger", 2);
                    paramInteger.put("isEnable", true);
                    printParam.put("paramPrintKind", paramInteger);
                    // Traced values: portrait with long edge gives binding 3, portrait with short
                    // edge gives 1, landscape or unknown size with long edge gives 1, and with
                    // short edge gives 3.
                    int bindingSizeParam = 1;
                    int bindingDirectionParam = 3;
                    PrintAttributes.MediaSize msize = attributes.getMediaSize();

                    if ((null != msize) && (true == msize.isPortrait())) {
                        bindingSizeParam = 3;
                        bindingDirectionParam = 1;
                    }

                    if (duplex != PrintAttributes.DUPLEX_MODE_SHORT_EDGE) {
                        paramInteger = new JSONObject();
                        paramInteger.put("paramInteger",
                                bindingSizeParam);
                        paramInteger.put("isEnable", true);
                        printParam.put("paramBinding", paramInteger);
                    } else {
                        paramInteger = new JSONObject();
                        paramInteger.put("paramInteger",
                                bindingDirectionParam);
                        paramInteger.put("isEnable", true);
                        printParam.put("paramBinding", paramInteger);
                    }
                }
            }

            // Color choice is always added, whether or not advanced options exist.
            paramInteger = new JSONObject();
            paramInteger.put("paramInteger", colorModeParam);
            paramInteger.put("isEnable", true);
            printParam.put("paramColorChoice", paramInteger);

            // if custom option is set, use it as advanced option
            if (printJob.hasAdvancedOption(PrintJobController.advancedOptionKey)) {
                String jsonStr = printJob
                        .getAdvancedStringOption(PrintJobController.advancedOptionKey);
                JSONObject json = new JSONObject(jsonStr);
                // user autentication
                if (json.getString("userAuthentication").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")) {
                    String username = json.getString("userAuthentication_username");
                    String password = json.getString("userAuthentication_password");
                }
                // account autentication
                if (json.get("accountAuthentication").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")) {
                    String username = json.getString("accountAuthentication_username");
                    String password = json.getString("accountAuthentication_password");
                }
                // inputTray
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")) {
                }
                // Feed tray defaults to 1; MANUAL gives 2, TRAY_1 to TRAY_5 give 3 to 7, LCT also
                // gives 7 and MP gives 8. The compared strings differ, so at most one assignment
                // applies.
                int feedTrayParam = 1;
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_MANUAL")) {
                    feedTrayParam = 2;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_1")) {
                    feedTrayParam = 3;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_2")) {
                    feedTrayParam = 4;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_3")) {
                    feedTrayParam = 5;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_4")) {
                    feedTrayParam = 6;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_5")) {
                    feedTrayParam = 7;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_LCT")) {
                    feedTrayParam = 7;
                }
                if (json.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_MP")) {
                    feedTrayParam = 8;
                }
                paramInteger = new JSONObject();
                paramInteger.put("paramInteger", feedTrayParam);
                paramInteger.put("isEnable", true);
                printParam.put("paramFeedTray", paramInteger);

                // staple
                if (json.get("staple").equals("KMPF_VID_PRINT_STAPLE_OFF")) {
                }
                if (json.get("staple").equals("KMPF_VID_PRINT_STAPLE_LEFT_CORNER")) {
                }
                if (json.get("staple").equals("KMPF_VID_PRINT_STAPLE_RIGHT_CORNER")) {
                }
                if (json.get("staple").equals("KMPF_VID_PRINT_STAPLE_TWO_POINT_LEFT")) {
                }
                if (json.get("staple").equals("KMPF_VID_PRINT_STAPLE_TWO_POINT_TOP")) {
                }
                // Print type is always 1, whatever the staple value is.
                int printType = 1;
                paramInteger = new JSONObject();
                paramInteger.put("paramInteger", printType);
                paramInteger.put("isEnable", true);
                printParam.put("paramPrintType", paramInteger);

                // Punch
                int paramPunch = 1;
                if (json.get("Punch").equals("KMPF_VID_PRINT_PUNCH_AUTO")) {
                    paramPunch = 1;
                } else if (json.get("Punch").equals("KMPF_VID_PRINT_PUNCH_OFF")) {
                    paramPunch = 0;
                }
                paramInteger = new JSONObject();
                paramInteger.put("paramInteger", paramPunch);
                paramInteger.put("isEnable", true);
                printParam.put("paramPunch", paramInteger);

                // printRange
                JSONObject pageSelect;
                boolean isAll;
                int startPage;
                int endPage;
                // A match selects all pages with a 1 to 1 range; otherwise the start and end are
                // read as integers and passed on unchecked, so 3 and 5 give isAll false, startPage
                // 3, endPage 5.
                if (json.get("printRange").equals("KMPF_VID_PRINT_PUNCH_OFF")) {
                    isAll = true;
                    startPage = 1;
                    endPage = 1;
                } else {
                    startPage = json.getInt("printRangeStart");
                    endPage = json.getInt("printRangeEnd");
                    isAll = false;
                }

                pageSelect = new JSONObject();
                pageSelect.put("isAll", isAll);
                pageSelect.put("isEnable", true);
                pageSelect.put("startPage", startPage);
                pageSelect.put("endPage", endPage);
                printParam.put("paramPageSelect", pageSelect);

                // Collate
                JSONObject paramBoolean;
                // True only on an exact string match; every other value, including a non-string
                // one, gives false.
                boolean paramSort = (json.get("Collate").equals("KMPF_VID_PRINT_PUNCH_AUTO"));
                paramBoolean = new JSONObject();
                paramBoolean.put("paramBoolean", paramSort);
                paramBoolean.put("isEnable", true);
                printParam.put("paramSort", paramBoolean);
                // offset
                boolean paramShift = (json.get("Offset").equals("KMPF_VID_PRINT_PUNCH_AUTO"));
                paramBoolean = new JSONObject();
                paramBoolean.put("paramBoolean", paramShift);
                paramBoolean.put("isEnable", true);
                printParam.put("paramShift", paramBoolean);
            }
        } catch (JSONException e) {
            return printParam;
        }

        return printParam;
    }

    /**
     * set user id, auth type and password to mfp info
     *
     * @param mfpInfo base device info
     * @return auth information set mfp info
     */
    public JSONObject applyAuthSettings(JSONObject mfpInfo) {
        // Changes the passed object in place and returns that same object, so after a
        // JSONException the caller still gets mfpInfo with whatever changes were already made.
        JSONObject retMfpInfo = mfpInfo;

        try {
            int authDevMode;
            boolean userAuth = false;
            boolean userIdNull = false;
            boolean acntAuth = false;
            boolean acntIdNull = false;

            // get auth mode from device capability
            JSONObject mfpsetting = new JSONObject(deviceInfo.deviceCapability);
            // deviceCapability must hold an integer userAuthMode; if it does not, nothing has been
            // changed yet and the input comes back as it was.
            authDevMode = mfpsetting.getInt("userAuthMode");

            // delete authDevMode from mfp info
            mfpInfo.remove("authDevMode");
            // This device value lasts only until one of the set helpers below replaces authDevMode
            // with 0 or 1; on success every path reaches one of them.
            mfpInfo.put("authDevMode", authDevMode);

            // get auth setting from job Info
            if (printJob.hasAdvancedOption(PrintJobController.advancedOptionKey)) {
                String userId = "";
                String password = "";
                String accountId = "";
                String accountPassword = "";
                String jsonStr = printJob
                        .getAdvancedStringOption(PrintJobController.advancedOptionKey);
                JSONObject json = new JSONObject(jsonStr);

                // Account settings are read only when user authentication matches; otherwise
                // acntAuth stays false.
                if (json.getString("userAuthentication").equals("KMPF_VID_PRINT_PUNCH_AUTO")) {
                    userAuth = true;
                    userId = json.getString("userAuthentication_username");
                    password = json.getString("userAuthentication_password");
                    // The user check looks at the id alone, while the account check needs both
                    // account id and password to be empty before the account counts as missing.
                    userIdNull = userId.equals("") ? true : false;
                    if (json.get("accountAuthentication").equals("KMPF_VID_PRINT_PUNCH_AUTO")) {
                        acntAuth = true;
                        accountId = json.getString("accountAuthentication_username");
                        accountPassword = json.getString("accountAuthentication_password");
                        acntIdNull = (accountId.equals("") && accountPassword.equals("")) ? true
                                : false;
                    }
                }

                //Do not need to authentication
                if (!userAuth) {
                    retMfpInfo = setPublicAuth(mfpInfo);
                }
                //User authentication ON && User ID Null && Account authentication OFF
                else if (userAuth && userIdNull && !acntAuth) {
                    retMfpInfo = setPublicAuth(mfpInfo);
                }
                //User authentication ON && User ID Null && Account authentication ON && Account ID Null
                else if (userAuth && userIdNull && acntAuth && acntIdNull) {
                    retMfpInfo = setPublicAuth(mfpInfo);
                }
                // User authentication ON && User ID not Null && Account authentication OFF
                else if (userAuth && !userIdNull && !acntAuth) {
                    retMfpInfo = setUserAuth(mfpInfo, userId, password);
                }
                // User authentication ON && User ID not Null && Account authentication ON && Account ID Null
                else if (userAuth && !userIdNull && acntAuth && acntIdNull) {
                    retMfpInfo = setUserAuth(mfpInfo, userId, password);
                }
                // User authentication ON && User ID Null && Account authentication ON && Account ID Not Null
                else if (userAuth && userIdNull && acntAuth && !acntIdNull) {
                    retMfpInfo = setAccountAuth(mfpInfo, accountId, accountPassword);
                }
                // User authentication ON && User ID not Null && Account authentication ON && Account ID Not Null
                else if (userAuth && !userIdNull && acntAuth && !acntIdNull) {
                    retMfpInfo = setUserAndAccountAuth(mfpInfo, userId, password, accountId, accountPassword);
                }
            } else {
                //if custom option is not set, use default value
                retMfpInfo = setPublicAuth(mfpInfo);
            }
        } catch (JSONException e) {
            return retMfpInfo;
        }

        return retMfpInfo;
    }

    /**
     * Sets authDevMode 0, userId "Public" and authType 1; any pass or account fields already in
     * mfpInfo are left as they were.
     */
    private JSONObject setPublicAuth(JSONObject mfpInfo) throws JSONException {

        mfpInfo.remove("authDevMode");
        mfpInfo.put("authDevMode", 0);
        mfpInfo.remove("userId");
        mfpInfo.put("userId", "Public");
        mfpInfo.remove("authType");
        mfpInfo.put("authType", 1);

        return mfpInfo;
    }

    /**
     * Sets authDevMode 1, authType 1 and the user credentials; account fields already present are
     * left unchanged.
     */
    private JSONObject setUserAuth(JSONObject mfpInfo, String userId, String password) throws JSONException{

        mfpInfo.remove("authDevMode");
        mfpInfo.put("authDevMode", 1);
        mfpInfo.remove("authType");
        mfpInfo.put("authType", 1);
        mfpInfo.remove("userId");
        mfpInfo.put("userId", userId);
        mfpInfo.remove("pass");
        mfpInfo.put("pass", password);

        return mfpInfo;
    }

    /**
     * Sets authDevMode 1 and authType 1 with the account credentials; userId is not touched.
     */
    private JSONObject setAccountAuth(JSONObject mfpInfo, String accountId, String accountPassword) throws JSONException {

        mfpInfo.remove("authDevMode");
        mfpInfo.put("authDevMode", 1);
        mfpInfo.remove("accountId");
        mfpInfo.put("accountId", accountId);
        mfpInfo.remove("accountPass");
        mfpInfo.put("accountPass", accountPassword);
        mfpInfo.remove("authType");
        mfpInfo.put("authType", 1);

        return mfpInfo;
    }

    /**
     * The only combination that sends authType 2, with both user and account credentials.
     */
    private JSONObject setUserAndAccountAuth(JSONObject mfpInfo, String userId, String password, String accountId, String accountPassword) throws JSONException {

        mfpInfo.remove("authDevMode");
        mfpInfo.put("authDevMode", 1);
        mfpInfo.remove("userId");
        mfpInfo.put("userId", userId);
        mfpInfo.remove("pass");
        mfpInfo.put("pass", password);
        mfpInfo.remove("accountId");
        mfpInfo.put("accountId", accountId);
        mfpInfo.remove("accountPass");
        mfpInfo.put("accountPass", accountPassword);
        mfpInfo.remove("authType");
        mfpInfo.put("authType", 2);

        return mfpInfo;
    }

    /**
     * create temp file.
     *
     * @return created file, or null when it could not be created and written
     */
    private File createPrintFile() {
        File printFile = null;
        if (context != null) {
            // Path layout: external storage, the app's Android/data files folder, a per-second
            // timestamp directory, then a file named with the current milliseconds and the job
            // label.
            String fileDirName = Environment.getExternalStorageDirectory() + "/Android/data/" +
                    context.getPackageName() + "/files/";
            // kk gives hours 01 to 24; jobs started in the same second share one directory.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd kk-mm-ss").format(new Date());
            // String.valueOf turns a null label into "null"; separators become underscores so the
            // label cannot add subdirectories.
            String label = String.valueOf(printJobInfo.getLabel())
                    .replace(File.separatorChar, '_').replace('/', '_');
            String jobName = String.valueOf(System.currentTimeMillis()) + "_" + label;

            String dirName = fileDirName + timeStamp;
            File newdir = new File(dirName);
            boolean mkdirRet;
            // A mkdirs failure is only logged; the existence check below decides whether to go on.
            if (!newdir.exists()) {
                mkdirRet = newdir.mkdirs();
                if (false == mkdirRet) {
                    LogUtil.error(PrintJobController.logTag, "mkdirs failed at createPrintFile");
                }
            }

            if (newdir.exists()) {
                String printFileName = dirName + File.separator + jobName;
                printFile = new File(printFileName);
                boolean createRet;
                try {
                    // createNewFile returns false when the name already exists, and the method
                    // then returns null.
                    createRet = printFile.createNewFile();
                    if (false == createRet) {
                        LogUtil.error(PrintJobController.logTag, jobName + "is already exists at createPrintFile");
                        printFile = null;
                    } else {
                        // On a write failure both the file and its timestamp directory are
                        // removed; the directory delete fails if other files remain in it.
                        createRet = writePrintData(printFile);
                        if (createRet) {
                            printFile.getAbsolutePath();
                        } else {
                            LogUtil.error(PrintJobController.logTag, "writePrintData failed at createPrintFile");
                            // delete created file
                            boolean delRet;
                            delRet = printFile.delete();
                            if (false == delRet) {
                                LogUtil.error(PrintJobController.logTag, "file delete failed at createPrintFile");
                            }
                            delRet = newdir.delete();
                            if (false == delRet) {
                                LogUtil.error(PrintJobController.logTag, "folder delete failed at createPrintFile");
                            }
                            printFile = null;
                        }
                    }
                } catch (IOException e) {
                    // An IOException also gives null but leaves the directory in place.
                    e.printStackTrace();
                    printFile = null;
                }
            }
        } else {
            LogUtil.error(PrintJobController.logTag, "mContext is null at createPrintFile");
        }
        return printFile;
    }

    /**
     * write print document data to temp file
     *
     * @param printFile created temp file
     * @return data write result
     */
    private boolean writePrintData(File printFile) {
        boolean ret = false;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        // The buffer starts at 10240 bytes and is halved on each OutOfMemoryError: 10240, 5120,
        // 2560 and so on.
        int bufferSize = 10240;
        byte[] buffer = null;

        if (printFile != null) {
            // Null when the constructor's main-thread task has not run or threw; the method then
            // writes nothing and returns false.
            if (documentDescriptor != null) {
                try {
                    fos = new FileOutputStream(printFile);
                    fis = new FileInputStream(documentDescriptor.getFileDescriptor());

                    // halve the buffer until it can be allocated
                    while (buffer == null) {
                        try {
                            buffer = new byte[bufferSize];
                        } catch (OutOfMemoryError e) {
                            buffer = null;
                            bufferSize = bufferSize / 2;
                        }
                    }

                    int readBytes;
                    // Copies until read returns -1 at the end of the document.
                    while ((readBytes = (fis.read(buffer))) != -1) {
                        fos.write(buffer, 0, readBytes);
                    }
                    ret = true;
                } catch (Exception e) {
                    ret = false;
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The descriptor is closed in every path, so one controller can copy its
                    // document only once.
                    try {
                        documentDescriptor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty copy counts as failure even without an exception; a zero-byte document
                // returns false, and createPrintFile then deletes the file.
                if (printFile.length() <= 0) {
                    ret = false;
                }
            } else {
                LogUtil.error(PrintJobController.logTag, "mParcelFileDescriptor is null at writePrintData");
            }
        } else {
            LogUtil.error(PrintJobController.logTag, "printFile is null at writePrintData");
        }

        return ret;
    }

}
