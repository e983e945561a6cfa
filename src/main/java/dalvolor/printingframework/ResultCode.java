/*
 * Integer result codes that device manager results are compared against, once
 * ResourceStrings.getErrorCode has extracted the code from the JSON.
 */
package dalvolor.printingframework;

/**
 * Result codes reported by the device manager
 */
public class ResultCode {

    /**
     * DeviceInitializer treats any code other than this one as failure.
     */
    public static int RESULT_SUCCESS = 0;

    public static int RESULT_WARNING = 2;

    public static int RESULT_FAILURE = -1;

    public static int RESULT_ERROR = -2;

    public static int RESULT_CANCELLED = -3;

    public static int RESULT_TIMEOUT = -4;

    public static int RESULT_UNREACHABLE = -5;

    public static int RESULT_PENDING = 6;

    public static int RESULT_DENIED = -7;

    public static int RESULT_INVALID = -9;

    public static int RESULT_UNKNOWN = -10;
}
