/*
 * Stores one string in UserDataStore under its PREFS_NAME key.
 */
package com.calderex.minerva;

public abstract class UserDataHelper {
    static void save(String value) {
        UserDataStore.instance.putString(UserDataStore.PREFS_NAME, value);
    }
}
