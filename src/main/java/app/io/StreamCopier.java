/*
 * Copies every byte from one stream to another, flushes, closes both even on failure, and returns
 * the number of bytes copied.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another and closes both.
 */
public final class StreamCopier {
    private StreamCopier() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            // Loops until end of stream (-1); an empty input returns 0.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                total += read;
            }
            output.flush();
            return total;
        }
    }
}
