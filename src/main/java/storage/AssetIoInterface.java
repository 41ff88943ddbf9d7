/*
 * Opens packages stored as app assets. A uri fragment selects an entry inside the package's zip
 * instead of the whole file.
 */
package storage;

import android.content.Context;

import com.quasatro.core.io.IOInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Packages read from the app's assets ("assets:///name.qcm"); an entry ("#entry") is read from
 * the package's zip.
 */
public class AssetIoInterface implements IOInterface {
    final Context context;

    public AssetIoInterface(Context context) {
        this.context = context;
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        String path = uri.getPath();
        InputStream in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        String entryName = uri.getFragment();
        if (entryName == null || entryName.isEmpty())
            return in;
        ZipInputStream zip = new ZipInputStream(in);
        // Returning zip here leaves it positioned at the entry, so reads give only that entry's
        // bytes. A missing entry closes the asset stream.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            if (entryName.equals(entry.getName()))
                return zip;
        zip.close();
        throw new FileNotFoundException("No entry " + entryName + " in " + uri);
    }
}
