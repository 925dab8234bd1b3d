package com.dravedor.tracker;

import android.util.Log;

/**
 * Debug log, switched on by init when the com.dravedor.log package is installed and enabled.
 */
public class DebugLog
{
    public static boolean enabled = false;

    public static void log(String message)
    {
        if ( enabled )
            Log.d(ADBCTracker.logTag, message);
    }
}
