/*
 * A load begins in start: the key is recorded for its view, the placeholder goes up, and a
 * memory-cache hit is delivered at once. Otherwise obtain runs on a small shared thread pool and
 * its bitmap or error is posted back to the main thread for deliver. obtain tries the memory
 * cache, then a disk cache file, then the drawable resource or the stream handler's bytes, samples
 * and shapes the image to the size limit, and stores it in the caches. The context for resources,
 * assets and content is static, shared by every loader, and taken from the first one built with a
 * context.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cache.MemoryCache;
import app.storage.FileStorageBase;
import app.util.BitmapUtils;

/**
 * Loads images into ImageViews (or hands them to a callback): drawable resources, files, content
 * and asset URIs, web addresses, and whatever else the stream handler opens (package entries,
 * base64 data). Decoding runs off the main thread; the view gets a placeholder while loading and an
 * error image on failure, unless the callback shows them itself. Loaded bitmaps are kept in a memory
 * cache and, when one is set, in a disk cache folder.
 */
public class ImageLoader {

    /**
     * Values for setScaleType; any other value leaves the view's own scale type.
     */
    public static final int SCALE_FIT = 0;
    public static final int SCALE_CROP = 1;
    /** No size limit: images keep their own size. */
    public static final int DEFAULT_SIZE = 0;

    /**
     * Capacity handed to the memory cache.
     */
    private static final int MEMORY_ENTRIES = 48;
    /**
     * Three daemon threads shared by every loader, so at most three images decode at once and the
     * pool never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ImageLoader");
        t.setDaemon(true);
        return t;
    });
    /**
     * Results are posted here because views may only be touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set once, from the first loader built with a non-null context; later contexts do not replace
     * it.
     */
    static Context appContext;

    /**
     * Events of one load. A true return from onStart, onSuccess or onError means the callback
     * showed the placeholder, the bitmap or the failure itself.
     */
    public interface ImageCallback {
        boolean onStart(ImageHolder holder);

        boolean onSuccess(ImageHolder holder, Bitmap bitmap);

        boolean onError(ImageHolder holder, Throwable error);

        void onComplete(ImageHolder holder, boolean success);
    }

    /** Opens (and writes) the bytes an image URI names. */
    public interface StreamHandler {
        InputStream openStream(String uri);

        void writeStream(String uri, InputStream stream) throws IOException;
    }

    /** One load: its key (the URI, or the resource id as digits), its view and, once loaded, its bitmap. */
    public static class ImageHolder {
        /**
         * source and imageView are the same values as key and view under a second name.
         */
        public final String key;
        public final String source;
        public final ImageView view;
        public final ImageView imageView;
        public Bitmap bitmap;

        public ImageHolder(String key, ImageView view) {
            this.key = key;
            this.source = key;
            this.view = view;
            this.imageView = view;
        }
    }

    /** The source loaded when a load names none. */
    public static class Request {
        String uri;

        public Request setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * Files (paths and file://), content://, android.resource://, assets:/// and web addresses;
     * writes go to files and content URIs.
     */
    public static final StreamHandler defaultHandler = new StreamHandler() {
        // IOException is rethrown unchecked through sneaky, since openStream cannot declare it.
        @Override
        public InputStream openStream(String uri) {
            try {
                return open(uri);
            } catch (IOException e) {
                throw sneaky(e);
            }
        }

        private InputStream open(String uri) throws IOException {
            if (uri == null)
                throw new FileNotFoundException("No image uri");
            // A leading slash is read as a plain file path without URI parsing.
            if (uri.startsWith("/"))
                return new FileInputStream(uri);
            Uri parsed = Uri.parse(uri);
            String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase();
            switch (scheme) {
                case "file":
                    return new FileInputStream(parsed.getPath());
                case "assets":
                case "asset": {
                    String path = parsed.getPath() == null ? "" : parsed.getPath();
                    return requireContext().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
                }
                case ContentResolver.SCHEME_CONTENT:
                case ContentResolver.SCHEME_ANDROID_RESOURCE:
                    return requireContext().getContentResolver().openInputStream(parsed);
                case "http":
                case "https": {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    // Waits at most 15 s to connect and 30 s between reads; a timeout surfaces as
                    // an IOException.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int code = connection.getResponseCode();
                    // Any 4xx or 5xx status ends the connection and fails the load; lower codes
                    // return the body stream.
                    if (code >= 400) {
                        connection.disconnect();
                        throw new IOException("HTTP " + code + " for " + uri);
                    }
                    return connection.getInputStream();
                }
                default:
                    throw new FileNotFoundException("Unsupported image uri: " + uri);
            }
        }

        @Override
        public void writeStream(String uri, InputStream stream) throws IOException {
            OutputStream out;
            Uri parsed = Uri.parse(uri);
            // Unlike reading, schemes here are compared as written, without lowercasing.
            if (uri.startsWith("/"))
                out = new FileOutputStream(uri);
            else if ("file".equals(parsed.getScheme()))
                out = new FileOutputStream(parsed.getPath());
            else if (ContentResolver.SCHEME_CONTENT.equals(parsed.getScheme()))
                out = requireContext().getContentResolver().openOutputStream(parsed);
            else {
                // The input is closed here because the try below, which would close it, is never
                // reached.
                stream.close();
                throw new IOException("Not writable: " + uri);
            }
            // Both streams are closed when the copy ends, whether it finishes or fails.
            try (InputStream in = stream; OutputStream o = out) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    o.write(buffer, 0, n);
            }
        }
    };

    final Context context;
    /**
     * Reads for every load go through this; setStreamHandler(null) restores the default.
     */
    private StreamHandler streamHandler = defaultHandler;
    private MemoryCache memoryCache = new MemoryCache(MEMORY_ENTRIES);
    private boolean memoryCacheEnabled = true;
    private FileStorageBase diskCache;
    private boolean diskCacheEnabled = true;
    /**
     * Null means no placeholder resource; placeholderBitmap, when set, wins over it.
     */
    private Integer placeholder;
    private Integer errorImage;
    private Bitmap placeholderBitmap;
    private Bitmap errorBitmap;
    private int maxSize = DEFAULT_SIZE;
    /**
     * -1 matches neither SCALE_FIT nor SCALE_CROP, so by default show leaves the view's scale type
     * alone.
     */
    private int scaleType = -1;
    /**
     * 100 makes writeCache store PNG; lower values store lossy WebP.
     */
    private int quality = 100;
    private boolean fadeEnabled = true;
    private boolean cropEnabled = false;
    /**
     * Supplies the URI when load is called with an empty one.
     */
    private final Request request = new Request();

    public ImageLoader(Context context) {
        this.context = context;
        if (context != null && appContext == null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** With the loading and error images (resource ids; 0 for none). */
    public ImageLoader(Context context, int loadingResource, int errorResource) {
        this(context);
        // Zero leaves the field null, meaning no image for that state.
        if (loadingResource != 0)
            placeholder = loadingResource;
        if (errorResource != 0)
            errorImage = errorResource;
    }

    // ---- settings ----

    public void setStreamHandler(StreamHandler handler) {
        this.streamHandler = handler == null ? defaultHandler : handler;
    }

    public Integer getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(int resId) {
        placeholder = resId;
    }

    public void setLoadingBitmap(Bitmap bitmap) {
        placeholderBitmap = bitmap;
    }

    public Integer getFallback() {
        return errorImage;
    }

    public void setFallback(int resId) {
        errorImage = resId;
    }

    public void setErrorBitmap(Bitmap bitmap) {
        errorBitmap = bitmap;
    }

    /** The largest side of a loaded image, in dp (DEFAULT_SIZE for no limit). */
    public void setMaxSize(int dp) {
        // Negative values become 0, which means no limit.
        this.maxSize = Math.max(0, dp);
    }

    /** SCALE_FIT or SCALE_CROP: how the view shows a loaded image. */
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /** The compression quality (0-100) of the images written to the disk cache; 100 keeps them lossless. */
    public void setQuality(int quality) {
        // Clamped: 150 becomes 100 and -5 becomes 0.
        this.quality = Math.max(0, Math.min(100, quality));
    }

    /** Whether a loaded image fades in. */
    public void setFadeEnabled(boolean enabled) {
        this.fadeEnabled = enabled;
    }

    /** Whether a loaded image is cut to the square at its centre. */
    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
    }

    public void setMemoryCache(boolean enabled) {
        this.memoryCacheEnabled = enabled;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public MemoryCache getCache() {
        return memoryCache;
    }

    public void setDiskCache(FileStorageBase storage) {
        this.diskCache = storage;
        // Passing null turns the disk cache off as well as clearing it.
        this.diskCacheEnabled = storage != null;
    }

    public void setDiskCache(boolean enabled) {
        this.diskCacheEnabled = enabled;
    }

    /** The disk cache folder; the app's cache folder "images" when none was set. */
    public FileStorageBase getDiskCache() {
        // Created lazily; obtain reads only the diskCache field, so the disk cache is used only
        // once a folder was set or this getter has run.
        if (diskCache == null)
            diskCache = new FileStorageBase(requireContext(), requireContext().getCacheDir(), "images");
        return diskCache;
    }

    public Request getRequest() {
        return request;
    }

    /** A new image was written at the path: copies cached under it are dropped. */
    public void addPath(String path) {
        // Both copies go so the next load of the path reads the new file.
        memoryCache.remove(path);
        getDiskCache().remove(path);
    }

    /** Empties the memory cache. */
    public void clear() {
        memoryCache.clear();
    }

    // ---- loading ----

    public void load(String uri, ImageView view, ImageCallback callback) {
        // An empty or null uri falls back to the request's URI, which may itself be null and then
        // fails in obtain.
        if (TextUtils.isEmpty(uri))
            uri = request.getUri();
        start(uri, view, callback);
    }

    public void load(String uri, ImageCallback callback) {
        load(uri, null, callback);
    }

    /** Loads the drawable resource into the memory cache, for a later show of it. */
    public void load(int resId) {
        loadResource(resId, null, null);
    }

    public void displayImage(String uri, ImageView view) {
        load(uri, view, null);
    }

    public void loadResource(int resId, ImageView view, ImageCallback callback) {
        // The resource id travels as its decimal digits; obtain treats an all-digit key as a
        // resource, e.g. "42" is decoded with decodeResource(42).
        start(String.valueOf(resId), view, callback);
    }

    /**
     * The image of uri, loaded on the calling thread (from the memory cache when there); null when
     * it cannot be loaded.
     */
    public Bitmap getBitmap(String uri) {
        try {
            // Runs on the caller's thread and may block on disk or network; every failure becomes
            // null.
            return obtain(uri);
        } catch (Throwable e) {
            return null;
        }
    }

    private void start(final String key, final ImageView view, final ImageCallback callback) {
        final ImageHolder holder = new ImageHolder(key, view);
        // Remembers the newest key for the view; a null key is stored as "", matching how deliver
        // compares it.
        if (view != null)
            viewKeys.put(view, key == null ? "" : key);

        Bitmap cached = key != null && memoryCacheEnabled ? (Bitmap) memoryCache.get(key) : null;
        // The placeholder is set even on a cache hit, where deliver replaces it right away.
        if (callback == null || !callback.onStart(holder))
            showPlaceholder(view);
        if (cached != null) {
            deliver(holder, cached, null, callback);
            return;
        }
        // Both outcomes are captured as values so deliver always runs, with either a bitmap or an
        // error.
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = obtain(key);
            } catch (Throwable e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Throwable failure = error;
            MAIN.post(() -> deliver(holder, result, failure, callback));
        });
    }

    /** The last key asked for each view: a late result of an older load is not shown. */
    private final java.util.WeakHashMap<ImageView, String> viewKeys = new java.util.WeakHashMap<>();

    private void deliver(ImageHolder holder, Bitmap bitmap, Throwable error, ImageCallback callback) {
        ImageView view = holder.view;
        // Results without a view always count; for a view, only the key it was last asked for is
        // shown, so a slow older load cannot overwrite a newer image.
        boolean current = view == null || (holder.key == null ? "" : holder.key).equals(viewKeys.get(view));
        if (!current)
            return;
        if (bitmap != null) {
            holder.bitmap = bitmap;
            // The callback may take over the display; onComplete follows either way.
            if (callback == null || !callback.onSuccess(holder, bitmap))
                show(view, bitmap);
            if (callback != null)
                callback.onComplete(holder, true);
        } else {
            if (callback == null || !callback.onError(holder, error))
                showError(view);
            if (callback != null)
                callback.onComplete(holder, false);
        }
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (view == null)
            return;
        if (scaleType == SCALE_FIT)
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        else if (scaleType == SCALE_CROP)
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
        // Starts fully transparent and fades to opaque over 200 ms.
        if (fadeEnabled) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200).start();
        }
    }

    private void showPlaceholder(ImageView view) {
        if (view == null)
            return;
        // A placeholder bitmap takes precedence over the placeholder resource; with neither, the
        // view keeps what it shows.
        if (placeholderBitmap != null)
            view.setImageBitmap(placeholderBitmap);
        else if (placeholder != null && placeholder != 0)
            view.setImageResource(placeholder);
    }

    private void showError(ImageView view) {
        if (view == null)
            return;
        if (errorBitmap != null)
            view.setImageBitmap(errorBitmap);
        else if (errorImage != null && errorImage != 0)
            view.setImageResource(errorImage);
    }

    /** Loads key: memory cache, disk cache, then its source; the result is cached. */
    private Bitmap obtain(String key) throws IOException {
        // Null and empty keys fail here, so the digits test below never sees "".
        if (key == null || key.isEmpty())
            throw new FileNotFoundException("No image uri");
        Bitmap bitmap = memoryCacheEnabled ? (Bitmap) memoryCache.get(key) : null;
        if (bitmap != null)
            return bitmap;
        boolean resource = TextUtils.isDigitsOnly(key);
        // Resources skip the disk cache; files are used only when a folder is set and enabled.
        boolean useDisk = !resource && diskCacheEnabled && diskCache != null;
        File cacheFile = useDisk ? diskCache.getFile(key) : null;
        // A cache file that fails to decode leaves bitmap null, and the source is loaded again and
        // the file rewritten.
        if (cacheFile != null && cacheFile.isFile())
            bitmap = decode(readAll(new FileInputStream(cacheFile)));
        if (bitmap == null) {
            // Undecodable bytes or an unknown resource end in IOException, which deliver reports
            // through onError.
            bitmap = resource ? decodeResource(Integer.parseInt(key)) : decode(readAll(openSource(key)));
            if (bitmap == null)
                throw new IOException("Not an image: " + key);
            if (cacheFile != null)
                writeCache(cacheFile, bitmap);
        }
        if (memoryCacheEnabled)
            memoryCache.put(key, bitmap);
        return bitmap;
    }

    private InputStream openSource(String uri) throws IOException {
        InputStream in = streamHandler.openStream(uri);
        // A handler may return null instead of throwing; that becomes a FileNotFoundException.
        if (in == null)
            throw new FileNotFoundException("No stream for " + uri);
        return in;
    }

    private Bitmap decodeResource(int resId) {
        Resources resources = requireContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // BitmapFactory returns null for drawables that are not bitmaps (such as vector or shape
        // drawables), so those are drawn into a bitmap instead.
        if (bitmap == null) {
            Drawable drawable = requireContext().getDrawable(resId);
            bitmap = drawable == null ? null : BitmapUtils.toBitmap(drawable);
        }
        return bitmap == null ? null : shape(bitmap);
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // First pass reads only the size, without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int limit = maxPixels();
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (limit > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            int sample = 1;
            // Doubles the sample while half the image still reaches the limit: 4000 px with limit
            // 600 gives 2 (2000), 4 (1000), stops at 8 (500), so it decodes at 1000 px and shape
            // resizes it to 600.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit)
                sample *= 2;
            options.inSampleSize = sample;
        }
        // Without a limit, or when the size is unknown, options keep sample 1 and the full image
        // is decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bitmap == null ? null : shape(bitmap);
    }

    /** Cuts to the centre square when crop is on, then scales down to the size limit. */
    private Bitmap shape(Bitmap bitmap) {
        // Takes the centred square: 800x600 gives side 600 starting at x=100, y=0.
        if (cropEnabled && bitmap.getWidth() != bitmap.getHeight()) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        int limit = maxPixels();
        return limit > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > limit ? BitmapUtils.resize(bitmap, limit) : bitmap;
    }

    private int maxPixels() {
        if (maxSize <= 0)
            return 0;
        // Converts dp to pixels: 200 dp at density 2.0 is 400 px; 0 means no limit.
        float density = requireContext().getResources().getDisplayMetrics().density;
        return Math.round(maxSize * density);
    }

    private void writeCache(File file, Bitmap bitmap) {
        // Written to a .tmp file and renamed, so a reader never meets a half-written cache file;
        // on failure the temp file is deleted and the image is simply not cached.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            bitmap.compress(quality >= 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP_LOSSY, quality, out);
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file))
            tmp.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Fails until some loader was built with a non-null context.
     */
    static Context requireContext() {
        if (appContext == null)
            throw new IllegalStateException("No ImageLoader was made with a context");
        return appContext;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }
}
