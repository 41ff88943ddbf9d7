/*
 * Shows premium invitations and locks premium-only editor features while the licence is inactive.
 * A single instance, created by install(), registers for activity lifecycle callbacks and for four
 * analytics events. onActivityCreated and the page events both lead to refreshPage. refreshPage
 * locks the question input when its text engine isn't "default" and turns the question view into
 * an invite link when the first comment has URIs. Other events show a promo dialog that leads to
 * billing, or attach a PrimeImportHandler to an import dialog so premium-only content is rejected
 * and the user is offered the premium dialog.
 */
package app.restriction;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.analytics.QuizValidator;
import app.cache.FileLoader;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs2.QcmImportDialog;
import app.exception.CodedStateException;
import app.promise.CompletionCallback;
import app.promise.Mapper;
import app.qcm.editor.QcmEditorFragment;
import com.quasatro.quizzer.core.R;

import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.events.Analytics;
import app.events.EventArgs;

public class ProUpgradeInviteManager implements Analytics.EventListener, Application.ActivityLifecycleCallbacks {
    /**
     * Application context, used for strings and drawables so no activity is held here.
     */
    Context context;
    /**
     * Set once by install; a second install call throws.
     */
    static ProUpgradeInviteManager instance;


    /**
     * Private, so install is the only way to create the manager; subscribing here ties all four
     * event names to onEvent.
     */
    private ProUpgradeInviteManager(final Application application) {
        this.context = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        Analytics.getInstance().subscribe(this, "most_suitable_view_found", "qcm_page_removed", "edit_ambiance_soundtrack", "editor.signal");
    }

    // Questions using a non-default text engine become read-only and show the premium invite.
    private void lockTextInput(final QcmEditorFragment fragment) {
        Qcm.QcmEntity entity = fragment.getQuestionOrDefault();
        if (entity != null) {
            com.quasatro.core.utils.Bundle bundle = entity.getExtras();
            // A missing engine key yields "default", so such questions stay editable.
            String engine = bundle.getString("quasatro_text_engine", "default");
            if (!Objects.equals(engine, "default")) {
                final EditText input = fragment.getQuestionInput();
                // The input is made non-editable and non-focusable first, so the later click
                // listener opens the invite instead of the keyboard.
                input.setInputType(InputType.TYPE_NULL);
                input.setSingleLine(false);
                input.setFocusableInTouchMode(false);
                input.setFocusable(false);
                // Swapping in the locked text happens 500 ms later, on the input's own message
                // queue.
                input.postDelayed(() -> bindLockedEditor(input), 500);
            }
        }
    }

    /**
     * A null fragment is ignored; the input lock is applied before the comment check, so a page
     * without a QCM or comment still gets locked.
     */
    private void refreshPage(QcmEditorFragment fragment) {
        if (fragment == null) return;
        lockTextInput(fragment);
        Qcm qcm = fragment.getQcm();
        if (qcm == null) return;
        Qcm.QcmEntity comment = qcm.getFirstComment();
        if (comment == null || comment.getUriMap().isEmpty()) {
        } else
            bindCommentLink(fragment);
    }

    private void bindCommentLink(QcmEditorFragment fragment) {
        // The question view is looked up by id; if the fragment has no such view, nothing is
        // bound.
        TextView linkView = (TextView) fragment.findView(R.id.qma_edt_question);
        if (linkView != null) {
            Runnable r = () -> bindInviteLink(linkView);
            r.run();
            // Applies the invite again once, after the first text change.
            linkView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher removes itself before rerunning, because setText inside
                    // bindInviteLink notifies watchers again and would otherwise loop.
                    linkView.removeTextChangedListener(this);
                    r.run();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }


    /**
     * Throws a CodedStateException if an instance already exists, so the lifecycle and event
     * registrations are made only once.
     */
    public static ProUpgradeInviteManager install(Application application) {
        if (instance != null) {
            throw new CodedStateException("The component is already initialized, please use ProUpgradeInviteManager.getInstance() to get the initialized instance");
        }
        instance = new ProUpgradeInviteManager(application);
        return instance;
    }

    private void onInviteClicked(View v) {
        // The message is the snack text and the invite description separated by a blank line;
        // showPromoDialog appends the premium limitation text.
        showPromoDialog(context.getString(R.string.feature_not_available_snack) + "\n\n" + context.getString(R.string.feature_not_available_invite_description), null);
    }

    private void bindInviteLink(TextView v) {
        // The view gets left alignment, HTML text, a lock icon in the right drawable slot and a
        // click that opens the promo dialog.
        v.setGravity(Gravity.LEFT);
        v.setText(Html.fromHtml(v.getContext().getString(R.string.invite_field_promo_string)));
        v.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.icon_lock), null);
        v.setOnClickListener(this::onInviteClicked);
    }

    private void onPremiumClicked(View v) {
        showPromoDialog(context.getString(R.string.feature_not_available_snack) + "\n\n" + context.getString(R.string.feature_not_available_premium_description), null);
    }

    private void bindLockedEditor(EditText editor) {
        // Applies the multiline layout before replacing the text with the HTML lock message, and
        // clicking opens the premium promo.
        LayoutManagerFactory.apply(editor, R.layout.lmf_multiline_text_input);
        editor.setText(Html.fromHtml(context.getString(R.string.lock_prime_capture_engine)));
        editor.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.icon_lock), null);
        editor.setOnClickListener(this::onPremiumClicked);
    }


    /**
     * A positive click starts the billing product screen, while any other button opens the
     * markdown screen titled with the add-on string. The caller's listener, if any, is then given
     * the same click.
     */
    private static void onBillingChoice(FragmentActivity activity, CommonDialog.ButtonClickListener buttonClickListener, final CommonDialog d, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            BillingProductActivity.start(activity);
        else {
            MarkdownActivity.startWithTitle(activity, null, activity.getString(R.string.rmdc_password_managers_addon));
        }
        if (buttonClickListener != null) {
            buttonClickListener.onClick(d, which);
        }
    }

    /**
     * One handler is created for each import request and collects validation errors across the
     * QCMs it validates. attach must run first, since handleImportError uses the stored activity.
     */
    static class PrimeImportHandler implements FileLoader.EntityListener, QuizValidator.ErrorHandler {

        boolean busy = false;
        List<QuizValidator.ValidationError> premiumFeatures = new ArrayList<>();
        FragmentActivity activity;
        /**
         * Registered as a list filter; it only reports errors already collected by the time it
         * runs.
         */
        Mapper listFilter = given -> checkPremiumFeatures((List) given);
        /**
         * Registered as a per-QCM filter that validates each QCM and passes it through unchanged.
         */
        Mapper qcmFilter = given -> importQcm((Qcm) given);
        QcmImportDialog.ImportErrorHandler errorHandler = (error, uri, requestCode) -> handleImportError(error, uri, requestCode);

        private List checkPremiumFeatures(List given) {
            // With any collected error, the list is rejected by throwing a CodedStateException
            // coded "prime_feature_not_supported" that carries a ValidationException holding all
            // collected errors as an array.
            if (!this.premiumFeatures.isEmpty()) {

                throw new CodedStateException(
                        "The retrieved QCM list contains premium feature that are not supported",
                        "prime_feature_not_supported",
                        new QuizValidator.ValidationException(null, this.premiumFeatures.toArray(new QuizValidator.ValidationError[this.premiumFeatures.size()]))
                );
            }
            return given;
        }

        private Qcm importQcm(Qcm given) {
            try {
                // This handler is passed as the ErrorHandler, whose handle() adds each reported
                // error to premiumFeatures; an exception from validate is only printed, and the
                // QCM is still returned.
                QuizValidator.validate(given, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return given;
        }

        // Offers the premium dialog when the import failed on premium-only content.
        private boolean handleImportError(final Throwable error, final Uri location, final int requestCode) {
            // For example, a CodedStateException whose cause is a ValidationException is replaced
            // by that cause; a bare ValidationException is used directly; anything else returns
            // false, so other handlers can deal with it.
            Throwable actualError = error;
            boolean handled = false;
            if (actualError instanceof CodedStateException && error.getCause() instanceof QuizValidator.ValidationException) {
                actualError = error.getCause();
            }
            if (actualError instanceof QuizValidator.ValidationException) {
                handled = true;
                QcmMaker.getAnalytics().logError("prime_import", actualError);
                QuizValidator.ValidationException exception = (QuizValidator.ValidationException) actualError;
                // The dialog offers import and cancel buttons; PrimeImportRetryListener handles
                // them with this handler and the exception.
                Dialogs.createMessageDialog(activity, R.drawable.error_icon, activity.getString(R.string.premium_feature_na),
                        activity.getString(R.string.feature_na_description), new String[]{activity.getString(R.string.import_action), activity.getString(R.string.cancel_action)}, new PrimeImportRetryListener(this, exception)).enableLinks().setForceStackButtons(true);
            }
            return handled;
        }

        @Override
        public void handle(Throwable error) {
            // Only ValidationError instances are expected here; another Throwable type fails the
            // cast with a ClassCastException.
            addPremiumFeature((QuizValidator.ValidationError) error);
        }

        // Entities parsed from plain text fall back to the default text engine.
        @Override
        public void onEntity(final Qcm.QcmEntity entity, final boolean isQuestion) {
            com.quasatro.core.utils.Bundle bundle = entity.getExtras();

            // Only entities whose extras mark "qxt-parser" as input source and already hold an
            // engine key are reset; others, and null extras, are left as they are.
            if (bundle != null && Objects.equals(bundle.getString("input_by"), "qxt-parser")) {
                if (bundle.containsKey("quasatro_text_engine")) {
                    bundle.put("quasatro_text_engine", "default");
                }
            }
        }

        public void attach(final QcmImportDialog importDialog) {

            // Stores the activity for later dialogs and registers this handler as entity listener,
            // error handler, list filter and QCM filter on the dialog.
            this.activity = importDialog.getActivity();
            importDialog.addEntityListener(this);
            importDialog.addErrorHandler(errorHandler);
            importDialog.addListFilter(listFilter);
            importDialog.addQcmFilter(qcmFilter);
        }

        public void addPremiumFeature(QuizValidator.ValidationError feature) {
            this.premiumFeatures.add(feature);
        }
    }


    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        // Only editor activities are hooked; each page selection refreshes the fragment at that
        // position, if it exists.
        if (activity instanceof EditorActivity) {
            EditorActivity editor = (EditorActivity) activity;
            editor.addPageListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {
                    QcmEditorFragment editing = editor.getFragment(position);
                    if (editing != null) {
                        refreshPage(editing);
                    }
                }

                @Override
                public void onPageScrollStateChanged(final int state) {

                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static CommonDialog showPromoDialog(final String message, final CommonDialog.ButtonClickListener buttonClickListener) {
        // Uses an activity of class FragmentActivity from QcmMaker; with none available, no dialog
        // is created and null is returned.
        FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class);
        if (activity == null) return null;
        // The shown message is the given text, a blank line, then the premium limitation
        // description, and the buttons go to onBillingChoice.
        return Dialogs.createMessageDialog(activity, R.drawable.info_icon, activity.getString(R.string.more_information), message + "\n\n" +
                        activity.getString(R.string.premium_limitation_description),
                new String[]{activity.getString(R.string.info), activity.getString(R.string.get_action)},
                (d, which) -> onBillingChoice(activity, buttonClickListener, d, which));
    }


    @Override
    public boolean onEvent(String string, EventArgs eventArgs) {
        // Every event is ignored while the licence is not inactive.
        if (!QcmMaker.getInstance().isLicenceInactive()) {
            return false;
        }
        if ("editor.signal".equals(string)) {
            // The signal text is read from variable 1, and the import dialog is read from variable
            // 2 only when it is a QcmImportDialog.
            String signal = eventArgs.isVariableDefined(1) ? eventArgs.getStringVariable(1) : null;
            if ("request_q_and_a_import".equals(signal)) {
                QcmImportDialog qcmImportDialog = null;
                if (eventArgs.isVarInstanceOf(2, QcmImportDialog.class)) {
                    qcmImportDialog = (QcmImportDialog) eventArgs.getVariable(2);
                }
                if (qcmImportDialog != null) {
                    new PrimeImportHandler().attach(qcmImportDialog);
                }
            }
            return false;
        }
        // Import requests are handled before this check, so they are hooked even when Monetizer is
        // active; the events below are not.
        if (Monetizer.isActive()) return false;
        if ("qcm_page_removed".equals(string)) {
            // Variable 1 is the removed page index, 3 the snackbar and 4 the editor activity.
            final int selected = eventArgs.getIntVariable(1);
            Object offId = eventArgs.getVariable(3);
            EditorActivity activity = (EditorActivity) eventArgs.getVariable(4);
            if (offId instanceof Snackbar) {
                ((Snackbar) offId).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {

                        // The removal was undone through the snackbar action.
                        if (event == DISMISS_EVENT_ACTION) {
                            QcmEditorFragment editing = activity.getFragment(selected);
                            if (editing != null) {
                                // The callback removes itself after its first run, so the restored
                                // page is refreshed once when the fragment next completes.
                                editing.addCompletion(new CompletionCallback<Boolean>() {
                                    @Override
                                    public void onComplete(Boolean aBoolean) {
                                        refreshPage(editing);
                                        editing.removeCompletion(this);
                                    }
                                });
                            }
                        }
                    }
                });
            }
            return false;
        } else if ("most_suitable_view_found".equals(string)) {
            // Variable 0 holds the fragment whose view was found; refreshPage ignores null.
            QcmEditorFragment editing = (QcmEditorFragment) eventArgs.getVariable(0);
            Object qcm = eventArgs.getVariable(1);
            refreshPage(editing);
            return false;
        } else if ("edit_ambiance_soundtrack".equals(string)) {
            showPromoDialog(context.getString(R.string.feature_not_available_ambiant_tracks) + "\n\n" + context.getString(R.string.feature_not_available_description), null);
            // This event is the only one that returns true.
            return true;
        }
        // Reached by any event name not matched above; it shows the promo dialog with only the
        // snack text.
        showPromoDialog(context.getString(R.string.feature_not_available_snack), null);
        return false;
    }

}
