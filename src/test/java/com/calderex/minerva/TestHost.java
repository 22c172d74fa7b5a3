package com.calderex.minerva;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Runs the app as Android would, against one stand-in server on 127.0.0.1 for the whole run. */
final class TestHost {
    static final StubServer server;
    static final Path serverFolder;

    static {
        try {
            serverFolder = Files.createTempDirectory("stub-server");
            server = new StubServer(0, serverFolder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("minerva.appUrl", server.url());
        System.setProperty("minerva.servicesUrl", server.url());
    }

    /** Empties the server's folder and its reports. */
    static void resetServer() throws IOException {
        FileUtils.cleanDirectory(serverFolder.toFile());
        server.reports.clear();
    }

    static void serve(String name, String content) throws IOException {
        Path file = serverFolder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static ActivityController<MainActivity> controller;

    /** Starts MainActivity from an intent, as Android would. */
    static MainActivity launch(Intent intent) {
        intent.setClassName("com.calderex.minerva", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts MainActivity and waits until the web app is launched in its WebView. */
    static WebView launchWebApp(Intent intent) {
        MainActivity activity = launch(intent);
        waitFor("the web app launched", () -> activity.findViewById(R.id.web_view) != null);
        return activity.findViewById(R.id.web_view);
    }

    /** Pauses, stops and destroys the launched activity, so that none of its timers reports later. */
    static void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static WebAppBridge bridge(WebView webView) {
        return (WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Runs the main looper one task at a time, collecting each script the page is sent, up to the given one. */
    static List<String> scriptsUntil(WebView webView, String last) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 20000;
        while (scripts.isEmpty() || !last.equals(scripts.get(scripts.size() - 1))) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + last + " after " + scripts);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && (scripts.isEmpty() || !script.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(script);
            }
        }
        return scripts;
    }

    /** Runs the main looper for a while. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
