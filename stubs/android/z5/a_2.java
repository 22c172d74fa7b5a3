// Stand-in for the embedded HTTP server that LocalWebServer extends: hands on to NanoHTTPD
// (org.nanohttpd:nanohttpd).
package z5;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class a_2 {
    private final NanoHTTPD server;

    public a_2(String hostname, int port) {
        server = new NanoHTTPD(hostname, port) {
            @Override
            public Response serve(IHTTPSession session) {
                return r(new j_2(session)).response;
            }
        };
    }

    /** Serves one request. */
    public abstract l_2 r(j_2 session);

    /** Starts listening. */
    public void u() throws IOException {
        server.start();
    }

    /** Stops listening. */
    public void x() {
        server.stop();
    }

    public final boolean isAlive() {
        return server.isAlive();
    }

    /** The MIME type for a file name. */
    public static String j(String uri) {
        return NanoHTTPD.getMimeTypeForFile(uri);
    }

    public static l_2 o(l_2.c_2 status, String mimeType, InputStream data, long totalBytes) {
        return new l_2(NanoHTTPD.newFixedLengthResponse(status.status, mimeType, data, totalBytes));
    }

    public static l_2 p(l_2.c_2 status, String mimeType, String text) {
        return new l_2(NanoHTTPD.newFixedLengthResponse(status.status, mimeType, text));
    }

    public static class l_2 {
        final NanoHTTPD.Response response;

        l_2(NanoHTTPD.Response response) {
            this.response = response;
        }

        /** Adds a header. */
        public void a(String name, String value) {
            response.addHeader(name, value);
        }

        public enum c_2 {
            OK(NanoHTTPD.Response.Status.OK),
            PARTIAL_CONTENT(NanoHTTPD.Response.Status.PARTIAL_CONTENT),
            NOT_MODIFIED(NanoHTTPD.Response.Status.NOT_MODIFIED),
            FORBIDDEN(NanoHTTPD.Response.Status.FORBIDDEN),
            NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND),
            RANGE_NOT_SATISFIABLE(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE);

            final NanoHTTPD.Response.Status status;

            c_2(NanoHTTPD.Response.Status status) {
                this.status = status;
            }
        }
    }

    public enum k_2 {
        GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
    }

    public static class j_2 {
        private final NanoHTTPD.IHTTPSession session;

        j_2(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        /** The request path. */
        public String a() {
            return session.getUri();
        }

        /** The request method. */
        public k_2 b() {
            return k_2.valueOf(session.getMethod().name());
        }

        /** The request headers, with lower-case names. */
        public Map<String, String> c() {
            return session.getHeaders();
        }
    }
}
