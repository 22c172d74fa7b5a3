package com.calderex.minerva;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import z5.a_2;

//
// LocalWebServer - serves files from a root directory over localhost.
//

public class LocalWebServer extends a_2 {

    static int PORT = 61540;
    private boolean started = false;
    private String rootDirectory; // web app root directory path
    private ErrorListener errorListener;
    static LocalWebServer instance;

    interface ErrorListener {
        void onError(Exception e);
    }

    private a_2.l_2 getForbiddenResponse(String s) {
        ConsoleLog.log("LocalWebServer.getForbiddenResponse", "response: " + s);
        return a_2.p(a_2.l_2.c_2.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    private a_2.l_2 getNotFoundResponse() {
        ConsoleLog.log("LocalWebServer.getNotFoundResponse", "");
        return a_2.p(a_2.l_2.c_2.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    static void start(String _rootDirectory, ErrorListener handler) {
        if (instance == null) {
            instance = new LocalWebServer();
        }
        instance.rootDirectory = _rootDirectory;
        instance.errorListener = handler;
        instance.u();
    }

    // Announce that the file server accepts partial content requests
    private a_2.l_2 newFileResponse(File f, String mime) throws FileNotFoundException {
        a_2.l_2 res;
        res = a_2.o(a_2.l_2.c_2.OK, mime, new FileInputStream(f), (int) f.length());
        res.a("Accept-Ranges", "bytes");
        return res;
    }

    private a_2.l_2 serveFile(Map<String, String> header, String path) {
        String newUri = path.trim().replace(File.separatorChar, '/');
        if (newUri.indexOf('?') >= 0) {
            newUri = newUri.substring(0, newUri.indexOf('?'));
        }

        // refuse paths that leave the root directory
        if (("/" + newUri + "/").contains("/../")) {
            return getForbiddenResponse("invalid path: " + newUri);
        }

        String mimeTypeForFile = a_2.j(newUri);
        File file = new File(rootDirectory, newUri);
        a_2.l_2 response = file.isFile() ? serveRangedFile(header, file, mimeTypeForFile) : null;
        if (response == null) {
            response = getNotFoundResponse();
        }
        return response;
    }

    private a_2.l_2 handleRequest(Map<String, String> headers, a_2.j_2 session, String uri) {
        if (a_2.k_2.OPTIONS.equals(session.b())) {
            return a_2.p(a_2.l_2.c_2.OK, "text/plain", null);
        }
        return serveFile(headers, uri);
    }

    private a_2.l_2 serveRangedFile(Map<String, String> headers, File f, String mime) {
        a_2.l_2 res;
        try {
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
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
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = a_2.p(a_2.l_2.c_2.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(f);
                    fis.skip(startFrom);
                    res = a_2.o(a_2.l_2.c_2.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.a("Accept-Ranges", "bytes");
                    res.a("Content-Length", "" + dataLen);
                    res.a("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.a("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = a_2.p(a_2.l_2.c_2.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.a("Content-Range", "bytes */" + fileLen);
                    res.a("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    res = a_2.p(a_2.l_2.c_2.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    res = a_2.p(a_2.l_2.c_2.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else {
                    res = newFileResponse(f, mime);
                    res.a("Content-Length", "" + fileLen);
                    res.a("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            res = getForbiddenResponse("Reading file failed. " + ioe.toString());
        }

        return res;
    }

    // serve a request.
    @Override
    public a_2.l_2 r(a_2.j_2 session) {
        Map<String, String> headers = session.c();
        String uri = session.a();
        ConsoleLog.log("LocalWebServer.serve", "uri: " + uri);
        return handleRequest(Collections.unmodifiableMap(headers), session, uri);
    }


    LocalWebServer() {
        super("localhost", PORT);
    }

    // start the server.
    @Override
    public void u() {
        if (started) return;
        try {
            ConsoleLog.log("LocalWebServer.start", "");
            super.u();
            started = true;
            ConsoleLog.log("LocalWebServer.start", "started");
        } catch (IOException e) {
            ConsoleLog.log("LocalWebServer.start", "exception: " + e.getLocalizedMessage());
            errorListener.onError(e);
        }
    }

    // stop the server.
    @Override
    public void x() {
        ConsoleLog.log("LocalWebServer.stop", "");
        super.x();
        started = false;
    }
}
