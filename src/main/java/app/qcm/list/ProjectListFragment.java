/*
 * Lists the engine's projects in a three-column grid and keeps the list in step with engine
 * events. An engine listener, registered in onAttach and removed in onDestroy, adds, updates or
 * removes rows and evicts cached icons. A primary tap on a row opens the viewer; a secondary tap
 * opens a popup of play, load, delete, details, export and edit actions. The items form a
 * SortedResultList built from the engine's projects and the current SortOrder. Loading checks
 * storage access and an optional confirmation before handing off to the base class's
 * progress-dialog load.
 */
package app.qcm.list;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;

import app.analytics.PackagePlayer;
import app.analytics.PackageTitleAdapter;

import com.android.qmaker.core.uis.views.ViewEffects;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import widgets.RecyclerItemClickListener;
import widgets.ListSupport;

import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResIdsBlockH;
import app.resources.ResourceIds;

import app.cache.PackageImageLoader;
import app.cache.PermissionUtils;

import app.ui.ProjectListAdapter;

import app.dialogs.BaseQcmDialog;
import app.dialogs.ExportDialog;
import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog2;
import app.dialogs.ProjectDeleteDialog;
import app.dialogs.QcmExportDialog;
import app.dialogs.RenameDialog;

import app.pages.PageView;
import functions.SortOrder;

import utils.StringUtils;

import app.events.EventArgs;
import app.image.ImageLoader;
import app.result.SortedResultList;

import app.core.AnalyticsProvider;
import app.core.PreviewOptions;

import app.promise.CompletionCallback;
import app.promise.CompletionListener;
import app.promise.ItemAdapter;
import app.promise.NavigationControls;
import app.promise.Provider2;
import app.promise.ResultCallback;

import java.util.List;

@Deprecated
public class ProjectListFragment extends FilterableListFragment implements ProjectListAdapter.ProjectActionListener, Provider2, NavigationControls, ItemAdapter {

    RecyclerView recyclerView;
    ProjectListAdapter adapter;
    /**
     * Obtained from the engine in onAttach, where its image loader's maximum size is also set. It
     * serves row thumbnails and icon cache eviction.
     */
    private PackageImageLoader thumbnailProvider;
    /**
     * Treats id as a project URI and reacts by event number. Event 2 selects the project and
     * evicts its icon. Events 5 and 3 remove a listed project after starting a sync, with false
     * for 5 and true for 3. Event 4 adds a freshly edited project at the top. Event 3 for an
     * unlisted id reloads the project and then adds or updates it. Nothing happens before the
     * adapter exists.
     */
    private PreviewOptions.PackageEventListener systemEventListener = new PreviewOptions.PackageEventListener() {
        @Override
        public void onEvent(QSystem system, int event, String id, EventArgs args) {
            ProjectListAdapter listAdapter = adapter;
            if (listAdapter == null) return;

            if (2 == event) {
                QPackage qPackage = listAdapter.selectProject(id);
                if (qPackage instanceof QProject) {
                    refreshProjectIcon((QProject) qPackage);
                }
            } else if (5 == event) {
                int index = listAdapter.indexOfUri(id);
                if (index >= 0) {
                    QProject qPackage = (QProject) adapter.getItem(index);
                    Quasatro.syncAsync(qPackage, false);

                    refreshProjectIcon(qPackage);
                    adapter.remove(index);
                }
            } else {
                try {
                    if (4 == event) {
                        QProject qPackage = system.edit(id, AnalyticsProvider.defaultOptions());
                        // If the current filter would hide the new project, it is inserted anyway
                        // and the filter is cleared through setFilter, so the list shows it.
                        if (getFilter() != null && !getFilter().apply(qPackage)) {
                            adapter.insert(0, qPackage, false);
                            setFilter(null);

                        } else {
                            adapter.add(0, qPackage);
                        }

                    } else if (3 == event) {
                        int index = listAdapter.indexOfUri(id);

                        if (index >= 0) {
                            QProject qPackage = (QProject) adapter.getItem(index);
                            Quasatro.syncAsync(qPackage, true);
                            refreshProjectIcon(qPackage);
                            adapter.remove(index);
                        } else {
                            // The second event argument may carry another URI under which the
                            // project is listed. When it matches, that row is updated in place
                            // instead of a new row being added.
                            if (args.length() >= 2) {
                                String alternateUri = args.getStringVariable(1);
                                if (!TextUtils.isEmpty(alternateUri)) {
                                    index = adapter.indexOfUri(alternateUri);
                                }
                            }


                            QProject qPackage = system.edit(id, AnalyticsProvider.defaultOptions());
                            refreshProjectIcon(qPackage);
                            if (index < 0) {
                                adapter.add(0, qPackage);
                            } else {
                                adapter.update(index, qPackage);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    };
    /**
     * Set by onEnter, cleared by onLeave and reported by isActive.
     */
    boolean actionModeActive = false;

    private void showProjectDetails(QProject project) {
        ExportDialog dialog = ExportDialog.show(getActivity(), project, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean) {

            }
        });
        // The details dialog is shown without its success message, and its completion result is
        // ignored.
        dialog.setShowSuccessMessage(false);
    }

    /**
     * Evicts the cached bitmap for the icon entry and logs it. Returns early when there is no
     * provider or no project.
     */
    private void refreshProjectIcon(QProject qPackage) {
        PackageImageLoader provider = this.thumbnailProvider;
        if (provider == null || qPackage == null) return;
        ImageLoader ldr = provider.getImageLoader();
        // The check uses the package's icon URI, but the cache key is the icon entry's URI string.
        // The log shows null when nothing was cached under that key.
        if (!StringUtils.isNullOrEmpty(qPackage.getIconUri())) {
            String id = qPackage.getResource().getIconEntry().getUriString();
            Bitmap bitmap = (Bitmap) ldr.getCache().remove(id);

            Log.d("onEditorEvent", "bitmap:removed" + bitmap);
        }

    }

    private void exportProjectFile(QProject project) {
        BaseQcmDialog.Callback callback = new BaseQcmDialog.Callback() {
            @Override
            public void onResult(QcmFile file, String ext, boolean chosenFile) {

            }

            @Override
            public void onError(Throwable error) {

            }
        };
        // Both the result and the error of the export dialog are ignored.
        QcmExportDialog.newQcmExportDialog(getActivity(), project, callback);

    }

    private RecyclerView.OnItemTouchListener createSwipeCallback() {
        // Both handlers are empty; row taps are handled through the adapter's action listener set
        // in onViewCreated.
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int position) {
            }

            @Override
            protected void onItemLongClick(View view, int position) {
            }
        };

    }

    private void deleteProject(QProject project) {
        ProjectDeleteDialog.newProjectDialog(getActivity(), project, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean) {
                // The list is rebuilt from the engine only when the dialog reports true.
                if (aBoolean) refreshProjects();
            }
        });


    }

    private void openProjectEditor(QProject project) {
        QcmMaker.getInstance().createEditorBuilder()
                .forPackage(project).start(getActivity());
        // analytics is the inherited field, and the event is tagged "projectPage".
        analytics.logQuestionEdition("projectPage", project);
    }

    private void populateAdapter() {
        List result = AnalyticsProvider.getEngine().getProjects();
        SortOrder filter = getFilter();
        // Replaces the whole item list. SortedResultList applies the filter, so with the default
        // accept-all filter every project is shown.
        getAdapter().setItems(new SortedResultList(result, filter));
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so it must stay.
     */
    public ProjectListFragment() {
    }

    public static ProjectListFragment newInstance() {
        return new ProjectListFragment();
    }


    private void openProjectViewer(QProject item) {
        QcmMaker.getInstance().createEditorBuilder()
                .withActivity(ProjectViewerActivity.class)
                .forPackage(item)
                .start(getActivity());
    }

    private void startGame(QProject qProject) {
        // A project with no questions gets the remove-confirmation dialog instead of starting
        // play.
        if (qProject.getQuestionCount() == 0) {
            FileDialogs.buildRemoveConfirmDialog(getActivity(), qProject, "projectPage");
        } else {
            PackagePlayer.playPackageWithMode(getContext(), qProject, "projectPage", "play_settings_configurator_editor");
        }
    }

    private void exportProjectArchive(QProject qProject) {
        RenameDialog.newInstance(getActivity(), qProject, new RenameDialog.RenameListener() {
            @Override
            public void onSaved(QcmFile file) {

            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(ResIdsBlockF.action_search);
        if (searchItem != null) {
            // The search view is rebound each time the menu is prepared. Queries go to the
            // engine's search, not to the filtered list.
            ListSupport.bindSearch((SearchView) searchItem.getActionView(), new PackageTitleAdapter(getActivity()) {
                @Override
                protected List search(String text) {
                    return AnalyticsProvider.getEngine().search(text);
                }

                @Override
                protected boolean onItemSelected(Object item, int position) {
                    return openPackage((QPackage) item, position);
                }

                protected boolean openPackage(QPackage item, int position) {
                    QcmMaker.getInstance().createEditorBuilder()
                            .withActivity(ProjectViewerActivity.class)
                            .forPackage(item)
                            .start(getActivity());
                    // Selecting a result opens it in the viewer and collapses the search view;
                    // false is returned to the search adapter.
                    searchItem.collapseActionView();
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the list only when the adapter exists and is empty, so resuming with rows already
        // present keeps them without a reload.
        if (adapter != null && adapter.isEmpty()) {
            populateAdapter();
        }
    }

    @Override
    public boolean isActive() {
        return actionModeActive;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setSubtitle(getContext().getString(ResourceIds.title_projects));


        recyclerView = (RecyclerView) findViewById(ResIdsBlockF.recycler_view);
        // A RecyclerView that already has an adapter keeps it. Otherwise a new adapter is built
        // with default icon 0 and the thumbnail loader from onAttach.
        if (recyclerView.getAdapter() == null) {
            adapter = new ProjectListAdapter();
            adapter.setDefaultIconRes(0);
            adapter.setImageLoader(thumbnailProvider);
            GridLayoutManager lm = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(lm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.addOnItemTouchListener(createSwipeCallback());

        } else {
            adapter = (ProjectListAdapter) recyclerView.getAdapter();
        }
        adapter.setOnActionListener(this);
        // Registered on every onViewCreated. A full change shows or hides the empty message, an
        // insertion always hides it, and a removal shows it once the list is empty.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {

                if (adapter.isEmpty()) {
                    showMessageRes(ResIdsBlockE.ic_empty, ResourceIds.message_no_project);
                } else {
                    hideMessage(adapter.getItems());
                }

            }



            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hideMessage(adapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adapter.isEmpty()) {
                    showEmptyMessage();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return adapter != null ? adapter.size() : 0;
    }

    @Override
    public void onPrimaryAction(View v, QProject item, int position) {
        // The tapped row view is flashed before the project viewer opens.
        ViewEffects.flash(v, 2000);
        openProjectViewer(item);
    }


    @Override
    protected void loadPackage(final QPackage qPackage) {
        // A restricted engine loads right away; otherwise, when no confirmation is shown, load directly too
        if (QcmMaker.getAppStorage().isRestricted() || !FileDialogs.confirmShareWithoutAuthor(getActivity(), new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {
                // When a confirmation dialog is shown, the load waits for it and runs only on
                // BUTTON_POSITIVE; any other button drops it.
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    loadPackageChecked(qPackage);
                }
            }
        })) {
            loadPackageChecked(qPackage);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        thumbnailProvider = AnalyticsProvider.getEngine().getThumbnailProvider();
        // Converts the thumbnail dimension from pixels to density-independent units, truncating.
        // For example, 150 px gives 75 at density 2.0 and 100 at density 1.5.
        int size = (int) (getResources().getDimensionPixelSize(ResIdsBlockD.thumbnail_size) / getResources().getDisplayMetrics().density);
        thumbnailProvider.getImageLoader().setMaxSize(size);
        // Registered on every attach and removed only in onDestroy.
        AnalyticsProvider.getEngine().registerListener(systemEventListener, 0);


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResIdsBlockG.project_list);
        setHasOptionsMenu(true);
        // Every load started from this page therefore passes forceRefresh true to the share task.
        setForceRefresh(true);

    }

    @Override
    public void onSecondaryAction(View view, final QProject project, int position) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(ResIdsBlockH.menu_project_item);
        popup.show();
        // Each click is dispatched by item id; unknown ids do nothing, and every branch returns
        // false.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == ResIdsBlockF.action_play) {
                    startGame(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_load) {
                    loadPackage(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_delete) {
                    deleteProject(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_details) {
                    showProjectDetails(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_export_archive) {
                    exportProjectArchive(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_export_file) {
                    exportProjectFile(project);
                } else if (menuItem.getItemId() == ResIdsBlockF.action_edit) {
                    openProjectEditor(project);
                } else {
                    menuItem.getItemId();
                }
                return false;
            }
        });
    }

    public ProjectListAdapter getAdapter() {
        // Falls back to the RecyclerView's adapter when the field has not been assigned yet.
        return adapter == null ? ((ProjectListAdapter) recyclerView.getAdapter()) : adapter;
    }

    @Override
    public QPackage getItem(int position) {
        // Returns null until an adapter has been built.
        return adapter != null ? (QPackage) adapter.getItem(position) : null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void setFilter(SortOrder filter) {
        super.setFilter(filter);
        // The filter reaches the list only when the item list implements PageView, and then the
        // whole list is redrawn. Otherwise the filter is only stored for the next populateAdapter.
        if (adapter != null && adapter.getItems() instanceof PageView) {
            PageView pageView = (PageView) adapter.getItems();
            pageView.setFilter(filter);
            getAdapter().notifyDataSetChanged();
        }
    }


    @Override
    public void onEnter() {
        actionModeActive = true;
        // The screen view is scheduled only when both the adapter and analytics exist.
        if (adapter != null && analytics != null)
            analytics.scheduleScreenView(getActivity(), this, "projectPage");
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onAttach.
        AnalyticsProvider.getEngine().unregisterListener(systemEventListener);
        super.onDestroy();
    }


    protected void showEmptyMessage() {
        showMessageRes(ResIdsBlockE.ic_empty, ResourceIds.message_no_project);
    }

    protected void loadPackageChecked(final QPackage qPackage) {
        if(!PermissionUtils.isStorageReady(getActivity())) {
           // When storage is not ready, a dialog offers to request all-files access under request
           // code 12, the code BasePackageFragment's permission handler listens for; nothing is
           // loaded on this path.
           Dialogs.createMessageDialog(getActivity(), ResIdsBlockE.ic_permission, "Permission required", "We need this permission", new String[]{getString(ResourceIds.action_grant_permission)}, new CommonDialog.ButtonClickListener(){
               @Override
               public void onClick(CommonDialog dialog, int defaultButton) {
                   PermissionUtils.requestAllFilesAccess(ProjectListFragment.this, 12);
               }
           });
        }  else {
            super.loadPackageWithCallback(qPackage, new ResultCallback() {
                @Override
                public void onError(Throwable throwable) {
                    final FragmentActivity activity = getActivity();
                    // Nothing is shown once isDetached() returns true or when there is no activity.
                    if (isDetached() || activity == null) return;
                    // The error dialog receives the package as a QProject, together with the
                    // throwable.
                    QProject item = (QProject) qPackage;

                    MessageDialog2.showError(activity, ResIdsBlockE.ic_error,
                            getString(ResourceIds.title_load_error),
                            item, throwable, true);
                }

                @Override
                public void onFinished(boolean shutdown) {

                }

                // Success and finish results are ignored here; the base class's then and whenDone
                // stages still close the progress dialog.
                public void onSuccess(QPackage importedPackage) {

                }

                @Override
                public void onSuccess(Object result) {
                    onSuccess((QPackage) result);
                }
            });

        }
    }

    @Override
    public void onLeave() {
        actionModeActive = false;
    }

    public boolean refreshProjects(Object... obj) {
        // The arguments are ignored; the list is always rebuilt and true is returned.
        populateAdapter();
        return true;
    }

    @Override
    public PreviewOptions.SubjectFilter getOptions() {
        // When the items are a SortedResultList, its results become the subject filter; otherwise
        // the engine's default preview options are returned.
        if (adapter != null && adapter.getItems() instanceof SortedResultList) {
            return PreviewOptions.SubjectFilter.of(((SortedResultList) adapter.getItems()).getResults());
        }
        return AnalyticsProvider.getEngine().getPreviewOptions();
    }
}
