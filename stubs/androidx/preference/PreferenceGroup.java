// Stand-in for androidx.preference.PreferenceGroup (not served here): a preference holding others; the
// preferences XML's PreferenceScreen and PreferenceCategory elements become groups, a category being
// shown as a header row above its preferences.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * The same preference can be added twice and is then listed twice; androidx instead returns
     * true at once for a preference the group already holds.
     */
    public boolean addPreference(Preference preference) {
        children.add(preference);
        preference.parent = this;
        if (manager != null) {
            attachTree(preference, manager);
            manager.fragment.onHierarchyChanged();
        }
        return true;
    }

    static void attachTree(Preference p, PreferenceManager manager) {
        p.onAttached(manager);
        if (p instanceof PreferenceGroup) for (Preference c : ((PreferenceGroup) p).children) attachTree(c, manager);
    }

    public int getPreferenceCount() { return children.size(); }

    public Preference getPreference(int index) { return children.get(index); }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        if (key == null) throw new IllegalArgumentException("Key cannot be null");
        if (key.toString().equals(getKey())) return (T) this;
        for (Preference c : children) {
            if (key.toString().equals(c.getKey())) return (T) c;
            if (c instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) c).findPreference(key);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    @Override
    View createView(ViewGroup parent) {
        if (layoutResource != 0) return super.createView(parent);
        TextView t = new TextView(getContext());
        t.setId(android.R.id.title);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad / 2);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return t;
    }
}
