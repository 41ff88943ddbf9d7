package app.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import app.utils.PathUtils;
import utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers for building, testing and creating Storage Access Framework document and tree
 * URIs.
 */
public abstract class DocumentFileUtils {

    public static boolean isChildDocumentOf(Context context, Uri parent, Uri maybeChild) throws FileNotFoundException {
        ContentResolver cr = context.getContentResolver();
        return isChildDocument(cr, parent, maybeChild);
    }

    /**
     * Tests if the given {@link Uri} exists already
     * @param context the context of the application
     * @param documentOrTree the {@link Uri} of the target document
     * @return true if the {@link Uri} point to an existing document, false otherwise
     */
    public static boolean documentExists(Context context, Uri documentOrTree) {

        if (documentOrTree == null) return false;
        // A bare tree URI is turned into a document-in-tree URI, so the query targets the document
        // itself.
        if (isTreeUri(documentOrTree) && !DocumentsContract.isDocumentUri(context, documentOrTree))
            documentOrTree = asDocumentUri(documentOrTree);

        try {
            return queryExists(context, documentOrTree);
        } catch (Exception e) {
            // Second attempt: rebuild a tree URI from the document ID and query it as a document.
            // If that fails as well, the result is false.
            try {
                String documentId = DocumentsContract.getDocumentId(documentOrTree);
                Uri documentUri = DocumentsContract.buildTreeDocumentUri(documentOrTree.getAuthority(), documentId);
                return queryExists(context, asDocumentUri(documentUri));
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public static boolean isSameDocument(Uri uri1, Uri uri2) {
        try {
            // Any exception, such as a null URI or a non-document URI, gives false. Two null
            // references still give true through the identity check.
            return (uri1 == uri2) || Objects.equals(uri1.toString(), uri2.toString()) || (
                    getDocumentId(uri1).equals(getDocumentId(uri2))
            );
        }catch (Exception er){
            return false;
        }
    }

    public static boolean isTreeUri(Uri uri) {
        if (uri == null) return false;
        java.util.List<String> pathSegments = uri.getPathSegments();
        return pathSegments.size() >= 2
                && "tree".equals(pathSegments.get(0));
    }

    /**
     * Resolves the given {@link Uri} to a file path and then to its document {@link Uri}
     *
     * @param context  the context of the application
     * @param filePath the {@link Uri} to be resolved
     * @return the document {@link Uri} for the resolved path, or null if no path could be resolved
     */
    public static Uri getDocumentUriForPath(Context context, Uri filePath) {
        String path = DocumentUriUtils.resolvePath(context, filePath);
        return StringUtils.isEmpty(path)
                ? null
                : DocumentUriUtils.getDocumentUri(context, new File(path));
    }

    /**
     * Removes all {@link Uri} references that are nested to other uris
     *
     * @param uris the array of {@link Uri} to evaluate
     * @return An array that are not nested.
     */
    public static Uri[] removeNestedUris(Uri... uris) {
        // A URI is dropped when its document ID starts with another surviving URI's ID. Of two
        // equal IDs, the one that comes first survives. An ID failure on the outer URI is not
        // caught.
        List<Uri> toRemove = new ArrayList<>();
        List<Uri> result = new ArrayList<>(Arrays.asList(uris));
        for (Uri uri1 : uris) {
            String escape = getDocumentId(uri1);
            if (toRemove.contains(uri1))
                continue; //The current item is already marked as nested

            for (Uri uri2 : uris) {

                if (uri1 == uri2 || toRemove.contains(uri2))
                    continue; //Comparing the same item reference and a removed item

                try {
                    String compared = getDocumentId(uri2);
                    if (compared.equals(escape) || compared.startsWith(escape.endsWith(":") || escape.endsWith("/") ? escape : escape + "/"))
                        toRemove.add(uri2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!toRemove.isEmpty()) {
            for (Uri uri : toRemove)
                result.remove(uri);
            // When nothing is nested, the caller's own array is returned.
            uris = result.toArray(new Uri[result.size()]);
        }
        return uris;
    }

    /**
     * Creates the document's name inside its parent directory. If that fails, it falls back to
     * creating it by path. Returns null for a top-level ID that has no '/'.
     */
    private static DocumentFile findOrCreateInParent(Context context, Uri documentOrTree, String defaultMime) {
        if (!isTreeUri(documentOrTree))
            documentOrTree = toDocumentUri(documentOrTree);

        if (documentExists(context, documentOrTree))
            return fromUri(context, documentOrTree);

        Uri treeUri = toTreeUri(documentOrTree);
        String documentId = getDocumentId(documentOrTree);
        File file = new File(documentId);
        String documentName = file.getName();
        // For the ID "primary:A/B/c", the name is "c", the root tree is "primary:A" and the parent
        // is "primary:A/B".
        String rootTreeId = file.getPath().split("/")[0];
        Uri finalTreeUri = DocumentsContract.buildTreeDocumentUri(treeUri.getAuthority(), rootTreeId);
        File parent = file.getParentFile();
        if (parent == null)//The given file is start level directory
            return null;

        Uri parentTreeUri = DocumentsContract.buildDocumentUriUsingTree(finalTreeUri, parent.getPath());

        try {
            DocumentFile parentDir = createFileWithMime(context, parentTreeUri, documentName, defaultMime);
            if (parentDir == null) {
                return createDocumentFromPath(context, documentOrTree, defaultMime);
            }
            return parentDir;
        } catch (Exception e) {
            return createDocumentFromPath(context, documentOrTree, defaultMime);
        }
    }


    private static DocumentFile createDocumentFromPath(Context context, Uri treeUri, String defaultMime) {
        if (!isTreeUri(treeUri))
            treeUri = toDocumentUri(treeUri);
        Uri parentTreeUri = toTreeUri(treeUri);
        String documentId = getDocumentId(treeUri);
        return createFileWithMime(context, parentTreeUri, new File(documentId).getName(), defaultMime);
    }

    /**
     * Below API 29 the provider's isChildDocument method is invoked through ContentResolver.call.
     * Every failure, including a missing reply or missing field, is logged and gives false.
     */
    private static boolean isChildDocumentLegacy(ContentResolver contentResolver, Uri parent, Uri maybeChild) {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("uri", parent);
            bundle.putParcelable("android.content.extra.TARGET_URI", maybeChild);

            Bundle result;
            // The call overload that takes an authority string is only used from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                result = contentResolver.call(parent.getAuthority(), "android:isChildDocument", null, bundle);
            else
                result = contentResolver.call(parent, "android:isChildDocument", null, bundle);

            if (result == null)
                throw new RemoteException("Failed to get a response from isChildDocument query.");

            if (!result.containsKey("result"))
                throw new RemoteException("Response did not include result field..");

            return result.getBoolean("result");
        } catch (Exception e) {
            Log.w("DocumentFileUtils", "Failed to create document", e);
            return false;
        }
    }

    /**
     * Throws if the query fails or returns no cursor. The cursor is closed on every path.
     */
    private static boolean queryExists(Context context, Uri treeUri) {
        Cursor cursor = null;
        String[] columns = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID};
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(treeUri, columns, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            throw e;
        } finally {
            closeQuietly(cursor);
        }
    }

    public static Uri buildChildUri(Uri documentOrTree, String childPath) {
        if (!isTreeUri(documentOrTree))
            documentOrTree = toDocumentUri(documentOrTree);

        // For example, "primary:Docs" with "a.txt" gives the ID "primary:Docs/a.txt". The result
        // is a plain document URI, not one under a tree.
        String newDocumentId = getDocumentId(documentOrTree) + "/" + childPath;
        String authority = documentOrTree.getAuthority();
        return DocumentsContract.buildDocumentUri(authority, newDocumentId);
    }

    public static Uri toDocumentUri(Uri docUri) {
        if (docUri == null)
            return null;

        String documentId = getDocumentId(docUri);
        return DocumentsContract.buildDocumentUriUsingTree(toTreeUri(docUri), documentId);
    }

    public static Uri getChildDocumentUri(Uri parent, String childName) {
        return toDocumentUri(buildChildUri(parent, childName));
    }

    /**
     * The listing uses the document's parent directory, not the document itself.
     */
    public static Uri getChildrenUri(Uri tree) {
        String documentId = DocumentsContract.getDocumentId(tree);
        String rootPath = new File(documentId).getParent();
        if (!isTreeUri(tree))
            tree = toTreeUri(tree);
        return DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootPath);
    }

    public static Uri getParentUri(Uri child) {
        String documentId = DocumentsContract.getDocumentId(child);
        String rootPath = new File(documentId).getParent();
        // A top-level ID with no '/' falls back to the root of its own volume.
        if (rootPath == null) {
            rootPath = documentId.split(":")[0] + ":";
        }
        return DocumentsContract.buildDocumentUri(child.getAuthority(), rootPath);
    }

    public static Uri toTreeUri(Uri doc) {
        if (doc == null)
            return null;

        String documentId = getDocumentId(doc);
        // The tree is rooted at the parent directory. For a top-level ID such as "primary:Docs",
        // it uses the volume root "primary:".
        String parentDocId = new File(documentId).getParent();
        if (parentDocId == null)
            parentDocId = documentId.split(":")[0] + ":";
        return DocumentsContract.buildTreeDocumentUri(doc.getAuthority(), parentDocId);
    }

    public static Uri asDocumentUri(Uri treeUri) {
        String documentId;
        // getDocumentId throws IllegalArgumentException on a bare tree URI. In that case the
        // tree's own document ID is used.
        try {
            documentId = DocumentsContract.getDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception ignore) {
            }
        }
    }

    public static DocumentFile createFile(Context context, Uri parentOrDocumentUri, String displayName) {
        return createFileWithMime(context, parentOrDocumentUri, displayName, "application/octet-stream");
    }

    public static DocumentFile createFileWithMime(Context context, Uri parentOrDocumentUri, String displayName, String mime) {
        return createFileInternal(context, parentOrDocumentUri, displayName, mime, true);
    }

    /**
     * When ensureBaseDir is set, missing parent directories are created first. On failure with a
     * tree target, it retries with a URI rebuilt from the document ID. It stops when the rebuilt
     * URI equals the input, which prevents endless recursion.
     */
    public static DocumentFile createFileInternal(Context context, Uri parentOrDocumentUri, String displayName, String mime, boolean ensureBaseDir) {
        Uri targetUri = parentOrDocumentUri;
        try {
            if (!DocumentsContract.isDocumentUri(context, parentOrDocumentUri))
                targetUri = asDocumentUri(parentOrDocumentUri);

            if (ensureBaseDir && !documentExists(
                    context,
                    targetUri))
                ensureParentDirectories(context, targetUri);


            // A null MIME type means a generic binary file.
            if (mime == null)
                mime = "application/octet-stream";

            ContentResolver cr = context.getContentResolver();
            Uri result = DocumentsContract.createDocument(cr, targetUri, mime, displayName);
            return DocumentFile.fromSingleUri(context, result);
        } catch (Exception e) {
            e.printStackTrace();
            if (isTreeUri(targetUri)) {
                String documentId = DocumentsContract.getDocumentId(targetUri);
                Uri documentUri = DocumentsContract.buildDocumentUri(targetUri.getAuthority(), documentId);
                Uri documentOrTreeUri = toDocumentUri(documentUri);

                return !Objects.equals(documentOrTreeUri.toString(), parentOrDocumentUri.toString())
                        ? createFileWithMime(context, documentOrTreeUri, displayName, mime) : null;
            }
        }
        return null;
    }

    public static DocumentFile createDirectory(Context context, Uri directory) {
        String mime = "vnd.android.document/directory";
        return findOrCreateInParent(context, directory, mime);
    }

    /**
     * Walks up from the given URI, collecting each directory that does not exist. Returns true
     * when nothing is missing.
     */
    public static boolean ensureParentDirectories(Context context, Uri parentUri) {
        final List<Uri> toCreate = new ArrayList<>();
        if (!isTreeUri(parentUri))
            parentUri = toDocumentUri(parentUri);
        String rootId;
        String rootTreeId;
        // Walks up the hierarchy collecting every missing directory
        for (; parentUri != null && !documentExists(context, parentUri); parentUri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(parentUri.getAuthority(), rootTreeId), rootId)) {
            toCreate.add(parentUri);
            String documentId = DocumentsContract.getDocumentId(parentUri);
            File parent = new File(documentId).getParentFile();
            if (parent == null)
                break;
            rootId = parent.getPath();
            parent = parent.getParentFile();
            if (parent == null) {
                break;
            }
            rootTreeId = parent.getPath();
        }
        if (toCreate.isEmpty())
            return true;

        try {
            // Created from the top down, so each parent exists before its child.
            for (int i = toCreate.size() - 1; i >= 0; i--)
                if (findOrCreateFile(context, toCreate.get(i), "vnd.android.document/directory") == null)
                    return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * No MIME is passed, so a missing file is created as application/octet-stream.
     */
    public static DocumentFile findFile(Context context, Uri file) {
        return findOrCreateFile(context, file, null);
    }

    /**
     * Tries creating under the parent first, then by path. Returns null only when both attempts
     * fail.
     */
    public static DocumentFile findOrCreateFile(Context context, Uri fileDocumentOrTreeUri, String fileMime) {
        try {
            DocumentFile file = findOrCreateInParent(context, fileDocumentOrTreeUri, fileMime);
            if (file == null)
                file = createDocumentFromPath(context, fileDocumentOrTreeUri, fileMime);

            return file;
        } catch (Exception e) {
            try {
                return createDocumentFromPath(context, fileDocumentOrTreeUri, fileMime);
            } catch (Exception e1) {
                e.printStackTrace();
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static DocumentFile fromUri(Context context, Uri treeOrDocument) {
        return isTreeUri(treeOrDocument)
                ? DocumentFile.fromTreeUri(context, treeOrDocument)
                : DocumentFile.fromSingleUri(context, treeOrDocument);
    }

    /**
     * Attempts to extract the absolute file path from the given document or tree {@link Uri}
     *
     * @param context           the context of the application
     * @param documentOrTreeUri the {@link Uri} instance to be exposed to Unix path
     * @return the absolute file path for the given document or path or already an absolute Unix file path
     */
    public static String getFilePath(Context context, Uri documentOrTreeUri) {
        if (documentOrTreeUri == null)
            return null;

        // A file or a "primary:" storage document gives its file's absolute path. Any other
        // non-empty URI path is returned as is, and the display name only when the path is empty.
        String path = DocumentUriUtils.getPath(context, documentOrTreeUri);
        path = PathUtils.normalize(path != null ? path : documentOrTreeUri.getPath());

        if (!StringUtils.isEmpty(path))
            return path;

        if (DocumentsContract.isDocumentUri(context, documentOrTreeUri)) {
            String name = getFileName(context, documentOrTreeUri);
            path = PathUtils.normalize(name);
        }

        return path;
    }

    /**
     * Retrieve the file name for the given document Uri or abstracted file Uri
     *
     * @param context           the context of the application
     * @param documentOrTreeUri the entry to be resolved
     * @return The file name for the given resource or null if it could not be resolved
     */
    public static String getFileName(Context context, Uri documentOrTreeUri) {
        DocumentFile documentFile = fromUri(context, documentOrTreeUri);
        return documentFile != null ? documentFile.getName() : null;
    }

    /**
     * A helper for retrieving the document id for the given resource whatever it is document or tree
     *
     * @param documentOrTreeUri the {@link Uri} to be resolved
     * @return the extracted document ID for the given {@link Uri}
     */
    public static String getDocumentId(Uri documentOrTreeUri) {
        if (documentOrTreeUri == null)
            return null;

        if (isTreeUri(documentOrTreeUri)) {
            documentOrTreeUri = asDocumentUri(documentOrTreeUri);
        }
        return DocumentsContract.getDocumentId(documentOrTreeUri);
    }

    /**
     * A helper for retrieving the document id for the given resource whatever it is document or tree
     *
     * @param treeOrDocument the {@link Uri} to be resolved
     * @return the extracted document ID for the given {@link Uri} or defaultId if specified parent is not handled by {@link DocumentsContract}
     */
    public static String getDocumentIdOrDefault(Uri treeOrDocument, String defaultId) {
        try {
            return getDocumentId(treeOrDocument);
        } catch (Exception ignored) {
            return defaultId;
        }
    }

    /**
     * @apiNote This method takes extra steps to resolve the given {@link Uri}. Call this method only when necessary.
     * @param context         the context of the application
     * @param treeOrDocuments the document {@link Uri}
     * @return the document's {@link Uri} for the given entry by resolving the whole tree if necessary
     */
    public static Uri getDocumentUri(Context context, Uri treeOrDocuments) {
        return isTreeUri(treeOrDocuments)
                ? DocumentFile.fromTreeUri(context, treeOrDocuments).getUri()
                : treeOrDocuments;
    }

    public static boolean isChildDocument(ContentResolver contentResolver, Uri parent, Uri maybeChild) throws FileNotFoundException {
        // URIs from different authorities are never treated as parent and child, and no query is
        // made.
        if (parent == null || maybeChild == null || !Objects.equals(parent.getAuthority(), maybeChild.getAuthority()))
            return false;

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? DocumentsContract.isChildDocument(contentResolver, parent, maybeChild)
                : isChildDocumentLegacy(contentResolver, parent, maybeChild);
    }

    /** The folder holding the document. */
    public static Uri getDirectoryUri(Context context, Uri document) {
        return getParentUri(document);
    }

    /** A tree uri, which asDocumentUri turns into the uri of a document of the tree. */
    public static boolean isConvertibleToDocumentUri(Uri uri) {
        return uri != null && isTreeUri(uri);
    }
}
