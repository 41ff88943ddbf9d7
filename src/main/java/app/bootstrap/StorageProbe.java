package app.bootstrap;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import app.cache.ButtonSpec;

import java.io.File;

/**
 * The folder proposed for storage access under scoped storage: Documents/QcmMaker on the primary
 * external storage. Gives (document uri for the picker's initial location, the folder, whether this
 * call created it) so a caller can remove a folder it made when access was not granted.
 */
public final class StorageProbe {
    private StorageProbe() {
    }

    public static ButtonSpec<Uri, File, Boolean> create(boolean createIfMissing) {
        String relativePath = Environment.DIRECTORY_DOCUMENTS + "/QcmMaker";
        File folder = new File(Environment.getExternalStorageDirectory(), relativePath);
        boolean created = createIfMissing && !folder.exists() && folder.mkdirs();
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relativePath);
        return ButtonSpec.create(uri, folder, created);
    }
}
