// Stand-in for the maker's device-control library (Util.LogUtil), not served: warnings with log data,
// handed to the logger.
package com.tobit.labs.deviceControlLibrary.Util;

import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

public final class LogUtil {
    private LogUtil() {
    }

    public static void w(String tag, String message, LogData logData) {
        Log.w(tag, message, logData);
    }
}
