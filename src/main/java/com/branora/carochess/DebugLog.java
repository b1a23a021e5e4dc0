/*
 * Sends debug messages to Android's log under the tag DebugLog.
 */
package com.branora.carochess;

import android.util.Log;

public class DebugLog {
    public static void println(String message) {
        Log.d("DebugLog", message);
    }
}
