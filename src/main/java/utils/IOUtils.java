package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading and copying streams; each method closes the streams it is given.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /** All the bytes of the stream. */
    private static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The stream's text, read as UTF-8. */
    public static String readToString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static String readText(InputStream in) throws IOException {
        return readToString(in);
    }

    public static String readFully(InputStream in) throws IOException {
        return readToString(in);
    }

    /** Copies in to out; returns the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
                total += n;
            }
        }
        return total;
    }
}
