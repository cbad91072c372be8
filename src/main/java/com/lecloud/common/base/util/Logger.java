/*
 * Sends error messages to Android's Log under the given tag, with no file copy.
 */
package com.lecloud.common.base.util;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
