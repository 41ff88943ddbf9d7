/*
 * Hosts the settings pages in one container and, when the user leaves, reconciles the stored
 * "single_tab" preference and the app language with the live app state. A route taken from the
 * launch intent's data, or from saved state after recreation, is parsed into a path that picks
 * which page fragment is shown. Leaving the workspace or main page with a changed workspace mode
 * either shows a confirmation dialog, whose choices switch the mode directly or run a migration
 * that ends in single mode, or applies the mode at once. Any mode or language change ends in
 * closeWithDelay, which restarts the home screen and then finishes this activity.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import migration.WorkspaceMigrationTask;

import com.android.qmaker.core.uis.onboarding.OnboardingFlow;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.MainSettingPage;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;
import com.quasatro.core.utils.PayLoad;

import utils.DeviceUtils;
import utils.StringUtils;

import app.text.ClickableLinkMovement;
import app.ui.NavigationHelper;

import app.core.AnalyticsProvider;

import com.solrozo.qcm.page.settings.SettingPage;

import async.AsyncTask;

import java.util.List;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity {

    /**
     * Language code captured on first creation and restored from saved state, so onBackPressed can
     * compare it with the current locale and detect a change made while in settings.
     */
    String initialLocaleIso3;
    /**
     * Route string from the intent data, for example "settings:/workspace"; it is saved in
     * onSaveInstanceState so a recreated activity shows the same page.
     */
    String settingsRoute;
    /**
     * Runs only the delayed title refresh posted in onBackPressed; its pending callbacks are
     * cleared in onDestroy.
     */
    Handler handler = new Handler();
    /**
     * Last attached fragment that is a SettingPage or PreferenceFragmentCompat, exposed through
     * getCurrentFragment; other fragments, such as dialogs, do not replace it.
     */
    Fragment currentFragment;

    /**
     * Opens the main settings page because a null route leaves the intent data unset.
     */
    public static final void start(Context context){
        startWithRoute(context, null);
    }
    public static final void startWithRoute(Context context, String route){
        startWithRouteAndFlags(context, route, false);
    }
    /**
     * SINGLE_TOP is always set so an existing instance at the top receives the intent instead of a
     * new one being stacked.
     */
    public static final void startWithRouteAndFlags(Context context, String route, boolean clearStack){
        Intent intent = new Intent(context, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From an Activity with clearStack false, CLEAR_TOP brings back an existing settings
        // instance and drops whatever sits above it; from any other context, or when clearStack is
        // true, NEW_TASK is used, which a non-Activity context needs in order to start an
        // activity.
        if(context instanceof Activity && !clearStack)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        else
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty or null route leaves the data unset, so onCreate reads null and
        // createPageForRoute returns the main page.
        if(!StringUtils.isEmpty(route))
            intent.setData(Uri.parse(route));
        context.startActivity(intent);
        QcmMaker.getAnalytics().logSystemEvent("open_settings");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.applyConfiguration(this);
        setContentView(Layouts.setting_activity);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // Saved state wins over the intent, so after a configuration change the page shown before
        // recreation is rebuilt.
        if(savedInstanceState != null){
            settingsRoute = savedInstanceState.getString("settings_route");
        }else {
            settingsRoute = getIntent().getDataString();
        }
        Fragment displayedPage = createPageForRoute(settingsRoute);
        // Replace rather than add, so only one page occupies the container.
        getSupportFragmentManager().beginTransaction().replace(Ids.main_container, displayedPage).commit();
        // The baseline language is read from the engine only on first creation; after recreation
        // the saved value is kept, so a change made before rotation is still detected.
        if(savedInstanceState == null) initialLocaleIso3 = QcmMaker.getInstance().getCurrentLocale().getISO3Language();
        else initialLocaleIso3 = savedInstanceState.getString("initial_locale_iso3");
    }

    /**
     * Returns the first fragment that is not a DialogFragment, or null when the manager holds only
     * dialogs or nothing, so progress and confirmation dialogs never count as the visible page.
     */
    private Fragment findTopPage(){
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if(!list.isEmpty()){
            for(Fragment fragment:list)
                if(!(fragment instanceof DialogFragment))
                    return fragment;
        }
        return null;
    }

    /**
     * Builds a normalized path from the route: with no scheme or the "settings" scheme the URI
     * path is used with a trailing slash added, so "settings:/workspace/permissions" becomes
     * "/workspace/permissions/"; any other scheme, or an empty route, keeps "/" and yields the
     * main page.
     */
    private Fragment createPageForRoute(String route){
        String path = "/";
        if(!StringUtils.isEmpty(route)){
            Uri uri = Uri.parse(route);
            if(uri.getScheme() == null || "settings".equals(uri.getScheme())) {
                path = uri.getPath();
                // Without this step "/workspace" would not match the "/workspace/" case and would
                // fall through to the main page.
                if (!path.endsWith("/"))
                    path = path + "/";
            }
            // other schemes fall back to the main page
        }

        // Any path not listed here, including "/", falls through to MainSettingPage.
        switch (path) {
            case "/workspace/":
                return new WorkspaceSettingPage();
            // the permissions route falls back to the workspace page when the storage access page should not be shown
            case "/workspace/permissions/":
                return StorageAccessSettingPage.shouldShowSafPrompt() ? new StorageAccessSettingPage() : new WorkspaceSettingPage();
        }
        return new MainSettingPage();
    }

    /**
     * The home screen is restarted first and this activity is finished 800 ms later on the main
     * thread, so the settings screen remains until the home restart has been issued.
     */
    private void closeWithDelay(){
        QcmMaker.restartToHome(this);
        QcmMaker.postDelayedOnMain(() -> finish(), 800);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored on every save, even when null, so a recreated activity always takes it from the
        // bundle rather than reading the locale again.
        outState.putString("initial_locale_iso3", initialLocaleIso3);
        if(settingsRoute != null) outState.putString("settings_route", settingsRoute);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 50 ms title refresh so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so the workspace mode and language checks run as
        // they do for the back key.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decision: when the app is not in dual workspace the answer is true; in dual workspace it is
     * true for SINGLE only while the "home"/"single_screen_set_up" onboarding has not yet been
     * shown, and false for any other mode.
     */
    private boolean shouldShowOnboarding(QcmMaker.WorkspaceMode selected){
        if(!QcmMaker.isDualWorkspace()) return true;
        else if(selected == QcmMaker.WorkspaceMode.SINGLE){
            return !OnboardingManager.isShown("home", "single_screen_set_up");
        }else{
            return false;
        }
    }

    /**
     * When onboarding applies and the target is SINGLE, HomeActivity is launched after 1000 ms and
     * the single-screen onboarding is started on it; for any other target the intro steps are only
     * marked shown. The mode itself is set at the end in every case, synchronously, so it is
     * already in place when the delayed launch runs.
     */
    private void applyWorkspaceMode(final QcmMaker.WorkspaceMode workspaceMode) {
        if(shouldShowOnboarding(workspaceMode)){
            if(workspaceMode == QcmMaker.WorkspaceMode.SINGLE){
                final OnboardingManager manager = OnboardingManager.getInstance();
                NavigationHelper.launchDelayed(QcmMaker.getInstance(), HomeActivity.class, new support.RelaunchHelper.Callback() {
                    @Override
                    public void onRun(Activity target, int requestCode) {
                        // The target is cast to FragmentActivity, so the launched HomeActivity
                        // must be one for onboarding to start.
                        manager.startOnboarding((FragmentActivity) target, "home", "single_screen_set_up", true, new OnboardingFlow.Listener() {

                            @Override
                            public void onPrepare(OnboardingFlow flow) {
                                // Marks the three intro steps as shown before the single-screen
                                // flow starts, so they are not also offered after it.
                                OnboardingManager.markStepShown("home", "welcome");
                                OnboardingManager.markStepShown("preview", "overview");
                                OnboardingManager.markStepShown("project_preview", "overview");
                            }

                            @Override
                            public void onPrepared(OnboardingFlow flow) {}

                            @Override
                            public void onOnboardingStarted(OnboardingFlow flow) {}

                            @Override
                            public void onOnboardingFinished(OnboardingFlow flow, int resultCode, PayLoad payLoad) {}
                        });
                    }
                }, NavigationHelper.defaultOptions, 1000);
            }else{
                // Same three steps as in onPrepare, marked directly because no onboarding flow is
                // started for modes other than SINGLE.
                OnboardingManager.markStepShown("home", "welcome");
                OnboardingManager.markStepShown("preview", "overview");
                OnboardingManager.markStepShown("project_preview", "overview");
            }
        }
        QcmMaker.setWorkspaceMode(workspaceMode);
    }

    /**
     * Shows the migration result; its button shows the onboarding hint as a toast when onboarding
     * applies and then restarts home through closeWithDelay.
     */
    private void showWorkspaceMigrationDialog(WorkspaceMigrationTask.MigrationResult result) {
        FileDialogs.buildResultDialog(this, result, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog dialog, int which) {
                if(shouldShowOnboarding(QcmMaker.WorkspaceMode.SINGLE)) {
                    ToastUtils.makeToast(SettingActivity.this, getString(Strings.message_onboarding_hint), Toast.LENGTH_LONG).show();
                }
                closeWithDelay();
            }
        });
    }

    /**
     * Shows a non-cancellable progress dialog that locks the screen and keeps it on, then waits
     * for the network client's setSilent promise; the resolved task is cast to
     * WorkspaceMigrationTask, so that promise must yield one.
     */
    private void prepareSingleScreenSwitch(){
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.createAndShow(this, getString(Strings.message_wait));
        dialogFragment.setLockOnShow(true)
                .setKeepScreenOn(true);
        dialogFragment.setCancellable(false);
        dialogFragment.setCancelableOnTouchOutside(false);
        QcmMaker.getNetworkClient().setSilent(true)
                .then(new AsyncTask.PromiseCallback<AsyncTask>() {
                    @Override
                    public void onPromise(AsyncTask task) {
                        // The progress dialog is cancelled only while still showing, before the
                        // result dialog replaces it.
                        if(dialogFragment.isDialogShowing())
                            dialogFragment.cancelDialog();
                        showWorkspaceMigrationDialog(((WorkspaceMigrationTask) task).getResult());
                        // SINGLE mode is applied right after the result dialog appears; the
                        // restart to home waits for the user to press that dialog's button.
                        applyWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE);
                    }
                });
    }

    /**
     * Returns true when the confirmation dialog was created, and the caller then stops and leaves
     * applying the mode to the dialog callback; false tells the caller to apply the mode itself
     * without confirmation.
     */
    private boolean confirmWorkspaceChange(final boolean toSingleMode) {
        String[] choices = new String[]{getString(Strings.choice_confirm)};
        String message;
        if (toSingleMode)
            message = getString(Strings.message_switch_to_single);
        else
            message = getString(Strings.message_switch_to_dual) + ' ' + getString(Strings.message_switch_notice);

        // Only when the current mode is DUAL and analytics is enabled does the message gain the
        // workspace count and notice and the choices become switch and migrate; otherwise a single
        // confirm choice is offered, with the onboarding hint appended when onboarding would show
        // for the target mode.
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL && AnalyticsProvider.getInstance().isEnabled()) {
            int workspaceCount = QcmMaker.getNetworkClient().getCount();
            // Parts are joined with HTML line breaks, so the dialog's message is expected to be
            // rendered as markup.
            message += "<br/><br/>" + getString(Strings.message_workspace_count, workspaceCount) + "<br/><br/>" + getString(Strings.message_switch_notice);
            choices = new String[]{getString(Strings.choice_switch), getString(Strings.choice_migrate)};
        } else if (shouldShowOnboarding(toSingleMode ? QcmMaker.WorkspaceMode.SINGLE : QcmMaker.WorkspaceMode.DUAL)) {
            message += "<br/><br/>" + getString(Strings.message_onboarding_hint);
        }

        // The dialog cannot be dismissed without picking a choice, so one of the two callback
        // branches always runs once it is shown.
        boolean cancellable = false;

        final CommonDialog dialog = Dialogs.createCheckboxDialog(
                cancellable, "workspace_mode_changed", this, Drawables.ic_workspace_mode,
                getString(Strings.title_workspace_mode),
                message,
                getString(Strings.label_dialog_checkbox),
                choices,
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // The positive button applies the chosen mode and restarts home. Any other
                        // index starts the migration path, which always ends in SINGLE mode.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            applyWorkspaceMode(toSingleMode ? QcmMaker.WorkspaceMode.SINGLE : QcmMaker.WorkspaceMode.DUAL);
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                closeWithDelay();
                        } else {
                            prepareSingleScreenSwitch();
                        }
                    }
                }
        );

        // createCheckboxDialog may return null, in which case no listener is attached and false is
        // returned.
        if (dialog != null) {
            // Link clicks and long clicks in the message are caught by a listener that does
            // nothing.
            dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo info, String data) {

                }

                @Override
                public void onLongClick(String url) {

                }
            });
        }

        return dialog != null;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Refreshes the title from whichever page is on top after fragments resume, for example
        // after a back-stack pop.
        Fragment topPage = findTopPage();
        if(topPage != null) updateTitle(topPage);
    }

    /**
     * Fragments of any other type leave the current title unchanged.
     */
    private void updateTitle(Fragment topPage){
        if(topPage instanceof MainSettingPage){
            setTitle(Strings.title_settings);
        }else if(topPage instanceof StorageAccessSettingPage){
            setTitle(Strings.title_storage_access);
        }else if(topPage instanceof WorkspaceSettingPage){
            setTitle(Strings.title_workspace);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only page fragments update currentFragment, but the title is refreshed for any attached
        // fragment; updateTitle ignores types it does not know.
        if(fragment instanceof SettingPage || fragment instanceof PreferenceFragmentCompat)
            currentFragment = fragment;
        updateTitle(fragment);
    }

    @Override
    public void onBackPressed() {
        // Set when the preference disagrees with the current mode; it forces the restart below
        // even when no confirmation dialog is shown.
        boolean invalidateDisplayModeCaches = false;
        Fragment visibleFragment = findTopPage();
        if(visibleFragment != null && (visibleFragment instanceof WorkspaceSettingPage || visibleFragment instanceof MainSettingPage)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The default equals the current mode, so a missing preference counts as no change.
            // Example: current mode DUAL and "single_tab" stored true gives singleTabMode true,
            // which differs from false, so a switch to SINGLE is confirmed.
            boolean singleTabMode = preferences.getBoolean("single_tab", QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE);
            if(singleTabMode != (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE)) {
                invalidateDisplayModeCaches = true;
                // When the dialog is shown the method returns and the dialog callback applies the
                // mode; otherwise the mode is applied here and the flag set above leads to
                // closeWithDelay.
                if(confirmWorkspaceChange(singleTabMode))
                    return;
                else applyWorkspaceMode(singleTabMode ? QcmMaker.WorkspaceMode.SINGLE : QcmMaker.WorkspaceMode.DUAL);
            }
        }
        /**
         * the user has changed the app's language
         * we need refresh the app to have uniform locale everywhere
         */
        boolean localeChanged = !Objects.equals(initialLocaleIso3, QcmMaker.getInstance().getCurrentLocale().getISO3Language());
        // Either change restarts the home screen so the new language or mode is used by every
        // screen.
        if(localeChanged || invalidateDisplayModeCaches){
            closeWithDelay();
        }else {
            // The main page is the root, so the activity is finished instead of popping the
            // fragment back stack.
            if(visibleFragment instanceof MainSettingPage)
                this.finish();
            else {
                super.onBackPressed();
                // 50 ms after the pop the title is refreshed for the newly exposed page, unless
                // the activity is finishing by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing())
                            onResumeFragments();
                    }
                }, 50);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
