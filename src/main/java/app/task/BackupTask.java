package app.task;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.cache.DocumentFileUtils;
import app.core.AnalyticsProvider;
import app.stream.StreamPipe;

/**
 * Copies the folder of the projects an earlier version left (files/projects) to a destination
 * folder (a file: uri, or a document tree uri), and removes the copied files when asked. Settles
 * with the number of files copied.
 */
public class BackupTask extends worker.WorkerTask<Integer> {

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        Uri destination = (Uri) args.get(0);
        boolean removeFile = args.getBoolean(1);
        Context context = AnalyticsProvider.getAppContext();
        File source = new File(context.getFilesDir(), "projects");
        int count = 0;
        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) continue;
                try (InputStream in = new FileInputStream(file); OutputStream out = open(context, destination, file.getName())) {
                    StreamPipe.copy(in, out, 4096);
                }
                count++;
                if (removeFile) file.delete();
            }
        }
        succeedWith(count);
    }

    private static OutputStream open(Context context, Uri folder, String name) throws Exception {
        if ("file".equals(folder.getScheme())) {
            File dir = new File(folder.getPath());
            dir.mkdirs();
            return new FileOutputStream(new File(dir, name));
        }
        DocumentFile file = DocumentFileUtils.createFile(context, folder, name);
        return context.getContentResolver().openOutputStream(file.getUri());
    }
}
