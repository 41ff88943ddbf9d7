/*
 * Runs the questionnaire editor screen: a ViewPager shows one QcmEditorFragment per question plus
 * trailing blank pages, and a drawer dashboard lists the questions. Loading goes through
 * QuestionnaireLoadTask, which gets the questionnaire from saved state, the shared static
 * editingFile or the intent and fills the pager adapter. Unsaved changes are found by comparing a
 * signature of the current questions with editingSignature. Saves and commits run as Task2
 * promises shown with snackbar or dialog progress, and resource URIs to delete or append collect
 * in two lists that survive recreation. onPageSelected pulls the pager back toward an incomplete
 * page that was just left, and snapshots are taken on page changes and on pause.
 */
package com.android.qmaker.creator.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;

import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DateFormatter;
import app.cache.EntryMediaDataSource;
import app.cache.FileLoader;
import app.cache.ImmediatePromise;
import app.cache.PromiseDialogHelper;

import app.dialogs2.QcmImportDialog;
import app.editor.QuestionnaireOpener;
import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;
import app.promise.DialogHost;
import app.promise.FragmentPager;
import app.promise.PropositionList;
import app.promise.Task2;
import app.qcm.editor.QcmEditorFragment;
import app.qcm.util.MediaUtils;
import app.qcm.util.QcmSearchList;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.RawResIds;
import app.res.StringResIds;

import com.android.qmaker.core.app.editor.Snapshots;
import com.quasatro.core.entities.Author;
import com.android.qmaker.core.app.editor.model.TestRunner;
import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.quasatro.creator.pages.EditorDashBoard;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.MockUps;
import com.quasatro.core.utils.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.DeviceUtils;
import toolkit.ErrorDialogs;
import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

import async.AsyncTask;
import async.ObjectCache;

import jobs.CallableTask;

import base.BaseActivity;

import adapters.QuestionnairePagerAdapter;

import paging.Actions;

import editing.EditorHost;

import storage.CommitHelper;
import storage.SaveHelper;

import progress.DialogProgress;
import progress.NoProgressFactory;
import progress.SnackbarProgress;

import app.widget.ConfirmDialog;
import popups.SearchBinder;

import functional.ValueSupplier;

import memory.MemoryTrimmer;

import app.events.Analytics;

public class EditorActivity extends BaseActivity implements EditorDashBoard.AdapterListener, ViewPager.OnPageChangeListener, EditorHost, QcmProvider, AudioPlayerFactory, View.OnClickListener, FragmentPager {
    /**
     * Saved-state key for resourcesToDelete; onSaveInstanceState writes it and loadQuestionnaire
     * reads it back.
     */
    public static String globalResourceToDeleteKey = "globalResourceToDelete";
    /**
     * Saved-state key for resourcesToAppend, written and read the same way as the delete key.
     */
    public static String globalResourceToAppendKey = "globalResourceToAppend";
    /**
     * Static, so it outlives one activity instance: after recreation loadQuestionnaire reuses it
     * when its URI equals the intent data and its questionnaire is already fetched. onDestroy
     * clears it only when the activity is finishing; loadQuestionnaireFromIntent and
     * setEditingFile replace it.
     */
    static QcmFile editingFile;
    /**
     * Upper bound on questionnaire.toString().length() for parcelling the questionnaire into the
     * saved-state bundle; at 150000 characters or more it is left out, and on recreation the
     * questions come from editingFile or the intent instead.
     */
    final int maxQuestionnaireLength = 150000;
    /**
     * Listeners registered while pager is still null; onPostCreate attaches them and clears the
     * list.
     */
    final List pendingPageListeners = new ArrayList<>();
    /**
     * Asked to add items on every onPrepareOptionsMenu; this queue's iterator tolerates additions
     * and removals made while that loop runs.
     */
    final ConcurrentLinkedQueue menuContributors = new ConcurrentLinkedQueue<>();
    /**
     * URIs of resources to remove from the file on save, passed to QuestionnaireOpener.save;
     * removed questions add theirs once their undo snackbar closes. Both resource lists are
     * ArrayLists, which onSaveInstanceState relies on when it casts them.
     */
    final List resourcesToDelete = new ArrayList<>();
    /**
     * Filled through the add methods of the list returned by getAppendedResources.
     */
    final List resourcesToAppend = new ArrayList<>();
    /**
     * Merged from a restored snapshot or from the saved-state bundle, and written back to the
     * bundle when not empty.
     */
    final com.quasatro.core.utils.Bundle editorMetadata = new com.quasatro.core.utils.Bundle();
    ViewPager pager;
    Actions scrollHelper;
    QuestionnairePagerAdapter pagerAdapter;
    EditorDashBoard dashBoard;
    FloatingActionButton fab;
    /**
     * next() posts this 500 ms after appending a blank page, removing any pending copy first so
     * quick repeated taps leave one scroll pending.
     */
    private Runnable deferredNextAction = new Runnable() {
        @Override
        public void run() {
            EditorActivity.this.scrollHelper.scrollNext();
        }
    };
    private Menu optionsMenu;
    /**
     * Update timestamp of the last saved state, passed to the commit request; 0 until something
     * sets it, -1 when restored from a bundle without a stored value.
     */
    private long editingSavedChangeTime = 0;
    Questionnaire questionnaire;
    TextView pageCounter;
    Bundle savedState;
    boolean activityResultReceived = false;
    /**
     * False while a save is not committed; createSaveRequest then passes a null signature when
     * cancel is allowed, and onPause starts a commit if a save is also pending.
     */
    boolean lastSaveCommitted = true;
    /**
     * Initialised true; saveForAction ORs it into allowCancel, so while it stays true every
     * action's save is made with allowCancel true.
     */
    boolean alwaysSaveChanges = true;
    boolean pendingSave = false;
    /**
     * Negative until updatePageCounter records the counter's original text size, which it restores
     * after shrinking the text for counts of 1000 or more.
     */
    float defaultTextSize = -1;
    /**
     * Signature of the questions as first read from the file; passed together with
     * editingSignature to the commit request.
     */
    private String initialSignature;
    /**
     * Signature of the last saved questions; hasUnsavedChanges compares against it and
     * onChangesSaved replaces it after a save.
     */
    private String editingSignature;
    /**
     * Read lazily from the test_runner_list intent extra; stays null when the extra is missing.
     */
    List testRunners;
    /**
     * Cached by getSnapshotShooter after a successful registry lookup.
     */
    Snapshots.Shooter snapshotShooter;
    /**
     * Set at the end of onPageSelected to the page selected before the current one; -1 until two
     * selections happened.
     */
    int previousPageIndex = -1;
    Button nextButton;
    Button previousButton;
    /**
     * Number of onStart passes that ran the repositioning logic, kept across recreation; the jump
     * to the first empty trailing page only happens while it is 0.
     */
    int startCount = 0;
    /**
     * Page selected by the last completed onPageSelected; -1 before the first one, which
     * onPageSelected treats as "no previous page".
     */
    int currentPageIndex = -1;

    @Override
    public QcmEditorFragment getFragment(int position) {
        return pagerAdapter.getFragment(position);
    }

    /**
     * Builds a checkbox dialog whose key embeds the intent's data string, so its "do not show
     * again" state differs per opened URI. Dismissing it completes back navigation through
     * super.onBackPressed, bypassing this class's onBackPressed and its quit prompts.
     * onEditCancelled treats a null result as "no dialog" and goes back itself.
     */
    private CommonDialog createLongSaveDialog() {
        CommonDialog dialog = Dialogs.createCheckboxDialog(false, "long_saving_" + getIntent().getDataString(), this, DrawableResIds.ic_save, getString(StringResIds.title_saving), getString(StringResIds.message_long_exit_saving) + " " + getString(StringResIds.message_please_wait), getString(StringResIds.label_do_not_show_again), new String[]{getString(StringResIds.action_ok)}, null);
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCloseOnTouchOutside(true);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    dialog.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    EditorActivity.super.onBackPressed();
                }
            });
        }

        logSignal("editor.signal", "EditorActivity", "warning_check_took_too_long", dialog, getEditingFile());

        return dialog;
    }

    private QcmEditorFragment getPreviousPage() {
        return pagerAdapter.getFragment(pager.getCurrentItem() - 1);
    }

    /**
     * The dialog's result is handed to importResult, which inserts the imported questions after
     * the last completed page.
     */
    private void startImport() {
        QcmImportDialog.newInstance(this, result -> importResult((ImportResult) result));
    }

    /**
     * allowCancel selects the checkbox variant that can be suppressed per URI, otherwise a plain
     * message dialog. Either one is non-cancelable, closes on outside touch and dismisses itself
     * on a button press.
     */
    private CommonDialog createSaveProgressDialog(boolean allowCancel) {
        CommonDialog dialog;
        if (allowCancel) {
            dialog = Dialogs.createCheckboxDialog(false, "long_saving_" + getIntent().getDataString(), this, DrawableResIds.ic_save, getString(StringResIds.title_saving), getString(StringResIds.message_background_saving) + " " + getString(StringResIds.message_please_wait), getString(StringResIds.label_do_not_show_again), new String[]{getString(StringResIds.action_ok)}, null);
        } else {
            dialog = Dialogs.createMessageDialog(this, DrawableResIds.ic_save, getString(StringResIds.title_saving), getString(StringResIds.message_background_saving) + " " + getString(StringResIds.message_please_wait), new String[]{getString(StringResIds.action_ok)}, null);
        }

        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCloseOnTouchOutside(true);
            dialog.setAutoDismiss(true);
            final CommonDialog dialogFinal = dialog;
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    dialogFinal.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    dialogFinal.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
                }
            });
        }

        return dialog;
    }

    /**
     * Launches only the first runner's action and sets no data on the intent, unlike the submenu
     * items in onPrepareOptionsMenu, which attach the file URI. A toast reports a missing or empty
     * list or a first runner without an action.
     */
    private void startTestRunner() {
        List testRunners = getTestRunners();
        if (testRunners != null && testRunners.size() > 0) {
            TestRunner testRunner = (TestRunner) getTestRunners().get(0);
            if (testRunner != null && testRunner.action != null) {
                Intent testIntent = new Intent(testRunner.action);
                startActivity(testIntent);
                return;
            }
        }

        ToastUtils.makeToast(this, "No test runner found to run your quiz", Toast.LENGTH_LONG).show();
    }

    /**
     * True when the static editingFile has the same URI as this activity's intent data, so its
     * already opened questionnaire can be reused.
     */
    private boolean isEditingStaticFile() {
        Intent i = getIntent();
        if (editingFile != null && i != null) {
            return Objects.equals(editingFile.getUriString(), i.getDataString());
        }
        return false;
    }

    /**
     * Sets the counter text and the next/previous button labels. Example: 5 pages with an
     * incomplete last one, 4 questions, current index 3: pageCount drops from 5 to 4, itemCount is
     * 4, so Next reads Finish, Previous reads Previous and the counter shows 4/4. On the first
     * page Previous reads Quit.
     */
    final void updatePageCounter() {
        int currentItem = pager != null ? pager.getCurrentItem() : 0;
        int pageCount = pagerAdapter.getCount();

        // An incomplete trailing page is not counted
        if (pageCount - 1 >= 0 && !FileLoader.isComplete(getQcm(pageCount - 1))) {
            pageCount--;
        }
        int itemCount = currentItem + 1;

        // Caps the total at the question count; the display step below raises it back to the
        // current position when needed, so with a non-zero total the counter never shows a number
        // above its total.
        if (questionnaire != null && questionnaire.getQuestionCount() < pageCount) {
            pageCount = questionnaire.getQuestionCount();
        }

        if (pageCount <= itemCount) {
            nextButton.setText(StringResIds.action_finish);
        } else {
            nextButton.setText(StringResIds.action_next);
        }

        if (itemCount <= 1) {
            previousButton.setText(StringResIds.action_quit);
        } else {
            previousButton.setText(StringResIds.action_previous);
        }

        String txt;
        if (pageCount > 0) {
            if (pageCount < itemCount) pageCount = itemCount;
            txt = (1 + currentItem) + "/" + pageCount;
        } else {
            // No counted page, e.g. a single incomplete page, shows dashes; Next then reads Finish
            // because 0 <= 1.
            txt = "---";
        }
        pageCounter.setText(txt);
        if (defaultTextSize < 0) defaultTextSize = pageCounter.getTextSize();
        // Totals of 1000 or more use the recorded default size minus 8 px; smaller totals restore
        // the default size.
        if (pageCount >= 1000)
            pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize - 8);
        else if (pageCounter.getTextSize() != defaultTextSize && defaultTextSize > 0)
            pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
    }

    final boolean hasSavedState() {
        return savedState != null;
    }

    /**
     * Returns a promise of the questionnaire to edit. Without saved state it resolves at once with
     * an already loaded questionnaire or else reads it from the intent. With saved state it first
     * restores both signatures, the save time, the commit flag, the resource lists and the
     * metadata, then reuses the static editingFile's questionnaire when that file matches the
     * intent and is fetched, and reads from the intent in the other cases.
     */
    final Task2 loadQuestionnaire() {
        // Wrapped in a supplier so the intent load task is only created on the branches that use
        // it.
        final ValueSupplier intentDataPromiseGetter = () -> createIntentLoadTask();
        if (!hasSavedState()) {
            Log.d("EditorActivity", "fetch_questionnaire from DEFAULT :" + questionnaire);
            if (questionnaire != null) return ImmediatePromise.resolved(questionnaire);
            else {
                return (Task2) intentDataPromiseGetter.get();
            }
        } else {
            // Without stored values editingSignature falls back to the current questionnaire's
            // last signature, and initialSignature falls back to editingSignature.
            editingSignature = savedState.getString("editingSignature", questionnaire != null ? questionnaire.getLastComputedSignature() : null);
            editingSavedChangeTime = savedState.getLong("editingSavedChangeTime", -1);

            initialSignature = savedState.getString("initialSignature", editingSignature);

            lastSaveCommitted = savedState.getBoolean("isLastSavedChangeCommitted", true);

            // The fields are final, so restored entries are appended to the existing lists rather
            // than swapped in.
            if (savedState.containsKey(globalResourceToAppendKey)) {
                List rs = savedState.getStringArrayList(globalResourceToAppendKey);
                if (rs != null && !rs.isEmpty()) resourcesToAppend.addAll(rs);
            }

            if (savedState.containsKey(globalResourceToDeleteKey)) {
                List rs = savedState.getStringArrayList(globalResourceToDeleteKey);
                if (rs != null && !rs.isEmpty()) resourcesToDelete.addAll(rs);
            }

            if (savedState.containsKey("editor_metadata")) {
                Bundle m = savedState.getBundle("editor_metadata");
                if (m != null && !m.isEmpty()) {
                    // Converts the platform Bundle back into a map that the core Bundle can take.
                    AbstractMap map = DateFormatter.toMap(m);
                    if (map != null && !map.isEmpty()) {
                        this.editorMetadata.putAll(map);
                    }
                }
            }

            if (isEditingStaticFile()) {
                Log.d("EditorActivity", "fetch_questionnaire from STATIC : count=" + (questionnaire != null ? questionnaire.getQuestionCount() : "NULL"));
                if (editingFile.isQuestionnaireFetched()) {
                    questionnaire = editingFile.getQuestionnaire();
                    return ImmediatePromise.resolved(questionnaire);
                } else {
                    return (Task2) intentDataPromiseGetter.get();
                }
            } else {
                return (Task2) intentDataPromiseGetter.get();
            }
        }
    }

    /**
     * Wraps QuestionnaireLoadTask, which calls loadQuestionnaire and applies the result to the
     * pager.
     */
    private Task2 createLoadTask() {
        return BackgroundTask.from(new QuestionnaireLoadTask(this));
    }

    /**
     * Used by navigatePrevious: deletes the current page and scrolls back one.
     */
    private void removeCurrentPage() {
        pagerAdapter.deletePage(pager.getCurrentItem());
        scrollHelper.scrollPrevious();
        Snackbar.make(fab, getString(StringResIds.message_page_removed), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Used by navigateNext: deletes the page after the current one and scrolls forward.
     */
    private void removeNextPage() {
        pagerAdapter.deletePage(pager.getCurrentItem() + 1);
        scrollHelper.scrollNext();
        Snackbar.make(fab, getString(StringResIds.message_page_removed), Snackbar.LENGTH_SHORT).show();
    }

    private boolean isOnLastPage() {
        return pager.getCurrentItem() == pagerAdapter.getCount() - 1;
    }

    /**
     * Completeness of page p: false past the question list; without a live fragment the stored
     * question is checked; the last page uses the fragment's isCompleted, earlier pages its
     * validate().
     */
    private boolean isPageCompleted(int p) {
        QcmEditorFragment f = pagerAdapter.getFragment(p);
        if (p >= questionnaire.getQuestionCount()) return false;
        else if (f == null) return FileLoader.isComplete(questionnaire.getQcm(p));
        else if (p >= pagerAdapter.getCount() - 1) return f.isCompleted();
        else return f.validate();
    }

    private void onSaveResult(boolean allowCancel, SaveHelper.SaveResult success) {
        this.lastSaveCommitted = allowCancel;
    }

    /**
     * Builds the save task under the cache key editor_changes_saving:<source URI>;
     * saveChangesSafely looks a running save up under the same key, so the two formats must match.
     * Save-as destination and saving strategy come from optional intent extras. A CacheException
     * becomes an IllegalStateException, which saveWithProgress, saveChangesSafely and onSaveError
     * each treat as busy.
     */
    private Task2 createSaveRequest(boolean allowCancel) {
        try {
            String sig = editingSignature;
            String destUri = getIntent().getStringExtra("save_as_destination_uri");
            String savingStrategy = getIntent().getStringExtra("saving_strategy_name");
            // An uncommitted last save with cancel allowed passes null instead of
            // editingSignature.
            if (!lastSaveCommitted && allowCancel) sig = null;
            BackgroundTask request = new BackgroundTask(QuestionnaireOpener.save(this,
                    this, questionnaire, sig, "editor_changes_saving:" + getSourceUri(), false, destUri, savingStrategy, lastSaveCommitted, resourcesToDelete));
            request.onSuccess(result -> onSaveResult(allowCancel, (SaveHelper.SaveResult) result));

            return request;

        } catch (ObjectCache.CacheException e) {
            throw new IllegalStateException("A request is already running", e);
        }
    }

    /**
     * Inserts imported questions after the last completed page, or into the current page when that
     * page is empty. Example: 4 pages where pages 0-2 are completed and page 3 is an empty blank:
     * the start index is 3, the blank page is dropped, and with content on the current page the
     * imports are inserted from index 3. Each inserted question then gets a ResourceState at
     * consecutive indexes from the start index.
     */
    private void insertQcmsAfterCurrent(List qcms) {
        int startPageIndex = 1 + findLastEnabledPage();
        boolean notifyChange = false;
        boolean lastPageDropped;
        QcmEditorFragment lastPage = pagerAdapter.getFragment(pagerAdapter.getCount() - 1);
        // A trailing empty page is dropped before inserting
        if (lastPage != null && !lastPage.hasContent()) {
            pagerAdapter.dropPage(pager, pagerAdapter.getCount() - 1, false);
            lastPageDropped = true;
        } else {
            lastPageDropped = false;
        }

        QcmEditorFragment current = getCurrentPage();

        if (current != null) {
            if (current.hasContent()) {
                pagerAdapter.insertPages(pager, startPageIndex, qcms);
            } else {
                // The empty current page takes the first question itself and the rest go after the
                // last completed page; resource states are then assigned starting at the current
                // position.
                current.loadQcm((Qcm) qcms.get(0), true);
                if (qcms.size() > 1) {
                    pagerAdapter.insertPages(pager, startPageIndex, qcms.subList(1, qcms.size()));
                }
                startPageIndex = getCurrentPosition();
                notifyChange = lastPageDropped;
            }
        } else {
            notifyChange = lastPageDropped;
        }
        int i = startPageIndex;
        if (i >= 0 && !qcms.isEmpty()) {
            for (Object q : qcms) {
                pagerAdapter.setResourceState(i, QcmEditorFragment.ResourceState.of((Qcm) q));
                i++;
            }
        }

        // Only reached as true on the paths that did not insert every question through
        // insertPages, and only when the blank page was dropped.
        if (notifyChange) pagerAdapter.notifyDataSetChanged();

        updatePageCounter();
    }

    /**
     * Runs the deferred insertion whatever the outcome of the resource import; the result is
     * ignored.
     */
    private static void runDeferred(Runnable deferred, Task2.TaskResult taskResult) {
        deferred.run();
    }

    /**
     * Scroll-end callback from removeCurrentQcm: removes page tp once the scroll stops, ignoring
     * the scroll values.
     */
    private void onPagerScroll(int tp, ViewPager pager, int edge, int position, int offset) {
        setCurrentPage(tp);
    }

    /**
     * Reads the questionnaire through loadQuestionnaireFromIntent as a task.
     */
    private Task2 createIntentLoadTask() {
        return BackgroundTask.from(new QuestionnaireFromIntentGetter(this));
    }

    private void showLoadError(Throwable e) {
        e.printStackTrace();
        ErrorDialogs.showError(this, StringResIds.title_error, StringResIds.message_loading_failed, StringResIds.action_dismiss);
    }

    /**
     * Cancel handler of the initial load when there is no saved state: toasts and closes the
     * editor.
     */
    private void finishWithMessage(Void dis) {
        ToastUtils.makeToastFromResource(this, StringResIds.message_edition_cancelled, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onSaveDismissed(DialogInterface dialog) {
        ToastUtils.makeToastFromResource(this, StringResIds.message_edition_cancelled, Toast.LENGTH_SHORT).show();
        if (!hasSavedState()) finish();
    }

    /**
     * Success handler of the exit commit, acting only when the edit_cancellation analytics
     * dispatch returns true. patched.second is a Boolean: false goes straight back, true builds
     * the long-save dialog whose dismissal goes back, and if no dialog could be built it goes back
     * at once.
     */
    private void onEditCancelled(Pair patched) {
        if (Analytics.getInstance().dispatch("edit_cancellation", this, Boolean.FALSE, patched.second)) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_no_change, Toast.LENGTH_SHORT).show();
            if (!((Boolean) patched.second)) super.onBackPressed();
            else {
                if (createLongSaveDialog() == null) {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * A CommitFailure from the exit commit opens the quit dialog with the save-and-quit choice.
     */
    private void onSaveRequestFailure(Throwable e) {
        if (e instanceof CommitHelper.CommitFailure)
            showCancelDialog(true);
    }

    /**
     * Commit of the edit session with both signatures and the save time. A CacheException is
     * reported as commit_editor_busy and rethrown as ConcurrentModificationException, which
     * onCommitError shows as busy.
     */
    private Task2 createCommitRequest(boolean allowCancel) {
        try {
            return new BackgroundTask(QuestionnaireOpener.commit(getEditingFile(), initialSignature, editingSignature, editingSavedChangeTime, "pid_edition_commit_changes", false, allowCancel));
        } catch (ObjectCache.CacheException e) {
            Analytics.getInstance().dispatch("edit_warning", "commit_editor_busy", e);
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Marks the last save committed and then discards the snapshot session through commitEditor.
     */
    private void onCommitDone(Pair paired) {
        lastSaveCommitted = true;
        commitEditor();
    }

    /**
     * A CommitFailure gets no toast here; confirmExit's error handler opens the quit dialog for it
     * instead.
     */
    private void onCommitError(Throwable e) {
        if (e instanceof ConcurrentModificationException) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_busy, Toast.LENGTH_SHORT).show();
        } else if (!(e instanceof CommitHelper.CommitFailure)) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * allowCancel is true for CANCEL and PLAY, and for every action while alwaysSaveChanges holds.
     */
    private Task2 saveForAction(SaveAction action) {
        return createSaveRequest(alwaysSaveChanges || (Objects.equals(action, SaveAction.CANCEL) || Objects.equals(action, SaveAction.PLAY)));
    }

    /**
     * Timeout callback of the save progress; it only records a signal.
     */
    private void checkSaveTimeout() {
        logSignal("editor.signal", "EditorActivity", "warning_check_took_too_long", getEditingFile());
    }

    private void onTestDialogResult(CommonDialog dialog, int which) {
        startTestRunner();
    }

    /**
     * result.first is the SaveResult, result.second a Boolean used for PLAY. A returned signature
     * equal to editingSignature picks the "no change" message. CANCEL only toasts, since the quit
     * dialog finishes the activity after it; other actions adopt the new signature and file update
     * time and append a blank page when the user is on a completed last page.
     */
    private void onChangesSaved(SaveAction action, Pair result) {
        SaveHelper.SaveResult saveResult = (SaveHelper.SaveResult) result.first;
        String sucessMessage;
        String sig = saveResult.getSignature();
        if (Objects.equals(sig, this.editingSignature)) {
            sucessMessage = getString(StringResIds.message_no_change);
        } else sucessMessage = getString(StringResIds.message_saved);

        if (action == SaveAction.CANCEL) {
            ToastUtils.makeToast(this, sucessMessage, Toast.LENGTH_SHORT).show();
        } else {
            editingSignature = sig;
            editingSavedChangeTime = getEditingFile().getLastUpdatedTime();

            int lastPage = pagerAdapter.getCount() - 1;
            // The bound check keeps getQcm from indexing past the question list, e.g. when the
            // last page is already a blank one.
            if (lastPage < questionnaire.getQuestionCount() && FileLoader.isComplete(questionnaire.getQcm(lastPage)))
                if (isOnLastPage()) {
                    pagerAdapter.addBlankPage();
                }

            Snackbar.make(fab, sucessMessage, Snackbar.LENGTH_SHORT).show();
        }

        // PLAY: when result.second is true a progress dialog is shown whose button starts the test
        // runner; otherwise, or when no dialog could be built, the runner starts at once.
        if (action == SaveAction.PLAY) {
            if ((Boolean) result.second) {
                CommonDialog dialog = createSaveProgressDialog(true);
                if (dialog != null) {
                    dialog.setOnButtonClickListener((progressDialog, which) -> onTestDialogResult(progressDialog, which));
                } else startTestRunner();
            } else startTestRunner();
        }
    }

    /**
     * Adds each URI at most once; null or empty input changes nothing.
     */
    private void addResourcesToDelete(List resources) {
        if (resources != null && !resources.isEmpty()) {
            for (Object r : resources) {
                if (!resourcesToDelete.contains(r)) {
                    resourcesToDelete.add((String) r);
                }
            }
        }
    }

    /**
     * Maps save errors to feedback and ignores them while finishing: SaveFailure gets a warning
     * dialog, an IllegalStateException caused by CacheException a busy toast, and anything else a
     * dialog showing the exception message.
     */
    private void onSaveError(Throwable e) {
        e.printStackTrace();
        if (isFinishing()) return;
        if (e instanceof SaveHelper.SaveFailure) {
            logSignal("editor.signal", "EditorActivity", "warning_saving_error", getEditingFile());
            ErrorDialogs.showWarning(this, StringResIds.title_saving_error, StringResIds.message_saving_error, StringResIds.action_dismiss);
        } else if (e instanceof IllegalStateException && e.getCause() instanceof ObjectCache.CacheException)
            ToastUtils.makeToastFromResource(this, StringResIds.message_busy, Toast.LENGTH_SHORT).show();
        else {
            logSignal("editor.signal", "EditorActivity", "warning_saving_exception", getEditingFile(), this, e);
            String r = getString(StringResIds.message_saving_exception) + "\n\n" + getString(StringResIds.label_details) + ":\n" + e.getMessage();
            ErrorDialogs.showMessage(this, getString(StringResIds.title_unexpected_error), r, getString(StringResIds.action_dismiss));
        }
    }

    /**
     * Opens the intent's URI for editing and returns its questionnaire, setting the static
     * editingFile, both signatures and the save time from what the file holds. With no intent data
     * a mock questionnaire is returned and none of these fields is set. QException from the file
     * calls propagates to the task.
     */
    final Questionnaire loadQuestionnaireFromIntent() throws QException {
        Intent intent = getIntent();
        if (intent.getData() == null)
            return MockUps.questionnaire();

        Author author = null;
        boolean restoreChanges = false;
        if (getIntent().hasExtra("editor_author")) {
            // An unreadable author extra is logged and editing continues without an author.
            try {
                author = (Author) getIntent().getParcelableExtra("editor_author");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        String uri = intent.getDataString();
        Bundle b = getIntent().getExtras();
        String userPwd = null;
        String ownerPwd = null;
        editingFile = Quasatro.edit(uri, author);

        if (b != null) {
            userPwd = b.getString("userPassword");
            ownerPwd = b.getString("ownerPassword");
            restoreChanges = b.getBoolean("restore_from_snapshot_if_exists");
        }

        // Each password is used only when non-empty; the user password only opens an encryption
        // protection that is present and still closed.
        if (!StringUtils.isEmpty(ownerPwd)) {
            editingFile.requestPermission(63, ownerPwd);
        }
        if (!StringUtils.isEmpty(userPwd)) {
            if (editingFile.isEncryptionProtected() && !editingFile.isEncryptionProtectionOpened()) {
                editingFile.openEncryptionProtection(userPwd);
            }
        }

        boolean restored = false;
        // Signatures and save time are taken before a snapshot or saved state replaces the
        // questions, so restored content counts as unsaved against editingSignature.
        initialSignature = editingSignature = (questionnaire = editingFile.getQuestionnaire()).getLastComputedSignature();
        editingSavedChangeTime = questionnaire.getUpdatedAtTimeStamp();
        // A snapshot requested through restore_from_snapshot_if_exists replaces the questions only
        // when it holds at least one question; restored then keeps the saved-state copy from
        // overriding it.
        if (restoreChanges) {
            Snapshots.Shooter shooter = getSnapshotShooter();
            if (shooter != null) {
                final Snapshots.Snapshot snapshot = shooter.restore(this);
                if (snapshot != null) {
                    int count = snapshot.getQcmCount();
                    if (count > 0) {
                        List qcms = snapshot.getQcms();
                        // A trailing blank question is not restored
                        if (((Qcm) qcms.get(count - 1)).isBlank()) qcms.remove(count - 1);
                        questionnaire.setQcms(snapshot.getQcms());
                        AbstractMap metadata = snapshot.getMetadata();
                        if (metadata != null && !metadata.isEmpty()) {
                            editorMetadata.putAll(metadata);
                        }
                        restored = true;
                    }
                }
            }
        }

        // The questionnaire parcelled by onSaveInstanceState wins over the file's content when no
        // snapshot was restored, and is set on editingFile too so both refer to the same object.
        if (hasSavedState() && !restored && savedState.containsKey("questionnaire")) {
            Questionnaire unserialised = (Questionnaire) savedState.getParcelable("questionnaire");
            if (unserialised != null) {
                questionnaire = unserialised;
                editingFile.setQuestionnaire(unserialised);
            }
        }
        return questionnaire;
    }

    /**
     * Menu action: when the current page validates and the previous page exists and is empty it
     * scrolls there; in the other valid cases the current page is deleted and the pager scrolls
     * back.
     */
    private void navigatePrevious() {
        if (getCurrentPage().validate()) {
            QcmEditorFragment previous = getPreviousPage();
            if (previous != null && !previous.hasContent()) {
                scrollHelper.scrollPrevious();
            } else removeCurrentPage();
        } else showNoPageMessage();
    }

    /**
     * Removes the current question behind a 7-second undo snackbar and returns the fragment
     * involved, or null when the current page lies past the question list. With a single page, or
     * on page 0 followed by an empty page, the page is reset in place and a copy of its question
     * kept; on one of the last two pages removal waits for the scroll to end; elsewhere the page
     * is removed at once. Undo restores the page, or resets it from the copy, and returns to the
     * same index.
     */
    private QcmEditorFragment removeCurrentQcm() {
        final QcmEditorFragment needCleanUp;
        final Qcm qcm;
        final boolean partialCleanUp;
        int currentPage = pager.getCurrentItem();
        if (questionnaire == null || currentPage >= questionnaire.getQuestionCount()) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_error, Toast.LENGTH_LONG).show();
            return null;
        }
        if (pagerAdapter.getCount() <= 1) {
            partialCleanUp = false;
            needCleanUp = pagerAdapter.getFragment(0);
            // The copy is taken before reset so undo has the original content to put back into the
            // page.
            qcm = Qcm.copy(questionnaire.getQcm(0));
            if (needCleanUp != null) needCleanUp.reset();
        } else {
            needCleanUp = pagerAdapter.getFragment(currentPage);
            if (currentPage >= pagerAdapter.getCount() - 2) {
                partialCleanUp = true;
                qcm = questionnaire.getQcm(currentPage);
                // Removal is deferred to the end of the current scroll through onPagerScroll.
                this.scrollHelper.doOnScrollEnd((scrolledPager, edge, position, offset) -> onPagerScroll(currentPage, scrolledPager, edge, position, offset));
            } else {
                if (currentPage == 0) {
                    QcmEditorFragment next = pagerAdapter.getFragment(currentPage + 1);
                    if (next != null && !next.hasContent()) {
                        partialCleanUp = false;
                        qcm = Qcm.copy(questionnaire.getQcm(0));
                        pagerAdapter.getFragment(0).reset();
                    } else {
                        qcm = questionnaire.getQcm(currentPage);
                        setCurrentPage(currentPage);
                        partialCleanUp = true;
                    }
                } else {
                    qcm = questionnaire.getQcm(currentPage);
                    setCurrentPage(currentPage);
                    partialCleanUp = true;
                }
            }
        }

        Snackbar snackbar =
                Snackbar.make(nextButton, getString(StringResIds.message_question_removed), 7000)
                        .setAction(getString(StringResIds.action_undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (partialCleanUp) pagerAdapter.restorePage(currentPage, needCleanUp, qcm);
                                else {
                                    pagerAdapter.resetPage(needCleanUp, qcm);
                                    pagerAdapter.notifyDataSetChanged();
                                }
                                pager.setCurrentItem(currentPage, true);
                                dashBoard.refresh();

                                updatePageCounter();
                            }
                        }).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar bar, int event) {
                        // Resources of the removed question are queued for deletion only when the
                        // snackbar goes away by timeout, swipe or a newer snackbar; pressing undo
                        // dismisses it with the action event and keeps them. A toast confirms the
                        // deletion except after a timeout.
                        if (event == DISMISS_EVENT_CONSECUTIVE || event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_SWIPE) {

                            EditorActivity.this.addResourcesToDelete(qcm.getResourceUris());
                            if (event != DISMISS_EVENT_TIMEOUT)
                                ToastUtils.makeToastFromResource(EditorActivity.this,
                                        StringResIds.message_question_deleted, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        snackbar.show();

        logSignal("qcm_page_removed", qcm, currentPage, needCleanUp, snackbar, this);

        updatePageCounter();

        return needCleanUp;
    }

    /**
     * Mirror of navigatePrevious toward the next page.
     */
    private void navigateNext() {
        if (getCurrentPage().validate()) {
            QcmEditorFragment next = getNextPage();
            if (next != null && !next.hasContent()) {
                scrollHelper.scrollNext();
            } else removeNextPage();
        } else showNoPageMessage();
    }

    /**
     * Sums resource counts over all pages, from the live fragment when there is one and from the
     * stored ResourceState otherwise.
     */
    private int countItems() {
        if (pagerAdapter == null) return 0;
        int a = 0;
        for (int l = 0; l < pagerAdapter.getCount(); l++) {
            QcmEditorFragment f = pagerAdapter.getFragment(l);
            if (f != null) a += f.countResources();
            else {
                QcmEditorFragment.ResourceState state = pagerAdapter.getResourceState(l);
                if (state != null) a += MediaUtils.countResources(state.getQcm(), getEditingFile());
            }

        }
        return a;
    }

    /**
     * Removes the page at index from the adapter and pager, refreshes the dashboard and returns
     * the removed fragment for undo.
     */
    private QcmEditorFragment setCurrentPage(int index) {
        QcmEditorFragment fragment = pagerAdapter.removePage(pager, index);
        dashBoard.refresh();
        return fragment;
    }

    private boolean logSignal(String signal, Object... args) {
        return Analytics.getInstance().dispatch(signal, args);
    }

    /**
     * The dismiss action only closes the snackbar.
     */
    private void showNoPageMessage() {
        Snackbar.make(fab, getString(StringResIds.message_complete_page_first), Snackbar.LENGTH_LONG).
                setAction(getString(StringResIds.action_dismiss), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }).show();
    }

    /**
     * Exit path without the unsaved-change check: commits the session with progress, then
     * onEditCancelled decides how to go back; a CommitFailure opens the quit dialog instead.
     */
    private Task2 confirmExit() {
        return createExitRequest().onSuccess(paired -> onEditCancelled((Pair) paired))
                .onError(thr -> onSaveRequestFailure((Throwable) thr));
    }

    private Task2 createExitRequest() {
        return createCommitWithProgress(false);
    }

    /**
     * Errors of the commit go through onCommitError, success through onCommitDone.
     */
    private Task2 createCommitWithProgress(boolean allowCancel) {
        return QuestionnaireOpener.showSnackbarPromise(this, new DialogProgress(), fab,
                1000, -1, () -> createCommitRequest(allowCancel),
                getString(StringResIds.title_committing),
                getString(StringResIds.message_committing), null)
                .onSuccess(paired -> onCommitDone((Pair) paired))
                .onError(error -> onCommitError((Throwable) error));
    }

    /**
     * Indices of questions that FileLoader.isComplete rejects, in list order.
     */
    private List findUnansweredIndices() {
        List idx = new ArrayList<>();
        int i = 0;
        for (Qcm q : questionnaire.getQcms()) {
            if (!FileLoader.isComplete(q))
                idx.add(i);
            i++;
        }

        return idx;
    }

    /**
     * PLAY saves behind a progress dialog, other actions behind a snackbar.
     */
    private Task2 saveWithAction(SaveAction action) {
        return saveWithProgress(action, action == SaveAction.PLAY);
    }

    /**
     * Starts a save and returns its task. The snackbar variant stays until dismissed and offers a
     * "more" action opening a progress dialog; closing that dialog while the save still runs puts
     * up another indefinite snackbar that is dismissed when the save completes. Failures thrown
     * here become a toast and a rejected promise, an IllegalStateException being shown as busy.
     */
    private Task2 saveWithProgress(SaveAction action, boolean dialog) {
        try {
            DialogHost progressHost;
            if (dialog) {
                progressHost = new DialogProgress();
            } else {
                Snackbar snackbar = Snackbar.make(fab, StringResIds.message_saving, Snackbar.LENGTH_INDEFINITE);

                final SnackbarProgress snackbarProgress = new SnackbarProgress(snackbar);
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                    private void dismissIfShown(Snackbar snackbar, Task2.TaskResult result) {
                        if (snackbar.isShown()) snackbar.dismiss();
                    }

                    private void onProgressDialogClosed(SnackbarProgress progressHost, CommonDialog progressDialog, int which) {
                        Task2 request = progressHost.getTask();
                        if (request != null && !request.isCompleted()) {
                            Snackbar snackbar = Snackbar.make(fab, StringResIds.title_saving_changes, Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                            request.onComplete(result -> dismissIfShown(snackbar, (Task2.TaskResult) result));
                        }
                    }

                    private void onDetailsClicked(SnackbarProgress progressHost, View v) {
                        createSaveProgressDialog(false).setOnButtonClickListener((progressDialog, which) -> onProgressDialogClosed(progressHost, progressDialog, which));
                    }

                    @Override
                    public void onShown(Snackbar shownSnackbar) {
                        addDetailsAction(shownSnackbar);
                    }

                    public void addDetailsAction(Snackbar shownSnackbar) {
                        shownSnackbar.setAction(StringResIds.action_more, v -> onDetailsClicked(snackbarProgress, v));
                    }
                });
                progressHost = snackbarProgress;
            }

            // Resources appended again are no longer to be deleted
            if (!resourcesToDelete.isEmpty()) {
                // getAppendedResources lists what live pages added; the loop stops early once
                // nothing is left to remove.
                List appendedResources = getAppendedResources();
                for (Object v : appendedResources) {
                    resourcesToDelete.remove(v);
                    if (resourcesToDelete.isEmpty()) break;
                }
            }

            Task2 request = QuestionnaireOpener.showSnackbarPromise(this, progressHost, fab, 1000, 0,
                    () -> saveForAction(action),
                    getString(StringResIds.title_saving_changes),
                    getString(StringResIds.message_saving),
                    () -> checkSaveTimeout())
                    .onSuccess(paired -> onChangesSaved(action, (Pair) paired))
                    .onError(thr -> onSaveError((Throwable) thr));
            logSignal("edit_saving", request, action == SaveAction.PLAY, this, progressHost);

            return request;
        } catch (IllegalStateException e) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_busy, Toast.LENGTH_SHORT).show();
            return ImmediatePromise.reject(e);
        } catch (Exception exc) {
            ToastUtils.makeToastFromResource(this, StringResIds.message_error, Toast.LENGTH_SHORT).show();
            return ImmediatePromise.reject(exc);
        }
    }

    /**
     * loadQuestionnaire reuses this file when its URI matches the intent data and its
     * questionnaire is fetched.
     */
    public static void setEditingFile(final QcmFile file) {
        EditorActivity.editingFile = file;
    }

    /**
     * Scans from the last page down to the highest index whose live fragment is completed,
     * skipping pages without a fragment; with none found it returns the current item. Example: 5
     * pages, fragments 2 and 4 absent, 3 incomplete, 1 completed: result 1.
     */
    private int findLastEnabledPage() {
        int i = pagerAdapter.getCount() - 1;
        for (; i >= 0; i--) {
            if (pagerAdapter.getFragment(i) != null) {
                if (pagerAdapter.getFragment(i).isCompleted()) break;
            }
        }
        if (i < 0) i = pager.getCurrentItem();
        return i;
    }

    private QcmEditorFragment getNextPage() {
        return pagerAdapter.getFragment(pager.getCurrentItem() + 1);
    }

    /**
     * Offers the save choice only when hasUnsavedChanges reports a difference.
     */
    private void confirmCancel() {
        final boolean longSave = hasUnsavedChanges();
        showCancelDialog(longSave);
    }

    /**
     * Shows the quit prompt with two choices, or three when longSave adds save-and-quit. The
     * callback maps dialog button codes: positive keeps the editor open with a "cancelled" toast,
     * negative discards the snapshot session and finishes once commitEditor completes, neutral
     * saves with the CANCEL action behind a progress dialog and finishes on success.
     */
    private void showCancelDialog(boolean longSave) {
        final String choices[] = !longSave ?
                new String[]{getString(StringResIds.action_cancel), getString(StringResIds.action_quit_editor)} :
                new String[]{
                        getString(StringResIds.action_cancel),
                        getString(StringResIds.action_quit_editor),
                        getString(StringResIds.action_save_and_quit)
                };

        String message = getString(longSave ? StringResIds.message_quit_unsaved_changes : StringResIds.message_quit);

        ConfirmDialog2 dialog = ConfirmDialog2.createDialog(
                this,
                DrawableResIds.ic_quit,
                getString(StringResIds.action_quit_editor),
                message,
                choices,
                new CompletionCallback() {

                    private Task2.TaskHost getFinishOnSuccessCallback() {
                        return new Task2.TaskHost() {
                            @Override
                            public void onPromise(Object result) {
                                EditorActivity.this.finish();
                            }
                        };
                    }

                    public void onChoice(Integer which) {
                        int index = which.intValue();
                        switch (index) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ToastUtils.makeToastFromResource(EditorActivity.this, StringResIds.message_edition_cancelled, Toast.LENGTH_SHORT).show();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                ToastUtils.makeToastFromResource(EditorActivity.this, StringResIds.message_changes_discarded, Toast.LENGTH_SHORT).show();
                                commitEditor().onComplete(getFinishOnSuccessCallback());
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                saveWithProgress(SaveAction.CANCEL, true).onSuccess(getFinishOnSuccessCallback());
                                break;
                        }
                    }

                    @Override
                    public void onComplete(Object object) {
                        onChoice((Integer) object);
                    }
                });

        logSignal("edit_cancellation", this, longSave, Boolean.FALSE, dialog);
    }

    /**
     * Null before onCreateOptionsMenu has run or when the menu has no such id.
     */
    public MenuItem getMenuItem(int id) {
        return optionsMenu != null ? optionsMenu.findItem(id) : null;
    }

    /**
     * Asks for a 1-based page number. Example: input 3 goes to index 2, inputs 1 and 0 both go to
     * index 0. An index at or past the page count is still passed to goToPage before the
     * out-of-range toast.
     */
    public void showPageJumpDialog() {
        Dialogs.createInputDialog(this,
                DrawableResIds.ic_go_to,
                getString(StringResIds.title_go_to_page),
                getString(StringResIds.message_page_number),
                null, getString(StringResIds.action_go),
                new CompletionCallback() {
                    public void onInput(String input) {
                        if (!StringUtils.isEmpty(input)) {
                            int n = IconUtils.parseInt(input) - 1;
                            EditorActivity.this.goToPage(n > 0 ? n : 0);
                            if (n >= EditorActivity.this.getPageCount()) {
                                ToastUtils.makeToastFromResource(EditorActivity.this, StringResIds.message_page_out_of_range, Toast.LENGTH_SHORT).show();
                            }
                        } else
                            ToastUtils.makeToastFromResource(EditorActivity.this, StringResIds.message_no_page_number, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Object result) {
                        onInput((String) result);
                    }
                }).setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public int getPreviousPageIndex() {
        return previousPageIndex;
    }

    /**
     * Prefers the editing file's URI over the intent data when they differ, falls back to the
     * intent data without a file, and is null when neither exists.
     */
    public String getSourceUri() {
        Intent intent = getIntent();
        String intentUri = null;
        if (intent != null) intentUri = intent.getDataString();
        QFile src = getEditingFile();
        if (src != null) {
            String editingUri = src.getUriString();
            if (!Objects.equals(editingUri, intentUri)) intentUri = editingUri;
        }

        return intentUri;
    }

    public List getTestRunners() {
        if (testRunners == null)
            testRunners = getIntent().getParcelableArrayListExtra("test_runner_list");
        return testRunners;
    }

    public Task2 saveChanges() {
        return saveChangesSafely(true, true);
    }

    /**
     * When the save cannot start because one is already registered, callbackRecover returns a task
     * wrapping that running request from the cache registry, found by the same key
     * createSaveRequest uses. Every other failure gives a rejected promise.
     */
    public Task2 saveChangesSafely(boolean allowCancel, boolean callbackRecover) {
        try {
            return createSaveRequest(allowCancel);
        } catch (Exception e) {
            if (callbackRecover && e instanceof IllegalStateException) {
                AsyncTask request = async.CacheFactory.getRegistry().get("editor_changes_saving:" + getSourceUri());
                if (request != null) {
                    return new BackgroundTask(request);
                }
            }
            return ImmediatePromise.reject(e);
        }
    }

    @Override
    public QcmFile getEditingFile() {
        return editingFile;
    }

    /**
     * Also unedited when reading the first question throws, e.g. when there is neither a question
     * nor a page.
     */
    public boolean isUnedited() {
        try {
            return !getFirstQcm().hasBeenEdited();
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isLastSaveCommitted() {
        return lastSaveCommitted;
    }

    @Override
    public int getPageCount() {
        return pagerAdapter != null ? pagerAdapter.getCount() : 0;
    }

    /**
     * Search is offered only while the dashboard drawer is open.
     */
    public boolean hasSearchableContent() {
        return getDrawer() != null && getDrawer().isDrawerOpen();
    }

    @Override
    public void refresh() {
        pagerAdapter.notifyDataSetChanged();
        dashBoard.refresh();
    }

    @Override
    public MediaPlayer createPlayer(String path) throws IOException {
        Uri u = Uri.parse(path);
        MediaPlayer m = new MediaPlayer();
        try {
            if (path.startsWith("res/")) {
                QPackage.Section.Entry entry = getEditingFile().getResource().getEntry(path);
                URI uri = entry.getURI();
                if ((!TextUtils.isEmpty(uri.getScheme()) && !"file".equals(uri.getScheme())) || !uri.getPath().endsWith("/")) {
                    if (entry.getUriString().startsWith("content://" + getPackageName()))
                        m.setDataSource(this, QcmFileContentProvider.getContentUri(this, entry));
                    else
                        m.setDataSource(new EntryMediaDataSource(entry));
                } else
                    m.setDataSource(this, Uri.parse(entry.getUriString().replace("#", "")));
            } else m.setDataSource(this, u);
        } catch (IOException | RuntimeException e) {
            m.release();
            throw e;
        }

        return m;
    }

    @Override
    public void onPositionChanged(int index) {
        goToPage(index);
    }

    @Override
    public void onListUpdated(List questions) {
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemAction(Qcm qcm, int position, int action) {
        if (action == 1) {
            final QcmEditorFragment current = setCurrentPage(position);
            ConfirmDialog dialog = ConfirmDialog.show(
                    this,
                    getString(StringResIds.message_question_removed),
                    getString(StringResIds.action_undo),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo puts the removed fragment back, forces the item to be
                            // instantiated and refreshes dashboard items from position to the end.
                            pagerAdapter.restorePage(position, current, qcm);
                            pagerAdapter.instantiateItem(pager, position);
                            pagerAdapter.notifyDataSetChanged();
                            updatePageCounter();
                            dashBoard.getAdapter().refreshItems(position, getPageCount() - 1);
                        }
                    }, new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismissed(final PopupWindow window) {
                            Toast.makeText(EditorActivity.this, StringResIds.message_question_deleted, Toast.LENGTH_SHORT).show();
                        }
                    });
            logSignal("qcm_page_removed", qcm, position, current, dialog, this);
        } else if (action == 0) {
            QcmEditorFragment newFragment = QcmEditorFragment.newInstance(qcm);
            pagerAdapter.restorePage(position, newFragment, qcm);
            updatePageCounter();
        } else {
            QcmEditorFragment fragment = getFragment(position);
            if (fragment != null) {
                if (fragment.getQcm() != qcm) fragment.setQcm(qcm);
                else fragment.refresh();
            }
        }
        return true;
    }

    /**
     * Before onBindViews sets pager, listeners are queued for onPostCreate, and false is returned
     * only when the same listener is already queued. Once the pager exists they are attached
     * directly, duplicates included.
     */
    public boolean addPageListener(ViewPager.OnPageChangeListener listener) {
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
            return true;
        } else if (!pendingPageListeners.contains(listener)) {
            pendingPageListeners.add(listener);
            return true;
        }
        return false;

    }

    public boolean addMenuContributor(MenuContributor contributor) {
        return addMenuContributorAt(contributor, -1);
    }

    /**
     * Past the end of the question list, the question of the blank page there; null past the
     * pages.
     */
    @Override
    public Qcm getQcm(int position) {
        List qcmList = getQcms();
        return position < qcmList.size() ? (Qcm) qcmList.get(position) : pagerAdapter != null ? pagerAdapter.getQcmAt(position) : null;
    }

    /**
     * Fills questionnaire from editingFile on first use while it is null. Without either, a new
     * empty list is returned on each call, so adding to it changes nothing.
     */
    @Override
    public List getQcms() {
        if (questionnaire == null) {
            if (editingFile != null) questionnaire = editingFile.getQuestionnaire();
        }
        return questionnaire != null ? questionnaire.getQcms() : (new ArrayList());
    }

    /**
     * The registry lookup uses the snapshot_shooter_id extra; a null result is not cached, so the
     * lookup repeats on the next call.
     */
    @Override
    public Snapshots.Shooter getSnapshotShooter() {
        Snapshots.Shooter shooter = snapshotShooter;
        if (shooter != null) return shooter;
        String shooterId = getIntent().getStringExtra("snapshot_shooter_id");
        return (snapshotShooter = Snapshots.registry().get(shooterId));
    }

    public boolean addMenuContributorAt(MenuContributor contributor, int index) {
        return DateFormatter.insert(menuContributors, contributor, true, index);
    }

    @Override
    public com.quasatro.core.utils.Bundle getEditorMetadata() {
        return editorMetadata;
    }

    @Override
    public List getAppendedResources() {
        List resourceUris = new ArrayList();
        for (int l = 0; l < pagerAdapter.getCount(); l++) {
            QcmEditorFragment fragment = pagerAdapter.getFragment(l);
            if (fragment != null && fragment.hasContent()) {
                List uris = fragment.getAddedResources();
                if (uris != null && !uris.isEmpty()) {
                    resourceUris.addAll(uris);
                }
            }
        }
        // Additions to the returned list go to the resources to append
        return new ArrayList<String>(resourceUris) {
            @Override
            public void add(int index, String element) {
                resourcesToAppend.add(index, element);
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
                return resourcesToAppend.addAll(c);
            }

            @Override
            public boolean add(String o) {
                return resourcesToAppend.add(o);
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> c) {
                return resourcesToAppend.addAll(index, c);
            }
        };
    }

    public Task2 importResult(ImportResult importer) {
        return importWithProgress(importer, new DialogProgress());
    }

    /**
     * getDrawer() must not be null here, since the drawer is closed after every jump.
     */
    public void goToPage(int position) {
        pager.setCurrentItem(position, true);
        getDrawer().closeDrawers();
    }

    @Override
    public boolean hasUnsavedChanges() {
        if (questionnaire == null) return false;
        Questionnaire questionnaire = this.questionnaire.clone();
        questionnaire.setQcms(new ArrayList(this.questionnaire.getQcms()));
        FileLoader.removeBlanks(questionnaire, false);

        return !Objects.equals(questionnaire.computeSignature(), editingSignature);
    }

    /**
     * Inserts imported questions after the current work, importing their resources first through
     * progressHost when there are any; insertion then runs once that import finishes, whatever its
     * outcome. The returned promise is already resolved and waits for neither step. Only a toast
     * appears when the list is empty, the adapter is missing or the activity is finishing.
     */
    public Task2 importWithProgress(ImportResult importer, DialogHost progressHost) {
        final List importedQcms = importer.qcmList;

        if (pagerAdapter != null && !isFinishing()) {
            if (importedQcms != null && !importedQcms.isEmpty()) {
                final Runnable deferred = () -> insertQcmsAfterCurrent(importedQcms);

                if (importer.hasResources()) {
                    MediaUtils.importResources(
                            this,
                            progressHost,
                            getString(StringResIds.message_importing_resources),
                            importer.resourceEntries,
                            getEditingFile()
                    ).onComplete(result -> runDeferred(deferred, (Task2.TaskResult) result));
                } else {
                    deferred.run();
                }
            } else {
                ToastUtils.makeToastFromResource(this, StringResIds.message_nothing_to_import, Toast.LENGTH_LONG).show();
            }
            return ImmediatePromise.empty();
        }
        ToastUtils.makeToastFromResource(this, StringResIds.message_error, Toast.LENGTH_LONG).show();
        return ImmediatePromise.empty();
    }

    /**
     * Runs hasUnsavedChanges, which clones and signs the whole questionnaire, as a task and
     * resolves with its Boolean.
     */
    public Task2 createValidationRequest() {
        return BackgroundTask.from(new CallableTask() {
            @Override
            protected Boolean doInBackground(AsyncTask.PromiseArgs args) {
                return EditorActivity.this.hasUnsavedChanges();
            }
        });

    }

    @Override
    public void onItemMoved(List elements, int fromPosition, int toPosition) {
        if (pagerAdapter != null)
            Collections.swap(pagerAdapter.getItems(), fromPosition, toPosition);
    }

    @Override
    public QcmEditorFragment removePageAt(int index) {
        return pagerAdapter.removePage(pager, index);
    }

    /**
     * Ends the snapshot session by discarding it; resolves immediately when there is no shooter.
     */
    public Task2 commitEditor() {
        countItems();
        Snapshots.Shooter session = getSnapshotShooter();
        if (session != null) return session.discard(this);
        return ImmediatePromise.empty();
    }

    /**
     * Next button: an error toast without adapter, pager or current fragment; a message when the
     * page does not validate; on the last page a blank page is appended and the scroll follows 500
     * ms later through deferredNextAction; otherwise a plain scroll.
     */
    public void next(View v) {
        if (pagerAdapter == null || pager == null) {
            Toast.makeText(this, StringResIds.message_error, Toast.LENGTH_SHORT).show();
            return;
        }

        QcmEditorFragment current = getCurrentPage();

        if (current == null) {
            Toast.makeText(this, StringResIds.message_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!current.validate()) {
            Snackbar.make(fab, getString(StringResIds.message_page_incomplete), Snackbar.LENGTH_LONG).show();
        } else if (pagerAdapter.getCount() - 1 == pager.getCurrentItem()) {
            pagerAdapter.addBlankPage();

            Snackbar.make(fab, getString(StringResIds.message_page_removed), Snackbar.LENGTH_SHORT).show();
            fab.removeCallbacks(deferredNextAction);
            fab.postDelayed(deferredNextAction, 500);
        } else scrollHelper.scrollNext();
    }

    /**
     * Only detaches from an existing pager; a listener still waiting in pendingPageListeners stays
     * queued and false is returned.
     */
    public boolean removePageListener(ViewPager.OnPageChangeListener listener) {
        if (pager != null) {
            pager.removeOnPageChangeListener(listener);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Makes the next onStart skip its page repositioning once.
        activityResultReceived = true;
    }

    @Override
    public void onBackPressed() {
        if (getDrawer().isDrawerOpen()) {
            getDrawer().closeDrawers();
        } else if (getPageCount() < 500) confirmCancel();
        else confirmExit();
    }

    @Override
    public void onClick(View view) {
        if (view == pageCounter)
            showPageJumpDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so hasSavedState already sees the bundle in anything
        // super.onCreate calls back into, and set again after it.
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if (savedInstanceState != null) startCount = savedInstanceState.getInt("startCount", 0);
        try {
            Log.d("EditorActivity", "activity ON_CREATE editing=" + editingFile);
            // A layout inflation failure is logged and shown as an error dialog instead of
            // propagating.
            setContentView(LayoutResIds.activity_editor);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("EditorActivity", "activity ON_CREATE error creating =" + e + ", editing=" + editingFile);
            ErrorDialogs.showError(this, StringResIds.title_error, StringResIds.message_loading_failed, StringResIds.action_dismiss);
        }

        // Keeps the soft keyboard hidden when the editor opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(RawResIds.menu_editor, menu);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(IdResIds.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        menu.findItem(IdResIds.action_validate).setVisible(true);
                        menu.findItem(IdResIds.action_dashboard).setVisible(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        menu.findItem(IdResIds.action_validate).setVisible(false);
                        menu.findItem(IdResIds.action_dashboard).setVisible(false);
                        return true;
                    }
                });
        return true;
    }

    @Override
    protected void onDestroy() {
        QcmEditorFragment fragment = getCurrentPage();
        if (fragment != null) fragment.onHidden();
        super.onDestroy();
        menuContributors.clear();
        Snapshots.Shooter session = getSnapshotShooter();
        if (isFinishing()) {
            if (session != null) session.release();
            editingFile = null;
        }
        menuContributors.clear();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == IdResIds.action_validate) {
            if (pagerAdapter != null && pager != null) pagerAdapter.getFragment(pager.getCurrentItem()).validate();
            else {
                ToastUtils.makeToastFromResource(this, StringResIds.message_editor_unavailable, Toast.LENGTH_SHORT).show();
                finish();
            }

        } else if (id == IdResIds.action_play) {
            saveWithAction(SaveAction.PLAY);
        } else if (id == IdResIds.action_save) {
            saveWithAction(SaveAction.NONE);
        } else if (id == IdResIds.action_delete) {
            removeCurrentQcm();
        } else if (id == android.R.id.home) {
            confirmExit();
        } else if (id == IdResIds.action_dashboard) {
            if (getDrawer().isDrawerOpen()) getDrawer().closeDrawers();
            else getDrawer().openDrawer(Gravity.END);
        } else if (id == IdResIds.action_previous) {
            navigatePrevious();
        } else if (id == IdResIds.action_next) {
            navigateNext();
        } else if (id == IdResIds.action_import) {
            startImport();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_DRAGGING) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 800);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (pagerAdapter == null || questionnaire == null) return;
        if (dashBoard != null) dashBoard.refreshItem(position);
        // On the first selection there is no earlier page, so the old index equals the new one.
        int oldIndex = currentPageIndex >= 0 ? currentPageIndex : position;
        final Qcm q = getQcm(position);

        // No question at this index: returns before the index fields are updated.
        if (q == null) return;

        QcmEditorFragment nextPage = pagerAdapter.getFragment(position), prevPage = pagerAdapter.getFragment(oldIndex);
        // Pages that already hold propositions or non-blank content are validated when shown.
        if (q.getPropositionCount() > 0 || !q.isBlank()) {
            if (nextPage != null && !nextPage.isValidated())
                nextPage.validate();
        }

        if (currentPageIndex != position) {
            if (prevPage != null) prevPage.onHidden();
            if (nextPage != null) nextPage.onShown();
        }

        // Each page selection stores a snapshot of the editor.
        if (getSnapshotShooter() != null) getSnapshotShooter().shoot(this);

        // The page left must be complete before moving elsewhere
        boolean blockNavigation;
        // With a live fragment, a page with content must validate and an empty one must be
        // completed; without a fragment the stored question is checked. Example: leaving an
        // incomplete page 2 for page 3 sets the block.
        if (prevPage != null) {
            if (prevPage.hasContent())
                blockNavigation = !prevPage.validate();
            else
                blockNavigation = !prevPage.isCompleted();
        } else
            blockNavigation = questionnaire.getQuestionCount() > oldIndex && !FileLoader.isComplete(questionnaire.getQcm(oldIndex));

        final int target = oldIndex;

        // The bounce runs 500 ms later: one step away it scrolls, further it jumps. Moving forward
        // off an incomplete target pulls back; moving backward pulls forward only when target is
        // below count - 2. Example: 5 pages, target 3, now on 2: 3 < 3 fails and the pager stays
        // on 2.
        if (blockNavigation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int item = pager.getCurrentItem();
                    if (target > item && !isPageCompleted(target) && target < pagerAdapter.getCount() - 2) {
                        if (Math.abs(target - item) == 1)
                            scrollHelper.scrollNext();
                        else pager.setCurrentItem(target);
                        ViewUtils.alert(EditorActivity.this);
                        Snackbar.make(fab, EditorActivity.this.getString(StringResIds.message_page_locked), Snackbar.LENGTH_SHORT).show();
                    } else if (target < item && !isPageCompleted(target)) {
                        if (Math.abs(target - item) == 1)
                            scrollHelper.scrollPrevious();
                        else pager.setCurrentItem(target);
                        ViewUtils.alert(EditorActivity.this);
                        Snackbar.make(fab, EditorActivity.this.getString(StringResIds.message_page_locked), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        } else if (isOnLastPage()) {
            pagerAdapter.addBlankPage();
        }

        updatePageCounter();

        previousPageIndex = currentPageIndex;
        currentPageIndex = position;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing() && getSnapshotShooter() != null) getSnapshotShooter().shoot(this);
        if (isPendingSave() && !isLastSaveCommitted())
            createCommitWithProgress(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!pendingPageListeners.isEmpty()) {
            for (Object listener : pendingPageListeners)
                pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) listener);
            pendingPageListeners.clear();
        }

        if (getDrawer() != null) getDrawer().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (dashBoard != null) {
                    if (questionnaire != null && questionnaire.hasQcms())
                        dashBoard.refresh();
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (dashBoard != null) {
            boolean editable = hasSearchableContent();
            MenuItem searchItem = menu.findItem(IdResIds.action_search);
            if (editable) {
                if (searchItem != null) {
                    SearchView searchView = (SearchView) searchItem.getActionView();
                    QcmFile source = getEditingFile();
                    if (source != null) {
                        SearchBinder.bind(searchView, new QcmSearchList(this, source) {
                            @Override
                            protected boolean onItemSelected(Object option, int searchType) {
                                return onQcmSelected((Qcm) option, searchType);
                            }

                            protected boolean onQcmSelected(final Qcm option, int type) {
                                int index = EditorActivity.this.questionnaire.getQcms().indexOf(option);
                                EditorActivity.this.goToPage(index);
                                return false;
                            }
                        });
                    }
                }
            } else {
                searchItem.collapseActionView();
            }
            menu.findItem(IdResIds.action_search).setVisible(editable);
            if (!DeviceUtils.isTablet(this)) {
                menu.findItem(IdResIds.action_delete).setVisible(!editable);
                menu.findItem(IdResIds.action_insert).setVisible(!editable);
            }
        }

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("test_runner_list")) {
            List runners = getTestRunners();
            MenuItem chooseTestRunnerItem = menu.findItem(IdResIds.action_test_runner);

            for (final TestRunner r : (List<TestRunner>) runners) {
                MenuItem runnerItem = chooseTestRunnerItem.getSubMenu().add(r.label);
                runnerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Saves with action NONE and launches the runner's action with the file
                        // URI only after that save succeeds.
                        runTestRunnerSave().onSuccess(new Task2.TaskHost() {
                            public void onSaved(Pair action) {
                                Intent i = new Intent(r.action);
                                i.setData(Uri.parse(getEditingFile().getUriString()));
                                startActivity(i);
                            }

                            @Override
                            public void onPromise(Object paired) {
                                onSaved((Pair) paired);
                            }
                        });
                        return false;
                    }
                });
            }

        }

        if (!menuContributors.isEmpty()) {
            for (Object contributor : menuContributors)
                ((MenuContributor) contributor).addMenuItems(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MemoryTrimmer.prepare();
        try {
            final int byteCount = questionnaire.toString().length();
            if (byteCount < maxQuestionnaireLength)
                outState.putParcelable("questionnaire", questionnaire);
            else
                Log.d("EditorActivity", "questionnaire_byte_too_big=" + byteCount);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            MemoryTrimmer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pager != null) {
            outState.putInt("pageIndex", pager.getCurrentItem());
        }
        if (pagerAdapter != null)
            outState.putInt("maxPage", pagerAdapter.getCount());

        if (!StringUtils.isEmpty(editingSignature)) {
            outState.putString("editingSignature", editingSignature);
        }

        if (!StringUtils.isUnset(editingSavedChangeTime)) {
            outState.putLong("editingSavedChangeTime", editingSavedChangeTime);
        }

        if (!StringUtils.isEmpty(initialSignature)) {
            outState.putString("initialSignature", initialSignature);
        }

        if (!editorMetadata.isEmpty()) {
            outState.putParcelable("editor_metadata", DateFormatter.toBundle(editorMetadata));
        }

        outState.putBoolean("isLastSavedChangeCommitted", lastSaveCommitted);
        outState.putInt("startCount", startCount);
        outState.putStringArrayList(globalResourceToDeleteKey, (ArrayList<String>) resourcesToDelete);
        outState.putStringArrayList(globalResourceToAppendKey, (ArrayList<String>) resourcesToAppend);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("EditorActivity", "activity START editing=" + editingFile);

        if (!activityResultReceived) {
            List unansweredQuestions;
            if (pagerAdapter != null) {
                if (isOnLastPage()) {
                    unansweredQuestions = findUnansweredIndices();
                    if (unansweredQuestions.size() != 0 && pagerAdapter.getCount() != unansweredQuestions.size()) {
                        pager.setCurrentItem((Integer) unansweredQuestions.get(0), true);
                        Snackbar.make(fab, getString(StringResIds.message_unanswered_questions), Snackbar.LENGTH_LONG).show();
                    } else pagerAdapter.addBlankPage();
                } else if (pagerAdapter.getCount() >= 1 && startCount <= 0) {
                    // Example: 5 pages where pages 3 and 4 have no content: the loop sets target
                    // 4, then 3, stops at 2, and the pager goes to 3. When the last page has
                    // content the target stays on it.
                    int i = pagerAdapter.getCount() - 1;
                    int target = i;
                    for (; i >= 0 && !FileLoader.hasContent(pagerAdapter.getQcmAt(i)); i--) {
                        target = i;
                    }
                    pager.setCurrentItem(target, true);
                }
            }

            startCount++;

            if (pager != null && questionnaire != null)
                onPageSelected(pager.getCurrentItem());
        }
        activityResultReceived = false;
    }

    @Override
    protected void onAttachListeners() {
        pager.addOnPageChangeListener(this);
        pageCounter.setOnClickListener(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropositionList fragment = (PropositionList) pagerAdapter.getFragment(pager.getCurrentItem());
                if (fragment instanceof PropositionList) {
                    fragment.addProposition();
                }
            }
        });
    }

    public boolean removeMenuContributor(MenuContributor contributor) {
        return menuContributors.remove(contributor);
    }

    /**
     * On the first page it acts as the back key, which may open the quit prompt.
     */
    public void previous(View v) {
        if (pagerAdapter == null || pager == null) {
            Toast.makeText(this, StringResIds.message_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (pager.getCurrentItem() <= 0)
            onBackPressed();
        else scrollHelper.scrollPrevious();
    }

    @Override
    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    /**
     * Null when the adapter holds no fragment for the current item; next() and onDestroy check for
     * that.
     */
    public QcmEditorFragment getCurrentPage() {
        return pagerAdapter.getFragment(pager.getCurrentItem());
    }

    @Override
    protected void onBindViews() {
        pager = (ViewPager) findViewById(IdResIds.view_pager);
        fab = (FloatingActionButton) findViewById(IdResIds.fab);
        nextButton = (Button) findViewById(IdResIds.next_button);
        previousButton = (Button) findViewById(IdResIds.previous_button);
        pageCounter = (TextView) findViewById(IdResIds.page_counter);
    }

    public EditorDashBoard getDashBoard() {
        return dashBoard;
    }

    @Override
    protected void onLoadContent() {
        final boolean hasSavedState = hasSavedState();
        final Task2 request = createLoadTask().onError(throwable -> showLoadError((Throwable) throwable));
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment().disableCancelable().setCancelableOnTouchOutside(false);
        if (!hasSavedState)
            request.onCancel(result -> finishWithMessage((Void) result));
        else
            progressDialogFragment.addOnDismissListener(dialog -> onSaveDismissed(dialog));

        PromiseDialogHelper.fromPromiseOptional(this, request,
                new ButtonSpec(new NoProgressFactory(Dialogs.createDefaultDialog().withoutButtons().setCloseOnTouchOutside(false).setAutoDismiss(false)).setCancelable(!hasSavedState), getString(StringResIds.message_loading), hasSavedState() ? 3000 : 0),
                new ButtonSpec(new DialogProgress(progressDialogFragment).setCancelable(!hasSavedState), getString(StringResIds.message_loading), 30000),
                null, true);
    }

    /**
     * Saves with action NONE before a test runner is launched.
     */
    public Task2 runTestRunnerSave() {
        return saveWithAction(SaveAction.NONE);
    }

    @Override
    protected void onInitViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        pagerAdapter = new QuestionnairePagerAdapter(getSupportFragmentManager());
        scrollHelper = new Actions(pager);
        scrollHelper.setOptions(new Actions.Options(10, 25));
        pager.setAdapter(pagerAdapter);
    }

    public Qcm getFirstQcm() {
        return getQcm(0);
    }

    @Override
    public List getDeletedResources() {
        List resourceUris = new ArrayList();
        for (int l = 0; l < pagerAdapter.getCount(); l++) {
            QcmEditorFragment fragment = pagerAdapter.getFragment(l);
            if (fragment != null && fragment.hasContent()) {
                List uris = fragment.getRemovedResources();
                if (uris != null && !uris.isEmpty()) {
                    resourceUris.addAll(uris);
                }
            }
        }
        if (!resourcesToDelete.isEmpty())
            resourceUris.addAll(resourcesToDelete);
        // Additions to the returned list go to the resources to delete
        return new ArrayList<String>(resourceUris) {
            @Override
            public void add(int index, String element) {
                resourcesToDelete.add(index, element);
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
                return resourcesToDelete.addAll(c);
            }

            @Override
            public boolean add(String o) {
                return resourcesToDelete.add(o);
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> c) {
                return resourcesToDelete.addAll(index, c);
            }
        };
    }

    /**
     * The question of the last page, a trailing blank page's too.
     */
    public Qcm getLastQcm() {
        return getQcm(getPageCount() - 1);
    }

    public String getEditingSignature() {
        return editingSignature;
    }

    /**
     * Starts false; onPause reads it together with isLastSaveCommitted.
     */
    public boolean isPendingSave() {
        return pendingSave;
    }

    @Override
    protected void onConfigure(BaseActivity.Config config) {
        config.setMode(0);
        config.setDrawerId(IdResIds.drawer_layout);
        config.setTitle(getTitle());
        config.setHomeVisible(false);
        dashBoard = (EditorDashBoard) getSupportFragmentManager().findFragmentById(IdResIds.dashboard);
    }

    public Menu getMenu() {
        return optionsMenu;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    /**
     * Called on every onPrepareOptionsMenu, so an implementation runs once per menu preparation.
     */
    public interface MenuContributor {
        void addMenuItems(Menu menu);
    }

    /**
     * PLAY saves behind a dialog and then starts a test runner, CANCEL only toasts before the
     * editor finishes, NONE saves behind a snackbar.
     */
    enum SaveAction {PLAY, CANCEL, NONE}

}
