/*
 * Fetches a shared DeviceManager, initializes it with a callback tied to this object's session id,
 * and on a successful initialize asks the manager to update the device info of the given
 * PrinterEntry using deviceKey and cancelKey. The outcome reaches ResultCallback as raw JSON. A
 * failed initialize or a failed status update is passed on directly, and an info update is passed
 * on whatever its error code. Construct the object, then call initialize; the other manager events
 * are ignored.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.util.Log;

import com.dalvolor.mfp.DeviceManager;

/**
 * Initializes the device manager and then updates the device info
 * of one device, reporting the result to the callback.
 */
public class DeviceInitializer {

    public static String TAG = "KMMPPrintService";
    String defaultName = "";
    Context context = null;
    DeviceManager deviceManager = null;

    String deviceKey = "";
    /**
     * Fixed key passed with every updateDeviceInfo request made by this class.
     */
    String cancelKey = "cancelKey";
    PrinterEntry device = null;
    ResultCallback callback;

    private String sessionId;

    public DeviceInitializer(Context context, PrinterEntry device, String deviceKey, ResultCallback callback) {
        this.context = context;
        this.device = device;
        this.deviceKey = deviceKey;
        this.callback = callback;
        // Derived from this object's identity hash, so two initializers normally get different
        // ids; the same string is returned by getCallbackId and passed to each updateDeviceInfo
        // call.
        this.sessionId = String.valueOf(this.hashCode());
    }

    public void initialize() {
        /**
         * 1. Initialize device manager
         */
        if (deviceManager == null) {
            // Fetched only once per instance; calling initialize again reuses the same manager.
            deviceManager = DeviceManagerHolder.getDeviceManager();
        }

        // Results come back through the callback methods below, not as a return value.
        deviceManager.initialize(context, new DeviceManager.DeviceCallback() {

            @Override
            public String getCallbackId() {
                return DeviceInitializer.this.sessionId;
            }

            @Override
            public void onResultInitialize(String json) {
                Log.d(TAG, " DeviceManager onResultInitialize:  " + json);
                int errorCode = ResourceStrings.getErrorCode(json);
                // The error code is parsed out of the JSON result; only RESULT_SUCCESS (0) moves
                // on to the info update.
                if (errorCode == ResultCode.RESULT_SUCCESS) {
                	deviceManager.updateDeviceInfo(device.deviceInfo, deviceKey, cancelKey, sessionId);
                } else {
                    callback.onResult(json);
                }
            }

            @Override
            public void onDetectSearchDevice(String json) {
            }

            @Override
            public void onResultSearchDevice(String json) {
            }

            @Override
            public void onResultRegisterDevice(String json) {
            }

            @Override
            public void onResultUnregisterDevice(String json) {
            }

            @Override
            public void onResultCancel(String json) {
            }

            @Override
            public void onResultUpdateDeviceInfo(String json) {
                Log.d(TAG, " onResultUpdateDeviceInfo:  " + json);

                int errorCode = ResourceStrings.getErrorCode(json);
                // Both branches hand over the same JSON, so the receiver has to read the error
                // code itself.
                if (errorCode == ResultCode.RESULT_SUCCESS) {
                    callback.onResult(json);
                } else {
                    callback.onResult(json);
                }
            }

            @Override
            public void onResultUpdateDeviceStatus(String json) {
                Log.d(TAG, " onResultUpdateDeviceStatus:  " + json);
                int errorCode = ResourceStrings.getErrorCode(json);
                if (errorCode == ResultCode.RESULT_SUCCESS) {
                	// A successful status update leads to the same info update as a successful
                	// initialize.
                	deviceManager.updateDeviceInfo(device.deviceInfo, deviceKey, cancelKey, sessionId);
                } else {
                    callback.onResult(json);
                }
            }

            @Override
            public void onResultSaveCurrentDevice(String json) {
            }

            @Override
            public void onResultGetAuthSetting(String json) {
            }

        });
    }

    /**
     * Receives the raw JSON of the step that ended the sequence.
     */
    public interface ResultCallback {
        void onResult(String json);
    }
}
