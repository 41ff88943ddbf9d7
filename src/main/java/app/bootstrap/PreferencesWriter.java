package app.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.Map;

import json.JsonMapper;

public class PreferencesWriter {
    static PreferencesWriter instance;
    Context context;

    PreferencesWriter(Context context) {
        this.context = context;
    }

    public static PreferencesWriter getInstance() {
        if (instance == null) {
            instance = new PreferencesWriter(QcmMaker.getInstance());
        }
        return instance;
    }

    public void putAll(Map preferences, boolean replaceAnyway) {
        // A null or empty map returns without opening the preferences.
        if (preferences == null || preferences.isEmpty())
            return;
        // The file name is the package name plus "_preferences", which is the file Android's
        // default shared preferences use, so these values are visible to default-preference
        // readers.
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        for (Object entry : preferences.entrySet()) {
            // Unless replaceAnyway is set, a key already stored keeps its value. Keys are cast to
            // String, so a non-String key throws ClassCastException.
            if (!replaceAnyway && prefs.contains((String) ((Map.Entry) entry).getKey()))
                continue;
            final Object value = ((Map.Entry) entry).getValue();
            // A null value is skipped rather than removed, so any stored value stays.
            if (value == null)
                continue;

            if (value.getClass().isAssignableFrom(CharSequence.class) || value.getClass().isAssignableFrom(String.class)) {
                editor.putString((String) ((Map.Entry) entry).getKey(), value.toString());
            } else if (value.getClass().isAssignableFrom(Float.class) || value.getClass().isAssignableFrom(float.class) || value.getClass().isAssignableFrom(Double.class) || value.getClass().isAssignableFrom(double.class)) {
                // Doubles are narrowed to float, so precision is lost; for example, 0.1d is stored
                // as 0.1f.
                editor.putFloat((String) ((Map.Entry) entry).getKey(), ((Number) value).floatValue());
            } else if (value.getClass().isAssignableFrom(Long.class) || value.getClass().isAssignableFrom(long.class)) {
                editor.putLong((String) ((Map.Entry) entry).getKey(), (Long) value);
            } else if (value.getClass().isAssignableFrom(Boolean.class) || value.getClass().isAssignableFrom(boolean.class)) {
                editor.putBoolean((String) ((Map.Entry) entry).getKey(), (Boolean) value);
            } else if (value.getClass().isAssignableFrom(Integer.class) || value.getClass().isAssignableFrom(int.class)) {
                editor.putInt((String) ((Map.Entry) entry).getKey(), (Integer) value);
            } else {
                // Any other type is stored as its JSON form
                String v = new JsonMapper().toJson(value);
                editor.putString((String) ((Map.Entry) entry).getKey(), v);
            }
        }
        // All puts go through one editor and are committed together by apply(), which writes to
        // disk in the background.
        editor.apply();


    }
}
