package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pipes a stream into another with a buffer of the given size; the caller closes both.
 */
public final class StreamPipe {
    private StreamPipe() {
    }

    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }
}
