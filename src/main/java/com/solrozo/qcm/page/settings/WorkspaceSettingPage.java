/*
 * Shows the workspace settings: two checkboxes for single or dual tab mode that behave as one
 * choice, and either a SAF prompt row or a main-directory row, chosen by
 * StorageAccessSettingPage.shouldShowSafPrompt(). Choosing the main directory first checks
 * all-files access. With access, a directory picker opens at once; without it, access is
 * requested, and onRequestPermissionsResult opens the picker on a grant or offers a retry snackbar
 * on refusal. The path TextView lives inside a preference row, so it is captured when that row
 * attaches and updated whenever the row or the main directory changes.
 */
package com.solrozo.qcm.page.settings;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AppUtils;
import app.cache.ButtonSpec;
import app.cache.PermissionUtils;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockL;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import app.core.AnalyticsProvider;

public class WorkspaceSettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Request code for all-files access, shared by the first request and the retry snackbar.
     */
    static int requestCode = 33;
    Preference workspaceSettingsPref, mainDirectoryPref, unsupportedModePref;
    /**
     * The path label inside the main-directory row; null until that row has attached.
     */
    TextView pathText;
    CheckBoxPreference dualTabPref, singleTabPref;
    PreferenceGroup modeGroup;

    private void updatePathText() {
        // Does nothing while the row is unattached; a null main directory leaves the placeholder
        // text in place.
        if (pathText != null) {
            pathText.setText(getString(ResourceIds.no_directory) + "...");
            Uri mainDirUri = QcmMaker.getAppStorage().getMainDir();

            if (mainDirUri != null) {
                String displayPath = AppUtils.getDisplayPath(getActivity(), mainDirUri);
                pathText.setText(displayPath);
            }
        }
    }

    /**
     * Exactly one of the SAF prompt row and the main-directory row is visible.
     */
    private void refreshSettingsState() {
        if (StorageAccessSettingPage.shouldShowSafPrompt()) {
            workspaceSettingsPref.setVisible(true);
            mainDirectoryPref.setVisible(false);
        } else {
            workspaceSettingsPref.setVisible(false);
            mainDirectoryPref.setVisible(true);
        }

        updatePathText();
    }

    private void pickWorkingDir() {
        Uri mainDirToCheck = QcmMaker.getAppStorage().getMainDir();
        Dialogs.pickFileFrom(getActivity(), new CompletionCallback() {
            public void onDirectoryPicked(ButtonSpec spec) {
                QcmMaker.getAnalytics().logEvent("main_working_dir");
                QcmMaker.getAppStorage().setMainDir((Uri) spec.first);
                AnalyticsProvider.getInstance().refresh();
                updatePathText();
            }

            @Override
            public void onComplete(Object result) {
                onDirectoryPicked((ButtonSpec) result);
            }
        }, mainDirToCheck);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "language":
                break;
        }

        // Returns false for every key, so a change passed here is never stored.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array counts as a refusal, the same as an explicit denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickWorkingDir();
        } else {
            Snackbar.make(pathText, ResourceIds.permission_denied, Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.action_retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionUtils.requestAllFilesAccess(WorkspaceSettingPage.this, WorkspaceSettingPage.requestCode);
                        }
                    }).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View child) {

            }

            @Override
            public void onChildViewAttachedToWindow(View child) {
                // Runs for every attached row, but only the row holding the path view replaces the
                // stored reference; the text is refreshed on each attach.
                TextView pathText = child.findViewById(ResIdsBlockF.main_directory_path);
                if (pathText != null) {
                    WorkspaceSettingPage.this.pathText = pathText;
                }
                updatePathText();
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(ResIdsBlockL.workspace_settings, rootKey);
        dualTabPref = (CheckBoxPreference) findPreference("dual_tab");
        singleTabPref = (CheckBoxPreference) findPreference("single_tab");
        unsupportedModePref = findPreference("workspace_mode_unsupported");
        // Shown only where the single tab mode is not supported, as on the main page.
        unsupportedModePref.setVisible(!QcmMaker.getAppStorage().supportsWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE));
        modeGroup = (PreferenceGroup) findPreference("workspace_mode_group");
        workspaceSettingsPref = findPreference("workspace_settings");
        mainDirectoryPref = findPreference("workspace_main_directory");

        // Reads the checkbox state as stored, before the lines below reset both boxes from the
        // workspace mode.
        if (!QcmMaker.isLargeScreen()) {
            if (dualTabPref.isChecked()) {
                singleTabPref.setSummary(getString(ResourceIds.single_tab_summary) + " (" + getString(ResourceIds.single_tab_hint).toLowerCase() + ")");
            }
        }

        // Both checkboxes are set from the current workspace mode, whatever their saved values
        // were.
        boolean isSingle = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;
        dualTabPref.setChecked(!isSingle);
        singleTabPref.setChecked(isSingle);

        refreshSettingsState();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // By the time this runs, the clicked checkbox has already toggled. Checking one box clears
        // the other, and unchecking a box checks it again, so exactly one stays set: clicking a
        // checked single_tab unchecks it, and the else branch then re-checks it.
        if (preference.getKey().matches("single_tab|dual_tab")) {
            if (Objects.equals(preference.getKey(), "single_tab")) {
                if (singleTabPref.isChecked()) {
                    dualTabPref.setChecked(!singleTabPref.isChecked());
                } else {
                    singleTabPref.setChecked(true);
                }
            } else {
                if (dualTabPref.isChecked()) {
                    singleTabPref.setChecked(!dualTabPref.isChecked());
                } else {
                    dualTabPref.setChecked(true);
                }
            }
        } else if (preference.getKey().equals("workspace_main_directory")) {
            // Without all-files access, the picker opens later from onRequestPermissionsResult,
            // and only on a grant.
            if (!PermissionUtils.hasAllFilesAccess(getActivity())) {
                PermissionUtils.requestAllFilesAccess(this, requestCode);
            } else {
                pickWorkingDir();
            }
        }

        return super.onPreferenceTreeClick(preference);
    }
}
