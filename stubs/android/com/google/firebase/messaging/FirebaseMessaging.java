// Stand-in for the push service: the token is made here, once per app process, and the task
// that hands it over completes at once.
package com.google.firebase.messaging;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The registration token. */
    public Task<String> getToken() {
        return Task.completed(token);
    }
}
