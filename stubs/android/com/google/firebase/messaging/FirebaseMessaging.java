// Stand-in for the push service: the token is made here, once per app process, and the task
// that hands it over completes at once.
package com.google.firebase.messaging;

import java.util.UUID;

import q3.j_2;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    /** The instance. */
    public static synchronized FirebaseMessaging n() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The registration token. */
    public j_2 q() {
        return j_2.completed(token);
    }
}
