/*
 * Lets the user enter an 8-character activation code and submit it through ActivationCodeManager,
 * then shows a licence dialog on success or an error dialog chosen by exception type. The third
 * and each later activation failure starts a 60-second countdown. During it, pendingAction rejects
 * instead of submitting, and the countdown start time is kept in preferences while its progress is
 * kept in saved state, so the countdown resumes after recreation or restart. When the view is
 * created, the page also decides whether a shop button and shop link appear. Link clicks from the
 * text views are routed to internal anchors, analytics, or external openers.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import app.base.BaseFragment;

import core.PageListener;
import promise.Promise;

import storage.Preferences;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.MessageDialog;

import async.Deferred;
import tasks.ProgressListener;
import async.Promises;
import tasks.PromiseRunner;

import progress.DialogProgress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.ActivationCodeShopActivity;
import com.solrozo.qcm.monetizations.core.Monetization;
import app.events.Analytics;
import app.analytics.AppUtils;
import com.solrozo.qcm.utils.Encoding;
import com.solrozo.qcm.utils.EmailHelper;

import utils.DeviceUtils;
import resources.Strings;

import com.quasatro.quizzer.core.R.drawable;
import com.quasatro.quizzer.core.R.id;
import com.quasatro.quizzer.core.R.layout;
import com.quasatro.quizzer.core.R.string;

import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import licensing.MonetizationDefaults;
import app.billing.dialogs.BillingDialogs;

import widgets.LicenceDialog;
import app.text.ClickableLinkMovement;
import widgets.NetworkWatcher;

public class PassCodeProductPage extends BaseFragment
	implements PageListener, ClickableLinkMovement.LinkClickListener, TextView.OnEditorActionListener, NetworkWatcher.Listener
{
	TextView countdownText, footerText, infoText, termsText, shopButton;
	EditText codeInput;

	/**
	 * Non-null only while a rate-limit countdown is running; onSaveInstanceState persists it, and
	 * the end listener clears it.
	 */
	Float rateLimitFraction;
	NetworkWatcher networkWatcher;
	Analytics analytics;

	boolean forceShopVisible;
	String currency = "$US";
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Counts activation failures in this page's lifetime; it survives rotation through saved
	 * state, and 3 or more triggers the countdown.
	 */
	int fakeCodeCount = 0;
	/**
	 * What retryPendingAction runs: normally a fresh submission, swapped for a rejecting callable
	 * while a countdown runs and restored when it ends.
	 */
	Callable<? extends Promise> pendingAction = this::submitActivationCode;

	/**
	 * Same preferences file that restoreFromIntentAndState reads the countdown timestamp from.
	 */
	private Preferences getActivityCache() {
		return QcmMaker.getInstance().getPreferences("active_c_aty");
	}

	private void updateRateLimitCountdown(ValueAnimator valueAnimator) {
		// Kept so a recreated page can resume the countdown at the same point instead of
		// restarting at 60.
		rateLimitFraction = valueAnimator.getAnimatedFraction(); // Update the fraction to the current state.
		// Update the message text
		countdownText.setText(getString(string.rate_limit_countdown, valueAnimator.getAnimatedValue() + ""));
	}

	/**
	 * Stands in for submission during the countdown: it vibrates, shows the remaining seconds
	 * taken from the animator's current value, and returns an already rejected promise.
	 */
	private Promise rejectRateLimited(FragmentActivity activity, ValueAnimator rateAnimation) {
		DeviceUtils.vibrate(activity, 40L);
		Toast.makeText(activity,
						getString(string.rate_limit_remaining_seconds, rateAnimation.getAnimatedValue() + ""),
						Toast.LENGTH_SHORT)
				.show();
		return Promises.rejected(new IllegalStateException("Code submission rate limited, try again latter"));
	}

	/**
	 * A configured shop URL, or the internal "#view_code_store" anchor, goes through onLinkClicked
	 * with context "button" so analytics tag it as a button click; with no URL, the button falls
	 * back to an activation-code email request.
	 */
	private void onShopButtonClicked(String alternativeShopUrl, FragmentActivity activity, View v) {
		if (alternativeShopUrl != null) {
			onLinkClicked("button", null, alternativeShopUrl);
			return;
		}
		EmailHelper.requestActivationCodes(activity);
	}

	/**
	 * Resolves the submission promise only on confirmation; otherwise neither the dialog nor the
	 * promise is touched, so the promise stays pending.
	 */
	private static void finishIfConfirmed(LicenceDialog dialog, Deferred promise, Monetization monetization, boolean confirmed) {
		if (confirmed) {
			dialog.dismiss();
			promise.resolve(monetization);
		}
	}

	private static void showLicenceDialog(FragmentActivity activity, Deferred promise, Monetization monetization) {
		LicenceDialog dialog = new LicenceDialog(activity);
		dialog.show(confirmed -> finishIfConfirmed(dialog, promise, monetization, confirmed));
	}

	private static void trackLicenceSubmitted(Promise.TaskResult e) {
		QcmMaker.getAnalytics().logEvent("licence_code_submitted" + e.getStatus());
	}

	private static void cancelRequest(Promise t, Void unused) {
		t.cancel();
	}

	/**
	 * Applies the restored monetization's expiry only when the original failure carries flag 2 and
	 * the user is not paid.
	 */
	private static void applyExpiryIfNeeded(Throwable e, boolean isPaid, Monetization monetization) {
		if (monetization != null && e instanceof Monetizer.MonetizationException) {
			if (!isPaid && ((Monetizer.MonetizationException) e).hasFlag(2)) {
				Monetizer.applyExpiry(monetization.expiresAt);
			}
		}
	}

	/**
	 * Re-encodes the monetization's string form and hands it to Monetizer.restore. Success reopens
	 * the licence dialog path, and a failure reaches onError, which from buildErrorDialog is the
	 * submission error callback, so another error dialog appears.
	 */
	private static Promise retryMonetization(Monetization monetization, Throwable e, boolean isPaid, Promise.Callback onSuccess, Promise.Callback onError) {
		return Monetizer.restore(Encoding.encode(monetization.toString()), null, null,
						result -> applyExpiryIfNeeded(e, isPaid, (Monetization) result))
				.then(onSuccess)
				.error(onError);
	}

	/**
	 * Starts from the default options and sets duration -1 unless both bits 2 and 4 of the extras
	 * flags are set. For example, flags 2 gives 2 & 6 = 2, so the duration is set, while flags 6
	 * or 7 give 6 and it is not.
	 */
	private static Monetizer.Options buildRetryConfig(Monetization monetization) {
		Monetizer.Options.Builder builder = MonetizationDefaults.getInstance().newOptionsBuilder();
		boolean notFullyBlocked = (monetization.getExtras().getInt("flags") & 6) != 6;
		if (notFullyBlocked) {
			builder.setDuration(-1L);
		}
		return builder.build();
	}

	/**
	 * Factory that presets the currency field before the fragment is attached.
	 */
	public static PassCodeProductPage newInstance(String currency) {
		PassCodeProductPage fragment = new PassCodeProductPage();
		fragment.currency = currency;
		return fragment;
	}

	private void startRateLimitCountdown() {
		startRateLimitAnimation(null);
	}

	/**
	 * A null startFraction means a fresh countdown, so only then is the start time written.
	 * Resumed countdowns keep the original timestamp.
	 */
	private void startRateLimitAnimation(Float startFraction) {
		rateLimitFraction = startFraction;
		if (startFraction == null) {
			getActivityCache().putLong("last_time_rate_limit_applied", System.currentTimeMillis());
		}
		countdownText.setVisibility(View.VISIBLE);
		// The value runs linearly from 60 down to 0 over 60000 ms, so the animated value is the
		// number of seconds remaining.
		ValueAnimator rateAnimation = ValueAnimator.ofInt(60, 0);
		rateAnimation.setInterpolator(new LinearInterpolator());
		rateAnimation.setDuration(60000L);
		rateAnimation.setStartDelay(0L);
		// Resuming at a fraction skips the elapsed part. A fraction of 0.25 starts the display at
		// 45 with 45 seconds left.
		if (startFraction != null) {
			rateAnimation.setCurrentFraction(startFraction);
		}
		rateAnimation.addListener(new AnimatorListenerAdapter() {
			private Promise resubmit() {
				return PassCodeProductPage.this.submitActivationCode();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				countdownText.setVisibility(View.GONE);
				// Allow re-submit only after the countdown is done.
				pendingAction = () -> resubmit();
				// Clear the fraction, rate limit applied indicator
				rateLimitFraction = null;
			}
		});
		rateAnimation.addUpdateListener(this::updateRateLimitCountdown);
		rateAnimation.start();
		// Cancel the countdown through the activity's lifecycle.
		FragmentActivity activity = getActivity();
		// Ties the animator to the activity so it is cancelled when the activity is destroyed.
		activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onDestroy(LifecycleOwner source) {
				rateAnimation.cancel();
			}
		});
		// Set after start, so until onAnimationEnd swaps it back, every retry via "#validate" is
		// rejected with the remaining time.
		pendingAction = () -> PassCodeProductPage.this.rejectRateLimited(activity, rateAnimation);
	}

	/**
	 * Validates locally first, with the empty case checked before the length so each gets its own
	 * message; both return rejected promises without a network call. The returned Deferred is
	 * separate from the network task: it resolves when the licence dialog is confirmed, rejects
	 * when the error dialog is dismissed, and cancelling it cancels the task.
	 */
	private Promise submitActivationCode() {
		FragmentActivity activity = getActivity();
		String code = codeInput.getText().toString();
		DeviceUtils.hideKeyboard(activity);
		codeInput.clearFocus();
		if (Strings.isEmpty(code)) {
			Dialogs.showAlert(activity, drawable.ic_invalid_input, getString(string.empty_code_title),
					getString(string.empty_code_message, "8"));
			return Promises.rejected(new IllegalArgumentException("The activation code can't be Empty"));
		}
		if (code.length() != 8) {
			Dialogs.showAlert(activity, drawable.ic_invalid_input, getString(string.invalid_code_length_title),
					getString(string.invalid_code_length_message, "8"));
			return Promises.rejected(new IllegalArgumentException("The activation code should be length of: 8"));
		}
		Deferred promise = new Deferred();
		Promise.Callback onSuccess = result -> showLicenceDialog(activity, promise, (Monetization) result);
		// Analytics log the task status on completion before the error or success handlers run.
		Promise task = ActivationCodeManager.getInstance().submit(code)
				.onComplete(e -> trackLicenceSubmitted((Promise.TaskResult) e))
				.error(new Promise.Callback() {
					public void handleError(Throwable e) {
						e.printStackTrace();
						// The rejection waits for the error dialog's dismissal, so callers see the
						// failure only after the user closes the dialog.
						buildErrorDialog(activity, code, e, onSuccess, this)
								.setOnDismissListener(di -> rejectPromise(promise, e, di));
					}

					private void rejectPromise(Deferred promise, Throwable e, DialogInterface di) {
						promise.reject(e);
					}

					@Override
					public void onPromise(Object result) {
						handleError((Throwable) result);
					}
				})
				.then(onSuccess);
		// The progress dialog is not cancelable, so the user cannot dismiss it while the request
		// is running.
		new PromiseRunner()
				.setListener(new ProgressListener(new DialogProgress().setCancelable(false),
						null, null))
				.run(activity, task);
		promise.onCancel(result -> cancelRequest(task, (Void) result));
		return promise;
	}

	/**
	 * A code passed in the launching intent prefills the input. Saved state, when present, wins
	 * and skips the preferences check, so a countdown is resumed only from the fraction stored in
	 * the bundle.
	 */
	private void restoreFromIntentAndState(FragmentActivity activity, Bundle bundle) {
		// Intercept the activation code from the caller.
		String code = activity.getIntent().getStringExtra("activation_code");
		if (code != null) {
			codeInput.setText(code);
		}
		// Check for current state
		if (bundle != null) {
			fakeCodeCount = bundle.getInt("debugging_fake_code_count", 0);
			if (bundle.containsKey("current_rate_limit_animation_fraction")) {
				startRateLimitAnimation(
						rateLimitFraction = bundle.getFloat("current_rate_limit_animation_fraction"));
			}
			return;
		}
		// Check if the system is during rate limit period.
		QcmMaker qcm = QcmMaker.getInstance();
		Preferences cache = qcm.getPreferences("active_c_aty");
		long lastRateLimitApplied = cache.getLong("last_time_rate_limit_applied", 0L);
		if (lastRateLimitApplied <= 0) {
			return;
		}
		// This is elapsed time since the countdown started. For example, 15000 ms elapsed gives
		// fraction 0.25, and anything at 60000 or beyond means the countdown is over and nothing
		// starts.
		long countdownLeft = System.currentTimeMillis() - lastRateLimitApplied;
		if (countdownLeft < 60000)
			// Get the fraction from countdown time
		{
			startRateLimitAnimation((float) countdownLeft / 60000L);
		}
	}

	/**
	 * Picks an icon, title and HTML body from the exception type, defaulting to a generic failure
	 * message. Monetization failures that carry a payload return a billing dialog with retry
	 * instead, so the caller's dismiss listener attaches to whichever dialog is returned.
	 */
	private CommonDialog buildErrorDialog(FragmentActivity activity, String code, Throwable e, Promise.Callback onSuccess, Promise.Callback onError) {
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String title = getString(string.activation_failed_title),
				body = getString(string.activation_failed_message);
		int icon = drawable.ic_error;
		if (e instanceof ActivationCodeManager.ActivationException) {
			// The counter is incremented before the comparison, so the third failure is the first
			// logged as piracy and the first to start the countdown; later failures start it
			// again.
			analytics.logEvent(++fakeCodeCount >= 3 ? "fake_code_piracy" : "try_fake_code");
			if (fakeCodeCount >= 3) {
				startRateLimitCountdown();
			}
			ActivationCodeManager.ActivationException error = (ActivationCodeManager.ActivationException) e;
			switch (error.getCode()) {
				case 502:
					icon = drawable.ic_blocked;
					break;
				case 409:
					ActivationCodeManager.ConflictDetails errorDetail = error.getDetails(ActivationCodeManager.ConflictDetails.class);
					icon = drawable.ic_time;
					title = getString(string.code_in_use_title);
					Date expirationDate = new Date(errorDetail.getActivationTime());
					// A different device gets a message naming that device and the activation
					// time; on the same device, the same package gets the generic error, and
					// another package gets that app's name.
					if (!Objects.equals(errorDetail.getDeviceId(), ActivationCodeManager.getDeviceId())) {
						body = getString(string.code_in_use_message,
								"<font color=\"#CA892A\">" + code + "</font>",
								"<font color=\"#D6423F\">" + errorDetail.getDeviceName() + "</font>",
								"<font color=\"#D6423F\">" + sdf.format(expirationDate) + "</font>");
						break;
					}
					if (Objects.equals(errorDetail.getPackageName(), getContext().getPackageName())) {
						body = getString(string.activation_error_message);
						break;
					}
					body = getString(string.code_in_use_other_app_message,
							"<font color=\"#CA892A\">" + code + "</font>",
							"<font color=\"#D6423F\">" + AppUtils.getAppName(activity, errorDetail.getPackageName()) + "</font>",
							"<font color=\"#D6423F\">" + sdf.format(expirationDate) + "</font>");
					break;
				case 410:
					ActivationCodeManager.CodeDetails expiredError = error.getDetails(ActivationCodeManager.CodeDetails.class);
					// Without an expiry date, the generic title, body and error icon are kept.
					if (expiredError.getExpiryDate() == null) {
						break;
					}
					icon = drawable.ic_time;
					title = getString(string.code_expired_title);
					body = getString(string.code_expired_message,
							"<font color=\"#D6423F\">" + sdf.format(expiredError.getExpiryDate()) + "</font>");
					break;
				case 404:
					icon = drawable.ic_not_found;
					break;
				case 403:
					ActivationCodeManager.CodeDetails error403 = error.getDetails(ActivationCodeManager.CodeDetails.class);
					String expirationDateStr = AppUtils.getAppName(activity, error403.getPackageName());
					icon = drawable.ic_blocked;
					title = getString(string.code_not_allowed_title);
					// The body links to the store page of the package the code belongs to, with
					// the app name as link text.
					body = getString(string.code_for_other_app_message,
							"<font color=\"#D6423F\">" + code + "</font>",
							"<a href=\"https://play.google.com/store/apps/details?id="
									+ error403.getPackageName() + "\">" + expirationDateStr
									+ "</a>");
					break;
				case -3:
					icon = drawable.ic_blocked;
					title = getString(string.code_not_allowed_title);
					body = getString(string.code_not_allowed_message, "<font color=\"#D6423F\">" + code + "</font>");
					break;
				case 429:
					ActivationCodeManager.CodeDetails rateError = error.getDetails(ActivationCodeManager.CodeDetails.class);
					icon = drawable.ic_time;
					title = getString(string.too_many_requests_title);
					body = getString(string.too_many_requests_message,
							"<font color=\"#D6423F\">" + rateError.getRetryAfter() + "</font>");
					break;
				default:
					// Unrecognized codes append the submitted code to the title for the user to
					// quote.
					title = getString(string.unknown_code_title) + ": (" + code + ")";
					body = getString(string.activation_error_message);
			}
		} else if (e instanceof TimeoutException) {
			title = getString(string.timeout_title);
			body = getString(string.timeout_message);
			icon = drawable.ic_time;
		} else if (e instanceof SocketException) {
			title = getString(string.network_error_title);
			body = getString(string.network_error_message);
			icon = drawable.ic_network_off;
		} else if (e instanceof Monetizer.MonetizationException || e instanceof Monetizer.InvalidLicenceException) {
			Monetization monitization;
			if (e instanceof Monetizer.MonetizationException) {
				Monetizer.MonetizationException error = (Monetizer.MonetizationException) e;
				monitization = error.getPayload(Monetization.class);
			} else {
				Monetizer.InvalidLicenceException error = (Monetizer.InvalidLicenceException) e;
				monitization = error.monetization;
			}
			// Without a payload, the generic message dialog below is used.
			if (monitization != null) {
				boolean isPaid = Monetizer.isPaid();
				Monetization captured = monitization;
				CommonDialog errorDialog = BillingDialogs.createErrorDialog(activity,
								e, () -> retryMonetization(captured, e, isPaid, onSuccess, onError),
								() -> buildRetryConfig(captured));
				DialogActivity.showDialog(activity, errorDialog);
				return errorDialog;
			}
		}
		return MessageDialog.show(activity,
				icon,
				title, body.replaceAll("\n", "<br/>"),
				new String[]{getString(string.ok)}, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onStart; onPageHidden and onPageShown do the same for
		// page switches.
		networkWatcher.unregister();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("debugging_fake_code_count", fakeCodeCount);
		// Written only while a countdown runs; the restore path tests for this key to decide
		// whether to resume.
		if (rateLimitFraction != null) {
			outState.putFloat("current_rate_limit_animation_fraction", rateLimitFraction);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		networkWatcher.register(this);
	}

	@Override
	public void onPageHidden() {
		// Guarded because page callbacks may arrive before onViewCreated creates the watcher.
		if (networkWatcher != null) {
			networkWatcher.unregister();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = getActivity();
		analytics = Analytics.getInstance();
		infoText = (TextView) findViewById(id.info_text);
		termsText = (TextView) findViewById(id.terms_text);
		// Listen for link clicks from the info paragraph
		infoText.setMovementMethod(new ClickableLinkMovement(this, activity));
		termsText.setMovementMethod(new LinkMovementMethod());
		footerText = (TextView) findViewById(id.footer_text);
		countdownText = (TextView) findViewById(id.countdown_text);
		codeInput = (EditText) findViewById(id.code_input);
		shopButton = (TextView) findViewById(id.shop_button);
		codeInput.setOnEditorActionListener(this);
		footerText.setMovementMethod(new ClickableLinkMovement(this, activity));
		String info = getString(string.activation_code_instructions);
		QcmMaker qcm = QcmMaker.getInstance();
		// Choose and apply store to purchase additional code
		MonetizationConfiguration configuration = Monetizer.getConfig();
		// A missing configuration disables the shop entirely: the button is hidden and no link is
		// added.
		boolean enableShop = configuration != null && configuration.isActivationCodeShopEnabled();
		String alternativeShopUrl = null;
		boolean useAlternativeShop = false;
		int visibility;
		int shopVisibility = enableShop ? View.VISIBLE : View.GONE;
		if (enableShop) {
			RemoteConfiguration.AlternativeActivationCodeShop shop = qcm.getRemoteConfiguration().getAlternativeActivationCodeShop();
			Locale locale = QcmMaker.getLocale();
			// The alternative shop is used only when it is enabled and one of its two use
			// conditions matches the user's purchase or subscription state.
			useAlternativeShop = shop.isEnabled()
					&& ((!QcmMaker.isPurchased() && shop.isUseConditionIncluded(2))
					|| (!QcmMaker.isSubscribed() && shop.isUseConditionIncluded(1)));
			String uriString = useAlternativeShop ? shop.getUriString(locale) : null;
			boolean useEmailing = isAlternativeShopEnabled();
			// With no configured URI, the in-app code store anchor is used only when the page was
			// forced visible and the user is subscribed; otherwise a configured URI wins.
			if (Strings.isEmpty(uriString) && useEmailing) {
				alternativeShopUrl = "#view_code_store";
			} else if (!Strings.isEmpty(uriString)) {
				alternativeShopUrl = uriString;
			}
			// Build info paragraph according to provided information.
			if (!Strings.isEmpty(alternativeShopUrl)) {
				if (useAlternativeShop) {
					info += " " + shop.getInvitationMessage(locale,
							getString(string.activation_code_shop_link, alternativeShopUrl));
				} else {
					info += " " + getString(string.activation_code_shop_link, alternativeShopUrl);
				}
			} else if (shop.isEmailingAllowedAsAlternativeShop()) {
				info += " " + getString(string.activation_code_shop_link, "#email_about_activation_code");
			}
			// Even with the shop enabled, the button appears only when forced visible or when the
			// alternative shop applies.
			visibility = forceShopVisible || useAlternativeShop ? shopVisibility : View.GONE;
			// Listen for shop button click
			String finalAlternativeShopUrl = alternativeShopUrl;
			shopButton.setOnClickListener(v -> onShopButtonClicked(finalAlternativeShopUrl, activity, v));
		} else {
			visibility = shopVisibility;
		}
		shopButton.setVisibility(visibility);
		infoText.setText(Html.fromHtml(info));
		termsText.setText(Html.fromHtml(getString(string.activation_code_terms)));
		footerText.setText(Html.fromHtml(getString(string.activation_code_footer)));
		shopButton.setText(Html.fromHtml(getString(string.activation_code_shop_button)));
		networkWatcher = new NetworkWatcher(activity);
		// Runs last because it may start the countdown, which needs countdownText and an attached
		// activity.
		restoreFromIntentAndState(activity, savedInstanceState);
	}

	@Override
	public void onNetworkStateChanged(int state) {
	}

	/**
	 * Decides whether the in-app code store anchor can replace a missing alternative shop URI.
	 */
	public boolean isAlternativeShopEnabled() {
		return forceShopVisible && QcmMaker.isSubscribed();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(layout.page_pass_code_product);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
		submitActivationCode();
		return false;
	}

	@Override
	public void onLinkClicked(String context, ClickableLinkMovement.LinkInfo popUp, String link) {
		if ("#validate".equals(link)) {
			retryPendingAction(); // try to revalidate, using the previous validation handler
		} else if ("#view_code_store".equals(link)) {
			ActivationCodeShopActivity.launch(getActivity());// Display code store in app view!
			QcmMaker.getAnalytics().logCodeStoreOpened();
		} else if ("#email_about_activation_code".equals(link)) {
			EmailHelper.requestActivationCodes(getActivity());
			// The category becomes "pass_code_product_button" when the context mentions "button",
			// and "pass_code_product" otherwise.
			QcmMaker
					.getAnalytics()
					.trackEvent(
							"pass_code_product" + (context == null || !context.contains("button") ? "" : "_button"),
							"activation_code_email");
		} else {
			// Tell the analytics that the user is using the alternative shop for the activation code.
			boolean isAlternativeShop =
					QcmMaker.getInstance().getRemoteConfiguration()
							.getAlternativeActivationCodeShop()
							.isUriString(link, QcmMaker.getLocale());
			if (isAlternativeShop) {
				QcmMaker
						.getAnalytics()
						.trackEvent(
								"pass_code_product" + (context == null || !context.contains("button") ? "link" : "button"),
								"activation_code_ex_shop");
			}
			// HTTP links and shop URIs open as URIs; anything else goes to the app's own link
			// handler.
			if ((link != null && link.startsWith("http")) || isAlternativeShop) {
				QcmMaker.getLinkOpener().open(getActivity(), Uri.parse(link));
			} else {
				QcmMaker.getLinkHandler().open(getActivity(), link);
			}
		}
	}

	@Override
	public void onLongClick(String link) {
	}

	@Override
	public void onPageShown() {
		if (networkWatcher != null) networkWatcher.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(null);
	}

	public PassCodeProductPage setForceShopVisible(boolean forceShopVisible) {
		this.forceShopVisible = forceShopVisible;
		return this;
	}

	/**
	 * Exceptions thrown by the pending callable come back as rejected promises. A null
	 * pendingAction falls back to a direct submission.
	 */
	public Promise retryPendingAction() {
		if (pendingAction != null)
			try {
				return (Promise) pendingAction.call();
			} catch (Exception e) {
				return Promises.rejected(e);
			}
		return submitActivationCode();
	}
}
