/*
 * Decodes an InputStream into an animated GifDrawable by reading the whole stream into memory,
 * wrapping the bytes in a ByteBuffer and passing them to a ByteBuffer-based decoder. handles()
 * accepts a source only when the header parsers report a GIF and animation is not disabled;
 * decode() itself does not check the type again.
 */
package app.gif.decode;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {

    private final List<ImageHeaderParser> parsers;
    private final ResourceDecoder<ByteBuffer, GifDrawable> byteBufferDecoder;
    private final ArrayPool arrayPool;

    public StreamGifDecoder(List<ImageHeaderParser> parsers, ResourceDecoder<ByteBuffer, GifDrawable> byteBufferDecoder, ArrayPool arrayPool) {
        this.parsers = parsers;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    private static byte[] readStream(InputStream inputStream) {
        // The buffer's starting capacity and the read chunk are both 16 << 10 = 16384 bytes. A
        // 40000-byte stream needs at least three reads before read returns -1, and the buffer
        // grows past its starting size as needed.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(16 << 10);
        final int size = 16 << 10;

        try {
            byte[] b = new byte[size];
            int cnt;
            while ((cnt = inputStream.read(b)) != -1) {
                buffer.write(b, 0, cnt);
            }
            buffer.flush();
        } catch (IOException e) {
            if (Log.isLoggable(StreamGifDecoder.class.getSimpleName(), Log.WARN)) {
                Log.w(StreamGifDecoder.class.getSimpleName(), "Error reading data from stream", e);

            }
            // On a read failure a warning is logged when that tag is loggable. Null is returned,
            // and decode passes it on as a null resource instead of throwing.
            return null;
        }
        return buffer.toByteArray();
    }

    @Override
    public Resource<GifDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
        byte[] data = readStream(source);
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return byteBufferDecoder.decode(byteBuffer, width, height, options);
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // The header is read with the shared ArrayPool, and the type must be exactly GIF.
        return !options.get(GifOptions.DISABLE_ANIMATION) &&
                ImageHeaderParserUtils.getType(parsers, source, arrayPool) == ImageHeaderParser.ImageType.GIF;
    }
}
