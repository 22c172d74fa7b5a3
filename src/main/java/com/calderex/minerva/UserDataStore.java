/*
 * Stores string and JSON-array values in the activity's private SharedPreferences through one
 * shared instance. init must run before any get or put, and calling it again rebinds the instance
 * to the given activity's preferences. Each put commits immediately.
 */
package com.calderex.minerva;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

//
// wrapper for shared preferences user data.
//

class UserDataStore {

    static UserDataStore instance;

    /**
     * getPreferences uses a file tied to the given activity's class, so a different activity
     * passed here sees different data.
     */
    static void init(Activity activity) {
        if (instance == null) {
            instance = new UserDataStore();
        }
        instance.preferences = activity.getPreferences(Context.MODE_PRIVATE);
        instance.editor = instance.preferences.edit();
    }

    static public String PREFS_NAME = "userData";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    JSONArray getJsonArray(String key) {
        // A missing key gives "[]", and an unparsable value is logged and returned as an empty
        // array rather than thrown.
        String rawJson = preferences.getString(key, "[]");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(rawJson);
        } catch (JSONException e) {
            ConsoleLog.log("HostAPI.getJSONArrayForKey", "parse error: " + e.getMessage());
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    void putJsonArray(String key, JSONArray value) {
        editor.putString(key, value.toString());
        // commit writes synchronously, so the value is on disk before this returns.
        editor.commit();
    }

    void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    String getString(String key) {
        // Returns null when the key has never been stored.
        return preferences.getString(key, null);
    }

}
