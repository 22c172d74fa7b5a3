/*
 * Sends a JSON object as a POST body to a path on the services server of
 * EnvironmentService.currentEnvironment, on a background task, so the caller returns at once and
 * never learns the outcome. The URL is the server string joined directly to the path, and the body
 * is the object's string form in UTF-8. A status other than 200 and any exception are only written
 * to ConsoleLog. The environment and the data are both read when the task runs, not when post is
 * called.
 */
package com.calderex.minerva;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts JSON to the current environment's services server, off the UI thread.
 */
public abstract class ApiClient {
    /**
     * The path is appended with no separator, so it must fit whatever the server string ends with.
     */
    static void post(final String path, final JSONObject data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(EnvironmentService.currentEnvironment.server + path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Only connecting is bounded, at 7000 ms; no read timeout is set, so a server
                    // that accepts the connection but never answers keeps the task waiting.
                    connection.setConnectTimeout(7000);
                    // Must be set before getOutputStream, or the connection cannot carry a request
                    // body.
                    connection.setDoOutput(true);
                    // Closing the stream here finishes the body before the response code is asked
                    // for.
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(data.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Asking for the code is what sends the request and waits for the reply; any
                    // other status, including another 2xx such as 204, is logged as an error.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        ConsoleLog.log("ApiClient.post", "http error " + responseCode + " for: " + path);
                    }
                } catch (Exception e) {
                    // Catches everything, including a null environment or a malformed URL, so
                    // nothing escapes the background task.
                    ConsoleLog.log("ApiClient.post", "failed posting to " + path + ": " + e);
                } finally {
                    // The connection is still null if building the URL or opening it failed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
