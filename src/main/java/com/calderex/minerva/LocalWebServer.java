/*
 * Serves files from a root directory over HTTP on localhost using NanoHTTPD, through one shared
 * instance. serve hands read-only headers to handleRequest, which answers OPTIONS with an empty OK
 * response. Other requests go to serveFile, which strips the query, refuses any path with a ".."
 * segment and resolves the rest under rootDirectory. serveRangedFile then picks a full, partial,
 * 304 or 416 response from the Range, If-Range and If-None-Match headers, compared with an ETag
 * derived from the file. start reuses the instance and updates its root and error listener on
 * every call.
 */
package com.calderex.minerva;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

//
// LocalWebServer - serves files from a root directory over localhost.
//

public class LocalWebServer extends NanoHTTPD {

    /**
     * Fixed port; if binding fails, the IOException goes to the error listener.
     */
    static int PORT = 61540;
    /**
     * Lets start be called repeatedly; cleared by stop.
     */
    private boolean started = false;
    private String rootDirectory; // web app root directory path
    private ErrorListener errorListener;
    static LocalWebServer instance;

    interface ErrorListener {
        void onError(Exception e);
    }

    private Response getForbiddenResponse(String s) {
        ConsoleLog.log("LocalWebServer.getForbiddenResponse", "response: " + s);
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    private Response getNotFoundResponse() {
        ConsoleLog.log("LocalWebServer.getNotFoundResponse", "");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * A second call while running still swaps rootDirectory and the listener, so later requests
     * use the new root. The start call itself then does nothing, and the handler must be non-null
     * because a start failure invokes it.
     */
    static void start(String _rootDirectory, ErrorListener handler) {
        if (instance == null) {
            instance = new LocalWebServer();
        }
        instance.rootDirectory = _rootDirectory;
        instance.errorListener = handler;
        instance.start();
    }

    // Announce that the file server accepts partial content requests
    private Response newFileResponse(File f, String mime) throws FileNotFoundException {
        Response res;
        // The body streams from a new FileInputStream, with the length fixed from the file's
        // current size.
        res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(f), (int) f.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response serveFile(Map<String, String> header, String path) {
        // Backslash-style separators become '/' and anything from '?' on is dropped, e.g.
        // "css/app.css?v=2" becomes "css/app.css".
        String newUri = path.trim().replace(File.separatorChar, '/');
        if (newUri.indexOf('?') >= 0) {
            newUri = newUri.substring(0, newUri.indexOf('?'));
        }

        // refuse paths that leave the root directory
        if (("/" + newUri + "/").contains("/../")) {
            return getForbiddenResponse("invalid path: " + newUri);
        }

        String mimeTypeForFile = getMimeTypeForFile(newUri);
        File file = new File(rootDirectory, newUri);
        // Directories and missing files give null and fall through to 404.
        Response response = file.isFile() ? serveRangedFile(header, file, mimeTypeForFile) : null;
        if (response == null) {
            response = getNotFoundResponse();
        }
        return response;
    }

    private Response handleRequest(Map<String, String> headers, IHTTPSession session, String uri) {
        if (Method.OPTIONS.equals(session.getMethod())) {
            return newFixedLengthResponse(Response.Status.OK, "text/plain", null);
        }
        return serveFile(headers, uri);
    }

    private Response serveRangedFile(Map<String, String> headers, File f, String mime) {
        Response res;
        try {
            // Hex of the hashCode of path, modification time and length, so it changes when the
            // file is rewritten or resized.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                // Only "bytes=N-M" with a digit before '-' is parsed; "bytes=-500" leaves start 0
                // and end -1, so the range runs from the file's start.
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            // For "bytes=100-" the end fails to parse after startFrom is already
                            // 100, so the range becomes 100 to the end of the file.
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = f.length();
            String ifRangeHeader = headers.get("if-range");
            boolean headerIfRangeMissingOrMatching = (ifRangeHeader == null || etag.equals(ifRangeHeader));
            String ifNoneMatch = headers.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));
            // Partial content needs a Range header, an If-Range that is absent or equals the ETag,
            // and a start inside the file; a matching If-None-Match then yields 304 instead.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // Example: a 1000-byte file with "bytes=100-5000" gives endAt 999, length 900
                    // and "bytes 100-999/1000".
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // An end before the start, e.g. "bytes=500-100", yields a zero-length body.
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(f);
                    fis.skip(startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // Every other case sends the whole file with its length and ETag.
                    res = newFileResponse(f, mime);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any read failure becomes a 403 carrying the exception text.
            res = getForbiddenResponse("Reading file failed. " + ioe.toString());
        }

        return res;
    }

    // serve a request.
    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String uri = session.getUri();
        ConsoleLog.log("LocalWebServer.serve", "uri: " + uri);
        // The header lookups below use lowercase names such as "range", matching how NanoHTTPD
        // keys its header map.
        return handleRequest(Collections.unmodifiableMap(headers), session, uri);
    }


    LocalWebServer() {
        // Binds to the "localhost" host name on PORT.
        super("localhost", PORT);
    }

    // start the server.
    @Override
    public void start() {
        if (started) return;
        try {
            ConsoleLog.log("LocalWebServer.start", "");
            super.start();
            started = true;
            ConsoleLog.log("LocalWebServer.start", "started");
        } catch (IOException e) {
            ConsoleLog.log("LocalWebServer.start", "exception: " + e.getLocalizedMessage());
            // started stays false, so a later start call tries again.
            errorListener.onError(e);
        }
    }

    // stop the server.
    @Override
    public void stop() {
        ConsoleLog.log("LocalWebServer.stop", "");
        super.stop();
        // Cleared after stopping so start can run the server again.
        started = false;
    }
}
