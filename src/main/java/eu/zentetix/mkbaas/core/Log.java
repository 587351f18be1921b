package eu.zentetix.mkbaas.core;

/**
 * SDK logger: writes to android.util.Log under {@link MKAppInstance#LOG_TAG} when the level set
 * with {@link MKAppInstance#setLogLevel(MKLogLevel)} allows it. A null message is logged as "null".
 */
public class Log {

    /**
     * Levels in increasing verbosity; each one also lets through the messages of the levels
     * before it.
     */
    public enum MKLogLevel {
        NONE,
        ERROR,
        WARNING,
        INFO
    }

    public static void i(String message) {
        if (isEnabled(MKLogLevel.INFO))
            android.util.Log.i(MKAppInstance.LOG_TAG, String.valueOf(message));
    }

    public static void w(String message) {
        if (isEnabled(MKLogLevel.WARNING))
            android.util.Log.w(MKAppInstance.LOG_TAG, String.valueOf(message));
    }

    public static void e(String message) {
        if (isEnabled(MKLogLevel.ERROR))
            android.util.Log.e(MKAppInstance.LOG_TAG, String.valueOf(message));
    }

    private static boolean isEnabled(MKLogLevel level) {
        MKLogLevel current = MKAppInstance.sharedInstance().getLogLevel();
        return current != null && current.compareTo(level) >= 0;
    }
}
