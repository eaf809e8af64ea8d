/*
 * Gives callers one shared helper that reports a device connection result through a callback;
 * doTest keeps the callback and reports success at once when the device is already connected
 * locally.
 */
package tw.rendalia.norsatra;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;

@SuppressWarnings("unused")
@Deprecated
public class DeviceConnectionHelper {

    private static final String TAG = "DeviceConnectionHelper";

    /**
     * Builds the instance on first call and returns that same one afterwards, so a timeout set
     * once stays for later tests.
     */
    public static DeviceConnectionHelper getHelper() {
        if (helper == null)
            helper = new DeviceConnectionHelper();
        return helper;
    }

    private static DeviceConnectionHelper helper;

    public interface ConnectionCallback {
        @MainThread
        void onSuccess();

        @MainThread
        void onFailure();
    }

    @NonNull
    private ConnectionCallback callback;

    private int timeoutMilliSecond = 10_000;
    private int cloudPollingMilliSecond = 1_000;
    private int pollingMilliSecond = 200;

    public void setTimeoutMilliSecond(int timeoutMilliSecond) {
        this.timeoutMilliSecond = timeoutMilliSecond;
    }

    public void doTest(@NonNull Activity activity, @NonNull String deviceUUID, boolean isLocalConnected, @NonNull ConnectionCallback callback) {
        // Stored before the check, replacing any earlier caller's callback.
        this.callback = callback;

        // trigger the callback directly for the one that is already connected.
        if (isLocalConnected) {
            callback.onSuccess();
            return;
        }
    }

    String startTime = "";
    String oldStartTime = "";

    private Timer deviceInfoTimer = null;
    private Timer timeoutTimer = null;
    private Timer refreshTimer = null;

    /**
     * The quoted Z is a literal letter, so the formatter's own time zone sets the digits.
     */
    private SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
}
