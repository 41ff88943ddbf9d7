/*
 * Decides whether the app has broad storage access, asks for it, and manages persisted Storage
 * Access Framework grants. Storage checks branch on device SDK level and legacy storage mode. On
 * Android R and above outside legacy mode, access means the manifest declares
 * MANAGE_EXTERNAL_STORAGE and the system reports the app as storage manager; elsewhere it means
 * the read and write runtime permissions. Request flows either launch settings or runtime prompts
 * directly, or create a loading CommonDialog whose show, resume, permission and activity-result
 * listeners run the request and report to a CompletionCallback. URI helpers compare persisted
 * grants by exact string and by document ancestry, and persisting or releasing also updates the
 * default DocumentsBucket and refreshes the current AnalyticsProvider; shared state is the lazily
 * cached storage-applicability flag and the force-granted flag.
 */
package app.cache;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import app.events.Analytics;
import app.core.AnalyticsProvider;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.promise.Task2;

import com.android.quasatro.core.utils.DocumentsBucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import resources.Strings;

/**
 * Utility class for permission handling, storage access detection,
 * URI persistence, and permission dialog flows.
 */
public abstract class PermissionUtils {

    // ========== Enums ==========

    public enum PersistResult {
        /**
         * Outcomes of persistUriPermissionFull: PERSISTED after a new take, ALREADY_PERSISTED when
         * the exact URI is already held, INHERITED when a held grant's document is an ancestor,
         * NOT_PERSISTED when the mode lacks the persistable flag or a SecurityException is thrown.
         */
        PERSISTED,
        ALREADY_PERSISTED,
        INHERITED,
        NOT_PERSISTED
    }

    /**
     * Result of getPermissionState: DIRECT for an exact string match with a persisted URI,
     * INHERITED when a persisted grant's document contains the URI's document, NONE otherwise.
     */
    public enum UriGrantState {
        DIRECT,
        INHERITED,
        NONE
    }

    // ========== State ==========

    static Boolean cachedStorageGranted;
    /**
     * When true, requiresStoragePermission returns false and checkStorageReady returns true
     * without looking at real permissions; in this class it changes only through setForceGranted.
     */
    static boolean forceGranted;

    // ========== Storage Permission Detection ==========

    public static boolean hasAllFilesAccess(Context context) {
        // With scoped storage on R and above, both the manifest declaration and the
        // storage-manager grant are needed; a missing declaration returns false without asking
        // Environment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
            if (!hasManageExternalStorage(context)) {
                return false;
            }
            //noinspection MissingPermission
            return Environment.isExternalStorageManager();
        }
        // Legacy path (below R, or legacy storage mode): read and write must both be granted, so
        // either one missing gives false.
        int readPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readPerm == PackageManager.PERMISSION_GRANTED && writePerm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Strict storage access: all-files access really granted (no force-granted state), the name
     * the home screens, the workspace and the file manager use.
     */
    public static boolean canAccessStorageStrict(Context context) {
        return hasAllFilesAccess(context);
    }

    /**
     * Check if storage is ready, respecting both actual permissions and
     * any force-granted state.
     */
    public static boolean checkStorageReady(Context context) {
        // Real permissions are consulted only when the cached flag says storage permission applies
        // and no force grant is set; every other case reports ready.
        if (isStorageGrantedCached(context) && !forceGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
                // When the manifest does not declare MANAGE_EXTERNAL_STORAGE this branch returns
                // true, whereas hasAllFilesAccess returns false for the same state.
                if (!hasManageExternalStorage(context)) {
                    return true;
                }
                //noinspection MissingPermission
                return Environment.isExternalStorageManager();
            }
            int readPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return readPerm == PackageManager.PERMISSION_GRANTED && writePerm == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Check if storage is ready (alias of checkStorageReady).
     */
    public static boolean isStorageReady(Context context) {
        return checkStorageReady(context);
    }

    public static boolean isStorageGrantedCached(Context context) {
        // Boxed Boolean, so null means not yet computed; the first call computes it from the given
        // context and nothing in this class clears it, so later calls reuse that first answer.
        if (cachedStorageGranted == null) {
            cachedStorageGranted = computeStorageGranted(context);
        }
        return cachedStorageGranted;
    }

    /**
     * True when storage permission applies to this install per computeStorageGranted and no force
     * grant is set; it does not say whether the permission is currently held.
     */
    public static boolean requiresStoragePermission(Context context) {
        return isStorageGrantedCached(context) && !forceGranted;
    }

    public static void openAllFilesSettings(Activity activity, int requestCodeAllFiles) {
        // The first intent targets this app's own all-files toggle through a package: URI. If
        // launching it throws, for example because no activity handles it, the generic all-files
        // list is opened with the same request code. Exceptions from that fallback launch are not
        // caught.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
            activity.startActivityForResult(intent, requestCodeAllFiles);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            activity.startActivityForResult(intent, requestCodeAllFiles);
        }
    }

    public static void openFragmentAllFilesSettings(Fragment fragment, int requestCodeAllFiles) {
        try {
            // A null activity makes getPackageName throw inside the try, so that case also ends in
            // the generic-list fallback.
            Context context = fragment.getActivity();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
            fragment.startActivityForResult(intent, requestCodeAllFiles);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            fragment.startActivityForResult(intent, requestCodeAllFiles);
        }
    }

    // ========== Storage Access Requests ==========

    /**
     * Request storage access from a fragment or an activity.
     */
    public static boolean requestAllFilesAccess(LifecycleOwner owner, int requestCodeAllFiles) {
        // Fragment is tested first. An Activity owner, including a FragmentActivity, takes the
        // second branch. Any other LifecycleOwner returns false without requesting anything.
        if (owner instanceof Fragment) {
            requestStorageFromFragment((Fragment) owner, requestCodeAllFiles);
            return true;
        }
        if (owner instanceof Activity) {
            requestStorageFromActivity((Activity) owner, requestCodeAllFiles);
            return true;
        }
        return false;
    }

    /**
     * Request storage access with an optional permission dialog callback.
     *
     * @return true if a permission request was initiated.
     */
    public static boolean requestStorageAccess(LifecycleOwner factory, int requestCode, CompletionCallback callback) {
        // Without a callback the request is fired directly. With one, a loading dialog is created
        // and the request runs from its show listener, so the result can come back through the
        // dialog's resume or permission listener.
        if (callback == null) {
            return requestAllFilesAccess(factory, requestCode);
        }
        FragmentActivity context = null;
        if (factory instanceof FragmentActivity) {
            context = (FragmentActivity) factory;
        } else if (factory instanceof Fragment) {
            context = ((Fragment) factory).getActivity();
        }
        // A Fragment not attached to an activity, or an owner that is neither FragmentActivity nor
        // Fragment, yields false and no dialog is created.
        if (context == null) return false;
        CommonDialog dialog = Dialogs.createLoadingDialog(context);
        // Copy into a variable that is never reassigned so the lambda can capture it; context
        // itself is assigned more than once above.
        FragmentActivity ctx = context;
        dialog.addShowListener(dlg -> showWriteAccessDialog(dialog, requestCode, ctx, callback, dlg));
        return true;
    }

    /**
     * Open the storage access settings when storage access is currently granted;
     * the callback receives whether access is no longer granted afterwards.
     */
    public static boolean requestStorageAccessFor(LifecycleOwner permissionSource, int requestCode, CompletionCallback callback) {
        FragmentActivity ctx = null;
        if (permissionSource instanceof FragmentActivity) {
            ctx = (FragmentActivity) permissionSource;
        } else if (permissionSource instanceof Fragment) {
            ctx = ((Fragment) permissionSource).getActivity();
        }
        // Returns false when no activity is available or access is not currently held. Scoped
        // storage on R and above goes to the all-files settings; other cases go to the app details
        // screen.
        if (ctx != null && hasAllFilesAccess(ctx)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
                return requestManageFromOwner(ctx, permissionSource, requestCode, callback);
            }
            return openAppDetailsSettings(ctx, permissionSource, requestCode, callback);
        }
        return false;
    }

    // ========== Tree/Document Picker Intents ==========

    public static Intent buildOpenTreeIntent(Uri initialUri, boolean excludingSelfDocument) {
        // EXTRA_EXCLUDE_SELF is always set. excludingSelfDocument only decides whether the
        // persistable-grant flag is added next to the prefix, read and write grant flags.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (excludingSelfDocument) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        return intent;
    }

    public static Intent createOpenTreeIntent(Context context, Uri initialUri, boolean excludingSelfDocument) {
        // Passing true makes createFilteredChooser filter on pre-R devices whether or not
        // all-files access is held.
        return createFilteredChooser(context, buildOpenTreeIntent(initialUri, excludingSelfDocument), true);
    }

    public static Intent buildOpenDocumentIntent(Uri initialUri, String type, boolean excludingSelfDocument) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
        if (excludingSelfDocument) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        return intent;
    }

    public static Intent createOpenDocumentIntent(Context context, Uri initialUri, String type, boolean excludingSelfDocument) {
        return createFilteredChooser(context, buildOpenDocumentIntent(initialUri, type, excludingSelfDocument), true);
    }

    public static boolean launchTreePicker(Fragment fragment, int requestCode, Uri initialUri) {
        // Shorthand that always asks for a persistable grant.
        return launchTreePickerWithExclusion(fragment, requestCode, initialUri, true);
    }

    public static boolean launchTreePickerWithExclusion(Fragment fragment, int requestCode, Uri initialUri, boolean excludingSelfDocument) {
        // Any exception from building or launching the picker, including an unattached fragment,
        // is reported as false instead of propagating.
        try {
            Context ctx = fragment.getActivity();
            Intent intent = createOpenTreeIntent(ctx, initialUri, excludingSelfDocument);
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean launchDocumentPicker(Fragment fragment, int requestCode, Uri initialUri, String type) {
        // Shorthand that always asks for a persistable grant.
        return launchDocumentPickerWithType(fragment, requestCode, initialUri, type, true);
    }

    public static boolean launchDocumentPickerWithType(Fragment fragment, int requestCode, Uri initialUri, String type, boolean excludingSelfDocument) {
        try {
            Context ctx = fragment.getActivity();
            Intent intent = createOpenDocumentIntent(ctx, initialUri, type, excludingSelfDocument);
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ========== URI Persistence ==========

    public static PersistResult persistUriPermission(Context context, Uri uri, int mode) {
        // Defaults to resetCache true and forceReplace false.
        return persistUriPermissionWithFlags(context, uri, mode, true);
    }

    public static PersistResult persistUriPermissionWithFlags(Context context, Uri uri, int mode, boolean resetCache) {
        return persistUriPermissionFull(context, uri, mode, resetCache, false);
    }

    public static PersistResult persistUriPermissionFull(Context context, Uri uri, int mode, boolean resetCache, boolean forceReplace) {
        try {
            // The caller must pass flags that include FLAG_GRANT_PERSISTABLE_URI_PERMISSION, such
            // as those returned with a picker result; without it nothing is taken.
            if ((mode & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
                return PersistResult.NOT_PERSISTED;
            }
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> existing = resolver.getPersistedUriPermissions();

            // An existing exact or ancestor grant returns early unless forceReplace is set, so
            // repeated calls for the same folder do not take a second grant.
            UriGrantState grantState = getPermissionState(context, resolver, uri, existing);
            if (grantState != UriGrantState.NONE && !forceReplace) {
                return grantState == UriGrantState.DIRECT ? PersistResult.ALREADY_PERSISTED : PersistResult.INHERITED;
            }

            // Only the read and write bits reach takePersistableUriPermission. For example, mode
            // READ|WRITE|PERSISTABLE gives READ|WRITE, and PERSISTABLE alone gives 0.
            int grantFlags = mode & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // attempts holds the device SDK level and is used only to gate the release step to Q
            // and above.
            int attempts = Build.VERSION.SDK_INT;

            // When the app holds no persisted grants at all, the default bucket is cleared before
            // the new grant is taken, and the current analytics provider, if there is one, is
            // refreshed.
            if (existing.isEmpty() && DocumentsBucket.exists("DEFAULT")) {
                DocumentsBucket bucket = DocumentsBucket.getDefault(context);
                bucket.clear();
                AnalyticsProvider analytics = AnalyticsProvider.getCurrent();
                if (analytics != null) analytics.refresh();
            }

            Uri grantUri = uri;
            // A SecurityException here, such as for a URI not granted as persistable, becomes
            // NOT_PERSISTED through the outer catch; other exception types propagate.
            resolver.takePersistableUriPermission(grantUri, grantFlags);

            // Release persisted permissions that lie inside the newly persisted tree
            if (resetCache && attempts >= Build.VERSION_CODES.Q && DocumentUriUtils.isSupportedUri(grantUri)) {
                // The list is re-read after the take so it includes the new grant, which the
                // sameUri test then skips. isChildDocument receives the new grant as the parent
                // and each held grant as the document tested against it.
                List<UriPermission> currentPerms = resolver.getPersistedUriPermissions();
                for (UriPermission perm : currentPerms) {
                    try {
                        boolean sameUri = Objects.equals(grantUri.toString(), perm.getUri().toString());
                        if (!sameUri) {
                            Uri parentUri = DocumentFileUtils.getDocumentUri(context, perm.getUri());
                            Uri childUri = DocumentFileUtils.getDocumentUri(context, grantUri);
                            if (DocumentsContract.isChildDocument(resolver, childUri, parentUri)) {
                                resolver.releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one entry is logged and the loop goes on with the
                        // remaining grants.
                        Log.w("PermissionUtils", "trying to release embedded persisted uri" + e);
                    }
                }
            }
            return PersistResult.PERSISTED;
        } catch (SecurityException e) {
            return PersistResult.NOT_PERSISTED;
        }
    }

    /**
     * Same matching as getPermissionState, reduced to a boolean: true on an exact string match, or
     * when a held grant's document is an ancestor of the URI's document. Ancestry is tried only
     * for URIs DocumentUriUtils accepts, and lookup errors for an entry are ignored.
     */
    public static boolean containsPersistedUri(Context context, ContentResolver resolver, Uri uri, List<UriPermission> permissions) {
        for (UriPermission perm : permissions) {
            if (Objects.equals(uri.toString(), perm.getUri().toString())) {
                return true;
            }
            if (DocumentUriUtils.isSupportedUri(uri)) {
                try {
                    Uri parentUri = DocumentFileUtils.getDocumentUri(context, perm.getUri());
                    Uri childUri = DocumentFileUtils.getDocumentUri(context, uri);
                    if (DocumentFileUtils.isChildDocument(resolver, parentUri, childUri)) {
                        return true;
                    }
                } catch (Throwable e) {
                    // skip
                }
            }
        }
        return false;
    }

    /**
     * The persisted list is read on each call, so the answer reflects grants taken or released
     * since the previous call.
     */
    public static boolean hasPersistedAccess(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        return containsPersistedUri(context, resolver, uri, permissions);
    }

    /**
     * Exact string comparison only, so a URI inside a persisted tree gives false here.
     */
    public static boolean isPersistedUriEqual(Context context, Uri uri) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            if (Objects.equals(uri.toString(), perm.getUri().toString())) return true;
        }
        return false;
    }

    /**
     * Same exact-string test as isPersistedUriEqual, but a null uri returns false.
     */
    public static boolean isUriPersisted(Context context, Uri uri) {
        if (uri == null) return false;
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            if (Objects.equals(perm.getUri().toString(), uri.toString())) return true;
        }
        return false;
    }

    /**
     * Grants that DocumentUriUtils does not report as accessible are left out of the result.
     */
    public static List<Uri> getAllPersistedUris(Context context) {
        ArrayList<Uri> result = new ArrayList<>();
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            if (DocumentUriUtils.isAccessible(context, perm.getUri())) {
                result.add(perm.getUri());
            }
        }
        return result;
    }

    /**
     * Like getAllPersistedUris, but keeps only tree URIs.
     */
    public static List<Uri> getPersistedTreeUris(Context context) {
        ArrayList<Uri> result = new ArrayList<>();
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            if (DocumentFileUtils.isTreeUri(perm.getUri()) && DocumentUriUtils.isAccessible(context, perm.getUri())) {
                result.add(perm.getUri());
            }
        }
        return result;
    }

    public static UriGrantState getPermissionState(Context context, ContentResolver resolver, Uri uri, List<UriPermission> permissions) {
        // Entries are checked in list order and the first match wins. An ancestor grant earlier in
        // the list therefore yields INHERITED even when an exact grant for the same URI comes
        // later.
        for (UriPermission perm : permissions) {
            if (Objects.equals(uri.toString(), perm.getUri().toString())) {
                return UriGrantState.DIRECT;
            }
            boolean supported = DocumentUriUtils.isSupportedUri(uri);
            if (supported) {
                try {
                    Uri parentUri = DocumentFileUtils.getDocumentUri(context, perm.getUri());
                    Uri childUri = DocumentFileUtils.getDocumentUri(context, uri);
                    if (DocumentFileUtils.isChildDocument(resolver, parentUri, childUri)) {
                        return UriGrantState.INHERITED;
                    }
                } catch (Throwable e) {
                    // skip
                }
            }
        }
        return UriGrantState.NONE;
    }

    public static Uri findPersistedParentUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        return findPersistedParentInList(context, resolver, uri, permissions);
    }

    /**
     * An entry qualifies as a parent only if it is a tree URI, is a provider or supported URI, and
     * the target URI is supported. The returned value is the document URI derived from the tree
     * grant, not the grant URI itself; null means no held tree contains the target.
     */
    public static Uri findPersistedParentInList(Context context, ContentResolver resolver, Uri uri, List<UriPermission> permissions) {
        for (UriPermission perm : permissions) {
            Uri permUri = perm.getUri();
            boolean isParentCandidate = DocumentFileUtils.isTreeUri(permUri)
                    && (DocumentUriUtils.isProviderUri(permUri) || DocumentUriUtils.isSupportedUri(permUri))
                    && DocumentUriUtils.isSupportedUri(uri);
            if (isParentCandidate) {
                try {
                    Uri parentDocUri = DocumentFileUtils.getDocumentUri(context, permUri);
                    Uri childDocUri = DocumentFileUtils.getDocumentUri(context, uri);
                    if (DocumentFileUtils.isChildDocument(resolver, parentDocUri, childDocUri)) {
                        return parentDocUri;
                    }
                } catch (Throwable e) {
                }
            }
        }
        return null;
    }

    /**
     * Delegates to findMatchingPermission, which matches only non-tree grants.
     */
    public static Uri findPersistedPermissionUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        return findMatchingPermission(context, uri, permissions);
    }

    public static boolean releaseUriPermission(Context context, Uri uri, int mode) {
        // Only an exactly persisted URI can be released; a URI covered by an ancestor tree returns
        // false and nothing changes.
        if (!isPersistedUriEqual(context, uri)) {
            return false;
        }
        int grantFlags = mode & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, grantFlags);

            // isDocumentUri is tried first, so a document URI is removed as a document, and
            // removeTree is used only for a tree URI that is not a document URI.
            if (DocumentsBucket.exists("DEFAULT")) {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsBucket bucket = DocumentsBucket.getDefault(context);
                    bucket.removeDocument(uri);
                } else if (DocumentFileUtils.isTreeUri(uri)) {
                    DocumentsBucket bucket = DocumentsBucket.getDefault(context);
                    bucket.removeTree(uri);
                }
            }
            AnalyticsProvider analytics = AnalyticsProvider.getCurrent();
            if (analytics != null) analytics.refresh();
            return true;
        } catch (Exception e) {
            // Any failure, including one during bucket cleanup after the release already
            // succeeded, returns false.
            return false;
        }
    }

    // ========== Permission Request Helpers ==========

    /**
     * Request permissions and return the result via a promise.
     */
    public static Task2 requestPermissionsWithResult(
            FragmentActivity activity, int requestCode,
            String[] permissions, CompletionCallback callback) {
        // The returned promise settles from dialog listeners: it is resolved with the granted
        // permissions, or cancelled when the dialog is cancelled or a zero request code arrives.
        DeferredPromise promise = new DeferredPromise();
        CommonDialog dialog = Dialogs.createLoadingDialog(activity);
        dialog.addShowListener(dlg -> requestPermissionsFromDialog(dialog, permissions, requestCode, dlg));
        dialog.addPermissionListener((rc, ps, gr) ->
                onPermissionsResult(requestCode, callback, promise, dialog, rc, ps, gr));
        dialog.addCancelListener(dlg -> onRequestCancelled(promise, dlg));
        return promise;
    }

    // ========== Filtered Chooser ==========

    public static Intent createFilteredChooser(Context context, Intent baseIntent, boolean canExcludeAndroidData) {
        // Filtering runs only below Android R and only with a context. Callers in this class pass
        // canExcludeAndroidData as true, so for them shouldFilter is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && context != null) {
            boolean allFilesGranted = hasAllFilesAccess(context);
            boolean shouldFilter = !allFilesGranted || canExcludeAndroidData;
            if (shouldFilter) {
                Uri initialUri = baseIntent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                // An initial URI that DocumentUriUtils does not support leaves the intent
                // unchanged.
                if (initialUri == null || DocumentUriUtils.isSupportedUri(initialUri)) {
                    List<ResolveInfo> candidates = context.getPackageManager()
                            .queryIntentActivities(baseIntent, 0);
                    if (!candidates.isEmpty()) {
                        // Every handler except the system document pickers gets excluded from the chooser
                        List<ComponentName> filtered = new ArrayList<>();
                        for (ResolveInfo info : candidates) {
                            // Example: candidates from the external storage package, a documentsui
                            // package and one other file manager give an exclusion list holding
                            // only that file manager. Matching is by substring of the package
                            // name.
                            boolean isExternalStorage = info.activityInfo.packageName.contains("com.android.externalstorage");
                            boolean isDocumentsUi = info.activityInfo.packageName.contains("com.google.android.documentsui");
                            if (!isExternalStorage && !isDocumentsUi) {
                                filtered.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                            }
                        }
                        // Wrapping happens only when at least one handler resolved; with none, the
                        // base intent is returned as it was.
                        baseIntent = Intent.createChooser(baseIntent, null);
                        baseIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, filtered.toArray(new ComponentName[filtered.size()]));
                    }
                }
            }
        }
        return baseIntent;
    }

    /**
     * Mark that storage has been force-granted.
     */
    public static void setForceGranted(boolean granted) {
        forceGranted = granted;
    }

    public static boolean isForceGranted() {
        return forceGranted;
    }

    // ========== Internal Helpers ==========

    public static boolean hasManageExternalStorage(Context context) {
        // Looks at the manifest's requested permissions, not at whether the permission is granted.
        // An unknown package name is logged and reported as false.
        try {
            String[] permissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            for (String perm : permissions) {
                if (Objects.equals(perm, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every name in requiredPerms must appear in the manifest's requested list, and an empty
     * requiredPerms returns true. Example: required {WRITE_EXTERNAL_STORAGE} against a manifest
     * listing INTERNET and WRITE_EXTERNAL_STORAGE gives true.
     */
    public static boolean hasRequestedPermissions(Context context, String... requiredPerms) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            for (String required : requiredPerms) {
                boolean found = false;
                for (String req : requested) {
                    if (Objects.equals(required, req)) { found = true; break; }
                }
                if (!found) return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean computeStorageGranted(Context context) {
        // writeGranted records whether WRITE_EXTERNAL_STORAGE is declared in the manifest. On a
        // device at R or above with target above Q, the result is true if MANAGE is declared, or
        // WRITE is declared with legacy mode on. On a Q device, or R and above with target Q or
        // lower, it needs WRITE declared and legacy mode. Below Q it needs only WRITE declared.
        boolean writeGranted = hasRequestedPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        int buildSdk = Build.VERSION.SDK_INT;
        if (buildSdk >= Build.VERSION_CODES.R && targetSdk > Build.VERSION_CODES.Q) {
            if ((writeGranted && Environment.isExternalStorageLegacy()) || hasManageExternalStorage(context)) {
                return true;
            }
            return false;
        } else if (buildSdk >= Build.VERSION_CODES.Q) {
            if (writeGranted && Environment.isExternalStorageLegacy()) {
                return true;
            }
            return false;
        }
        return writeGranted;
    }

    public static Uri findMatchingPermission(Context context, Uri uri, List<UriPermission> permissions) {
        // An empty or null key returns null without scanning. Tree grants are skipped, an entry
        // matches on exact string or equal storage key, and the first match in list order wins.
        String key = DocumentUriUtils.getStorageKey(context, uri);
        if (!TextUtils.isEmpty(key)) {
            for (UriPermission perm : permissions) {
                if (DocumentFileUtils.isTreeUri(perm.getUri())) continue;
                if (Objects.equals(uri.toString(), perm.getUri().toString())) {
                    return perm.getUri();
                }
                if (Objects.equals(DocumentUriUtils.getStorageKey(context, perm.getUri()), key)) {
                    return perm.getUri();
                }
            }
        }
        return null;
    }

    private static void requestStorageFromActivity(Activity activity, int requestCode) {
        // With scoped storage on R and above this goes to the all-files settings with a toast.
        // Otherwise only WRITE_EXTERNAL_STORAGE is requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
            requestManageFromActivity(activity, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    private static void requestStorageFromFragment(Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
            requestManageFromFragment(fragment, requestCode);
        } else {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    private static void requestManageFromActivity(Activity activity, int requestCode) {
        // The toast is shown before the settings screen opens.
        Toast.makeText(activity, Strings.allFilesAccessMessage, Toast.LENGTH_LONG).show();
        openAllFilesSettings(activity, requestCode);
    }

    private static void requestManageFromFragment(Fragment fragment, int requestCode) {
        Context ctx = fragment.getActivity();
        Toast.makeText(ctx, Strings.allFilesAccessMessage, Toast.LENGTH_LONG).show();
        openFragmentAllFilesSettings(fragment, requestCode);
    }

    private static boolean requestManageFromOwner(FragmentActivity context, LifecycleOwner permissionSource, int requestCode, CompletionCallback callback) {
        // Without a callback, the source is cast by type, and anything that is not a
        // FragmentActivity is treated as a Fragment. Both branches start a request or a dialog, so
        // the method returns true.
        if (callback == null) {
            Toast.makeText(context, Strings.manageAllFilesMessage, Toast.LENGTH_LONG).show();
            if (permissionSource instanceof FragmentActivity) {
                openAllFilesSettings((Activity) permissionSource, requestCode);
            } else {
                openFragmentAllFilesSettings((Fragment) permissionSource, requestCode);
            }
        } else {
            CommonDialog dialog = Dialogs.createLoadingDialog(context);
            dialog.addShowListener(dlg -> openManageSettingsFromDialog(context, dialog, requestCode, callback, dlg));
        }
        return true;
    }

    private static boolean openAppDetailsSettings(FragmentActivity context, LifecycleOwner permissionSource, int requestCode, CompletionCallback callback) {
        if (context == null) return false;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the app details screen out of the back stack
        // and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Without a callback, settings are opened and false is returned. With one, true is
        // returned once the dialog and its listeners are set up.
        if (callback == null) {
            context.startActivity(intent);
            return false;
        }
        CommonDialog dialog = Dialogs.createLoadingDialog(context);
        dialog.addShowListener(dlg -> openSettingsFromDialog(context, dialog, intent, requestCode, callback, dlg));
        dialog.addActivityResultListener((rc, rr, data) ->
                onSettingsResult(dialog, callback, context, rc, rr, data));
        return true;
    }

    // ========== Dialog Callbacks ==========

    private static void notifyManageDenied(FragmentActivity context, CompletionCallback callback, CommonDialog dialog) {
        // The callback receives true when access is still missing on return from settings, the
        // opposite sense to reportStorageResult.
        dialog.dismiss();
        boolean denied = !hasAllFilesAccess(context);
        callback.onComplete(denied);
    }

    private static void openManageSettingsFromDialog(FragmentActivity context, CommonDialog dialog, int requestCode, CompletionCallback callback, DialogInterface dialogInterface) {
        // Acts only outside legacy mode. The dialog itself serves as the Fragment that launches
        // settings, and the outcome is read on its next resume.
        if (!Environment.isExternalStorageLegacy()) {
            Toast.makeText(context, Strings.manageAllFilesMessage, Toast.LENGTH_LONG).show();
            openFragmentAllFilesSettings(dialog, requestCode);
            dialog.addResumeListener(dlg -> notifyManageDenied(context, callback, dlg));
        }
    }

    private static void notifySettingsDenied(FragmentActivity context, CompletionCallback callback, CommonDialog dialog) {
        dialog.dismiss();
        boolean denied = !hasAllFilesAccess(context);
        callback.onComplete(denied);
    }

    private static void openSettingsFromDialog(FragmentActivity context, CommonDialog dialog, Intent intent, int requestCode, CompletionCallback callback, DialogInterface dialogInterface) {
        // Settings open only while all-files access is held; otherwise nothing is launched and no
        // resume listener is added.
        if (hasAllFilesAccess(context)) {
            Toast.makeText(context, Strings.appSettingsMessage, Toast.LENGTH_LONG).show();
            dialog.startActivityForResult(intent, requestCode);
            dialog.addResumeListener(dlg -> notifySettingsDenied(context, callback, dlg));
        }
    }

    private static void onSettingsResult(CommonDialog dialog, CompletionCallback callback, FragmentActivity context, int requestCode, int resultCode, Intent data) {
        // The request code, result code and data are not used. The outcome is recomputed from
        // hasAllFilesAccess and passed in the denied sense.
        dialog.dismiss();
        boolean denied = !hasAllFilesAccess(context);
        callback.onComplete(denied);
    }

    private static void onRequestCancelled(DeferredPromise promise, DialogInterface dialogInterface) {
        // Cancelling the dialog cancels the promise from requestPermissionsWithResult.
        promise.cancel();
    }

    private static void requestPermissionsFromDialog(CommonDialog dialog, String[] permissions, int requestCode, DialogInterface dialogInterface) {
        dialog.requestPermissions(permissions, requestCode);
    }

    private static void onPermissionsResult(int requestCode, CompletionCallback callback, DeferredPromise promise, CommonDialog dialog, int requestCode_, String[] permissions, int[] grantResults) {
        // grantResults[i] belongs to permissions[i]. Example: permissions {CAMERA, RECORD_AUDIO}
        // with results {GRANTED, DENIED} give {CAMERA} to both callback and promise. Empty
        // results, or a different nonzero code, leave the promise untouched, code 0 cancels it,
        // and the dialog is dismissed in every case.
        if (requestCode_ == requestCode) {
            if (grantResults.length > 0) {
                List<String> granted = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permissions[i]);
                    }
                }
                String[] grantedArr = granted.toArray(new String[0]);
                if (callback != null) {
                    callback.onComplete(grantedArr);
                }
                promise.resolve(grantedArr);
            }
        } else if (requestCode_ == 0) {
            promise.cancel();
        }
        dialog.dismiss();
    }

    private static void reportStorageResult(FragmentActivity context, CompletionCallback callback, CommonDialog dialog) {
        dialog.dismiss();
        // The callback receives true when access is granted, the opposite sense to
        // notifyManageDenied.
        boolean granted = hasAllFilesAccess(context);
        callback.onComplete(granted);
    }

    private static void reportPermissionResult(CommonDialog dialog, CompletionCallback callback, int requestCode, String[] permissions, int[] grantResults) {
        dialog.dismiss();
        // Only the first result is inspected; the request code and permissions are not used, and
        // empty results give false.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        callback.onComplete(granted);
    }

    private static void showWriteAccessDialog(CommonDialog dialog, int requestCode, FragmentActivity context, CompletionCallback callback, DialogInterface dialogInterface) {
        // With scoped storage on R and above, settings open from the dialog and the result is
        // checked on resume. Otherwise a runtime WRITE request is made and the result comes
        // through the permission listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
            requestManageFromFragment(dialog, requestCode);
            dialog.addResumeListener(dlg -> reportStorageResult(context, callback, dlg));
        } else {
            dialog.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            dialog.addPermissionListener((rc, ps, gr) ->
                    reportPermissionResult(dialog, callback, rc, ps, gr));
        }
    }
}
