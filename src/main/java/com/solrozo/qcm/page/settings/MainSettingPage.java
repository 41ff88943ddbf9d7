/*
 * Builds the main settings screen from a preference resource. It shows either the workspace
 * settings entry or an unsupported-mode notice, depending on whether app storage supports the
 * single workspace mode. It fills the language list with the display names of the supported
 * locales, preselects the current one and registers itself for changes. A chosen name is mapped
 * back to a locale, which is then applied to the locale manager and analytics after a delay.
 */
package com.solrozo.qcm.page.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solrozo.qcm.engines.QcmMaker;

import app.resources.ResIdsBlockL;
import app.resources.ResourceIds;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import utils.IconUtils;
import text.LocaleUtils;

public class MainSettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    Preference unsupportedModePref, workspaceSettingsPref;
    ListPreference languagePref;

    public MainSettingPage() {

    }

    private static void applyLocale(Locale l) {
        QcmMaker.getLocaleManager().setLocale(l);
        QcmMaker.getAnalytics().setLocale(l);
    }

    /**
     * Falls back to the system locale, so a name that matches no supported locale resolves to the
     * system locale, including the suffixed system entry added in onCreatePreferences.
     */
    private Locale findLocaleByName(String name) {
        return findLocaleOrDefault(name, QcmMaker.getSystemLocale());
    }

    /**
     * Matches on the display language, ignoring case. If no supported locale matches, the fallback is
     * returned unchanged, so an unknown name yields the caller's default. A null name throws.
     */
    private Locale findLocaleOrDefault(String name, Locale locale) {
        for (Locale l : QcmMaker.getLocaleManager().getSupportedLocales()) {
            if (Objects.equals(name.toLowerCase(), l.getDisplayLanguage().toLowerCase())) {
                locale = l;
                break;
            }
        }
        return locale;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "language":
                Locale locale = findLocaleByName(newValue.toString());
                QcmMaker.postDelayed(() -> applyLocale(locale), 1000);
                break;
        }

        // Returning false makes the preference discard the new value, so this callback never
        // changes the stored selection.
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(ResIdsBlockL.main_settings, rootKey);
        languagePref = (ListPreference) findPreference("language");
        workspaceSettingsPref = findPreference("workspace_settings");
        unsupportedModePref = findPreference("workspace_mode_unsupported");
        boolean singleTab = QcmMaker.getAppStorage().supportsWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE);
        unsupportedModePref.setVisible(!singleTab);
        workspaceSettingsPref.setVisible(singleTab);
        List<Locale> locales = QcmMaker.getLocaleManager().getSupportedLocales();
        CharSequence[] entries = new CharSequence[locales.size()];

        // An extra entry is appended only when the system locale is unsupported and the
        // language_code string, resolved in a context set to that locale, equals its language
        // code; for system language "fr" the string must also resolve to "fr". The entry takes the
        // last index, locales.size(), so the loop below fills every slot before it and leaves it
        // in place.
        if (!QcmMaker.getLocaleManager().isSystemLocaleSupported()) {
            Locale l = QcmMaker.getSystemLocale();
            Context context = LocaleUtils.withLocale(getActivity(), l);
            String defaultLangCode = context.getString(ResourceIds.language_code).toLowerCase();
            String current = l.getLanguage().toLowerCase();

            if (Objects.equals(current, defaultLangCode)) {
                entries = new CharSequence[entries.length + 1];
                entries[entries.length - 1] = l.getDisplayLanguage() + " (" + getString(ResourceIds.language_suffix) + ")";
            }
        }

        String defaultLocale = QcmMaker.getLocaleManager().getLocale().getDisplayLanguage();
        int found = 0;
        int i = 0;

        for (Locale l : locales) {
            String name = l.getDisplayLanguage();
            entries[i] = IconUtils.capitalize(name);

            // The raw display name is compared before capitalizing; if no name matches, found
            // stays 0 and the first entry is preselected.
            if (Objects.equals(name, defaultLocale)) {
                found = i;
            }

            i++;
        }

        languagePref.setEntries(entries);
        // Values equal the shown labels, so onPreferenceChange receives a display name, and the
        // case-insensitive match in findLocaleOrDefault still finds the locale after
        // capitalization.
        languagePref.setEntryValues(entries);
        languagePref.setValueIndex(found);
        languagePref.setDialogTitle(ResourceIds.language_title);
        languagePref.setOnPreferenceChangeListener(this);

        QcmMaker.getWorkspaceMode();
        QcmMaker.WorkspaceMode singleMode = QcmMaker.WorkspaceMode.SINGLE;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return super.onPreferenceTreeClick(preference);
    }
}
