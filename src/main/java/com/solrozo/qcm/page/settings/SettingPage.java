/*
 * Abstract preference-fragment base that lets outside code hook into three events through listener
 * queues: view creation, preference clicks and preference changes. Subclasses call
 * super.onPreferenceChange or super.onPreferenceClick first and go on only when it returns true. A
 * change listener returning true vetoes the change and stops the remaining listeners, while the
 * click path returns true whether or not a listener consumed the click.
 */
package com.solrozo.qcm.page.settings;

import app.cache.StringMatcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Concurrent queues let listeners be added while another thread iterates, without a
     * ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue<TreeClickListener> treeClickListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<OnPreferenceChangeListener> preferenceChangeListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<ViewListener> viewCreatedListeners = new ConcurrentLinkedQueue<>();

    interface TreeClickListener {
        boolean onPreferenceClick(SettingPage page, Preference preference);
    }

    interface ViewListener {
        void onViewCreated(SettingPage page, View view);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public boolean addPreferenceChangeListener(OnPreferenceChangeListener listener) {
        return addPreferenceChangeListenerAt(listener, -1);
    }

    public boolean addPreferenceChangeListenerAt(OnPreferenceChangeListener listener, int pos) {
        return StringMatcher.add(preferenceChangeListeners, listener, true, pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Listeners run on the view built by super, before it is returned.
        for (ViewListener listener : viewCreatedListeners) {
            listener.onViewCreated(SettingPage.this, view);
        }

        return view;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        for (TreeClickListener listener : treeClickListeners) {
            if (listener.onPreferenceClick(SettingPage.this, preference)) {
                //Consumed
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        for (OnPreferenceChangeListener listener : preferenceChangeListeners) {
            // The meaning is turned around on the way out. A listener's true becomes false here,
            // which tells the preference not to store newValue.
            if (listener.onPreferenceChange(preference, newValue)) {
                //Stops process here
                return false;
            }
        }
        return true;
    }
}
