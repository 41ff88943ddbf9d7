package app.gif.decode;

import android.graphics.Bitmap;

import f3.GifSource;
import g3.Options;
import g3.ResourceDecoder;
import j3.Resource;
import k3.BitmapPool;
import q3.GifFrameLoader;

/**
 * Decodes a single bitmap from the source's raw data through the shared bitmap pool; the requested
 * width, height and options are ignored.
 */
public final class GifFrameDecoder implements ResourceDecoder<GifSource, Bitmap> {

    private final BitmapPool bitmapPool;

    public GifFrameDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(GifSource source, Options options) {
        // Claims every source, whatever the options.
        return true;
    }

    @Override
    public Resource<Bitmap> decode(GifSource source, int width, int height, Options options) {
        return GifFrameLoader.decodeFrame(source.getData(), bitmapPool);
    }
}
