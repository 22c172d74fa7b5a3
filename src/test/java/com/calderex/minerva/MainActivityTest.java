/*
 * Tests of installing the bundled web app. Launching MainActivity copies the bundle into
 * files/webapp in the background, the local server then serves those files, and one accelerometer
 * listener is registered and removed when the activity finishes. FileSystemService copies the
 * bundle again only when the dynamic manifest is missing or the installed manifest is older,
 * replacing the whole folder when it does.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    @Test
    public void initializeInstallsTheBundledWebAppAndServesIt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer so the listener count can be checked.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        File webapp = new File(activity.getFilesDir(), "webapp");
        // Installation runs in the background, so the test waits for manifest.json.
        TestHost.waitFor("the web app installed", () -> new File(webapp, "manifest.json").exists());
        assertEquals(1, shadowOf(sensors).getListeners().size());

        assertNotNull(activity.findViewById(R.id.spinner));
        assertNotNull(activity.findViewById(R.id.loadingText));
        assertTrue(new File(webapp, "Player/Player.html").exists());
        // The served page must equal the installed file byte for byte.
        assertEquals(TestHost.get("http://localhost:61540/Player/Player.html"),
                Files.readString(new File(webapp, "Player/Player.html").toPath()));
        TestHost.finish();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void bundleIsReinstalledOnlyWhenNewerOrWithoutADynamicManifest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        FileSystemService.init(activity);
        // An array so the anonymous listener can count the copies it is told about.
        int[] copies = {0};
        FileSystemService.WebAppInstallListener listener = new FileSystemService.WebAppInstallListener() {
            @Override
            public void onBeforeCopy() {
                copies[0]++;
            }

            @Override
            public void onAfterCopy() {
            }
        };
        File webapp = new File(activity.getFilesDir(), "webapp");
        File marker = new File(webapp, "downloaded.txt");

        FileSystemService.instance.installWebAppFromResourcesIfNeeded(listener);
        assertEquals(1, copies[0]);
        // A file not in the bundle, kept only when no new copy happens.
        Files.writeString(marker.toPath(), "kept");
        FileSystemService.instance.installWebAppFromResourcesIfNeeded(listener);
        assertEquals(1, copies[0]);
        assertTrue(marker.exists());

        // Without the dynamic manifest the bundle is copied again and the marker file is gone.
        assertTrue(new File(webapp, "dynamicManifest.json").delete());
        FileSystemService.instance.installWebAppFromResourcesIfNeeded(listener);
        assertEquals(2, copies[0]);
        assertFalse(marker.exists());

        // An installed manifest with timestamp 1 is older than the bundle's, so a third copy
        // follows.
        Files.writeString(new File(webapp, "manifest.json").toPath(), "{\"timestamp\":1,\"resources\":[]}");
        FileSystemService.instance.installWebAppFromResourcesIfNeeded(listener);
        assertEquals(3, copies[0]);
    }
}
