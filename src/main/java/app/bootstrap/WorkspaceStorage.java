package app.bootstrap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.cache.DocumentFileUtils;
import app.cache.DocumentUriUtils;
import app.cache.PermissionUtils;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.storage.AppStorage;
import app.storage.FileStorageBase;

import com.android.quasatro.core.utils.DocumentScanner;
import com.solrozo.qcm.engines.QcmMaker;

import androidx.documentfile.provider.DocumentFile;
import app.core.AnalyticsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Objects;

/**
 * Process-wide holder for the workspace location, which is saved as a string under the
 * "workspace_directory_uri" preference. Every lookup goes through findWorkspaceUri, which can
 * rewrite that preference as a side effect.
 */
public class WorkspaceStorage {
    static WorkspaceStorage instance;
    boolean legacyOverride = false;
    Context context;

    WorkspaceStorage(Context context) {
        this.context = context;
        // Restores the saved SAF-only choice before any permission check runs, so PermissionUtils
        // reports the same forced state as the previous session.
        PermissionUtils.setForceGranted(prefs().getBoolean("saf_only_enforced", false));
        recordStorageGrantTime();
    }

    /**
     * Returns null whenever no persisted tree grant is held, even if a uri is saved. A saved uri
     * is used only while it still has persisted access. Otherwise the first persisted grant is
     * adopted and saved through updateWorkspace.
     */
    private Uri findWorkspaceUri() {
        QcmMaker app = QcmMaker.getInstance();
        String savedUri = prefs().getString("workspace_directory_uri");

        List persisted = getAuthorizedUris();
        if (persisted.isEmpty()) return null;

        if (savedUri != null) {
            Uri uri = Uri.parse(savedUri);
            if (PermissionUtils.hasPersistedAccess(app, uri))
                return uri;
        }

        Uri uri = (Uri) persisted.get(0);
        updateWorkspace(uri);
        return uri;
    }

    /**
     * The legacy "QcmMaker/" folder at the external storage root is used only if it already
     * exists. Otherwise the app storage is used only with all-files access or on Android 11+, and
     * the result is null in every other case. The create flag only reaches AppStorage.
     */
    private static File resolveDirectory(Context context, boolean create) {
        File directory = new File(Environment.getExternalStorageDirectory(), "QcmMaker/");
        if (!directory.exists()) directory = null;
        if (directory == null && (PermissionUtils.hasAllFilesAccess(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            directory = AppStorage.getRootDirectory(context).getDirectory(create);
        }
        return directory;
    }

    /**
     * The first context passed is kept for the life of the process, and later arguments are
     * ignored.
     */
    public static WorkspaceStorage getInstance(Context context) {
        if (instance == null)
            instance = new WorkspaceStorage(context);
        return instance;
    }

    /**
     * Retourne la ressource File correspondant au workspace Uri
     */
    private File resolveFile(Uri uri) {
        File file = null;
        if (uri != null){
            uri = DocumentFileUtils.toDocumentUri(uri);
            file = DocumentUriUtils.getFile(context, uri);
        }
        // Falls back to the default directory when the uri is null or cannot be mapped to a file.
        return file != null ? file : resolveDirectory(context, false);
    }

    // ====================================================
    // 1. Conversion vers DocumentFile
    // ====================================================
    private AppStorage toDocumentFile(File file) {
        if (file == null) return null;
        return AppStorage.fromFile(context, file);
    }

    // ====================================================
    // 2. Résolution URI par défaut
    // ====================================================
    /** Résout l'Uri par défaut du workspace, sans créer le dossier.
     * */
    public static Uri getDefaultUri() {
       ButtonSpec info = resolveDefaultLocation(false);
        return info != null ? (Uri) info.first : null;
    }
    /**
     * Candidates are tried in this order: resolveDirectory, then <storage>/QcmMaker, then
     * <storage>/Documents/QcmMaker. The second element is the last directory tried, even when no
     * uri was produced. The third element is true only if this call created the directory.
     */
    public static ButtonSpec resolveDefaultLocation(boolean create) {
        Context context = QcmMaker.getRuntime().context;
        boolean created = false;
        // Tente d'abord le dossier résolu par resolveDirectory
        File dir = resolveDirectory(context, false);
        Uri uri = null;
        if(dir != null){
            // With create false, a uri is still built for a folder that does not exist yet.
            // getDefaultUri depends on this to resolve without creating anything.
            if(!dir.exists() && create){
                if(create) if(created = dir.mkdirs())
                    uri = DocumentUriUtils.fromFile(context, dir);
            }else uri = DocumentUriUtils.fromFile(context, dir);
        }

        // Sinon, on tente les chemins du stockage externe
        if(uri == null){
            dir = new File(Environment.getExternalStorageDirectory() + "/QcmMaker/");
            if(!dir.exists()){
                dir = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOCUMENTS + "/QcmMaker/");
                if(!dir.exists() && create){
                    if(create) if(created = dir.mkdirs())
                        uri = DocumentUriUtils.fromFile(context, dir);
                }else uri = DocumentUriUtils.fromFile(context, dir);
            }else{
                // An existing root QcmMaker folder is addressed as document id "primary:QcmMaker"
                // on the external storage provider, not through fromFile.
                uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:QcmMaker");
            }
        }
        return ButtonSpec.of(uri, dir, created);
    }

    /** Résout l'Uri par défaut du workspace sous forme d'Uri d'arbre SAF*/
    public static Uri getDefaultDocumentUri() {
        ButtonSpec info = resolveDocumentInfo(false);
        return info != null ? (Uri) info.first : null;
    }
    /**
     * Converts only the uri to tree form and keeps the directory and the created flag. A null
     * result or a null uri is returned unchanged.
     */
    public static ButtonSpec resolveDocumentInfo(boolean create) {
        ButtonSpec defaultInfo = resolveDefaultLocation(create);
        if(defaultInfo != null && defaultInfo.first != null){
            Uri uri = (Uri) defaultInfo.first;
            uri = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), DocumentFileUtils.getDocumentId(uri));
            return new ButtonSpec(uri, (File) defaultInfo.second, (Boolean) defaultInfo.third);
        }
        return defaultInfo;
    }

    private FileStorageBase prefs() { return QcmMaker.getInstance().getPreferences(); }

    // ====================================================
    // 3. État de l'accès au workspace
    // ====================================================
    /** Cet méthode ne permet pas de vérifier si une Uri indique bien un emplacement sur le workspace.
     * Seul {@link #isInsideWorkspace(Uri)} le permet. */
    public boolean hasStoragePermission() {
        return PermissionUtils.hasAllFilesAccess(context);
    }

    /** Enregistre le WorkSpace
     * La resource doit être valide et un directory
     * */
    public Uri resolveWorkspaceUri(@NonNull Uri uri){
        if(!DocumentFileUtils.isTreeUri(uri)){
            uri = DocumentFileUtils.toTreeUri(uri);
        }

        // When the folder reports at most one entry, the else branch saves the folder's own uri
        // and returns the tree uri as given.
        DocumentFile folder = DocumentFile.fromTreeUri(QcmMaker.getInstance(), uri);
        if(folder.listFiles().length > 1){
            // A uri whose text contains "qcmmaker" or "quizmaker" in any case is accepted without
            // scanning.
            if(!uri.toString().toLowerCase().contains("QcmMaker".toLowerCase()) && !uri.toString().toLowerCase().contains("QuizMaker".toLowerCase())) {
                // On doit assurer qu'on ne resoit pas un dossier workspace
                DocumentScanner.ScanBuilder scanner = DocumentScanner.builder(context).setColumns(
                        android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                        android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME
                ).setFlattenTrees(false);
                // The scan is not recursive, so only direct children whose document id ends with
                // ".qcm" yield an entry.
                List<String> uris = scanner.setMapper(new DocumentScanner.DocumentMapper() {
                    @Override
                    public String map(@NonNull Cursor cursor, @NonNull Uri uri) {
                        String documentId = cursor.getString(0);
                        if(documentId.endsWith(".qcm")) return uri.toString();
                        return null;
                    }
                }).scan(uri);
                // Without a .qcm file directly inside, the picked folder is treated as a root and
                // a "QcmMaker" child is used instead. If none is obtained, the picked tree uri
                // itself is saved.
                if(uris.isEmpty()){
                    // Il s'agit d'un dossier root
                    DocumentFile workspaceFolder = folder.findFile("QcmMaker");
                    if(workspaceFolder == null){
                        workspaceFolder = folder.createDirectory("QcmMaker");
                        if(workspaceFolder == null){
                            workspaceFolder = folder.findFile("QcmMaker");
                        }
                    }
                    if (workspaceFolder != null) uri = DocumentFileUtils.toDocumentUri(workspaceFolder.getUri());
                }
            }
        } else {
            updateWorkspace(folder.getUri());
            return uri;
        }

        updateWorkspace(uri);
        return uri;
    }
    /**
     * Can save the default location as a side effect through getWorkspaceUri.
     */
    public boolean hasWorkspace() { return getWorkspaceDocument() != null; }
    /** Cet méthode permet de vérifier si une Uri est un enfant du workspace. Si vrai, alors on peut accéder à
     * l'Uri. Par une lecture avec un contenetResolver, et sinon par une lecture avec son chemin absolue.
     * */
    public boolean isInsideWorkspace(@NonNull Uri uri){
        if(uri.getScheme() != null && !Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)){
            try {
            ContentResolver cr = context.getContentResolver();
            Uri workspaceUri = getWorkspaceUri();
            if(!DocumentFileUtils.isTreeUri(workspaceUri)) return false;
            DocumentFile parent = DocumentFile.fromTreeUri(context, workspaceUri);
            Uri parentDocumentUri = parent.getUri();
            Uri documentUri = DocumentFileUtils.getDocumentUri(context, uri);
            if (DocumentsContract.isChildDocument(cr, parentDocumentUri, documentUri))
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
        return hasStoragePermission();
    }

    /**
     * Indique si l'accès direct au stockage est restreint, l'application passant alors
     * par le Storage Access Framework (SAF).
     *
     * @see #isInsideWorkspace(Uri)
     */
    public boolean isScopedStorage() {
        return !PermissionUtils.canAccessStorageStrict(context);
    }
    public boolean hasFullAccess() {
        return PermissionUtils.isForceGranted();
    }

    /**
     * Indique si l'application doit utiliser le mode SAF (Storage Access Framework) :
     * forcé via "legacyOverride", sur Android 11+ ou lorsque le stockage est restreint.
     */
    public boolean shouldUseSaf() {
        // Always true on Android 11+, whatever permissions are held.
        return legacyOverride || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || isScopedStorage();
    }
    /**
     * Indique si une Uri de base du workspace est disponible.
     */
    public boolean hasWorkspaceUri() {
        return getWorkspaceUri() != null;
    }

    /**
     * True for both DUAL and SINGLE, and false for every other mode.
     */
    public boolean isDualMode(QcmMaker.WorkspaceMode mode) {
        switch (mode){
            case DUAL:case SINGLE: return true;
        }
        return false;
    }

    // ====================================================
    // 5. Vérificateurs d’accès
    // ====================================================
    /** Vérifie si le workspace est accessible.
     * ce checker ne peut pas vérifier si une uri est une enfant du workspace et indique t il est
     * accessible */
    public boolean hasWorkspaceAccess() {        if (isScopedStorage()) return hasWorkspace();
        return PermissionUtils.checkStorageReady(context);
    }

    public boolean hasAccessTo(@NonNull Uri uri) {
        if(uri.getScheme() != null && !Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)){
            return PermissionUtils.hasPersistedAccess(context, uri);
        }
        return hasStoragePermission();
    }

    /**
     * Checks every persisted grant, skipping non-tree ones. A grant that throws is ignored and the
     * next one is tried, so the result is false only when none of them contains the uri.
     */
    public boolean hasPersistedPermission(@NonNull Uri uri) {
        if (uri.getScheme() != null && !Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            // Check SAF access
            ContentResolver cr = context.getContentResolver();
            List<UriPermission> permissions = cr.getPersistedUriPermissions();
            for (UriPermission permission : permissions) {
                try
                {
                    Uri folderUri = permission.getUri();
                    if(!DocumentFileUtils.isTreeUri(folderUri)) continue;

                    DocumentFile parent = DocumentFile.fromTreeUri(context, folderUri);
                    Uri parentDocumentUri = parent.getUri();
                    Uri documentUri = DocumentFileUtils.getDocumentUri(context, uri);
                    if (DocumentFileUtils.isChildDocument(cr, parentDocumentUri, documentUri)) {
                        return true;
                    }
                }catch (Exception e){

                }
            }
            return false;
        }
        return hasStoragePermission();
    }

    public boolean canWriteUri(@Nullable Uri uri) {
        if(uri == null) return false;
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }
    // ====================================================
    // 6. Actions utilisateur
    // ====================================================
    public Task2 requestAccess(@NonNull LifecycleOwner owner, CompletionCallback mCallback) {
        return requestAccessWithRequestCode(owner,mCallback, 34);
    }
    /**
     * The runtime "access denied" flag is set first. The promise then resolves with null on grant
     * or is cancelled on denial, and only after that is the caller's callback given the same
     * boolean.
     */
    public Task2 requestAccessWithRequestCode(@NonNull LifecycleOwner owner, CompletionCallback mCallback, int requestCode) {
        DeferredPromise promise = new DeferredPromise();
        PermissionUtils.requestStorageAccess(owner, requestCode, new CompletionCallback(){
            public void handleResult(Boolean accessGranted) {
                QcmMaker.getRuntime().setStorageAccessDenied(!accessGranted);
                if (accessGranted) {
                    promise.resolveNull();
                } else {
                    promise.cancel();
                }
                if(mCallback != null) mCallback.onComplete(accessGranted);
            }

            @Override
            public void onComplete(Object o) {
                // The permission result must be a non-null Boolean, because handleResult unboxes
                // it.
                handleResult((Boolean) o);
            }
        });
        return promise;
    }

    // ====================================================
    // 7. Gestion workspace
    // ====================================================
    /** Retourne l'uri authoriséé par le système (SAF) pour l'écriture si elle est différente de sourceUri.
     * sinon si encore {@link PermissionUtils#hasAllFilesAccess(Context)} alors une uri de type {@link ContentResolver#SCHEME_FILE} est retournée
     *
     * @param sourceUri Uri
     * @return Uri*/
    public Uri getWritableUri(@NonNull Uri sourceUri){
        UriAlternatives externStorage = resolveUriAlternatives(sourceUri);
        return externStorage.authorizedUri;
    }

    /**
     * A writable file uri, or a schemeless one, is returned at once as its own authorized uri. Any
     * scheme other than content or file returns with only sourceUri set. The File check runs only
     * for file or schemeless uris.
     */
    public UriAlternatives resolveUriAlternatives(@NonNull Uri sourceUri){
        UriAlternatives externStorage = new UriAlternatives();
        externStorage.sourceUri = sourceUri;

        if((sourceUri.getScheme() != null && !ContentResolver.SCHEME_FILE.equals(sourceUri.getScheme())) || !(new File(sourceUri.getPath())).canWrite()){
            if (!ContentResolver.SCHEME_CONTENT.equals(sourceUri.getScheme())) return externStorage;
            Uri documentUri = null;
            File file = null;
            boolean s = false;
            try
            {   // On essaie de recuperer un document
                // documentUri is recorded only when a non-document content uri maps both to a file
                // and to a document uri.
                if (ContentResolver.SCHEME_CONTENT.equals(sourceUri.getScheme()) && !DocumentUriUtils.isDocumentUri(sourceUri)) {
                  QcmMaker app = QcmMaker.getInstance();
                  file = DocumentUriUtils.getFile(app, sourceUri);
                  if (file != null) {
                      Uri document = DocumentUriUtils.findDocumentUri(app, sourceUri);
                      if(document != null){
                          documentUri = document;
                          externStorage.documentUri = documentUri;
                      }
                  }
                }
            }finally
            {   // On vérifie si l'uri est dans le stockage externe
                // On voit si l'uri document a une valide authorisation
                if (!DocumentUriUtils.isExternalStorageUri(context, sourceUri) || documentUri == null) {
                    documentUri = sourceUri;
                } else if(externStorage.authorizedUri == null){
                    if(PermissionUtils.isUriPersisted(context, documentUri)){
                        externStorage.authorizedUri = documentUri;
                    }
                }

                // On valide si l'uri document résoit à une treeUri
                if (DocumentUriUtils.isDocumentUri(documentUri) && DocumentUriUtils.isLocalDocument(documentUri)) {
                    Uri treeDocumentUri;
                    if (!DocumentFileUtils.isTreeUri(documentUri)) {
                        // On doit resoudre un treeUri là
                        Uri persistedParent = PermissionUtils.findPersistedParentUri(context, documentUri);
                        if (persistedParent == null) {
                            treeDocumentUri = DocumentFileUtils.toTreeUri(documentUri);
                        } else {
                            treeDocumentUri = DocumentsContract.buildDocumentUriUsingTree(persistedParent, DocumentFileUtils.getDocumentId(documentUri));
                        }
                    } else {
                        treeDocumentUri = documentUri;
                    }
                    externStorage.treeDocumentUri = treeDocumentUri;

                    if (externStorage.authorizedUri == null && PermissionUtils.hasPersistedAccess(context, externStorage.treeDocumentUri)) {
                        externStorage.authorizedUri = externStorage.treeDocumentUri;
                    }

                }
                // Recherche d'une permission persistée couvrant l'Uri
                if (externStorage.authorizedUri == null){
                    externStorage.authorizedUri = PermissionUtils.findPersistedPermissionUri(context, externStorage.documentUri == null ? externStorage.sourceUri : externStorage.documentUri);
                }

                // si Rien n'est produit on peut penser à l'acces par défaut
                if (externStorage.authorizedUri == null && PermissionUtils.hasPersistedAccess(context, sourceUri)){
                  externStorage.authorizedUri = externStorage.sourceUri;
                }

                // A direct path is tried only with all-files access. When the file came from the
                // earlier lookup, s stays false and the file uri never overrides the SAF
                // authorization.
                if(file == null){
                    s = hasStoragePermission();
                    if(s){
                        try
                        {
                            File f = DocumentUriUtils.toFile(context, sourceUri);
                            if(f != null && f.canWrite()){
                                file = f;
                            }
                        }catch (RuntimeException e){
                            e.printStackTrace();
                       }
                    }
                }

                if(file != null){
                    // On a un fichier on peut l'utiliser lorque l'acces externe est valide
                    externStorage.fileUri = Uri.parse("file://" +file.getAbsoluteFile());
                    if(s && !isScopedStorage()){
                        externStorage.authorizedUri = externStorage.fileUri;
                    }
                }
            }
        }else{
          externStorage.authorizedUri = sourceUri;
          return externStorage;//si l'Uri est un chemin direct on le retourne,
        }

        return externStorage;
    }

    // ====================================================
    // 8. Mise à jour
    // ====================================================
    public void updateWorkspace(@Nullable Uri uri) {
        if (uri == null) return;
        prefs().putString("workspace_directory_uri", uri.toString());

        if (PermissionUtils.isStorageGrantedCached(context)) {
            File file = resolveFile(uri);
            AppStorage documentFile = toDocumentFile(file);
            if (file != null) {
               AnalyticsProvider.getWorkspaceRegistry().setWorkspacePath(file.getAbsolutePath());
                if (getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL )
                    AnalyticsProvider.getDocumentDataSet().setFileResource(documentFile);
                else
                    AnalyticsProvider.getFileDataSet().setFileResource(documentFile);
            }
        }
    }

    /**
     * Enforcing while already force-granted returns true without saving or reloading. Otherwise
     * the choice is saved, the registries are reloaded, and the result is true when enforcing, or
     * else the cached grant state.
     */
    public boolean setSafOnlyEnforced(boolean saf_only) {
        recordStorageGrantTime(); // Records the grant time if the permission is granted.
        if (hasFullAccess() && saf_only) {
            return true;
        } else {
            PermissionUtils.setForceGranted(saf_only);
            prefs().putBoolean("saf_only_enforced", saf_only);
            AnalyticsProvider.getWorkspaceRegistry().invalidate();
            AnalyticsProvider.getWorkspaceRegistry().reload();
            AnalyticsProvider.getDocumentDataSet().invalidate();
            return saf_only || PermissionUtils.isStorageGrantedCached(context);
        }
    }

    public void setOverride(boolean ovveride) {
        this.legacyOverride = ovveride;
    }

    /** The override flag BasePackageDialog's hidden switch reads and flips. */
    public boolean isLegacyMode() {
        return legacyOverride;
    }

    public void setLegacyMode(boolean legacy) {
        setOverride(legacy);
    }

    /**
     * Records a time only while all-files access is held. It is called on construction and on
     * every SAF-only change.
     */
    public void recordStorageGrantTime() {
        if(PermissionUtils.hasAllFilesAccess(context))
            prefs().putLong("last_known_time_storage_permission_granted", System.currentTimeMillis());
    }

    // ====================================================
    // 9. Paramètres
    // ====================================================
    public boolean hasSavedWorkspace() { return prefs().contains("workspace_directory_uri"); }
    /**
     * Reports whether a workspace was saved before the removal.
     */
    public boolean clearWorkspace() {
        boolean saved = hasSavedWorkspace();
        prefs().remove("workspace_directory_uri");
        return saved;
    }

    public long getStorageGrantTime() {
        // -1 means no grant time was ever recorded.
        return prefs().getLong("last_known_time_storage_permission_granted", -1L);
    }

    // ====================================================
    // 10. Accessors fichiers et URIs
    // ====================================================
    public DocumentFile getWorkspaceDocument() {
        Uri workspaceFileUri = getWorkspaceFileUri();
        if (workspaceFileUri == null) return null;
        return DocumentFile.fromSingleUri(context, workspaceFileUri);
    }

    public Uri getWorkspaceFileUri() {
        Uri uri = getWorkspaceUri();
        return uri == null ? null : DocumentFileUtils.toDocumentUri(uri);
    }
    public File getWorkspaceFile() {
        return resolveFile(findWorkspaceUri());
    }
    public AppStorage getWorkspaceDocumentFile() {
        return toDocumentFile(getWorkspaceFile());
    }

    /**
     * findWorkspaceUri returns null whenever no tree grant is held. In that state the default is
     * recomputed and saved again on each call, but only with all-files access and when access is
     * not force-granted.
     */
    public Uri getWorkspaceUri() {
        Uri uri =  findWorkspaceUri();
        // Le workspace n'existe pas
        if(uri == null ){
            if (PermissionUtils.hasAllFilesAccess(context) && !hasFullAccess()) {
                uri = getDefaultDocumentUri();
                if(uri != null) updateWorkspace(uri);
            }
        }
        return uri;
    }

    /** The workspace is reached only as a document tree (the Storage Access Framework). */
    public boolean isSafEnabled() {
        return isDocumentTreeOnly();
    }

    /** Turns the document-tree-only access on or off. */
    public boolean setEnabled(boolean safEnabled) {
        return setSafOnlyEnforced(safEnabled);
    }

    /** The old "QcmMaker/" folder exists at the root of the shared storage. */
    public boolean hasLegacyStorage() {
        return new File(Environment.getExternalStorageDirectory(), "QcmMaker").exists();
    }

    /** The workspace folder lies on the shared storage. */
    public boolean usesExternalStorage() {
        File file = getWorkspaceFile();
        return file != null && file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** The old folder is there but the app can no longer reach it directly. */
    public boolean needsStorageMigration() {
        return hasLegacyStorage() && isScopedStorage();
    }

    /** The uri of a child of the workspace (a document of its tree). */
    public Uri createUri(String childName) {
        return buildChildUri(childName);
    }

    /** A folder of the workspace, created when missing. */
    public File getFolder(String name) {
        File folder = getChildFile(name);
        if (folder != null && !folder.exists())
            folder.mkdirs();
        return folder;
    }

    /** The uri names a package of the workspace. */
    public boolean contains(Uri uri) {
        return uri != null && isInsideWorkingDirectory(uri);
    }

    /** The uri names a file lying directly in the workspace folder. */
    public boolean isMainWorkingDirectory(Uri uri) {
        File file = uri != null ? DocumentUriUtils.getFile(context, uri) : null;
        File workspace = getWorkspaceFile();
        return file != null && workspace != null && workspace.equals(file.getParentFile());
    }

    /** The uri names a file somewhere under the workspace folder. */
    public boolean isInsideWorkingDirectory(Uri uri) {
        File file = uri != null ? DocumentUriUtils.getFile(context, uri) : null;
        File workspace = getWorkspaceFile();
        if (file == null || workspace == null)
            return uri != null && isInsideWorkspace(uri);
        return file.getAbsolutePath().startsWith(workspace.getAbsolutePath() + File.separator);
    }

    public Uri buildDocumentUri(String childName) {
        Uri workspaceUri = getWorkspaceUri();
        // A workspace uri must exist, since its methods are called directly. For example,
        // "primary:QcmMaker" and "quiz.qcm" give "primary:QcmMaker/quiz.qcm".
        String documentId = DocumentFileUtils.getDocumentId(workspaceUri) + "/" + childName;
        return DocumentsContract.buildDocumentUri(workspaceUri.getAuthority(), documentId);
    }
    public Uri buildChildUri(String childName) {
        Uri workspaceUri = getWorkspaceUri();
        String documentId = DocumentFileUtils.getDocumentId(workspaceUri) + "/" + childName;
        Uri uri = DocumentsContract.buildDocumentUri(workspaceUri.getAuthority(), documentId);
        return DocumentFileUtils.toDocumentUri(uri);
    }

    public File getChildFile(String projectName) {
        File workspaceFile = getWorkspaceFile();
        if (workspaceFile == null) return null;
        return new File(workspaceFile, projectName);
    }

    /** The previewer's name of getChildUri. */
    public Uri createChildUri(String documentName) {
        return getChildUri(documentName);
    }

    /** The previewer's name of resolveUriAlternatives. */
    public UriAlternatives findAlternatives(@NonNull Uri sourceUri) {
        return resolveUriAlternatives(sourceUri);
    }

    /** Whether the user chose to reach the workspace only as a document tree (setSafOnlyEnforced). */
    public boolean isDocumentTreeOnly() {
        return prefs().getBoolean("saf_only_enforced", false);
    }

    public Uri getChildUri(String documentName) {
         return DocumentFileUtils.buildChildUri(getWorkspaceUri(), documentName);
    }

    // ====================================================
    // 11. Utilitaires légacy / internes
    // ====================================================
    public List getAuthorizedUris() {
        return PermissionUtils.getPersistedTreeUris(context);
    }
    public List getPersistedUris() {
        return PermissionUtils.getAllPersistedUris(context);
    }
    public QcmMaker.WorkspaceMode getWorkspaceMode() { return QcmMaker.getWorkspaceMode(); }

    public boolean hasStorageGrantTime() {
        return prefs().has("last_known_time_storage_permission_granted");
    }
    public boolean hasAuthorizedUris() { return !getAuthorizedUris().isEmpty(); }
    /** The app's own storage folder (QMService does not announce the packages written there). */
    public AppStorage getStorage() { return AppStorage.getRootDirectory(context); }
    /**
     * Candidate forms of one uri filled by resolveUriAlternatives. Any field may be null except
     * sourceUri.
     */
    public class UriAlternatives {
        Uri sourceUri;
        Uri documentUri;
        Uri treeDocumentUri;
        Uri authorizedUri;
        Uri fileUri;

        public Uri getAuthorizedUri(){ return authorizedUri; }
        /**
         * Prefers the document uri over the tree uri, which is the reverse of getBestUri.
         */
        public Uri getDocumentOrTreeUri(){ return documentUri != null ? documentUri : treeDocumentUri; }
        public Uri getDocumentUri(){ return documentUri; }
        public Uri getFileUri(){ return fileUri; }
        /**
         * Priority is authorized, then tree, then document, then the source, so the result is
         * never null once sourceUri is set.
         */
        /** The previewer's name of getBestUri. */
        public Uri getUri(){ return getBestUri(); }

        public Uri getBestUri(){
            if(authorizedUri != null) return authorizedUri;
            if(treeDocumentUri != null) return treeDocumentUri;
            if(documentUri != null) return documentUri;
            return sourceUri;
        }
        public boolean hasTreeOrDocument(){ return treeDocumentUri != null || documentUri != null; }
        public boolean hasFileUri(){ return fileUri != null; }
        /**
         * Also true when both are null.
         */
        public boolean isSourceAuthorized(){ return Objects.equals(sourceUri, authorizedUri) ; }

        @Override
        public String toString() {
            return "UriAlternatives{" +
                    "sourceUri=" + sourceUri +
                    ", documentUri=" + documentUri +
                    ", treeDocumentUri=" + treeDocumentUri +
                    ", authorizedUri=" + authorizedUri +
                    ", fileUri=" + fileUri +
                    '}';
        }
    }


    /** The app has no full access to shared storage. */
    public boolean isRestricted() { return !hasFullAccess(); }

    /** The workspace can be written. */
    public boolean hasWritableAccess() { return hasWorkspaceAccess(); }

    /** A workspace folder is set. */
    public boolean isWorkspaceMode() { return hasWorkspace(); }


    /** The main workspace folder (the saved tree). */
    public Uri getMainDir() { return getWorkspaceUri(); }

    /** Makes the folder the main workspace. */
    public void setMainDir(Uri uri) { updateWorkspace(uri); }

    /** The folder the app works in now. */
    public Uri getCurrentDir() { return getWorkspaceUri(); }

    /** The uri names the main workspace folder. */
    public boolean isMainDir(Uri uri) {
        Uri main = getMainDir();
        return uri != null && main != null && DocumentFileUtils.isSameDocument(uri, main);
    }

    /** Every folder the user granted (persisted tree grants). */
    @SuppressWarnings("unchecked")
    public List<Uri> getDirs() { return (List<Uri>) getAuthorizedUris(); }

    /** Quizzes and projects are kept apart (two tabs). */
    public boolean isDual() { return QcmMaker.isDualWorkspace(); }

    /** Re-reads the grants and points the registries at the current workspace. */
    public void reload() {
        recordStorageGrantTime();
        updateWorkspace(getWorkspaceUri());
    }

    public boolean supportsWorkspaceMode(QcmMaker.WorkspaceMode mode) { return QcmMaker.isWorkspaceModeSupported(mode); }

    /** The workspace can be reached. */
    public boolean isAvailable() { return hasWorkspaceAccess(); }

    /** The workspace folder lies on the shared storage. */
    public boolean isWorkspaceExternal() { return usesExternalStorage(); }

    public File getWorkspaceDir() { return getWorkspaceFile(); }

    /** The app reaches its workspace (same check as hasWorkspaceAccess). */
    public boolean hasStorageAccess() { return hasWorkspaceAccess(); }

    /** The workspace lies on the primary shared storage. */
    public boolean isPrimaryStorage() { return usesExternalStorage(); }

    /** The file form of a content uri when it names a readable local file, else null. */
    public Uri findLocalUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        File file = DocumentUriUtils.getFile(context, uri);
        return file != null && file.canRead() ? Uri.fromFile(file) : null;
    }

    /** The user chose to reach the workspace only as a document tree (SAF). */
    public boolean isSafSet() { return isSafEnabled(); }

    public boolean setSafEnabled(boolean enabled) { return setSafOnlyEnforced(enabled); }
}
