/*
 * Runs NotificationWorker directly under Robolectric, with input built by its own createInputData,
 * and checks what it posts through the shadowed NotificationManager. The success case follows the
 * notification's content intent into MainActivity through TestHost and checks the URL the WebView
 * loads. The failure cases check the result and that nothing was posted. Tear-down destroys any
 * launched activity so its timers cannot reach the next test.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestHost.finish();
    }

    private Worker.Result run(String id, String title, String body, String deepLink) {
        // The worker gets the application as its context, and doWork() runs synchronously on the
        // test thread.
        return new NotificationWorker(app, new WorkerParameters(NotificationWorker.createInputData(id, title, body, deepLink))).doWork();
    }

    @Test
    public void notificationTapOpensThePlayerAtTheDeepLinkedCase() throws Exception {
        // The server folder is static and shared across tests, so it is emptied before the app is
        // launched.
        TestHost.resetServer();
        assertEquals(Worker.Result.success(), run("n-1", "Case ready", "Your case is waiting", "{\"caseToRunUUID\":\"case-9\"}"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("fcm_notifications", notification.getChannelId());
        assertEquals("Case ready", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        assertEquals("http://localhost:61540/Player/Player.html?case_to_run_uuid=case-9",
                shadowOf(TestHost.launchWebApp(tap)).getLastLoadedUrl());
    }

    @Test
    public void missingTitleBodyOrIdFails() {
        // Each call leaves out one of title, body or id, and each of them alone makes the worker
        // fail.
        assertEquals(Worker.Result.failure(), run("n-2", null, "body", null));
        assertEquals(Worker.Result.failure(), run("n-3", "title", null, null));
        assertEquals(Worker.Result.failure(), run(null, "title", "body", null));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
