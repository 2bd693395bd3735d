/*
 * Static helpers that write a message to Logcat under the tag H5GameLog at debug, info or error
 * level, or show it as a short toast.
 */
package com.evtalix.connector.util;

import android.content.Context;
import android.util.Log;

public class H5GameLog {
    private static final String TAG = "H5GameLog";

    public static void showLogD(String msg) {
        Log.d(TAG, msg);
    }

    public static void showLogI(String msg) {
        Log.i(TAG, msg);
    }

    public static void showLogE(String msg) {
        Log.e(TAG, msg);
    }

    public static void Toast(Context context, String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}
