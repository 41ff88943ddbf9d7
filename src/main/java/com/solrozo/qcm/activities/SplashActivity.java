/*
 * Startup screen that chains engine start, URI routing, an integrity check, app initialization, an
 * optional wait for a running update, and finally the choice of the next screen. Each stage runs
 * in the completion callback of the previous one: startEngine leads to checkIntegrity,
 * onIntegrityChecked, initEngine, onComponentInitialized, prepareNavigation, scheduleNavigation,
 * navigateRunnable and navigateNext. The progress bar is animated during initialization and driven
 * by update progress while an update runs. Navigation is held back so the splash stays visible for
 * a minimum time counted from startTime, and a last display time kept in preferences lengthens
 * that minimum after a long absence.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.IntegrityCheck;
import app.bootstrap.EngineVerifier;
import app.bootstrap.FeedbackManager;
import app.bootstrap.UpdateManager;
import app.promise.Task2;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.workers.MessagingService;

import utils.DeviceUtils;

import app.core.AnalyticsProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends AppCompatActivity {

    ProgressBar progressBar;
    TextView versionText;
    TextView statusText;
    /**
     * Update manager taken from the session in prepareNavigation; onBackPressed reads it to send
     * the task to the background while an update is still running.
     */
    UpdateManager billingManager;
    /**
     * Reset in onCreate and onStart; scheduleNavigation subtracts it from the current time to know
     * how long the splash has already been visible.
     */
    long startTime;
    /**
     * Posts navigateRunnable; its callbacks are cleared on back, on each new schedule, and on
     * destroy when finishing.
     */
    final Handler handler = new Handler();

    private void onEngineStarted(QcmMaker app, Task2.TaskResult result) {
        Log.d("SplashActivity", "engine_started");
        checkIntegrity(app);
    }

    /**
     * Ends the initialization animation, which is null when an update was running, so the bar
     * stops moving before navigation is prepared.
     */
    private void onComponentInitialized(ValueAnimator animation, Task2.TaskResult result) {
        if(animation != null) animation.end();
        Log.d("SplashActivity", "component_initialized");
        prepareNavigation();
    }

    /**
     * launch the welcome page, only when required if showWelcomePageOnlyIfNecessary is set
     * @return true if the welcome page was launched
     */
    private boolean launchWelcome(boolean showWelcomePageOnlyIfNecessary){
        // With the flag set, WelcomeActivity decides whether the page is needed and reports it;
        // without it the page is always started and true is returned.
        if(showWelcomePageOnlyIfNecessary)
            return WelcomeActivity.launchIfRequired(this);
        else  {
            WelcomeActivity.start(this);
            return true;
        }
    }

    /**
     * When any of the listed feedback prompts is due, messaging is suspended until one of the
     * editing or exercise events occurs; the home screen is then opened and the splash finished.
     */
    private void shutdownApp(){
        if(FeedbackManager.shouldShowFeedback(this, "usefulness", "gplay_rate_5_stars", "gplay_vote", "pro_discover", "fbk_like", "fbk_gp_join", "update_info", "update_rating")){
            MessagingService.suspendUntilEvent("edit_saving", "edit_cancellation", "exercise.signal");
        }
        QcmMaker.openHome(this);
        finish();
    }

    private synchronized void scheduleNavigation(){
        // 800 ms after more than five minutes (300000 ms) since the last display, otherwise 500
        // ms.
        final long delay = elapsedSinceLastDisplay() > 1000 * 60 * 5 ? 800 : 500;
        progressBar.setVisibility(View.INVISIBLE);
        String processingText = getString(Strings.status_processing);
        // Drops the last three characters of the status text and wraps the rest in ">>" and "<<",
        // so the string resource must hold at least three characters.
        processingText = ">>" + processingText.substring(0, processingText.length() - 3) + "<<";
        statusText.setText(processingText);
        // Examples: delay 800 and 900 ms already elapsed gives -100, so navigation runs now; delay
        // 800 and 200 ms elapsed gives 600, which is posted as is; delay 500 and 120 ms elapsed
        // gives 380, below 500, so the full 500 ms delay is posted instead.
        long timeToNavigate = delay - (System.currentTimeMillis() - startTime);
        if (handler != null) {
            // Clears any earlier posted navigation so repeated calls leave only one pending run.
            handler.removeCallbacksAndMessages(null);
        }
        if(timeToNavigate < 0) navigateRunnable.run();
        else handler.postDelayed(navigateRunnable, timeToNavigate >= 500 ? timeToNavigate : delay);
    }

    /**
     * The URI router is tried first; when it handles the intent the splash finishes. With no
     * engine instance a toast is shown and the splash finishes; otherwise the integrity check runs
     * and its result goes to onIntegrityChecked.
     */
    private void checkIntegrity(final QcmMaker app) {
        if(QcmMaker.createUriRouter().handle(this)) {
            //The intent was handled by the router and we can safely finish here
            finish();
        }else if(app != null){
            Log.d("SplashActivity", "I_checkup");
            IntegrityCheck.startCheck(this).onComplete(new Task2.TaskHost<Task2.TaskResult>() {
                @Override
                public void onPromise(Task2.TaskResult result) {
                    Log.d("SplashActivity", "I_checked");
                    onIntegrityChecked(app, result);
                }
            });
        }else{
            ToastUtils.makeToastFromResource(this, Strings.error_integrity_check, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void onIntegrityChecked(QcmMaker app, Task2.TaskResult result){
        // The result value must be an EngineVerifier.CheckResult; a null or failed check shows a
        // toast and logs an event, and the activity is not finished here.
        EngineVerifier.CheckResult checkInfo = (EngineVerifier.CheckResult) result.getValue();
        if(checkInfo != null && checkInfo.isPassed()) {
            DeviceUtils.applyConfiguration(this);
            initEngine(app);
        }else if(!isFinishing()){
            ToastUtils.makeToastFromResource(this, Strings.error_integrity_check, Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance(this).logSystemEvent("integrity_check_go_away");
        }
    }

    /**
     * If the session's update manager is updating, navigation waits for its finish event;
     * otherwise it is scheduled at once.
     */
    private synchronized void prepareNavigation(){
        final UpdateManager billingManager = QcmMaker.getInstance().getSessionManager();
        this.billingManager = billingManager;
        if (billingManager.isUpdating()) {
            Log.d("SplashActivity", "wait_billing_manager_to_start");
            billingManager.addListener(new UpdateManager.UpdateListener() {
                // Bar position when the first progress event arrives, so update progress continues
                // from there. Example: bar at 40 with max 60 sets the bar's max to 100; a later
                // progress of 30 becomes 70 and the text shows "70%".
                int startProgress = -1;
                @Override
                public void onUpdateStarted(int code, int to) {
                    progressBar.setIndeterminate(true);
                    statusText.setText(getString(Strings.format_update_progress, "0%") + "\n" + getString(Strings.message_wait));
                }

                @Override
                public void onUpdateProgress(int code, int to, int progress, int max) {
                    if(progressBar.isIndeterminate())
                        progressBar.setIndeterminate(false);
                    if(startProgress < 0){
                        startProgress = progressBar.getProgress();
                        progressBar.setMax(startProgress + max);
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                    }
                    progress = startProgress + progress;
                    progressBar.setProgress(progress, true);
                    // Integer division, so the shown percentage is rounded down.
                    statusText.setText(getString(Strings.format_update_progress, (progress * 100 / progressBar.getMax()) + "%"));
                }

                @Override
                public void onUpdateFinished(int code, int to, boolean successful) {
                    // The listener removes itself before scheduling, so navigation is scheduled
                    // only once per update.
                    billingManager.removeListener(this);
                    scheduleNavigation();
                }
            });
        } else {
            Log.d("SplashActivity", "prepareNavigationToNextActivity:navigate_next");
            scheduleNavigation();
        }
    }

    private void initEngine(QcmMaker app){
        final ValueAnimator animation;
        // While an update runs the bar turns indeterminate and no animation is made; otherwise the
        // bar animates toward 100 over 5000 ms, the same value passed to ensureAppInitialized.
        if(UpdateManager.getInstance().isUpdating()){
            if(progressBar != null) progressBar.setIndeterminate(true);
            animation = null;
        }else
            animation = animateProgress(5000, 100);
        app.ensureAppInitialized(5000)
                .then(result->onComponentInitialized(animation, (Task2.TaskResult) result));
    }

    private ValueAnimator animateProgress(long duration, int toValue){
        return animateProgressTo(duration, progressBar != null ? progressBar.getProgress():0, toValue);
    }

    private ValueAnimator animateProgressTo(long duration, int fromValue, int toValue){
        // Returns null when the bar is already at or past the target, so callers must accept a
        // null animator, as onComponentInitialized does.
        if(progressBar.getProgress() >= toValue) return null;
        ValueAnimator animation = ValueAnimator.ofInt(fromValue, toValue).setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                progressBar.setProgress((Integer) animator.getAnimatedValue());
            }
        });
        animation.start();
        return animation;
    }

    private long elapsedSinceLastDisplay(){
        // A missing value defaults to now, so on the first display the elapsed time is 0 and the
        // shorter delay is used.
        long lastDisplay = AnalyticsProvider.getPrefs("SplashActivity").getLong("key_last_display_time", System.currentTimeMillis());
        return System.currentTimeMillis() - lastDisplay;
    }

    /**
     * Stops any view animation on the bar, fills it to 100 and stores the display time read by
     * elapsedSinceLastDisplay before moving on.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            final Animation animation = progressBar.getAnimation();
            if(animation != null) animation.cancel();
            progressBar.setProgress(100);
            //save last time we show the splash activity
            AnalyticsProvider.getPrefs("SplashActivity").putLong("key_last_display_time", System.currentTimeMillis());
            SplashActivity.this.navigateNext();
        }
    };

    /**
     * Order of checks: an update page when "update_info" feedback is due, then waiting for the
     * monetization profile if billing is not ready, then the welcome page when no licence is
     * active, and otherwise the home screen.
     */
    private void navigateNext() {
        if(isFinishing()) return;
        if(FeedbackManager.shouldShowFeedback(this, "update_info")) {
            Intent intent = null;
            int previousVersion = UpdateManager.getInstance().getPreviousVersion();
            // Both update pages need a previous version below 199; the V2 page is picked when app
            // storage is unavailable, otherwise V3, and at 199 or above no page opens and the flow
            // continues below.
            if (!QcmMaker.getAppStorage().isAvailable() && previousVersion < 199) {
                intent = new Intent(this, UpdateWelcomeV2Activity.class);
            } else if (previousVersion < 199) {
                intent = new Intent(this, UpdateWelcomeV3Activity.class);
            }
            if (intent != null) {
                MessagingService.suspendUntilEvent("edit_saving", "edit_cancellation", "exercise.signal");
                startActivity(intent);
                finish();
                return;
            }
        }else {
            // When the update feedback is not due, its eligibility is turned off.
            FeedbackManager.getInstance().setEligible("update_info", false);
        }
        LicenceManager licenceManager = QcmMaker.getInstance().getMonetizerSession();
        // Only when a billing instance exists and is not ready does navigation wait; the ready
        // callback opens the welcome page when required or the home screen, without the licence
        // check below.
        if(BillingManager.hasInstance()) {
            if(!BillingManager.isReady()) {
                // open the welcome page once the monetization profile is ready
                QcmMaker.getInstance().getMonetizationProfile()
                        .getReadyInstanceAsync().then(
                                (result) -> openWelcomeAndFinish((Task2.TaskResult) result)
                        );
                return;
            }
        }
        // With no licence manager, or with an active licence, the home screen opens directly;
        // otherwise the welcome page is tried and home opens if it is not required.
        if(licenceManager != null && !licenceManager.hasActiveLicence()){
            if(!isFinishing() && launchWelcome(true)){
                finish();
            }else{
                shutdownApp();
            }
        }else{
            shutdownApp();
        }
    }

    private void openWelcomeAndFinish(Task2.TaskResult result){
        // Skipped entirely when the activity is already finishing by the time the profile becomes
        // ready.
        if(!isFinishing()) {
            if(!launchWelcome(true)) shutdownApp();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Pending navigation is cancelled so leaving the splash does not open another screen
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        // While an update runs the whole task is moved to the background before the default back
        // handling.
        if(billingManager != null && billingManager.isUpdating()){
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.splash_layout);
        startTime = System.currentTimeMillis();
        progressBar = findViewById(Ids.pro_bar_app_init);
        versionText = findViewById(Ids.version_seg_text);
        statusText = findViewById(Ids.init_seg_text);
        Date date = new Date();
        // Only the current year is formatted into the notice text.
        DateFormat format = new SimpleDateFormat("yyyy");
        String version = getString(Strings.format_year_notice, format.format(date));
        versionText.setText(version);
        final QcmMaker app = QcmMaker.getInstance();
        // Starts the chain; every later stage runs from this promise's callback.
        app.startEngine().then(result -> onEngineStarted(app, (Task2.TaskResult)result));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending navigation is dropped only when the activity is finishing.
        if(isFinishing()) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is offered to the URI router; the splash finishes only if the router
        // handles it.
        if(QcmMaker.createUriRouter().handle(this))
            finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the clock on every start, so the minimum display time is counted from the
        // return to the foreground.
        startTime = System.currentTimeMillis();
    }
}
