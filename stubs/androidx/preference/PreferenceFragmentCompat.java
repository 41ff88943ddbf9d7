// Stand-in for androidx.preference.PreferenceFragmentCompat (not served here): a fragment that inflates
// a preferences XML resource into Preference objects (setPreferencesFromResource), keeps their values
// in the default SharedPreferences and shows them as rows of a RecyclerView; a click on a row runs the
// preference, a dialog preference opens its dialog fragment.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    private PreferenceManager preferenceManager;
    private PreferenceGroup screen;
    private RecyclerView list;
    private final List<Preference> rows = new ArrayList<>();
    private final List<Preference> viewTypes = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemViewType(int position) {
            Preference p = rows.get(position);
            if (!viewTypes.contains(p)) viewTypes.add(p);
            return viewTypes.indexOf(p);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = viewTypes.get(viewType).createView(parent);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { rows.get(position).bindView(holder.itemView); }

        @Override
        public int getItemCount() { return rows.size(); }
    };

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(requireContext(), this);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public PreferenceManager getPreferenceManager() { return preferenceManager; }

    public PreferenceGroup getPreferenceScreen() { return screen; }

    public void setPreferenceScreen(PreferenceGroup preferenceScreen) {
        screen = preferenceScreen;
        if (screen != null) PreferenceGroup.attachTree(screen, preferenceManager);
        onHierarchyChanged();
    }

    /** Inflates the XML resource; with a root key, only the group of that key becomes the screen. */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceGroup root = (PreferenceGroup) inflate(requireContext(), preferencesResId);
        if (key != null) {
            Preference sub = root.findPreference(key);
            if (!(sub instanceof PreferenceGroup)) throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            root = (PreferenceGroup) sub;
        }
        setPreferenceScreen(root);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceGroup root = (PreferenceGroup) inflate(requireContext(), preferencesResId);
        if (screen == null) setPreferenceScreen(root);
        else for (Preference p : new ArrayList<>(root.children)) screen.addPreference(p);
    }

    /** Builds the preference tree of an XML resource: PreferenceScreen/PreferenceCategory become groups, other tags name Preference classes. */
    static Preference inflate(Context context, int resId) {
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            List<PreferenceGroup> stack = new ArrayList<>();
            Preference root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Preference p = create(context, parser.getName(), attrs);
                    if (stack.isEmpty()) root = p;
                    else stack.get(stack.size() - 1).addPreference(p);
                    stack.add(p instanceof PreferenceGroup ? (PreferenceGroup) p : null);
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            return root;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate preferences resource 0x" + Integer.toHexString(resId), e);
        }
    }

    private static Preference create(Context context, String tag, AttributeSet attrs) throws ReflectiveOperationException {
        // Both tags become a plain PreferenceGroup in this stub, where the library creates
        // PreferenceScreen and PreferenceCategory objects; intent and extra child tags, which the
        // library reads, fail to load as classes here.
        if (tag.equals("PreferenceScreen") || tag.equals("PreferenceCategory")) return new PreferenceGroup(context, attrs);
        String name = tag.contains(".") ? tag : "androidx.preference." + tag;
        return (Preference) Class.forName(name).getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) { return screen == null ? null : (T) screen.findPreference(key); }

    public final RecyclerView getListView() { return list; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(android.R.id.list_container);
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /** Lists the visible preferences of the screen, each titled group as a header above its own. */
    void onHierarchyChanged() {
        rows.clear();
        if (screen != null) flatten(screen, rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * This stub opens every nested group in place and drops untitled ones; the library lists a
     * category with its children, but shows a nested PreferenceScreen as one row without its
     * children.
     */
    private static void flatten(PreferenceGroup group, List<Preference> out) {
        for (Preference p : group.children) {
            if (!p.isVisible()) continue;
            if (p instanceof PreferenceGroup) {
                if (p.getTitle() != null) out.add(p);
                flatten((PreferenceGroup) p, out);
            } else {
                out.add(p);
            }
        }
    }

    void onPreferenceChanged(Preference preference) {
        int i = rows.indexOf(preference);
        if (i >= 0) adapter.notifyItemChanged(i);
    }

    /**
     * Called for a click that the preference's own click listener did not consume; true when handled. A
     * preference naming a fragment (android:fragment) opens it in place of this page, on the back stack.
     */
    public boolean onPreferenceTreeClick(Preference preference) {
        // This stub asks no callback fragment or activity first and passes no extras; the library
        // offers the click to getCallbackFragment() and the activity, then builds the page through
        // the fragment factory with the preference's extras as its arguments.
        if (preference.getFragment() == null) return false;
        Fragment page;
        try {
            page = (Fragment) Class.forName(preference.getFragment()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate fragment " + preference.getFragment(), e);
        }
        page.setTargetFragment(this, 0);
        getParentFragmentManager().beginTransaction().replace(((View) requireView().getParent()).getId(), page).addToBackStack(null).commit();
        return true;
    }

    /** The fragment that handles preference dialogs in place of this one; none by default. */
    public Fragment getCallbackFragment() { return null; }

    /** Shows the dialog fragment that edits a dialog preference. */
    public void onDisplayPreferenceDialog(Preference preference) {
        // In this stub, getCallbackFragment() and the activity are never asked; the library lets
        // either of them show the dialog first.
        if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) return;
        DialogFragment f;
        if (preference instanceof EditTextPreference) f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        else if (preference instanceof ListPreference) f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        else if (preference instanceof MultiSelectListPreference) f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        else throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: " + preference.getClass().getSimpleName());
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
