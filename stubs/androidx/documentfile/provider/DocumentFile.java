// Stand-in for androidx.documentfile.provider.DocumentFile (not served here): a file or folder named
// by a file: URI, a single document URI or the document of a tree URI (Storage Access Framework),
// asking the file system or the document's provider for its name and type, its children (in a tree)
// and for creating a child folder or deleting it.
package androidx.documentfile.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentFile {
    private final Context context;
    private final Uri uri;
    private final boolean tree;

    DocumentFile(Context context, Uri uri, boolean tree) {
        this.context = context;
        this.uri = uri;
        this.tree = tree;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new DocumentFile(context, singleUri, false);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if ("file".equals(treeUri.getScheme())) return new DocumentFile(context, treeUri, true);
        String id = DocumentsContract.isDocumentUri(context, treeUri) ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        if (id == null) throw new IllegalArgumentException("Could not get document ID from Uri: " + treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
        if (documentUri == null) throw new NullPointerException("Failed to build documentUri from a tree: " + treeUri);
        return new DocumentFile(context, documentUri, true);
    }

    private File file() { return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null; }

    public Uri getUri() { return uri; }

    /** The display name its provider gives, or null when the provider does not know the document. */
    public String getName() {
        File f = file();
        return f != null ? f.getName() : query(uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        File f = file();
        return f != null ? f.isDirectory() : DocumentsContract.Document.MIME_TYPE_DIR.equals(query(uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public DocumentFile[] listFiles() {
        List<DocumentFile> children = new ArrayList<>();
        File f = file();
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null) for (File c : files) children.add(new DocumentFile(context, Uri.fromFile(c), true));
        } else {
            if (!tree) throw new UnsupportedOperationException();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try (Cursor c = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext())
                    children.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)), true));
            } catch (Exception e) {
                // a provider that cannot list the folder gives no children
            }
        }
        return children.toArray(new DocumentFile[0]);
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile child : listFiles()) if (displayName.equals(child.getName())) return child;
        return null;
    }

    /** Creates a child folder; null when it cannot be created. */
    public DocumentFile createDirectory(String displayName) {
        File f = file();
        if (f != null) {
            File dir = new File(f, displayName);
            return dir.isDirectory() || dir.mkdir() ? new DocumentFile(context, Uri.fromFile(dir), true) : null;
        }
        if (!tree) throw new UnsupportedOperationException();
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
            return created == null ? null : new DocumentFile(context, created, true);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        File f = file();
        if (f != null) return f.delete();
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    private String query(Uri documentUri, String column) {
        try (Cursor c = context.getContentResolver().query(documentUri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
