// Stand-in for the file utilities that FileSystemService and WebAppManifest call: hands on to
// commons-io.
package h7;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class b_2 {
    /** Empties a directory; declares no checked exception, but an IOException still comes through. */
    public static void b(File directory) {
        try {
            FileUtils.cleanDirectory(directory);
        } catch (IOException e) {
            b_2.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Copies a directory's contents over another directory. */
    public static void c(File source, File target) throws IOException {
        FileUtils.copyDirectory(source, target);
    }

    /** Deletes a directory and all it holds; a missing one is no error. */
    public static void f(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }

    public static String n(File file) throws IOException {
        return FileUtils.readFileToString(file, Charset.defaultCharset());
    }

    public static String o(File file, Charset charset) throws IOException {
        return FileUtils.readFileToString(file, charset);
    }

    public static void q(File file, String data) throws IOException {
        FileUtils.writeStringToFile(file, data, Charset.defaultCharset());
    }
}
