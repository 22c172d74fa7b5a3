/*
 * Keeps an in-memory text log of timestamped lines, mirrors each line to logcat under the
 * NativeHost tag, and can upload the whole log to the console-log endpoint through ApiClient. log
 * and createError append lines under the class lock. reportError and sendConsoleLogToServer also
 * post the buffer, along with a reason, a stack trace and the user token read from UserDataStore.
 */
package com.calderex.minerva;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConsoleLog {
    /**
     * Gains one newline-terminated line per log or createError call, and the whole buffer is sent
     * with every upload.
     */
    private static String logBuffer = "";

    /**
     * Builds the line from the date, the location, the ERROR: prefix and the message, then records
     * it the way log does. It returns the Error without throwing it.
     */
    static synchronized Error createError(String location, String message) {
        String logMessage = new Date().toString() + " " + location + " " + "ERROR: " + message;
        Log.i("NativeHost", logMessage);
        logBuffer += logMessage + "\n";
        return new Error(logMessage);
    }

    /**
     * The uploaded stack trace belongs to the Error created here, so it shows this call path
     * rather than the caller's own exception.
     */
    static Error reportError(String location, String message) {
        Error error = ConsoleLog.createError(location, message);
        ConsoleLog.sendConsoleLogToServer(error.getLocalizedMessage(), Log.getStackTraceString(error));
        return error;
    }

    static String getLog() {
        return logBuffer;
    }

    static synchronized void log(String location, String message) {
        String logMessage = new Date().toString() + " " + location + " " + message;
        Log.i("NativeHost", logMessage);
        logBuffer += logMessage + "\n";
    }

    static void sendConsoleLogToServer(String reason, String stackTrace) {
        // This line is logged first, so it is already in the buffer that is copied into the
        // payload below.
        ConsoleLog.log("ConsoleLogService.sendConsoleLogToServer", "for reason: " + reason);

        // The token stays empty when no user data is stored, when the data is shorter than two
        // characters, or when getString finds no token field and throws.
        String currentUserToken = "";
        String userData = UserDataStore.instance.getString(UserDataStore.PREFS_NAME);

        try {
            if (userData != null) {
                if (userData.length() > 1) {
                    JSONObject currentUser = new JSONObject(userData);
                    currentUserToken = currentUser.getString("token");
                }
            }
        } catch (JSONException e) {
            ConsoleLog.log("ConsoleLogService.sendConsoleLogToServer", "user data json exception: " + e.getLocalizedMessage());
        }

        JSONObject data = new JSONObject();
        try {
            data.put("sessionToken", "");
            data.put("requestType", 4);
            data.put("reason", "[android native] " + reason);
            data.put("timestamp", new Date().getTime());
            data.put("userToken", currentUserToken);
            data.put("nativeHostLog", ConsoleLog.logBuffer);
            data.put("stackTrace", stackTrace);
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled payload is still posted.
            ConsoleLog.log("ConsoleLogService.sendConsoleLogToServer","json exception: " + e.getLocalizedMessage());
        }
        ApiClient.post("/Player/ConsoleLog", data);
    }
}
