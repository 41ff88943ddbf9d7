// Stand-in for androidx.preference.PreferenceManager (not served here): gives a preference screen its
// SharedPreferences (the app's default ones) and relays clicks, dialog requests and changes of the
// preferences to the PreferenceFragmentCompat that shows them.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    final Context context;
    final PreferenceFragmentCompat fragment;

    PreferenceManager(Context context, PreferenceFragmentCompat fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() { return getDefaultSharedPreferences(context); }

    public Context getContext() { return context; }
}
