package io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Whole streams read as text.
 */
public final class TextStreams {

    private TextStreams() {
    }

    /** The stream's text in that encoding; the stream is closed. A read failure is thrown unchecked. */
    public static String read(InputStream stream, String encoding) {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString(encoding);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
