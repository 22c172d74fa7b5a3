/*
 * Robolectric tests of WebAppBridge, the page-to-Android channel. Each test calls a bridge send
 * method as the page would, then checks either the answering JavaScript through lastScript or the
 * Android side effect: a started intent, a dialog, saved preferences, downloaded files or
 * vibration. decode unwraps answers whose single argument is Base64 text. setUp resets the test
 * server and launches the web app before every test, and tearDown finishes it.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private WebView webView;
    private WebAppBridge bridge;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
        webView = TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        bridge = TestHost.bridge(webView);
        // The static instance is the activity the launch just created.
        activity = MainActivity.instance;
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String decode(String script, String function) {
        String prefix = "window." + function + "('";
        assertTrue(script, script.startsWith(prefix));
        // The answer is window.f('…'); with Base64 text, no line wraps, inside the quotes; the
        // prefix and the last three characters "');" are cut off before decoding to UTF-8.
        return new String(Base64.decode(script.substring(prefix.length(), script.length() - 3), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private void loaded() {
        bridge.sendAppLoadedInitialFiles();
        // Waits until the activity leaves its launching phase, after which the page gets the
        // events held back during launch.
        TestHost.waitFor("the launch finished", () -> !activity.launching);
    }

    @Test
    public void launchHandshakeHandsOnPricingAndAnswersWithTheEnvironment() {
        bridge.sendAppLaunched("{\"minimumBuildNumber\":354,\"pricingData\":{\"sub.year\":7},\"subscriptionLengthData\":{\"sub.year\":12}}");

        assertEquals(Map.of("sub.year", 7), InAppBillingService.instance.productIdMap);
        assertEquals(Map.of("sub.year", 12), InAppBillingService.instance.skuMonths);
        // The answer carries the environment id, the minimum build, the status and navigation bar
        // heights and the OS release.
        String answer = "window.onAppHasLaunchedResponse('production', 354, " + AppUtils.getStatusBarHeight(activity) + ", "
                + AppUtils.getNavigationBarHeight(activity) + ", '" + android.os.Build.VERSION.RELEASE + "');";
        assertEquals(answer, lastScript());

        // Overwrites the last script, so the following check proves a fresh answer was sent.
        webView.evaluateJavascript("reset", null);
        bridge.sendAppLaunched("{not json");
        // A handshake that fails to parse is logged yet still answered with the same values.
        assertEquals(answer, lastScript());
        assertTrue(ConsoleLog.getLog().contains("HostAPI.sendAppLaunched JSON parse error"));
    }

    @Test
    public void buildBelowTheMinimumShowsUpdateRequiredOnceAndItsButtonOpensTheStore() {
        // 354 passes the check and 355 does not, so a minimum of 355 is above this build.
        bridge.sendAppLaunched("{\"minimumBuildNumber\":355}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
        // When the build is too old no handshake answer is sent.
        assertNull(lastScript());

        // Runs pending main-thread work before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calderex.minerva", store.getDataString());
        // The dialog stays showing after the store is opened.
        assertTrue(dialog.isShowing());

        // A second too-old handshake reuses the dialog already shown instead of adding another.
        bridge.sendAppLaunched("{\"minimumBuildNumber\":355}");
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void deviceQueriesAreAnswered() {
        bridge.sendGetConsoleLog();
        assertTrue(decode(lastScript(), "onAppHasReceivedConsoleLog").contains("MainActivity.launchWebApp"));
        bridge.sendGetDeviceString();
        assertEquals("window.onAppGetDeviceString('" + AppUtils.getDeviceInfo() + "');", lastScript());

        bridge.sendGetPushNotificationStatus();
        // "2" while notifications are enabled, "1" once they are disabled.
        assertEquals("window.onAppGetPushNotificationStatus('2');", lastScript());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        bridge.sendGetPushNotificationStatus();
        assertEquals("window.onAppGetPushNotificationStatus('1');", lastScript());

        bridge.sendGetFcmToken();
        assertEquals("window.onAppGetFcmToken('" + FirebaseMessaging.getInstance().getToken().getResult() + "');", lastScript());

        bridge.sendVibrate();
        // The vibration lasts 25 ms and is answered with a completion call.
        assertEquals(25, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("window.onVibrateComplete();", lastScript());
    }

    @Test
    public void openUrlAndUserDataReachAndComeBackFromAndroid() {
        bridge.sendOpenUrl("https://example.com/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        // Dropping the singleton and initialising again starts from empty saved data, so the first
        // read answers an empty string.
        UserDataStore.instance = null;
        UserDataStore.init(activity);
        bridge.sendGetUserData();
        assertEquals("window.onAppGetUserData('');", lastScript());
        bridge.sendSetUserData("{\"token\":\"t\",\"name\":\"Ann\"}");
        assertEquals("window.onAppHasSetUserData();", lastScript());
        // The data lands in the activity's private preferences under the key userData.
        assertEquals("{\"token\":\"t\",\"name\":\"Ann\"}",
                activity.getPreferences(Context.MODE_PRIVATE).getString("userData", null));
        bridge.sendGetUserData();
        // Read back, the same JSON returns Base64-encoded.
        assertEquals("{\"token\":\"t\",\"name\":\"Ann\"}", decode(lastScript(), "onAppGetUserData"));
    }

    @Test
    public void restartRebuildsThePlayerWithTheCurrentUrlParams() {
        bridge.sendSetUrlParams("case_to_run_uuid=set-by-page");
        // A restart replaces the WebView: the new one loads the Player page with the params the
        // page set, and the old one is destroyed.
        bridge.sendAppRequestsRestart();
        TestHost.waitFor("a new WebView", () -> activity.findViewById(R.id.web_view) != null
                && activity.findViewById(R.id.web_view) != webView);
        WebView rebuilt = activity.findViewById(R.id.web_view);
        assertEquals("http://localhost:61540/Player/Player.html?case_to_run_uuid=set-by-page", shadowOf(rebuilt).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // Once the params are cleared, the next restart loads the Player page with no query.
        TestHost.bridge(rebuilt).sendClearUrlParams();
        TestHost.bridge(rebuilt).sendAppRequestsRestart();
        TestHost.waitFor("a new WebView", () -> activity.findViewById(R.id.web_view) != null
                && activity.findViewById(R.id.web_view) != rebuilt);
        assertEquals("http://localhost:61540/Player/Player.html",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void dynamicManifestUpdateIsReportedSavedAndAnswered() throws Exception {
        bridge.sendGetDynamicManifest();
        assertEquals(1765000000000L, new JSONObject(decode(lastScript(), "onAppGetDynamicManifest")).getLong("timestamp"));

        // A 2500000-byte file in the server folder for the update to download.
        Files.write(TestHost.serverFolder.resolve("big.bin"), new byte[2500000]);
        String manifest = "{\"timestamp\":1765200000000,\"resources\":[{\"fileName\":\"big.bin\",\"checksum\":\"z\",\"totalBytes\":2500000}]}";
        bridge.sendUpdateDynamicManifest(manifest);
        List<String> scripts = TestHost.scriptsUntil(webView, "window.onDynamicUpdateComplete();");

        int begin = scripts.indexOf("window.onDynamicUpdateBegin();");
        // Begin must be followed directly by a progress call giving the bytes so far and the
        // 2500000 total.
        assertTrue(scripts.toString(), begin >= 0 && scripts.get(begin + 1).matches("window\\.onDynamicUpdateProgress\\(\\d+, 2500000\\);"));
        assertEquals(2500000, new File(activity.getFilesDir(), "webapp/big.bin").length());
        bridge.sendGetDynamicManifest();
        // After the update the saved manifest carries the new timestamp.
        assertEquals(1765200000000L, new JSONObject(decode(lastScript(), "onAppGetDynamicManifest")).getLong("timestamp"));

        // With the saved manifest gone the page gets an empty string, and an update that fails to
        // parse is only logged.
        assertTrue(new File(activity.getFilesDir(), "webapp/dynamicManifest.json").delete());
        bridge.sendGetDynamicManifest();
        assertEquals("window.onAppGetDynamicManifest('');", lastScript());
        bridge.sendUpdateDynamicManifest("{not json");
        assertTrue(ConsoleLog.getLog().contains("HostAPI.sendUpdateDynamicManifest JSON parse error"));
    }

    @Test
    public void keyboardAndLifecycleEventsReachThePageOnceLaunched() {
        View root = activity.findViewById(R.id.root_layout);
        // A 480 px IME inset at the bottom stands for a shown keyboard; the page receives the
        // height in dp.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 480)).build());
        TestHost.waitFor("keyboard shown", () -> lastScript() != null);
        assertEquals("window.onAppWillShowKeyboard('" + AppUtils.pxToDp(480, activity) + "');", lastScript());

        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        // Before the launch finishes, pausing reaches the page but resuming sends nothing new.
        TestHost.controller.pause();
        assertEquals("window.onAppNativeSuspend();", lastScript());
        TestHost.controller.resume();
        assertEquals("window.onAppNativeSuspend();", lastScript());

        loaded();
        // After the launch, hiding the keyboard and resuming both reach the page.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 480)).build());
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals("window.onAppWillHideKeyboard();", lastScript());
        TestHost.controller.pause().resume();
        assertEquals("window.onAppNativeResume();", lastScript());

        // Back moves the task to the background instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
