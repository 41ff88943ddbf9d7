/*
 * Shows the scanned quiz packages in a RecyclerView and keeps that list current. loadPackages runs
 * an asynchronous QcmFileManager scan whose result replaces the adapter items, drives the refresh
 * spinner, progress dialog and snackbars, and reports states 1, 2 or -1 to the ListStateListener;
 * onStart, swipe-to-refresh, the permission result and reloadContent all lead to it. Between
 * scans, package events from the analytics manager, registered in onAttach and removed in
 * onDetach, patch single rows. Row clicks and popup menus go through onPackageAction to play,
 * preview, edit, share, shortcut and file dialogs, while a long press opens the nested
 * SelectionMode action mode for actions on several items. setupRecyclerView rebuilds the adapter
 * and layout manager whenever the display mode changes.
 */
package app.qcm.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.PackageListAdapter;

import app.bootstrap.PackagePlayConfig;
import app.bootstrap.QcmFileManager;

import app.cache.BackgroundTask;
import app.cache.ImmediatePromise;
import app.cache.PackageImageLoader;
import app.cache.PermissionUtils;

import com.android.qmaker.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.core.uis.views.ViewEffects;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.BasePreviewActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.core.utils.ToolKits;

import app.storage.AppStorage;

import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.Dialogs;

import app.dialogs.BaseQcmDialog;
import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog2;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.SubjectDialogs;

import digest.IconDigest;

import app.core.AnalyticsProvider;
import app.core.PreviewOptions;

import app.pages.PageView;
import functions.SortOrder;

import app.analytics.AppUtils;
import app.analytics.PackagePlayer;
import app.analytics.PackagePreviewLauncher;
import app.analytics.PackageTitleAdapter;
import app.analytics.QuizValidator;
import app.analytics.ShareHelper;

import app.promise.AnswerPresenter;
import app.promise.CompletionCallback;
import app.promise.ItemAdapter;
import app.promise.NavigationControls;
import app.promise.Provider2;
import app.promise.SizeListener;
import app.promise.Task2;
import app.promise.TaskFactory;

import com.android.qmaker.core.app.editor.PlayFlow;

import com.quasatro.quizzer.core.R;

import app.storage.FileStorageBase;

import support.LayoutSpec;
import app.filter.ScanFilter;

import async.AsyncTask;

import utils.StringUtils;

import utils.ActivityMonitor;
import app.text.ClickableLinkMovement;
import app.events.EventArgs;
import utils.HtmlFormatter;
import app.image.ImageLoader;
import app.result.SortedResultList;

import widgets.ListSupport;
import widgets.RecyclerItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class QPackageListFragment extends FilterableListFragment implements PackageListAdapter.OnPackageActionListener, CommonDialog.DialogClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, Provider2, NavigationControls, ItemAdapter, TaskFactory, SizeListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected row indexes;
     * onViewStateRestored reads the same key to rebuild the selection.
     */
    private static final String BUNDLE_EXTRA_SELECTED_INDEX = "current_selected_index" ;

    RecyclerView recyclerView ;
    PackageListAdapter adapter ;
    SwipeRefreshLayout swipeRefresh ;

    /**
     * Loads package icons, capped in onAttach at package_icon_size converted from pixels to
     * density-independent units; subjectIconLoader separately loads subject icons, with a default
     * drawable for both loading and errors.
     */
    private PackageImageLoader iconLoader;
    private PackageImageLoader subjectIconLoader;
    AnswerPresenter hostCallback;
    LayoutSpec layoutConfig;
    /**
     * Current display mode: 0 to 3 from the user cycle, or 4 for the initial layout.
     * onPrepareOptionsMenu picks the toolbar icon from it and cycleDisplayMode advances it.
     */
    int displayMode;
    /**
     * Most recent scan task. loadPackages replaces it, and pauseLoading, onDestroyView and the
     * scan snackbar's Cancel action cancel it.
     */
    AsyncTask loadTask;
    ProgressDialog progressDialog;
    /**
     * mediaScanSnackbar is the indefinite snackbar shown during a refresh scan while items are
     * already listed; its Cancel action stops loadTask. refreshSnackbar holds either the retry
     * prompt or the scan-completed notice.
     */
    Snackbar mediaScanSnackbar;
    Snackbar refreshSnackbar;
    /**
     * itemsCallback receives each new item list; loadedCallback receives the scan task itself
     * right after it is created.
     */
    ScanFilter itemsCallback;
    ScanFilter loadedCallback;
    ListStateListener stateListener;
    boolean autoRetryEnabled = true;
    /**
     * Counts loadPackages calls since the last onLeave. The retry decision and the retry
     * snackbar's duration read it, and a cancel through the scan snackbar takes one back.
     */
    int retryCount = 0;
    /**
     * Load mode of the last started scan. loadPackages compares against it so that a running scan
     * is only interrupted by a request with a higher action number; the initial -1 lets the first
     * request through.
     */
    int lastLoadMode = -1;
    /**
     * Set by onEnter and cleared by onLeave. isActive returns it, and onStart reloads when it is
     * true.
     */
    boolean resumed = false;
    // true when every scanned package shares the same icon
    boolean sameIconForAll = false;
    /**
     * Touch listener currently attached to the list. setupRecyclerView keeps it so it can remove
     * it before adding a fresh one, which keeps long-press handlers from stacking up.
     */
    private RecyclerView.OnItemTouchListener touchListener;

    /**
     * Play-mode settings, shared through QcmMaker. showPlayModeMenu writes them and
     * animateFirstItem reads the hint flag.
     */
    private PackagePlayConfig.PlayConfigAccess getPlaySettings(){
        return QcmMaker.getPlayConfigAccess();
    }

    /**
     * Reacts to package events from the analytics manager by event type, patching single rows
     * between full scans. Event types other than 2, 3, 4 and 5 change nothing.
     */
    private PreviewOptions.PackageEventListener dataChangeListener = new PreviewOptions.PackageEventListener() {

        @Override
        public void onEvent(QSystem system, int type, String id, EventArgs args) {
            // Events can arrive before setupRecyclerView has built the adapter, so they are
            // ignored until then.
            if(adapter == null){
                return;
            }

            // Type 2: the package is matched by its URI. When it is listed, its row is rebound and
            // its icons reloaded; otherwise nothing happens.
            if(2 == type){
                QPackage qPackage = adapter.findPackageByUri(id);
                if(qPackage != null){
                    adapter.notifyItemChanged(adapter.indexOfUri(id));
                    updateIcons(qPackage);
                }
            }  else if(5 == type){
                // Type 5: a listed package is synced asynchronously when it is a QcmFile, its
                // icons reloaded and its row refreshed. An unlisted one is taken from the event's
                // first argument, prepended when present, and the whole list is rebound.
                int foundAt = adapter.indexOfUri(id);
                if(foundAt >= 0){

                    QPackage qPackage = (QPackage) adapter.getItem(foundAt);
                    if(qPackage != null && qPackage instanceof QcmFile){
                        Quasatro.syncAsync((QcmFile) qPackage, false);
                    }
                    updateIcons(qPackage);
                    adapter.notifyItemChanged(foundAt);
                } else {

                    if(!args.isEmpty()){
                        QPackage qPackage = (QPackage) args.getVariable(0);
                        if(qPackage != null){
                            adapter.add(0, qPackage);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            } else {

                // The filter is captured before the type 3 handling so that a package the current
                // filter rejects can clear it.
                SortOrder analyticsScope = getFilter();
                try {
                    // Type 4 for an unlisted id: the file is read from the system and placed
                    // first. When the active filter would hide it, it is inserted with the
                    // adapter's false flag and the filter is dropped, so the new entry shows.
                    if(4 == type){

                        int foundAt = adapter.indexOfUri(id);
                        if(foundAt >= 0){
                            adapter.notifyItemChanged(foundAt);
                            return;
                        }
                        QcmFile qcmFile = system.read(id);
                        if(getFilter() != null && !getFilter().apply(qcmFile)){
                            adapter.insert(0, qcmFile, false);
                            setFilter(null);
                        } else {
                            adapter.add(0, qcmFile);
                        }

                    } else if(3 == type){

                        // Type 3 for a listed package: the package is synced, then moved to the
                        // top by swapping it with row 0 and rebinding both rows; at position 0 no
                        // swap is needed. If the filter rejects it, the filter is cleared and the
                        // handler returns before the swap and the icon refresh.
                        int position = adapter.indexOfUri(id);
                        QPackage qcmFile = null;

                        if(position >= 0){
                            qcmFile = (QPackage) adapter.getItemAs(position, QcmFile.class);
                            if(qcmFile != null && qcmFile instanceof QcmFile){
                                Quasatro.syncAsync((QcmFile) qcmFile, false);
                            }

                            if(analyticsScope != null && !analyticsScope.apply(qcmFile)) {
                                setFilter(null);
                                return;
                            }
                            if(position > 0){
                                Collections.swap(adapter.getItems(), position, 0);
                                adapter.notifyItemChanged(0);
                                adapter.notifyItemChanged(position);
                            }

                        } else {

                            // Type 3 for an unlisted id: the file is read, and its group's member
                            // ids are checked one by one against the list.
                            qcmFile = system.read(id);
                            int itemPolicy = AnalyticsProvider.getManager().getGroupPolicy(qcmFile);
                            for(String group : AnalyticsProvider.getManager().getGroupMembers(qcmFile.getSummary().getId())){
                                int groupItemPos = adapter.indexOfUri(group);

                                // Under group policy 1, a member already listed below the top only
                                // has its row rebound, and the handler stops. A member at position
                                // 0 does not take this path, because the test requires a position
                                // greater than zero.
                                if(groupItemPos > 0 && itemPolicy == 1){
                                    adapter.notifyItemChanged(groupItemPos);
                                    return;
                                }

                                // For the member that is the event's own id, the old entry is
                                // removed and the freshly read file is inserted at the front; the
                                // handler then returns without calling refreshPackageItem.
                                if(group.equals(id)){

                                    //in case of sync, the item at adapter position can change its value
                                    if(groupItemPos >= 0){
                                        adapter.getItems().remove(groupItemPos);
                                        adapter.getItems().add(0, qcmFile);
                                         if(groupItemPos > 0 ){
                                             Collections.swap(adapter.getItems(), groupItemPos, 0);
                                             adapter.notifyItemMoved(groupItemPos, 0);
                                         }
                                     }
                                    return ;
                                } else if(groupItemPos >= 0){

                                    // Any other listed member is removed, and the read file is
                                    // added at the top unless an earlier pass already added it.
                                    // One event can therefore replace several group rows with a
                                    // single entry.
                                    adapter.getItems().remove(groupItemPos);
                                    adapter.notifyItemRemoved(groupItemPos);
                                    if(adapter.indexOfUri(id) < 0){
                                        adapter.add(0, qcmFile);
                                    }
                                }

                            }

                        }

                         // Reached only when no earlier branch returned. It reloads the icons and
                         // touches the package in the manager.
                         refreshPackageItem(qcmFile);
                    }

                } catch (Exception e){
                    // A failed read or cast is only printed, so a bad event leaves the listener
                    // working for later ones.
                    e.printStackTrace();
                }

            }


        }
    };

    /**
     * Null packages are ignored. The subject icon is reloaded only when the summary has a subject;
     * the package icon is reloaded in every other case. Both loaders come from onAttach.
     */
    private void updateIcons(QPackage pack) {

        if(pack == null){
            return ;
        }

       Subject subject = pack.getSummary().getSubject();
       if(subject != null){
           subjectIconLoader.reload(pack, subject.getIconUri());
       }

       iconLoader.reload(pack, pack.getSummary().getIconUri());
    }

    /**
     * Used after type 3 events, so that the row's icons and the manager's record of the package
     * are refreshed together.
     */
    private void refreshPackageItem(QPackage qPackage){
            updateIcons(qPackage);
            AnalyticsProvider.getManager().touch(qPackage);
    }

    /**
     * States sent are 1 after a scan's items are set, 2 from the task's -200 state callback, and
     * -1 on a scan error. The adapter's list is passed along, or null when there is no adapter
     * yet.
     */
    private void notifyStateChanged(int state){
        PackageListAdapter packageListAdapter = adapter;
        dispatchState(packageListAdapter != null ? packageListAdapter.getItems() : null, state);
    }

    /**
     * Nothing is sent when no listener is set, as after onDetach clears it.
     */
    private void dispatchState(List sortedResultList, int state){
        ListStateListener listStateListener = stateListener;
        if(listStateListener != null){
            listStateListener.onListStateChanged(sortedResultList, state);
        }
    }

    /**
     * Passed to the scan as a per-result check. It sorts the list and records in sameIconForAll
     * whether every package shares one icon; check returns false on every path.
     */
    private ScanFilter iconCheckCallback = new ScanFilter() {
        @Override
        public boolean check(Object result) {
            return checkIcons((List) result);
        }

        public boolean checkIcons(List list) {
            // most recently updated first
            Collections.sort(list, new Comparator<QPackage>() {
                @Override
                public int compare(QPackage first, QPackage second) {
                    long firstTime = first.getSummary().getUpdatedAtTimeStamp();
                    long secondTime = second.getSummary().getUpdatedAtTimeStamp();
                    // Descending by update timestamp: a package updated at 200 sorts before one
                    // updated at 100. Equal timestamps keep their relative order, since
                    // Collections.sort is stable.
                    return firstTime < secondTime ? 1 : (firstTime > secondTime ? -1 : 0);
                }
            });
            try {
                Iterator iterator = list.iterator();
                String firstDigest = null;
                while (iterator.hasNext()) {
                    // Each package's icon stream is hashed with IconDigest. Any exception, such as
                    // one from a package without an icon entry, lands in the catch and leaves
                    // sameIconForAll false.
                    String digest = IconDigest.compute(((QPackage) iterator.next()).getResource().getIconEntry().openInputStream());
                    // firstDigest takes the first non-null digest. Digests null, A, A therefore
                    // end true, while A, null, B stops at B with false; null digests never break a
                    // match.
                    if (firstDigest == null) {
                        firstDigest = digest;
                    }
                    if (digest != null && !digest.equals(firstDigest)) {
                        sameIconForAll = false;
                        return false;
                    }
                }
                // Reached only when every non-null digest equals the first. An empty list also
                // ends here, with true.
                sameIconForAll = true;
            } catch (Exception e) {
                e.printStackTrace();
                sameIconForAll = false;
            }
            return false;
        }
    };

    @Override
    public PreviewOptions.SubjectFilter getOptions(){
        // When the adapter's items are a SortedResultList, the subject filter is built from its
        // results; otherwise the manager's default scope is returned.
        if(adapter != null && adapter.getItems() instanceof SortedResultList){
            return PreviewOptions.SubjectFilter.of(((SortedResultList) adapter.getItems()).getResults());
        }

        return (AnalyticsProvider.getManager().getDefaultScope());
    }


    /**
     * Launches the package viewer, using ProjectViewerActivity when activityClass is null. It
     * returns the builder so that callers such as SelectionMode can add their own result
     * listeners. The built-in listener removes the preview cache entry for the result's source URI
     * and returns false.
     */
    static EditorBuilder openPackageViewer(FragmentActivity activity, QPackage qPackage, Class activityClass){
        EditorBuilder editorBuilder  = QcmMaker.get().editor().setPackage(qPackage)
                .setActivity(activityClass == null ? ProjectViewerActivity.class : activityClass)
                .addListener(new EditorBuilder.Listener() {

                    @Override
                    public boolean onResult(EditorBuilder.Result result) {
                        BasePreviewActivity.removeCachedPackage(result.getSource().getUri());
                        return false;
                    }
                });

                  editorBuilder.launch(activity);

                      return editorBuilder;
    }


    /** Plays the package once the check lets it (the lists' play action). */
    static void checkAndOpenPackage(final FragmentActivity activity, final QPackage qPackage){
        QuizValidator.checkPackage(qPackage, activity, new QuizValidator.ResultListener2() {
            @Override
            public void onResult(int code, int detail) {
                // Only code -1, code 50, or code 52 with detail 1 starts the player; every other
                // result does nothing here.
                if(code == -1 || code == 50 || (code == 52 && detail == 1)){
                    launchPlayer(activity, qPackage);
                }
            }
        });
    }
    /**
     * Asks the user to confirm adding a home-screen shortcut for the package, showing its
     * sanitized title. Only the positive button goes on to removePackage, which sends the pin
     * request. Packages without a summary are ignored.
     */
    private void confirmRemovePackage(final QPackage qPackage){
        if(qPackage == null || qPackage.getSummary() == null){
            return;
        }
        ConfirmDialog2.createDialog(getActivity(),
                R.drawable.ic_shortcut,
                getString(R.string.shortcut_title),
                getString(R.string.shortcut_message, StringUtils.sanitize(qPackage.getSummary().getTitle())),
                new String[]{getString(R.string.yes), getString(R.string.cancel)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if(result.intValue() == DialogInterface.BUTTON_POSITIVE){
                            removePackage(qPackage);
                        }
                    }
                });
    }

    /**
     * Opens the PackageDeleteDialog for one package. The callers in this class ignore the returned
     * dialog.
     */
    private CommonDialog showPackageDetailsDialog(QPackage qPackage) {
        return PackageDeleteDialog.newDialogForPackages(getActivity(), qPackage);
    }


    /**
     * The 8 bit of the play mode chooses the dual menu. A mode of exactly 8 stores mode 0 and
     * hides the "one" entry. A mode that also has the 1 bit, such as 9, stores 1 and hides the
     * "zero" entry. A mode like 10 stores nothing and shows both entries. Without the 8 bit, the
     * plain menu is shown.
     */
    private void showPlayModeMenu(View view, QPackage qPackage, int index){
        final int mode = PackagePlayConfig.getPlayModeOf(qPackage);
        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        if((mode & 8) == 8) {
            popupMenu.inflate(R.menu.popup_play_mode_dual);
            if(mode == 8){
                getPlaySettings().setPlayModeFor(qPackage, 0);
                popupMenu.getMenu().findItem(R.id.play_mode_one).setVisible(false);
            } else if((mode & 1) == 1) {
                getPlaySettings().setPlayModeFor(qPackage, 1);
                popupMenu.getMenu().findItem(R.id.play_mode_zero).setVisible(false);
            }
        } else {
            popupMenu.inflate(R.menu.popup_play_mode);
        }

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The config is loaded at click time, so the saved mode is the one chosen here:
                // play_mode_one saves 1, and any other item saves 0.
                QPackageConfig config = getPlaySettings().load(qPackage);
                int newMode;
                if(item.getItemId() == R.id.play_mode_one){
                    newMode = 1;
                }else {
                    newMode = 0;
                }

                tracker.logPlayModeSet(qPackage, "item", newMode);
                config.setPlayMode(newMode);
                getPlaySettings().save(qPackage, config);
                return false;
            }
        });
    }

    /**
     * Only QcmFile packages get the action dialog. When its callback reports autoCheck, the host
     * activity is finished; the show listener clears the checkbox each time the dialog appears.
     */
    private void openQcmFilePage(final QPackage qPackage){
        if(!(qPackage instanceof QcmFile)){
            return;
        }
        final CommonDialog dlg = FileDialogs.buildFileActionDialog(getActivity(), (QcmFile) qPackage, new BaseQcmDialog.Callback() {
            @Override
            public void onResult(QcmFile qcmFile, String action, boolean autoCheck) {
                if (autoCheck) {
                    getActivity().finish();
                }
            }

            @Override
            public void onError(Throwable error) {

            }
        });
        dlg.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dlg.getCheckBox().setChecked(false);
            }
        });
    }


    /**
     * Shared by checkAndOpenPackage. "qcm_file_page" is passed as the source, and any exception
     * shows the generic error toast instead of propagating.
     */
    private static void launchPlayer(FragmentActivity activity, QPackage qPackage){
        try {

            PackagePlayer.playPackage(activity, qPackage, "qcm_file_page");

        } catch (Exception e) {
            ToastUtils.makeToastFromResource(activity, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    private void showQcmFileInfo(QPackage qPackage){
        if (qPackage instanceof QcmFile) {
            FileDialogs.buildFileDialog(getActivity(), (QcmFile) qPackage, null);
        }
    }

    /**
     * Skipped when the fragment has no activity. The Retry action runs the full 138 scan across
     * every storage dir.
     */
    private void showRetrySnackbar(){
        if(getActivity() == null){
            return ;
        }

        try{
            refreshSnackbar = Snackbar.make(swipeRefresh, R.string.message_refresh_failed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadPackages(138);
                        }
                    });

            // After four or more attempts the retry snackbar uses -2 instead of the 5000 ms
            // duration.
            refreshSnackbar.setDuration(retryCount >= 4 ? -2 : 5000);
            // -2 is Snackbar.LENGTH_INDEFINITE, so from the fourth attempt the prompt stays until
            // it is dismissed; onStop leaves such a snackbar shown.
            refreshSnackbar.show();

        } catch (Exception e){
            // If building or showing the snackbar throws, the same message falls back to a long
            // toast.
            e.printStackTrace();
            ToastUtils.makeToastFromResource(getActivity(), R.string.message_refresh_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only long presses act: a non-negative position starts SelectionMode with that single index.
     * onItemClick does nothing.
     */
    private RecyclerView.OnItemTouchListener createTouchListener(){
        return  new RecyclerItemClickListener(recyclerView) {

            @Override
            protected void onItemClick(View view, int position) {
            }

            @Override
            protected void onItemLongClick(View view, int position) {

                if(position >= 0) {
                    selectItems(position);
                }

            }

        }  ;
    }

    /**
     * Maps the row popup's items to actions for the given package. Share calls loadPackage, and
     * the add-shortcut item goes through confirmRemovePackage. Returns false for every item.
     */
    private PopupMenu.OnMenuItemClickListener createItemMenuListener(final QPackage qPackage){
       return
               new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.action_open){

                    checkAndOpenPackage(getActivity(), qPackage);

                } else if(item.getItemId() == R.id.action_share){

                    loadPackage(qPackage);

                } else if(item.getItemId() == R.id.package_details){

                    showPackageDetailsDialog(qPackage);

                } else if(item.getItemId() == R.id.action_location){

                    FileDialogs.buildFileLocationDialog(getActivity(), qPackage);

                }  else if(item.getItemId() == R.id.action_play){

                    openPreviewer(getActivity(), qPackage);

                } else if(item.getItemId() == R.id.action_view){

                     openPackageViewer(getActivity(), qPackage, ProjectViewerActivity.class);

                } else if(item.getItemId() == R.id.action_add_shortcut){
                    confirmRemovePackage(qPackage);
                } else if(item.getItemId() == R.id.action_file_info){
                    showQcmFileInfo(qPackage);
                } else if(item.getItemId() == R.id.action_file_actions){
                    openQcmFilePage(qPackage);
                }

                return false;
            }
        };
    }



    /**
     * Requests a pinned shortcut using the package icon loader's image loader and logs whether the
     * request was sent. On success, a snackbar offers to move the task to the back; on failure, a
     * message dialog names the package by its unsanitized title.
     */
    private void removePackage(QPackage qPackage) {
        if(qPackage == null || qPackage.getSummary() == null){
            return;
        }

        boolean added = AppUtils.requestPinShortcut(getActivity(), qPackage, iconLoader.getImageLoader());
        tracker.logDeskShortcutAdd("qcm_file_page", qPackage, added);
        if(added) {
            Snackbar.make(recyclerView, R.string.sc_add_action_sent, Snackbar.LENGTH_LONG).setAction(R.string.go_to_home, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        // moveTaskToBack(true) sends the whole task behind others, so the home
                        // screen comes forward.
                        getActivity().moveTaskToBack(true);
                    }
                }
            }).show();
        } else {
            MessageDialog2.create(
                    getActivity(),
                    R.drawable.ic_warning,
                    getString(R.string.shortcut_failed_title),
                    getString(R.string.shortcut_failed_message, qPackage.getSummary().getTitle()),
                    "",
                    new String[]{getString(R.string.close)},
                    null
            );
        }
    }


    @Override
    public QPackage getItem(int index){
        // Returns null when the adapter has not been built yet.
        return adapter != null ? (QPackage) adapter.getItem(index) : null;
    }


    /**
     * Sets the feasible_choice animation on the first row's play-mode control, unless hints are
     * disabled in the play settings. Nothing happens if the list is empty, if row 0 has no bound
     * view holder yet, or if its layout has no play_mode view.
     */
    private void animateFirstItem(){

        if(getItemCount() <= 0 ){
            return;
        }

        RecyclerView.ViewHolder itemHolder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if(itemHolder == null){
            return;
        }

        View targetView = itemHolder.itemView.findViewById(R.id.play_mode);
        if(targetView == null){
            return ;
        }

        if(!getPlaySettings().isHintDisabled()){
            final Animation flickerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.feasible_choice);

            targetView.setAnimation(flickerAnimation);
        }

    }

    /**
     * Starts the previewer flow with extras that name the latest play-settings storage and allow
     * live edits. Returns null when setup or start throws, so callers must check for null before
     * adding listeners.
     */
    static PlayFlow openPreviewer(FragmentActivity activity, QPackage qPackage){
        PlayFlow playFlow = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("play_setting_configurator_name", "play_settings_configurator_storage_latest");
            bundle.putBoolean("allows_live_edition", true);
            playFlow = QcmMaker.get().player().setPackage(qPackage).setExtras(bundle).setActivity(PreviewerActivity.class).setMode(PlayFlow.Mode.PREVIEWER);
            playFlow.start(activity);
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(activity, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return playFlow;
    }

    // action 138 scans every storage dir behind a progress dialog, 38 and 86 show the refresh indicator
    private synchronized void loadPackages(int action){

        // A running scan is kept when the new action is not above the last load mode. For example,
        // while 138 is running a swipe 38 is dropped, whereas a 138 request cancels a running 38
        // or 86 scan.
        if(loadTask != null && loadTask.isRunning()){
            if(action <= lastLoadMode){
                return;
            }

            loadTask.cancel();
        }

        // A shown refresh snackbar is left alone only for the quiet action 1; any other action
        // dismisses it.
        if(refreshSnackbar != null && refreshSnackbar.isShown()){
            if (action != 1) {
                refreshSnackbar.dismiss();
            }
        }

        // loadMode records the kind of scan. It stays 138 for a manual scan, becomes 86 when the
        // current storage is checked, and otherwise equals the action.
        int loadMode = 138;
        {
            if (38 == action || 86 == action) {
                swipeRefresh.setRefreshing(true);
            } else if (138 == action) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getActivity().getString(R.string.message_scanning));
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if(progressDialog.getWindow().getDecorView() != null)
                            progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                    }

                });
                progressDialog.show();
            }
        }

        // Counts every start, including action 1. onLeave resets it, and the scan snackbar's
        // Cancel takes one back.
        retryCount++;
        QcmFileManager qcmFileManager = QcmFileManager.getInstance();
        long qmsStartTime = QMService.getStartTime();
        long qmsEndTime = QMService.getEndTime();
        long lastMediaScanTime = AnalyticsProvider.getPreferences().getLong("last_qcmfile_page_media_scan", -1L);
        // The current storage is checked when the service's last run started no earlier than it
        // ended and no earlier than the last recorded media scan, or when action 86 is requested.
        // Example: start 500, end 400, last scan 450 gives true.
        boolean checkAtCurrentStorage = (qmsStartTime >= qmsEndTime && qmsStartTime >= lastMediaScanTime) | (action == 86);

        // The paths added below decide where the scan looks. A 1 or 38 request that is not
        // redirected to 86 adds no paths.
        final QcmFileManager.ScanOptions options = new QcmFileManager.ScanOptions();
        options.setUnique(false);

        // A manual 138 scan adds every storage dir from the manager and logs a manual scan.
        if(action == 138){
            for(File resPath : AnalyticsProvider.getManager().getStorageDirs()) {
                options.addPath(resPath.getAbsolutePath());
            }
            tracker.logManualScan();

        } else if(checkAtCurrentStorage){
            // Otherwise the public Downloads and Bluetooth dirs are scanned and the mode becomes
            // 86, even when 38 or 1 was requested.
            options.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            options.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            loadMode = 86;
        } else {
            loadMode = action;
        }

        // The cancel snackbar is only offered for refresh actions while items are already shown.
        // Cancel decrements retryCount, so a user cancel does not count as an attempt.
        if(action == 86 || action == 38){
            if(adapter != null && !adapter.isEmpty()){//the caution that user can have access to the list of quiz before scan is completed
                mediaScanSnackbar = Snackbar.make(swipeRefresh, R.string.message_scan_in_progress, Snackbar.LENGTH_INDEFINITE).setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(loadTask != null && loadTask.isRunning()){
                            retryCount--;
                            loadTask.cancel();
                        }
                    }
                });
                mediaScanSnackbar.show();
            }
        }
        // The scan receives the current filter, the adapter's existing items and
        // iconCheckCallback. The chain below handles the result, the -200 state, errors and
        // completion, and is attached before the task is stored in loadTask.
        AsyncTask task = qcmFileManager.scanWithOptions(getFilter(), options,
                adapter.getItems(),
                iconCheckCallback
                ).then(new AsyncTask.PromiseCallback<List>() {
                    @Override
                    public void onPromise(List result) {

                        // Every callback in this chain first checks getActivity(); results that arrive after
                        // the fragment has lost getActivity() are dropped.
                        if(getActivity() == null){
                            return;
                        }
                        // The scan result replaces the adapter items, and QMService is started if
                        // it is not already running. An empty result goes to handleEmptyList and a
                        // non-empty one animates the first row; state 1 is then reported.
                        getListAdapter().setItems(result);
                        if(!QMService.isRunning()){
                            QMService.start(getActivity());
                        }
                        if(result.isEmpty()){
                            handleEmptyList();
                        } else {
                            animateFirstItem();
                        }

                        notifyStateChanged(1);

                    }
                })
                .onState(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the task reaches state -200. It rebinds and animates a
                        // non-empty list, shows an indefinite scan-completed snackbar after a
                        // manual 138 scan, and reports state 2.
                        if(getActivity() == null){
                            return;
                        }

                        if(adapter != null && adapter.getItemCount() > 0) {
                            adapter.notifyDataSetChanged();

                            animateFirstItem();
                        }

                        if(action == 138){
                            refreshSnackbar = Snackbar.make(swipeRefresh, R.string.message_scan_completed, Snackbar.LENGTH_INDEFINITE).setAction(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            refreshSnackbar.show();
                        }

                        notifyStateChanged(2);
                    }
                }, -200
        ).catchError(new AsyncTask.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable reason) {
                // Errors are printed and reported as state -1.
                if(reason != null)
                    reason.printStackTrace();
                notifyStateChanged(-1);

            }
        }).onFinish(new AsyncTask.PromiseCallback<AsyncTask>() {
            @Override
            public void onPromise(AsyncTask finishedTask) {

                if(getActivity() == null){
                    return ;
                }
                if(mediaScanSnackbar != null){
                    mediaScanSnackbar.dismiss();
                }

                // A retry is considered only when the task ended in state -200 or 255. Those
                // states also record the media scan time, but only when the options carried paths.
                int state = finishedTask.getState();
                boolean retry = false;

                if(state == -200 || state == 255){
                    if(options.hasPaths()){
                        AnalyticsProvider.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
                    }

                    // The retry snackbar needs auto retry on, storage access, a refresh action 86
                    // or 38, a last load mode of 86 or 38, an active page, and either listed items
                    // or at least two attempts. Example: a swipe 38 redirected to 86 on an empty
                    // list first shows the prompt on its second attempt.
                    retry = autoRetryEnabled && PermissionUtils.isStorageReady(getActivity())
                            && (86 == action || 38 == action)
                            && (86 == lastLoadMode || 38 == lastLoadMode)
                            && isActive() && (hasItems() || retryCount >= 2);

                }
                if(retry){
                    showRetrySnackbar();
                }


                // loadTask may already point to a newer scan. The spinner and progress dialog are
                // only closed when the stored task is no longer running, so a newer running scan
                // keeps its indicators.
                if(loadTask != null && !loadTask.isRunning()) {
                    swipeRefresh.setRefreshing(false);
                    if (138 == action && progressDialog != null) {
                        progressDialog.cancel();
                    }
                }

            }
        });

        // Stored after the chain is built. loadedCallback then receives the task, with its
        // exceptions printed, and itemsCallback is chained onto the task.
        loadTask = task;

        if(loadTask != null){
            if(loadedCallback != null){
                try {
                    loadedCallback.check(loadTask);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(itemsCallback != null){
                loadTask.then(new AsyncTask.PromiseCallback<List>() {
                    @Override
                    public void onPromise(List result) {
                        dispatchItemsChanged(result);
                    }
                });
            }
        }

        // Set even when the action was rewritten, so the next call compares against the effective
        // mode: 86 rather than 38, for instance.
        lastLoadMode = loadMode;

    }

    /**
     * Falls back to the RecyclerView's adapter while the field is still null.
     */
    public PackageListAdapter getListAdapter(){
        return adapter == null ? (PackageListAdapter) recyclerView.getAdapter() : adapter ;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each display mode from 0 to 3 has its own icon. Mode 4 matches no case and keeps the
        // menu's existing icon.
        MenuItem item = menu.findItem(R.id.action_display_mode);
        if(item != null){
            switch (displayMode){
                case 0: item.setIcon(R.drawable.ic_display_text) ; break;

                case 1: item.setIcon(R.drawable.ic_display_swipable); break;

                case 2: item.setIcon(R.drawable.ic_display_fixed); break;

                case 3: item.setIcon(R.drawable.ic_display_grid) ; break;
            }
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        if(searchItem != null){

            // Queries go to the manager's search. Picking a result previews that package, shows
            // the error toast if the preview throws, and collapses the search view.
            final PackageTitleAdapter packageTitleAdapter = new PackageTitleAdapter(getActivity()){

                @Override
                protected List search(String query) {
                    return AnalyticsProvider.getManager().search(query);
                }

                @Override
                protected boolean onItemSelected(Object object, int position) {
                    QPackage qPackage = (QPackage) object;
                    return openPackage(qPackage, position);
                }

                protected boolean openPackage(QPackage packItem, int position) {

                    try{
                        PackagePreviewLauncher.previewPackage(getActivity(), packItem);
                    } catch (Exception e) {
                        ToastUtils.makeToastFromResource(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    searchItem.collapseActionView();
                    return false;
                }


            };
            SearchView searchView = (SearchView) searchItem.getActionView();
            ListSupport.bindSearch(searchView, packageTitleAdapter);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 123 comes from loadWithPermission. A denial or an empty result shows the
        // permission placeholder and a snackbar whose Grant action asks for WRITE_EXTERNAL_STORAGE
        // again; a grant starts a 38 refresh.
        if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 123){
               setEmptyMessage(R.string.message_permission_required);
                Snackbar.make(swipeRefresh, HtmlFormatter.format(getString(R.string.message_permission_required)), Snackbar.LENGTH_LONG).setAction(R.string.grant, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                    }
                }).show();

            }
        } else {
            if(requestCode == 123){
                loadPackages(38);
            }
        }
    }


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * True only when an adapter exists and holds at least one item. The start, reload and retry
     * decisions rely on it.
     */
    public boolean hasItems(){
        return adapter != null && !adapter.isEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Indexes are saved only while a selection exists, so a plain list restores no action
        // mode.
        if(outState != null && adapter != null){
            boolean selectionMode = adapter.hasSelection();
            if(selectionMode){
                outState.putIntegerArrayList(BUNDLE_EXTRA_SELECTED_INDEX, new ArrayList<>(adapter.getSelectedIndexes()));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
       // Reloads when returning to an active page or while the list is still empty: 38 shows the
       // spinner for an empty list, and the quiet 1 keeps the items already shown. This calls
       // loadPackages directly, without the storage check in loadWithPermission.
       if(resumed || !hasItems()){
           loadPackages(!hasItems() ? 38 : 1);
       }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snackbars are hidden when the page stops, except a refresh snackbar with duration -2,
        // such as the retry prompt after four attempts.
        if(refreshSnackbar != null && refreshSnackbar.isShown()){
            if(refreshSnackbar.getDuration() != -2)
                refreshSnackbar.dismiss();
        }

        if(mediaScanSnackbar != null && mediaScanSnackbar.isShown()){
            mediaScanSnackbar.dismiss();
        }
    }

    /**
     * Set only when pauseLoading actually cancelled a running task, so resumeLoading reloads only
     * in that case.
     */
    boolean loadingPaused = false;

    /**
     * Cancels a running load (the host is paused); resumeLoading starts it again.
     */
    public void pauseLoading(){
        if(loadTask != null && loadTask.isRunning()){
            loadTask.cancel();
            loadingPaused = true;
        }
    }

    public void resumeLoading(){
        if(loadingPaused){
            loadingPaused = false;
            reloadContent();
        }
    }

    /**
     * Unlike hasItems, this also returns true when there is no adapter.
     */
    public boolean isListEmpty(){
        return adapter == null || adapter.isEmpty();
    }
    @Override
    public boolean isActive() {
        return resumed;
    }

    /** The selection's action mode of a quiz list (this one's and PackageBrowserFragment's). */
    public static class SelectionMode {

        /**
         * Null while no action mode is open. onDestroyActionMode clears it, and startActionMode
         * does nothing while it is set.
         */
        ActionMode actionMode ;
        final FilterableListFragment fragment;
        /**
         * Installed on the adapter while the mode is open, so row actions toggle the selection;
         * onDestroyActionMode restores the fragment as the listener.
         */
        PackageListAdapter.OnPackageActionListener toggleListener;

        SelectionMode(FilterableListFragment fragment, PackageListAdapter adapter){
            this.fragment = fragment;
            this.adapter = adapter;
        }

        /**
         * Returns whether there was an open mode to finish. ActionMode.finish leads to
         * onDestroyActionMode, which resets the adapter.
         */
        public boolean finishActionMode(){
            if(actionMode != null){
                actionMode.finish();
                return true;
            }

            return false;
        }
        PackageListAdapter adapter;
        /**
         * Registered with ActivityMonitor for the host activity's class. When it fires, it ends
         * the action mode unless the activity is only changing configuration, so a rotation keeps
         * the selection mode.
         */
        ActivityMonitor.Listener exitCallback = new ActivityMonitor.Listener() {

            @Override
            public void onRun(Activity activity, int status) {
                if(actionMode != null){
                    if(!activity.isChangingConfigurations()){
                        finishActionMode();
                    }
                }
            }
        };

        /**
         * Starts a mode only when none is open and the host is an AppCompatActivity; otherwise it
         * returns the current mode, which may be null. One index selects that row, no indices
         * select all, and several indices select those rows.
         */
        public ActionMode startActionMode(final Integer...indices){
                final FragmentActivity activity = fragment.getActivity();


            if(this.actionMode == null){

                if(activity instanceof AppCompatActivity){
                    this.actionMode = activity.startActionMode(new ActionMode.Callback() {
                                                           @Override
                                                           public boolean onCreateActionMode(ActionMode mode, Menu menu) {


                                                               // Creation always inflates the single-item menu;
                                                               // onPrepareActionMode swaps it according to the
                                                               // selection count.
                                                               activity.getMenuInflater().inflate(R.menu.qpm_actionmode_selection_single_item, menu);

                                                               adapter.setSelectionMode(true);
                                                               // A single index outside 0 to itemCount-1 refuses
                                                               // the mode: selection mode is switched back off, and
                                                               // returning false makes startActionMode return null.
                                                               if(indices != null && indices.length == 1){
                                                                   int index = indices[0];
                                                                   if((index) >= 0 && adapter.getItemCount() > index){
                                                                       adapter.toggleSelection(index);
                                                                       ActivityMonitor.register(QcmMaker.get(), activity.getClass(), exitCallback, ActivityMonitor.DEFAULT_FLAGS);
                                                                       QPackage qPackage = (QPackage) adapter.getItem(index);
                                                                       mode.setTitle(qPackage.getSummary().getTitle());
                                                                       return true;
                                                                   } else {
                                                                       adapter.setSelectionMode(false);
                                                                       return false;
                                                                   }

                                                               } else {
                                                                   // With zero or several indices, the exit callback is
                                                                   // registered every time, and the title shows the
                                                                   // selected count from the selected_items plural.
                                                                   ActivityMonitor.register(QcmMaker.get(), activity.getClass(), exitCallback, ActivityMonitor.DEFAULT_FLAGS);
                                                                   if(indices == null || indices.length == 0){
                                                                       adapter.selectAll();
                                                                   } else {
                                                                       adapter.select(indices);
                                                                   }


                                                                   int total = adapter.getSelectedCount();
                                                                   mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_items, total, total));
                                                               }

                                                               return true;
                                                           }

                                                           @Override
                                                           public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                                                               // More than one selected item shows the multi-item
                                                               // menu, where Select all turns into Unselect all
                                                               // once every item is selected. Exactly one shows the
                                                               // single-item menu titled with its package. None
                                                               // returns false.
                                                               int selectedCount = adapter.getSelectedCount();
                                                               if(selectedCount > 1){
                                                                    menu.clear();
                                                                   activity.getMenuInflater().inflate(R.menu.qpm_actionmode_selection_multiple_items, menu);
                                                                   mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_items, selectedCount, selectedCount));

                                                                   MenuItem selectAllItem = menu.findItem(R.id.select_all);
                                                                   if(selectAllItem != null){
                                                                       boolean done = selectedCount >= adapter.getItemCount();
                                                                       selectAllItem.setTitle(done ? R.string.unselect_all : R.string.select_all);
                                                                       selectAllItem.setIcon(done ? R.drawable.ic_unselect_all : R.drawable.ic_select_all);
                                                                   }

                                                                   return true;
                                                               } else if(selectedCount == 1){
                                                                   menu.clear();
                                                                   activity.getMenuInflater().inflate(R.menu.qpm_actionmode_selection_single_item, menu);
                                                                   QPackage selectedPackage = (QPackage) adapter.getSelectedItems().get(0);
                                                                   mode.setTitle(selectedPackage.getSummary().getTitle());
                                                                   return true;
                                                               }


                                                               return false;
                                                           }

                                                           @Override
                                                           public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                                                               // With exactly one item selected, actions apply to
                                                               // that package; Share loads it as the per-item
                                                               // popup menu's Share does.
                                                               if(adapter.getSelectedCount() == 1){
                                                                   QPackage qPackage = (QPackage) adapter.getSelectedItem(0);
                                                                   // Details ends the mode when the dialog's positive
                                                                   // button is pressed. Play ends it when the preview
                                                                   // flow launches, the edit items end it once the
                                                                   // editor reports a result, and View only returns
                                                                   // true.
                                                                   if(item.getItemId() == R.id.package_details){
                                                                       PackageDeleteDialog.newDialogForPackages(activity, qPackage).setDialogClickListener(new CommonDialog.DialogClickListener() {
                                                                           @Override
                                                                           public void onClick(CommonDialog dialog, int which) {
                                                                               if(which == DialogInterface.BUTTON_POSITIVE) {
                                                                                   finishActionMode();
                                                                               }
                                                                           }
                                                                       });
                                                                   } else if(item.getItemId() == R.id.action_play){
                                                                       PlayFlow childFlow = openPreviewer(activity, qPackage);
                                                                       if(childFlow != null){
                                                                           childFlow.addListener(new PlayFlow.Listener() {
                                                                               @Override
                                                                               public boolean onLaunch(PlayFlow.LaunchRequest flow) {
                                                                                   finishActionMode();
                                                                                   return false;
                                                                               }
                                                                           });
                                                                       }

                                                                   } else if(item.getItemId() == R.id.action_edit || item.getItemId() == R.id.action_edit_inner) {
                                                                       // action_edit opens EditorActivity, and
                                                                       // action_edit_inner opens ProjectViewerActivity.
                                                                       openPackageViewer(activity, qPackage, item.getItemId() == R.id.action_edit ? EditorActivity.class : ProjectViewerActivity.class)
                                                                               .addListener(new EditorBuilder.Listener() {
                                                                                   @Override
                                                                                   public boolean onResult(EditorBuilder.Result result) {
                                                                                       finishActionMode();
                                                                                       return false;
                                                                                   }
                                                                               });


                                                                   } else if(item.getItemId() == R.id.action_view){
                                                                       return true;
                                                                   } else if(item.getItemId() == R.id.action_share) fragment.loadPackage(qPackage); // as the row menu's Share


                                                               } else {

                                                                   // With several items, Share sends all selected
                                                                   // packages together; a failure shows a toast and an
                                                                   // error dialog.
                                                                   if(item.getItemId() == R.id.action_share) {
                                                                       ShareHelper.shareAll(adapter.getSelectedItems()).catchError(new Task2.Callback<Throwable>() {
                                                                           @Override
                                                                           public void onPromise(Throwable error) {
                                                                               ToastUtils.makeToastFromResource(activity, R.string.message_share_failed, 1).show();
                                                                               Dialogs.createMessageDialog(activity, R.drawable.ic_error, activity.getString(R.string.error_occurred), activity.getString(R.string.message_share_failed_details));
                                                                           }
                                                                       });
                                                                   } else   if(item.getItemId() == R.id.select_all){

                                                                       // Select all works as a toggle: with every item
                                                                       // selected it clears them, otherwise it selects all.
                                                                       // invalidate then reruns onPrepareActionMode to
                                                                       // update the menu and title.
                                                                       if(adapter.getSelectedCount() == adapter.getItemCount()){
                                                                           adapter.deselectAll(0);
                                                                       } else {
                                                                           adapter.selectAll();
                                                                       }

                                                                       actionMode.invalidate();

                                                                   } else if(item.getItemId() == R.id.merge_quizzes){

                                                                       Dialogs.createInputDialog(activity, "Merge quizzes", "You are about to merge "+ adapter.getSelectedCount() + " selected quizzes into a single qcm file. Please enter below the name of your merged creation.", null, "Project name", new String[]{activity.getString(R.string.merge), activity.getString(R.string.abort)}, new CompletionCallback<String>() {
                                                                           @Override
                                                                           public void onComplete(String result) {
                                                                               FileStorageBase pStorage = AppStorage.fromPath(activity, "merges");
                                                                               try {
                                                                                   QSummary summary = new QSummary(result);
                                                                                   summary.setId(ToolKits.generateID(AnalyticsProvider.getAppContext()));
                                                                                   final QPackage newSingleQuiz = QcmFileUtils.mergeQPackages("file://"+pStorage.getFile(result+".qcm").getAbsolutePath(), summary, (QPackage[]) adapter.getSelectedItems().toArray(new QPackage[adapter.getSelectedCount()]));
                                                                                   final Runnable openPreviewerPage = new Runnable() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           QcmMaker.getTracker().logSystemEvent("merged_quizzes_file_page");
                                                                                           QcmMaker.get().editor().setActivity(ProjectViewerActivity.class).setPackage(newSingleQuiz).launch(activity);
                                                                                           activity.finish();
                                                                                       }
                                                                                   };
                                                                                   // When the checkbox dialog call returns null, the
                                                                                   // merged quiz opens at once; otherwise it opens from
                                                                                   // the dialog's completion callback. Opening launches
                                                                                   // the project viewer and finishes the host activity.
                                                                                   if(Dialogs.createCheckboxDialog(false, "quizzes_merge_dev_caution_dialog", activity, R.drawable.ic_merge, "Merged successfully", "Your selected quizzes has been merged successfully. Click on the 'OK' button when you are ready to open your brand new merged quiz.\n\nNb: This feature is not yet completely finalized and may dysfunction. Even if it is free for now for test purpose through the QuizMaker-plus, please be aware that it is part of premium features and may consume premium points on newest updates when completely finalized.", activity.getString(R.string.dont_show_again), new String[]{activity.getString(R.string.close)}, new CompletionCallback<Integer>() {
                                                                                       @Override
                                                                                       public void onComplete(Integer result) {
                                                                                           openPreviewerPage.run();
                                                                                       }

                                                                                   }) == null){
                                                                                       openPreviewerPage.run();
                                                                                   }
                                                                               } catch (IOException e) {
                                                                                   // An IOException from merging shows the share-failed
                                                                                   // toast. The action mode is finished after the
                                                                                   // callback whether the merge succeeded or not.
                                                                                   e.printStackTrace();
                                                                                   ToastUtils.makeToastFromResource(activity, R.string.message_share_failed, 1).show();
                                                                               }

                                                                               finishActionMode();
                                                                           }
                                                                       });
                                                                   } else if(item.getItemId() == R.id.package_details){
                                                                        // Details for several items opens the list dialog,
                                                                        // and its positive button ends the mode.
                                                                        PackageDeleteDialog.newDialogForList(activity, adapter.getSelectedItems()).setDialogClickListener(new CommonDialog.DialogClickListener() {
                                                                            @Override
                                                                            public void onClick(CommonDialog dialog, int which) {
                                                                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                                                                    finishActionMode();
                                                                                }
                                                                            }
                                                                        });

                                                                   } else if(item.getItemId() == R.id.action_group){
                                                                       Dialogs.showMessage(activity, "Not yet implemented", "Once done, it will allow to group multiple quizzes into a single group depending on your preferred characteristics. Such a kind of quiz directory to help to better organize your quizzes.");
                                                                   }



                                                               }


                                                               // Every item returns false here except View with a
                                                               // single selection.
                                                               return  false;
                                                           }

                                                           @Override
                                                           public void onDestroyActionMode(ActionMode mode) {
                                                               // Restores the normal list: the mode reference is
                                                               // cleared so a new mode can start, the selection is
                                                               // dropped, the fragment becomes the row listener
                                                               // again, and the exit callback is unregistered.
                                                               QPackageListFragment.SelectionMode.this.actionMode = null;
                                                               adapter.clearSelection();
                                                               adapter.setOnPackageActionListener((PackageListAdapter.OnPackageActionListener) fragment);
                                                               adapter.setSelectionMode(false);
                                                               ActivityMonitor.unregister(exitCallback);
                                                           }
                                                       }, ActionMode.TYPE_PRIMARY);


                    // A refused mode leaves the adapter's listener unchanged and returns null.
                    if(this.actionMode == null){
                        return null;
                    }
                    // While the mode is open, row actions toggle the tapped row. The mode is
                    // refreshed while anything stays selected and finished when the last item is
                    // unselected.
                    adapter.setOnPackageActionListener(toggleListener = new PackageListAdapter.OnPackageActionListener() {
                        @Override
                        public void onPackageAction(View view, QPackage qPackage, int position) {
                            if(actionMode != null){
                                adapter.toggleSelection(position);
                                if(adapter.hasSelection()){
                                    if(actionMode != null)
                                        actionMode.invalidate();
                                } else {
                                    finishActionMode();
                                }
                            }
                        }
                    });
                }
            }
            return actionMode;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Registers the refresh listener and builds the list with display mode 4 without
        // reloading; loading then starts from onStart.
        super.onViewCreated(view, savedInstanceState);
        setTitle(getContext().getString(R.string.title_quiz_list));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        applyDisplayMode(4, false);
    }


    /**
     * Runs when a row is bound. For packages with a summary id, the extra view is shown only when
     * the package's group holds more than one package; it opens the file page and displays the
     * count. The icon view is hidden when the summary has no icon URI. Returns false in every
     * case.
     */
    private PackageListAdapter.PackageInterceptor viewBinder = new PackageListAdapter.PackageInterceptor() {
        @Override
        public boolean intercept(PackageListAdapter.PackageHolder holder, final int position, final QPackage qPackage) {

           if(qPackage != null && qPackage.getSummary() != null && !StringUtils.isEmpty(qPackage.getSummary().getId())){
               int c = AnalyticsProvider.getManager().getGroupSize(qPackage.getSummary().getId());
               if(holder.extraView != null){
                   View.OnClickListener onClickListener = new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           QcmFileActivity.startForPackage(getActivity(), qPackage);
                       }
                   };
                   holder.extraView.setOnClickListener(onClickListener);
                   boolean showAnalysis = c > 1;
                   holder.extraView.setVisibility(showAnalysis ? View.VISIBLE : View.GONE);
                   if(holder.countView != null){
                       holder.countView.setText(c+"");
                   }
               }


               holder.iconView.setVisibility(!StringUtils.isEmpty(qPackage.getSummary().getIconUri()) ? View.VISIBLE : View.GONE);
           }
           return false;
        }
    };


    /**
     * Pushes the current items to itemsCallback, as onCheckedChanged does when the filter changes
     * the count.
     */
    protected void dispatchAdapterItems() {

        if(adapter != null){
            dispatchItemsChanged(adapter.getItems());
        }

    }

    @Override
    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The selection is restored 500 ms later through selectItems. If a single saved index no
        // longer fits the list by then, the mode is refused.
        if(savedInstanceState != null && adapter != null){
           if(savedInstanceState.containsKey(BUNDLE_EXTRA_SELECTED_INDEX)){
               final ArrayList<Integer> indices = savedInstanceState.getIntegerArrayList(BUNDLE_EXTRA_SELECTED_INDEX);
               if(indices != null && !indices.isEmpty()){
                   final Integer[] selected = new Integer[indices.size()];
                   if(recyclerView != null){
                       recyclerView.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               selectItems(indices.toArray(selected));
                           }
                       }, 500);
                   }
               }
           }

        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Scrolls the list to the adapter position given by the height argument.
        if(recyclerView != null){
            recyclerView.smoothScrollToPosition(height);
        }
    }

    @Override
    public Task2 createTask(Object... args) {
        // Wraps the current loadTask when reloadContent accepted the request. With no activity, a
        // failed promise is returned instead.
        if(reloadContent(args)){
            return new BackgroundTask(loadTask);
        }

        return ImmediatePromise.failed(new RuntimeException("Unable to reload the content"));
    }

    protected void dispatchItemsChanged(List result){
        // Callback exceptions are printed and swallowed, so the scan chain and the adapter
        // observer continue after a failing callback.
        try {
            if(itemsCallback != null)
                itemsCallback.check(result);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    protected void handleEmptyList() {

        if (isDetached()) {
            return;
        }

        // Finishes the host whenever the list ends up empty, unless isDetached() is true.
        if (adapter.isEmpty()){
            if(getActivity() != null) {
                getActivity().finish();
                ToastUtils.makeToast(getActivity(), "La liste est désormais vide...", 0).show();
            }

        }

    }

    /**
     * Shows the empty-list drawable with the given string resource as the placeholder.
     */
    protected void setEmptyMessage(int message){
        showPlaceholder(R.drawable.ic_empty_list, message);
    }

    @Override
    protected void onDataChanged(Object data) {
        super.onDataChanged(data);
        dispatchItemsChanged((List) data);
    }

    /**
     * Always reloads, because setLayoutConfig passes true to setupRecyclerView.
     */
    public void setDisplayLayout(int model, int span) {
        setLayoutConfig(new LayoutSpec(model, span));
    }

    public void setLayoutConfig(LayoutSpec config){
        layoutConfig = config;
        setupRecyclerView(config, true);
    }

    /**
     * Modes 0 to 3 each map to a layout and span, rebuilding the adapter and reloading. Here mode
     * 0 uses a fixed span of 2, unlike applyDisplayMode. The mode is stored under "disposition"
     * even when it matches no case.
     */
    public void setDisplayModePreference(int displayMode){
        this.displayMode = displayMode;
       switch (displayMode){

           case 3:
               setDisplayLayout(R.layout.qpm_package_item_layout_stack, 1);
               break;
           case 2:
               setDisplayLayout(R.layout.qpm_package_item_layout_fixed, 1);
               break;

           case 1:
               setDisplayLayout(R.layout.qpm_package_item_layout_swipable, 3);
               break;

           case 0:
               setDisplayLayout(R.layout.qpm_package_item_layout_mtext, 2);
               break;
       }
        AnalyticsProvider.getPreferences().putInt("disposition", displayMode);
    }

    public void setStateListener(ListStateListener listener){
        stateListener = listener;
    }

    public void setItemsCallback(ScanFilter itemsCallback) {
        this.itemsCallback = itemsCallback;
    }

    public void setLoadedCallback(ScanFilter loadedCallback) {
        this.loadedCallback = loadedCallback;
    }

    public interface ListStateListener {
        void onListStateChanged(List result, int state);
    }
    /**
     * The dual popup is used only in DUAL workspace mode. Clicks go to createItemMenuListener for
     * this package.
     */
    public void showPackageMenu(View anchor, final QPackage qPackage, final int index){

        QcmMaker.WorkspaceMode workspaceMode = QcmMaker.getWorkspaceMode();

        final PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(workspaceMode == QcmMaker.WorkspaceMode.DUAL ? R.menu.popup_package_dual : R.menu.popup_package);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(createItemMenuListener(qPackage));

    }

    @Override
    public void onRefresh() {
        loadWithPermission(38);
    }

    /**
     * A new SelectionMode is created on each call and returned even when no action mode started.
     */
    public SelectionMode selectItems(final Integer...indices){
        SelectionMode selectionMode = new SelectionMode(this, adapter);
        selectionMode.startActionMode(indices);

        return selectionMode;
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0. From the initial mode 4, the increment to 5 wraps straight
     * to 0.
     */
    public int cycleDisplayMode(){

        displayMode++;
        if(displayMode > 3) {
            displayMode = 0;
        }

        setDisplayModePreference(displayMode);
        if(tracker != null){
            tracker.scheduleDisposition("qcm_file_page", displayMode);
        }

        return displayMode;
    }

    /**
     * Without storage access, the spinner is stopped, all-files access is requested with code 123,
     * and false is returned; once access is granted, the load starts from
     * onRequestPermissionsResult.
     */
    public boolean loadWithPermission(int action){

        if(PermissionUtils.isStorageReady(getActivity())) {
            loadPackages(action);
            return true;
        } else {
            swipeRefresh.setRefreshing(false);
            PermissionUtils.requestAllFilesAccess(QPackageListFragment.this, 123);
        }

        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof AnswerPresenter){
            hostCallback = (AnswerPresenter) context;
        }

       // The icon's maximum size in dp is the pixel dimension divided by the density: 96 px at
       // density 2.0 gives 48.
       iconLoader = AnalyticsProvider.getManager().createIconLoader();
       int iconSize = (int) (getResources().getDimensionPixelSize(R.dimen.package_icon_size) / getResources().getDisplayMetrics().density);
       iconLoader.getImageLoader().setMaxSize(iconSize);

       subjectIconLoader = AnalyticsProvider.getManager().createIconLoader();
       subjectIconLoader.setErrorResource(R.drawable.ic_subject_default);
       subjectIconLoader.setLoadingResource(R.drawable.ic_subject_default);
       subjectIconLoader.getImageLoader().setMaxSize(ImageLoader.DEFAULT_SIZE);

        // Registered here and removed in onDetach, so package events are handled for as long as
        // the fragment is attached.
        AnalyticsProvider.getManager().addPackageEventListener(dataChangeListener);

    }

    /**
     * The hints are ignored. The quiet action 1 is used when items are shown, 38 otherwise.
     * Returns false only when getActivity() is null.
     */
    public boolean reloadContent(Object...hints) {
        if(getActivity() == null) {
            return false;
        }

        loadWithPermission(hasItems() ? 1 : 38);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_package_list);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem cycleItem = menu.findItem(R.id.action_display_mode);
        if(cycleItem != null){
            cycleItem.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPackageAction(View view, QPackage qPackage, int position) {
        // Dispatches on the clicked view's id; other ids are ignored. The label flashes for 2000
        // ms before the play check, and the subject button falls back to the default subject when
        // the package has none.
        int i = view.getId();
        QSummary qResource = qPackage.getSummary();

        if(i == R.id.menu){
            showPackageMenu(view, qPackage, position);

        } else if(i == R.id.play_mode){
            showPlayModeMenu(view, qPackage, position);

        } else if(i == R.id.label) {
            ViewEffects.flash(view, 2000);
            checkAndOpenPackage(getActivity(), qPackage);
        } else if(i == R.id.action){
            openPreviewer(getActivity(), qPackage);

        } else if(i == R.id.detail){
            showPackageDetailsDialog(qPackage);

        } else if(i == R.id.subject_button){
            Subject subject = qResource.getSubject();
            subject = subject == null ? PreviewOptions.SubjectFilter.DEFAULT_SUBJECT : subject ;
            ImageLoader itemLoader = AnalyticsProvider.getManager().getImageLoader(qPackage);
            SubjectDialogs.show(getActivity(), itemLoader, subject) ;

        } else if(i == R.id.location_button){
            FileDialogs.buildFileLocationDialog(getActivity(), qPackage);
        } else if(i == R.id.date){
            FileDialogs.buildDatesDialog(getActivity(), qPackage);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton widget, boolean show) {
        // Re-applying the current filter makes the list re-filter, and itemsCallback is told only
        // when the count changes. The switch state is saved, the disposition is logged as 1 when
        // unchecked and 0 when checked, and a reload runs only when storage is not ready, which
        // leads to a permission request.
        int size = adapter.getItemCount();
        setFilter(getFilter());

       if(size != adapter.getItemCount()) {
           dispatchAdapterItems();
       }

        AnalyticsProvider.getPreferences().putBoolean("showInstalled", show);

        if(tracker != null){

            tracker.scheduleDisposition("qcm_file_page", !show ? 1 : 0);
        }

        if(getActivity() != null && !PermissionUtils.isStorageReady(getActivity())){
            reloadContent();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if(i == R.id.action_display_mode) {
            cycleDisplayMode();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        // Any dialog button re-applies the current filter to the list.
        setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo linkInfo, String linkText) {
        super.onLinkClicked(url, linkInfo, linkText);
    }



    @Override
    public void onDestroyView() {
        // Stops the spinner and cancels a running scan before the view is destroyed.
        if(swipeRefresh != null){
            swipeRefresh.setRefreshing(false);
        }

        if(loadTask != null && loadTask.isRunning()){
            loadTask.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void setFilter(SortOrder sorter) {
        // After the base class stores the filter, a PageView item list receives the same filter
        // and the list is rebound. Other list types only keep the filter in the base class.
        super.setFilter(sorter);
        if(adapter != null && adapter.getItems() instanceof PageView){
            SortOrder s = getFilter();
            ((PageView) adapter.getItems()).setFilter(s);
            getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onEnter() {
        // Marks the page active. When the adapter exists, it schedules the screen-view disposition
        // (0 when showInstalled, which defaults to true, otherwise 1) and animates the first row
        // of a non-empty list.
        resumed = true;
        if(adapter != null){
            if(tracker != null){
                tracker.scheduleScreenViewDisposition(getActivity(), this,  "qcm_file_page",
                        AnalyticsProvider.getPreferences().getBoolean("showInstalled", true)? 0 : 1);
            }
            if(adapter.getItemCount() > 0){
                animateFirstItem();
            }
        }

    }

    @Override
    public void onDetach() {
      // Clears the state listener and removes the package event listener registered in onAttach,
      // then stops the spinner.
      stateListener = null;

        AnalyticsProvider.getManager().removePackageEventListener(dataChangeListener, true);

        if(swipeRefresh != null){
            swipeRefresh.setRefreshing(false);
        }

        super.onDetach();


    }

    @Override
    public void onLeave() {
        // Leaving the page resets the retry count and hides both snackbars, including an
        // indefinite retry prompt that onStop would keep.
        resumed = false;
        retryCount = 0;
        if(refreshSnackbar != null){
            refreshSnackbar.dismiss();
        }

        if (mediaScanSnackbar != null){
            mediaScanSnackbar.dismiss();
        }
    }

    /**
     * Builds a LayoutSpec, which setupRecyclerView stores as layoutConfig.
     */
    public void applyLayout(int resId, int span, boolean reloadContent) {
        LayoutSpec layoutConfig = new LayoutSpec(resId, span);
        setupRecyclerView(layoutConfig, reloadContent);
    }

    /**
     * Modes 0 to 3 match the user-cycled layouts; 4 is the initial layout set in I1 without a
     * reload. Mode 0 uses 3 columns in landscape, otherwise 2. Mode 4 uses 2 columns in landscape
     * or when getActivity() is null, otherwise 1.
     */
    public void applyDisplayMode(int mode, boolean reloadContent) {
        // Stored first so that the options menu icon follows it. A mode outside 0 to 4 only stores
        // the value.
        displayMode = mode;
        switch (displayMode){
            case 0 :
                applyLayout(R.layout.qpm_package_item_layout_mtext, getActivity() != null &&
                        (((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_90 || ((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_270)
                        ? 3 : 2, reloadContent);

                break;

            case 1:
                applyLayout(R.layout.qpm_package_item_layout_swipable, 3, reloadContent);
                break;
            case 2:
                applyLayout(R.layout.qpm_package_item_layout_fixed, 1, reloadContent);
                break;
            case 3:
                applyLayout(R.layout.qpm_package_item_layout_stack, 1, reloadContent);
                break;
            case 4:
                applyLayout(R.layout.qpm_package_item_layout, getActivity() == null || (((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_90 || ((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_270) ? 2 : 1, reloadContent);
                break;
            default:break;
        }

    }

    /**
     * With an existing adapter and no reload, the adapter is reused and only its listeners are
     * set. Otherwise a new adapter is built from the old items, and the layout manager, animator
     * and touch listener are replaced.
     */
    public void setupRecyclerView(final LayoutSpec layoutConfig, boolean reloadData) {

        this.layoutConfig = layoutConfig;
        final RecyclerView list = recyclerView;
        if(list == null){
            return;
        }

        if(list.getAdapter() != null && !reloadData){

            adapter = (PackageListAdapter) list.getAdapter();

        } else {

           (adapter = new PackageListAdapter(layoutConfig.layoutRes, adapter != null ? adapter.getItems() : null){

               @Override
               public int getItemViewType(int position) {
                   // Position 0 returns view type 0 only when its package has an icon URI; every
                   // other position returns 0.
                   if(position == 0){
                    QPackage qPackage = (QPackage) getItem(position);
                    // View type 1 occurs only for row 0 when its summary's icon URI is empty;
                    // onCreateViewHolder gives that row the warning layout.
                    return qPackage != null && qPackage.getSummary() != null && StringUtils.isEmpty(qPackage.getSummary().getIconUri()) ? 1 : 0;
                }
                   return 0;
               }

               @Override
               public PackageHolder onCreateViewHolder(ViewGroup vg, int viewType) {

                   if(viewType == 0){
                       return super.onCreateViewHolder(vg, viewType);
                   }

                   View coinView = LayoutInflater.from(vg.getContext()).inflate(R.layout.qpm_warning_item_layout, vg, false) ;
                   return new PackageHolder(coinView);
               }
           }).setDefaultIconRes(R.drawable.ic_default_package);

            adapter.setImageLoaders(iconLoader, subjectIconLoader, AnalyticsProvider.getImageCache());

            adapter.addInterceptor(viewBinder);


            RecyclerView.LayoutManager mlayoutManager;
            // A positive span gives a grid with that many columns; otherwise the list is a
            // vertical linear list.
            if(layoutConfig.spanCount > 0){
                mlayoutManager = new GridLayoutManager(getContext(), layoutConfig.spanCount);
            } else {
                mlayoutManager = new LinearLayoutManager(getContext());
            }

            // Rotations 1 and 3 are Surface.ROTATION_90 and ROTATION_270. In landscape, any chosen
            // manager is replaced by a two-column vertical staggered grid with gap handling off.
            int rotation = ((WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if(rotation == 1 || rotation == 3){
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, 1);
                manager.setGapStrategy(0);
                mlayoutManager = manager;
            }

            list.setLayoutManager(mlayoutManager);
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(adapter);

            // The previous touch listener is removed first, so long presses are not handled twice.
            if(touchListener != null){
                list.removeOnItemTouchListener(touchListener);
            }
            list.addOnItemTouchListener(touchListener = createTouchListener());


        }

        //Whatever is the config, the click will be in charge of the fragment

        adapter.setOnPackageActionListener(this);

        // A new observer is registered on every call. A full change or a removal that empties the
        // list goes to handleEmptyList; other changes reach itemsCallback through onDataChanged or
        // dispatchItemsChanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                 if(adapter.isEmpty()){
                    handleEmptyList();
                } else {
                    onDataChanged(adapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataChanged(adapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
               if(adapter.isEmpty()){
                    handleEmptyList();
                } else dispatchItemsChanged(adapter.getItems());
            }

        });

        // A reload refreshes the options menu, which updates the display-mode icon, and then
        // reloads the content.
        if(reloadData) {
            getActivity().invalidateOptionsMenu();
            reloadContent();
        }



    }

}
