package com.calderex.minerva;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The start command: starts the stand-in server over stubs/server/data on a free local port, points
 * the production environment at it, and starts MainActivity from a launch intent under
 * Robolectric. It keeps the main looper running and prints the app's log for start.seconds
 * seconds (0: until stopped).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(0, Paths.get(System.getProperty("start.folder", "stubs/server/data")));
        System.setProperty("minerva.appUrl", server.url());
        System.setProperty("minerva.servicesUrl", server.url());
        ShadowLog.stream = System.out;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.calderex.minerva", MainActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
