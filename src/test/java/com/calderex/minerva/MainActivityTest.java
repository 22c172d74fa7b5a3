package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
    }

    @Test
    public void initializeInstallsTheBundledWebAppAndServesIt() throws Exception {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        File webapp = new File(activity.getFilesDir(), "webapp");
        TestHost.waitFor("the web app installed", () -> new File(webapp, "manifest.json").exists());

        assertNotNull(activity.findViewById(R.id.spinner));
        assertNotNull(activity.findViewById(R.id.loadingText));
        assertTrue(new File(webapp, "Player/Player.html").exists());
        assertEquals(TestHost.get("http://localhost:61540/Player/Player.html"),
                new String(java.nio.file.Files.readAllBytes(new File(webapp, "Player/Player.html").toPath())));
    }
}
