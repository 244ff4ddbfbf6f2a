/*
 * Sends info-level messages to the Android log, all tagged "Game".
 */
package util;

import android.util.Log;

/** The app's log. */
public final class Logger {
    private static final String TAG = "Game";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
