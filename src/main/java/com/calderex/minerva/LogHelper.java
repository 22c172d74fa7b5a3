package com.calderex.minerva;

/**
 * Every call writes to UserDataStore under the same name, UserDataStore.PREFS_NAME.
 */
public abstract class LogHelper {
    static void log(String value) {
        UserDataStore.instance.putString(UserDataStore.PREFS_NAME, value);
    }
}
