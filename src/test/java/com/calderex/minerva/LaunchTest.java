/*
 * Robolectric tests of the launch path: the Player URL built from a deep link, the WebView kept
 * hidden until the page reports its files loaded, and the reports posted to the test server when
 * the launch stalls, the local web server cannot start or the main thread hangs. report waits
 * until a posted report contains the given text and parses the first one that does.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The local web server's address for the page, port 61540.
     */
    private static final String PLAYER = "http://localhost:61540/Player/Player.html";

    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    private static JSONObject report(String reason) throws Exception {
        // Reports arrive from a background post, so the test polls for them.
        TestHost.waitFor("the report: " + reason, () -> TestHost.server.reports.stream().anyMatch(r -> r.contains(reason)));
        return new JSONObject(TestHost.server.reports.stream().filter(r -> r.contains(reason)).findFirst().get());
    }

    @Test
    public void playerLoadsWithTheDeepLinkQueryAndShowsOnceItsFilesAreLoaded() {
        WebView webView = TestHost.launchWebApp(new Intent(Intent.ACTION_VIEW, Uri.parse("minerva://open?case_to_run_uuid=abc")));

        assertEquals(PLAYER + "?case_to_run_uuid=abc", shadowOf(webView).getLastLoadedUrl());
        // The WebView stays hidden until the page says its initial files are loaded.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        WebAppBridge bridge = TestHost.bridge(webView);
        bridge.sendAppLoadedInitialFiles();
        assertEquals("window.onAppHasCompletedInitialLoadResponse();", shadowOf(webView).getLastEvaluatedJavascript());
        TestHost.waitFor("the WebView shown", () -> webView.getVisibility() == View.VISIBLE);
        assertEquals(false, MainActivity.instance.launching);
    }

    @Test
    public void deepLinkJsonExtraWinsOverTheDataAndABadOneIsIgnored() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("minerva://open?case_to_run_uuid=from-data"));
        // The caseToRunUUID in the deepLinkJson extra wins over the query in the intent data.
        intent.putExtra("deepLinkJson", "{\"caseToRunUUID\":\"from-extra\"}");
        assertEquals(PLAYER + "?case_to_run_uuid=from-extra", shadowOf(TestHost.launchWebApp(intent)).getLastLoadedUrl());
        TestHost.finish();

        // An extra without caseToRunUUID adds no query.
        Intent bad = new Intent(Intent.ACTION_MAIN).putExtra("deepLinkJson", "{\"other\":1}");
        assertEquals(PLAYER, shadowOf(TestHost.launchWebApp(bad)).getLastLoadedUrl());
    }

    @Test
    public void stalledLaunchIsReportedWithTheLogAndUserToken() throws Exception {
        WebView webView = TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        WebAppBridge bridge = TestHost.bridge(webView);
        // Saved so the stall report can carry the user token.
        bridge.sendSetUserData("{\"token\":\"user-token-1\"}");

        // Nothing tells the app the files loaded, so the launch timer runs out and a report is
        // posted.
        JSONObject report = report("webapp launch timer expired!");
        assertEquals("user-token-1", report.getString("userToken"));
        assertTrue(report.getString("nativeHostLog").contains("MainActivity.launchWebApp"));
        // The page is also told through its console log function.
        TestHost.waitFor("the page told", () -> "window.onSendConsoleLog(\"Android native webapp launch timer expired!\");"
                .equals(shadowOf(webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void webServerStartFailureIsReportedAndCrashes() throws Exception {
        TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        // Stops the server and takes its port on localhost, so starting again must fail.
        LocalWebServer.instance.stop();
        try (ServerSocket taken = new ServerSocket(61540, 1, InetAddress.getByName("localhost"))) {
            RuntimeException crash = assertThrows(RuntimeException.class, () -> LocalWebServer.instance.start());
            // The failure surfaces as a RuntimeException with this message, and a report is still
            // posted.
            assertEquals("Web Server Launch Fail", crash.getMessage());
        }
        report("[android native] Web Server Launch Failure");
    }

    @Test
    public void mainThreadHangIsReportedByTheWatchdog() throws Exception {
        TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        // the watchdog checks every 10 s whether the main thread ran its last tick: a hang is seen
        // within 20 s
        Thread.sleep(21000);

        // The hang report's stackTrace names ANRError.
        assertTrue(report("[android native] ANR").getString("stackTrace").contains("ANRError"));
    }
}
