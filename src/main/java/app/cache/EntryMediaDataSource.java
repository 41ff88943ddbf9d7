/*
 * Feeds a package entry to Android media playback. The first readAt reads the whole entry into a
 * byte array, and later reads are served from that copy. getSize asks the entry for its length
 * once and reuses it. close drops the copy, so a later readAt reads the entry again.
 */
package app.cache;

import android.media.MediaDataSource;

import com.quasatro.core.io.QPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

    public class EntryMediaDataSource extends MediaDataSource {
        QPackage.Section.Entry entry;
        InputStream stream;
        byte[] cache;
        long size = -1;

        public EntryMediaDataSource(QPackage.Section.Entry entry) {
            this.entry = entry;
        }

        /**
         * Copies until the end of the stream and returns the byte count; it closes neither stream.
         */
        static final long copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
            long read = 0;
            byte[] bytes = new byte[bufferSize];
            int _read;
            while ((_read = input.read(bytes, 0, bufferSize)) != -1) {
                read += _read;
                output.write(bytes, 0, _read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            cache = null;
            if (stream != null)
                stream.close();
        }

        @Override
        public long getSize() {
            if (size >= 0)
                return size;
            return size = entry.length();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (cache == null) {
                stream = entry.openInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                copy(stream, outputStream, 4096);
                stream.close();
                stream = null;
                cache = outputStream.toByteArray();
            }

            synchronized (cache) {
                // -1 signals the end of data for reads at or past the last byte.
                if (position >= cache.length)
                    return -1;
                // Shortens the read to what is left: with length 100, position 90 and size 20, the
                // size becomes 20 - (110 - 100) = 10 bytes.
                if (position + size > cache.length)
                    size -= (position + size) - cache.length;

                System.arraycopy(cache, (int) position, buffer, offset, size);
            }
            return size;
        }
    }
