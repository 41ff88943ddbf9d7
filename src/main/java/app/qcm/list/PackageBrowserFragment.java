package app.qcm.list;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;

import app.analytics.PackagePreviewLauncher;
import app.core.PreviewOptions;
import app.bootstrap.PackagePlayConfig;
import app.bootstrap.QcmFileManager;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.RenameQuizDialog;
import app.promise.CompletionCallback;
import app.promise.ItemAdapter;
import app.promise.NavigationControls;
import app.promise.Provider2;
import app.promise.SizeListener;
import app.result.SortedResultList;
import app.subjects.SubjectPage;
import app.ui.PackageListAdapter;
import functions.SortOrder;
import widgets.RecyclerItemClickListener;

/**
 * A page listing the quiz packages of the user's space: a scan of the workspace
 * (QcmFileManager.scanWorkspaceWithFilter) shown through a PackageListAdapter, filtered by the
 * page filter (subject), with the empty message when there is nothing to show. Each row opens its
 * package (previewer or project viewer) and has a menu to rename, delete and share it.
 */
public class PackageBrowserFragment extends FilterableListFragment<QPackage> implements ItemAdapter, NavigationControls, Provider2, SizeListener, SubjectPage, PackageListAdapter.OnPackageActionListener, QcmFileManager.ScanListener {
    /**
     * Scan flags: 0x80 the workspace's local directories.
     */
    public static final int DEFAULT_LOAD_FLAGS = 0x80;

    RecyclerView recyclerView;
    PackageListAdapter adapter;
    QPackageListFragment.SelectionMode selectionMode;
    /**
     * Every package of the last scan, before the page filter.
     */
    List<QPackage> allItems = new ArrayList<>();
    boolean loaded = false;
    boolean loading = false;
    boolean pendingLoad = false;
    boolean reloadOnResume = true;
    boolean autoPrompt = true;
    boolean viewCreated = false;
    int lastFlags = DEFAULT_LOAD_FLAGS;
    final List<CompletionCallback<List<QPackage>>> loadCallbacks = new ArrayList<>();
    final List<FragmentCallbacks> fragmentCallbacks = new ArrayList<>();
    /**
     * The workspace's written and deleted events show at once (an export, a copy, a deletion): a
     * package written in the workspace, or already listed, takes the top row; a deleted one leaves.
     */
    final PreviewOptions.PackageEventListener workspaceListener = (system, event, path, args) -> {
        boolean written = event == com.quasatro.core.engines.QSystem.EVENT_WRITTEN && args.isVarInstanceOf(0, QPackage.class);
        if (!written && event != com.quasatro.core.engines.QSystem.EVENT_DELETED)
            return;
        String place = app.cache.DocumentUriUtils.getStorageKey(getContext(), android.net.Uri.parse(path));
        boolean listed = allItems.removeIf(p -> place.equals(app.cache.DocumentUriUtils.getStorageKey(getContext(), android.net.Uri.parse(p.getUriString()))));
        boolean shown = written && (listed || app.core.AnalyticsProvider.getManager().getPackageKind(args.getVariable(0)) == library.PackageLibrary.KIND_LIBRARY);
        if (shown)
            allItems.add(0, args.getVariable(0));
        if ((listed || shown) && loaded && viewCreated)
            showItems();
    };

    public interface FragmentCallbacks {
        void onAttach(Context context);

        void onDetach();

        void onViewCreated(View view, Bundle savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_workspace);
        setHasOptionsMenu(true);
    }

    /**
     * The toolbar's search field filters the page by a word of the packages' titles and
     * descriptions; an empty query shows them all again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null && searchItem.getActionView() instanceof SearchView)
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    search(query);
                    return true;
                }
            });
    }

    public void search(final String word) {
        if (word == null || word.trim().isEmpty()) {
            setFilter(null);
            return;
        }
        final String w = word.trim().toLowerCase();
        setFilter(new SortOrder() {
            @Override
            public boolean apply(Object o) {
                QPackage p = (QPackage) o;
                String title = p.getSummary().getTitle(), description = p.getSummary().getDescription();
                return (title != null && title.toLowerCase().contains(w)) || (description != null && description.toLowerCase().contains(w));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app.core.AnalyticsProvider.getManager().addPackageEventListener(workspaceListener);
        for (FragmentCallbacks c : new ArrayList<>(fragmentCallbacks))
            c.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        app.core.AnalyticsProvider.getManager().removePackageEventListener(workspaceListener);
        for (FragmentCallbacks c : new ArrayList<>(fragmentCallbacks))
            c.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new PackageListAdapter(R.layout.item_package, null);
        adapter.setDefaultIconRes(R.drawable.ic_default_package);
        adapter.setImageLoaders(app.core.AnalyticsProvider.getManager().createIconLoader(), null, app.core.AnalyticsProvider.getImageCache());
        adapter.setOnPackageActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(recyclerView) {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, android.view.MotionEvent e) {
                // In selection mode the rows' views get no touch (the one pressed as a long press starts it is cancelled): a tap only toggles the row.
                return super.onInterceptTouchEvent(rv, e) || adapter.isSelectionMode();
            }

            @Override
            protected void onItemClick(View view, int position) {
                // In selection mode a tap on a row selects it (or leaves it); the last one left ends the mode.
                if (adapter.isSelectionMode() && position >= 0 && selectionMode != null)
                    selectionMode.toggleListener.onPackageAction(view, getItem(position), position);
            }

            @Override
            protected void onItemLongClick(View view, int position) {
                // As in the other quiz lists (and the welcome tour's Long-press step): starts selection with that row.
                if (position >= 0)
                    selectItems(position);
            }
        });
        viewCreated = true;
        if (loaded)
            showItems();
        for (FragmentCallbacks c : new ArrayList<>(fragmentCallbacks))
            c.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded || reloadOnResume)
            reloadWithFlags(lastFlags);
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Scans the workspace with the given flags; the result replaces the list.
     */
    public boolean reloadWithFlags(int flags) {
        lastFlags = flags;
        if (getActivity() == null) {
            pendingLoad = true;
            return false;
        }
        pendingLoad = false;
        loading = true;
        QcmFileManager.getInstance().scanWorkspaceWithFilter(flags, null, new ArrayList(allItems), this, null);
        return true;
    }

    public boolean refresh() {
        return reloadWithFlags(DEFAULT_LOAD_FLAGS);
    }

    public boolean hasPendingLoad() {
        return pendingLoad;
    }

    /**
     * Reloads, then calls back with the packages shown.
     */
    public void loadPackages(CompletionCallback<List<QPackage>> callback) {
        if (callback != null)
            loadCallbacks.add(callback);
        if (!loading)
            refresh();
    }

    @Override
    public void onBatch(List result, boolean lastTime, int signature) {
        loading = false;
        loaded = true;
        // A null batch means the scan found the same packages as the list already holds.
        if (result != null)
            allItems = new ArrayList<QPackage>(result);
        if (viewCreated)
            showItems();
        List<CompletionCallback<List<QPackage>>> callbacks = new ArrayList<>(loadCallbacks);
        loadCallbacks.clear();
        for (CompletionCallback<List<QPackage>> c : callbacks)
            c.onComplete(adapter != null ? adapter.getItems() : allItems);
        notifyListeners(adapter != null ? adapter.getItems() : allItems);
    }

    void showItems() {
        List items = new SortedResultList(allItems, getFilter());
        adapter.setItems(items);
        onDataChanged(items);
        if (items.isEmpty()) {
            if (autoPrompt)
                showEmptyMessage();
        } else
            hideEmptyView();
    }

    protected void showEmptyMessage() {
        showMessageRes(R.drawable.ic_empty, allItems.isEmpty() ? R.string.message_empty_workspace : R.string.message_no_filtered_package);
    }

    public void hideEmptyView() {
        hideMessage(null);
    }

    @Override
    public void setFilter(SortOrder filter) {
        super.setFilter(filter);
        if (adapter != null && loaded)
            showItems();
    }

    public void setReloadOnResume(boolean reloadOnResume) {
        this.reloadOnResume = reloadOnResume;
    }

    public void setAutoPromptEnabled(boolean autoPrompt) {
        this.autoPrompt = autoPrompt;
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    public void addListener(FragmentCallbacks callbacks) {
        if (!fragmentCallbacks.contains(callbacks))
            fragmentCallbacks.add(callbacks);
    }

    public void removeListener(FragmentCallbacks callbacks) {
        fragmentCallbacks.remove(callbacks);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public PackageListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public QPackage getItem(int position) {
        return adapter != null ? (QPackage) adapter.getItem(position) : null;
    }

    /**
     * The subjects of every package of the page, with their counts (the drawer's subject menu).
     */
    @Override
    public PreviewOptions.SubjectFilter getOptions() {
        return PreviewOptions.SubjectFilter.of(new ArrayList<>(allItems));
    }

    /**
     * Scrolls the list to the position given as height (0: the top, where new packages appear).
     */
    @Override
    public void onSizeChanged(int width, int height) {
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(height);
    }

    public PackagePlayConfig.PlayConfigAccess getSettings() {
        return PackagePlayConfig.getDefaultSettings();
    }

    /**
     * Selects the rows at the given positions (all of them when none is given), in the quiz lists'
     * action mode (its menu acts on the selected quizzes; Back or its close button ends it).
     */
    public void selectItems(Integer... positions) {
        if (adapter == null)
            return;
        selectionMode = new QPackageListFragment.SelectionMode(this, adapter);
        selectionMode.startActionMode(positions);
    }

    public void openPackage(QPackage qPackage) {
        PackagePreviewLauncher.previewPackage(getActivity(), qPackage);
    }

    @Override
    public void onPackageAction(View view, QPackage qPackage, int position) {
        int id = view.getId();
        if (id == R.id.menu)
            showSortMenu(view, qPackage);
        else if (id == R.id.play_mode)
            showDefaultMenu(view, qPackage);
        else if (id == R.id.label)
            QPackageListFragment.checkAndOpenPackage(getActivity(), qPackage);
        else
            openPackage(qPackage);
    }

    /**
     * The options of a package: open, rename, delete, share.
     */
    public PopupMenu showSortMenu(View anchor, final QPackage qPackage) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(R.menu.popup_workspace_item);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_open)
                    openPackage(qPackage);
                else if (item.getItemId() == R.id.action_rename && qPackage instanceof QcmFile)
                    RenameQuizDialog.newInstance(getActivity(), (QcmFile) qPackage, new RenameQuizDialog.RenameCallback() {
                        @Override
                        public void onRenamed(QcmFile file) {
                            // the row's package is the renamed one: a title change alone is no
                            // change to the scan, so the rows are bound again here
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            refresh();
                        }

                        @Override
                        public void onError(Throwable error) {
                            error.printStackTrace();
                        }
                    });
                else if (item.getItemId() == R.id.action_delete)
                    PackageDeleteDialog.newDialogForPackage(getActivity(), qPackage, result -> refresh());
                else if (item.getItemId() == R.id.action_share)
                    loadPackage(qPackage);
                return false;
            }
        });
        popupMenu.show();
        return popupMenu;
    }

    /**
     * The play modes of a package: 0 standard, 1 one question at a time.
     */
    public PopupMenu showDefaultMenu(View anchor, final QPackage qPackage) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(R.menu.popup_play_mode);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getSettings().setPlayModeFor(qPackage, item.getItemId() == R.id.play_mode_one ? 1 : 0);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return false;
            }
        });
        popupMenu.show();
        return popupMenu;
    }
}
