/*
 * Shows one quiz package's summary screen and lets the user edit its metadata (title, description,
 * level, subject, rating policy, icon), play it, share it, move or export it, and import or remove
 * questions. Each edit changes the loaded QcmFile through previewController and then calls
 * scheduleSave. scheduleSave goes through createSaveTask, which registers one background job in
 * the shared CacheFactory registry under "editor_changes_saving:" plus the current URI, so
 * overlapping saves of the same package share that job. Resource URIs waiting to be added or
 * deleted sit in two synchronized lists that survive recreation through the instance state, and
 * the save job drains them. Leaving the screen, playing, and opening the question editor all go
 * through startSaveTask first, so they wait for any save still running.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ConfirmDialog2;
import app.dialog.InputDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.UrlDialog;

import app.analytics.AnalyticsTracker;
import app.analytics.CompatQuizHelper;
import app.analytics.PackagePlayer;
import analytics.Password;
import app.analytics.ShareHelper;

import app.resources.ResIdsBlockA;
import app.resources.ResIdsBlockB;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResIdsBlockH;
import app.resources.ResourceIds;

import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.cache.FileLoader;
import app.cache.ImmediatePromise;
import app.cache.PromiseDialogHelper;
import app.cache.DateFormatter;

import app.bootstrap.PackagePlayConfig;
import app.bootstrap.QcmFileManager;

import app.dialogs.ExportDialog;
import app.dialogs.FileDialogs;
import app.dialogs.KnowledgeLevelChooserDialog;
import app.dialogs.MessageDialog;
import app.dialogs.MessageDialog2;
import app.dialogs.QcmCompatibilityDialog;
import app.dialogs.RenameQuizDialog;
import dialogs.SubjectChooserDialog;

import app.dialogs2.AmbianceEditBottomSheetDialog;
import app.dialogs2.QcmImportDialog;
import app.dialogs2.RatingPolicyEditDialog;

import app.promise.CompletionCallback;
import app.promise.CompletionListener;
import app.promise.ResultCallback;
import app.promise.Task2;
import app.promise.TaskFactory;

import media.ImageReplacer;
import app.qcm.util.MediaUtils;

import app.res.StringResIds;

import async.CacheFactory;
import async.Job;
import async.ObjectCache;

import worker.SimpleJob;

import app.adapters.PropertyAdapter;
import app.card.PackageSummaryView;

import session.AppSession;
import app.core.PreviewOptions;

import snackbar.SnackbarHelper;

import com.android.qmaker.core.app.editor.EditorOptions;
import com.android.qmaker.core.app.editor.PackageEditor;
import com.android.qmaker.core.app.editor.PackageEditorBuilder;
import com.android.qmaker.core.entities.Property;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.core.uis.views.ViewDelays;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.onboardings.ManageCompatibilityOnboarding;
import com.solrozo.qcm.onboardings.RemovePatchOnboarding;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.PayLoad;

import utils.IconUtils;
import app.utils.FileUtils2;
import utils.StringUtils;

import resources.Strings;

import app.events.Analytics;
import events.ExportResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * As a TaskFactory, createTask drops the cached package and reloads it. As a PackageEditor, the
 * screen exposes its pending resource lists and menu contributors to code that edits the same
 * package.
 */
public class ProjectViewerActivity extends BasePreviewActivity implements PackageEditor, View.OnClickListener, TaskFactory {


    /**
     * The icon_menu view, bound in onSummaryUpdated and visible only while the package has no
     * icon; it stays null until the first summary update, hence the null checks around it.
     */
    View actionBarView;
    TextView titleView;
    /**
     * Set in onViewsInitialized; onPropertyIntercept checks it for null because property clicks
     * can arrive before that.
     */
    AnalyticsTracker settingsManager;
    ImageView playButton;
    NestedScrollView contentScroll;
    ProgressBar progressBar;
    /**
     * Read from the package's "compat_bt_3_and_lower" legacy flag on each summary update; it
     * decides whether fix_compatibility is offered and which onboarding follows the overview.
     */
    boolean legacyCompat;
    /**
     * The undo snackbar of removeAllQuestions. While it is shown, onClick refuses other actions.
     * Dismissing it for any reason other than its own action commits the removal, which onPause
     * and confirmExit rely on.
     */
    Snackbar currentSnackbar;
    /** The share progress dialog; closed at destroy when the share outlives the screen. */
    ProgressDialog shareDialog;


    /**
     * Play settings loaded in interceptDisplay, or the default if none are stored; applyPlayMode
     * compares the new mode against it and saves it back through the settings configurator.
     */
    QPackageConfig packageConfig;
    private OnboardingManager onboarding;
    static boolean showOnboardingHints;
    /**
     * True after a recreation or any onActivityResult, so the next onRestart skips refreshSynced
     * once and then clears the flag.
     */
    boolean returningFromActivity;
    TextView modeView;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; the scroll and toolbar
     * handlers check for that before touching items.
     */
    Menu optionsMenu;
    /**
     * Resource URIs that a coming save must keep; the save job only clears this list. The list is
     * copied into the saved instance state and restored in onCreate.
     */
    final List pendingAppendUris =  Collections.synchronizedList(new ArrayList());
    /**
     * Resource paths that the next save deletes from the package, such as the questions' resources
     * after a committed "remove all" or an old res/ subject icon. The save job locks on this list
     * while deleting and clearing it.
     */
    final List pendingDeleteUris = Collections.synchronizedList(new ArrayList());
    /**
     * Menu contributors added through registerEditorItemAt; on every onPrepareOptionsMenu each one
     * adds its items to the options menu.
     */
    final ConcurrentLinkedQueue editorCallbacks = new ConcurrentLinkedQueue();
    /**
     * Tracks whether the app bar was last seen expanded, so updateTitleVisibility toggles the icon
     * views only when the state actually changes.
     */
    boolean toolbarExpanded = true;

    /**
     * Attached with whenDone, so it runs after every save settles, whether it succeeded, failed or
     * was cancelled, and re-checks the package only when the intent asks for checkups.
     */
    private void onCheckupEvent(Task2.TaskResult result) {
        if (isCheckupEnabled())
            runCheckup();
    }

    /**
     * Success handler of a non-immediate save.
     */
    private void showSnackbar(Void result) {
        Snackbar.make(previewController.authorView, ResourceIds.message_saved, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Cancel handler of a non-immediate save: it tells the user the package was reloaded and calls
     * createTask, so the screen shows what is on disk again.
     */
    private void showSuccessDialog(Void result) {
        ToastUtils.makeToastFromResource(this, StringResIds.message_reloaded ,  Toast.LENGTH_SHORT).show();
        createTask();
    }

    /**
     * Error handler of a save. After the error snackbar it asks QcmFileManager to sync the file
     * and reloads the package once that succeeds, so the screen drops edits that could not be
     * written.
     */
    private void onReadError(Throwable error) {
        error.printStackTrace();
        Snackbar.make(previewController.authorView, ResourceIds.message_error, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        QcmFileManager.getInstance().syncFile(getFile()).onSuccess(result -> createTask());
    }


    /**
     * Only the positive button of the confirmation dialog removes anything; cancel and dismiss
     * leave the questions untouched.
     */
    private void onRemoveConfirmed(Integer result) {
        if (result == DialogInterface.BUTTON_POSITIVE)
            removeAllQuestions();
    }

    /**
     * The Boolean comes from startSaveTask and is true when a save was still running at the time
     * of the click. The player is launched with the intent's "userPassword" extra, and the
     * settings key matches the one used by getSettingsConfigurator.
     */
    private void onSettingsConfirmed(Boolean state) {
        String pass = getIntent().getStringExtra("userPassword");
        PackagePlayer.play(this, getFile(), "ProjectViewerActivity",
                "play_settings_configurator_editor", pass);
        if(state) {
            settingsManager.logSaveProgressing("save_progressing_try_edition");
        }
    }

    private void launchCamera() {
        setCaptureDescription(null);
    }

    /**
     * The capture is started with request code 34. The target URI it returns is parked in the icon
     * view's content description, because onActivityResult reads it back from there for code 34.
     * On failure the user only gets a toast.
     */
    private void setCaptureDescription(String description) {

        try {
            String uri = MediaUtils.captureActivityImageAuto(this, 34, description);
            previewController.iconView.setContentDescription(uri);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(this, ResourceIds.message_unexpected_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Goes to openImagePicker, whose result arrives as request code 33.
     */
    private void chooseImage() {


        openImagePicker();
    }


    /**
     * The URL dialog is prefilled with the current icon URI only when it starts with "http"; a
     * local or packaged icon path is not offered as a link.
     */
    private void promptForLink() {
        String last = null;

        if (getFile() != null) {
            last = getFile().getIconUri();
        }

        if (last != null && !last.startsWith("http"))
            last = null;

        UrlDialog.newUrlDialog(this, ResIdsBlockE.ic_link, getString( ResourceIds.title_icon_link),
                last, getString(ResourceIds.hint_url), new CompletionCallback() {
                    @Override
                    public void onComplete(Object result) {
                        String input = (String) result;
                        if (!input.startsWith("http"))
                            input = "http://" + input;
                        if (input.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            // A valid URL goes through openEditor, and applyIcon then stores it as
                            // the icon URI without downloading anything.
                            openEditor(input);
                        } else {
                            Snackbar.make(previewController.authorView, ResourceIds.message_invalid_url, Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

    }

    /**
     * Remove all Question in the file.
     */
    private void removeAllQuestions() {
        // The questions and their resource URIs are collected before clearQcm, so the undo action
        // can put the same Qcm objects back. Deleting the resources and saving wait until the
        // snackbar is dismissed without undo.
        try {
            List removed = new ArrayList();

            QcmFile file = getFile();

            final List<Qcm> removedQcms = new ArrayList<>();

            for (Qcm qcm : file.getQuestionnaire().getQcms()) {
                removed.addAll(qcm.getResourceUris());
                removedQcms.add(qcm);
            }

            file.clearQcm();

            // The "totalQuestionCount" row is set to "0" right away so the screen shows the
            // removal. Its old value and position are kept so the undo action can restore and
            // re-notify that same row.
            Property property = previewController.getAdapter().findProperty("totalQuestionCount");

            final String oldValue = property.value;

            final int position = previewController.getAdapter().getProperties().indexOf(property);

            property.value = "0";

            previewController.getAdapter().notifyItem(position);

            // The snackbar stays 7000 ms. Undo re-adds the removed Qcms in memory only; nothing is
            // saved on that path because no removal was ever written.
            currentSnackbar = Snackbar.make(previewController.authorView, ResourceIds.message_questions_removed, 7000).setAction(ResourceIds.label_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        file.getQuestionnaire().addQcmList(removedQcms);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    property.value = oldValue;
                    previewController.getAdapter().notifyItem(position);
                }
            });

            currentSnackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Any dismissal other than the action button commits the removal: a timeout, a
                    // swipe, onPause, or confirmExit. Only then do the resource URIs join
                    // pendingDeleteUris and the save run.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        pendingDeleteUris.addAll(removed);
                        scheduleSave();
                        refresh();
                    }
                }
            });

            currentSnackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(this, ResourceIds.message_error, Toast.LENGTH_LONG).show();
        }

    }

    private void setIconSizeSmall(TextView textView) {
       applyScaledSize(textView, ResIdsBlockD.text_size_normal);
    }

    /**
     * The pixel size is divided by the screen density and passed to setTextSize, which reads it as
     * sp. For example, 32 px at density 2.0 gives 16. The text color is also reset from the
     * default text view, which undoes the grey hint style.
     */
    private void applyScaledSize(TextView textView, int textSizeResId) {
        Resources resources = getResources();
        float sp = resources.getDimensionPixelSize(textSizeResId)/resources.getDisplayMetrics().density;
        textView.setTextColor(previewController.defaultTextView.getCurrentTextColor());
        textView.setTextSize(sp);
    }

    /**
     * Only subject icons that point at a local file are copied into the package under "subject/":
     * either no scheme and not starting with "res/", or the "file" scheme. Icons already packaged
     * under res/, and remote ones, are left as they are. An IOException is only logged.
     */
    private void loadSubjectIcon(final QcmFile entity) {
        final  Subject subject = entity.getSummary().getSubject();

        if (subject != null && !TextUtils.isEmpty(subject.getIconUri())) {
            try {
                Uri uri = Uri.parse(subject.getIconUri());

                if (uri.getScheme() == null && !uri.toString().startsWith("res/")
                        || Objects.equals(uri.getScheme(), "file")) {
                    MediaUtils.storeIconForEditor(this, subject, "subject/", true, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void applySubtleStyle(TextView view) {
        applyGreyStyle(view, ResIdsBlockD.text_size_hint);
    }

    /**
     * Only the view is cleared at first. The actual removal through removeIcon waits until the
     * snackbar is dismissed without undo, and undo calls refresh to redraw the icon from the
     * still-unchanged file.
     */
    private void showUndoIconSnackbar() {
        previewController.clearIcon();

        actionBarView.setVisibility(View.VISIBLE);

        Snackbar.make(previewController.iconView, ResourceIds.message_icon_removed, Snackbar.LENGTH_LONG).setAction(ResourceIds.label_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.makeToastFromResource(ProjectViewerActivity.this, ResourceIds.label_cancel, Toast.LENGTH_LONG).show();
                refresh();
            }
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    removeIcon();
                }
            }
        }).show();
    }


    /**
     * Unlike applyScaledSize, this uses getDimension, so the size is not rounded to whole pixels
     * before being converted; the fixed color gives the grey hint look.
     */
    private void applyGreyStyle(TextView textView, int textResId) {
        Resources resources = getResources();
        float sp = resources.getDimension(textResId)/resources.getDisplayMetrics().density;
        textView.setTextColor(0xffaaaaaa);
        textView.setTextSize(sp);
    }

    /**
     * FileLoader.check reports problems by throwing a LoadException. Recoverable errors are marked
     * on their fields one by one, while an unrecoverable one is only logged. Nothing runs once the
     * activity is finishing.
     */
    private void runCheckup() {
        if (isFinishing())
            return;

        try {
            FileLoader.check(previewController.getPackage());
        } catch (FileLoader.LoadException e) {
            e.printStackTrace();
            if (!e.isUnrecoverable()) {
                for (FileLoader.ErrorItem item : e.getErrors())
                    reportLoadError(item);
            }


        }
    }

    /**
     * Clears the icon in the package, saves with the "saving" snackbar, and rebuilds the options
     * menu so the icon items match the state without an icon.
     */
    private void removeIcon() {
        QcmFile file = (QProject) previewController.getPackage();

        if (file != null) {
            file.clearIcon();
            scheduleSave();
            previewController.clearIcon();
            updateViews();
        }
    }

    private void chooseKnowledgeLevel() {

        // The dialog opens on the summary's current minimum level; the chosen level is logged,
        // applied to the summary and saved.
        KnowledgeLevelChooserDialog.newKnowledgeLevelChooserDialog(this, previewController.getSummary().getMinLevel(), new CompletionCallback() {
            @Override
            public void onComplete(Object result) {
                KnowledgeLevel level = (KnowledgeLevel) result;
                settingsManager.logKnowledgeLevelChanged("ProjectViewerActivity", level);
                previewController.setKnowledgeLevel(level);
                scheduleSave();
            }
        });
    }

    /**
     * Each error code is tied to one field and its message: 1000 to the title, 1001 to the level,
     * 1004 to the description and 1005 to the rating policy. Any other code is ignored.
     */
    private void reportLoadError(FileLoader.ErrorItem item) {
        String message = getString(ResourceIds.label_invalid_field)+"...";

        TextView view = null;

        switch (item.getCode()) {
            case 1000:
                message = getString(Strings.error_missing_title);
                view =  titleView;


                // The title hint would overlap the error, so it is hidden until the title text
                // changes.
                findViewById(ResIdsBlockF.title_hint).setVisibility(View.GONE);

                break;

            case 1001:
                message = getString(Strings.error_missing_level);
                view = previewController.levelView;

                break;

            case 1004:
                message = getString(Strings.error_missing_description);
                view = previewController.descriptionView;

                break;

            case 1005:
                message = getString(Strings.error_missing_rating_policy);
                view = previewController.ratingView;

                break;

            default:
                return;
        }

        // Only a field without an error already is marked, so repeated checkups do not stack more
        // text watchers on the same view.
        if (view != null && view.getError() == null) {
            final String original = view.getText().toString();
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setError(message);
            final TextView field = view;
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The error clears only once the text differs from the text it had when
                    // marked. Retyping the same text keeps the error, and the watcher then removes
                    // itself so it fires once.
                    if (original.equals(s.toString()))
                        return;
                    field.removeTextChangedListener(this);
                    field.setError(null);
                    if (field == titleView)
                        findViewById(ResIdsBlockF.title_hint).setVisibility(View.VISIBLE);
                }
            });
        }
    }


    private void showEditorMenu() {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(this, modeView);

        menu.inflate(ResIdsBlockH.editor_modes);

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any menu item other than smart_mode maps to mode 0. setPlayMode then applies the
                // mode and saves it.
                int mode = item.getItemId()  == ResIdsBlockF.smart_mode ? 1 : 0;

                settingsManager.logEditorModeChanged(getPackage(), "editor", mode);

                setPlayMode(mode);

                return false;
            }
        });
    }


    /**
     * Shown after a move removed the original file. The action opens the personal space page and
     * finishes this screen, whose package no longer lives at its URI.
     */
    private void showMySpaceSnackbar(QcmFile file) {
        Snackbar.make(previewController.editQuestionsButton, ResourceIds.message_file_moved, Snackbar.LENGTH_LONG).setAction(ResourceIds.action_open_my_space, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySpaceActivity.launchPage(ProjectViewerActivity.this, 0, 1000);
                finish();
            }
        }).show();
    }

    /**
     * Asks for confirmation before removing all the questions.
     */
    private void confirmExit() {
        // Dismissing a pending undo snackbar here commits its earlier removal before the new
        // confirmation dialog appears.
        if (currentSnackbar != null && currentSnackbar.isShown())
            currentSnackbar.dismiss();

        MessageDialog.show(this, ResIdsBlockE.ic_delete_sweep, getString(ResourceIds.title_remove_all_questions),
                getString(ResourceIds.message_remove_all_questions),
                new String[]{getString(ResourceIds.action_remove), getString(ResourceIds.action_cancel)},
                result -> onRemoveConfirmed((Integer) result));
    }

    /**
     * The editor gets the owner and user passwords from the intent only when they are non-empty.
     * It is launched only after startSaveTask has waited out any running save, so the editor reads
     * the saved package.
     */
    private void openQuestionEditor(QPackage qPackage) {
        ViewDelays.showAfterDelay(previewController.editQuestionsButton, 2000);
        String ownerPassword = getIntent().getStringExtra("ownerPassword");
        String userPassword = getIntent().getStringExtra("userPassword");
        PackageEditorBuilder editorBuilder = QcmMaker.getInstance().getEditorFactory().forPackage(qPackage);
        if (!StringUtils.isEmpty(ownerPassword))
            editorBuilder.setOwnerPassword(new Password(ownerPassword));
        if (!StringUtils.isEmpty(userPassword))
            editorBuilder.setUserPassword(new Password(userPassword));
        startSaveTask(true, result -> finishEditorEdit(editorBuilder, qPackage, (Boolean) result));
    }

    private void importFile() {
        QcmImportDialog.newInstance(this, result -> importAndReport((ImportResult) result));
    }

    /**
     * All three items return false. "Open editor" opens the given URI directly, import goes to the
     * import dialog, and "remove all" asks for confirmation first.
     */
    final void showQuestionsMenu(View anchor, String uri) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(anchor.getContext(), anchor);

        menu.getMenuInflater().inflate(ResIdsBlockH.questions, menu.getMenu());

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ResIdsBlockF.open_editor) {
                    QcmMaker.getInstance().getEditorFactory().forUri(uri).launch(ProjectViewerActivity.this);
                } else if (item.getItemId() == ResIdsBlockF.import_questions) {
                    settingsManager.logImportQuestions("pvw_prop");
                    importFile();
                } else if (item.getItemId() == ResIdsBlockF.remove_all_questions) {
                    settingsManager.logRemoveAllQuestions();
                    confirmExit();
                }
                return false;
            }
        });

        Analytics.getInstance().dispatch("open_questions_menu", menu, anchor, uri);
    }

    /**
     * Languages are stored as "Name, CODE". For example, "English, EN" splits into ["English", "
     * EN"] and gives " EN", which the caller trims and upper-cases to "EN". A value without a
     * comma is returned whole.
     */
    private String parseSecondSegment(String value) {
        String[] segments = value.split(",");
        if (segments.length >= 2)
            value = segments[1];
        return value == null ? getString(ResourceIds.label_unknown_language) : value;
    }

    private void chooseSubject() {
        SubjectChooserDialog.show(this, previewController.getSummary().getSubject(), previewController.getSubjectOptions(), new CompletionCallback() {
            @Override
            public void onComplete(Object result) {
                Subject subject = (Subject) result;
                settingsManager.logSubjectChanged("ProjectViewerActivity", subject);
                // If the old subject icon is packaged under res/, its path is queued for deletion,
                // so the next save removes it from the package instead of leaving it orphaned.
                Subject current = getFile().getSummary().getSubject();
                if (current != null && !TextUtils.isEmpty(current.getIconUri())
                        && current.getIconUri().startsWith("res/")) {
                    Uri uri = Uri.parse(current.getIconUri());
                    pendingDeleteUris.add(uri.getPath());
                }
                previewController.setSubject(subject);
                updateSubjectViews(subject);
                scheduleSave();
            }
        });
    }

    final void showSupportsMenu(TextView anchor, CompletionCallback callback) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(anchor.getContext(), anchor);

        menu.getMenuInflater().inflate(ResIdsBlockH.supports, menu.getMenu());

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                anchor.setText(item.getTitle());
                if (callback != null) {
                    // Item ids map to the strings stored in the summary's "supports" extra, and
                    // any other item means "all". getRatingLabel maps those same strings back to
                    // labels.
                    String supports = item.getItemId() == ResIdsBlockF.supports_quiz ? "quiz"
                            : item.getItemId() == ResIdsBlockF.supports_quiz_default ? "quiz,default"
                            : item.getItemId() == ResIdsBlockF.supports_default_quiz ? "default,quiz"
                            : item.getItemId() == ResIdsBlockF.supports_default ? "default" : "all";
                    callback.onComplete(supports);
                }
                return false;
            }
        });
    }

    private String getRatingLabel(String supports) {
        // String.valueOf turns a null extra into "null", which falls to the default and shows the
        // "all" label.
        switch (String.valueOf(supports)) {
            case "quiz,default":
                return getString(ResourceIds.supports_quiz_default);
            case "default,quiz":
                return getString(ResourceIds.supports_default_quiz);
            case "quiz":
                return getString(ResourceIds.supports_quiz);
            case "default":
                return getString(ResourceIds.supports_default);
            default:
                return getString(ResourceIds.supports_all);
        }
    }

    private PackagePlayConfig.PlayConfigAccess getSettingsConfigurator() {
        // Uses the same key that onSettingsConfirmed passes to PackagePlayer.play, so the editor
        // screen and the player read the same play settings.
        return PackagePlayConfig.getSettings("play_settings_configurator_editor");
    }

    /**
     * Asks for a single image of any type. Request code 33 is matched in onActivityResult, where
     * the picked content URI is applied as the icon.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 33);
    }

    /**
     * getLocalVisibleRect returns false once the play button is scrolled entirely out of view. The
     * scroll listener uses this to show the play action in the app bar instead.
     */
    private boolean isPlayViewVisible() {
        Rect scrollBounds = new Rect();
        View playButtonView = findViewById(ResIdsBlockF.play_button);
        playButtonView.getRootView().getHitRect(scrollBounds);
        return playButtonView.getLocalVisibleRect(scrollBounds);
    }


    private void replaceImage() {
        try {
            // An icon whose URI matches the remote URL pattern cannot be edited in place, so the
            // user only gets an informational dialog.
            if (getFile().getResEditor().getImageResEntry().getUriString().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                settingsManager.logRemoteIconEdit("ProjectViewerActivity");
                ConfirmDialog2.createDialog(this, ResIdsBlockE.ic_cloud, getString(ResourceIds.title_remote_icon),
                        getString(ResourceIds.message_remote_icon_not_editable), new String[]{getString(ResourceIds.action_ok)},
                        null);
            } else {
                new ImageReplacer.Builder().setSizeProvider(previewController.getWidthAdapter()).setResEditor(getFile().getResEditor()).setActivity(ProjectViewerActivity.this).start(previewController.iconView, new ImageReplacer.Listener() {
                    @Override
                    public boolean onImageReplaced(QPackage.Section.Entry entry, Bitmap bitmap) {
                        // The replaced entry's path is registered with the size adapter and the
                        // host state before an immediate save. The immediate flag suppresses the
                        // "saving" snackbar, because the image editor already gave its own
                        // feedback.
                        ProjectViewerActivity.this.previewController.getHeightAdapter().addPath(entry.getAbsolutePath());
                        previewController.getHostState().onEntryAdded(entry);
                        scheduleSaveWithProgress(true);
                        return false;
                    }

                    @Override
                    public boolean onCancelled(QPackage.Section.Entry entry) {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(previewController.iconView, ResourceIds.message_image_edit_failed, Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.action_dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
    }

    /**
     * Off unless the launching intent asked for it. Share failures and move or copy set it later,
     * which turns on the checks in onStart and after each save.
     */
    private boolean isCheckupEnabled() {
        return getIntent().getBooleanExtra("checkup_enable", false);
    }

    /**
     * Storage-framework document URIs count as editable. Otherwise only schemeless or "file" paths
     * that do not end in "/" count, so a directory path or a plain content URI does not.
     */
    private boolean isUriEditable() {
        Uri uri = Uri.parse(getCurrentUriString());
        if (DocumentsContract.isDocumentUri(this, uri))
            return true;

        return (uri.getScheme() == null || uri.getScheme().equals("file")) && (uri.getPath() != null && !uri.getPath().endsWith("/"));
    }

    private void onPlayClicked() {
        ViewDelays.showAfterDelay(playButton, 2000);
        final QcmFile file = getFile();

        // A package with no questions gets the no-question dialog instead of the player, and no
        // save is awaited.
        if (file.getConfig().getTotalQuestionCount() > 0)
            startSaveTask(true, result -> onSettingsConfirmed((Boolean) result));
        else FileDialogs.showNoQuestionDialog(ProjectViewerActivity.this, file, "ProjectViewerActivity");
    }

    private boolean isHeaderVisible() {
        Rect scrollBounds = new Rect();
        View playButtonView = findViewById(ResIdsBlockF.header);
        playButtonView.getRootView().getHitRect(scrollBounds);
        return playButtonView.getLocalVisibleRect(scrollBounds);
    }

    private void setPlayMode(int mode) {
       applyPlayMode(mode, true);
    }

    private boolean isSnackbarShown() {
        return currentSnackbar != null && currentSnackbar.isShown();
    }

    /**
     * Changing the mode away from the stored one clears this URI's session play state, so a game
     * started in the other mode is not resumed. A negative mode shows the plain play icon and is
     * never saved.
     */
    private void applyPlayMode(int mode, boolean save) {
        if (mode == 0) {
            modeView.setText(ResourceIds.label_play_mode_standard);
            playButton.setImageResource(ResIdsBlockE.ic_play);
        } else if (mode == 1) {
            playButton.setImageResource(ResIdsBlockE.ic_play_smart);
        } else {
            playButton.setImageResource(ResIdsBlockE.ic_play);
        }

        if (mode != packageConfig.getPlayMode())
            AppSession.getInstance().clearPlayState(getCurrentUriString());

        // modeView is left with empty text and only the dropdown arrow as its visible cue.
        modeView.setText("");
        Drawable drawable = getResources().getDrawable(ResIdsBlockE.ic_arrow_drop_down);
        modeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);

        onPlayModeChanged(mode);

        if (save && mode >= 0) {
            packageConfig.setPlayMode(mode);
            getSettingsConfigurator().save(previewController.getPackage(), packageConfig);
        }
    }
    private void onPlayModeChanged(int mode) {

    }

    /**
     * Runs when the save after an icon change succeeds. It re-checks the package if checkups are
     * on, then resolves the promise that openEditorWithUri's caller holds.
     */
    private void onCheckupComplete(DeferredPromise promise, Void aVoid) {
        if (isCheckupEnabled())
            runCheckup();

        promise.resolveNull();
    }

    private void updateSubjectViews(Subject subject) {
        if (subject == null) {
            findViewById(ResIdsBlockF.subject_placeholder).setVisibility(View.VISIBLE);
            findViewById(ResIdsBlockF.subject_container).setVisibility(View.GONE);
        } else {
            findViewById(ResIdsBlockF.subject_placeholder).setVisibility(View.GONE);
            findViewById(ResIdsBlockF.subject_container).setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(ResIdsBlockE.ic_edit_small);
            previewController.subjectTitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }


    private static void rejectPromise(DeferredPromise promise, Throwable throwable) {
        promise.reject(throwable);
    }

    private static void cancelPromise(DeferredPromise promise, Void aVoid) {
        promise.cancel();
    }

    /**
     * Chains the save onto the outer promise: success resolves it through onCheckupComplete, an
     * error rejects it, and a cancel cancels it.
     */
    private void chainIconUpdate(boolean push, final DeferredPromise promise, Object result) {
        scheduleSaveWithProgress(push).then(value -> onCheckupComplete(promise, (Void) value))
                .catchError(error -> rejectPromise(promise, (Throwable) error))
                .onCancel(value -> cancelPromise(promise, (Void) value));
    }

    /**
     * The background copy of the icon failed. The caller gets a generic error that wraps the
     * cause, and refresh replaces the loading placeholder with the package's real state.
     */
    private void failIconUpdate(DeferredPromise promise, Throwable throwable) {
        promise.reject(new IllegalStateException(getString(ResourceIds.message_unexpected_error),
                throwable));
        refresh();
    }

    private static void cancelIfPending(Task2 task, Void aVoid) {
        if (task != null && !task.isDone())
            task.cancel();
    }

    private static void cancelPendingTask(DeferredPromise promise, Void v) {
        promise.cancel();
    }

    /**
     * Picks how to store the icon from the URI's form. http or https URLs are kept as a plain icon
     * URI, content URIs are read through the content resolver, and anything else is read as a file
     * path. The returned promise settles only after the follow-up save, and a null URI is rejected
     * at once.
     */
    private Task2 applyIcon(String uri, boolean push) {
        final QcmFile file = (QcmFile) previewController.getPackage();

        if (file == null)
            return ImmediatePromise.rejected(new IllegalStateException(getString(ResourceIds.message_unexpected_error)));

        if (uri != null) {
            final  String path = uri;
            final DeferredPromise promise = new DeferredPromise();
            final ProjectViewerActivity activity = this;
            CacheFactory.getExecutor().execute(new SimpleJob() {
                @Override
                protected Void doInBackground(Job.PromiseArgs args) throws IOException {
                    if (path.startsWith("http://") || path.startsWith("https://")) {
                            file.setIconUri(path);
                    } else  if (path.startsWith("content://")) {
                        Uri uri = Uri.parse(path);
                        // The entry is named after the decimal hash of the URI string, so applying
                        // the same URI twice gives the same entry name.
                        file.getResEditor().setIcon(getContentResolver().openInputStream(uri), String.valueOf(path.hashCode()));
                    } else {
                        file.getResEditor().setIcon(new FileInputStream(path), String.valueOf(path.hashCode()));
                    }

                    return null;
                }
            }).onSuccess(result -> activity.chainIconUpdate(push, promise, result))
                    .onError(error -> activity.failIconUpdate(promise, (Throwable) error));


            return promise;
        }

        return ImmediatePromise.rejected(new IllegalStateException(getString(ResourceIds.message_no_icon_selected)));
    }

    /**
     * After the questions are saved, the screen refreshes and the import's resource entries are
     * copied in. The promise follows that copy only if it has not been cancelled or otherwise
     * settled in the meantime.
     */
    private void finishImport(DeferredPromise promise, ImportResult result, Void aVoid) {
        refresh();
        if (!promise.isSettled())
            promise.follow(MediaUtils.importResources(this, getString(ResourceIds.message_importing_resources),result.resourceEntries, getFile(), true));
    }

    private Task2 handleImportResult(ImportResult result) {
        final List<Qcm> qcmList = result.qcmList;

        // The questions are added to the questionnaire in memory before the save starts. The
        // save's error and cancel are forwarded to the returned promise, and cancelling that
        // promise cancels the save if it is still running.
        if (qcmList != null && !qcmList.isEmpty()) {
            try {
                previewController.getPackage().getQuestionnaire().addQcmList(qcmList);
                final DeferredPromise promise = new DeferredPromise();
                final Task2 saveTask = scheduleSave()
                            .catchError(error -> promise.reject((Throwable) error))
                            .onCancel(value -> cancelPendingTask(promise, (Void) value))
                            .then(value -> finishImport(promise, result, (Void) value));
                    promise.onCancel(value -> cancelIfPending(saveTask, (Void) value));
                return promise;
            } catch (IOException e) {
                return ImmediatePromise.rejected(e);
            }
        }

        QPackage source = result.getSource();
        // With no questions to add, the result decides the error. A null source that is not of
        // type "qxt" is an invalid package, a null list is a missing source, and an empty list is
        // an unsupported source; showImportError turns the last two into the "unsupported" toast.
        if (source == null && !Objects.equals(result.sourceType, "qxt"))
            return ImmediatePromise.rejected(new QPackage.InvalidQPackageException("The QPackage from the ImportResult is Null"));
        if (qcmList == null)
            return ImmediatePromise.rejected(new FileLoader.MissingSourceException(source));
        else
            return ImmediatePromise.rejected(new FileLoader.UnsupportedSourceException(source));
    }

    private Task2 findPendingSave() {
        // Uses the same registry key as createSaveTask and isSaving. With no registered job it
        // resolves with null at once, so callers continue right away.
        Job task = CacheFactory.getRegistry().get("editor_changes_saving:"+getCurrentUriString());
         if (task  != null)
             return new BackgroundTask(task);
         else return ImmediatePromise.resolved(null);
    }

    private void chainSave(DeferredPromise promise, Object result) {
        promise.follow(createSaveTask());
    }

    /**
     * Registering under the key fails when a job is already there. If that job has since left the
     * registry, the caller gets the error. If it is registered but not running, a new save is
     * chained onto its completion. If it is running, it is restarted and the caller gets a task
     * over that same job.
     */
    private Task2 createSaveTask() {
        String cacheKey = "editor_changes_saving:"+getCurrentUriString();
        ObjectCache cache = CacheFactory.getRegistry();
        try {
            return BackgroundTask.start(new SimpleJob() {
                boolean dirty = true;
                // The append list is only cleared, while the delete list is actually applied. Both
                // happen before Quasatro.save writes the package.
                private void commitChanges() throws IOException {
                    QcmFile qcmFile = getFile();
                    if (getPendingAppendUris() != null)
                        getPendingAppendUris().clear();

                    if (getPendingDeleteUris() != null) {
                        // Collections.synchronizedList locks on the list itself, so holding this
                        // lock keeps other threads from adding paths between the delete and the
                        // clear.
                        synchronized (pendingDeleteUris) {
                            MediaUtils.deleteEntries(pendingDeleteUris, getFile());
                            getPendingDeleteUris().clear();
                        }
                    }
                    // Subject icons are copied into the package only when the package URI is an
                    // editable local or document path.
                    if (isUriEditable())
                        refreshSubjectIcon();

                    Quasatro.save(qcmFile);
                }

                @Override
                protected void onCancelled(Job.PromiseArgs args) {
                    // Marking the job dirty when it is cancelled or interrupted makes its next run
                    // save again, so those changes are not skipped.
                    dirty = true;
                }

                @Override
                protected void onInterrupted(Thread t, Job.PromiseArgs args) {
                    dirty = true;
                }

                // Saves again as long as new changes were flagged during the previous pass.
                @Override
                protected Void doInBackground(Job.PromiseArgs args) throws IOException {
                    // dirty starts true, so the first run makes at least one pass.
                    while (dirty) {
                        dirty = false;
                        commitChanges();
                    }
                    return null;
                }
            }, cache, null, cacheKey);
        } catch (ObjectCache.CacheException e) {
            Job task = cache.get(cacheKey);
            if (task == null)
                return ImmediatePromise.rejected(e);
            else if (!task.isRunning()) {
                DeferredPromise promise = new DeferredPromise();
                task.onComplete(result -> chainSave(promise, result));
                return promise;
            } else {
                task.restart();
                return new BackgroundTask(task);
            }
        }
    }

    private void showImportError(Throwable error) {
        if (error instanceof  IOException)
            ToastUtils.makeToastFromResource(ProjectViewerActivity.this, ResourceIds.message_error, Toast.LENGTH_LONG)
                    .show();
        else if (!(error instanceof FileLoader.MissingSourceException) && !(error instanceof FileLoader.UnsupportedSourceException))
            ToastUtils.makeToastFromResource(ProjectViewerActivity.this, ResourceIds.message_unexpected_error, Toast.LENGTH_LONG)
                    .show();
        else
            ToastUtils.makeToastFromResource(ProjectViewerActivity.this, ResourceIds.message_import_unsupported, Toast.LENGTH_LONG)
                    .show();
    }

    private void finishEditorEdit(PackageEditorBuilder editorBuilder, QPackage qPackage, Boolean relay) {
        editorBuilder.launch(this);
        settingsManager.logEditQuestions("ProjectViewerActivity", qPackage);
        if (relay)
            settingsManager.logSaveProgressing("save_progressing_edit_q_and_a");
    }

    /**
     * Runs after any pending save finished. If a dialog was shown but is no longer showing,
     * nothing at all happens, not even the callback. The "saved" toast appears only when a save
     * was running and the caller forced the wait, and the callback gets whether a save was
     * running.
     */
    private void dismissProgress(ProgressDialogFragment dialog, boolean changes, boolean relay, CompletionCallback callback, Void v) {
        if (dialog == null || dialog.isShowing()) {
            if (changes && relay)
                ToastUtils.showFromResource(ProjectViewerActivity.this, ResourceIds.message_saved, Toast.LENGTH_LONG);

            if (dialog != null)
                dialog.dismiss();

            if (callback != null)
                callback.onComplete(changes);
        }
    }

    private static void dismissIfDone(ProgressDialogFragment dialog, Task2.TaskResult result) {
        // Closes the dialog once the task settles in any state other than 255; the dialog is owned
        // by the startSaveTask call that created it.
        if (result.getState() != 255 && dialog.isShowing())
            dialog.dismiss();
    }

    private void onExitConfirmed(Boolean relay) {
        if (relay)
            settingsManager.logSaveProgressing("save_progressing_cancel");

        // Calls the superclass directly, because this class's onBackPressed would start the save
        // wait again.
        super.onBackPressed();
    }



    private void handleExportResult(ExportResult result) {
        // A successful export finishes this screen; a failed one only shows a toast.
        if (result.hasError())
            ToastUtils.makeToastFromResource(this, ResourceIds.message_unexpected_error, Toast.LENGTH_SHORT).show();
        else finish();
    }

    private void runCheckupDelayed() {
            runCheckup();
    }

    private void updateIntentData(QPackage entity) {
        // Replaces the intent with a copy whose data is the reloaded package's URI, keeping the
        // old MIME type, so later reads of the intent see the current location.
        Intent intent = new Intent(getIntent());
        intent.setDataAndType(Uri.parse(entity.getUriString()), intent.getType());

        setIntent(intent);
    }

    @Override
    protected void updateTitleVisibility(AppBarLayout appBarLayout, int verticalOffset) {
        super.updateTitleVisibility(appBarLayout, verticalOffset);
        // h is the part of the app bar still expanded. At 10 px or less the bar counts as
        // collapsed. For example, a range of 300 with an offset of -295 gives 5, which is
        // collapsed.
        int h = appBarLayout.getTotalScrollRange() + verticalOffset;
        if (h <= 10) {
            // On collapse, the icon action moves into the toolbar and the inline icon_menu view is
            // hidden.
            if (toolbarExpanded) {
                if (optionsMenu != null)
                    optionsMenu.findItem(ResIdsBlockF.action_icon).setVisible(true);

                if (actionBarView != null)
                    actionBarView.setVisibility(View.INVISIBLE);
            }
            toolbarExpanded = false;

        } else {
            // On expand, the toolbar icon action is hidden only if the package has no icon, and
            // the inline view shows only when there is no icon.
            if (!toolbarExpanded) {
                boolean hasIcon = previewController.hasIcon();
                if (optionsMenu != null && !hasIcon)
                    optionsMenu.findItem(ResIdsBlockF.action_icon).setVisible(false);

                if (actionBarView != null)
                    actionBarView.setVisibility(hasIcon? View.GONE : View.VISIBLE);
            }
            toolbarExpanded = true;
        }
    }


    @Override
    protected void onViewsInitialized() {
        super.onViewsInitialized();

        findViewById(ResIdsBlockF.subject_placeholder).setOnClickListener(this);

        settingsManager = AnalyticsTracker.getInstance(this);

        playButton = findViewById(ResIdsBlockF.play_button);
        contentScroll = findViewById(ResIdsBlockF.scroll_view);
        playButton.setOnClickListener(this);
        // The play action in the app bar is shown only while the big play button is scrolled out
        // of view and the package has at least one question.
        contentScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            boolean appBar = false;
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                final QcmFile file = getFile();

                if (file == null)
                    return;

                if (optionsMenu != null) {
                    appBar = !isPlayViewVisible();

                    optionsMenu.findItem(ResIdsBlockF.action_play).setVisible(appBar &&  file.getQcmCount() > 0);
                }
            }
        });
        modeView = findViewById(ResIdsBlockF.play_mode);
        modeView.setOnClickListener(this);
    }

    @Override
    protected boolean interceptDisplay(final QPackage entity, boolean silent) {
        // Refuses to show the package (returns false) when the owner password in the intent does
        // not pass requestPermission(63, ...), or when the user password cannot open its
        // encryption protection.
        Log.d(ProjectViewerActivity.class.getSimpleName(), "current-read: "+entity.getUriString());

        Intent intent = getIntent();
        String oPassword = intent.getStringExtra("userPassword");
        String aPassword = intent.getStringExtra("ownerPassword");
        QcmFile qcmFile = entity instanceof QcmFile ? (QcmFile) entity:null;

        if (qcmFile != null) {
            if (!StringUtils.isEmpty(aPassword) && !qcmFile.requestPermission(63, aPassword)) {
                return false;
            }

            if (!StringUtils.isEmpty(oPassword) && qcmFile.isEncryptionProtected() && !qcmFile.isEncryptionProtectionOpened()) {
                try {
                    qcmFile.openEncryptionProtection(oPassword);
                } catch (com.quasatro.core.security.SecurityManager.SecurityException e) {
                    e.printStackTrace();
                    return false;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        QPackageConfig defaultConfig = QPackageConfig.defaultOne();

        // Loads this package's stored play settings, falling back to the defaults.
        packageConfig = getSettingsConfigurator().loadOrDefault(entity, defaultConfig);

        // A package with questions but no stored play settings makes the mode selector blink,
        // inviting the user to choose a mode.
        if (!getSettingsConfigurator().hasConfig(entity) &&
                entity.getSummary().getConfig().getTotalQuestionCount() > 0)
            modeView.setAnimation(AnimationUtils.loadAnimation(this,ResIdsBlockA.blink));

        // Applies the loaded mode with save set to false, so just opening the screen does not
        // write settings back.
        applyPlayMode(packageConfig.getPlayMode(), false);

        if (isCheckupEnabled()) {
            final  ProjectViewerActivity activity = this;
            // The first checkup runs 500 ms later rather than during display.
            QcmMaker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runCheckupDelayed();
                }
            }, 500L);
        }


        // The package is recorded in the recent list together with whether its URI can be edited
        // in place.
        QcmMaker.getRecentManager().register(entity, isUriEditable());

        updateViews();

        return super.interceptDisplay(entity, silent);
    }

    @Override
    protected void showErrorDialog(String message, Throwable error) {
        super.showErrorDialog(message, error);
    }

    @Override
    public QcmFile getFile() {
        return (QcmFile)getPackage();
    }

    @Override
    protected Job readPackageAsync(final String uri) {

        Author author = null;

        // The author comes from the "editor_author" parcelable extra when one is there. If reading
        // it fails, the error is logged and the package opens with a null author.
        if (getIntent().hasExtra("editor_author")) {

            try {
                author = (Author) getIntent().getParcelableExtra("editor_author");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return QcmFileManager.getInstance().open(uri, null, null, author);
    }

    public boolean registerEditorItem(EditorActivity.MenuContributor menu) {
        return registerEditorItemAt(menu , -1);
    }

    @Override
    protected void onPreviewCreated(PackageSummaryView previewController) {
        super.onPreviewCreated(previewController);

        Drawable drawable = getResources().getDrawable(ResIdsBlockE.ic_author);
        Drawable darkDrawable = getResources().getDrawable(ResIdsBlockE.ic_edit_small);

        previewController.setPlaceholder(0);
        previewController.authorView.setPadding(0, 0, 0, 0);
        previewController.authorView.setPaddingRelative(0, 0, 0, 0);
        previewController.authorView.setCompoundDrawablePadding(0);
        previewController.authorView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        previewController.authorView.setClickable(false);
        previewController.createdView.setCompoundDrawablesWithIntrinsicBounds(null, null,darkDrawable, null);


        previewController.descriptionView.setCompoundDrawablesWithIntrinsicBounds(null, null,darkDrawable, null);
        previewController.ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null,darkDrawable, null);
        previewController.levelView.setCompoundDrawablesWithIntrinsicBounds(null, null,darkDrawable, null);

        // selectableItemBackground is resolved once and shared with both binders, so every
        // editable row gets the same touch ripple.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        previewController.createdView.setBackgroundResource(outValue.resourceId);
        previewController.createdView.setClickable(true);

        previewController.levelView.setTextSize(20);

        previewController.createdView.setPadding(0, 0, 10, 0);
        previewController.levelView.setPadding(12, 0, 22, 0);
        previewController.difficultyView.setPadding(12, 0, 22, 0);

        ((LinearLayout.LayoutParams)previewController.difficultyView.getLayoutParams()).setMargins(0, 0, 30, 0);
        ((LinearLayout.LayoutParams)previewController.createdView.getLayoutParams()).setMargins(0, 0, 0, 0);
         Drawable arrowDrawable =  getResources().getDrawable(ResIdsBlockE.ic_arrow_drop_down);

        previewController.getAdapter().setEntryLayout(ResIdsBlockG.item_summary_entry);
        previewController.getAdapter().setEntryFactory(new SummaryEntryBinder(outValue, previewController, darkDrawable, arrowDrawable));
        previewController.getAdapter().setBinder(new PropertyBinder(this, outValue, previewController, darkDrawable, arrowDrawable));

    }

    /**
     * What the property rows' click listeners reach: the screen, and the summary view whose
     * summary they edit (PropertyBinder is one).
     */
    abstract static class SummaryBinder {
        final ProjectViewerActivity activity;
        final PackageSummaryView property;

        SummaryBinder(ProjectViewerActivity activity, PackageSummaryView property) {
            this.activity = activity;
            this.property = property;
        }
    }

    /**
     * Rows of type item_summary_entry get the small edit icon at their end, and every other row
     * type gets the dropdown arrow.
     */
    private class SummaryEntryBinder implements PropertyAdapter.EntryFactory {
        private final TypedValue outValue;
        private final PackageSummaryView previewController;
        private final Drawable darkDrawable;
        private final Drawable arrowDrawable;

        SummaryEntryBinder(TypedValue outValue, PackageSummaryView previewController, Drawable darkDrawable, Drawable arrowDrawable) {
            this.outValue = outValue;
            this.previewController = previewController;
            this.darkDrawable = darkDrawable;
            this.arrowDrawable = arrowDrawable;
        }

        @Override
        public void bindEntry(RecyclerView.ViewHolder viewHolder, int viewType) {
            viewHolder.itemView.setBackgroundResource(outValue.resourceId);
            if (viewHolder.itemView instanceof TextView) {
                ((TextView) viewHolder.itemView).setCompoundDrawablesWithIntrinsicBounds(null, null,
                        viewType == ResIdsBlockG.item_summary_entry ? darkDrawable : arrowDrawable, null);
            }
        }

    }

    public boolean registerEditorItemAt(EditorActivity.MenuContributor menu, int at) {
        // The contributor is added to editorCallbacks at the given position, and the result of
        // DateFormatter.add is returned as is.
        return DateFormatter.add(editorCallbacks, menu, true, at);
    }


    /**
     * The progress dialog cannot be cancelled by the user and is closed in onFinished, or at
     * destroy. onError and onSuccess return early once the activity is finishing.
     */
    protected void loadProjectAsync(final QPackage entity) {
        // Kept in shareDialog as well so onDestroy can close it.
        final ProgressDialog dialog = shareDialog = new ProgressDialog(this);
        dialog.setMessage(getString(ResourceIds.message_please_wait));
        dialog.setCancelable(false);
        dialog.show();
        // Paired with onTaskFinished in onFinished.
        FileUtils2.onTaskStarted(this);


        ShareHelper.shareWithOptions(entity, new ResultCallback() {
            @Override
            public void onError(Throwable error) {
                if (isFinishing())
                    return;
                MessageDialog2.createError(ProjectViewerActivity.this, ResIdsBlockE.ic_share_error, getString(ResourceIds.title_share_failed), (QProject) entity, error, false, new CompletionCallback() {
                    @Override
                    public void onComplete(Object result) {
                        // After the error dialog closes, checkups are turned on in the intent, so
                        // onStart and later saves keep re-checking the package too.
                        getIntent().putExtra("checkup_enable", true);
                        runCheckup();
                    }
                });
                settingsManager.logShareFailed("ProjectViewerActivity");
            }

            @Override
            public void onFinished(boolean success) {
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();

                FileUtils2.onTaskFinished(ProjectViewerActivity.this);
            }

            @Override
            public void onSuccess(Object result) {
                if (isFinishing())
                    return;

                settingsManager.logShareSucceeded("ProjectViewerActivity", (QPackage) result);
            }
        }, QcmMaker.getSettings().getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL);
    }

    /**
     * Called from the save job's background thread, before each write.
     */
    public void refreshSubjectIcon() {
        loadSubjectIcon(getFile());
    }

    /** The options menu's icon, import and compatibility items follow the package's new state. */
    private void updateViews() {
        invalidateOptionsMenu();
    }

    public Task2 scheduleSave() {
        return scheduleSaveWithProgress(false);
    }

    public Task2 openEditor(String uri) {
        return openEditorWithUri(uri, false);
    }

    public Task2 scheduleSaveWithProgress(boolean immediate) {
        // saving is read before createSaveTask, which registers the job itself. When a save was
        // already running and the result is a task over that same job, no handlers are attached
        // again, so the first call's handlers stay the only ones reporting.
        final boolean saving = isSaving();
        final Task2 task = createSaveTask();

        if (!saving || !(task instanceof BackgroundTask)) {
            task.catchError(error -> onReadError((Throwable) error))
                    .whenDone(result -> onCheckupEvent((Task2.TaskResult) result));
            // A non-immediate save shows a "saving" snackbar with a hide button while it runs,
            // then a "saved" snackbar on success; a cancel reloads the package.
            if (!immediate) {
                task.then(value -> showSnackbar((Void) value));

                task.onCancel(value -> showSuccessDialog((Void) value));
                Snackbar snackbar = Snackbar.make(previewController.authorView, StringResIds.message_saving, Snackbar.LENGTH_INDEFINITE);
                PromiseDialogHelper.fromPromiseOptional(this,
                        task, new ButtonSpec(new SnackbarHelper(snackbar)
                                        .setDismissible(true), getString(ResourceIds.action_hide),
                                1000L),
                        null, null, true);
            }
        }
        return task;
    }

    public Task2 openEditorWithUri(final String uri, boolean push) {

        // A non-empty URI first swaps the icon for a loading placeholder and shows the progress
        // bar. whenDone hides the bar again whatever the outcome.
        if (!TextUtils.isEmpty(uri)) {
            if (actionBarView != null)
                actionBarView.setVisibility(View.GONE);
            if (previewController.iconView != null) {
                previewController.iconView.setImageResource(ResIdsBlockE.ic_image_loading);
                previewController.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            progressBar.setVisibility(View.VISIBLE);

            updateViews();

        }

        return applyIcon(uri, push).then(new Task2.TaskHost() {
            @Override
            public void onPromise(Object result) {
                previewController.refreshIcon();
                if (actionBarView != null)
                    actionBarView.setVisibility(View.GONE);
                updateViews();
            }
        }).catchError(new Task2.TaskHost() {
            @Override
            public void onPromise(Object result) {
                Throwable error = (Throwable) result;
                error.printStackTrace();
                // Once the activity is finishing, the error goes to a toast, since a snackbar
                // needs a view on screen.
                if (isFinishing())
                    ToastUtils.makeToast(ProjectViewerActivity.this,
                            error.getMessage(), Toast.LENGTH_SHORT).show();
                else
                    Snackbar.make(previewController.authorView, ResourceIds.message_error, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();


            }
        }).whenDone(new Task2.TaskHost() {
            @Override
            public void onPromise(Object result) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void showMenuContributor(View targetView, final CompletionCallback callback) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(targetView.getContext(), targetView);

        menu.inflate(ResIdsBlockH.contributor);

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The callback gets the chosen item's order value from the inflated contributor
                // menu, not its id.
                if (callback != null)
                    callback.onComplete(item.getOrder());
                return false;
            }
        });
    }

    public Task2 importAndReport(ImportResult result) {
        // Errors from the import are turned into toasts here, and the same task is still returned
        // for callers that add their own handlers.
        return handleImportResult(result).catchError(error -> showImportError((Throwable) error));
    }

    /**
     * The correction modes (0 full, 1 review, 2 incentive) in a popup on the anchor; the callback
     * gets the mode picked.
     */
    public void showSortMenu(TextView anchor, final CompletionCallback callback) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(anchor.getContext(), anchor);
        for (int mode = 0; mode < 3; mode++)
            menu.getMenu().add(0, mode, mode, DateFormatter.getCorrectionModeName(this, mode));
        menu.setOnMenuItemClickListener(item -> {
            if (callback != null)
                callback.onComplete(item.getItemId());
            return false;
        });
        menu.show();
    }

    public void showConfirmMenu(View targetView, final CompletionCallback callback) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(targetView.getContext(), targetView);

        menu.inflate(ResIdsBlockH.confirm);

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (callback != null)
                    callback.onComplete(item.getItemId() == ResIdsBlockF.confirm_yes);
                return false;
            }
        });
    }

    public void showLanguageMenu(TextView targetView, final CompletionCallback callback) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(targetView.getContext(), targetView);

        String defaultLanguage = IconUtils.normalize(Locale.getDefault().getDisplayLanguage())
                +", "+Locale.getDefault().getLanguage().toUpperCase();

        // Item ids equal the list indices, so a selected id looks up its entry directly. For
        // example, 5 array languages get ids 0 to 4, the system language gets 5 if it is missing
        // from the list, and "other" gets the last id.
        final List list = new ArrayList(Arrays.asList(getResources().getStringArray(ResIdsBlockB.languages)));

        int order = 0;

        for (int i = 0; i < list.size(); i++) {
            menu.getMenu().add(0, i, i, (CharSequence) list.get(i));
            order = i;
        }


        // The device language is added as "Name, CODE", in the same form as the array entries, so
        // that parseSecondSegment extracts its code the same way.
        if (!list.contains(defaultLanguage)) {
            order++;
            menu.getMenu().add(0, order, order, defaultLanguage);
            list.add(defaultLanguage);
        }

        order++;
        menu.getMenu().add(0, order, order, getString(ResourceIds.label_other_language));
        list.add(getString(ResourceIds.label_other_language));

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (callback != null) {
                      String lang;

                    // An id at or beyond the list size falls back to the item's title and is
                    // logged as "out_bound". Either way the result is trimmed and upper-cased
                    // before it reaches the callback.
                    if (item.getItemId() < list.size()) {
                         lang = (String) list.get(item.getItemId());
                         lang = parseSecondSegment(lang);
                    } else {
                        settingsManager.logLanguageSelection("out_bound");
                        lang = item.getTitle() != null ? parseSecondSegment(item.getTitle().toString() ): getString(ResourceIds.label_unknown_language);
                    }
                    callback.onComplete(lang.trim().toUpperCase());
                }


                    return false;
            }
        });
    }
    @Override
    public boolean onViewClick(View view, PreviewOptions options, QPackage entity) {
        if (view.getId() == ResIdsBlockF.edit_questions) {
            openQuestionEditor(entity);
            return true;
        } else if (view.getId() == ResIdsBlockF.level) {
            chooseKnowledgeLevel();
            return true;
        } else if (view.getId() == ResIdsBlockF.subject_container) {
            chooseSubject();
            return true;
        } else if (view.getId() == ResIdsBlockF.rating_policy) {
            final RatingPolicyEditDialog dialog =  RatingPolicyEditDialog.show(this, entity.getSummary().getConfig().getRatingPolicyDefinition(), new CompletionCallback() {
                @Override
                public void onComplete(Object result) {
                    RatingPolicyDefinition ratingPolicyDefinition = (RatingPolicyDefinition) result;
                    // Read before setRatingPolicy, so it tells whether the package had a policy
                    // before. When the first policy is set, the row switches from the grey hint
                    // style to normal text.
                    final boolean withRating = entity.getSummary().getConfig().getRatingPolicyDefinition() != null;
                    previewController.setRatingPolicy(ratingPolicyDefinition);
                    if (!withRating)
                        setIconSizeSmall(previewController.ratingView);
                    scheduleSave();
                }
            });

            Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The policy dialog is limited to half the display height, for example 960 px on a
            // display 1920 px tall.
            dialog.setMaxHeight(size.y/2);

            Analytics.getInstance().dispatch("show_scoring_policy_selector", dialog);

            return true;
        } else if (view instanceof TextView) {
            final QSummary summary = entity.getSummary();
            int id = view.getId();
             String title = "";
            String hint = "";
            CompletionCallback callback = null;
            String dftString = ((TextView)view).getText().toString();

            if (id ==  ResIdsBlockF.title) {
                // The rename dialog reports through its own callback; this branch schedules no
                // save of its own and only confirms and refreshes on success.
                FileDialogs.showRenameDialog(this, (QcmFile) entity, new RenameQuizDialog.RenameCallback() {
                    @Override
                    public void onRenamed(QcmFile entity) {
                        Snackbar.make(previewController.authorView, ResourceIds.message_saved, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        refresh();
                    }

                    @Override
                    public void onError(Throwable error) {

                    }
                }).setTitle(getString(ResourceIds.title_rename)).setInputHint(getString(ResourceIds.hint_title));
                return true;
            } else if (id == ResIdsBlockF.description) {
                title = getString(ResourceIds.title_description);
                hint = getString(ResourceIds.hint_description);
                // The dialog is prefilled from the summary, not from the view, because an empty
                // description shows the hint text in the view.
                dftString = summary.getDescription();
                callback = new CompletionCallback() {
                    @Override
                    public void onComplete(Object result) {
                        entity.getSummary().setDescription((String) result);
                        scheduleSave();
                        refresh();
                    }
                };
            }

            if (callback != null) {
                InputDialog.newInputDialog(this, title, null, dftString,
                        hint, callback);
                return true;
            }
        }

        // Returns false for views that none of the branches handled, including text views other
        // than title and description.
        return false;
    }

    public Task2 startSaveTask(boolean force, CompletionCallback callback) {
        final boolean saving = isSaving();
        final ProgressDialogFragment dialogFragment;
        // The blocking "saving changes" dialog appears only when the caller forces the wait and a
        // save is actually running; otherwise the callback runs as soon as the check for a pending
        // save resolves.
        if (force && saving) {
            dialogFragment = ProgressDialogFragment.show(this,
                    getString(ResourceIds.message_saving_changes));
        } else dialogFragment = null;

        final Task2 task = findPendingSave()
                .then(value -> dismissProgress(dialogFragment, saving, force, callback, (Void) value));

        if (dialogFragment != null) {
            // This also closes the dialog when the wait ends in an error, which the then-handler
            // does not cover.
            task.whenDone(result -> dismissIfDone(dialogFragment, (Task2.TaskResult) result));
        }

        return task;
    }

    @Override
    protected void refresh() {
        super.refresh();
        updateViews();
    }

    @Override
    public void onSummaryChange(View view, PreviewOptions options, QPackage entity, boolean refresh) {
        // Re-runs interceptDisplay so the play settings, checkup and recent entry follow the
        // changed summary.
        if (refresh)
            interceptDisplay(entity, false);
    }

    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    public void showOverflowMenu() {
        final View v = actionBarView;
        // Anchored to the inline icon_menu view; the three items are the same icon sources the
        // options menu offers.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);

        menu.inflate(ResIdsBlockH.icon_sources);

        menu.show();

        menu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ResIdsBlockF.camera)
                    launchCamera();
                else if (item.getItemId() == ResIdsBlockF.gallery)
                    chooseImage();
                else if (item.getItemId() == ResIdsBlockF.link)
                    promptForLink();
                return false;
            }
        });
    }



    protected void checkBeforeLoad(final QPackage entity) {
        // For non-premium users, showSharePrompt returns true when it shows its prompt. The share
        // then starts only if the prompt ends with RESULT_OK. When no prompt is shown, the share
        // starts directly.
        if (!AppSession.isPremium() && FileDialogs.showSharePrompt(this,
                new CompletionCallback() {
                    @Override
                    public void onComplete(Object resultCode) {
                        if ((Integer) resultCode == Activity.RESULT_OK)
                            loadProjectAsync(entity);
                    }
                }))
            return;

        loadProjectAsync(entity);
    }

    @Override
    public EditorOptions.Provider getEditorOptions() {
        return null;
    }

    @Override
    public Bundle getBundle() {
        return null;
    }

    public boolean isSaving() {

        // True while the save job for the current URI is running in the shared registry;
        // createSaveTask registers under this same key.
        return CacheFactory.getRegistry().isRunning("editor_changes_saving:"+getCurrentUriString());
    }

    @Override
    public List getPendingAppendUris() {
        return pendingAppendUris;
    }

    @Override
    public boolean hasPendingResources() {
        // Either list being non-empty counts; the ambiance dialog's dismiss handler uses this to
        // decide whether a save is needed.
        return (getPendingAppendUris() != null && !getPendingAppendUris().isEmpty())
                || (getPendingDeleteUris() != null && !getPendingDeleteUris().isEmpty());
    }

    @Override
    public boolean onPropertyIntercept(View v, Property p, int position) {
          // The "supports" and "config_editing_protected" rows only explain their values in a
          // dialog and consume the click. Other rows are logged and left to the default handling.
          if ("supports".equals(p.getExtra())) {
              String title = getString(ResourceIds.label_supports)+" : "+p.value;
              String message =  getString(ResourceIds.message_supports_info);
              MessageDialog.show(this, ResIdsBlockE.ic_supports, title, message, new String[]{getString(ResourceIds.action_ok)}, null);
              return true;
          } else if ("config_editing_protected".equals(p.getExtra())) {
              String title = getString(ResourceIds.title_config_editing)+" : "+p.value;
              String message = getString(ResourceIds.message_config_editing_info);
              MessageDialog.show(this, ResIdsBlockE.ic_lock, title, message, new String[]{getString(ResourceIds.action_ok)}, null);
              return true;
          }

          if (settingsManager != null)
              settingsManager.logPropertyClicked("projectview", p.getExtra());

          return false;
    }






    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, so the onRestart that follows this return skips refreshSynced.
        returningFromActivity = true;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34 || requestCode == 33) {

                final String uri ;

                if (requestCode == 34) {
                    // For the camera, the target URI was parked in the content description by
                    // setCaptureDescription; string concatenation turns a missing one into "null".
                    uri = ""+previewController.iconView.getContentDescription();
                } else if (requestCode == 33) {
                    uri = data.getData().toString();
                } else {
                    uri = null;
                }

                if (uri != null) {
                    openEditorWithUri(uri, true).then(new Task2.TaskHost() {
                        @Override
                        public void onPromise(Object result) {
                            Uri uriObj = Uri.parse(uri);

                            // A local capture file is deleted once its image has been copied into
                            // the package as the icon; content URIs are left alone.
                            if (uriObj.getScheme() == null || "file".equals(uriObj.getScheme()))
                                new File(uriObj.getPath()).delete();

                            final Snackbar snackbar = Snackbar.make(previewController.descriptionView, ResourceIds.message_icon_updated, Snackbar.LENGTH_LONG)
                                    .setAction(ResourceIds.action_edit, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            replaceImage();
                                        }
                                    });

                            // The "icon updated" snackbar, with its edit action, appears 800 ms
                            // later.
                            previewController.iconView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    snackbar.show();
                                }
                            }, 800L);

                        }
                    });
                } else {
                    Snackbar.make(previewController.descriptionView, ResourceIds.message_unexpected_error, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED ) {
            Snackbar.make(previewController.descriptionView, ResourceIds.message_action_cancelled, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            Snackbar.make(previewController.descriptionView, ResourceIds.message_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back waits for any running save to finish before the screen closes.
        startSaveTask(true, result -> onExitConfirmed((Boolean) result));
    }

    @Override
    public void onClick(View view) {
        // While the removal undo snackbar is up, taps are refused with a message, so no other
        // action can start before the removal is committed or undone.
        if (isSnackbarShown()) {
            ToastUtils.makeToastFromResource(this, ResourceIds.message_action_pending, Toast
                    .LENGTH_LONG)
                    .show();
        } else {

            if (view.getId() == ResIdsBlockF.icon_menu) {
                showOverflowMenu();
            } else if (view.getId() == ResIdsBlockF.subject_placeholder) {
                chooseSubject();
            } else if (view.getId() == ResIdsBlockF.play_button) {
                onPlayClicked();
            } else if (view == modeView) {
                showEditorMenu();
            }
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity was recreated, so the first onRestart skips
        // its refresh as after a return.
        returningFromActivity = savedInstanceState != null;

        if (savedInstanceState != null) {
             // Restores the resource URIs that onSaveInstanceState copied out, so a recreated
             // screen still deletes or keeps them on its next save.
             List appendUris = savedInstanceState.getStringArrayList("pendingResUriToAppend");
             List deleteUris = savedInstanceState.getStringArrayList("pendingResUriToDelete");

            if (appendUris != null && !appendUris.isEmpty()) {
                pendingAppendUris.addAll(appendUris);
            }

            if (deleteUris != null && !deleteUris.isEmpty()) {
                pendingDeleteUris.addAll(deleteUris);
            }
        }
        setContentFromIntent(ResIdsBlockG.activity_project_viewer, AppSession.getRuntime());

        progressBar = findViewById(ResIdsBlockF.progress_bar);

        onboarding = OnboardingManager.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResIdsBlockH.project_viewer, menu);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The share dialog is closed before super.onDestroy, while its window still belongs to
        // this activity.
        if (shareDialog != null && shareDialog.isShowing())
            shareDialog.dismiss();
        super.onDestroy();
        if (previewController != null)
            previewController.refreshAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getItemId() == ResIdsBlockF.export) {

            FileDialogs.showExportDialog(this, (QcmFile) previewController.getPackage(), result -> handleExportResult(ExportResult.of(result)));

        } else if (id == ResIdsBlockF.camera) {
            launchCamera();
        } else if (id == ResIdsBlockF.gallery) {
            chooseImage();
        } else if (id == ResIdsBlockF.link) {
            promptForLink();
        } else if (id == ResIdsBlockF.action_play) {
            onPlayClicked();
        } else if (id == ResIdsBlockF.share) {
            checkBeforeLoad(getFile());
        } else if (id == ResIdsBlockF.move || id == ResIdsBlockF.copy) {
            final  QcmFile file = getFile();


            ExportDialog.show(this, file, new CompletionListener() {
                @Override
                public void onComplete(Object result) {
                    // The Boolean tells whether the original was deleted, meaning it was moved.
                    // Either way checkups are turned on and run at once against the new state.
                    Boolean deleted = (Boolean) result;
                    if (deleted)
                        showMySpaceSnackbar(file);
                    getIntent().putExtra("checkup_enable", true);
                    runCheckup();
                }
            });

        } else if (id == ResIdsBlockF.remove_icon) {
            showUndoIconSnackbar();
        } else if (id == ResIdsBlockF.edit_icon) {
            replaceImage();
        } else if (id == ResIdsBlockF.import_questions) {
            settingsManager.logImportQuestions("pvw_menu");
            importFile();
        } else if (id == ResIdsBlockF.manage_compatibility) {
            settingsManager.logCompatibilityAction("manage_compatibility");
            QcmCompatibilityDialog.newQcmCompatibilityDialog(this, getFile(), new CompletionCallback() {
                @Override
                public void onComplete(Object result) {
                    refresh();
                }
            });
        } else if (id == ResIdsBlockF.fix_compatibility) {
            FileDialogs.showFixCompatibilityDialog(this, getFile(), new CompletionCallback() {
                @Override
                public void onComplete(Object value) {
                    Integer result = (Integer) value;
                    settingsManager.logCompatibilityAction("fix_compatibility_"+result);
                    // Only result 255 from the fix dialog rebuilds the menu and refreshes the
                    // screen.
                    if (result.intValue() == 255) {
                        invalidateOptionsMenu();
                        refresh();
                    }
                }
            });
        } else if (id == ResIdsBlockF.ambiance) {
            Analytics.getInstance().dispatch("edit_ambiance_soundtrack",
                    AmbianceEditBottomSheetDialog.newInstance(this, this,  new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The ambiance editor can add or queue resources; a save with the "saving"
                    // snackbar runs only if something is pending.
                    if (hasPendingResources())
                        scheduleSaveWithProgress(false);
                }
            }));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here commits a pending question removal, since the dismissal is not the undo
        // action.
        if (currentSnackbar != null && currentSnackbar.isShown())
            currentSnackbar.dismiss();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Without an icon, the action_icon item shows the overflow icon only while the header is
        // off-screen, and remove and edit are hidden. With an icon, all three show and action_icon
        // becomes the edit-image icon.
        if (previewController.getSummary() == null || StringUtils.isEmpty(previewController.getSummary().getIconUri())) {
            boolean shown = isHeaderVisible();
            menu.findItem(ResIdsBlockF.action_icon).setVisible(!shown);
            menu.findItem(ResIdsBlockF.action_icon).setIcon(ResIdsBlockE.ic_more);
            menu.findItem(ResIdsBlockF.remove_icon).setVisible(false);
            menu.findItem(ResIdsBlockF.edit_icon).setVisible(false);
        } else {
            menu.findItem(ResIdsBlockF.remove_icon).setVisible(true);
            menu.findItem(ResIdsBlockF.action_icon).setVisible(true);
            menu.findItem(ResIdsBlockF.edit_icon).setVisible(true);
            menu.findItem(ResIdsBlockF.action_icon).setIcon(ResIdsBlockE.ic_image_edit);
            collapsingToolbar.setTitle(getTitle());
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            menu.findItem(ResIdsBlockF.camera).setVisible(false);

        QPackageImpl file = getFile();

        if (file != null) {
            if (StringUtils.isEmpty(file.getIconUri()))
                menu.findItem(ResIdsBlockF.remove_icon).setVisible(false);
            menu.findItem(ResIdsBlockF.fix_compatibility).setVisible(legacyCompat);
            // Move and copy are hidden when the package's system differs from the current
            // runtime's system.
            if (file.getSystem() != AppSession.getRuntime().getSystem()) {
                menu.findItem(ResIdsBlockF.move).setVisible(false);
                menu.findItem(ResIdsBlockF.copy).setVisible(false);
            }
        } else menu.findItem(ResIdsBlockF.fix_compatibility).setVisible(false);

        // Contributors add their items again on every prepare, since the menu is rebuilt each time
        // it is invalidated.
        if (!editorCallbacks.isEmpty()) {
            for (EditorActivity.MenuContributor menuContributor : (ConcurrentLinkedQueue<EditorActivity.MenuContributor>) editorCallbacks)
                menuContributor.addMenuItems(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the pending source is retried by request code: 33 for the picker and 34 for
        // the camera. QMService is started on any grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == 33) {
                openImagePicker();
            } else if (requestCode == 34) {
                launchCamera();
            }
            QMService.start(this);
        } else {
            Snackbar.make(actionBarView, ResourceIds.message_permission_denied, Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No logic needed.
                        }
                    }).show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A normal return to the screen re-syncs the preview; the first restart after a recreation
        // or an activity result is skipped.
        if (!returningFromActivity  && previewController != null)
            previewController.refreshSynced();
        returningFromActivity = false;
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList("pendingResUriToAppend", new ArrayList(pendingAppendUris));
        outState.putStringArrayList("pendingResUriToDelete", new ArrayList(pendingDeleteUris));

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isCheckupEnabled())
            runCheckup();
    }

    @Override
    public void onSummaryUpdated(View host, PreviewOptions userArg, QPackage entity) {
        // Recomputed on every summary update, before onPrepareOptionsMenu and the onboarding below
        // read it.
        legacyCompat = CompatQuizHelper.isLegacyFlagSet(entity, "compat_bt_3_and_lower");
        titleView =  findViewById(ResIdsBlockF.title_view);
        actionBarView = findViewById(ResIdsBlockF.icon_menu);
        actionBarView.setOnClickListener(this);
        QSummary QSummary = entity.getSummary();
        final String title = QSummary.getTitle();
        setTitle(IconUtils.normalize(title));
        collapsingToolbar.setTitle(title);
        previewController.editQuestionsButton.setText(getString(ResourceIds.action_edit_questions).toUpperCase());
        previewController.editQuestionsButton.setOnClickListener(previewController);

        // The inline icon menu shows only when there is no icon, and the image view is emptied in
        // that case.
        if (StringUtils.isEmpty(QSummary.getIconUri())) {
            actionBarView.setVisibility(View.VISIBLE);
            previewController.iconView.setImageBitmap(null);
        } else {
             actionBarView.setVisibility(View.GONE);
        }

        if (StringUtils.isEmpty(QSummary.getDescription())) {
            applySubtleStyle(previewController.descriptionView);
            previewController.descriptionView.setText(getString(ResourceIds.hint_description));
        } else {
            setIconSizeSmall(previewController.descriptionView);
        }

        // The level is shown centered at level size only when both the minimum and the recommended
        // level are set; otherwise it shows as a grey hint.
        if (QSummary.getMinLevel() != null && QSummary.getRecommendedLevel() != null) {
            applyScaledSize(previewController.levelView, ResIdsBlockD.text_size_level);
            previewController.levelView.setGravity(Gravity.CENTER);
        } else {
            applySubtleStyle(previewController.levelView);
            previewController.levelView.setText(getString(ResourceIds.hint_level));
            previewController.levelView.setGravity(Gravity.LEFT);
        }


        updateSubjectViews(QSummary.getSubject());

        if (QSummary.getConfig().getRatingPolicyDefinition() == null) {
            applySubtleStyle(previewController.ratingView);
            previewController.ratingView.setText(ResourceIds.hint_rating_policy);
        }

        List properties = previewController.getAdapter().getProperties();

        boolean changed = false;

        // Extra rows are placed just before the last two rows. For example, with 6 rows index is
        // 4: "supports" goes in at 4, then if row 3 is not "config_editing_protected" that row
        // goes in at 4, leaving it at 4 and "supports" at 5.
        int index = properties.size()-2;

        if (!"supports".equals(((Property) properties.get(index)).getExtra())) {
            properties.add(index, Property.create(getString(ResourceIds.label_supports), getRatingLabel(entity.getSummary().getStringExtra("supports")), "supports"));
            changed = true;
        }

        if (!"config_editing_protected".equals(((Property) properties.get(index-1)).getExtra())) {
            properties.add(index, Property.create(getString(ResourceIds.label_config_editing_protected),
                    getString(QSummary.isPermissionProtected() ? ResourceIds.label_yes : ResourceIds.label_no),
                    "config_editing_protected"));
            changed = true;
        }

        // A trailing "buildToolsVersion" row is removed from the list.
        if ("buildToolsVersion".equals(((Property)properties.get(properties.size()-1)).getExtra())) {
            properties.remove(properties.size() -1);
            changed = true;
        }

        if (changed ) {
            // After any of the changes above, two rows starting at index minus 2 are passed to the
            // adapter's removeRange.
            previewController.getAdapter().removeRange(index-2, 2);
        }


        // The overview onboarding comes first. Only when it is not shown does the screen offer
        // remove-patch onboarding for legacy packages, or compatibility onboarding when that is
        // enabled.
        if (onboarding != null && !onboarding.show(this, "project_viewer", "overview", false, entity)) {
            if (legacyCompat)
                onboarding.show(this, "project_viewer", RemovePatchOnboarding.NAME, showOnboardingHints, entity);
            else if (ManageCompatibilityOnboarding.isEnable())
                onboarding.show(this, "project_viewer", ManageCompatibilityOnboarding.NAME, showOnboardingHints, entity);
        }

    }

     @Override
     public List getPendingDeleteUris() {
          return pendingDeleteUris;
     }

     @Override
     public Task2 createTask(Object... objArray) {
          // The cached package for the current URI is always dropped. A different URI passed as
          // the first argument becomes the current URI and is dropped too, so the load below reads
          // from storage.
          removeCachedPackage(currentUri);
         PayLoad payLoad = new PayLoad(objArray);
         if (payLoad.length() > 0) {
             String uri = payLoad.getStringVariable(0);
             if (uri != null && !uri.equals(currentUri)) {
                 currentUri = uri;
                 removeCachedPackage(uri);
             }
         }

         // After the reload, the intent's data is pointed at the loaded package's URI.
         return getLoadTask().then(result -> updateIntentData((QPackage) result));
     }

 }
