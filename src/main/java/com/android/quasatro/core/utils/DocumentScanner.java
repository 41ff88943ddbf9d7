package com.android.quasatro.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import app.cache.DocumentFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An utils to scan an Document file
 */
public abstract class DocumentScanner {
    // default projection columns
    public static final String[] DEFAULT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
    };

    /**
     * Query in a cursor
     */
    private static void queryCursor(ContentResolver resolver,
                                    String[] projection,
                                    DocumentVisitor visitor,
                                    Uri docUri
    ) {
        // The cursor lives outside the try so the finally block can close it whether the query
        // returns null, throws, or the visitor throws.
        Cursor c = null;
        try {
            // The query may return null; then no row is visited.
            c = resolver.query(docUri, projection, null, null, null);
            if (visitor != null && c != null) {
                while (c.moveToNext()) {
                    visitor.accept(c, docUri);
                }
            }
        } catch (Exception e) {
            // Every failure, including one thrown by the visitor, ends here: the remaining rows
            // are skipped and the failure is passed on to the caller.
            e.printStackTrace();
            Log.w(DocumentScanner.class.getSimpleName(), "Failed query: " + e);
            throw e;
        } finally {
            // The isClosed check avoids a second close if a visitor closed the cursor itself.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Query the children of a tree uri
     */
    private static void queryChildren(ContentResolver resolver,
                                      String[] projection,
                                      DocumentVisitor visitor,
                                      Uri documentTreeUri
    ) {
        // The listing is built from the tree's root id, so only the root's direct children come
        // back, not the root row itself.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentTreeUri,
                DocumentsContract.getTreeDocumentId(documentTreeUri));
        queryCursor(resolver, projection, visitor, childrenUri);
    }

    /**
     * Query a content uri or a tree uri
     */
    private static void queryDocuments(ContentResolver resolver,
                                       String[] projection,
                                       DocumentVisitor visitor,
                                       Uri uri
    ) {
        // A tree uri is expanded into its children; any other uri is queried exactly as given.
        if (DocumentsContract.isTreeUri(uri)) {
                queryChildren(resolver, projection, visitor, uri);
        } else {
            queryCursor(resolver, projection, visitor, uri);
        }
    }

    /**
     * Wraps the visitor so that, when recursive, each directory row is re-queried with the same
     * wrapper, descending to any depth. A folder is reported before its contents unless
     * hideDirectories. A null visitor still runs the top query but visits nothing.
     */
    private static void queryRecursive(ContentResolver resolver,
                                       final String[] projection,
                                       final DocumentVisitor visitor,
                                       final Uri docUri,
                                       final boolean recursive,
                                       final boolean hideDirectories

    ) {
        queryDocuments(resolver, projection, visitor != null ? new DocumentVisitor() {
            @Override
            public void accept(final Cursor c, Uri uri) {
                int mimeTypeIndex = c.getColumnIndex(Document.COLUMN_MIME_TYPE);
                int docIdIndex = c.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
                // Rows without a mime type or document id column, non-directories, and every row
                // when recursive is false go straight to the visitor.
                if (mimeTypeIndex >= 0 && docIdIndex >= 0 && recursive
                        && Document.MIME_TYPE_DIR.equals(c.getString(mimeTypeIndex))) {
                    if (!hideDirectories) {
                        visitor.accept(c, uri);
                    }
                    Uri folderUri;
                    String documentId = c.getString(docIdIndex);
                    // This tests the top-level docUri, not the row's uri. The folder's children
                    // listing is built under that same tree.
                    if (DocumentFileUtils.isTreeUri(docUri)) {
                        folderUri = DocumentsContract.buildDocumentUriUsingTree(docUri, documentId);
                        folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri,
                                DocumentsContract.getDocumentId(folderUri));
                    } else {
                        folderUri = DocumentsContract.buildTreeDocumentUri(docUri.getAuthority(), documentId);
                        folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, documentId);
                    }
                    // Passing this keeps the same folder handling at every depth. Nested rows
                    // reach the visitor with that folder's children uri.
                    queryCursor(resolver, projection, this, folderUri);
                } else {
                    visitor.accept(c, uri);
                }
            }
        } : null, docUri);
    }

    /**
     * return true if the folder contains "displayName"
     *
     * @param resolver    the resolver
     * @param uri         the folder
     * @param displayName the name to check the presence
     * @return true if the folder contains "displayName"
     */
    public static boolean containsName(ContentResolver resolver, Uri uri, String displayName) {
        boolean contains = false;
        Cursor c = null;
        // A tree uri is turned into its root's children listing; any other uri is queried as
        // given.
        Uri childrenUri = DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
                : uri;
        try {
            // The display name is the first projected column, hence getString(0) below.
            c = resolver.query(childrenUri, new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_DOCUMENT_ID}, null, null, null);
            // If the query yields no cursor or fails, the catch below leaves the result false.
            while (c.moveToNext()) {
                // Exact, case-sensitive match; a null displayName matches only a row whose name is
                // null.
                if (Objects.equals(displayName, c.getString(0))) {
                    contains = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(DocumentScanner.class.getSimpleName(), "Failed query: " + e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // A failed query and a missing name both give false.
        return contains;
    }

    /**
     * Start a document scanning
     *
     * @param context the context
     * @return a ScanBuilder instance
     */
    public static ScanBuilder builder(Context context) {
        return new ScanBuilder(context);
    }

    /**
     * Start a document scanning
     *
     * @param context the context
     * @param mapper  the mapper
     * @return a ScanBuilder instance
     */
    public static ScanBuilder builderWithMapper(Context context, DocumentMapper mapper) {
        ScanBuilder builder = new ScanBuilder(context);
        builder.setMapper(mapper);
        return builder;
    }

    /**
     * Query projected document
     *
     * @param context    the context
     * @param projection the projection columns
     * @param visitor    the document visitor
     * @param documentFile the document
     * @param recursively is recursive query
     * @param hideDirectories hide folders from visitor
     */
    public static void queryContext(Context context,
                                    String[] projection,
                                    DocumentVisitor visitor,
                                    Uri documentFile,
                                    boolean recursively,
                                    boolean hideDirectories) {
        queryRecursive(context.getContentResolver(), projection, visitor, documentFile, recursively, hideDirectories);
    }

    /**
     * Collects mapped values from the projected document
     *
     * @param context       the context
     * @param failFast      indicate if the query must stop
     * @param projection    the projections
     * @param mapper        the mapper
     * @param listener      the scan listener
     * @param flattenTrees  scan recursively and drop nested documents
     * @param documentFiles The documents to scan
     * @return the mapped values
     */
    private static List collectMapped(final Context context,
                                      final boolean failFast,
                                      final String[] projection,
                                      final DocumentMapper mapper,
                                      ScanListener listener,
                                      boolean flattenTrees,
                                      final Uri... documentFiles
    ) {
        final List qList = new ArrayList<>();
        // Returns an empty list, never null, when there are no uris, no mapper or no projection
        // columns.
        if (documentFiles != null && documentFiles.length != 0 && mapper != null && projection != null && projection.length != 0) {
            // Nested-uri removal runs only when flattening and when there are at least two uris to
            // compare.
            Uri[] checked = flattenTrees && documentFiles.length > 1
                    ? DocumentFileUtils.removeNestedUris(documentFiles) : documentFiles;
            for (final Uri docUri : checked) {
                try {
                    if (listener != null) {
                        listener.onStart(docUri);
                    }
                    // Folders are hidden only while descending. With flattenTrees off, directory
                    // rows reach the mapper like files.
                    queryContext(context, projection, new DocumentVisitor() {
                        @Override
                        public void accept(Cursor c, Uri uri) {
                            // A mapper failure skips only that row; the scan goes on.
                            try {
                                // For tree-based listings the row's own document uri is rebuilt
                                // from its id. The mapper then gets one uri per document instead
                                // of the shared listing uri.
                                if (DocumentsContract.isTreeUri(uri)) {
                                    int docIdIndex = c.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
                                    if (docIdIndex >= 0) {
                                        uri = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(docIdIndex));
                                    }
                                }
                                Object t = mapper.map(c, uri);
                                if (t != null) {
                                    qList.add(t);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, docUri, flattenTrees, true);
                    // Mapper failures are caught further down. This catch sees query failures and
                    // exceptions from listener callbacks or from building the uri to query.
                    if (listener != null) {
                        listener.onEnd(docUri);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(docUri, e);
                    }
                    if (failFast) {
                        // The try body throws only unchecked exceptions, so rethrowing e needs no
                        // throws clause.
                        throw e;
                    }
                }
            }
        }
        return qList;
    }

    /**
     * Document scan mapper
     */
    public interface DocumentMapper {
        /**
         * Maps the cursor values
         *
         * @param c the cursor
         * @return the mapped data or null to ignore
         */
        Object map(Cursor c, Uri documentUri);
    }

    /**
     * Called once per cursor row, with the cursor on that row. The cursor is closed after the
     * query, so it must not be kept.
     */
    public interface DocumentVisitor {
        void accept(Cursor c, Uri documentUri);
    }

    /**
     * For each top-level uri, onStart comes first, then either onEnd or onError.
     */
    public interface ScanListener {
        void onStart(Uri scanedFile);

        void onError(Uri scanedFile, Throwable error);

        void onEnd(Uri scanedFile);
    }

    /**
     * Builder
     */
    public static class ScanBuilder {
        boolean failFast, flattenTrees;
        String[] columns = DEFAULT_PROJECTION;
        DocumentMapper mapper;
        ScanListener listener;
        Context context;

        ScanBuilder(Context context) {
            this.context = context;
        }

        public ScanBuilder setMapper(DocumentMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public ScanBuilder setListener(ScanListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Null or empty input falls back to DEFAULT_PROJECTION. The document id is always appended
         * when missing, because per-document uris are built from it. For example,
         * (COLUMN_DISPLAY_NAME) becomes {COLUMN_DISPLAY_NAME, COLUMN_DOCUMENT_ID}. The mime type
         * is not added: without it every row looks like a file and no folder is descended into.
         */
        public ScanBuilder setColumns(String... columns) {
            if (columns == null || columns.length <= 0) {
                columns = DEFAULT_PROJECTION;
            }
            this.columns = columns;
            boolean contains = false;
            for (String c : this.columns) {
                if (Document.COLUMN_DOCUMENT_ID.equals(c)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // Arrays.asList is fixed-size, so the columns are copied into an ArrayList before
                // adding. The caller's array stays unchanged.
                List<String> list = new ArrayList<>(Arrays.asList(this.columns));
                list.add(Document.COLUMN_DOCUMENT_ID);
                this.columns = list.toArray(new String[list.size()]);
            }
            return this;
        }

        public ScanBuilder setFlattenTrees(boolean flattenTrees) {
            this.flattenTrees = flattenTrees;
            return this;
        }

        /**
         * Runs every query on the calling thread and returns only after all uris are done.
         */
        public List scan(Uri... files) {
            return collectMapped(context, this.failFast, this.columns, mapper, listener, flattenTrees, files);
        }
    }
}
