package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.quizzer.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.qcm.QcmManager;
import app.qcm.list.WorkspaceFragment;

/**
 * Home: HomeActivity lists the .qcm packages of the workspace, filters them by subject
 * and by a search word, renames, deletes, opens them; an empty workspace shows its message; the drawer's
 * profile and web items open their screens.
 * The import goes through Workspace.readPackages (what WorkspaceMenuBottomSheetDialog's scan of a picked
 * file does, addPackageToLibrary): the added package stays listed after the next scan. Waits are bounded
 * (5 s) and idle the paused main looper.
 * The workspace menu: "Create" writes a new quiz in the workspace and opens the project
 * viewer on it; "Open" reads a file picked in a sub-folder through its document uri.
 * A row's play action (its label) starts the player once the quiz passes its check.
 * A long press on a row starts the action mode on its quiz, whose Share shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    File workspace;

    @Before
    public void setUp() throws Exception {
        // the library and the file manager are process singletons: each test starts with its own
        // application (and files folder), so they are made anew
        for (Class<?> type : new Class<?>[]{app.qcm.Workspace.class, app.bootstrap.QcmFileManager.class, app.bootstrap.WorkspaceStorage.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        workspace = QcmManager.getWorkspace().getLocalDirectories().get(0);
        workspace.mkdirs();
    }

    public QcmFile newPackage(String name, String title, Subject subject) throws Exception {
        QcmFile file = Quasatro.newQcmFile(new File(workspace, name).toURI().toString(), new Author("me", "Me"), title, null, null);
        if (subject != null)
            file.getSummary().setSubject(subject);
        file.save();
        return file;
    }

    /** Idles the main looper until the condition holds, 10 s at most (scans and renames run on worker threads). */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WorkspaceFragment waitForRows(HomeActivity activity, int count) throws InterruptedException {
        WorkspaceFragment page = activity.getContentFragment();
        waitUntil(() -> page.getItemCount() == count);
        assertEquals(count, page.getItemCount());
        return page;
    }

    String titleOnDisk(String name) {
        try {
            return Quasatro.read(new File(workspace, name).toURI().toString()).getSummary().getTitle();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the menu of the row showing title and picks the item. */
    static void menuAction(WorkspaceFragment page, String title, int item) {
        RecyclerView list = page.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString()))
                page.showSortMenu(list.getChildAt(i), page.getItem(i)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles(WorkspaceFragment page) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = page.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void listsTheWorkspacePackagesWithTheirTitlesAndFiltersThem() throws Exception {
        Subject math = new Subject();
        math.setId("math");
        math.setTitle("Math");
        newPackage("a.qcm", "Algebra basics", math);
        newPackage("b.qcm", "World capitals", null);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WorkspaceFragment page = waitForRows(activity, 2);
        assertTrue(titles(page).contains("Algebra basics"));
        assertTrue(titles(page).contains("World capitals"));

        activity.onSubjectSelected(null, math, page.getOptions());
        assertEquals(1, page.getItemCount());
        assertEquals("Algebra basics", page.getItem(0).getSummary().getTitle());

        page.setFilter(null);
        page.search("capitals");
        assertEquals(1, page.getItemCount());
        assertEquals("World capitals", page.getItem(0).getSummary().getTitle());
    }

    @Test
    public void anImportedPackageIsListed() throws Exception {
        newPackage("a.qcm", "Algebra basics", null);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WorkspaceFragment page = waitForRows(activity, 1);

        // a file brought in from elsewhere lands in the workspace, the list refreshes
        File outside = new File(activity.getCacheDir(), "imported.qcm");
        QcmFile imported = Quasatro.newQcmFile(outside.toURI().toString(), new Author("me", "Me"), "Imported quiz", null, null);
        imported.save();
        QcmManager.getWorkspace().readPackages(new android.net.Uri[]{android.net.Uri.fromFile(outside)}, null);
        page.refresh();
        waitForRows(activity, 2);
        assertTrue(titles(page).contains("Imported quiz"));
    }

    @Test
    public void renamesDeletesAndOpensAPackage() throws Exception {
        // the rename dialog asks for a workspace folder first (else it shows its notice and closes)
        grantWorkspaceFolder();
        newPackage("a.qcm", "Algebra basics", null);
        newPackage("b.qcm", "World capitals", null);
        // no welcome tour: its demo quiz would join the rows counted here (the rows' icons fade in, which runs the clock)
        com.android.qmaker.core.uis.onboarding.OnboardingManager.markCompleted("home", "welcome");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WorkspaceFragment page = waitForRows(activity, 2);

        // rename through the row's menu (the dialog's checkbox, "move into the workspace", left
        // unchecked): the quiz takes the typed title, saved in its file; its row shows it
        menuAction(page, "Algebra basics", R.id.action_rename);
        app.dialogs.RenameQuizDialog rename = (app.dialogs.RenameQuizDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        rename.getInputView().setText("Linear algebra");
        rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> titles(page).contains("Linear algebra"));
        assertEquals("Linear algebra", titleOnDisk("a.qcm"));
        assertTrue(titles(page).contains("Linear algebra"));

        // delete through the row's menu: the file goes, the list follows
        menuAction(page, "World capitals", R.id.action_delete);
        app.dialogs.PackageDeleteDialog delete = (app.dialogs.PackageDeleteDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        delete.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 1);
        assertTrue(!new File(workspace, "b.qcm").exists());

        // open: the previewer (or the project viewer) is started for the package
        page.openPackage(page.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.getComponent().getClassName().endsWith("PreviewerActivity")
                || started.getComponent().getClassName().endsWith("ProjectViewerActivity"));
    }

    @Test
    public void theDrawerOpensTheProfileAndTheWebScreens() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        com.google.android.material.navigation.NavigationView drawer = activity.findViewById(R.id.nav_view);

        drawer.getHeaderView(0).findViewById(R.id.nav_header_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_web));
        assertEquals(WebView2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user granted the "QcmMaker" folder of the storage root, which becomes the workspace. */
    public void grantWorkspaceFolder() {
        grantWorkspaceFolder("QcmMaker");
    }

    /** The user granted this folder of the storage ("" for the root itself), which becomes the workspace. */
    void grantWorkspaceFolder(String folder) {
        StorageDocuments.install();
        new File(android.os.Environment.getExternalStorageDirectory(), folder).mkdirs();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.getContentResolver().takePersistableUriPermission(android.provider.DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:" + folder), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        workspace = QcmManager.getWorkspace().getLocalDirectories().get(0);
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), folder), workspace);
    }

    /** Runs the main looper's clock forward until the condition holds, 10 s at most (delayed posts run too). */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 200 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    /** Opens the workspace menu from the floating button and clicks one of its entries. */
    static void clickWorkspaceMenu(HomeActivity activity, int entry) {
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.dialogs.WorkspaceMenuBottomSheetDialog menu = (app.dialogs.WorkspaceMenuBottomSheetDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(app.dialogs.WorkspaceMenuBottomSheetDialog.DIALOG_TAG);
        menu.getRootView().findViewById(entry).performClick();
    }

    /** The next activity the screen started of that class (others started meanwhile are skipped). */
    static Intent nextStarted(android.app.Activity activity, Class<?> type) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName()))
                return started;
        return null;
    }

    /** All-files access granted (the host's shadow answers no). */
    @org.robolectric.annotation.Implements(android.os.Environment.class)
    public static class AllFilesAccess extends org.robolectric.shadows.ShadowEnvironment {
        @org.robolectric.annotation.Implementation
        protected static boolean isExternalStorageManager() {
            return true;
        }
    }

    /**
     * "Create" in the workspace menu: the menu closes, then the save dialog takes the quiz's name;
     * the project viewer that home opens on the quiz written, once it has read it.
     */
    static ProjectViewerActivity createFromTheWorkspaceMenu(String name) throws InterruptedException {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        clickWorkspaceMenu(activity, R.id.create_workspace);
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("QDialog") instanceof app.dialogs.LocationPickerDialog);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        app.dialogs.LocationPickerDialog save = (app.dialogs.LocationPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        save.getInputView().setText(name);
        save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] viewer = new Intent[1];
        runUntil(() -> (viewer[0] = nextStarted(activity, ProjectViewerActivity.class)) != null);
        ProjectViewerActivity project = Robolectric.buildActivity(ProjectViewerActivity.class, viewer[0]).setup().get();
        runUntil(() -> project.getFile() != null);
        return project;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AllFilesAccess.class)
    public void createsANewQuizFromTheWorkspaceMenu() throws Exception {
        grantWorkspaceFolder();
        // the quiz is written in the workspace and the project viewer opens on it
        ProjectViewerActivity project = createFromTheWorkspaceMenu("My new quiz");
        assertEquals("My new quiz", titleOnDisk("My new quiz.qcm"));
        assertEquals("My new quiz", project.getFile().getSummary().getTitle());
    }

    /** All-files access, no folder ever picked: the quiz goes into the workspace folder (QcmMaker), not the storage root. */
    @Test
    @org.robolectric.annotation.Config(shadows = AllFilesAccess.class)
    public void createsANewQuizInTheWorkspaceFolderWithNoFolderPicked() throws Exception {
        workspace = new File(android.os.Environment.getExternalStorageDirectory(), "QcmMaker");
        workspace.mkdirs();
        createFromTheWorkspaceMenu("Ocean animals");
        assertEquals("Ocean animals", titleOnDisk("Ocean animals.qcm"));
        assertTrue(!new File(workspace.getParentFile(), "Ocean animals.qcm").exists());
    }

    /** Every path handed to the media scanner is reported scanned, as on a device (the host's shadow never reports). */
    @org.robolectric.annotation.Implements(android.media.MediaScannerConnection.class)
    public static class MediaScan {
        @org.robolectric.annotation.Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes, android.media.MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths)
                callback.onScanCompleted(path, null);
        }
    }

    /** A fresh install (no QcmMaker folder yet), all-files access, no folder picked: Create makes QcmMaker and writes there; after a restart home and the search still find the quiz. */
    @Test
    @org.robolectric.annotation.Config(shadows = {AllFilesAccess.class, MediaScan.class})
    public void createsANewQuizInANewWorkspaceFolderListedAfterARestart() throws Exception {
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "QcmMaker"), workspace);
        assertTrue(workspace.delete()); // made by setUp
        com.android.qmaker.core.uis.onboarding.OnboardingManager.markCompleted("home", "welcome");
        createFromTheWorkspaceMenu("Planets 2");
        assertEquals("Planets 2", titleOnDisk("Planets 2.qcm"));

        // a restart: the library and the file manager are made anew
        setUp();
        assertEquals(1, QcmManager.getWorkspace().search("Planets").size());
        WorkspaceFragment page = waitForRows(Robolectric.buildActivity(HomeActivity.class).setup().get(), 1);
        assertEquals("Planets 2", titles(page).get(0));
    }

    /** No all-files access, the granted folder only (the storage settings' choice); the quiz goes there through the documents provider. */
    @Test
    public void createsANewQuizInTheGrantedFolder() throws Exception {
        grantWorkspaceFolder();
        com.solrozo.qcm.engines.QcmMaker.getAppStorage().setSafEnabled(true);
        // written in the folder as a whole package (no part left), the project viewer reads it back from its document
        ProjectViewerActivity project = createFromTheWorkspaceMenu("Solar system");
        assertEquals("Solar system", titleOnDisk("Solar system.qcm"));
        assertTrue(!new File(workspace, "Solar system.qcm.part").exists());
        assertTrue(project.getFile().getUriString().startsWith("content://com.android.externalstorage.documents/"));
        assertEquals("Solar system", project.getFile().getSummary().getTitle());
    }

    /** The storage root itself granted: the new quiz is a document at the volume's root ("primary:<name>"). */
    @Test
    public void createsANewQuizInTheGrantedStorageRoot() throws Exception {
        grantWorkspaceFolder("");
        com.solrozo.qcm.engines.QcmMaker.getAppStorage().setSafEnabled(true);
        createFromTheWorkspaceMenu("Moons");
        assertEquals("Moons", titleOnDisk("Moons.qcm"));
    }

    /** My Space → a project → Details → Export → "No author" → Continue writes the quiz into the granted folder. */
    @Test
    public void exportsAProjectInTheGrantedFolder() throws Exception {
        grantWorkspaceFolder();
        com.solrozo.qcm.engines.QcmMaker.getAppStorage().setSafEnabled(true);
        MySpaceActivity mySpace = MySpaceShareTest.openProjectMenu(new File(app.qcm.ProjectStore.getInstance().getDirectory(), "project1.qcm"), "Project one");
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_details, 0);
        runUntil(() -> mySpace.getSupportFragmentManager().findFragmentByTag("QDialog") instanceof app.dialogs.ExportDialog);
        ((app.dialogs.ExportDialog) mySpace.getSupportFragmentManager().findFragmentByTag("QDialog")).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> mySpace.getSupportFragmentManager().findFragmentByTag("QDialog") instanceof app.dialogs.MessageDialog);
        ((app.dialogs.MessageDialog) mySpace.getSupportFragmentManager().findFragmentByTag("QDialog")).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // written in the folder, it reads back with its question
        runUntil(() -> "Project one".equals(titleOnDisk("project1.qcm")));
        assertEquals(1, Quasatro.read(new File(workspace, "project1.qcm").toURI().toString()).getQuestionnaire().getQcms().size());
    }

    @Test
    public void opensAPickedFileOfASubFolder() throws Exception {
        StorageDocuments.install();
        workspace = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        workspace.mkdirs();
        newPackage("outside.qcm", "Outside quiz", null);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // "Open" a file: the system picker gives the document of a file in the Download folder
        clickWorkspaceMenu(activity, R.id.open_file);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        android.net.Uri picked = android.provider.DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/outside.qcm");
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));

        // the previewer opens the quiz of that very document
        Intent[] previewer = new Intent[1];
        runUntil(() -> (previewer[0] = nextStarted(activity, PreviewerActivity.class)) != null);
        assertEquals(picked, previewer[0].getData());
        PreviewerActivity preview = Robolectric.buildActivity(PreviewerActivity.class, previewer[0]).setup().get();
        runUntil(() -> preview.getPackage() != null);
        assertEquals("Outside quiz", preview.getPackage().getSummary().getTitle());
    }

    /**
     * The device's storage documents provider: documents "primary:<path>" are the files of the external
     * storage, listed, read, written, created, renamed and deleted as the documents API asks (a plain
     * provider: Robolectric's resolver queries in the form before Android O, which a DocumentsProvider refuses).
     */
    public static class StorageDocuments extends android.content.ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        public static void install() {
            Robolectric.setupContentProvider(StorageDocuments.class, AUTHORITY);
        }

        /** The document id of a document, children or tree uri. */
        static String id(android.net.Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.size() >= 4 ? path.get(3) : path.get(1);
        }

        static File file(String id) {
            return new File(android.os.Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        }

        static String id(File file) {
            String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
            return "primary:" + (file.getAbsolutePath().equals(root) ? "" : file.getAbsolutePath().substring(root.length() + 1));
        }

        /** The uri of another document, in the tree of the uri when it has one. */
        static android.net.Uri sibling(android.net.Uri uri, File file) {
            return android.provider.DocumentsContract.isTreeUri(uri) ? android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, id(file))
                    : android.provider.DocumentsContract.buildDocumentUri(AUTHORITY, id(file));
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(id(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : file.exists() ? new File[]{file} : new File[0];
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (File each : files != null ? files : new File[0]) {
                android.database.MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID, id(each));
                row.add(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME, each.getName());
                row.add(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE, each.isDirectory()
                        ? android.provider.DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
                row.add(android.provider.DocumentsContract.Document.COLUMN_SIZE, each.length());
                row.add(android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED, each.lastModified());
            }
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            if (!file(id(uri)).isFile())
                throw new java.io.FileNotFoundException("No document " + uri);
            return android.os.ParcelFileDescriptor.open(file(id(uri)), android.os.ParcelFileDescriptor.parseMode(mode));
        }
        /** The documents API's calls (DocumentsContract.createDocument, renameDocument, deleteDocument, isChildDocument). */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.net.Uri uri = extras.getParcelable("uri");
            File file = file(id(uri));
            String name = extras.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            android.os.Bundle out = new android.os.Bundle();
            File result = "android:renameDocument".equals(method) ? new File(file.getParentFile(), name) : new File(file, String.valueOf(name));
            boolean done;
            try {
                if ("android:createDocument".equals(method))
                    done = android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE))
                            ? result.mkdirs() : result.createNewFile();
                else if ("android:renameDocument".equals(method))
                    done = file.renameTo(result);
                else if ("android:deleteDocument".equals(method))
                    done = file.delete();
                else {
                    android.net.Uri child = extras.getParcelable("android.content.extra.TARGET_URI");
                    out.putBoolean("result", id(child).startsWith(id(file) + "/"));
                    return out;
                }
            } catch (java.io.IOException e) {
                done = false;
            }
            if (!done)
                throw new IllegalStateException(method + " failed for " + uri);
            out.putParcelable("uri", sibling(uri, result));
            return out;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theRowsPlayActionStartsThePlayer() throws Exception {
        QcmFile quiz = newPackage("a.qcm", "Algebra basics", null);
        com.quasatro.core.entities.Qcm question = new com.quasatro.core.entities.Qcm("2 + 2?");
        question.addProposition(new com.quasatro.core.entities.Qcm.Proposition("4", true));
        question.addProposition(new com.quasatro.core.entities.Qcm.Proposition("5", false));
        quiz.getQuestionnaire().setQcms(java.util.Collections.singletonList(question));
        quiz.save();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WorkspaceFragment page = waitForRows(activity, 1);

        // the row's play action: once the quiz passes its check, the player opens on it
        page.getRecyclerView().getChildAt(0).findViewById(R.id.label).performClick();
        Intent[] player = new Intent[1];
        runUntil(() -> (player[0] = nextStarted(activity, com.android.qmaker.exercise.activities.ExerciseActivity.class)) != null);
        assertEquals(quiz.getUriString(), player[0].getDataString());
    }

    /** A long press on a row starts the quiz lists' action mode on that quiz (nothing opens); its Share sends the quiz file. */
    @Test
    public void aLongPressOnARowStartsTheActionModeWhoseShareSharesTheQuiz() throws Exception {
        newPackage("a.qcm", "Algebra basics", null);
        com.android.qmaker.core.uis.onboarding.OnboardingManager.markCompleted("home", "welcome"); // its demo would join the row pressed
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View title = waitForRows(activity, 1).getRecyclerView().getChildAt(0).findViewById(R.id.title);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // the storage granted (legacy storage and its permissions): the share reads the quiz file
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int[] at = new int[2];
        title.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
        assertEquals("Algebra basics", mode.getTitle().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Share: the notice before the first share, then the chooser gets the quiz file
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("message") != null);
        ((app.dialog.CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("message")).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("a.qcm", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void anEmptyWorkspaceShowsItsEmptyMessage() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WorkspaceFragment page = waitForRows(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = page.getView().findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String message = ((TextView) page.getView().findViewById(R.id.overlay_message)).getText().toString();
        assertTrue(message.startsWith("Your space has no quiz yet"));
    }
}
