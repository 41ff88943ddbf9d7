/*
 * Screen where the user types an eight-character activation code and sends it to
 * ActivationCodeManager, under a non-cancelable progress dialog. A valid code opens a licence
 * dialog that closes the screen once confirmed. Each failure is turned into a specific error
 * dialog, and a licence verification failure gets a billing error dialog that can reapply or retry
 * the licence. Every rejected code is counted, and from the third one on, a one-minute countdown
 * blocks the validate button. The countdown's start time is kept in the "active_c_aty" preferences
 * and its progress in the saved instance state, so a new or recreated instance picks the countdown
 * up where it left off.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;

import tasks.ProgressListener;
import tasks.PromiseRunner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Licence;
import app.events.Analytics;
import app.analytics.AppUtils;
import com.solrozo.qcm.utils.JsonUtils;

import com.quasatro.quizzer.core.R;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import app.billing.dialogs.BillingDialogs;
import licensing.LicensingSettings;

import progress.DialogProgress;

import storage.Preferences;

import utils.DeviceUtils;
import resources.Strings;

import app.text.ClickableLinkMovement;
import widgets.KeyboardWatcher;
import widgets.LicenceInfoDialog;

/**
 * The activity is its own listener for button clicks, links in the instructions text, editor
 * actions and keyboard state changes, so each callback below is routed through this instance.
 */
public class ActivationCodeInputActivity extends androidx.appcompat.app.AppCompatActivity implements ClickableLinkMovement.LinkClickListener, View.OnClickListener, TextView.OnEditorActionListener, KeyboardWatcher.Listener {
    /**
     * Main-thread handler whose pending callbacks and messages are all dropped in onDestroy.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    TextView linkText;
    Analytics analytics;
    View backButton;
    EditText codeInput;
    /**
     * Starts the screen with no extras, so restoreState finds no "activation_code" extra and the
     * input starts empty.
     */
    public static final void start(Activity activity) {
        activity.startActivity(new Intent(activity, ActivationCodeInputActivity.class));
    }
    TextView rateLimitText;
    @Override
    public void onKeyboardStateChanged(int state) {
        if(state == 0) {
            QcmMaker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    codeInput.clearFocus();
                }
            }, 500l);
        }
    }
    /**
     * Null while no countdown runs; otherwise the countdown's last animated fraction, from 0 to 1.
     * onSaveInstanceState stores it only when it is non-null.
     */
    Float rateLimitFraction;

    @Override
    public void onClick(View view) {
        if(view == this.validateButton) {
            submitCode();
        } else if(view == this.backButton) {
            this.finish();
        }
    }

    /**
     * Same preference store that restoreState reads directly by name; both must use the same key
     * for the countdown to survive a relaunch.
     */
    private Preferences getActivationStorage() {
        return QcmMaker.getInstance().getPreferences("active_c_aty");
    }

    /**
     * Number of codes rejected with an ActivationException in this screen. It is carried across
     * recreation in the saved bundle, and no shown code resets it.
     */
    int fakeCodeCount = 0;
    Button validateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_activation_code_input);

        this.analytics = Analytics.getInstance();
        linkText = findViewById(R.id.link_text);
        rateLimitText = findViewById(R.id.rate_limit_text);
        codeInput = findViewById(R.id.code_input);
        validateButton = findViewById(R.id.validate_button);
        backButton = findViewById(R.id.back_button);
        this.backButton.setOnClickListener(this);
        this.validateButton.setOnClickListener(this);
        linkText.setMovementMethod(new ClickableLinkMovement(this, this));
        // The instructions are rendered from HTML so that their links become clickable;
        // ClickableLinkMovement forwards each click to onLinkClicked.
        this.linkText.setText(Html.fromHtml(this.getString(R.string.activation_code_instructions)));

        this.codeInput.setOnEditorActionListener(this);

        // The watcher is created once here, started in onStart and stopped in onPause.
        this.activityGuard = new KeyboardWatcher(this);

        restoreState(savedInstanceState);


    }


    /**
     * Gives a 40 ms vibration and shows the countdown's current value, which is the number of
     * whole seconds left.
     */
    private void showRemainingTimeToast(ValueAnimator animation, View timeText) {
        DeviceUtils.vibrate(this, 40l);
        Toast.makeText(this, getString(R.string.rate_limit_remaining_seconds, animation.getAnimatedValue()+""), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLinkClicked(String name, ClickableLinkMovement.LinkInfo event, String data) {
       if("#validate".equals(data)) {
           this.validateButton.performClick();
       } else {
           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setData(Uri.parse(data));
           startActivity(intent);
       }
    }
    @Override
    public void onLongClick(String name) {
    }

    /**
     * A fresh countdown: passing null makes runRateLimitAnimation record the current time as the
     * start.
     */
    private void startRateLimitAnimation() {
        this.runRateLimitAnimation(null);
    }
    /**
     * Counts from 60 down to 0 linearly over 60000 ms, so the animated value is the number of
     * seconds left. A null fraction means a new countdown and stores the start time. A given
     * fraction resumes partway: 0.25 starts the display at 60 - 60*0.25 = 45 with 45 seconds left
     * to run.
     */
    private void runRateLimitAnimation(Float fraction) {
        this.rateLimitFraction = fraction;
        if(fraction == null) {
            this.getActivationStorage()
                    .putLong("last_time_rate_limit_applied", System.currentTimeMillis());
        }
        this.rateLimitText.setVisibility(View.VISIBLE);
        ValueAnimator a = ValueAnimator.ofInt(60, 0);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(60000l);
        a.setStartDelay(0l);
        if(fraction != null) {
            a.setCurrentFraction(fraction);
        }
        // Runs when the countdown finishes and also after cancel. It gives the validate button
        // back to onClick and clears the fraction so that nothing is saved for the next
        // recreation.
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rateLimitText.setVisibility(View.GONE);
                validateButton.setOnClickListener(ActivationCodeInputActivity.this);
                rateLimitFraction = null;
            }
        });
        // Keeps the fraction current on every frame so that a state save in the middle of the
        // countdown resumes at the same point.
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ActivationCodeInputActivity.this.rateLimitFraction = animation.getAnimatedFraction();
                ActivationCodeInputActivity.this.rateLimitText.setText(getString(R.string.rate_limit_countdown, animation.getAnimatedValue()+""));
            }
        });
        a.start();
        // Cancels the animator when the activity is destroyed. onSaveInstanceState has already
        // stored the fraction by then, so clearing it in the end listener does not lose it.
        this.getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver() {
            @Override
            public void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
                a.cancel();
            }
        });

        // while the countdown runs, the validate button only reports the remaining time
        this.validateButton.setOnClickListener(timeText -> showRemainingTimeToast(a, timeText));
    }

    /**
     * Checks the raw text without trimming: empty text gives one alert, and any length other than
     * 8 gives another, so "ABC1234" (7 characters) fails the length check. Only then is activation
     * started and run by PromiseRunner behind a progress dialog that cannot be cancelled.
     */
    private void submitCode() {
        String code = this.codeInput.getText().toString();
        DeviceUtils.hideKeyboard(this);
        this.codeInput.clearFocus();
        if(Strings.isEmpty(code)) {
            Dialogs.showAlert(this, R.drawable.ic_warning, this.getString(R.string.empty_code_title), this.getString(R.string.empty_code_message, "8"));
        } else if(code.length() != 8){
            Dialogs.showAlert(this, R.drawable.ic_warning, this.getString(R.string.invalid_code_length_title), this.getString(R.string.invalid_code_length_message, "8"));
        } else {
            Promise.Callback<Licence> licenseHandler = new Promise.Callback<Licence>() {
                @Override
                public void onPromise(Licence data) {
                    showLicenseDialog(data);
                }
            };
            // The success callback is kept in its own variable so that it can also be passed into
            // the error path, where reapplying a licence reports success through the same dialog.
            Promise licenseCheck = ActivationCodeManager.getInstance()
                    .activate(code)
                    .onComplete(new Promise.Callback<Promise.TaskResult>() {
                        @Override
                        public void onPromise(Promise.TaskResult data) {
                            trackCodeSubmitted(data);
                        }
                    })
                    .onError(new Promise.Callback<Throwable>() {
                        @Override
                        public void onPromise(Throwable e) {
                            // Here "this" is the anonymous error callback, not the activity, so a
                            // retried licence application that fails again comes back to this same
                            // handler.
                            errorDialogFor(ActivationCodeInputActivity.this, code, e, licenseHandler, this);
                        }
                    })
                    .onSuccess(licenseHandler);
            new PromiseRunner()
                    .setListener(new ProgressListener(new DialogProgress().setCancelable(false), null, null))
                    .run(this, licenseCheck);
        }
    }

    /**
     * On confirmation, the licence dialog closes and the activity finishes; if the user does not
     * confirm, the screen stays open.
     */
    private void showLicenseDialog(Licence licence) {
        LicenceInfoDialog licenseInfoDialog = new LicenceInfoDialog(this);
        licenseInfoDialog.show(confirmed->{
            finishIfConfirmed(licenseInfoDialog, confirmed);
        });
    }

    /**
     * The task state is joined to the event name with no separator, giving one event name per
     * state.
     */
    private static void trackCodeSubmitted(Promise.TaskResult data) {
        QcmMaker.getAnalytics().logEvent("licence_code_submitted"+data.getState());
    }

    /**
     * The "activation_code" intent extra pre-fills the input on every creation. A saved bundle
     * means recreation, so the counter and any running countdown come from the bundle. Otherwise
     * the stored start time is compared with now: a start 15000 ms ago gives 15000/60000 = 0.25,
     * and the countdown resumes at 45 seconds.
     */
    private void restoreState(Bundle savedInstanceState) {
        {
            String activationCode = this.getIntent().getStringExtra("activation_code");
            if(activationCode != null) {
                this.codeInput.setText(activationCode);
            }
        }
        if(savedInstanceState != null) {
            fakeCodeCount = savedInstanceState.getInt("debugging_fake_code_count", 0);
            if(savedInstanceState.containsKey("current_rate_limit_animation_fraction")) {
                this.runRateLimitAnimation(this.rateLimitFraction = savedInstanceState.getFloat("current_rate_limit_animation_fraction"));
            }
        } else {
            {
                Preferences activationStorage = QcmMaker.getInstance().getPreferences("active_c_aty");
                long nextAllowedStartAttemptTime = activationStorage.getLong("last_time_rate_limit_applied", 0l);
                // The stored value is the time the countdown started; 0, the default, means no
                // countdown was ever applied.
                if(nextAllowedStartAttemptTime > 0) {
                    long wait = System.currentTimeMillis() - nextAllowedStartAttemptTime;
                    if(wait < 60000) {
                        this.runRateLimitAnimation(Float.valueOf(((float)wait)/60000f));
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("debugging_fake_code_count", this.fakeCodeCount);
        if(this.rateLimitFraction != null) {
            outState.putFloat("current_rate_limit_animation_fraction", this.rateLimitFraction);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Keyboard watcher whose reports arrive in onKeyboardStateChanged.
     */
    KeyboardWatcher activityGuard;

    @Override
    protected void onStart() {
        super.onStart();
        this.activityGuard.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.uiHandler.removeCallbacksAndMessages(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An unconfirmed result leaves both the dialog and the screen open.
     */
    private void finishIfConfirmed(LicenceInfoDialog licenseInfoDialog, boolean confirmed) {
        if (confirmed) {
            licenseInfoDialog.dismiss();
            this.finish();
        }
    }
    /**
     * Acts only for a LicenceVerificationException that came with a licence, and only when the
     * end-premium feature is off and the error has flag 2; in that case the licence's own expiry
     * becomes the licence end.
     */
    private static void handleBlockedLicense(Throwable error, boolean hasEndPremiumLicenceFeatureEnabled, Licence licence) {
        if(licence != null && error instanceof Monetizer.LicenceVerificationException) {
            if (!hasEndPremiumLicenceFeatureEnabled && ((Monetizer.LicenceVerificationException) error).hasFlag(2)) {
                Monetizer.setLicenceEnd(licence.expiresAt);
            }
        }
    }
    /**
     * Reapplies the licence from a fresh parse of its string form. Blocked-licence handling runs
     * on the applied data, and the outcome is chained to the same success and error callbacks that
     * submitCode built.
     */
    private static Promise buildNoInternetLicenseHandler(Licence licence, Throwable error, boolean eEndPremiumLicenceFeatureEnabled, Promise.Callback<Licence> licenseValueHandler, Promise.Callback<Throwable> errorHandler) {
        return Monetizer.applyLicence(JsonUtils.parse(licence.toString()), null, null, (Licence data)-> {
            handleBlockedLicense(error, eEndPremiumLicenceFeatureEnabled, data);
        })
                .onSuccess(licenseValueHandler)
                .onError(errorHandler);
    }

    /**
     * Retries use the default duration only when bits 2 and 4 of the licence flags are both set.
     * For example, flags 2 gives 2&6 = 2, so the duration becomes -1, while flags 7 gives 6 and
     * keeps the default.
     */
    private static Monetizer.RetryOptions buildRetryOptions(Licence licence) {
        Monetizer.RetryOptions.Builder o = LicensingSettings.getInstance().newRetryOptionsBuilder();
        if((licence.getData().getInt("flags")&6) != 6) {
            o.setDuration(-1l);
        }
        return o.build();
    }

    /**
     * Static entry point used from submitCode's error callback; it forwards to the instance method
     * of the given activity.
     */
    static CommonDialog errorDialogFor(ActivationCodeInputActivity activity, String code, Throwable e, Promise.Callback<Licence> licenseHandler, Promise.Callback<Throwable> errorHandler) {
        return activity.buildErrorDialog(code, e, licenseHandler, errorHandler);
    }

    /**
     * Starts from a generic failure title, message and error icon, and each recognised error
     * overrides some of them. Licence verification errors take a separate path that shows a
     * billing dialog and returns early. All other cases end in one message dialog.
     */
    private CommonDialog buildErrorDialog(String code, Throwable e, Promise.Callback<Licence> licenseHandler, Promise.Callback<Throwable> errorHandler) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String title = this.getString(R.string.activation_failed_title);
        String errorMessage = this.getString(R.string.activation_failed_message);
        int icon = R.drawable.ic_error;
        if(e instanceof ActivationCodeManager.ActivationException) {
            // The counter is raised before the event is logged: the first two rejections log
            // "try_fake_code". The third and every later one log "fake_code_piracy" and restart
            // the one-minute countdown.
            int attempts = ++fakeCodeCount;
            analytics.logEvent(attempts >= 3 ? "fake_code_piracy" : "try_fake_code");
            // three rejected codes lock the validate button for a minute
            if(fakeCodeCount >= 3) {
                startRateLimitAnimation();
            }
            ActivationCodeManager.ActivationException ce = (ActivationCodeManager.ActivationException) e;
            switch (ce.getStatusCode()) {
                case -3:
                    icon = R.drawable.ic_blocked;
                    title = this.getString(R.string.code_not_allowed_title);
                    errorMessage = this.getString(R.string.code_not_allowed_message, "<font color=\"#D6423F\">" + code + "</font>");
                    break;
                case 429: {
                    ActivationCodeManager.CodeDetails ace = (ActivationCodeManager.CodeDetails) ce.getPayload(ActivationCodeManager.CodeDetails.class);
                    icon = R.drawable.ic_time;
                    title = this.getString(R.string.too_many_requests_title);
                    errorMessage = this.getString(R.string.too_many_requests_message, "<font color=\"#D6423F\">" + ace.getRetryDelay() + "</font>");
                    break;
                }
                // 502 and 404 change only the icon and keep the generic title and message.
                case 502:
                    icon = R.drawable.ic_blocked;
                    break;
                case 403: {
                    ActivationCodeManager.CodeDetails ace = (ActivationCodeManager.CodeDetails) ce.getPayload(ActivationCodeManager.CodeDetails.class);
                    String appName = AppUtils.getAppName(this, ace.getPackageName());
                    icon = R.drawable.ic_blocked;
                    title = this.getString(R.string.code_not_allowed_title);
                    errorMessage = this.getString(R.string.code_for_other_app_message, "<font color=\"#D6423F\">" + code + "</font>",
                            "<a href=\"https://play.google.com/store/apps/details?id=" + ace.getPackageName() + "\">" + appName + "</a>");
                    break;
                }
                case 404:
                    icon = R.drawable.ic_not_found;
                    break;
                // A code already in use is reported in three ways: on this device and for this app
                // it gets the generic error message; on this device for another app it names that
                // app and the date; on another device it names that device and the date.
                case 409: {
                    ActivationCodeManager.ConflictDetails cce = (ActivationCodeManager.ConflictDetails) ce.getPayload(ActivationCodeManager.ConflictDetails.class);
                    title = this.getString(R.string.code_in_use_title);
                    Date expirationDate = new Date(cce.getTime());
                    if(ActivationCodeManager.isCurrentDevice(cce.getDeviceId())) {
                        if(Objects.equals(cce.getPackageName(), this.getPackageName())) {
                            errorMessage = this.getString(R.string.activation_error_message);
                        } else {
                            errorMessage = this.getString(R.string.code_in_use_other_app_message, "<font color=\"#CA892A\">" + code + "</font>",
                                    "<font color=\"#D6423F\">" + AppUtils.getAppName(this, cce.getPackageName()) + "</font>",
                                    "<font color=\"#D6423F\">" + dateFormat.format(expirationDate) + "</font>");
                        }
                    } else {
                        errorMessage = this.getString(R.string.code_in_use_message, "<font color=\"#CA892A\">" + code + "</font>",
                                "<font color=\"#D6423F\">" + cce.getDeviceName() + "</font>",
                                "<font color=\"#D6423F\">" + dateFormat.format(expirationDate) + "</font>");
                    }
                    icon = R.drawable.ic_time;
                    break;
                }
                // Without an expiration date, the generic title, message and error icon stay in
                // place.
                case 410: {
                    ActivationCodeManager.CodeDetails ace = (ActivationCodeManager.CodeDetails) ce.getPayload(ActivationCodeManager.CodeDetails.class);
                    if(ace.getExpirationDate() != null) {
                        title = this.getString(R.string.code_expired_title);
                        icon = R.drawable.ic_time;
                        errorMessage = this.getString(R.string.code_expired_message, "<font color=\"#D6423F\">" + dateFormat.format(ace.getExpirationDate()) + "</font>");
                    }
                    break;
                }
                default:
                    title = this.getString(R.string.unknown_code_title) + ": (" + code + ")";
                    errorMessage = this.getString(R.string.activation_error_message);
                    break;
            }
        } else if(e instanceof TimeoutException) {
            title = this.getString(R.string.timeout_title);
            errorMessage = this.getString(R.string.timeout_message);
            icon = R.drawable.ic_time;
        } else {
            if(e instanceof SocketException) {
                title = this.getString(R.string.network_error_title);
                errorMessage = this.getString(R.string.network_error_message);
                icon = R.drawable.ic_no_network;
            } else {
                Licence licence = null;
                // Only the two licence exception types can supply a licence; any other error falls
                // through to the generic message dialog.
                if(e instanceof Monetizer.LicenceVerificationException) {
                    licence = (Licence) ((Monetizer.LicenceVerificationException)e).getPayload(Licence.class);
                } else if(e instanceof Monetizer.LicenceUnverifiedException) {
                    licence = ((Monetizer.LicenceUnverifiedException)e).licence;
                }
                if(licence != null) {
                    // The feature flag is read once here, and that value is captured by the
                    // reapply callback, so it does not change between the dialog and the retry.
                    boolean eEndPremiumLicenceFeatureEnabled = Monetizer.isEndPremiumLicenceFeatureEnabled();
                    Licence checkedLicence = licence;
                    CommonDialog dialog =
                            BillingDialogs.createErrorDialog(this, e,
                                    () -> buildNoInternetLicenseHandler(checkedLicence, e, eEndPremiumLicenceFeatureEnabled, licenseHandler, errorHandler),
                                    () -> buildRetryOptions(checkedLicence)
                                    );

                    DialogActivity.showDialog(this, dialog);

                    return dialog;
                }
            }
        }
        // The messages carry font and link markup, so newlines are turned into <br/> breaks before
        // the text is shown.
        return app.dialogs.MessageDialog.show(this, icon, title, errorMessage.replaceAll("\n", "<br/>"), new String[]{this.getString(R.string.ok)}, null)
                ;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityGuard.stop();
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.submitCode();
        return false;
    }
}
