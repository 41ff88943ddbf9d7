/*
 * Starts quiz play for a package and tells the registered listeners. playPackageChecked guards
 * against nulls and checks feature access, then tryPlay does one of three things: declines an
 * empty package, unlocks encryption with a stored or prompted password, or sends non-anonymous
 * surveys through agreement and identity dialogs. After that, startPlayerWithBundle picks the quiz
 * or exercise activity. Dialog callbacks re-enter tryPlay or startSurveyPlayer, so play can still
 * follow a false return. The listener list is shared static state, guarded by synchronizing on the
 * list itself.
 */
package app.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.bootstrap.FeedbackManager;
import app.bootstrap.PackageFeatures;
import app.cache.FeatureResolver;
import app.cache.NullableParcelable;
import app.core.AnalyticsProvider;
import app.dialogs.FileDialogs;
import com.android.qmaker.core.app.editor.PlayFlow;
import app.promise.CompletionCallback;
import app.resources.ResourceIds;
import app.storage.FileStorageBase;
import app.survey.ui.SurveyDialogs;
import utils.StringUtils;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.qcm.keystore.core.Form;
import com.quasatro.qcm.keystore.core.Repository;
import com.quasatro.survey.core.entities.Survey;

import java.util.ArrayList;
import java.util.List;

public abstract class QcmFileActions {
    /**
     * Static and shared by all callers; every access synchronizes on this list.
     */
    static final List<PlayListener> listeners = new ArrayList<>();

    private static boolean tryPlay(Context ctx, QPackage qPackage, String logpage, @Nullable String settingsConfName, @Nullable String name) {

        // Only in SINGLE workspace mode does a package with no questions stop here; removal is
        // offered only when the context is an activity.
        if (qPackage.getSummary().getConfig().getTotalQuestionCount() <= 0 && QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            if (ctx instanceof FragmentActivity) {
                FileDialogs.buildRemoveConfirmDialog((FragmentActivity) ctx, qPackage, "QPackagePLayer");
            }
            return false;
        }

        if (!Quasatro.isEncryptionProtectionOpened(qPackage)) {
            if (qPackage instanceof QcmFile) {
                // A stored user password is tried first. If it opens the file, the recursive call
                // finds the protection open and plays without a prompt.
                String bestUserPwd = QcmMaker.getInstance().getUserPasswordProvider().getPassword((QcmFile) qPackage);
                try {
                    if (!StringUtils.isEmpty(bestUserPwd) && ((QcmFile) qPackage).openEncryptionProtection(bestUserPwd)) {
                        return tryPlay(ctx, qPackage, logpage, settingsConfName, name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no working stored password, the password dialog takes over, and any play
            // happens from its callback.
            promptAndPlay(ctx, qPackage, logpage, settingsConfName, name);
            return false;
        } else {
            try {
                Survey survey = Survey.from(qPackage);
                // Only surveys that have a repository and are not anonymous need the pre-play
                // dialogs. A true result means a dialog now drives play, so this call returns
                // false.
                if (survey.getRepositoryCount() > 0 && !survey.isAnonymous()) {
                    if (checkSurveyRequirements(ctx, survey, logpage, settingsConfName, name)) return false;
                }
            } catch (Survey.InvalidSurveyException e) {
                // Not a survey, just a normal package
            }

            return startPlayer(ctx, qPackage, logpage, settingsConfName, name);
        }
    }

    private static void notifyListeners(Context ctx, QPackage qPackage, int mode, String source) {
        synchronized (listeners) {
            for (PlayListener listener : listeners) {
                listener.onPlayStarted(ctx, qPackage, mode, source);
            }
        }
    }

    /**
     * Uses the same store name that tryPlay gives the removal dialog; the store also holds the
     * survey agreement flags.
     */
    static FileStorageBase getPreferences() {
        return AnalyticsProvider.getStorage("QPackagePLayer");
    }

    private static final boolean startPlayer(Context ctx, QPackage qPackage, String source, @Nullable String settingsConfName, @Nullable String name) {
        return startPlayerWithBundle(ctx, qPackage, source, settingsConfName, name, null);
    }

    private static final boolean startPlayerWithBundle(Context ctx, QPackage qPackage, String source, @Nullable String settingsConfName, @Nullable String name, @Nullable Bundle bundle) {
        // The play mode comes from the play settings named by settingsConfName, resolved for this
        // package.
        int playMode = QcmMaker.getPlaySettings(settingsConfName).forPackage(qPackage).getPlayMode();
        PlayFlow mapping = QcmMaker.getInstance().createPlayFlow().setPlayBundle(bundle).setPackage(qPackage);
        // A non-empty name fixes the name shown during play through FixedNameProvider.
        if (!StringUtils.isEmpty(name))
            mapping.setNameProvider(new FixedNameProvider(name));

        // Play mode 1 runs as a quiz, any other mode as an exercise
        if (playMode == 1)
            mapping.setActivityClass(QuizActivity.class);
        else
            mapping.setActivityClass(ExerciseActivity.class);
        mapping.start(ctx);
        // Listeners are told only after the start call returns, and the method then reports true.
        notifyListeners(ctx, qPackage, playMode, source);
        return true;
    }

    /**
     * Uses the "default" settings configuration and no fixed name.
     */
    public static final boolean playPackage(Context ctx, QPackage qPackage, String source) {
        return playPackageWithMode(ctx, qPackage, source, "default");
    }

    public static final boolean playPackageWithMode(Context ctx, QPackage qp, String source, String conf) {
        return playPackageChecked(ctx, qp, source, conf, null);
    }

    public static final boolean playPackageChecked(Context ctx, QPackage qp, String source, String conf, @Nullable String name) {
        // A null package or context fails at once; the toast appears only when there is a context
        // to show it.
        if (qp == null || ctx == null) {
            if (ctx != null)
                ToastUtils.makeToastFromResource(ctx, ResourceIds.message_unable_to_play, Toast.LENGTH_LONG).show();
            return false;
        }

        if (ctx instanceof FragmentActivity) {
            final FragmentActivity activity = (FragmentActivity) ctx;
            // For activities the feature check runs first, and play starts here only if it allows
            // it. If it does not, this returns false, but the callback may still act later: a null
            // or empty result does nothing, the negative button opens rating, and the positive
            // button plays.
            boolean shouldContinue = PackageFeatures.checkFeatures(
                    activity, QcmMaker.AccessMode.READER, qp, new CompletionCallback<Pair<Integer, FeatureResolver.Result>>() {

                        @Override
                        public void onComplete(Pair<Integer, FeatureResolver.Result> dr) {
                            if (dr.second == null || dr.second.isEmpty())
                                return;
                            if (Dialog.BUTTON_NEGATIVE == dr.first) {
                                FeedbackManager.rateOnPlayStore(activity);
                            } else if (Dialog.BUTTON_POSITIVE == dr.first) {
                                tryPlay(ctx, qp, source, conf, name);
                            }
                        }
                    }).isAllowed();

            if (shouldContinue)
                return tryPlay(ctx, qp, source, conf, name);
            else
                return false;
        }
        return tryPlay(ctx, qp, source, conf, name);
    }

    static void startSurveyPlayer(Context context, Survey survey, String logpage, String conf, String name, Bundle bundle) {
        startPlayerWithBundle(context, survey, logpage, conf, name, bundle);
    }

    /**
     * A listener that is already present is ignored and false is returned. Negative indexes, and
     * any index from size minus one upward, append at the end; smaller indexes insert at that
     * position. For example, with three listeners, index 0 or 1 inserts and index 2 appends.
     */
    public static boolean insertListener(final int index, final PlayListener action) {
        synchronized (listeners) {
            if (listeners.contains(action)) return false;
            else if (index < 0 || index >= listeners.size() - 1) {
                listeners.add(action);
                return true;
            } else {
                listeners.add(index, action);
                return true;
            }
        }
    }

    public static boolean appendListener(PlayListener listener) {
        return insertListener(-1, listener);

    }

    public interface PlayListener {
        void onPlayStarted(Context activity, QPackage qPackage, int mode, String source);
    }

    /**
     * Does nothing unless the context is a running activity. Every dialog completion logs -1 and
     * re-enters tryPlay when second is true; cancelling logs 4.
     */
    private static void promptAndPlay(final Context context, final QPackage qPackage, final String packageSource, final String configuratorName, final String name) {
        if (!(context instanceof FragmentActivity)) return;

        final FragmentActivity activity = (FragmentActivity) context;

        if (activity == null || activity.isFinishing()) return;

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tracker.logEncryptedPlayShown(qPackage, 4);
            }
        };
        FileDialogs.createPasswordDialog(activity, qPackage, new CompletionCallback<Pair<String, Boolean>>() {

            @Override
            public void onComplete(Pair<String, Boolean> stringBooleanPair) {
                if (stringBooleanPair.second) {
                    tryPlay(activity, qPackage, packageSource, configuratorName, name);
                }
                tracker.logEncryptedPlayShown(qPackage, -1);
            }
        })

                .setOnCancelListener(onCancelListener);
    }

    private static boolean checkSurveyRequirements(Context context, Survey survey, String packageSource, String configuratorName, String name) {

        // Outside an activity this returns false, so tryPlay plays the survey without the dialogs.
        if (!(context instanceof FragmentActivity)) return false;

        final Repository repository = survey.getRepository(0);
        List<Form.Field> emptyFields = repository.getIdentities().getEmptyFields();
        final Form surveyForm = survey.getForm();
        // The agreement flag is keyed by the survey signature, so each signature is asked about
        // separately. The flag defaults to true and is set to false once a dialog completes.
        final String agreementKey = "survey_require_agreement_" + survey.getSummary().getLastComputedSignature();
        final NullableParcelable agreed = new NullableParcelable(getPreferences().getBoolean(
                agreementKey
                , true));


        // Build tools versions below 5 skip the identity step and go straight to the result
        // dialog.
        if (survey.getSummary().getConfig().getBuildToolsVersion() < 5f) {
            SurveyDialogs.createResultDialog((FragmentActivity) context, survey.getForm(), (Boolean) agreed.getIfInstance(Boolean.class), new CompletionCallback<Form>() {
                @Override
                public void onComplete(Form form) {
                    getPreferences().putBoolean(agreementKey, false);
                    Bundle bundle = new Bundle(form.getContentMap());
                    startSurveyPlayer(context, survey, packageSource, configuratorName, name, bundle);
                }
            });
            return true;
        }

        // Empty identity fields in the first repository get a start dialog built over just those
        // fields. SurveyAgreementListener then continues with the full survey form.
        if (!emptyFields.isEmpty()) {
            final Form emptyForm = new Form(repository.getIdentities().getEmptyFields());
            SurveyDialogs.createStartDialog((FragmentActivity) context, repository, emptyForm, (Boolean) agreed.getIfInstance(Boolean.class), new SurveyAgreementListener(agreementKey, surveyForm, context, agreed, survey, packageSource, configuratorName, name));
        } else {
            // When every identity field is filled, the result dialog alone collects the form, the
            // same way as the older build tools path.
            SurveyDialogs.createResultDialog((FragmentActivity) context, survey.getForm(), (Boolean) agreed.getIfInstance(Boolean.class), new CompletionCallback<Form>() {
                @Override
                public void onComplete(Form form) {
                    getPreferences().putBoolean(agreementKey, false);
                    Bundle bundle = new Bundle(form.getContentMap());
                    startSurveyPlayer(context, survey, packageSource, configuratorName, name, bundle);
                }
            });
        }

        // Returns true for every activity context, since a dialog now drives play.
        return true;
    }

    /**
     * Returns whether the listener was present.
     */
    public static boolean removeListener(PlayListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }
}
