/*
 * Checks a package's feature needs against the built-in reference lists and, when something is
 * missing, walks the user through dialogs. buildFeatureCheck passes those lists, minus any
 * reference recorded through registerFeatureRef, to a FeatureResolver. checkFeatures then either
 * completes the caller's callback at once with code -1 or hands off to showFeatureProblem. Its
 * dialogs report back through one shared callback that logs an analytics event and may open the
 * itemised list built by showFeatureDialog. collectUsedFeatures works the other way: it inspects a
 * package's content and configuration and declares on its summary the features it relies on.
 */
package app.bootstrap;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.cache.FeatureResolver;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.SimpleRatingPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class PackageFeatures {
    /**
     * References passed to the resolver's ignore list on every check; filled only by
     * registerFeatureRef and never cleared here, so an entry lasts for the life of the process.
     */
    static final List usedFeatures;
    /**
     * Lazily filled cache of the normalised references of defaultFeatures; see
     * getDefaultFeatureRefs.
     */
    static final List defaultFeatureRefs;
    static final String[] readerFeatures;
    static final String[] defaultFeatures;

    static {
        usedFeatures = new ArrayList();
        defaultFeatureRefs = new ArrayList();
        // Each $type template yields one reference per handler type. For example, "open" gives
        // "quasatro.software.handler.answer.type:open:1:1".
        readerFeatures = new String[]{
                "quasatro.software.play.quiz:quizzer:1",
                "quasatro.software.play.exam:exam-simulator:1",
                "quasatro.hardware.audio.player:audio-player:1",
                "quasatro.software.audio.service:ambiance-sounds:1",
                "quasatro.software.rating:simple-rating-policy:2",
                "quasatro.software.handler.comment.media:$type-reader:1:1"
                        .replace("$type", "images"),
                "quasatro.software.handler.comment.media:$type-reader:1:1"
                        .replace("$type", "sounds"),
                "quasatro.software.handler.proposal.media:$type-reader:1:1"
                        .replace("$type", "images"),
                "quasatro.software.handler.proposal.media:$type-reader:1:1"
                        .replace("$type", "sounds"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "select_each"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "open"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "select_all"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "enumerate_all"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "enumerate_each"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "match_all_column"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "match_each_column"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "put_in_order"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "fill_in_all_blank"),
                "quasatro.software.handler.answer.type:$type:1:1"
                        .replace("$type", "fill_in_each_blank")
        };
        // Same array instance as readerFeatures, so buildFeatureCheck gets identical references
        // whatever the access mode.
        defaultFeatures = readerFeatures;
    }

    public static boolean registerFeature(QSummary.Feature feature) {
        return registerFeatureRef(feature.getReference());
    }

    /**
     * Returns true only the first time a reference is added; a duplicate leaves the list unchanged
     * and returns false.
     */
    public static boolean registerFeatureRef(String featureReference) {
        if (!usedFeatures.contains(featureReference)) {
            usedFeatures.add(featureReference);
            return true;
        }
        return false;
    }

    /** checkFeatures under the name QuizValidator calls. */
    public static FeatureResolver.Result resolve(FragmentActivity ac, QcmMaker.AccessMode mode, QPackage qPackage, CompletionCallback co) {
        return checkFeatures(ac, mode, qPackage, co);
    }

    public static FeatureResolver.Result checkFeatures(FragmentActivity ac,
                                                           QcmMaker.AccessMode mode, QPackage qPackage, CompletionCallback co) {
        // Builds the result first, so it is returned even while a dialog is still waiting for the
        // user.
        FeatureResolver.Result result = buildFeatureCheck(mode, qPackage);

        // A non-empty result defers the callback until the user answers. An empty one completes it
        // synchronously with code -1 and the result, so callers see the same Pair shape either
        // way.
        if (!result.isEmpty())
            showFeatureProblem(ac, mode, qPackage, result, co);

        else if (co != null)
            co.onComplete(new Pair<>(-1, result));

        return result;
    }

    public static FeatureResolver.Result buildFeatureCheck(QcmMaker.AccessMode mode, QPackage qPackage) {
        // The references named by the resolver's ignore list are left out of its verdict.
        FeatureResolver resolver = FeatureResolver.of(mode == QcmMaker.AccessMode.READER ?
                readerFeatures :
                defaultFeatures);

        if (!usedFeatures.isEmpty())
            resolver.ignore(usedFeatures);

        return resolver.resolve(qPackage);
    }

    /**
     * The first call fills the cache from defaultFeatures, normalising each entry through
     * Feature.create(ref, null).getReference(). Later calls return the same list without
     * rebuilding it.
     */
    private static List getDefaultFeatureRefs() {
        if (!defaultFeatureRefs.isEmpty())
            return defaultFeatureRefs;

        for (String ref : defaultFeatures)
            defaultFeatureRefs.add(QSummary.Feature.create(ref, null).getReference());

        return defaultFeatureRefs;
    }

    /**
     * Mutates the package summary: default references are ignored first, and each detected need is
     * then declared with useFeature. With a null context every description is null.
     */
    public static List collectUsedFeatures(Context context, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        summary.ignoreFeatures(getDefaultFeatureRefs());

        // Only an exact "quiz" value declares the quizzer feature; "quiz,exam" or "all" does not.
        if ("quiz".equals(summary.getStringExtra("supports")))
            summary.useFeature(QSummary.Feature.create("quasatro.software.play.quiz:quizzer:1:1",
                    context != null ? context.getString(ResourceIds.description_feature_quizzer) : null));

        // Any non-empty "sounds" resource section requires the audio player; a null or empty
        // section skips it.
        List<QPackage.Section.Entry> sounds = qPackage.getResource().getEntries("sounds");

        if (sounds != null && !sounds.isEmpty())
            summary.useFeature(QSummary.Feature.create("quasatro.hardware.audio.player:audio-player:1:1",
                    context != null ? context.getString(ResourceIds.description_feature_audio_player) : null));

        // The question loop runs only when the config reports at least one question.
        if (summary.getConfig().getTotalQuestionCount() > 0) {
            String type;

            for (Qcm q : qPackage.getQuestionnaire().getQcms()) {
                type = q.getType();

                // Empty and "auto" types need no handler feature. Every other type yields one
                // reference, e.g. "open" gives "quasatro.software.handler.answer.type:open:1:1",
                // so two questions of the same type call useFeature twice with the same reference.
                if (TextUtils.isEmpty(type) || "auto".equals(type))
                    continue;

                summary.useFeature(QSummary.Feature.create("quasatro.software.handler.answer.type:$type:1:1"
                                .replace("$type", q.getType()),
                        context != null ? context.getString(ResourceIds.description_feature_answer_type, new Object[]{type}) : null));
            }
        }

        // Only a definition whose type is SimpleRatingPolicy.TYPE_NAME is inspected; any other
        // policy declares nothing here.
        RatingPolicyDefinition policyDefinition = summary.getConfig().getRatingPolicyDefinition();

        if (policyDefinition != null &&
                SimpleRatingPolicy.TYPE_NAME.equals(policyDefinition.getType())) {
            SimpleRatingPolicy policy = new SimpleRatingPolicy(policyDefinition);

            // The rating feature is declared when marks differ from one per success, none on empty
            // and zero or one per failure. For example, success 2 or failure 0.5 triggers it,
            // while success 1, failure 1 and empty 0 does not; a failure deduction that is
            // negative does not trigger it either.
            if (policy.getMarksToApplyOnEmptyAnswer() != 0d ||
                    (policy.getMarksToAddPerSuccess() > 1d || policy.getMarksToAddPerSuccess() < 1d) ||
                    ((policy.getMarksToDeducePerFailure() > 0d && policy.getMarksToDeducePerFailure() < 1d) ||
                            policy.getMarksToDeducePerFailure() > 1d) ||
                    policy.getMarksToApplyOnEmptyAnswer() != 0d) {

                summary.useFeature(QSummary.Feature.create("quasatro.software.rating:simple-rating-policy:2:1",
                        context != null ? context.getString(ResourceIds.description_feature_quizzer) : null
                ));
            }
        }

        // Ambiance sounds are needed only when the summary carries a non-empty sound URI.
        if (!TextUtils.isEmpty(summary.getSoundUri())) {
            summary.useFeature(QSummary.Feature.create("quasatro.software.audio.service:ambiance-sounds:1:0",
                    context != null ? context.getString(ResourceIds.description_feature_ambiance_sounds) : null));
        }

        // The list reflects everything declared above together with whatever the summary already
        // held.
        return summary.getUsedFeatures();
    }

    /**
     * Builds a plain-text report with an optional section followed by a required section. Each
     * entry reads "*name (V->version)" and then ">description", with a blank line between entries
     * but none after the last. A result with required features offers only a close button;
     * otherwise it offers continue and cancel. The callback is handed to the dialog unchanged, so
     * its answer re-enters the caller's flow.
     */
    private static CommonDialog showFeatureDialog(FragmentActivity ad,
                                                        FeatureResolver.Result result,
                                                        CompletionCallback callback) {

        List optionFeatures = result.getOptional();
        List requiredFeatures = result.getRequired();
        String message = "";

        if (optionFeatures != null && !optionFeatures.isEmpty()) {
            message += "---------------------------\n";
            message += "## " + ad.getString(ResourceIds.title_optional_features) + "##";
            message += "\n---------------------------";
            int i = 0;
            for (Object obj : optionFeatures) {
                QSummary.Feature feature = (QSummary.Feature) obj;
                message += "\n*" + feature.getName() + " (V->" + feature.getVersion() + ")";
                message += "\n>" + feature.getDescription();

                if (i < optionFeatures.size() - 1)
                    message += "\n";

                i++;
            }
        }

        // A blank line separates the two sections only when the optional section wrote something.
        if (requiredFeatures != null && !requiredFeatures.isEmpty()) {
            if (!TextUtils.isEmpty(message))
                message += "\n\n";

            message += "---------------------------\n";
            message += "## " + ad.getString(ResourceIds.title_required_features) + "##";
            message += "\n---------------------------";
            int i = 0;
            for (Object obj : requiredFeatures) {
                QSummary.Feature feature = (QSummary.Feature) obj;
                message += "\n*" + feature.getName() + " (V->" + feature.getVersion() + ")";
                message += "\n>" + feature.getDescription();

                if (i < requiredFeatures.size() - 1)
                    message += "\n";

                i++;
            }
        }

        return MessageDialog.showDialogWithButtons(ad,
                        ResIdsBlockE.ic_warning,
                        ad.getString(ResourceIds.title_missing_features),
                        message,
                        result.hasRequired() ?
                                new String[]{ad.getString(ResourceIds.action_close)} :
                                new String[]{ad.getString(ResourceIds.action_continue), ad.getString(ResourceIds.action_cancel)},
                        callback)
                .setForceStackButtons(true);
    }

    /**
     * Chooses the error dialog for required features or the checkbox warning for optional ones.
     * Both report through resultCallback. With a null result or activity it returns without
     * calling the callback.
     */
    private static void showFeatureProblem(final FragmentActivity ad,
                                                 final QcmMaker.AccessMode mode,
                                                 final QPackage qPackage,
                                                 final FeatureResolver.Result result,
                                                 final CompletionCallback callback) {

        if (result == null || ad == null)
            return;

        // Shared by every dialog in this flow, including the detailed list, which receives this
        // same instance. Whatever the user picks there comes back through onResult as well.
        CompletionCallback resultCallback = new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer input) {
                onResult(input);
            }

            public void onResult(Integer code) {
                // Event key example: mode READER, required features missing, code -2 gives
                // "feature_missing_reader_e_2"; optional only gives "_w", and a null mode adds no
                // mode part.
                String key = "feature_missing_";

                if (mode != null)
                    key += mode.name().toLowerCase();

                if (result.hasRequired())
                    key += "_e";

                else if (result.hasOptional())
                    key += "_w";

                QcmMaker.getAnalytics().logSystemEvent(key + "_" + Math.abs(code));

                // -3, or -2 while required features are missing outside EDITOR and IMPORT, opens the feature list
                if (code == -3 || (result != null && result.hasRequired()
                        && code == -2 && mode != QcmMaker.AccessMode.EDITOR && mode != QcmMaker.AccessMode.IMPORT)) {
                    PackageFeatures.showFeatureDialog(ad, result, this);
                    return;
                }

                // The outer callback receives the raw code with the resolver result.
                if (callback != null) {
                    callback.onComplete(new Pair<>(code, result));
                }
            }
        };

        // Required features take precedence: when both kinds are missing, only this branch runs.
        if (result.hasRequired()) {
            //Some features are required
            AnalyticsTracker.getInstance(ad).logFeatureNfd("error", qPackage, mode);

            String message = ad.getString(ResourceIds.title_required_features_missing);

            // Import and editor modes get their own title and message plus an extra continue
            // button; other modes offer only cancel and details.
            if (mode == QcmMaker.AccessMode.IMPORT)
                message = ad.getString(ResourceIds.title_required_features_missing_import);

            else if (mode == QcmMaker.AccessMode.EDITOR)
                message = ad.getString(ResourceIds.title_required_features_missing_editor);

            MessageDialog.showDialogWithButtons(ad,
                    ResIdsBlockE.ic_error,
                    message,
                    ad.getString(mode == QcmMaker.AccessMode.EDITOR || mode == QcmMaker.AccessMode.IMPORT ?
                            ResourceIds.message_required_features_missing_editable :
                            ResourceIds.message_required_features_missing),
                    mode == QcmMaker.AccessMode.EDITOR || mode == QcmMaker.AccessMode.IMPORT ?
                            new String[]{ad.getString(ResourceIds.action_continue),
                                    ad.getString(ResourceIds.action_cancel),
                                    ad.getString(ResourceIds.action_details)} :
                            new String[]{ad.getString(ResourceIds.action_cancel), ad.getString(ResourceIds.action_details)},
                    resultCallback);

        } else if (result.hasOptional()) {
            //qPackage requires optional feature
            AnalyticsTracker.getInstance(ad).logFeatureNfd("warning", qPackage, mode);

            // The remember-choice store is keyed by mode and package URI, or "unknown_uri" for a
            // null package, so each package gets its own remembered answer per mode.
            CommonDialog dialog = Dialogs.showCheckboxDialog(
                    false,
                    Dialogs.memoryStore,
                    mode + ":warning_features_unavailable:" + (qPackage != null ? qPackage.getUriString() : "unknown_uri"),
                    new int[]{-1},
                    ad,
                    ResIdsBlockE.ic_warning,
                    ad.getString(ResourceIds.title_optional_features_missing),
                    ad.getString(ResourceIds.message_optional_features_missing),
                    ad.getString(ResourceIds.label_remember_choice),
                    new String[]{ad.getString(ResourceIds.action_continue), ad.getString(ResourceIds.action_cancel), ad.getString(ResourceIds.action_details)},
                    resultCallback);

            // When showCheckboxDialog returns no dialog, the flow continues as if -1 had been
            // chosen, so the caller still gets its completion.
            if (dialog == null)
                resultCallback.onComplete(-1);
        }
    }
}
