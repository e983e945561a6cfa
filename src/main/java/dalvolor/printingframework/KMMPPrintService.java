/*
 * A print service that routes each queued job by its printer's local id. A printer with cached
 * device info goes straight to a PrintJobController. One known only from discovery first has its
 * info fetched by DeviceInitializer, which caches it and then prints. Otherwise, when the upload
 * server setting is on and its serverAddress matches the id, a PrintJobHandler uploads the job.
 * Controllers and handlers in flight are kept in lists, so cancel requests can find them and their
 * finish callbacks remove them. The service and its discovery session are registered with
 * ServiceRegistry.
 */
package dalvolor.printingframework;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KMMPPrintService extends PrintService {

  private static final int DEFAULT_BUFFER_SIZE = 10240;

  public static String TAG = "KMMPPrintService";

  public static final String ID_PREFIX = "KMMPPrintService_";

  private static String IDS_ERR_PRINT_FAILED_KEY = "IDS_ERR_PRINT_FAILED";

  /**
   * Static, so device info fetched once survives new service instances in the same process;
   * entries are only added, never removed.
   */
  private static ArrayList<PrinterEntry> mMfpDevicesWithDeviceInfo = new ArrayList<>();

  /**
   * Printers without fetched device info. Filled through addMfpDevices, which keeps only one of
   * any equal entries.
   */
  public ArrayList<PrinterEntry> mMfpDevices = new ArrayList<>();

  String community = "public";

  /**
   * Controllers for jobs in progress; removed by their finish callback or by a successful cancel.
   */
  private ArrayList<PrintJobController> mRunningJobs = new ArrayList<>();

  private ArrayList<PrintJobHandler> mRunningUploadJobs = new ArrayList<>();

  public PrintJob mPrintJob = null;
  private ParcelFileDescriptor mParcelFileDescriptor = null;

  @Override protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
    Log.d(TAG, " called onCreatePrinterDiscoverySession ");
    PrinterDiscovery session = new PrinterDiscovery(this);
    // Each new session replaces the one the registry held before.
    ServiceRegistry.getInstance().setDiscoverySession(session);
    return session;
  }

  @Override protected void onConnected() {
    super.onConnected();
    ServiceRegistry.getInstance().setPrintService(this);
  }

  /**
   * Searches the controller list first, then the upload list. printJob.cancel() runs in every
   * branch, even when the sender refuses to cancel. A sender is removed from its list only when
   * its own cancel returns true.
   */
  @Override protected void onRequestCancelPrintJob(PrintJob printJob) {
    Log.d(TAG, " called onRequestCancelPrintJob ");
    boolean result = false;
    PrintJobController controller = searchRunningJobList(printJob);
    if (controller != null) {
      if (controller.cancel()) {
        mRunningJobs.remove(controller);
      }
      result = printJob.cancel();
    } else {
      PrintJobHandler printJobHandler = searchRunningUploadJobList(printJob);
      if (printJobHandler != null && printJobHandler.cancel()) {
        mRunningUploadJobs.remove(printJobHandler);
        result = printJob.cancel();
      }else{
        result = printJob.cancel();
      }
    }
    Log.d(TAG," Is cancelled : "+result);
  }
  /**
   * Compares each printerName with the job's printer local id and returns the first match, or null
   * when none matches.
   */
  private PrinterEntry searchMfpDeviceWithDeviceInfoList(PrintJob printJob) {
    PrinterEntry mfp = null;
    Iterator<PrinterEntry> iterator = mMfpDevicesWithDeviceInfo.iterator();
    while (iterator.hasNext()) {
      PrinterEntry mfpFind = iterator.next();
      if (mfpFind.printerName.equals(printJob.getInfo().getPrinterId().getLocalId())) {
        mfp = mfpFind;
        break;
      }
    }
    return mfp;
  }
  /**
   * The same match over mMfpDevices; it is consulted only when the cached list has no entry.
   */
  private PrinterEntry searchMfpDeviceWithoutDeviceInfoList(PrintJob printJob) {
    PrinterEntry mfp = null;
    Iterator<PrinterEntry> iterator = mMfpDevices.iterator();
    while (iterator.hasNext()) {
      PrinterEntry mfpFind = iterator.next();
      if (mfpFind.printerName.equals(printJob.getInfo().getPrinterId().getLocalId())) {
        mfp = mfpFind;
        break;
      }
    }
    return mfp;
  }
  @Override protected void onPrintJobQueued(final PrintJob printJob) {
    // The job is started before the lookup, so every failure path below fails a job that is
    // already started.
    printJob.start();
    // mPrintJob and mParcelFileDescriptor hold the most recently queued job. The device info
    // callback below runs later, so it reads the parameter, not the field.
    mPrintJob = printJob;
    mParcelFileDescriptor = mPrintJob.getDocument().getData();
    PrinterEntry mfp = searchMfpDeviceWithDeviceInfoList(printJob);
    if (mfp == null) {
      mfp = searchMfpDeviceWithoutDeviceInfoList(printJob);
      if (mfp != null) {
        DeviceInitializer deviceInitializer = new DeviceInitializer(this, mfp, community, new DeviceInitializer.ResultCallback() {
          @Override public void onResult(String deviceInfo) {
            // Error code 0 means the query succeeded. The new entry is cached so later jobs for
            // this printer go straight to excecuteKMPrintJob; info it cannot read fails the job.
            PrinterEntry mfpDevice = ResourceStrings.getErrorCode(deviceInfo) == ResultCode.RESULT_SUCCESS ? createMfpDevice(deviceInfo) : null;
            if (mfpDevice != null) {
              mMfpDevicesWithDeviceInfo.add(mfpDevice);
              excecuteKMPrintJob(mfpDevice, printJob);
            } else {
              String error = ResourceStrings.getLocalizedString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
              setPrintJobFailed(printJob, error);
            }
          }
        });
        // The outcome arrives only through the callback above; this method returns before then.
        deviceInitializer.initialize();
      }else{
        // Neither list knows the printer, so only the upload server's id can match; any other id
        // fails the job. Settings that are not JSON or lack serverAddress fail it in the catch below.
        boolean useParagon =
            com.dalvolor.paragonserver.paragonserver.ParagonStore.getUseParagon(getApplicationContext());
        if(useParagon){
          try{
            String jsonParagonInfo = com.dalvolor.paragonserver.paragonserver.ParagonStore.getParagonInformation(
                getApplicationContext());
            JSONObject json = new JSONObject(jsonParagonInfo);
            // The server's id is ID_PREFIX plus serverAddress. For example, serverAddress "srv"
            // must equal the local id "KMMPPrintService_srv".
            String serverAddress=KMMPPrintService.ID_PREFIX+json.getString("serverAddress");

            if(serverAddress.equals(printJob.getInfo().getPrinterId().getLocalId())){
              PrintJobHandler printJobHandler =
                  new PrintJobHandler(getApplicationContext(), json, mPrintJob, new PrintJobHandler.OnUploadFinished() {
                    @Override public void onFinished(PrintJobHandler job) {
                      mRunningUploadJobs.remove(job);
                    }
                  });
              // Tracked before sending, so a cancel request that arrives during the upload can
              // find it.
              mRunningUploadJobs.add(printJobHandler);
              printJobHandler.sendPrintJob();
            }else{
              String error = ResourceStrings.getLocalizedString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
              setPrintJobFailed(mPrintJob, error);
            }
          }catch(Exception e){
            String error = ResourceStrings.getLocalizedString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
            setPrintJobFailed(mPrintJob, error);
          }
        }else{
          String error = ResourceStrings.getLocalizedString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
          setPrintJobFailed(mPrintJob, error);
        }
      }
    } else {
      excecuteKMPrintJob(mfp, printJob);
    }
  }

  /**
   * Registers the controller before starting it, so a cancel can find it right away; its finish
   * callback removes it.
   */
  public void excecuteKMPrintJob(PrinterEntry mfp, PrintJob printJob) {
    PrintJobController printJobController =
        new PrintJobController(getApplicationContext(), mfp, printJob, new PrintJobController.JobListener() {
          @Override public void onFinished(PrintJobController job) {
            mRunningJobs.remove(job);
          }
        });
    mRunningJobs.add(printJobController);
    printJobController.initializeMfp();
  }

  /**
   * Expects JSON whose DeviceInfo object holds MibInfo, MfpInfo and DeviceCapability as strings,
   * with MibInfo itself JSON text holding ipAddr. The printer name becomes ID_PREFIX plus ipAddr,
   * the same form the job lookups compare against. Any JSON error is logged and yields null.
   */
  public PrinterEntry createMfpDevice(String deviceInfo) {
    PrinterEntry mfp = null;
    try {
      JSONObject json = new JSONObject(deviceInfo).getJSONObject("DeviceInfo");
      String mibInfo = json.getString("MibInfo");
      String mfpInfo = json.getString("MfpInfo");
      String deviceCapability = json.getString("DeviceCapability");
      String printerName = ID_PREFIX + new JSONObject(mibInfo).getString("ipAddr");
      mfp = new PrinterEntry(mibInfo, mfpInfo, deviceCapability, printerName);
    } catch (JSONException e) {
      Log.d(TAG, "Device Info in Session Discovery: " + e.getMessage() + ":" + deviceInfo);
    }
    return mfp;
  }

  /**
   * Fails the job through a handler on the main looper, because PrintJob methods belong on the
   * main thread. Any exception from fail is swallowed. A null job is only logged.
   */
  private void setPrintJobFailed(final PrintJob printJob, final String error) {
    if (printJob != null) {
      Handler handler = new Handler(getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          try {
            printJob.fail(error);
          } catch (Exception e) {
          }
        }
      });
    }else{
      LogUtil.error(TAG,"printJob is null at setPrintJobFailed");
    }
  }

  /**
   * Matches with PrintJob.equals and returns the first controller whose job matches, or null.
   */
  private PrintJobController searchRunningJobList(PrintJob printJob) {
    PrintJobController foundJob = null;
    if (mRunningJobs != null) {
      Iterator<PrintJobController> iterator = mRunningJobs.iterator();
      while (iterator.hasNext()) {
        PrintJobController job = iterator.next();
        PrintJob runningJob = job.getPrintJob();
        if (runningJob != null) {
          if (runningJob.equals(printJob)) {
            foundJob = job;
            break;
          }
        }else{
          LogUtil.error(TAG,"runningJob is null at searchRunningJobList");
        }
      }
    }else{
      LogUtil.error(TAG,"mKMPrintJobs is null at searchRunningJobList");
    }
    return foundJob;
  }

  /**
   * Removes an existing equal entry before appending, so the newest object is kept. Entries added
   * through this method are never duplicated.
   */
  public void addMfpDevices(PrinterEntry mfpDevice){
    if (mfpDevice != null) {
      if(mMfpDevices != null) {
        PrinterEntry sameDevice = null;
        Iterator<PrinterEntry> iterator = mMfpDevices.iterator();
        while (iterator.hasNext()) {
          PrinterEntry active = iterator.next();
          if (active.equals(mfpDevice)) {
            sameDevice = active;
            break;
          }
        }
        if (sameDevice != null) {
          if (!mMfpDevices.remove(sameDevice)) {
            LogUtil.error(TAG, "remove failed at addMfpDevices");
          }
        }
        mMfpDevices.add(mfpDevice);
      }else{
        LogUtil.error(TAG,"mMfpDevices is null at addMfpDevices");
      }
    }else{
      LogUtil.error(TAG,"mfpDevices is null at addMfpDevices");
    }
  }

  /**
   * Walks from the last index down, so if a cancel removes its own entry through the finish
   * callback, each remaining controller is still visited.
   */
  @Override public void onDisconnected() {
    if (mRunningJobs != null) {
      for (int i = mRunningJobs.size() - 1; i >= 0; i--) {
        PrintJobController job = mRunningJobs.get(i);
        job.cancel();
      }
    }
    super.onDisconnected();
    ServiceRegistry.getInstance().setPrintService(this);
  }

  /**
   * The same search as searchRunningJobList, over the upload handlers.
   */
  private PrintJobHandler searchRunningUploadJobList(PrintJob printJob) {
    PrintJobHandler foundJob = null;
    if (mRunningUploadJobs != null) {
      Iterator<PrintJobHandler> iterator = mRunningUploadJobs.iterator();
      while (iterator.hasNext()) {
        PrintJobHandler job = iterator.next();
        PrintJob runningJob = job.getPrintJob();
        if (runningJob != null) {
          if (runningJob.equals(printJob)) {
            foundJob = job;
            break;
          }
        }else{
          LogUtil.error(TAG,"runningJob is null at searchRunningJobList");
        }
      }
    }else{
      LogUtil.error(TAG,"mKMPrintJobs is null at searchRunningJobList");
    }
    return foundJob;
  }
}
