/*
 * Tests of LocalWebServer over real HTTP on localhost port 61540. One serves a temporary folder
 * and checks status codes and headers for whole files, byte ranges, cache validation, missing
 * files, paths with "..", and OPTIONS. The other checks the server runs only while the activity is
 * in the foreground and stops when it finishes.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @After
    public void tearDown() {
        TestHost.finish();
    }

    private static HttpURLConnection request(String method, String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:61540" + path).openConnection();
        connection.setRequestMethod(method);
        // Headers come as name-value pairs, so the list is walked two at a time.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void servesFilesWithRangesAndCacheAnswers() throws Exception {
        Files.writeString(new File(root.getRoot(), "page.html").toPath(), "0123456789");
        // The error handler throws, so any server failure fails the test.
        LocalWebServer.start(root.getRoot().getPath(), e -> { throw new AssertionError(e); });

        // The query string does not change which file is served.
        HttpURLConnection whole = request("GET", "/page.html?v=1");
        assertEquals(200, whole.getResponseCode());
        assertEquals("text/html", whole.getContentType());
        assertEquals("0123456789", body(whole));
        String etag = whole.getHeaderField("ETag");

        // Ranges include both ends: bytes 2-5 of a 10-byte file are the four characters 2345.
        HttpURLConnection part = request("GET", "/page.html", "Range", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));
        // An end past the file is cut to the last byte: 8-20 becomes 8-9.
        HttpURLConnection toEnd = request("GET", "/page.html", "Range", "bytes=8-20");
        assertEquals("bytes 8-9/10", toEnd.getHeaderField("Content-Range"));
        assertEquals("89", body(toEnd));

        // A request carrying the same ETag gets 304 with no body.
        assertEquals(304, request("GET", "/page.html", "If-None-Match", etag).getResponseCode());
        HttpURLConnection beyond = request("GET", "/page.html", "Range", "bytes=10-12");
        assertEquals(416, beyond.getResponseCode());
        assertEquals("bytes */10", beyond.getHeaderField("Content-Range"));
        assertEquals(404, request("GET", "/missing.html").getResponseCode());
        // A path containing ".." is refused with 403.
        assertEquals(403, request("GET", "/Player/../page.html").getResponseCode());
        // OPTIONS answers 200 for any path, even one with no file.
        assertEquals(200, request("OPTIONS", "/anything").getResponseCode());
    }

    @Test
    public void stopsWhileTheActivityIsInTheBackground() {
        TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        assertTrue(LocalWebServer.instance.isAlive());

        // Pausing stops the server and resuming starts it again.
        TestHost.controller.pause();
        assertFalse(LocalWebServer.instance.isAlive());
        TestHost.controller.resume();
        assertTrue(LocalWebServer.instance.isAlive());

        // The same holds for stop and restart, and finishing stops it for good.
        TestHost.controller.pause().stop();
        assertFalse(LocalWebServer.instance.isAlive());
        TestHost.controller.restart();
        assertTrue(LocalWebServer.instance.isAlive());

        TestHost.finish();
        assertFalse(LocalWebServer.instance.isAlive());
    }
}
