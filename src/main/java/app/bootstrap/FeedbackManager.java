/*
 * Decides when to show the app's in-app feedback prompts (usefulness, store vote and rating,
 * community, email, update and translation notices) and shows them as dialogs. Every decision
 * reads the "feedback" key-value store through prefs(). Per prompt key it holds <key>_state (the
 * last answer, 0 if never answered), <key>_date, <key>_suggestion_count and
 * eligible_feedback_<key>, plus global keys for the time and type of the last prompt.
 * showFeedbackIfDue and shouldShowFeedback first pass the global throttle shouldAskFeedback, then
 * test keys in a fixed priority order and act on the first one due. The in-memory enabled flag
 * turns all of this off while false.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.AppUtils;
import analytics.GroupLinkOpener;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import app.promise.FragmentPager;
import app.promise.TaskFactory;
import resources.ClassicOptionsDialogStyle;
import resources.Strings;
import app.storage.FileStorageBase;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.onboardings.HomeBottomSheetOptionMenuOverviewOnboarding;
import com.quasatro.core.utils.PayLoad;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import store.KeyValueStore;

import utils.StringUtils;

import app.events.Analytics;
import app.text.ClickableLinkMovement;
import app.events.EventArgs;
import support.RelaunchHelper;

import app.core.AnalyticsProvider;

import network.NetworkUtils;

public class FeedbackManager {

    /**
     * Created lazily by getInstance. The constructor is private and only getInstance calls it, so
     * every `this` and every getInstance() in this class is the same object.
     */
    static FeedbackManager instance;

    /**
     * Analytics tag passed to logCommunication by the email and vote prompts.
     */
    final public String tag = "feeback";

    Context context;
    /**
     * Both handlers post to the main looper. delayHandler runs the re-enable runnables of
     * scheduleShow and requestFeedbackEvent. mainHandler runs delayed prompts from
     * showFeedbackIfDue and has its whole queue cleared before each new post.
     */
    Handler delayHandler, mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one pending re-enable runnable on delayHandler. It is kept so scheduleShow(…, true) can
     * cancel it and hasPendingFeedback can report it; a newer post overwrites the reference
     * without removing the older runnable from the queue.
     */
    Runnable pendingRunnable;
    /**
     * Not persisted, so it is true again after every process start. While false, showFeedbackIfDue
     * and shouldShowFeedback return false at once, and canAskRateInvitation falls back to false
     * when no explicit value is stored.
     */
    boolean enabled = true;

    private FeedbackManager(Context context) {
        this.delayHandler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Any vote state other than -1 or -3, including 0 (never asked) and 4 (cancelled), counts as
     * fresh and keeps this notice back. Eligibility defaults to off, so a caller must first call
     * setEligible("update_translation_info", true).
     */
    private boolean isTranslationInfoDue() {
        int state = prefs().getInt("gplay_vote_state", 0);
        boolean freshState = state != -3 && state != -1;

        // Only offered once the Play Store vote has been answered.
        return !freshState &&
                isEligible("update_translation_info", false) &&
                prefs().getInt("update_translation_info_state", 0) == 0;
    }

    /**
     * This rating prompt ignores the store vote state. It needs rate invitations allowed, explicit
     * eligibility (off by default), a stored state still equal to -2 (the default when nothing was
     * recorded), and the app-level canPromptRating.
     */
    private boolean isTranslationRatingDue() {
        return canAskRateInvitation() &&
                isEligible("update_translation_rating", false) &&
                prefs().getInt("update_translation_rating_state", -2) == -2 &&
                isRatingPromptAllowed();
    }

    /**
     * It uses the same gates as the translation rating, plus the rule from isTranslationInfoDue:
     * gplay_vote_state must be -1 or -3. Example: with vote state 4 after a cancelled vote dialog,
     * this returns false even if every other check passes.
     */
    private boolean isUpdateRatingDue() {
        if (!canAskRateInvitation()) return false;

        int state = prefs().getInt("gplay_vote_state", 0);
        boolean freshState = state != -3 && state != -1;

        return !freshState &&
                isEligible("update_rating", false) &&
                prefs().getInt("update_rating_state", -2) == -2 &&
                isRatingPromptAllowed();
    }

    /**
     * Needs eligibility (on by default), at least three days since first launch, and no -1 or -3
     * answer yet. It also needs any one of: a week since first launch, 7 added questions, or 3
     * quiz plays.
     */
    private boolean isUsefulnessDue() {
        return isEligible("usefulness", true) && isUsefulnessTimeDue()
                && (isDiscoverUser() || hasEnoughUsage() || hasEnoughCount());
    }

    /**
     * Not synchronized. The first call binds the instance to QcmMaker.getInstance() as its
     * context, and that context is later used for network and analytics checks.
     */
    public static FeedbackManager getInstance() {
        if (null == instance) {
            instance = new FeedbackManager(QcmMaker.getInstance());
        }

        return instance;
    }

    /**
     * startActivity throws when no app can view the link, and nothing here catches it. The
     * thank-you toast is shown only after a successful start.
     */
    public static void openFacebookPage(Activity a) {
        a.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://web.facebook.com/example-app-page/")));
        ToastUtils.makeToastFromResource(a, Strings.thank_for_like, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns 0 when no prompt type was ever recorded, or was cleared; otherwise it returns that
     * type's stored answer. shouldAskFeedback uses it to choose the shorter re-prompt interval.
     */
    private int getLastFeedbackState() {
        String type = getLastFeedbackType();
        if (StringUtils.isEmpty(type)) return 0;
        else return getStateOf(type);
    }

    public static boolean rateOnPlayStore(Activity a) {
        return rateAndVote(a, true);
    }

    public static boolean rateOnPlayStoreWithVote(Activity a, String message, boolean askOtherRate) {
        boolean success = true;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + a.getPackageName())));

            final FeedbackManager f = getInstance();
            // Gates checked in order: review suggestion allowed, askOtherRate set, neither rating
            // key answered -1 or -3, vote not already 5, two weeks since install, usefulness
            // answered -1, 7 added questions, and the app allows rating prompts.
            if (QcmMaker.getInstance().isReviewSuggestionAllowed()
                    && askOtherRate && !f.hasBlockedGplay() && f.getStateOf("gplay_vote") != 5
                    && f.isLoyalUser()
                    && f.isUsefulnessPositive()
                    && f.hasEnoughUsage()
                    && QcmMaker.getInstance().canPromptRating()) {
                // message is the channel name from the caller. The suggestion is logged only when
                // a channel is given.
                if (null != message) {
                    QcmMaker.getAnalyticsTracker().logRateSuggestion(message);
                }

                Toast.makeText(a, Strings.leaving_review_suggest, Toast.LENGTH_LONG).show();
                // recordFeedbackState also counts a suggestion and moves the global last-prompt
                // time to now.
                f.recordFeedbackState("gplay_vote", 5);
            } else if (askOtherRate) {
                Toast.makeText(a, Strings.leaving_review_suggest_no_more_suggest, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The channel goes in as the message argument, so it is what logRateSuggestion records.
     */
    public static boolean openPlayStore(Activity a, String channel, boolean askOtherRate) {
        return rateOnPlayStoreWithVote(a, channel, askOtherRate);
    }

    public static void sendFeedback(Context a, String subject, String body) {
        sendEmailIntent(a, subject, body);
    }

    /**
     * Every rating opened through rateAndVote or rateOnPlayStore logs the fixed channel
     * nav_gplay_and_rate_us.
     */
    public static boolean rateAndVote(Activity a, boolean askOtherRate) {
        return rateOnPlayStoreWithVote(a, "nav_gplay_and_rate_us", askOtherRate);
    }

    /**
     * The subject resource is formatted with a fixed build label. sendEmailIntent then appends the
     * diagnostic suffix and opens the mail app with no body.
     */
    public static void emailSupport(Activity a) {
        sendEmailIntent(a, a.getString(Strings.tech_email_help_subject, "Apex.5.0.11"), null);
        ToastUtils.makeToastFromResource(a, Strings.thank_for_help, Toast.LENGTH_LONG).show();
    }

    /**
     * Answers whether any requested prompt is due, without showing one. With null or empty keys it
     * checks a default list of eight keys, which leaves out the two translation keys and email_us.
     * The first due key returns true. Unlike showFeedbackIfDue, this method also tests
     * pro_discover. The context c is used only for the email check.
     */
    public static final boolean shouldShowFeedback(Context c, String... keys) {
        final FeedbackManager f = getInstance();
        if (!f.isEnabled()) return false;
        if (null == keys || keys.length == 0)
            keys = new String[]{"usefulness", "gplay_rate_5_stars", "gplay_vote", "pro_discover", "fbk_like", "fbk_gp_join", "update_info", "update_rating"};

        // The global throttle comes first: no key is even tested while it fails, so an eligible
        // key can still return false here.
        if (f.shouldAskFeedback()) {
            if (keys.length > 0) {
                final List<String> entries = Arrays.asList(keys);
                if (entries.contains("update_info")) {
                    if (f.isUpdateInfoDue()) {
                        return true;
                    }
                }

                if (entries.contains("update_rating")) {
                    if (f.isUpdateRatingDue()) {
                        return true;
                    }
                }

                if (entries.contains("update_translation_info")) {
                    if (f.isTranslationInfoDue()) {
                        return true;
                    }
                }

                if (entries.contains("update_translation_rating")) {
                    if (f.isTranslationRatingDue()) {
                        return true;
                    }
                }

                if (entries.contains("usefulness")) {
                    if (f.isUsefulnessDue()) {
                        return true;
                    }

                }

                if (entries.contains("gplay_rate_5_stars")) {
                    if (f.isGplayRateDue())
                        return true;
                }

                if (entries.contains("gplay_vote")) {
                    if (f.isGplayVoteDue())
                        return true;
                }

                if (entries.contains("pro_discover")) {
                    if (f.isProDiscoverDue())
                        return true;
                }

                if (entries.contains("fbk_like")) {
                    if (f.isFbkLikeDue())
                        return true;
                }

                if (entries.contains("fbk_gp_join")) {
                    if (f.isFbkGpJoinDue())
                        return true;
                }

                if (entries.contains("email_us")) {
                    if (f.isEmailUsDue(c))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Once any mailto communication has been logged (a time above 0), this prompt is never due
     * again. Otherwise it needs eligibility (on by default), no -1 or -3 answer, and three weeks
     * since first launch, 7 added questions, or 3 quiz plays.
     */
    private boolean isEmailUsDue(Context context) {
        boolean mailed = AnalyticsTracker.getInstance(context).communicationTimeFor("mailto") > 0;

        return !mailed &&
                isEligible("email_us", true) && isEmailUsNotDismissed() &&
                (isAdeptUser() || hasEnoughUsage() || hasEnoughCount());
    }

    /**
     * Used when all-files access is already held. Its single button is handled by
     * OnboardingClickListener, which relaunches the activity and requests storage access. owner
     * and manager passed to that listener are the same singleton. The dialog cannot be cancelled,
     * so the button is the only way out.
     */
    private CommonDialog createStorageConfirmDialog(FragmentActivity activity, String key) {

        final FeedbackManager manager = getInstance();

        // Line breaks in the message resource are turned into <br/> for the dialog's markup text,
        // as in the SAF notice below.
        CommonDialog c = Dialogs.createMessageDialog(activity, ClassicOptionsDialogStyle.STORAGE, activity.getString(Strings.Onboarding_StorageRequest_Title),
                        activity.getString(Strings.Onboarding_StorageRequest_Message).replace("\n", "<br/>"),
                        new String[]{activity.getString(Strings.begin)},
                        new OnboardingClickListener(this, manager, key, activity))
                .setExpanded(true).applyStyle();

        c.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Showing sets should_force_feedback, so shouldAskFeedback returns true until a
                // prompt is shown or answered, because recordFeedbackShown and saveFeedbackState
                // both clear it.
                manager.forceFeedback();
            }
        });

        c.setCancelable(false);

        return c;
    }

    /**
     * Picks the storage part of the update notice. With all-files access it uses the confirm
     * dialog. When SAF is off it uses the SAF rebasing dialog. Otherwise it uses the plain
     * onboarding dialog. The order matters: all-files access wins even when SAF is off.
     */
    private CommonDialog createUpdateDialog(FragmentActivity activity, String key) {
        if (PermissionUtils.hasManageExternalStorage(activity)) {
            return createStorageConfirmDialog(activity, key);

        } else if (!QcmMaker.getWorkspaceStorage().isSafEnabled()) {
            return createSafRebasingDialog(activity, key);

        } else {
            return createOnboardingDialog(activity);

        }
    }

    /**
     * Two-button special notice. Any button stores the button code as the key's state, counts a
     * suggestion, and logs it. The positive button also shows a toast.
     */
    private CommonDialog createIntroDialog(FragmentActivity a, String key) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        return Dialogs.createMessageDialog(a, ClassicOptionsDialogStyle.INFO,
                        a.getString(Strings.Special_Message),
                        a.getString(Strings.thank_for_helping_about_upcoming_ftr) + "<br/><br/>" + a.getString(Strings.please_help_give_more_opinion_for_upcoming_ftr),
                        new String[]{a.getString(Strings.ok), a.getString(Strings.next_time)}, new CommonDialog.ButtonClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, int which) {
                                recordFeedbackState(key, which);
                                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), key, which);

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ToastUtils.makeToast(a, "😎 Cool...", Toast.LENGTH_SHORT).show();
                                }

                                // In DUAL workspace mode the update_info onboarding receives the
                                // button code. In any other mode welcome_v2 always receives 5.
                                if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
                                    OnboardingManager.getInstance().showOnboardingFor(a, "home", "update_info", true, which);
                                } else {
                                    OnboardingManager.getInstance().showOnboardingFor(a, "home", "welcome_v2", true, 5);
                                }
                            }
                        }
                );
    }

    /**
     * Turns prompts off at once and asks the user to pick a storage location through FileDialogs'
     * storage access dialog. After a pick it runs task 6154 on the current pager page. When that
     * task completes it shows the onboarding dialog, and dismissing that dialog turns prompts back
     * on. In this class, only that dismissal and the decline path's notice dialog call
     * setEnabled(true) for this flow.
     */
    private CommonDialog createSafRebasingDialog(FragmentActivity activity, String key) {

        CommonDialog storageAccessDialog = null;

        final FeedbackManager manager;

        {
            manager = getInstance();
            // Prompts are disabled before the dialog is built, so no other prompt can appear on
            // top of it.
            manager.setEnabled(false);

            storageAccessDialog = FileDialogs.buildStorageAccessDialog(activity, new CompletionCallback<Uri>() {

                private void enableOnDismiss(FeedbackManager manager, DialogInterface dialog) {
                    manager.setEnabled(true);
                }

                // The task result is not inspected; any completion leads to the onboarding dialog.
                private void showOnboardingOnResult(FragmentActivity activity, FeedbackManager manager, Object result) {
                    CommonDialog dialog = createOnboardingDialog(activity);
                    dialog.addDismissListener(d -> enableOnDismiss(manager, d));
                }

                // The picked Uri is not passed on. Besides the analytics event, work happens only
                // when the activity is a FragmentPager and its current page is a TaskFactory.
                public void onPicked(Uri result) {
                    QcmMaker.getAnalyticsTracker().logEvent("confirm_saf_rebasing");
                    if (activity instanceof FragmentPager) {
                        FragmentPager pager = (FragmentPager) activity;
                        Fragment fragment = pager.getFragment(pager.getCurrentPosition());
                        if (fragment instanceof TaskFactory) {
                            ((TaskFactory) fragment)
                                    .createTask(6154)
                                    .then(r -> showOnboardingOnResult(activity, manager, r));
                        }
                    }
                }

                // The completion path and the pick path do the same thing.
                @Override
                public void onComplete(Uri result) {
                    onPicked(result);
                }
            }).setTitle(activity.getString(Strings.storage_permission)).setMessage(activity.getString(Strings.msg_saf_disabled));

            storageAccessDialog.setPositiveButtonText(activity.getString(Strings.proceed));
        }

        // c is an effectively final copy for the link listener, which needs to reach the dialog's
        // positive button.
        final CommonDialog c = storageAccessDialog;

        // Like the storage confirm dialog, showing forces the throttle open for the next check.
        storageAccessDialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                manager.forceFeedback();
            }
        });

        storageAccessDialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo linkInfo, String rawHref) {
                // Tapping any link in the message acts as pressing the positive button, so the
                // link text works as a second proceed control.
                c.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }

            @Override
            public void onLongClick(String text) {

            }
        }).setCancelable(false);


        // A decline button exists only on Android 10 and later, and only when the workspace still
        // has legacy storage and the app currently runs with legacy external storage. Everywhere
        // else the dialog cannot be cancelled and only proceeding is possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && QcmMaker.getWorkspaceStorage().hasLegacyStorage() && Environment.isExternalStorageLegacy()) {
            storageAccessDialog.setNegativeButtonText(activity.getString(Strings.decline));
            storageAccessDialog.addButtonListener((d, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    onSafRebasingDenied(activity, manager, d, which);
                }
            });
        }

        return storageAccessDialog;
    }

    /**
     * Turns prompts back on when the decline path's notice dialog is dismissed.
     */
    private static void onOnboardingDialogDismissed(FeedbackManager f, DialogInterface d) {
        f.setEnabled(true);
    }

    /**
     * Handles a decline. It turns off SAF-only enforcement and shows the onboarding dialog
     * retitled as a notice, with the permission caution appended. Links in that notice open a
     * fixed help page, and dismissing it turns prompts back on. Then it starts task 8198 with TRUE
     * on the current pager page when that page is a TaskFactory.
     */
    private void onSafRebasingDenied(FragmentActivity activity, FeedbackManager manager, CommonDialog dialog, int which) {
        QcmMaker.getAnalyticsTracker().logEvent("denied_saf_rebasing");

        // Enforcement is turned off before the notice is built, so the storage state is already
        // changed whatever the user does with the notice.
        QcmMaker.getWorkspaceStorage().setSafOnlyEnforced(false);

        String message = activity.getString(Strings.storage_permission_msg) + "\n\n";
        message += activity.getString(Strings.saf_permission_caution);

        final CommonDialog onboardingDialog = createOnboardingDialog(activity);
        onboardingDialog
                .setTitle(activity.getString(Strings.notice))
                .setMessage(message.replaceAll("\n", "<br/>"))
                .setLinkListener(new LinkClickListener(this, activity))
                .addDismissListener(d -> onOnboardingDialogDismissed(manager, d));

        if (activity instanceof FragmentPager) {
            FragmentPager pager = (FragmentPager) activity;
            Fragment fragment = pager.getFragment(pager.getCurrentPosition());
            if (fragment instanceof TaskFactory) {
                ((TaskFactory) fragment)
                        .createTask(8198, Boolean.TRUE);
            }
        }


    }

    /**
     * Dialog with a single arrow button. Pressing it starts the home bottom-sheet overview
     * onboarding. When the onboarding finishes, the way it ended becomes the update_info state.
     * Outside touch cannot cancel it.
     */
    private CommonDialog createOnboardingDialog(FragmentActivity activity) {
        return Dialogs.createMessageDialog(activity, ClassicOptionsDialogStyle.INFO,
                activity.getString(Strings.S_rate_app_title),
                activity.getString(Strings.update_dialog_message),
                new String[]{activity.getString(Strings.right_arrow)},

                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {

                        OnboardingManager.getInstance().showOnboarding(activity, "home", HomeBottomSheetOptionMenuOverviewOnboarding.NAME, true, new BaseOnboarding.OnboardingListener() {
                            @Override
                            public void onPrepare(BaseOnboarding onboarding) {

                            }

                            @Override
                            public void onPrepared(BaseOnboarding onboarding) {

                            }

                            @Override
                            public void onOnboardingStarted(BaseOnboarding onboarding) {

                            }

                            @Override
                            public void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result) {
                                // Maps how the onboarding ended, and the step picked, to a feedback state.
                                int feedbackState = 5;
                                int outcome;
                                // state 2 gives outcome -1, state 3 gives 5, and any other state
                                // gives 4. The payload is read only when the outcome is -1 and
                                // variable 0 is defined; otherwise the outcome is stored as is.
                                if (state == 2) {
                                    outcome = -1;

                                } else if (state == 3) {
                                    outcome = 5;

                                } else {
                                    outcome = 4;
                                }

                                int feeling = 0;
                                // Values read from the payload: 4 stores -3, 5 stores -2, 6 stores
                                // -1, 7 keeps the initial 5, and any other value falls back to the
                                // outcome -1. Example: state 2 with variable 6 stores -1, and
                                // state 3 stores 5 whatever the payload holds.
                                if (result.isVariableDefined(0) && outcome == -1) {
                                    feeling = result.getIntVariable(0);
                                    if (feeling == 4) {
                                        feedbackState = -3;

                                    } else if (feeling == 5) {
                                        feedbackState = -2;

                                    } else if (feeling == 6) {
                                        feedbackState = -1;
                                    } else if (feeling != 7) {
                                        feedbackState = outcome;
                                    }

                                } else {
                                    feedbackState = outcome;
                                }

                                final AnalyticsTracker tracker = QcmMaker.getAnalyticsTracker();
                                // Stored through recordFeedbackState, so this also counts a
                                // suggestion and restarts the global throttle.
                                recordFeedbackState("update_info", feedbackState);
                                tracker.logConnected(activity.getClass().getSimpleName().toLowerCase(), "update_info", feedbackState);

                                // For analytics only, a feeling of 7 replaces the value, while the
                                // stored state stays 5. This lets logObdgState and the
                                // intro_feeling_ event tell that case apart.
                                if (feeling == 7) {
                                    feedbackState = feeling;
                                }

                                tracker.logObdgState("home", "update_info", feedbackState, feeling);
                                tracker.logSafEvent("intro_feeling_" + feedbackState, "onboarding");

                            }
                        });

                    }
                }
        ).setCanceledOnTouchOutside(false).setShowKeyboardFalse();
    }

    /**
     * True while pro_discover was never answered and the user is not pro.
     */
    private boolean isProDiscoverPending() {
        return prefs().getInt("pro_discover_state", 0) == 0 && !QcmMaker.isPro();
    }

    /**
     * A null context counts as online, so the network check cannot block prompts then.
     */
    private boolean isOnline() {
        return context == null || NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Any answer other than -1 or -3 leaves email_us open, including "later" and 4 from a cancel.
     */
    private boolean isEmailUsNotDismissed() {
        int state = prefs().getInt("email_us_state", 0);
        return state != -1 && state != -3;
    }

    /**
     * The app-level rating switch used by every rating gate in this class.
     */
    private boolean isRatingPromptAllowed() {
        return QcmMaker.getInstance().canPromptRating();
    }

    /**
     * Same rule as email_us: only -1 or -3 close the like prompt for good.
     */
    private boolean isFbkLikeNotDismissed() {
        int state = prefs().getInt("fbk_like_state", 0);
        return state != -1 && state != -3;
    }

    /**
     * Same rule for the group-join prompt.
     */
    private boolean isFbkGpJoinNotDismissed() {
        int state = prefs().getInt("fbk_gp_join_state", 0);
        return state != -1 && state != -3;
    }

    /**
     * Store vote gate. It returns false when no store app is installed or the vote is already 5.
     * Otherwise && binds tighter than ||, so it reads: online, and (active licence, or at least 3
     * uses, or (positive usefulness, or sessions plus two weeks since install with a vote state of
     * 0) and (neither period licence nor subscription, or exactly 2 uses with a subscription)),
     * not premium, fewer than 2 suggestions, and a vote state other than 4, -1 or -3.
     */
    private boolean isGplayVoteAllowed() {
        if (!AppUtils.isPlayStoreInstalled(context)) return false;

        boolean usefulnessPositive = prefs().getInt("usefulness_state", 0) == -1;

        int gplayVoteState = prefs().getInt("gplay_vote_state", 0);
        if (gplayVoteState == 5) return false;

        // Example: no licence, 1 use, usefulness -1, no subscription or period licence, not
        // premium, shown once, vote state 0 gives true. The same user with a subscription and 1
        // use gives false.
        return isOnline()
                && (QcmMaker.getInstance().getLicenceManager().hasActiveLicence()
                || Monetizer.getUsageCount() >= 3
                || (usefulnessPositive || hasSessions() && isLoyalUser() && gplayVoteState == 0)
                && (!Monetizer.isPeriodLicenceActive() && !Monetizer.isSubscriptionActive()
                || Monetizer.getUsageCount() == 2 && Monetizer.isSubscriptionActive()))
                && !Monetizer.isPremiumUser()
                && getSuggestionCount("gplay_vote") < 2
                && gplayVoteState != 4
                && gplayVoteState != -1
                && gplayVoteState != -3;
    }

    /**
     * Reads its own gplay_vote_feed key for state and date. Needs neither rating key answered -1
     * or -3, the network available, a subscription lasting over 21 days, 21 days since the feed
     * date, fewer than 2 five-star suggestions, and no -1 or -3 on the feed key.
     */
    private boolean isGplayRateAllowed() {
        boolean allowed = false;

        if (hasBlockedGplay()) return false;

        int state = getStateOf("gplay_vote_feed");
        long lastFeedbackTime = getDateOf("gplay_vote_feed");
        // 1814400000 ms is 21 days. A missing date reads as 0, so the wait is already met then.
        boolean waitedEnough = (System.currentTimeMillis() - lastFeedbackTime) >= 1814400000L;

        if (isOnline()) {
            Subscription subscription = QcmMaker.getInstance().getSubscription();
            if (subscription != null
                    && subscription.getDuration(TimeUnit.DAYS) > 21
                    && waitedEnough
                    && getSuggestionCount("gplay_rate_5_stars") < 2
                    && state != -1 && state != -3) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Global throttle shared by every prompt. should_force_feedback wins outright, even before the
     * uptime check. Unless should_ignore_licence_lake is set, having both managers requires an
     * active licence or a trial that needs no sync. The app must also have run at least 12 hours.
     * Finally, the last prompt time (install time when none is stored) must be 48 hours ago, or 24
     * hours when the last prompt's state is 4 or -2.
     */
    private boolean shouldAskFeedback() {
        boolean b1 = true;

        if (prefs().getBoolean("should_force_feedback", false)) {
            return true;
        }

        if (!prefs().getBoolean("should_ignore_licence_lake", false)) {
            TrialManager trialManager = QcmMaker.getInstance().getTrialManager();
            LicenceManager licenceManager = QcmMaker.getInstance().getLicenceManager();
            if (licenceManager != null && trialManager != null) {
                // When either manager is null, b1 stays true and the licence rule is skipped.
                b1 = licenceManager.hasActiveLicence() || !trialManager.needsSync();
            }
        }

        long lastFeedback,
                now = System.currentTimeMillis();

        if (AnalyticsProvider.getUptime(TimeUnit.HOURS) < 12) {
            return false;
        }

        // Both recordFeedbackShown and saveFeedbackState write time_last_feedback, so showing a
        // prompt and answering it each restart the wait.
        lastFeedback = prefs().getLong("time_last_feedback", AnalyticsProvider.getInstallTime());

        // A stored time of 0 blocks prompts, as does a failed licence rule.
        if (lastFeedback > 0 && b1) {
            int feedbackState = getLastFeedbackState();
            // 172800000 ms is 48 hours and 86400000 ms is 24 hours. Example: last prompt cancelled
            // (state 4) at time T, so prompts are due again from T plus 86400000.
            long nextPromptDateOnDismiss = 172800000L;
            if (feedbackState == 4 || feedbackState == -2) nextPromptDateOnDismiss = 86400000L;

            boolean dueTime = (lastFeedback + nextPromptDateOnDismiss) <= now;
            return dueTime;
        }

        return false;
    }

    /**
     * Runs after requestFeedbackEvent's delay. It stops listening and turns prompts back on, even
     * if no event arrived.
     */
    private void unsubscribeEvent(Analytics.EventListener listener) {
        this.pendingRunnable = null;
        Analytics.getInstance().unsubscribe(listener);
        setEnabled(true);
    }

    /**
     * An onboarding showing on the activity blocks prompts. A null activity skips that check and
     * goes straight to the throttle.
     */
    private boolean canShowFeedback(Activity a) {
        if (null != a) {
            if (OnboardingManager.getInstance().isOnboardingShowing(a)) {
                return false;
            }
        }
        return shouldAskFeedback();
    }

    private boolean isUsefulnessTimeDue() {

        int usefulnessFeedbackState = prefs().getInt("usefulness_state", 0);
        // 259200000 ms is three days since first launch.
        boolean dueTime = (QcmMaker.getFirstLaunchTime() + 259200000L) <= System.currentTimeMillis();

        return dueTime &&
                usefulnessFeedbackState != -1 &&
                usefulnessFeedbackState != -3;
    }

    /**
     * Shows at most one prompt. Keys are tried in a fixed priority order, not the caller's: update
     * info, update rating, translation info, translation rating, usefulness, five-star rate, vote,
     * like, group join, email. The first due key wins. With null or empty keys nothing is shown.
     * Returns true when a prompt was shown or queued, false otherwise.
     */
    public static final boolean showFeedbackIfDue(FragmentActivity a, int delay, String... keys) {
        final FeedbackManager f = getInstance();

        if (!f.isEnabled()) return false;

        String event = null;
        Runnable pendingRunnable = null;

        // The throttle is checked before any key, and it is not checked again when a delayed
        // prompt finally runs.
        if (f.canShowFeedback(a)) {
            if (null != keys && keys.length > 0) {
                List<String> entries = Arrays.asList(keys);

                if (entries.contains("update_info")) {
                    if (f.isUpdateInfoDue()) {
                        event = "update_info";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showUpdateInfoDialog(a);
                            }
                        };
                    }
                }

                // event == null keeps the first match, so a later key can never replace an earlier
                // one.
                if (event == null && entries.contains("update_rating")) {
                    if (f.isUpdateRatingDue()) {
                        event = "update_rating";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showUpdateRatingDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("update_translation_info")) {
                    if (f.isTranslationInfoDue()) {
                        event = "update_translation_info";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showTranslationInfoDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("update_translation_rating")) {
                    if (f.isTranslationRatingDue()) {
                        event = "update_translation_rating";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showTranslationRatingDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("usefulness")) {
                    if (f.isUsefulnessDue()) {
                        event = "usefulness";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showUsefulnessDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("gplay_rate_5_stars")) {
                    if (f.isGplayRateDue()) {
                        event = "gplay_rate_5_stars";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Whole days since install by integer division. Example: 10 days
                                // and 5 hours gives 10.
                                long totalDays = (System.currentTimeMillis() - AnalyticsProvider.getInstallTime()) / 1000L / 60L / 60L / 24L;
                                String title = a.getString(Strings.update_10_times, totalDays);
                                // "feed" makes the stored event key gplay_vote_feed, which
                                // isGplayRateAllowed reads back for its 21-day wait.
                                f.showGplayVoteDialog(a, title, "feed", true, new CompletionCallback<Integer>() {
                                    private void onResult(FragmentActivity a, Integer state) {
                                        // Any answer except the vote (-1) offers the pending
                                        // rate_us_later onboarding.
                                        if (state != -1) {
                                            OnboardingManager.getInstance().showOnboardingIfPending(a, "home", "rate_us_later", false);
                                        }
                                    }

                                    @Override
                                    public void onComplete(Integer result) {
                                        onResult(a, result);
                                    }
                                });
                            }
                        };
                    }
                }

                if (event == null && entries.contains("gplay_vote")) {
                    if (f.isGplayVoteDue()) {
                        event = "gplay_vote";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showGplayVoteRating(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("fbk_like")) {
                    if (f.isFbkLikeDue()) {
                        event = "fbk_like";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showFbkLikeDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("fbk_gp_join")) {
                    if (f.isFbkGpJoinDue()) {
                        event = "fbk_gp_join";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showFbkGpJoinDialog(a);
                            }
                        };
                    }
                }

                if (event == null && entries.contains("email_us")) {
                    if (f.isEmailUsDue(a)) {
                        event = "email_us";
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                f.showEmailUsDialog(a);
                            }
                        };
                    }
                }


            }

            if (null != pendingRunnable) {

                // Delay 0 shows the prompt synchronously on the calling thread.
                if (delay == 0) {
                    pendingRunnable.run();
                } else {
                    // Clears every message on mainHandler, so only the latest delayed prompt
                    // survives. Delays of 1000 ms or less post the bare runnable, which shows even
                    // if the activity has lost focus by then.
                    f.mainHandler.removeCallbacksAndMessages(null);
                    // Long delays re-check focus and the drawer before showing.
                    f.mainHandler.postDelayed(delay > 1000 ? new DelayedFeedbackRunnable(a, event, delay, keys, pendingRunnable) : pendingRunnable, delay);
                }

                // true is returned even when the prompt is only queued and may later be dropped by
                // the focus check.
                return true;
            }
        }

        return false;
    }

    /**
     * Sends no body. The diagnostic suffix is still added, because a subject is given.
     */
    public static void sendEmail(Context a, String subject) {
        sendEmailIntent(a, subject, null);
    }

    /**
     * Needs eligibility (on by default), no -1 or -3 answer, and a week since first launch, 7
     * added questions, or 3 quiz plays.
     */
    private boolean isFbkLikeDue() {
        boolean dn = isFbkLikeNotDismissed(), eligible = isEligible("fbk_like", true);
        return eligible && dn && (isDiscoverUser()
                || hasEnoughUsage()
                || hasEnoughCount());
    }

    /**
     * Unlike like and group join, 7 added questions are required here. A week since first launch
     * or 3 plays is needed in addition.
     */
    private boolean isProDiscoverDue() {
        boolean eligible = isEligible("pro_discover", true);
        boolean discoverState = isProDiscoverPending();
        return eligible && discoverState && hasEnoughUsage() && (isDiscoverUser()
                || hasEnoughCount()
        );
    }

    /**
     * Needs every condition: rate invitations allowed, eligibility, isGplayVoteAllowed, a week
     * since first launch, 7 added questions, and 3 quiz plays.
     */
    private boolean isGplayVoteDue() {
        if (!canAskRateInvitation()) return false;

        boolean eligible = isEligible("gplay_vote", true),
                allowed = isGplayVoteAllowed(),
                discover = isDiscoverUser();
        return eligible && allowed && discover && hasEnoughUsage() && hasEnoughCount();
    }

    /**
     * The loyalty check uses two weeks since install. The usage and play counts are required as
     * well.
     */
    private boolean isGplayRateDue() {
        if (!canAskRateInvitation()) return false;

        boolean eligible = isEligible("gplay_rate_5_stars", true),
                allowed = isGplayRateAllowed(),
                loyal = isLoyalUser();

        return eligible && allowed && loyal && hasEnoughUsage() && hasEnoughCount();
    }

    /**
     * Eligibility is off by default, so this is never due until setEligible("update_info", true)
     * is called. It stays due until any state is stored, including 4 on cancel. It does not check
     * canAskRateInvitation.
     */
    public boolean isUpdateInfoDue() {
        boolean eligible = isEligible("update_info", false),
                dismissedState = prefs().getInt("update_info_state", 0) == 0;
        return eligible && dismissedState;
    }

    /**
     * Persisted in the feedback store, so eligibility survives restarts until it is set again.
     */
    public FeedbackManager setEligible(String key, boolean eligible) {
        prefs().putBoolean("eligible_feedback_" + key, eligible);
        return this;
    }

    public FeedbackManager setEligibleTrue(String key) {
        return setEligible(key, true);
    }

    /**
     * Same rule as isFbkLikeDue, applied to the group-join keys.
     */
    private boolean isFbkGpJoinDue() {
        boolean eligible = isEligible("fbk_gp_join", true),
                dn = isFbkGpJoinNotDismissed();
        return eligible && dn && (isDiscoverUser()
                || hasEnoughUsage()
                || hasEnoughCount());
    }

    /**
     * Asks for written feedback. The send answer (-1) opens the support email; any other answer
     * shows a short toast. Answers and a cancel (logged as 4) go only to analytics, and no
     * feedback state is stored, so this prompt is not throttled by its own state.
     */
    public void showFeedbackPrompt(FragmentActivity activity) {
        CommonDialog c = MessageDialog.showDialogWithButtons(activity, ClassicOptionsDialogStyle.FEEDBACK,
                activity.getString(Strings.help_us_improve), activity.getString(Strings.message_send_feedback),
                new String[]{activity.getString(Strings.send), activity.getString(Strings.no_thanks)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        AnalyticsTracker.getInstance(activity).logFeedback("feeback", result);
                        if (result == -1) {
                            ToastUtils.makeToastFromResource(activity, Strings.thank_for_feedback_email, Toast.LENGTH_LONG).show();
                            FeedbackManager.emailSupport(activity);
                        } else {
                            ToastUtils.makeToast(activity, "😅 Oops...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        c.setCancelable(false);
        c.setCanceledOnTouchOutside(false);
        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsTracker.getInstance(activity).logFeedback("feeback", 4);
            }
        });
    }

    /**
     * Builds a mailto: URI for the fixed support address and sends it with ACTION_SENDTO, so only
     * mail apps can handle it. A null context returns at once. Any exception while building or
     * starting falls into the catch block.
     */
    public static void sendEmailIntent(Context activity, String subject, String body) {
        if (null == activity) return;

        final String t = "feedback@app.example";
        try {
            Intent intent = null;
            StringBuilder args = new StringBuilder("mailto:" + Uri.encode(t));
            if (subject != null) {
                // The id seed is used unless it is missing or longer than 16 characters, in which
                // case the install id is used. The @id part is left out when the id is empty or
                // "unknown".
                String uid = QcmMaker.getIdSeed();
                if (uid == null || uid.length() > 16) {
                    uid = QcmMaker.getInstallId();
                }
                String subjectSuffix = (!StringUtils.isEmpty(uid) && !uid.equals("unknown") ? "@" + uid : "") + ":" + Build.VERSION.SDK_INT;

                // Bit 0 is SINGLE workspace mode, bit 1 is all-files access, bit 2 is external
                // storage. Example: SINGLE mode with all-files access on internal storage gives
                // 1|2 = 3, so the subject ends like "@id:33:3".
                int flag = (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE ? (1) : 0);
                if (PermissionUtils.hasAllFilesAccess(activity)) flag = flag | (1 << 1);
                if (QcmMaker.getWorkspaceStorage().usesExternalStorage()) flag = flag | (1 << 2);
                subjectSuffix += ":" + flag;

                Monetizer.LicenceType licenceType = Monetizer.getLicenceType();
                if (licenceType != null) {
                    // Each case breaks, so placing default before PERIOD_LICENCE changes nothing.
                    // Any type without its own case adds :TL only for a trial licence, and a null
                    // type adds no code.
                    switch (licenceType) {
                        case PER_FEATURE:
                            subjectSuffix += ":FT";
                            break;
                        case SUBSCRIPTION_LICENCE:
                            subjectSuffix += ":SL";
                            break;
                        case LIMITLESS_LICENCE:
                            subjectSuffix += ":LTL";
                            break;
                        case ADS:
                            subjectSuffix += ":AD";
                            break;
                        default:
                            if (Monetizer.isTrialLicence()) {
                                subjectSuffix += ":TL";
                            }
                            break;
                        case PERIOD_LICENCE:
                            subjectSuffix += ":PL";
                            break;
                    }
                }

                args.append("?subject=" + Uri.encode(subject + subjectSuffix));
            }
            if (body != null) {
                // The body follows ? when there is no subject, and & after a subject.
                args.append((subject != null ? "&" : "?") + "body=" + Uri.encode(body));
            }
            String uri = args.toString();
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(activity instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            // On failure an activity gets an info dialog, and any other context gets a short
            // toast.
            if (activity instanceof Activity) {
                FileDialogs.buildInfoDialog((FragmentActivity) activity);
            } else {
                ToastUtils.makeToastFromResource(activity, Strings.Msg_CannotOpenArgument, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does not cancel an earlier quiet period. While prompts are already disabled it returns false
     * and changes nothing.
     */
    public boolean scheduleFeedback(Long delayMillis) {
        return scheduleShow(delayMillis, false);
    }

    /**
     * Turns prompts off for delayMillis ms. With makeSingle, any pending re-enable is cancelled first and
     * the call proceeds even while disabled. A null or non-positive delayMillis leaves prompts off until
     * setEnabled(true).
     */
    public boolean scheduleShow(Long delayMillis, boolean makeSingle) {
        boolean cancelledPending = false;
        if (makeSingle && null != pendingRunnable) {
            delayHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            cancelledPending = true;
        }

        // Example: scheduleShow(5000L, false) while enabled turns prompts off and back on after 5
        // s. A second such call within those 5 s returns false. With makeSingle, a disabled state
        // is overridden only when a pending runnable existed to cancel.
        if (cancelledPending || isEnabled()) {
            setEnabled(false);
            if (null != delayMillis && delayMillis > 0) {
                // The runnable is stored so makeSingle and hasPendingFeedback can see it;
                // clearPendingAndEnable drops the reference when it runs.
                delayHandler.postDelayed(pendingRunnable = () -> clearPendingAndEnable(), delayMillis);

            }
            return true;
        }

        return false;
    }

    /**
     * Uses the default title and the short type "mn", so answers are stored under gplay_vote_mn.
     */
    public MessageDialog showMainGplayVote(FragmentActivity activity, boolean otherVote) {
        return showGplayVoteDialog(activity, null, "mn", otherVote, null);
    }

    /**
     * No delay is passed, so prompts stay off until one of the events arrives.
     */
    public boolean requestFeedback(String... entries) {
        return requestFeedbackDelayed(entries, null);
    }

    /**
     * Shows the three-button store vote dialog handled by GplayVoteCallback. message becomes the
     * title, and the default text is used when it is empty. shortType builds the stored event key.
     */
    public MessageDialog showGplayVoteDialog(FragmentActivity a, String message, String shortType,
                                             boolean askOtherRate, CompletionCallback<Integer> completionCallback) {
        final String event = "gplay_vote" + "_" + shortType;
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);
        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), event);

        MessageDialog messageDialog = MessageDialog.showDialogWithButtons(a,
                ClassicOptionsDialogStyle.RATE, StringUtils.isEmpty(message) ?
                        a.getString(Strings.your_opinion_help_much) : message,
                a.getString(Strings.message_leaving_review), new String[]{a.getString(Strings.vote_for_us),
                        a.getString(Strings.next_time), a.getString(Strings.dissmit)},
                new GplayVoteCallback(this, a, message, shortType, askOtherRate, completionCallback, tracker, event));

        // A cancel stores 4 on both rating keys, counting suggestions only when askOtherRate is
        // set.
        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                saveFeedbackState("gplay_vote", 4, askOtherRate);
                saveFeedbackState("gplay_rate_5_stars", 4, askOtherRate);

                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), event, 4);
            }
        });


        // Back and outside touch work only after at least one five-star suggestion was counted.
        // Example: on the first showing, with a count of 0, the user must press a button.
        messageDialog.setCancelable(getSuggestionCount("gplay_rate_5_stars") >= 1);
        messageDialog.setCanceledOnTouchOutside(getSuggestionCount("gplay_rate_5_stars") >= 1);

        // Marks gplay_vote as the last prompt type without counting a suggestion.
        // shouldAskFeedback reads that type's state to pick the re-prompt interval.
        recordFeedbackShown("gplay_vote");

        return messageDialog;
    }

    /**
     * Stores the raw button code as the email_us state. Only -1 sends mail, and it also logs the
     * mailto communication that makes isEmailUsDue false for good.
     */
    public void showEmailUsDialog(FragmentActivity a) {
        final FeedbackManager manager = this;
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);
        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), "email_us");

        CommonDialog c = MessageDialog.showMessageWithCallback(a, a.getString(Strings.email_us_title),
                a.getString(Strings.message_send_email_show),
                new String[]{a.getString(Strings.send), a.getString(Strings.later), a.getString(Strings.no_thanks)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        manager.recordFeedbackState("email_us", result);

                        if (result == -1) {
                            sendEmailIntent(a, a.getString(Strings.feedback_email_subject, "Apex.5.0.11"), null);
                            ToastUtils.makeToastFromResource(a, Strings.thank_for_help, Toast.LENGTH_LONG).show();
                            tracker.logCommunication(manager.tag, "mailto");
                        }

                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "email_us", result);
                    }
                });

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                manager.recordFeedbackState("email_us", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "email_us", 4);
            }
        });

        // Outside touch does nothing, but back still cancels and stores 4.
        c.setCanceledOnTouchOutside(false);
        recordFeedbackShown("email_us");
    }

    /**
     * Group-join prompt. The button code is stored, and -1 opens the group. Both -1 and -3 close
     * the prompt for good through isFbkGpJoinNotDismissed, while 4 and other answers leave it
     * open.
     */
    public void showFbkGpJoinDialog(FragmentActivity a) {
        final FeedbackManager manager = this;
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), "fbk_gp_join");

        CommonDialog c = MessageDialog.showDialogWithButtons(a, ClassicOptionsDialogStyle.GROUP, a.getString(Strings.message_join_us),
                a.getString(Strings.message_join_us_help),
                new String[]{a.getString(Strings.join), a.getString(Strings.next_time), a.getString(Strings.no_thanks)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        manager.recordFeedbackState("fbk_gp_join", result);

                        if (result == -1) {
                            GroupLinkOpener.openGroup(a);
                            tracker.logCommunity("feeback_" + a.getClass().getSimpleName());
                        }

                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "fbk_gp_join", result);
                    }
                });

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                manager.recordFeedbackState("fbk_gp_join", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "fbk_gp_join", 4);
            }
        });

        c.setCanceledOnTouchOutside(false);
        recordFeedbackShown("fbk_gp_join");
    }

    /**
     * Like prompt that follows the same rules as the group-join prompt. -1 opens the page through
     * openFacebookPage, which shows its own thank-you toast.
     */
    public void showFbkLikeDialog(FragmentActivity a) {
        final FeedbackManager manager = this;
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), "fbk_like");

        CommonDialog c = MessageDialog.showDialogWithButtons(a, ClassicOptionsDialogStyle.LIKE, a.getString(Strings.message_like_facebook),
                a.getString(Strings.message_like_facebook_help2),
                new String[]{a.getString(Strings.like), a.getString(Strings.next_time), a.getString(Strings.no_thanks)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        manager.recordFeedbackState("fbk_like", result);

                        if (result == -1) {
                            openFacebookPage(a);
                        }

                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "fbk_like", result);
                    }
                });

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                manager.recordFeedbackState("fbk_like", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "fbk_like", 4);
            }
        });

        c.setCanceledOnTouchOutside(false);
        recordFeedbackShown("fbk_like");
    }

    /**
     * Vote prompt chosen by showFeedbackIfDue. The button code is stored before the store is
     * opened, so for -1 hasBlockedGplay is already true inside rateOnPlayStoreWithVote, which then
     * shows the alternate toast and stores nothing more.
     */
    public void showGplayVoteRating(FragmentActivity a) {
        final FeedbackManager manager = this;
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);
        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), "gplay_vote");

        CommonDialog c = MessageDialog.showDialogWithButtons(a, ClassicOptionsDialogStyle.RATE, a.getString(Strings.your_opinion_help_much),
                a.getString(Strings.message_leaving_review2),
                new String[]{a.getString(Strings.rate_both), a.getString(Strings.next_time), a.getString(Strings.dissmit)}, new CompletionCallback<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        manager.recordFeedbackState("gplay_vote", result);
                        if (result == -1) {
                            FeedbackManager.rateOnPlayStore(a);
                            tracker.logCommunication(manager.tag, "gplay_vote" + "_" + a.getClass().getSimpleName().toLowerCase());
                        } else if (result == -3) {
                            ToastUtils.makeToastFromResource(a, Strings.vote_dismissed_notice, Toast.LENGTH_SHORT).show();
                        }
                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "gplay_vote", result);
                    }
                });

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                manager.recordFeedbackState("gplay_vote", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "gplay_vote", 4);
            }
        });

        // Unlike the other prompts, this one can be cancelled by outside touch, and it keeps the
        // screen on while shown.
        c.setCancelable(true);
        c.setCanceledOnTouchOutside(true);
        c.setKeepScreenOn(true);

        recordFeedbackShown("gplay_vote");

    }

    /**
     * No timeout is passed, so the first matching event re-enables prompts.
     */
    public boolean requestFeedbackDelayed(String[] events, Long delay) {
        return requestFeedbackEvent(events, delay, null);
    }

    /**
     * Translation rating dialog. When the network is available the middle label is null, and the
     * "next time" label is passed only when offline.
     */
    public CommonDialog showTranslationRatingDialog(FragmentActivity a) {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        String[] buttons = NetworkUtils.isNetworkAvailable(a) ? new String[]{a.getString(Strings.vote_for_us),
                null, a.getString(Strings.dissmit)} : new String[]{a.getString(Strings.vote_for_us),
                a.getString(Strings.next_time), a.getString(Strings.dissmit)};

        CommonDialog c = Dialogs.createMessageDialog(a, ClassicOptionsDialogStyle.INFO,

                a.getString(Strings.translation_rating_title),
                a.getString(Strings.translation_rating_message),
                buttons, new CommonDialog.ButtonClickListener() {

                    // Any button dismisses the rate_us_later onboarding. The positive code (-1)
                    // also opens the store and is stored as gplay_vote, which makes
                    // hasBlockedGplay true and closes the other rating gates.
                    private void showRetryDialogOpenStoreOrSave(FragmentActivity a, FeedbackManager manager, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            FeedbackManager.rateOnPlayStore(a);
                            manager.recordFeedbackState("gplay_vote", which);
                        }

                        manager.recordFeedbackState("update_translation_rating", which);
                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_translation_rating", which);

                        OnboardingManager.getInstance().dismissOnboarding(a, "home", "rate_us_later");
                    }

                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        showRetryDialogOpenStoreOrSave(a, FeedbackManager.this, which);
                    }
                });

        c.setLockOrientation(true);
        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel stores 4 but leaves the rate_us_later onboarding in place.
                recordFeedbackState("update_translation_rating", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_translation_rating", 4);
            }
        });

        recordFeedbackShown("update_translation_rating");

        return c;
    }


    /**
     * Turns prompts off until one of the given analytics events fires, or until delay ms have
     * passed when a delay is given. With a timeout, events that arrive within timeout ms of this
     * call are ignored. Returns false, doing nothing, when prompts are already off. Without a
     * delay and with no matching event, prompts stay off.
     */
    public boolean requestFeedbackEvent(String[] events, Long delay, Long timeout) {
        if (isEnabled()) {
            setEnabled(false);
            final long startTime = System.currentTimeMillis();

            final Analytics analytics = Analytics.getInstance();
            Analytics.EventListener listener = new Analytics.EventListener() {
                @Override
                public boolean onEvent(String event, EventArgs args) {

                    // Without a timeout udt stays 0. The || short-circuit then skips `udt >=
                    // timeout`, which would throw when unboxing a null timeout.
                    long udt = 0;
                    if (timeout != null) {
                        udt = System.currentTimeMillis() - startTime;
                    }

                    if (udt == 0 || udt >= timeout) {
                        setEnabled(true);
                        Analytics.getInstance().unsubscribe(this);
                    }

                    return false;
                }
            };

            analytics.subscribe(listener, events);

            if (null != delay && delay > 0) {
                // The delayed runnable is not removed when an event arrives first, so it still
                // runs later and calls setEnabled(true).
                delayHandler.postDelayed(pendingRunnable = () -> unsubscribeEvent(listener), delay);
            }

            return true;
        }

        return false;
    }

    private void clearPendingAndEnable() {
        pendingRunnable = null;
        setEnabled(true);
    }

    /**
     * Follows the same rules as the translation rating dialog, but stores its answer and cancel
     * under update_rating.
     */
    public CommonDialog showUpdateRatingDialog(FragmentActivity a) {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        String[] buttons = NetworkUtils.isNetworkAvailable(a) ? new String[]{a.getString(Strings.vote_for_us),
                null, a.getString(Strings.dissmit)} : new String[]{a.getString(Strings.vote_for_us),
                a.getString(Strings.next_time), a.getString(Strings.dissmit)};

        CommonDialog c = Dialogs.createMessageDialog(a, ClassicOptionsDialogStyle.INFO,

                a.getString(Strings.vote_for_us_help_caption),
                a.getString(Strings.vote_for_us_help_desc), buttons, new CommonDialog.ButtonClickListener() {

                    private void showRetryDialogOpenStoreOrSave(FragmentActivity a, FeedbackManager manager, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            FeedbackManager.rateOnPlayStore(a);
                            manager.recordFeedbackState("gplay_vote", which);
                        }

                        manager.recordFeedbackState("update_rating", which);
                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_rating", which);
                        OnboardingManager.getInstance().dismissOnboarding(a, "home", "rate_us_later");
                    }

                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        showRetryDialogOpenStoreOrSave(a, FeedbackManager.this, which);
                    }
                });

        c.setLockOrientation(true);
        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("update_rating", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_rating", 4);
            }
        });

        recordFeedbackShown("update_rating");

        return c;
    }


    /**
     * Returns 0 when nothing was stored. Values stored in this class are button codes, 4 after a
     * cancel, or values set by code such as 5.
     */
    public int getStateOf(String type) {
        return prefs().getInt(type + "_state", 0);
    }

    /**
     * Two-button translation notice. The answer is stored as update_translation_info.
     */
    public CommonDialog showTranslationInfoDialog(FragmentActivity a) {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        CommonDialog c = Dialogs.createMessageDialog(a, ClassicOptionsDialogStyle.INFO,

                a.getString(Strings.translation_info_title),
                a.getString(Strings.translation_info_message),
                new String[]{a.getString(Strings.next_time_slash_language), a.getString(Strings.yes)}, new CommonDialog.ButtonClickListener() {

                    private void showRetryDialogOpenStoreOrSave(FragmentActivity a, FeedbackManager manager, int which) {

                        manager.recordFeedbackState("update_translation_info", which);
                        tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_translation_info", which);

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The positive button opens a language-specific document, using the
                            // current locale's language code, in MarkdownActivity. It then
                            // schedules a relaunch of HomeActivity that offers the update_info
                            // onboarding when the relaunch happens.
                            MarkdownActivity.startWithTitle(a, null, "https://docs.app.example/documentations/update-info/pro-translation-" + (QcmMaker.getInstance().getLocale().getLanguage()) + ".md");

                            RelaunchHelper.scheduleRelaunch(QcmMaker.getInstance(), HomeActivity.class, new Runnable() {
                                @Override
                                public void run() {
                                    OnboardingManager.getInstance().showOnboardingIfPending(a, "home", "update_info", true);
                                }
                            }, RelaunchHelper.MODE_WAIT);


                        } else {
                            // Other answers, and a cancel, offer the update_info onboarding at
                            // once.
                            OnboardingManager.getInstance().showOnboardingIfPending(a, "home", "update_info", true);
                        }
                    }

                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        showRetryDialogOpenStoreOrSave(a, FeedbackManager.this, which);
                    }
                });

        c.applyStyle();

        c.setLockOrientation(true);
        c.setCanceledOnTouchOutside(false);

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("update_translation_info", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_translation_info", 4);

                OnboardingManager.getInstance().showOnboardingIfPending(a, "home", "update_info", true);

            }
        });

        recordFeedbackShown("update_translation_info");

        return c;
    }


    /**
     * Returns 0 when nothing was stored, which any elapsed-time check then treats as long ago.
     */
    public long getDateOf(String type) {
        return prefs().getLong(type + "_date", 0);
    }

    /**
     * Picks one of three dialogs. The storage path through createUpdateDialog is used when SAF is
     * off and either Android 11 or later with external storage or a storage migration is needed.
     * The intro dialog is used when the previous version is below 141 and SAF is on. Otherwise the
     * onboarding dialog is used. The chosen dialog is locked in orientation and cannot be
     * cancelled by back or outside touch.
     */
    public CommonDialog showUpdateInfoDialog(FragmentActivity a) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);
        final WorkspaceStorage ws = QcmMaker.getWorkspaceStorage();
        boolean safDisabled = !ws.isSafEnabled();

        CommonDialog c = null;

        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ws.usesExternalStorage()) || ws.needsStorageMigration()) && safDisabled) {
            c = createUpdateDialog(a, "update_info");

        } else {

            if (UpdateManager.getInstance().getPreviousVersion() < 141 && !safDisabled) {
                c = createIntroDialog(a, "update_info");
                c.applyStyle();

            } else {
                c = createOnboardingDialog(a);
            }

        }

        if (null != c) {
            c.setLockOrientation(true);
            c.setCanceledOnTouchOutside(false);
            c.setCancelable(false);

            final CommonDialog finalC = c;
            // The message text is set to 13.5 sp only once the dialog is shown, because the
            // message view may not exist before then.
            c.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (null != finalC.getMessageView()) {
                        finalC.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                    }
                }
            });

            c.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    recordFeedbackState("update_info", 4);
                    tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "update_info", 4);

                    OnboardingManager.getInstance().showOnboardingIfPending(a, "home", "update_info", true);
                }
            });

            recordFeedbackShown("update_info");
        } else {
            // With no dialog, update_info is stored as 5 so isUpdateInfoDue stops returning true.
            recordFeedbackState("update_info", 5);
        }

        return c;
    }

    /**
     * Only saveFeedbackState with a true flag increases this count, and resetFeedbackState leaves
     * it in place.
     */
    public int getSuggestionCount(String t) {
        return prefs().getInt(t + "_suggestion_count", 0);
    }

    /**
     * Usefulness dialog with a null middle label. UsefulnessCallback stores the answer, and a
     * stored -1 is what isUsefulnessPositive and the store rating gates read as a positive answer.
     */
    public void showUsefulnessDialog(FragmentActivity a) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(a);

        tracker.logShown(a.getClass().getSimpleName().toLowerCase(), "usefulness");

        CommonDialog c = MessageDialog.showDialogWithButtons(a,
                ClassicOptionsDialogStyle.INFO, a.getString(Strings.app_usefulness_caption), a.getString(Strings.message_about_app_feedback),
                new String[]{a.getString(Strings.i_love_it), null,
                        a.getString(Strings.i_dislike_it)}, new UsefulnessCallback(this, a, tracker));

        c.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("usefulness", 4);
                tracker.logConnected(a.getClass().getSimpleName().toLowerCase(), "usefulness", 4);
            }
        });

        c.setCanceledOnTouchOutside(false);
        recordFeedbackShown("usefulness");
    }


    /**
     * Every persisted value of this class lives in the "feedback" store.
     */
    FileStorageBase prefs() {
        return AnalyticsProvider.getStorage("feedback");
    }

    /**
     * Each later check overrides the earlier ones, so the most advanced tier reached wins. The
     * tiers are 7 days (discover), 14 days since install (loyal), 21 (adept), 30 (veteran), 60
     * (converted) and 90 (adopter). Example: first launch 40 days ago gives "veteran".
     */
    public String getUserSegment() {
        String segment = isDiscoverUser() ? "discover" : "beginner";
        segment = isLoyalUser() ? "loyal" : segment;
        segment = isAdeptUser() ? "adept" : segment;
        segment = isVeteranUser() ? "veteran" : segment;
        segment = isConvertedUser() ? "converted" : segment;
        return isAdopter() ? "adopter" : segment;
    }

    /**
     * 1814400000 ms is 21 days since first launch.
     */
    public boolean isAdeptUser() {
        return QcmMaker.getFirstLaunchTime() + 1814400000L <= System.currentTimeMillis();
    }

    /**
     * Always counts a suggestion.
     */
    public void recordFeedbackState(String type, int state) {
        saveFeedbackState(type, state, true);
    }

    /**
     * 7776000000 ms is 90 days since first launch.
     */
    public boolean isAdopter() {
        return QcmMaker.getFirstLaunchTime() + 7776000000L <= System.currentTimeMillis();
    }

    /**
     * Stores the answer and its time for the key. It also moves the global last-prompt time to
     * now, which restarts the 48 h or 24 h throttle, and clears the force flag. It does not change
     * type_last_feedback.
     */
    public void saveFeedbackState(String type, int state, boolean incrementSuggestedCount) {
        long now = System.currentTimeMillis();
        KeyValueStore p = prefs();
        p.putInt(type + "_state", state);
        p.putLong(type + "_date", now);
        p.putLong("time_last_feedback", now);
        p.putBoolean("should_force_feedback", false);

        if (incrementSuggestedCount) {
            String key = type + "_suggestion_count";
            // The gplay gates stop at a count of 2. Example: two counted answers on
            // gplay_rate_5_stars close isGplayRateAllowed.
            p.putInt(key, p.getInt(key, 0) + 1);
        }
    }

    /**
     * Until setRateInvitationAllowed stores a value, the answer follows the in-memory enabled
     * flag. So while prompts are off, every rating gate is closed too.
     */
    public boolean canAskRateInvitation() {
        return prefs().getBoolean("is_allow_rate_app_invitation", isEnabled());
    }

    /**
     * After this, shouldAskFeedback measures from install time and getLastFeedbackState returns 0.
     */
    public void clearLastFeedback() {
        prefs().remove("time_last_feedback");
        prefs().remove("type_last_feedback");
    }

    public String getLastFeedbackType() {
        return prefs().getString("type_last_feedback");
    }

    /**
     * 0 (never stored) and -2 count as unanswered, while 4 from a cancel counts as answered.
     */
    public boolean isUsefulnessAnswered() {
        int k = getStateOf("usefulness");

        return k != 0 && k != -2;
    }

    /**
     * Restarts the throttle without changing any prompt's state or the last prompt type.
     */
    public void markFeedbackTime() {
        prefs().putLong("time_last_feedback", System.currentTimeMillis());
        prefs().putBoolean("should_force_feedback", false);
    }

    public boolean isUsefulnessPositive() {
        return getStateOf("usefulness") == -1;
    }

    /**
     * 5184000000 ms is 60 days since first launch.
     */
    public boolean isConvertedUser() {
        return QcmMaker.getFirstLaunchTime() + 5184000000L <= System.currentTimeMillis();
    }

    /**
     * 604800000 ms is a week since first launch.
     */
    public boolean isDiscoverUser() {
        return QcmMaker.getFirstLaunchTime() + 604800000L <= System.currentTimeMillis();
    }

    /**
     * Uses the context captured when the singleton was created.
     */
    public final boolean shouldShowFeedbackHere(String... events) {
        return shouldShowFeedback(context, events);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Whether a feedback prompt waits for its event (HomeActivity2 then offers no other prompt). */
    public boolean hasPendingFeedback() {
        return pendingRunnable != null;
    }

    public boolean isFbkGpJoinPositive() {
        return prefs().getInt("fbk_gp_join_state", 0) == -1;
    }

    public boolean isFbkLikePositive() {
        return prefs().getInt("fbk_like_state", 0) == -1;
    }

    /**
     * Defaults differ by caller: the update and translation keys pass false, the other prompts
     * pass true.
     */
    public boolean isEligible(String name, boolean defaultValue) {
        return prefs().getBoolean("eligible_feedback_" + name, defaultValue);
    }

    /**
     * A -1 or -3 on either rating key blocks the rating suggestion and the five-star prompt. -1 is
     * also the value stored after the user chose to vote.
     */
    public boolean hasBlockedGplay() {
        int state = getStateOf("gplay_vote"),
                state2 = getStateOf("gplay_rate_5_stars");
        return state == -1
                || state == -3
                || state2 == -1
                || state2 == -3;
    }

    public boolean hasSessions() {
        return AnalyticsTracker.getInstance(context).totalBuildQaCount() > 0;
    }

    /**
     * 7 or more added questions.
     */
    public boolean hasEnoughUsage() {
        return AnalyticsTracker.getInstance(context).qnaAddedCount() >= 7;
    }

    /**
     * 3 or more quiz plays.
     */
    public boolean hasEnoughCount() {
        return AnalyticsTracker.getInstance(context).quizPlayCount() >= 3;
    }

    /**
     * Measured from install time, unlike the other age tiers, which use first launch time.
     * 1209600000 ms is 14 days.
     */
    public boolean isLoyalUser() {
        return (AnalyticsProvider.getInstallTime() + 1209600000L) <= System.currentTimeMillis();
    }

    /**
     * 2592000000 ms is 30 days since first launch.
     */
    public boolean isVeteranUser() {
        return QcmMaker.getFirstLaunchTime() + 2592000000L <= System.currentTimeMillis();
    }

    /**
     * Restarts the throttle when a prompt is shown and records its type. It also turns the licence
     * skip off again, so the next forced check still applies the licence rule.
     */
    public void recordFeedbackShown(String type) {
        prefs().putBoolean("should_ignore_licence_lake", false);
        prefs().putLong("time_last_feedback", System.currentTimeMillis());
        prefs().putString("type_last_feedback", type);
        prefs().putBoolean("should_force_feedback", false);
    }

    /**
     * The next shouldAskFeedback returns true whatever the time or uptime, until a prompt is shown
     * or answered.
     */
    public void forceFeedback() {
        setForceFeedback(false);
    }

    public void setForceFeedback(boolean ignoreLicenceLake) {
        prefs().putBoolean("should_force_feedback", true);
        prefs().putBoolean("should_ignore_licence_lake", ignoreLicenceLake);

    }

    /**
     * The suggestion count is kept, so the caps of 2 still apply after a reset.
     */
    public void resetFeedbackState(String type) {
        prefs().remove(type + "_state");
        prefs().remove(type + "_date");
    }

    public void setRateInvitationAllowed(boolean rateInvitationAllowed) {
        prefs().putBoolean("is_allow_rate_app_invitation", rateInvitationAllowed);
    }

    /**
     * Not persisted. A pending runnable from scheduleShow or requestFeedbackEvent still sets it
     * back to true when it runs.
     */
    public FeedbackManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }


    /** How far the user has gone with the app: 0 (new) to 3 (discovered it, uses it enough, loyal). */
    public int getUseLevel() {
        // Example: first launch 10 days ago, 8 added questions and install 10 days ago gives 1 + 1
        // + 0 = 2.
        return (isDiscoverUser() ? 1 : 0) + (hasEnoughUsage() ? 1 : 0) + (isLoyalUser() ? 1 : 0);
    }


    /** The feedback store ("feedback"). */
    public static FileStorageBase getPreferences() {
        return getInstance().prefs();
    }
}
