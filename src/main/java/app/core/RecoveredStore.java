package app.core;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The quiz packages an earlier version of the app left in its files ("projects"), waiting to be
 * migrated to the app's storage.
 */
public class RecoveredStore {
    final File folder;

    public RecoveredStore(Context context) {
        this.folder = new File(context.getFilesDir(), "projects");
    }

    public File getFolder() {
        return folder;
    }

    /** The packages of the folder, by name; a package that cannot be read throws (QException). */
    public List<QPackage> listRecovered() {
        List<QPackage> packages = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) return packages;
        Arrays.sort(files);
        for (File file : files) {
            packages.add(Quasatro.read(Uri.fromFile(file).toString()));
        }
        return packages;
    }
}
