package com.sonyericsson.appshare.util;

import android.util.Log;

/**
 * This class is here to allow us to log information in one common place.
 */
public class LogUtils {

    private static final String LOG_TAG = "AppShare";
    /**
     * This is debug info. When this constant is true, we print the stack trace at the end of
     * each error log.
     */
    private static final boolean PRINT_STACK_TRACE = true;

    /**
     * Use this method to get the stack trace, starting below the frames of this class.
     */
    private static String getStackTrace() {
            // Walks the current thread's frames. Frames are skipped up to and including the first
            // run of frames from LogUtils, so the result starts at the caller. Every later frame is
            // appended on its own line, indented by three spaces.
            StringBuilder sb= new StringBuilder();
            boolean printedAtLeastOneLine = false;
            boolean isInCurrentMethod = true;
            boolean isInThisClass = false;
            for(StackTraceElement e : Thread.currentThread().getStackTrace()) {
                boolean isThisClass=e.getClassName().equals(LogUtils.class.getName());
                if(isInCurrentMethod){
                    if (isThisClass) {
                        isInCurrentMethod = false;
                        isInThisClass = true;
                    }
                }else{
                    if(isInThisClass && !isThisClass){
                        isInThisClass = false;
                    }
                }
                if(!isInCurrentMethod && !isInThisClass){
                    if (printedAtLeastOneLine) {
                        sb.append("\n");
                    }
                    isInCurrentMethod=false;
                    sb.append("   " + e.toString());
                    printedAtLeastOneLine = true;
                }
            }
            return sb.toString();
    }

    /**
     * Log information message.
     * @param message the message to log.
     */
    public static void logInfo(String message) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * use this method to log an error message.
     * @param message the message to log.
     */
    public static void logError(String message) {
        if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
            Log.e(LOG_TAG, message);
            if (PRINT_STACK_TRACE) {
                // The trace goes out as a second error entry, after the message.
                Log.e(LOG_TAG, getStackTrace());
            }
        }
    }

    /**
     * Use this method to log a debug message.
     * @param message the message to log.
     */
    public static void logDebug(String message) {
        // Log.isLoggable defaults to INFO and above per tag, so debug output needs the tag's level
        // lowered.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, message);
        }
    }
}
