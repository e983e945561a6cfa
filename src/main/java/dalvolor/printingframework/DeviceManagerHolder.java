/*
 * Holds one static DeviceManager that callers fetch through getDeviceManager, so every caller in
 * the process gets the same object.
 */
package dalvolor.printingframework;

import com.dalvolor.mfp.DeviceManager;

public class DeviceManagerHolder {

    private static DeviceManager deviceManagerInstance;

    public static DeviceManager getDeviceManager()
    {
        // Lazily creates the single shared device manager.
        if (deviceManagerInstance == null) { deviceManagerInstance = new DeviceManager(); }
        return deviceManagerInstance;
    }
}
