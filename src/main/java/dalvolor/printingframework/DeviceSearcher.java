package dalvolor.printingframework;

import android.content.Context;
import android.util.Log;

import com.dalvolor.mfp.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

// This class is used to search for printer devices.
public class DeviceSearcher implements DeviceManager.DeviceCallback {

    /**
     * A search for this address shares one key and id, so only one such search runs at a time.
     */
    public static String broadcastAddress = "255.255.255.255";
    public static String TAG = "KMMPPrintService";
    public static String globalCancelKey = "global_cancel_key";
    public static String defaultSearchId = "0";

    String searchAddress = "";
    Context context = null;
    DeviceManager deviceManager = null;
    String community = "public";
    PrinterEntry foundDevice = null;
    OnSearchResult listener = null;
    String searchKey;
    private String searchId;
    boolean cancelPending = false;

    // Refer to the device manager public methods for string literal arguments.
    public DeviceSearcher(Context context, String searchAddress, String community, OnSearchResult listener) {
        this.context = context;
        this.searchAddress = searchAddress;
        this.community = community;
        this.listener = listener;

        // if this is a broadcast search only permit one and allow cancelation
        if (broadcastAddress.equals(searchAddress)) {
            this.searchKey = globalCancelKey;
            this.searchId = defaultSearchId;
        }
        else {
            // Unique per searcher instance.
            this.searchKey = String.valueOf(this.hashCode());
            this.searchId = String.valueOf(this.hashCode());
        }
    }

    // Begin a device search.
    public void startSearch() {
        // Each searcher instance initializes the shared manager once, with itself as callback.
        if (null == deviceManager) {
            deviceManager = DeviceManagerHolder.getDeviceManager();
            deviceManager.initialize(context, this);
        }

        // While a broadcast search runs, a new one sets cancelPending and cancels it. The restart
        // happens in the result callbacks.
        if (globalCancelKey.equals(searchKey) && deviceManager.isSearching()) { cancelPending = true; deviceManager.cancel(globalCancelKey, searchId); }
        else { deviceManager.searchDevice(searchAddress, community, searchKey, searchId); }
    }

    // Returns the callback ID used for this search.
    @Override
    public String getCallbackId() { return searchId; }

    // Log initialization results.
    @Override
    public void onResultInitialize(String result) {
        Log.d(TAG, "Device Info on onResultInitialize: " + result);
    }

    // Get device information for each discovered printer.
    @Override
    public void onDetectSearchDevice(String result) {
        Log.d(TAG, "Device Info on onDetectSearchDevice: "+result);
        try { // Device information is JSON, so try to parse it.

            // Get the printer name to display in the print dialog.
            JSONObject obj = new JSONObject(result);
            // getString throws when ipAddr is missing, so such results are only logged.
            String printerName = "KMMPPrintService_" + obj.getString("ipAddr");

            // Create the entry.
            foundDevice = new PrinterEntry(result, "", "", printerName);
            if (listener != null) { listener.onDeviceFound(foundDevice); }

        } catch (JSONException e) {
            String message = e.getMessage();
            Log.d(TAG, "Device Info in Session Discovery: " + message + ":" + result);
        }
    }

    // Cancel the search, and drop a restart still pending from startSearch.
    public void cancelSearch() { cancelPending = false; deviceManager.cancel(searchKey, searchId); }

    // Unlink the listener.
    public void detachListener() { listener = null; }

    // Search finished: restart after a pending global cancel, otherwise report an error result.
    @Override
    public void onResultSearchDevice(String result) {

        Log.d(TAG, "onResultSearchDevice" + result);

        // After a pending broadcast cancel, search again with the same address, community, key and id,
        // then clear the flag.
        if (cancelPending) { deviceManager.searchDevice(searchAddress, community, searchKey, searchId); cancelPending = false; }
        else {

            try {

                JSONObject obj = new JSONObject(result);

                if (listener != null) {
                    int errorCode = obj.getInt("errorCode");
                    // Only a negative errorCode reports null. Zero or positive reports nothing,
                    // and a missing errorCode throws and is only printed.
                    if (errorCode < 0) {
                        // The search was unsuccessful. Give a null result to let the client know that it's finished searching with no result.
                        listener.onDeviceFound(null);
                    }
                }

            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    // Unused api
    @Override
    public void onResultRegisterDevice(String result) {}

    // Unused api
    @Override
    public void onResultUnregisterDevice(String result) {}

    // Log the cancellation; a restart after a pending broadcast cancel happens in onResultSearchDevice.
    @Override
    public void onResultCancel(String result) {

        Log.d(TAG, "onResultCancel" + result);
    }

    // Unused api
    @Override
    public void onResultUpdateDeviceInfo(String result) {}

    // Unused api
    @Override
    public void onResultUpdateDeviceStatus(String result) {}

    // Unused api
    @Override
    public void onResultSaveCurrentDevice(String result) {}

    // Unused api
    @Override
    public void onResultGetAuthSetting(String result) {}

    // Receives found devices; null signals that the search ended without a result.
    public interface OnSearchResult { void onDeviceFound(PrinterEntry result); }
}
