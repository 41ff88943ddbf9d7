/*
 * Builds the editor settings screen from the editor_settings XML resource and registers itself as
 * both change and click listener on every preference in the tree. Each change and each click is
 * then reported with a short toast. Changes are accepted as given, and the options menu is
 * inflated from the shared settings menu resource.
 */
package com.solrozo.qcm.page.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceFragmentCompat;

import resources.Menus;
import resources.Xmls;

public class EditorSettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        setPreferencesFromResource(Xmls.editor_settings, rootKey);
        registerListeners(getPreferenceScreen());

    }

    /**
     * Walks the tree depth first. A group gets the listeners itself before its children are
     * visited, so nested categories at any depth are covered.
     */
    private void registerListeners(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            if (preference instanceof PreferenceGroup) {
                registerListeners((PreferenceGroup) preference);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Toast.makeText(getActivity(), "Changed=" + preference.getKey(), Toast.LENGTH_SHORT).show();

        String key = preference.getKey();
        // A String switch throws NullPointerException on a null key, so every preference that
        // reaches this point needs a key.
        switch (key){

            case "language":

                break;

        }

        // Returning true lets the preference store newValue.
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(Menus.settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Toast.makeText(getActivity(), "Click=" + preference.getKey(), Toast.LENGTH_SHORT).show();
        // Returning false leaves the click unhandled, so it goes on to onPreferenceTreeClick
        // below.
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
            Toast.makeText(getActivity(), "clicked=" + preference.getKey(), Toast.LENGTH_SHORT).show();
            String key = preference.getKey();
            key.matches("single_tab|dual_tab");
        return super.onPreferenceTreeClick(preference);
    }

}
