/*
 * Decides whether a quiz package can be opened or exported, through dialogs and callbacks rather
 * than return values alone. checkAccess calls checkPackage, which may show an outdated-package
 * dialog, post a ShowDialogTask for issues not yet flagged in the "Interpreter" store, or report
 * at once. The ResultListener2 it passes then opens the feature dialog from createCheckDialog, and
 * a shared CheckState gathers the code, feature result and compat flags. Updating an outdated
 * package runs SavingCheckTask, which validates every Qcm with collectErrors and either saves or
 * fails into an error dialog.
 */
package app.analytics;

import android.content.DialogInterface;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;

import app.billing.dialogs.PremiumDialogs;

import app.bootstrap.FeedbackManager;
import app.bootstrap.PackageFeatures;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.FeatureResolver;
import app.cache.FileLoader;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;

import app.dialogs.MessageDialog;

import app.exception.TypedArgumentException;

import app.premium.PremiumOrchestrator;

import app.promise.CompletionCallback;
import app.promise.Task2;

import app.core.AnalyticsProvider;

import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import app.storage.FileStorageBase;


import app.text.ClickableLinkMovement;

import utils.StringUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Filter;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and nested types, with no instance members of its own.
 */
public abstract class QuizValidator {
    /**
     * Maps the response pair from PackageFeatures.resolve: a first value of -2 opens the rating
     * flow, -1 hands the second value to the callback as a FeatureResolver.Result, and any other
     * value, or -1 with a null callback, does nothing. Unboxing requires first to be a non-null
     * Integer.
     */
    private static void handleDialogResult(FragmentActivity activity, CompletionCallback callback, Pair responseCodePair) {
        if (-2 == ((Integer) responseCodePair.first).intValue()) {
            FeedbackManager.rateOnPlayStore(activity);
        } else if (-1 == ((Integer) responseCodePair.first).intValue() && callback != null) {
            callback.onComplete((FeatureResolver.Result) responseCodePair.second);
        }
    }

    /**
     * Handles the outdated dialog: the positive button starts the check and save in runExport, and
     * any other button reports the button value itself as resCode with request code 2.
     */
    private static void onUpdateChoice(FragmentActivity activity, QPackage qPackage, final ResultListener2 callback, CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            runExport(activity, qPackage, callback);
        } else if (callback != null) {
            callback.onResult(which, 2);
        }
    }

    /**
     * Called when the check task succeeds; it reports resCode -1 with request code 3, which
     * checkAccess's listener treats as the signal to open the feature dialog if no result is held
     * yet. The Void argument is not read.
     */
    private static void notifySuccess(ResultListener2 callback, Void v) {
        if (callback != null) {
            callback.onResult(-1, 3);
        }
    }

    /**
     * Reports a rejected or failed check as resCode -2 with request code 2; checkAccess's listener
     * only stores 2 in CheckState.code for this pair, so isPassed stays false.
     */
    private static void notifyRejected(ResultListener2 callback) {
        if (callback != null) {
            callback.onResult(-2, 2);
        }
    }

    /**
     * Adapters that drop the dialog arguments so one Runnable can serve both a button listener and
     * a dismiss listener.
     */
    private static void runOnButton(Runnable r, CommonDialog d, int w) {
        r.run();
    }

    private static void runOnDismiss(Runnable r, DialogInterface d) {
        r.run();
    }

    /**
     * Continues after the error details screen: state 255 means the result value is a CommonDialog
     * still on screen, so r is deferred until that dialog's button or dismissal, and the dialog is
     * made non-cancelable. Any other state runs r at once.
     */
    private static void runAfterCheck(Runnable r, Task2.TaskResult result) {
        if (result.getState() == 255) {
            final CommonDialog cd = ((CommonDialog) result.getValue()).cancelable(false);
            cd.setOnButtonClickListener((d, w) -> {
                runOnButton(r, d, w);
            });
            cd.setOnDismissListener(dialog -> {
                runOnDismiss(r, dialog);
            });
        } else {
            r.run();
        }
    }

    /**
     * The positive button shows the collected errors, and tr is cast, so it must be a
     * ValidationException on that path; any other button runs r directly.
     */
    private static void onErrorChoice(FragmentActivity activity, Throwable tr, Runnable r, CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PremiumDialogs.showErrors(activity, (ValidationException) tr).onComplete((result) -> {
                runAfterCheck(r, (Task2.TaskResult) result);
            });
            return;
        }
        r.run();
    }

    private static void runOnCancel(Runnable r, DialogInterface dialog) {
        r.run();
    }

    /**
     * Shows the failure dialog with a details button and a cancel button. r, which reports
     * rejection, runs on the cancel path, after the details flow and on dismissal. The dialog is
     * not cancelable and auto-dismisses on a click.
     */
    private static void showErrorDialog(ResultListener2 listener, FragmentActivity activity, Throwable tr) {
        final Runnable r = () -> {
            notifyRejected(listener);
        };
        Dialogs.show(activity, ResIdsBlockE.errorIcon, activity.getString(ResourceIds.errorDialogTitle), activity.getString(ResourceIds.errorDialogMessage), new String[]{activity.getString(ResourceIds.errorDialogDetails), activity.getString(ResourceIds.cancel)}, (dialog, which) -> {
            onErrorChoice(activity, tr, r, dialog, which);
        }).applyDefaultStyle().setAutoDismiss(true).cancelable(false).setOnDismissListener(dialog -> {
            runOnCancel(r, dialog);
        });
    }

    /**
     * Logs the task state as part of the event name, e.g. state 1 gives "qz_certificate_fix_1",
     * then closes the progress dialog opened by runExport.
     */
    private static void markFixed(ProgressDialogFragment pd, Task2.TaskResult result) {
        QcmMaker.getInstance().logEvent("qz_certificate_fix_" + result.getState());
        pd.dismiss();
    }

    /**
     * Starts SavingCheckTask with the arguments (package, accumulateErrors = true, skipFilters =
     * false). All validation errors are gathered into one ValidationException instead of failing
     * on the first, and premium feature filtering applies.
     */
    private static Task2 createCheckTask(QPackage qPackage) {
        return BackgroundTask.start(new SavingCheckTask(), qPackage, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Shows the compatibility dialog; its button choice is handled by ExportClickListener, which
     * exports and then completes callback with state.
     */
    private static CommonDialog showConfirmDialog(FragmentActivity activity, QPackage qPackage, CompletionCallback callback, CheckState state) {
        return showBuildInfoDialog(activity, qPackage, new ExportClickListener(qPackage, callback, state, activity));
    }

    /**
     * Defers the issue dialog by 100 ms through QcmMaker.postDelayed; code is the issue count and
     * becomes the request code that ShowDialogTask reports back.
     */
    private static void postDelayedCheck(QPackage qPackage, int code, FragmentActivity activity, ResultListener2 listener) {
        QcmMaker.postDelayed(new ShowDialogTask(activity, code, qPackage, listener), 100L);
    }

    /**
     * Warns that the package is outdated, with the date formatted from the summary's updatedAt
     * string, which is passed twice to DateFormatter.format. The choice goes to onUpdateChoice,
     * and the width comes from a dimension resource.
     */
    private static void showOutdatedDialog(FragmentActivity activity, QPackage qPackage, ResultListener2 listener) {
        String updatedAt = qPackage.getSummary().getUpdatedAt();
        Dialogs.show(activity, ResIdsBlockE.outdatedIcon, activity.getString(ResourceIds.outdatedDialogTitle), activity.getString(ResourceIds.outdatedDialogMessage, DateFormatter.format(DateFormatter.pattern, updatedAt, updatedAt)), new String[]{activity.getString(ResourceIds.outdatedDialogUpdate), activity.getString(ResourceIds.cancel)}, (dialog, which) -> {
            onUpdateChoice(activity, qPackage, listener, dialog, which);
        }).applyDefaultStyle().setWidth(activity.getResources().getDimension(ResIdsBlockD.outdatedDialogWidth));
    }

    /**
     * Builds the compatibility dialog from three string resources, joining the message and note
     * with two HTML line breaks. A link whose uri contains "build_tools" opens a message with the
     * package's build tools version. Any other link, including a null uri, goes to QcmMaker's link
     * handler.
     */
    private static CommonDialog showBuildInfoDialog(final FragmentActivity activity, final QPackage qPackage, CommonDialog.ButtonClickListener callback) {
        return Dialogs.show(activity, ResIdsBlockE.compatIcon, activity.getString(ResourceIds.compatDialogTitle), activity.getString(ResourceIds.compatDialogMessage) + "<br/><br/>" + activity.getString(ResourceIds.compatDialogNote), new String[]{activity.getString(ResourceIds.compatDialogPositive), activity.getString(ResourceIds.compatDialogNegative)}, callback).setOnLinkClickListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLongClick(String spannedString) {
            }

            @Override
            public void onLinkClicked(String label, ClickableLinkMovement.LinkInfo linkInfo, String uri) {
                if (uri != null && uri.contains("build_tools")) {
                    String title = activity.getString(ResourceIds.buildToolsVersion) + " : (" + qPackage.getSummary().getConfig().getBuildToolsVersion() + ")";
                    String msg = activity.getString(ResourceIds.buildToolsInfo);
                    MessageDialog.show(activity, ResIdsBlockE.infoIcon, title, msg, new String[]{activity.getString(ResourceIds.ok)}, null);
                    return;
                }
                QcmMaker.getLinkHandler().open(activity, uri);
            }
        });
    }

    /**
     * Shows a progress dialog, then validates and saves the package in the background. Success
     * reports (-1, 3), an error opens the error dialog, and onComplete logs the state and
     * dismisses the progress dialog.
     */
    private static void runExport(FragmentActivity activity, QPackage qPackage, ResultListener2 callback) {
        ProgressDialogFragment pd = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.progressMessage));
        createCheckTask(qPackage).onSuccess((value) -> {
            notifySuccess(callback, (Void) value);
        }).onError((error) -> {
            showErrorDialog(callback, activity, (Throwable) error);
        }).onComplete((result) -> {
            markFixed(pd, (Task2.TaskResult) result);
        });
    }

    /**
     * Receives each ValidationError from collectErrors; throwing ValidationException stops the
     * scan at that error, as QcmCheckTask does when not accumulating.
     */
    public interface ErrorHandler {
        void handle(Throwable errorWrapper) throws ValidationException;
    }

    /**
     * Carries dialog outcomes as (resCode, requestCode). resCode is a button or status value such
     * as -1, -2, 6, 50 or 52. requestCode is either the issue count or a fixed step code of 2 or
     * 3.
     */
    public interface ResultListener2 {
        void onResult(int resCode, int requestCode);
    }

    /**
     * Collects the outcome of checkAccess: code holds the last requestCode received, result holds
     * the feature resolution, and tools holds the compat flags.
     */
    public static class CheckState {
        int code;
        FeatureResolver.Result result;
        List tools;

        public int getCode() {
            return this.code;
        }

        public boolean hasTools() {
            List list = this.tools;
            // False for both a null list and an empty list.
            return (list == null || list.isEmpty()) ? false : true;
        }

        public boolean isOk() {
            return getCode() == 0;
        }

        /**
         * True only when a result exists and is empty; a null result fails.
         */
        public boolean hasValidResult() {
            FeatureResolver.Result result = this.result;
            return result != null && result.isEmpty();
        }

        /**
         * Passed needs code 0, no compat flags and an empty feature result; for example, code 0
         * with tools ["x"] fails.
         */
        public boolean isPassed() {
            return isOk() && !hasTools() && hasValidResult();
        }
    }

    /**
     * Groups one or more ValidationErrors for a source object; the message is always empty, so
     * details must be read from getErrors().
     */
    public static class ValidationException extends Exception {
        protected List errors;
        protected Object source;

        /**
         * Null or empty varargs leave an empty, growable error list that addError can extend.
         */
        public ValidationException(Object _s, ValidationError... _errs) {
            super("");
            this.errors = new ArrayList();
            this.source = _s;
            if (_errs != null && _errs.length > 0) {
                this.errors.addAll(Arrays.asList(_errs));
            }
        }

        void addError(ValidationError er) {
            this.errors.add(er);
        }

        public List getErrors() {
            return this.errors;
        }
    }

    /**
     * One unsupported feature: payload is the offending object (questionnaire, Qcm, proposition or
     * comment) and type identifies the check, with values 1, 2 and 4 to 10 used here.
     */
    public static class ValidationError extends TypedArgumentException {
        public final Object payload;
        int type;

        public ValidationError(String message, Object target, int type) {
            this(message, target, type, null);
        }

        /**
         * extra goes to the superclass; collectErrors passes one only for the unsupported question
         * type.
         */
        public ValidationError(String message, Object target, int type, Object extra) {
            this(message, target, type, extra, null);
        }

        public ValidationError(String message, Object target, int type, Object extra, Throwable cause) {
            super(message, extra, cause);
            this.payload = target;
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * Saves the package only when no errors were accumulated, then defers to the base, which
     * returns false. doInBackground therefore still waits out the minimum duration and rethrows
     * any error.
     */
    static class SavingCheckTask extends QcmCheckTask {
        @Override
        protected boolean trySave(QPackage qPackage, ValidationException errors) throws IOException {
            if (errors == null) {
                qPackage.getSystem().save(qPackage);
            }
            return super.trySave(qPackage, errors);
        }
    }

    /**
     * Validates a whole package in the background. Arguments are read by position: 0 is the
     * package, 1 is an optional accumulateErrors and 2 is an optional skipFilters, which is passed
     * on as bypassPremium. Subclasses may override trySave to persist and buildResult to shape the
     * success value, which is null by default.
     */
    abstract static class QcmCheckTask extends AsyncTask {
        /**
         * Created on the first reported error when accumulateErrors is set; null means no error so
         * far.
         */
        ValidationException error;
        QPackage qPackage;
        boolean accumulateErrors = false;
        boolean skipFilters = false;

        protected Object buildResult(QPackage qPackage, ValidationException errors) {
            return null;
        }

        /**
         * Without accumulation, the first error is thrown at once and the scan ends. With it, the
         * first error creates the exception and later errors are appended to it.
         */
        private void reportError(ValidationError errorWrapper) throws ValidationException {
            if (!this.accumulateErrors) {
                throw new ValidationException(this.qPackage, errorWrapper);
            }
            if (this.error == null) {
                this.error = new ValidationException(this.qPackage, errorWrapper);
                return;
            }
            this.error.addError(errorWrapper);
        }

        /**
         * Returning true skips the minimum wait and the rethrow, so the result is built even when
         * errors exist.
         */
        protected boolean trySave(QPackage qPackage, ValidationException errors) throws IOException {
            return false;
        }

        @Override
        protected Object doInBackground(AsyncTask.PromiseArgs args) {
            try {
                this.qPackage = (QPackage) args.get(0);
                this.accumulateErrors = args.has(1) ? ((Boolean) args.get(1)).booleanValue() : false;
                this.skipFilters = args.has(2) ? ((Boolean) args.get(2)).booleanValue() : false;
                Questionnaire quiz = this.qPackage.getQuestionnaire();
                // A soundtrack on the questionnaire itself is reported as type 2 before any
                // question is checked.
                if (!StringUtils.isEmpty(quiz.getSoundUri())) {
                    reportError(new ValidationError("The quiz contains not supported soundtrack, file location=" + String.valueOf(this.qPackage), quiz, 2));
                }
                for (Qcm qcm : quiz.getQcms()) {
                    // Each Qcm goes through the premium-aware filter unless skipFilters is set;
                    // the lambda casts the error it receives back to ValidationError for
                    // reportError.
                    QuizValidator.validateFiltered(qcm, error -> reportError((ValidationError) error), this.skipFilters);
                }
                if (!trySave(this.qPackage, this.error)) {
                    // Keeps the task running at least 3000 ms from its start: with 1200 ms elapsed
                    // it sleeps 1800 ms, and past 3000 ms it does not sleep at all.
                    long duration = 3000L - getElapsedMillis();
                    if (duration > 0L) {
                        Thread.sleep(duration);
                    }
                    // The error is thrown only after the wait, so a failure is never reported
                    // sooner than a success.
                    if (this.error != null) {
                        throw this.error;
                    }
                }
                return buildResult(this.qPackage, this.error);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any throwable unchecked, so checked exceptions leave the task unchanged.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Checks one Qcm with premium filtering active.
     */
    public static void validate(Qcm qcm, ErrorHandler errorHandler) throws ValidationException {
        validateFiltered(qcm, errorHandler, false);
    }

    /**
     * Reports each unsupported setting of one Qcm to handler, skipping a check when a non-null
     * filter accepts its feature key; with a null filter every check reports. A null or "auto"
     * question type is never reported. Errors are handed over one by one, so a throwing handler
     * stops at the first.
     */
    public static void collectErrors(Qcm quiz, ErrorHandler handler, Filter filter) throws ValidationException {
        if (quiz.getType() != null && !"auto".equals(quiz.getType()) && (filter == null || !filter.apply("qcm_type_" + quiz.getType()))) {
            handler.handle(new ValidationError("The quiz contains not supported question type", quiz, 1, quiz.getType()));
        }
        // Both proposal limits share the "proposals_randomization" key, and a value above 0 in
        // either is reported, as type 4 or 5.
        if (filter == null || !filter.apply("proposals_randomization")) {
            if (quiz.getMaxPropositionPerExercise() > 0) {
                handler.handle(new ValidationError("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + quiz.getMaxPropositionPerExercise(), quiz, 4));
            }
            if (quiz.getMaxTruePropositionPerExercise() > 0) {
                handler.handle(new ValidationError("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + quiz.getMaxTruePropositionPerExercise(), quiz, 5));
            }
        }
        // Only the presence of the smart input key decides the check; its value is only appended
        // to the message.
        if (quiz.getExtras().containsKey("quasatro_allow_smart_input") && (filter == null || !filter.apply("proposal_input_help"))) {
            handler.handle(new ValidationError("The quiz contains not supported configuration regarding the state of the smart input help activation or not" + quiz.getExtras().get("quasatro_allow_smart_input"), quiz, 6));
        }
        // index counts every proposition, reported or not, so messages give its position in
        // getPropositions().
        int index = 0;
        for (Qcm.Proposition proposition : quiz.getPropositions()) {
            if (proposition.isCaseSensitive() && (filter == null || !filter.apply("proposal_case_sensitiveness"))) {
                handler.handle(new ValidationError("The quiz contains a case sensitiveness tag activated for proposition at index:" + index, proposition, 7));
            }
            // Media checks run only when the uri map is non-empty; image and sound are then tested
            // separately, as types 8 and 9.
            if (!proposition.getUriMap().isEmpty()) {
                if (proposition.getImageUri() != null && (filter == null || !filter.apply("qcm_proposal_media_images"))) {
                    handler.handle(new ValidationError("The quiz contains not supported media of type in comment at index:" + index, proposition, 8));
                }
                if (proposition.getSoundUri() != null && (filter == null || !filter.apply("qcm_proposal_media_sounds"))) {
                    handler.handle(new ValidationError("The quiz contains not supported media of type in comment at index:" + index, proposition, 9));
                }
            }
            if (!StringUtils.isEmpty(proposition.getEvalType()) && (filter == null || !filter.apply("answer_eval_type"))) {
                handler.handle(new ValidationError("The quiz contains not supported evalType configuration in proposition at index:" + index, proposition, 10));
            }
            index++;
        }
        int index2 = 0;
        // Comments get the same media checks and keys as propositions, with their own index.
        for (Qcm.Comment comment : quiz.getComments()) {
            if (!comment.getUriMap().isEmpty()) {
                if (comment.getImageUri() != null && (filter == null || !filter.apply("qcm_proposal_media_images"))) {
                    handler.handle(new ValidationError("The quiz contains not supported media of type in comment at index:" + index2, comment, 8));
                }
                if (comment.getSoundUri() != null && (filter == null || !filter.apply("qcm_proposal_media_sounds"))) {
                    handler.handle(new ValidationError("The quiz contains not supported media of type in comment at index:" + index2, comment, 9));
                }
            }
            index2++;
        }
    }

    /**
     * Filter for collectErrors, where true suppresses a check. bypassPremium allows every feature,
     * and a non-premium user is also allowed every feature. A premium user is allowed only the
     * features PremiumOrchestrator reports for that id.
     */
    private static boolean isAllowed(boolean bypassPremium, String id) {
        if (bypassPremium) {
            return true;
        }
        PremiumOrchestrator um = PremiumOrchestrator.getInstance();
        if (!um.isPremium()) {
            return true;
        }
        return um.hasFeature(id);
    }

    public static void validateFiltered(Qcm qcm, ErrorHandler errorHandler, boolean bypassPremium) throws ValidationException {
        collectErrors(qcm, errorHandler, (Filter<String>) id -> isAllowed(bypassPremium, id));
    }

    /**
     * Issue count from FileLoader; zero means there is no issue dialog to show.
     */
    public static int countIssues(QPackage qPackage) {
        return FileLoader.count(qPackage);
    }

    /**
     * Returns 2 for a null or outdated package and the issue count otherwise; checkAccess
     * continues only on 0. Results also reach callback: directly as (50, 0) when there are no
     * issues, as (52, count) when the stored flag is non-zero, or later from ShowDialogTask.
     */
    public static int checkPackage(final QPackage qPackage, final FragmentActivity activity, final ResultListener2 callback) {
        if (qPackage == null) {
            return 2;
        }
        qPackage.getSummary().isFeatureUsed("quasatro.hardware.audio.player:audio-player:1:1:1");
        QSummary summary = qPackage.getSummary();
        // Packages from build tools 4.0 or older updated after the cutoff must be updated first.
        if (summary != null && summary.getConfig().getBuildToolsVersion() <= 4.0f && summary.getUpdatedAtTimeStamp() >= 1685577600000L) {
            showOutdatedDialog(activity, qPackage, callback);
            return 2;
        }
        int count = countIssues(qPackage);
        // The dialog is posted only when issues exist and the "Interpreter" store holds 0 or
        // nothing under buildKey. ShowDialogTask writes 1 there when both flag bits 1 and 2 come
        // back. Example: count 3 with a stored 1 reports (52, 3) at once.
        if (count != 0 && getInterpreter().getInt(buildKey(qPackage), 0) == 0) {
            postDelayedCheck(qPackage, count, activity, callback);
        } else {
            if (callback != null) {
                callback.onResult(count == 0 ? 50 : 52, count);
            }
        }
        return count;
    }

    /**
     * Returns true only when the whole check finishes synchronously and passes. Asynchronous paths
     * return false and report through callback with the shared CheckState. In SINGLE workspace
     * mode, compat flags are checked and may route through the confirm dialog; otherwise wrapped
     * just forwards state.
     */
    public static boolean checkAccess(final FragmentActivity activity, QcmMaker.AccessMode forExport, final QPackage qPackage, CompletionCallback callback) {
        final CompletionCallback wrapped;
        final CheckState state = new CheckState();
        final boolean withCertificate = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;
        if (withCertificate) {
            wrapped = new CompletionCallback<FeatureResolver.Result>() {
                @Override
                public void onComplete(FeatureResolver.Result result) {
                    // Flags are read again after feature resolution. When flags are present, the
                    // confirm dialog opens only if they include "compat_bt_3_and_lower", and
                    // otherwise nothing further is reported.
                    state.tools = Arrays.asList(CompatQuizHelper.getCompatFlags(qPackage));
                    state.result = result;
                    if (state.hasTools()) {
                        if (!state.tools.contains("compat_bt_3_and_lower")) {
                            return;
                        }
                        QuizValidator.showConfirmDialog(activity, qPackage, callback, state);
                        return;
                    }
                    if (callback != null) {
                        callback.onComplete(state);
                    }
                }
            };
        } else {
            wrapped = new CompletionCallback<FeatureResolver.Result>() {
                @Override
                public void onComplete(FeatureResolver.Result result) {
                    if (callback != null) {
                        callback.onComplete(state);
                    }
                }
            };
        }
        // The listener records each requestCode in state.code. It opens the feature dialog for
        // request code 1 with resCode -1, 50 or 52, or for request code 3 when no result is held
        // yet. A synchronous (50, 0) from checkPackage only sets code to 0.
        if (checkPackage(qPackage, activity, new ResultListener2() {
            @Override
            public void onResult(int resCode, int requestCode) {
                CheckState checkState = state;
                checkState.code = requestCode;
                if (requestCode == 1) {
                    if (resCode == -1 || resCode == 50 || resCode == 52) {
                        checkState.result = createCheckDialog(activity, forExport, qPackage, wrapped);
                        return;
                    }
                    return;
                }
                if (requestCode == 3 && checkState.result == null) {
                    checkState.result = createCheckDialog(activity, forExport, qPackage, wrapped);
                }
            }
        }) != 0) {
            return false;
        }
        // Reached only when checkPackage returned 0.
        if (withCertificate) {
            state.tools = Arrays.asList(CompatQuizHelper.getCompatFlags(qPackage));
            if (state.hasTools()) {
                showConfirmDialog(activity, qPackage, callback, state);
                return false;
            }
        }
        // When no listener call produced a feature result, resolve now; otherwise the existing
        // result is reported straight to callback.
        if (state.result == null) {
            state.result = createCheckDialog(activity, forExport, qPackage, wrapped);
        } else if (callback != null) {
            callback.onComplete(state);
        }
        // Example: code 0, no flags and an empty result return true; a non-empty result returns
        // false even though callback may already have been called.
        if (state.isPassed()) {
            return true;
        }
        return false;
    }

    /**
     * Resolves package features for the access mode. The dialog's response pair is routed to
     * handleDialogResult, and the returned Result is what CheckState keeps.
     */
    private static FeatureResolver.Result createCheckDialog(final FragmentActivity activity, QcmMaker.AccessMode forExport, QPackage qPackage, final CompletionCallback callback) {
        return PackageFeatures.resolve(activity, forExport, qPackage, response -> {
            handleDialogResult(activity, callback, (Pair) response);
        });
    }

    /**
     * Key for the stored flag: the summary id, an underscore and the float rendered by string
     * concatenation, e.g. id "q1" gives "q1_7.2".
     */
    static String buildKey(QPackage qPackage) {
        return qPackage.getSummary().getId() + "_" + 7.2F;
    }

    /**
     * Shared key-value store, read by checkPackage and written by ShowDialogTask.
     */
    static FileStorageBase getInterpreter() {
        return AnalyticsProvider.forName("Interpreter");
    }

}
