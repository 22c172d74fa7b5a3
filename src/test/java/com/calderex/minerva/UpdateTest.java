package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The bundled manifest's timestamp: a skipped or failed update leaves this value in the
     * installed manifest.json.
     */
    private static final String BUNDLED_TIMESTAMP = "1765000000000";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    /**
     * For example, entry("a.txt", "x") gives {"fileName":"a.txt","checksum":"x","totalBytes":10}.
     */
    private static String entry(String fileName, String checksum) {
        return "{\"fileName\":\"" + fileName + "\",\"checksum\":\"" + checksum + "\",\"totalBytes\":10}";
    }

    /**
     * The timestamp is inserted unquoted so that it parses as a JSON number.
     */
    private static void serveManifest(String timestamp, String... entries) throws Exception {
        TestHost.serve("manifest.json", "{\"timestamp\":" + timestamp + ",\"resources\":[" + String.join(",", entries) + "]}");
    }

    private void launch() {
        TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        activity = MainActivity.instance;
    }

    /**
     * Reads back a file from files/webapp, the folder these tests treat as the installed web app.
     */
    private String installed(String name) throws Exception {
        return FileUtils.readFileToString(new File(activity.getFilesDir(), "webapp/" + name), StandardCharsets.UTF_8);
    }

    /**
     * Matches a substring against every report the server has received since resetServer.
     */
    private boolean reported(String text) {
        return TestHost.server.reports.stream().anyMatch(report -> report.contains(text));
    }

    @Test
    public void newerManifestInstallsChangedAndNewFilesBeforeLaunch() throws Exception {
        // The sample data's manifest is newer than the bundled one (1765100000000 against
        // 1765000000000), so its changed and new files are installed before launch.
        FileUtils.copyDirectory(new File("stubs/server/data"), TestHost.serverFolder.toFile());
        launch();

        Path served = TestHost.serverFolder.resolve("Player/Player.html");
        assertEquals(Files.readString(served), installed("Player/Player.html"));
        assertEquals(Files.readString(TestHost.serverFolder.resolve("Player/update.txt")), installed("Player/update.txt"));
        assertEquals(1765100000000L, new JSONObject(installed("manifest.json")).getLong("timestamp"));
        // Full progress together with the "Loading" text shows the update has finished before the
        // page is served.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Loading", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
        // The installed Player.html is also served on localhost:61540.
        assertEquals(Files.readString(served), TestHost.get("http://localhost:61540/Player/Player.html"));
    }

    @Test
    public void equalTimestampSkipsTheUpdate() throws Exception {
        serveManifest(BUNDLED_TIMESTAMP, entry("Player/Player.html", "changed"));
        TestHost.serve("Player/Player.html", "changed");
        launch();

        // The bundled call is still present, so the served "changed" copy was not fetched.
        assertTrue(installed("Player/Player.html").contains("Android.sendAppLaunched()"));
    }

    @Test
    public void onlyNewOrChangedFilesWithoutSkipNativeDownloadAreFetched() throws Exception {
        // This checksum matches the bundled Player.html, so that entry counts as unchanged even
        // though the server holds other content.
        String bundledChecksum = "26c40695f6bf385e08c626a29ec0b705";
        serveManifest("1765100000000", entry("Player/Player.html", bundledChecksum),
                "{\"fileName\":\"web-only.txt\",\"checksum\":\"x\",\"totalBytes\":1,\"skipNativeDownload\":true}",
                entry("new.txt", "y"));
        TestHost.serve("Player/Player.html", "changed on the server");
        TestHost.serve("web-only.txt", "web only");
        TestHost.serve("new.txt", "new");
        launch();

        assertEquals("new", installed("new.txt"));
        // Entries marked skipNativeDownload are left to the web app and are not written here.
        assertFalse(new File(activity.getFilesDir(), "webapp/web-only.txt").exists());
        assertTrue(installed("Player/Player.html").contains("Android.sendAppLaunched()"));
    }

    @Test
    public void badManifestIsReportedAndTheBundledAppStillLaunches() throws Exception {
        TestHost.serve("manifest.json", "not a manifest");
        launch();

        // The report arrives asynchronously, so the looper runs until it does.
        TestHost.waitFor("the report", () -> reported("exception parsing downloaded manifest"));
        assertTrue(installed("Player/Player.html").contains("Android.sendAppLaunched()"));
    }

    @Test
    public void unreadableInstalledManifestStillLaunches() throws Exception {
        File webapp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "webapp");
        // The installed manifest has the bundled timestamp but is paired with an empty
        // dynamicManifest.json. The app still launches, and new.txt is not installed.
        FileUtils.writeStringToFile(new File(webapp, "manifest.json"), "{\"timestamp\":" + BUNDLED_TIMESTAMP + "}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(webapp, "dynamicManifest.json"), "{}", StandardCharsets.UTF_8);
        serveManifest("1765100000000", entry("new.txt", "a"));
        TestHost.serve("new.txt", "new");
        launch();

        assertFalse(new File(webapp, "new.txt").exists());
    }

    @Test
    public void httpErrorOnAFileInstallsNothingAndStillLaunches() throws Exception {
        serveManifest("1765100000000", entry("missing.txt", "a"), entry("present.txt", "b"));
        TestHost.serve("present.txt", "present");
        launch();

        // missing.txt is never served, so its download fails with an HTTP error.
        TestHost.waitFor("the report", () -> reported("DownloadTask failed for: ") && reported("missing.txt"));
        // The update installs all or nothing: present.txt is not kept, and manifest.json keeps the
        // bundled timestamp.
        assertFalse(new File(activity.getFilesDir(), "webapp/present.txt").exists());
        assertEquals(BUNDLED_TIMESTAMP, String.valueOf(new JSONObject(installed("manifest.json")).getLong("timestamp")));
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        // Adds a handler to the stub server's HTTP server that answers /moved.txt with a 302 to
        // /target.txt; a length of -1 sends no body.
        TestHost.server.http.createContext("/moved.txt", exchange -> {
            exchange.getResponseHeaders().add("Location", TestHost.server.url() + "/target.txt");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        serveManifest("1765100000000", entry("moved.txt", "a"));
        TestHost.serve("target.txt", "moved content");
        launch();

        assertEquals("moved content", installed("moved.txt"));
    }

    @Test
    public void nameOutsideTheSessionDirRefusesTheWholeUpdate() throws Exception {
        // "../outside.txt" resolves outside webapp, so neither it nor the valid Player/ok.txt is
        // written.
        serveManifest("1765100000000", entry("Player/ok.txt", "a"), entry("../outside.txt", "b"));
        TestHost.serve("Player/ok.txt", "ok");
        TestHost.serve("outside.txt", "outside");
        launch();

        assertFalse(new File(activity.getFilesDir(), "outside.txt").exists());
        assertFalse(new File(activity.getFilesDir(), "webapp/Player/ok.txt").exists());
    }
}
