/*
 * Runs a storage settings screen that shows the main working directory, the storage mode and a
 * list of extra directories, and lets the user change how storage is reached. Clicks on the path,
 * add and access views start a directory picker, an add picker, or a permission and SAF flow. Each
 * outcome writes to QcmMaker.getAppStorage() and then calls isChecked(), which redraws the choose
 * label, path label and list from that storage. Removing a listed directory is undoable: the row
 * leaves at once, and a snackbar offers undo before the folder's grant is released. onCreate must
 * create the adapter before onViewCreated attaches it.
 */
package com.solrozo.qcm.page.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AppUtils;
import app.cache.ButtonSpec;
import app.cache.DocumentFileUtils;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.promise.Checkable;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.events.Analytics;
import app.core.AnalyticsProvider;
import app.base.BaseFragment;
import app.widget.DividerDecoration;
import adapter.PackageListAdapter;

import java.util.List;

public class StorageAccessSettingPage extends BaseFragment implements View.OnClickListener, Checkable {
    /**
     * Static, so it is shared by every instance and can be read by shouldShowSafPrompt without
     * one.
     */
    static boolean safDismissed;
    /**
     * Set when a directory choice or removal changes storage; onDetach logs one event if it is
     * set.
     */
    boolean configChanged = false;
    RecyclerView recyclerView;
    Snackbar undoSnackbar;
    FileLocationAdapter adapter;
    TextView pathText, addButton, chooseButton, modeLabel, emptyText;
    View extraSection;
    /**
     * Cached result of isLegacyStorage; null until it is first computed.
     */
    Boolean legacyStorageFlag;

    /**
     * Branches by permission state. With no cached storage grant, only the unlock dialog shows.
     * With all-files access, dual storage gets a caution dialog whose result turns SAF off, and
     * any other storage mode requests the SAF opt-in. Without all-files access, the runtime
     * permission is requested; a caution dialog comes first only on Android R or newer when
     * isLegacyStorage() is true.
     */
    private void requestStorageAccess() {
        FragmentActivity activity = getActivity();
        if (PermissionUtils.isStorageGrantedCached(activity)) {
            if (PermissionUtils.hasAllFilesAccess(activity)) {
                // check if it dual (so we can disable it)
                if (QcmMaker.getAppStorage().isDual()) {
                    Runnable onReadyCallback = () -> applyIgnoreSaf(activity);
                    CommonDialog dialog = Dialogs.createCheckboxDialog(false, "full_storage_access_caution", activity, ResIdsBlockE.dialog_icon,
                            activity.getString(ResourceIds.storage_caution_title), activity.getString(ResourceIds.storage_caution_message), activity.getString(ResourceIds.storage_caution_checkbox),
                            new String[]{activity.getString(ResourceIds.storage_caution_confirm)}, result -> onIgnoreSafResult(onReadyCallback, (Integer) result));


                    // A null dialog gives no button result to wait for, so the SAF switch-off runs
                    // at once.
                    if (dialog == null) {
                        onReadyCallback.run();
                    } else {
                        dialog.setMessageTextSize(getResources().getDimension(ResIdsBlockD.dialog_message_size))
                                .setLineSpacing(1f, 1.1f)
                                .setMessageJustification(1)
                                .setForceStackButtons(true);
                        QcmMaker.getAnalytics().logEvent("request_ignore_saf_4");
                    }
                } else {
                    PermissionUtils.requestStorageAccessFor(getActivity(), 34, new CompletionCallback() {
                        // The opt-in result becomes the SAF flag directly, and isChecked() redraws
                        // the page from it.
                        public void onOptInResult(Boolean enabled) {
                            QcmMaker.getAnalytics().logEvent("opt_in_saf_" + enabled + "_" + Build.VERSION.SDK_INT);
                            QcmMaker.getAppStorage().setSafEnabled(enabled);
                            isChecked();
                        }

                        @Override
                        public void onComplete(Object result) {
                            onOptInResult((Boolean) result);
                        }
                    });
                }
            } else {
                Runnable requestCallback = this::requestStoragePermission;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    QcmMaker.getAnalytics().logEvent("request_storage_permission_1");
                    requestCallback.run();
                } else {
                    if (!isLegacyStorage()) {
                        requestCallback.run();
                    } else {
                        CommonDialog dialog = Dialogs.createCheckboxDialog(false, "full_storage_access_caution", activity, ResIdsBlockE.dialog_icon,
                                activity.getString(ResourceIds.storage_caution_title), activity.getString(ResourceIds.storage_caution_message), activity.getString(ResourceIds.storage_caution_checkbox),
                                new String[]{activity.getString(ResourceIds.storage_caution_confirm)}, result -> onStoragePermissionResult(requestCallback, (Integer) result));

                        if (dialog == null) {
                            requestCallback.run();
                        } else {
                            dialog.setMessageTextSize(getResources().getDimension(ResIdsBlockD.dialog_message_size))
                                    .setLineSpacing(1f, 1.1f)
                                    .setMessageJustification(1)
                                    .setForceStackButtons(true);
                            QcmMaker.getAnalytics().logEvent("request_storage_permission_4");
                        }
                    }
                }
            }
        } else {
            FileDialogs.buildStorageUnlockDialog(activity);
        }
    }

    /**
     * True while SAF is set in storage and safDismissed is false; WorkspaceSettingPage uses it to
     * choose which row to show.
     */
    public static boolean shouldShowSafPrompt() {
        return !safDismissed && QcmMaker.getAppStorage().isSafSet();
    }

    /**
     * The toast is skipped when the activity is finishing, but the SAF flag is still cleared and
     * the page is redrawn.
     */
    private void applyIgnoreSaf(FragmentActivity activity) {
        if (!activity.isFinishing()) {
            ToastUtils.makeToastFromResource(activity, ResourceIds.saf_ignored, Toast.LENGTH_LONG).show();
        }

        QcmMaker.getAnalytics().logEvent("apply_ignore_saf");
        QcmMaker.getAppStorage().setSafEnabled(false);
        isChecked();
    }

    /**
     * The dialog's button result becomes part of the event name, for example request_ignore_saf_0,
     * and the callback runs whatever the result was.
     */
    private static void onIgnoreSafResult(Runnable onReadyCallback, Integer result) {
        QcmMaker.getAnalytics().logEvent("request_ignore_saf_" + result);
        onReadyCallback.run();
    }

    /**
     * The SAF flag is set to the inverse of the grant: granted gives SAF false, refused gives SAF
     * true. On Q or newer with legacy external storage, the event name gains a _legacy suffix.
     */
    private void requestStoragePermission() {
        PermissionUtils.requestStorageAccess(this, 34, new CompletionCallback() {
            public void onPermissionResult(Boolean granted) {
                QcmMaker.getAnalytics().logEvent("grant_storage_permission_" + granted + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && Environment.isExternalStorageLegacy() ? "_legacy" : ""));
                QcmMaker.getAppStorage().setSafEnabled(!granted);
                isChecked();
            }

            @Override
            public void onComplete(Object result) {
                onPermissionResult((Boolean) result);
            }
        });
    }

    /**
     * Like onIgnoreSafResult, any dialog result, not only a confirmation, goes on to the
     * permission request.
     */
    private static void onStoragePermissionResult(Runnable requestCallback, Integer result) {
        QcmMaker.getAnalytics().logEvent("request_storage_permission_" + result);
        requestCallback.run();
    }

    /**
     * The picked Uri becomes the main directory, and the label and list are then redrawn from
     * storage.
     */
    private void onWorkingDirPicked(ButtonSpec spec) {
        QcmMaker.getAnalytics().logEvent("main_working_dir");
        QcmMaker.getAppStorage().setMainDir((Uri) spec.first);
        configChanged = true;
        AnalyticsProvider.getInstance().refresh();
        updatePathLabel();
        refreshFileList();
    }

    /**
     * Only a PERSISTED grant adds the folder; any other persist result shows a toast and leaves
     * the list and configChanged as they were. The folder is appended to the adapter directly
     * rather than reloaded from storage.
     */
    private void onWorkingDirAdded(FragmentActivity activity, ButtonSpec spec) {
        if (spec.third != PermissionUtils.PersistResult.PERSISTED) {
            ToastUtils.makeToastFromResource(activity, ResourceIds.directory_not_persisted, Toast.LENGTH_LONG).show();
        } else {
            QcmMaker.getAnalytics().logEventWithParam("add_working_dir", "settings");
            configChanged = true;
            AnalyticsProvider.getInstance().refresh();
            adapter.append((Uri) spec.first);
            setListVisible(true);
        }
    }

    private void setListVisible(boolean visible) {
        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void updatePathLabel() {
        FragmentActivity activity = getActivity();

        if (QcmMaker.getAppStorage().isDual()) {
            modeLabel.setText(getString(ResourceIds.storage_mode) + " " + getString(ResourceIds.storage_mode_dual));
        } else {
            modeLabel.setText(getString(ResourceIds.storage_mode));
        }

        Uri uri = QcmMaker.getAppStorage().getMainDir();

        if (uri != null) {
            String displayPath = AppUtils.getDisplayPath(activity, uri);
            pathText.setText(displayPath);
        } else {
            pathText.setText(getString(ResourceIds.no_directory) + "...");
        }
    }

    /**
     * Rebuilds the adapter from storage, skipping any directory that is the same document as the
     * current directory; with dirs A and B and current directory B, only A is listed. If every
     * entry is skipped, the list is hidden just as for an empty one. The extra section shows only
     * in dual mode.
     */
    private void refreshFileList() {
        extraSection.setVisibility(QcmMaker.getAppStorage().isDual() ? View.VISIBLE : View.GONE);
        List<Uri> pathUris = QcmMaker.getAppStorage().getDirs();
        Uri currentUri = QcmMaker.getAppStorage().getCurrentDir();

        // On a null or empty list, the adapter is cleared and the items are hidden.
        if (pathUris == null || pathUris.isEmpty()) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            adapter.clearItems();
            for (Uri uri : pathUris) {
                if (currentUri == null || !DocumentFileUtils.isSameDocument(uri, currentUri)) {
                    adapter.addItem(uri, false);
                }
            }
            if (!adapter.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The configured label needs both all-files access and non-dual storage; if either is missing,
     * the request label shows.
     */
    private void updateChooseLabel() {
        chooseButton.setText(PermissionUtils.hasAllFilesAccess(getActivity()) && !QcmMaker.getAppStorage().isDual() ? ResourceIds.storage_access_configured : ResourceIds.storage_access_request);
    }

    /**
     * The row is removed before the snackbar appears. Undo puts the same Uri back at index, which
     * is the adapter position at the time of the click.
     */
    private void showRemoveSnackbar(Uri uri, int index) {
        FragmentActivity activity = getActivity();
        adapter.removeItem(uri);
        setListVisible(!adapter.isEmpty());
        undoSnackbar = Snackbar.make(recyclerView, ResourceIds.directory_removed, Snackbar.LENGTH_LONG)
                .setAction(ResourceIds.action_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePathLabel();
                        setListVisible(true);
                        adapter.insertItem(index, uri);
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback() {
                    @Override
                    public void onDismissed(Object transientBottomBar, int event) {
                        onSnackbarDismissed((Snackbar) transientBottomBar, event);
                    }

                    public void onSnackbarDismissed(Snackbar snackbar, int event) {
                        undoSnackbar = null;

                        // When isReady() is false, no view is touched; the only effect is to log
                        // the removal if the Uri is the main directory.
                        if (!isReady()) {
                            if (QcmMaker.getAppStorage().isMainDir(uri)) {
                                Analytics.getInstance().logEvent("storage_access_configuration_changed");
                            }
                            return;
                        }
                        // A dismissal by the undo action does nothing more, because onClick has
                        // already restored the row. Any other dismissal settles the removal: a
                        // folder other than the main directory has its read and write grant
                        // released and returns only if it is still persisted, while removing the
                        // main directory marks the configuration changed.
                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                            if (!QcmMaker.getAppStorage().isMainDir(uri)) {
                                updatePathLabel();

                                // The removal releases the folder's grant; only a grant that is
                                // still held puts the folder back.
                                PermissionUtils.releaseUriPermission(activity, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                if (PermissionUtils.isUriPersisted(activity, uri)) {
                                    setListVisible(true);
                                    adapter.insertItem(index, uri);
                                    ToastUtils.makeToastFromResource(activity, ResourceIds.directory_restored, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                configChanged = true;
                                AnalyticsProvider.getInstance().refresh();
                                updatePathLabel();
                                QcmMaker.getAnalytics().logEvent("remove_working_dir");
                            }
                        }
                    }
                });
        undoSnackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Storage is reloaded on every resume, not only when the page is created.
        QcmMaker.getAppStorage().reload();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findView(ResIdsBlockF.directory_list);
        pathText = (TextView) findView(ResIdsBlockF.main_directory_path);
        addButton = (TextView) findView(ResIdsBlockF.add_directory);
        chooseButton = (TextView) findView(ResIdsBlockF.storage_access);
        modeLabel = (TextView) findView(ResIdsBlockF.storage_mode_label);
        extraSection = findView(ResIdsBlockF.extra_section);
        emptyText = (TextView) findView(ResIdsBlockF.empty_text);

        chooseButton.setOnClickListener(this);
        pathText.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // The remove and info buttons share one listener and are told apart by view id.
        adapter.setItemClickListener(new ItemViewClickListener() {
            private void handleDialogResult(Uri uri, int index, FragmentActivity activity, CommonDialog d, int result) {
                // The positive button confirms; any other result cancels the removal.
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    pathText.setText(getString(ResourceIds.no_directory) + "...");
                    showRemoveSnackbar(uri, index);
                } else {
                    ToastUtils.makeToastFromResource(activity, ResourceIds.removal_cancelled, Toast.LENGTH_SHORT).show();
                }
            }

            private static void applyLineSpacing(CommonDialog d, DialogInterface dialog) {
                TextView m = d.getMessageView();
                m.setLineSpacing(1f, 1.1f);
            }

            @Override
            public void onItemClick(View v, Uri uri, int index) {
                final Uri targetUri = uri;

                if (v.getId() == ResIdsBlockF.remove) {
                    final FragmentActivity activity = getActivity();

                    // When the current directory's grant is persisted, removal goes straight to
                    // the undoable snackbar. Otherwise a folder inside the main directory asks for
                    // confirmation first; if that check throws, the folder counts as not inside
                    // and the snackbar is used.
                    if (PermissionUtils.isUriPersisted(activity, QcmMaker.getAppStorage().getCurrentDir())) {
                        showRemoveSnackbar(uri, index);
                    } else {
                        boolean remove = false;

                        try {
                            remove = DocumentFileUtils.isChildDocumentOf(activity, DocumentFileUtils.getDocumentUri(activity, targetUri), QcmMaker.getAppStorage().getMainDir());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (remove) {
                            CommonDialog d = Dialogs.createMessageDialog(activity, ResIdsBlockE.dialog_icon, activity.getString(ResourceIds.remove_directory_title),
                                    activity.getString(ResourceIds.remove_directory_message), new String[]{activity.getString(ResourceIds.action_confirm), activity.getString(ResourceIds.action_cancel)},
                                    (dialog, result) -> handleDialogResult(uri, index, activity, dialog, result));

                            // Line spacing is set through a show listener, on the message view the
                            // dialog exposes.
                            d.addShowListener(dialog -> applyLineSpacing(d, dialog));
                        } else {
                            showRemoveSnackbar(uri, index);
                        }
                    }
                } else if (v.getId() == ResIdsBlockF.info) {
                    String message = null;
                    final FragmentActivity activity = getActivity();
                    // The toast gives the display path only if the Uri can still be opened;
                    // otherwise it gives the unavailable message.
                    message = AppUtils.canOpenUri(activity, uri) ? getString(ResourceIds.directory_location, AppUtils.getDisplayPath(activity, uri)) : getString(ResourceIds.directory_unavailable);
                    ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), ResIdsBlockE.divider, LinearLayout.VERTICAL));
        recyclerView.setAdapter(adapter);
        // First redraw of the page; it changes nothing and returns false while isReady() is false.
        isChecked();
    }

    public TextView getChooseButton() {
        return chooseButton;
    }

    public TextView getAddButton() {
        return addButton;
    }

    public TextView getPathText() {
        return pathText;
    }

    /**
     * Acts as the page's refresh: it returns false without touching views when isReady() is false,
     * and otherwise redraws the choose label, path label and list and returns true.
     */
    @Override
    public boolean isChecked() {
        if (!isReady()) {
            return false;
        }

        updateChooseLabel();
        updatePathLabel();
        refreshFileList();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResIdsBlockG.storage_access_page);
        // Created here, before onViewCreated, which sets its click listener and attaches it to the
        // list.
        adapter = new FileLocationAdapter();
    }

    // true when external storage is not in legacy mode (scoped storage applies)
    public boolean isLegacyStorage() {
        // Computed on the first call and cached for the fragment's life; below Android Q the
        // result is true without any check.
        if (legacyStorageFlag == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                legacyStorageFlag = !Environment.isExternalStorageLegacy();
            } else {
                legacyStorageFlag = true;
            }
        }
        return legacyStorageFlag;
    }

    @Override
    public void onClick(View v) {
        if (v == pathText) {
            Uri mainDirToCheck = QcmMaker.getAppStorage().getMainDir();
            // The picker opens at the current main directory, which may be null.
            Dialogs.pickFileFromUri(getActivity(), picked -> onWorkingDirPicked((ButtonSpec) picked), mainDirToCheck, true);
        } else if (v == addButton) {
            FragmentActivity activity = getActivity();
            Dialogs.pickFile(activity, picked -> onWorkingDirAdded(activity, (ButtonSpec) picked));
        } else if (v == chooseButton) {
            requestStorageAccess();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An undo snackbar that is still visible is dismissed here, so its dismissal callback
        // runs.
        if (undoSnackbar != null && undoSnackbar.isShown()) {
            undoSnackbar.dismiss();
        }

        // At most one configuration event is logged per visit, however many changes were made.
        if (configChanged) {
            Analytics.getInstance().logEvent("storage_access_configuration_changed");
        }
    }

    public interface ItemViewClickListener {
        void onItemClick(View v, Uri uri, int index);
    }

    static class FileLocationAdapter extends PackageListAdapter {
        ItemViewClickListener itemClickListener;

        /**
         * The click listener reads holder.getAdapterPosition() when the click happens, not the
         * bound position, so the item and index still match the row after an insert or removal.
         */
        public void bindViewHolder(FileLocationViewHolder holder, int position) {
            holder.bindUri((Uri) getItem(position), position);
            View.OnClickListener o = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a listener is set.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, (Uri) getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                }
            };
            holder.primaryAction.setOnClickListener(o);
            holder.secondaryAction.setOnClickListener(o);
        }

        @Override
        public FileLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsBlockG.directory_item, parent, false);
            return new FileLocationViewHolder(view);
        }

        public void setItemClickListener(ItemViewClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((FileLocationViewHolder) holder, position);
        }
    }

    /**
     * Holds a row's name and index labels and its remove and info buttons, all found by id when
     * the holder is created.
     */
    static class FileLocationViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, indexText;
        View itemView, primaryAction, secondaryAction;

        public FileLocationViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText = itemView.findViewById(ResIdsBlockF.name);
            this.indexText = itemView.findViewById(ResIdsBlockF.index);
            this.primaryAction = itemView.findViewById(ResIdsBlockF.remove);
            this.secondaryAction = itemView.findViewById(ResIdsBlockF.info);
        }

        /**
         * The index label is one-based: position 0 shows "1".
         */
        public void bindUri(Uri uri, int position) {
            String displayPath = AppUtils.getDisplayPath(nameText.getContext(), uri);
            nameText.setText(displayPath);
            indexText.setText("" + (position + 1));
        }
    }
}
