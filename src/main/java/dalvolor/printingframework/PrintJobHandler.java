/*
 * Takes an Android print job, copies its PDF data into a timestamped folder under the app's
 * external files path, and passes that file with the user's settings to ParagonStore.uploadFile.
 * sendPrintJob reads the document on the main looper, then a worker thread runs createPrintFile
 * (which calls writePrintData) and the upload. The upload outcome ends in completePrintJob or
 * failPrintJob, each deleting the temp file, posting complete or fail to the main looper, and then
 * calling postFinished to notify the listener. cancel sets a volatile flag that the worker checks
 * after the file is written, and asks ParagonStore to stop its upload.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.dalvolor.paragonserver.paragonserver.ParagonStore;
import com.dalvolor.paragonserver.paragonserver.ServerResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobHandler {

    public static String logTag = "KMMPPrintService";
    /**
     * Resource key looked up through ResourceStrings for the message of every failure path.
     */
    private static String failedKey = "IDS_ERR_PRINT_FAILED";

    private ParcelFileDescriptor parcelDescriptor = null;
    private Context context = null;
    /**
     * Must hold string values for serverAddress, userName and password; a missing one throws
     * JSONException in the worker and the job is failed.
     */
    protected JSONObject settings = null;
    public PrintJob printJob = null;
    PrintJobInfo printJobInfo = null;
    private OnUploadFinished listener = null;
    /**
     * Written by cancel() on the caller's thread and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled = false;
    /**
     * Set by createPrintFile from the job label before the file is created; this unsanitized label
     * is what uploadFile receives.
     */
    private String fileLabel = null;
    /**
     * Set only after the PDF data was written, so null means no usable file exists and
     * deleteTempFile has nothing to remove.
     */
    private String filePath = null;

    public PrintJobHandler(Context context, JSONObject settings, PrintJob printJob,  OnUploadFinished listener)
    {
        this.context = context;
        this.settings = settings;
        this.printJob = printJob;
        this.listener = listener;
    }

    // Public Method
    public void sendPrintJob() {
        // The document is read on the context's main looper thread, as PrintJob requires. The file
        // copy and the upload then run on a thread of their own, so the upload does not block it.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                try {

                    // Get the document and its data
                    PrintDocument printDocument = printJob.getDocument();
                    // Kept in a field so writePrintData can read it on the worker thread;
                    // writePrintData also closes it.
                    parcelDescriptor = printDocument.getData();
                    printJobInfo = printJob.getInfo();

                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {

                                // ## Save PDF file to ext storage
                                File printFile = createPrintFile();

                                // A cancel that arrives while the file is written stops here,
                                // before the upload starts; a cancel during the upload is left to
                                // ParagonStore.cancelUpload.
                                if (cancelled) { return; }

                                // printFile is null only when context was null; filePath is null
                                // as well when createNewFile found an existing file, the copy
                                // failed or the file ended up empty.
                                if (filePath == null || printFile == null) {

                                    // File creation failed
                                    String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                                    failPrintJob(printJob, failMessage);

                                } else {

                                    try {

                                        // Figure out registry URL
                                        String registryAuthority = settings.getString("serverAddress");
                                        // The server address is used as the host; the scheme https
                                        // and port 8050 are fixed.
                                        String registryUrl = "https://" + registryAuthority + ":8050";
                                        String username = settings.getString("userName");
                                        String password = settings.getString("password");
                                        // Credentials are joined as username, colon, password, so
                                        // a username "u" with password "p" gives "u:p".
                                        String userCredentials = username + ":" + password;

                                        // Print job options
                                        PrintAttributes attributes = printJobInfo.getAttributes();
                                        // Any color mode other than monochrome counts as color,
                                        // and any duplex mode other than none, long edge or short
                                        // edge, counts as duplex.
                                        boolean useColor  = (attributes.getColorMode() != PrintAttributes.COLOR_MODE_MONOCHROME);
                                        boolean useDuplex = (attributes.getDuplexMode() != PrintAttributes.DUPLEX_MODE_NONE);

                                        ServerResponse response = ParagonStore.uploadFile(registryUrl, userCredentials, fileLabel, filePath, useColor, useDuplex);

                                        // Only an HTTP 200 status completes the job; any other
                                        // status and a null response fail it with the same
                                        // localized message.
                                        if (response != null) {
                                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

                                                completePrintJob(printJob);

                                            } else {

                                                String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                                                failPrintJob(printJob, failMessage);

                                            }
                                        } else {

                                            String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                                            failPrintJob(printJob, failMessage);

                                        }
                                    } catch (JSONException ex) {

                                        // Reached when one of the three settings keys is missing
                                        // or not readable as a string.
                                        String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                                        failPrintJob(printJob, failMessage);

                                    }
                                }
                            } catch (Exception e) {

                                // Any other exception on the worker thread also fails the job, so
                                // the listener is still notified.
                                String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                                failPrintJob(printJob, failMessage);

                            }
                        }
                    }).start();

                } catch (Exception e) {

                    // Covers exceptions while fetching the document, its data or the job info on
                    // the main looper; the worker thread is then never started.
                    String failMessage = ResourceStrings.getLocalizedString(context, failedKey);
                    failPrintJob(printJob, failMessage);

                }
            }
        });
    }

    /**
     * Deletes the temp file, posts printJob.fail to the main looper, then posts the listener's call.
     * The message is null when the string lookup failed.
     */
    private void failPrintJob(final PrintJob printJob, final String message) {

        // The file is removed before anything is posted, on the thread that called this method.
        deleteTempFile();

        // Fail print job
        if (printJob != null) {

            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    try { printJob.fail(message); } catch(Exception e) { LogUtil.error(logTag, "printJob is null at setPrintJobFailed"); }
                }
            });

        } else { LogUtil.error(logTag, "printJob is null at setPrintJobFailed"); }

        // The fail runnable and the listener runnable go to the same main looper queue, so the
        // listener runs after printJob.fail.
        postFinished();
    }

    /**
     * Same order as failPrintJob: temp file removed, complete posted, listener's call posted.
     * Exceptions from complete are swallowed.
     */
    private void completePrintJob(final PrintJob printJob) {

        deleteTempFile();

        // Complete print job
        if (printJob != null) {

            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    try { printJob.complete(); } catch(Exception e) { }
                }
            });

        } else { LogUtil.error(logTag, "printJob is null at setPrintJobSucceed"); }

        postFinished();
    }

    /**
     * Posts the listener's call to the main looper, where the service keeps its list of running jobs.
     * listener is not null-checked, so the constructor must be given one.
     */
    private void postFinished() {
        // A new Handler per call still targets the main looper, whose queue runs posts in order,
        // so this follows any complete or fail posted just before.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { listener.onFinished(PrintJobHandler.this); }
        });
    }

    /**
     * Does not end the job itself; the job still completes or fails through whichever path the
     * worker thread reaches. Always returns true.
     */
    public boolean cancel() {

        cancelled = true;
        ParagonStore.cancelUpload();

        return true;
    }

    public PrintJob getPrintJob() {
        return printJob;
    }

    private void deleteTempFile() {

        // Nothing to do when no file was fully written; a partly written file is already removed
        // inside createPrintFile.
        if (filePath == null) { return; }
        File file = new File(filePath);

        if (file.exists())
        {
            // The parent is the per-job timestamp folder from createPrintFile; it is removed only
            // after the file is gone, and File.delete succeeds on a folder only when it is empty.
            File folder = file.getParentFile();

            if (file.delete())
            {
                if (folder.exists())
                {
                    if (!folder.delete())
                    {
                        LogUtil.debug(logTag, "cant delete temp folder at deleteTempFile");
                    }
                }
            }
            else {
                LogUtil.error(logTag, "cant delete temp file at deleteTempFile");
            }
        }
    }

    private File createPrintFile()
    {
        File printFile = null;
        if (context != null)
        {
            // Builds the app-specific folder path on external storage from the package name.
            String root = Environment.getExternalStorageDirectory().toString();
            root += "/Android/data/"+ context.getPackageName() +"/files/";

            // kk gives hours 1 to 24, so a job at 14:05:09 gets a folder name ending in 14-05-09;
            // two jobs started in the same second share that folder.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk-mm-ss");
            // The job label is sent unchanged; in the file name its path separators become '_'.
            String documentName = "KMMPPrintService_" + printJobInfo.getLabel();

            // One folder per second of the job start time; it is created if missing and checked
            // again below in case mkdirs failed.
            String folderName = root + sdf.format(new Date());
            File dir = new File(folderName);

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    LogUtil.error(logTag, "mkdirs failed at createPrintFile");
                }
            }

            if (dir.exists())
            {
                fileLabel = documentName;
                // With job label "a/b" the file becomes KMMPPrintService_a_b.pdf while fileLabel
                // stays KMMPPrintService_a/b.
                printFile = new File(folderName, documentName.replace(File.separatorChar, '_') + ".pdf");
                boolean fileCreated = false;

                try {
                    // Create the file...
                    fileCreated = printFile.createNewFile();
                    if (fileCreated)
                    {
                        // Write data to the file...
                        boolean dataWritten = writePrintData(printFile);
                        if (dataWritten)
                        {
                            // Remember the path of the written file
                            filePath = printFile.getAbsolutePath();
                        } else {
                            LogUtil.error(logTag, "writePrintData failed at createPrintFile");
                            // On a failed write both the file and its folder are removed and
                            // filePath stays null.
                            if (!printFile.delete()) {
                                LogUtil.error(logTag, "file delete failed at createPrintFile");
                            }
                            if (!dir.delete()) {
                                LogUtil.error(logTag, "folder delete failed at createPrintFile");
                            }
                        }
                    } else {
                        LogUtil.error(logTag, (documentName+ "is already exists at createPrintFile"));
                    }
                } catch (IOException e) {
                    // An IOException here also leaves filePath null, which the caller treats as
                    // failure.
                    e.printStackTrace();
                }
            }

        } else {
            LogUtil.error(logTag, "mContext is null at createPrintFile");
        }

        // May return a non-null File even when nothing was written, so callers must check filePath
        // too.
        return printFile;
    }

    private boolean writePrintData(File printFile)
    {
        boolean dataWritten = false;
        if (printFile != null)
        {
            if (parcelDescriptor != null)
            {
                FileInputStream fInput = null;
                FileOutputStream fOutput = null;
                try
                {
                    fOutput = new FileOutputStream(printFile);
                    fInput = new FileInputStream(parcelDescriptor.getFileDescriptor());
                    byte[] localData;
                    try {
                        // Starts with a 10240-byte buffer; each OutOfMemoryError halves it, 10240
                        // to 5120 to 2560, until an allocation succeeds.
                        int maxSizeAvailable = 10 * 1024;
                        int bufferSize = maxSizeAvailable;
                        localData = null;
                        // Halve the buffer size until the allocation succeeds
                        while (localData == null) {
                            try {
                                localData = new byte[bufferSize];
                            } catch (OutOfMemoryError e) {
                                bufferSize = bufferSize / 2;
                            }
                        }

                        int n = -1;
                        // Copies chunks until read returns -1 at end of stream, writing only the n
                        // bytes actually read each time.
                        while ((n = fInput.read(localData)) != -1) {
                            fOutput.write(localData, 0, n);
                        }
                        dataWritten = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (fOutput != null)
                    {
                        try { fOutput.close(); } catch (Exception e1) { e1.printStackTrace(); }
                    }
                    if (fInput != null)
                    {
                        try { fInput.close(); } catch (Exception e) { e.printStackTrace(); }
                    }
                    // The descriptor is closed here whatever the outcome, so the document data can
                    // be copied only once per handler.
                    try { parcelDescriptor.close(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
            else {
                LogUtil.error(logTag,"mParcelFileDescriptor is null at writePrintData");
            }

            // Check if the file has any data written in it...
            if (printFile.length() <= 0) {
                dataWritten = false;
            }
        } else {
            LogUtil.error(logTag, "printFile is null at writePrintData");
        }

        return dataWritten;
    }

    /**
     * Called once per handler, on the main looper, after the job was completed or failed.
     */
    public interface OnUploadFinished { void onFinished(PrintJobHandler handler); }
}
