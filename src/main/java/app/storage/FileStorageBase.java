package app.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import resolver.UrlResolver;
import store.KeyValueStore;

/**
 * A folder of the app's files where each key is one file: the values of a named store (one
 * sub-folder per namespace), the entries of a disk cache, and the files a feature keeps under a
 * name. Values survive restarts as the files do.
 */
public class FileStorageBase extends KeyValueStore {

    /** Names files for keys without a context of its own (see toLocalPath). */
    public static final FileStorageBase INSTANCE = new FileStorageBase(null, (File) null);

    private static final int MAX_PLAIN_NAME = 120;

    private final File rootDir;
    private UrlResolver fileResolver;
    private boolean namespaced = false;

    /** The app's own store folder (files/storage), values in the default namespace. */
    public FileStorageBase(Context context) {
        this(context, context == null ? null : new File(context.getFilesDir(), "storage"));
        setNamespace(DEFAULT_NAMESPACE);
    }

    /** A folder given by its path from the external storage root, e.g. "Documents/QcmMaker/x". */
    public FileStorageBase(Context context, String path) {
        this(context, new File(Environment.getExternalStorageDirectory(), path == null ? "" : path));
    }

    public FileStorageBase(Context context, File dir) {
        super(context);
        this.rootDir = dir;
        this.namespace = null;
    }

    /** The folder name inside dir (dir itself when name is empty). */
    public FileStorageBase(Context context, File dir, String name) {
        this(context, name == null || name.isEmpty() ? dir : new File(dir, name));
    }

    // ---- namespace: a sub-folder of the root ----

    @Override
    public void setNamespace(String namespace) {
        super.setNamespace(namespace);
        namespaced = true;
    }

    public FileStorageBase named(String namespace) {
        setNamespace(namespace);
        return this;
    }

    // ---- folders and files ----

    /** The root folder, made first when create is set. */
    public File getRootDir(boolean create) {
        if (create && rootDir != null && !rootDir.exists())
            rootDir.mkdirs();
        return rootDir;
    }

    public File getDirectory(boolean create) {
        return getRootDir(create);
    }

    public File getStorageDirectory() {
        return getRootDir(false);
    }

    public File asFile() {
        return getRootDir(false);
    }

    private File valueDir() {
        return namespaced && namespace != null ? new File(rootDir, namespace) : rootDir;
    }

    /** The resolver that names the file of a key (a cache file for a URL); null names it from the key. */
    public void setFileResolver(UrlResolver resolver) {
        this.fileResolver = resolver;
    }

    /** The file kept under key (it may not exist yet); its folder is made. */
    public File getFile(String key) {
        File dir = valueDir();
        if (!dir.exists())
            dir.mkdirs();
        String name = fileResolver != null ? fileResolver.resolve(key) : null;
        return new File(dir, name != null && !name.isEmpty() ? name : toLocalPath(key));
    }

    /** A new empty file kept under name (an existing one is emptied). */
    public File createFile(String name) {
        File file = getFile(name);
        try {
            if ((file.exists() && !file.delete()) || !file.createNewFile())
                throw new IOException("Unable to create " + file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /**
     * The file name of a key: the key encoded, or a digest of it when too long for a file name.
     */
    public String toLocalPath(String key) {
        try {
            String name = URLEncoder.encode(key, "UTF-8").replace("*", "%2A");
            if (name.length() <= MAX_PLAIN_NAME && !name.startsWith("."))
                return name;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder out = new StringBuilder("h_");
            for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }

    private static String keyOf(String fileName) {
        if (fileName.startsWith("h_") || fileName.startsWith("."))
            return null;
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---- the values, one file each ----

    @Override
    protected String readValue(String key) {
        File file = getFile(key);
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void writeValue(String key, String value) {
        File file = getFile(key);
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    @Override
    protected boolean removeValue(String key) {
        File file = getFile(key);
        return file.exists() && file.delete();
    }

    @Override
    protected Set<String> keys() {
        Set<String> keys = new HashSet<>();
        File[] files = valueDir() == null ? null : valueDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || file.getName().endsWith(".tmp"))
                    continue;
                String key = keyOf(file.getName());
                keys.add(key != null ? key : file.getName());
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String key) {
        return key != null && getFile(key).exists();
    }

    @Override
    public int size() {
        File[] files = valueDir() == null ? null : valueDir().listFiles();
        int n = 0;
        if (files != null)
            for (File file : files)
                if (file.isFile() && !file.getName().endsWith(".tmp"))
                    n++;
        return n;
    }

    /** Deletes every value file; false when one could not be deleted. */
    @Override
    public boolean clear() {
        boolean done = true;
        File[] files = valueDir() == null ? null : valueDir().listFiles();
        if (files != null)
            for (File file : files)
                if (file.isFile())
                    done &= file.delete();
        return done;
    }

    // ---- whole texts ----

    public String read(String key) {
        return readValue(key);
    }
}
