/*
 * Main screen, holding one WorkspaceFragment page and routing the fab, the options menu and
 * internal links to workspace actions. Most handlers act through the cached contentFragment,
 * asking it to reload with flag values or refresh. The clear flow builds a confirmation, runs the
 * network client's clear behind a progress dialog, then shows a result or error dialog. It settles
 * a promise it returns to the caller. The clear menu item's visibility and badge follow the
 * network client's count; invalidating the menu after a clear recomputes them. The activity
 * registers itself on the fragment in registerAdListener and removes itself in onDestroy.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.badge.BadgeHelper;
import app.badge.BadgeShape;
import app.badge.CountBadge;
import app.bootstrap.ProjectMigrator;
import app.bootstrap.WorkspaceStorage;
import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.cache.TaskPromise;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.dialogs.FileDialogs;
import app.dialogs.WorkspaceMenuBottomSheetDialog;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.qcm.list.CallbackFragment;
import app.qcm.list.WorkspaceFragment;
import text.EntityRef;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockI;
import app.resources.ResourceIds;
import app.task.ClearTask;
import app.ui.MainPagerAdapter;
import app.utils.ViewUtils;

import async.AsyncTask;

import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class HomeActivity extends HomeActivity2 implements CallbackFragment.Listener {
    /**
     * The single page's fragment, filled by getItem, onInstantiated or getContentFragment; it
     * stays null until one of them runs.
     */
    WorkspaceFragment contentFragment;

    /**
     * While the dialog is showing, the fragment's reload-on-resume is turned off, so the resume
     * that follows closing the dialog does not reload the list. It is turned back on 800 ms after
     * dismissal, so a resume landing within that window is still skipped.
     */
    private void bindDialogListeners(CommonDialog alertDialogFragment) {
        alertDialogFragment.addShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                HomeActivity.this.contentFragment.setReloadOnResume(false);
            }
        });
        alertDialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                QcmMaker.postDelayedOnMain(new Runnable() {
                    public void run() {
                        HomeActivity.this.contentFragment.setReloadOnResume(true);
                    }
                }, 800L);
            }
        });
    }

    @Override
    protected MainPagerAdapter createPagerAdapter() {
        // The page count is fixed at 1, and getItem returns the same cached instance for any
        // position.
        return new MainPagerAdapter(this) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            protected void onInstantiated(ViewGroup viewGroup, Fragment fragment, int i) {
                if (fragment instanceof WorkspaceFragment) {
                    HomeActivity.this.contentFragment = (WorkspaceFragment) fragment;
                }
            }

            @Override
            public Fragment getItem(int i) {
                if (HomeActivity.this.contentFragment == null) {
                    HomeActivity.this.contentFragment = WorkspaceFragment.newInstance();
                }
                return HomeActivity.this.contentFragment;
            }
        };
    }

    @Override
    protected void registerAdListener() {
        super.registerAdListener();
        // Makes this activity the fragment's primary listener, which delivers onLoaded; onDestroy
        // removes it.
        getContentFragment().claimPrimaryListener(this);
    }

    /**
     * The returned Task2 settles in one of three ways. It resolves with the ClearTask.Result once
     * a button in the result dialog is clicked. It rejects with the error after the error alert is
     * dismissed. It is cancelled by the cancel button or by a dialog cancel such as back.
     */
    public Task2 showClearDialog() {
        final DeferredPromise deferredPromise = new DeferredPromise();
        int count = QcmMaker.getNetworkClient().getCount();
        // The message starts with a quantity string of the network client's count, e.g. for 3
        // items the "item_count" plural for 3, followed by a blank line and the warning text.
        Dialogs.createMessageDialog(this, ResIdsBlockE.ic_clear, getString(ResourceIds.clear_dialog_title), HomeActivity.this.getResources().getQuantityString(ResIdsBlockI.item_count, count, new Object[]{Integer.valueOf(count)}) + "\n\n" + HomeActivity.this.getString(ResourceIds.clear_dialog_message), new String[]{getString(ResourceIds.action_continue), getString(ResourceIds.action_cancel)}, new CommonDialog.DialogClickListener() {
            public void onClick(CommonDialog alertDialogFragment, int i) {
                // -1 is DialogInterface.BUTTON_POSITIVE, the first button ("continue"); any other
                // button cancels the promise.
                if (i == -1) {
                    final ProgressDialogFragment progressDialog = ProgressDialogFragment.createAndShow(HomeActivity.this, HomeActivity.this.getString(ResourceIds.clearing_message));
                    // The progress dialog can't be dismissed by the user, so it stays until the
                    // clear finishes.
                    progressDialog.setCancelable(false);
                    QcmMaker.getNetworkClient().clear().addCompletionListener(new AsyncTask.PromiseCallback() {
                        public void handleCompletion(AsyncTask asyncPromise) {
                            // The dialog is dismissed only if it is still showing.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismissDialog();
                            }
                            // Forces onPrepareOptionsMenu to run again, so the clear item and its
                            // badge reflect the count after the clear.
                            HomeActivity.this.supportInvalidateOptionsMenu();
                        }

                        @Override
                        public void onPromise(Object task) {
                            handleCompletion((AsyncTask) task);
                        }
                    }).addErrorListener(new AsyncTask.PromiseCallback() {
                        public void handleFailure(final Throwable error) {
                            error.printStackTrace();
                            Dialogs.createAlertDialog(HomeActivity.this, ResIdsBlockE.ic_error, HomeActivity.this.getString(ResourceIds.clear_error_title), HomeActivity.this.getString(ResourceIds.clear_error_message)).setDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialogInterface) {
                                    deferredPromise.reject(error);
                                }
                            });
                        }

                        @Override
                        public void onPromise(Object error) {
                            handleFailure((Throwable) error);
                        }
                    }).addSuccessListener(new AsyncTask.PromiseCallback() {
                        public void handleResult(final ClearTask.Result result) {
                            // The list is reloaded before the result dialog appears.
                            HomeActivity.this.contentFragment.reloadWithFlags(262);
                            FileDialogs.buildResultDialog(HomeActivity.this, result, new CommonDialog.DialogClickListener() {
                                public void onClick(CommonDialog alertDialogFragment, int i) {
                                    deferredPromise.resolve(result);
                                }
                            });
                        }

                        @Override
                        public void onPromise(Object result) {
                            handleResult((ClearTask.Result) result);
                        }
                    });
                    return;
                }
                deferredPromise.cancel();
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                deferredPromise.cancel();
            }
        });
        return new TaskPromise(deferredPromise);
    }

    /**
     * Falls back to the pager's page 0 when the field is unset; it may still return null if that
     * page is not a WorkspaceFragment.
     */
    public WorkspaceFragment getContentFragment() {
        if (this.contentFragment == null) {
            Fragment fragment = getFragment(0);
            if (fragment instanceof WorkspaceFragment) {
                this.contentFragment = (WorkspaceFragment) fragment;
            }
        }
        return this.contentFragment;
    }

    /**
     * The fragment's list arrives here through onLoaded. Only the event is used: the subject menu,
     * when present, is reloaded; the items themselves are ignored.
     */
    public void onItemsLoaded(List list) {
        notifyListener();
    }

    public void notifyListener() {
        SubjectMenuState subjectMenuState = this.subjectMenuState;
        if (subjectMenuState != null) {
            subjectMenuState.reloadSubjectMenu();
        }
    }

    @Override
    public void onInternalLink(String path) {
        // "projectPage", "#refresh" and "#select" are matched without regard to case. Any path
        // with the "settings" scheme goes whole to SettingActivity, and other paths are ignored.
        if ("projectPage".equalsIgnoreCase(path)) {
            pickProject();
        } else if ("#refresh".equalsIgnoreCase(path)) {
            // With storage access, the list reloads at once. Without it, a storage-access dialog
            // is shown and the reload runs when the dialog completes with a URI.
            if (PermissionUtils.canAccessStorageStrict(this) || QcmMaker.getAppStorage().hasStorageAccess()) {
                this.contentFragment.reloadWithFlags(86);
            } else {
                bindDialogListeners(FileDialogs.buildStorageAccessDialog(this, new CompletionCallback<Uri>() {
                    public void onComplete(Uri uri) {
                        HomeActivity.this.contentFragment.reloadWithFlags(86);
                    }
                }));
            }
        } else if ("#select".equalsIgnoreCase(path)) {
            // The picker opens at the primary external storage root. When the workspace is not on
            // primary storage, it opens at WorkspaceStorage's default URI instead.
            Uri buildDocumentUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
            if (!QcmMaker.getAppStorage().isPrimaryStorage()) {
                buildDocumentUri = WorkspaceStorage.getDefaultUri();
            }
            bindDialogListeners(Dialogs.pickFile(this, new CompletionCallback<ButtonSpec>() {
                public void onComplete(ButtonSpec buttonSpec) {
                    HomeActivity.this.contentFragment.reloadWithFlags(86);
                }
            }, buildDocumentUri));
        } else if ("settings".equals(Uri.parse(path).getScheme())) {
            SettingActivity.startWithRoute(this, path);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hidden because the pager has only one page.
        this.tabLayout.setVisibility(View.GONE);
        FloatingActionButton floatingActionButton = this.fab;
        if (floatingActionButton != null) {
            floatingActionButton.show();
            // Long-press vibrates for 45 ms and opens the new-project dialog when storage is
            // ready. Otherwise, on Android R and later it shows message dialog 123, and on older
            // versions it requests all-files access with request code 123.
            this.fab.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    ViewUtils.vibrate(HomeActivity.this, 45L);
                    if (PermissionUtils.checkStorageReady(HomeActivity.this)) {
                        HomeActivity.this.pickProject();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        FileDialogs.buildMessageDialogById(HomeActivity.this, 123);
                    } else {
                        PermissionUtils.requestAllFilesAccess(HomeActivity.this, 123);
                    }
                    return true;
                }
            });
            this.fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    WorkspaceMenuBottomSheetDialog.show(HomeActivity.this, new WorkspaceMenuBottomSheetDialog.IndexMenuListener() {
                        public boolean onIndexMenuClicked(DialogInterface dialog, int item, Task2 pendingResult) {
                            // Only item 2 gets extra handling: the list refreshes once its pending
                            // result succeeds. Every path returns false.
                            if (item != 2) {
                                return false;
                            }
                            pendingResult.whenSucceeded(new Task2.TaskHost() {
                                public void onPromise(Object result) {
                                    HomeActivity.this.contentFragment.refresh();
                                }
                            });
                            return false;
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(EntityRef.menu_home, menu);
        // Expanding search hides the more, filter and clear items. Collapsing shows more and
        // filter again, and shows clear only when ProjectMigrator counts at least one project.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(ResIdsBlockF.action_search), new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                menu.findItem(ResIdsBlockF.action_more).setVisible(false);
                menu.findItem(ResIdsBlockF.action_filter).setVisible(false);
                menu.findItem(ResIdsBlockF.action_clear).setVisible(false);
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                boolean hasProjects = ProjectMigrator.getInstance().countProjects() > 0;
                menu.findItem(ResIdsBlockF.action_more).setVisible(true);
                menu.findItem(ResIdsBlockF.action_filter).setVisible(true);
                menu.findItem(ResIdsBlockF.action_clear).setVisible(hasProjects);
                return true;
            }
        });
        // Filter starts hidden, although collapsing search makes it visible.
        menu.findItem(ResIdsBlockF.action_filter).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallbackFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.removeListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a null intent or the onboarding and finish actions reach super; any other new
        // intent is dropped.
        if (intent == null || "action_play_onboarding".equals(intent.getAction()) || "action_finish".equals(intent.getAction())) {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The clear dialog's returned promise is not kept, and the item is still passed on to
        // super.
        if (menuItem.getItemId() == ResIdsBlockF.action_clear) {
            showClearDialog();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageSelected(int i) {
        super.onPageSelected(i);
        this.fab.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The clear item shows only when the network client's count is above 0. On every prepare,
        // a circular count badge (0.55 size, bottom-end) is attached and set to that count.
        MenuItem clearItem = menu.findItem(ResIdsBlockF.action_clear);
        if (clearItem != null) {
            int count = QcmMaker.getNetworkClient().getCount();
            boolean hasItems = count > 0;
            clearItem.setVisible(hasItems);
            if (hasItems) {
                CountBadge countBadge = (CountBadge) BadgeHelper.attachToMenuItem(clearItem, new CountBadge.Factory(BadgeShape.circle(0.55f, Gravity.END | Gravity.BOTTOM), getResources().getColor(ResIdsBlockC.badge_background), getResources().getColor(ResIdsBlockC.badge_text)));
                countBadge.setCount(count);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onLoaded(Object items) {
        onItemsLoaded((List) items);
    }

    /** The dialog that creates a new quiz in the workspace (the welcome onboarding shows it). */
    public CommonDialog createDialog() {
        // Returns pickProject's dialog, the same one the fab long-press and the "projectPage" link
        // open.
        return pickProject();
    }
}
