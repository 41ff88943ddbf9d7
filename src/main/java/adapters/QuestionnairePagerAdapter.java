package adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.cache.FileLoader;
import app.qcm.editor.QcmEditorFragment;

/**
 * The pages of the editor: one QcmEditorFragment per question, plus the blank pages where new
 * questions are typed. The pages have their own list (the dashboard moves the questionnaire's
 * list, and the editor mirrors each move here); on a refresh they follow the questionnaire's
 * order, and after each change of the pages, or of a page's content, the questionnaire is given
 * the pages' questions, trailing blank pages left out.
 */
public class QuestionnairePagerAdapter extends FragmentPagerAdapter implements QcmEditorFragment.ContentListener {
    Questionnaire questionnaire;
    final List<Qcm> items = new ArrayList<>();
    /** A stable id per page, so a page keeps its fragment when pages move. */
    final IdentityHashMap<Qcm, Long> ids = new IdentityHashMap<>();
    final Map<Long, QcmEditorFragment> fragments = new HashMap<>();
    final Map<Qcm, QcmEditorFragment.ResourceState> states = new IdentityHashMap<>();
    long nextId;

    public QuestionnairePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Shows the questions of the questionnaire, one page each. */
    public void setQuestionnaire(Questionnaire questionnaire) {
        this.questionnaire = questionnaire;
        items.clear();
        if (questionnaire != null)
            items.addAll(questionnaire.getQcms());
    }

    public List<Qcm> getItems() {
        return items;
    }

    public Qcm getQcmAt(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    long idOf(Qcm qcm) {
        Long id = ids.get(qcm);
        if (id == null)
            ids.put(qcm, id = nextId++);
        return id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return idOf(items.get(position));
    }

    @Override
    public Fragment getItem(int position) {
        QcmEditorFragment fragment = QcmEditorFragment.newInstance(items.get(position));
        fragment.setContentListener(this);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        QcmEditorFragment fragment = (QcmEditorFragment) super.instantiateItem(container, position);
        fragment.setContentListener(this);
        fragments.put(getItemId(position), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        QcmEditorFragment fragment = (QcmEditorFragment) object;
        fragments.values().remove(fragment);
        states.put(fragment.getQcm(), QcmEditorFragment.ResourceState.of(fragment.getQcm()));
        super.destroyItem(container, position, object);
    }

    /** The page moves with its question; a page whose question is gone is removed. */
    @Override
    public int getItemPosition(Object object) {
        int index = indexOf(((QcmEditorFragment) object).getQcm());
        return index >= 0 ? index : POSITION_NONE;
    }

    int indexOf(Qcm qcm) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == qcm)
                return i;
        return -1;
    }

    /** The fragment of the page when it is loaded, else null. */
    public QcmEditorFragment getFragment(int position) {
        if (position < 0 || position >= items.size())
            return null;
        Long id = ids.get(items.get(position));
        return id != null ? fragments.get(id) : null;
    }

    public void setResourceState(int position, QcmEditorFragment.ResourceState state) {
        Qcm qcm = getQcmAt(position);
        if (qcm != null)
            states.put(qcm, state);
    }

    public QcmEditorFragment.ResourceState getResourceState(int position) {
        Qcm qcm = getQcmAt(position);
        return qcm != null ? states.get(qcm) : null;
    }

    @Override
    public void notifyDataSetChanged() {
        followQuestionnaire();
        syncQuestionnaire();
        super.notifyDataSetChanged();
    }

    /**
     * The pages of the questionnaire's questions take their order from it (a move put back, say);
     * the other pages (new, blank) keep their places.
     */
    void followQuestionnaire() {
        if (questionnaire == null)
            return;
        List<Qcm> order = new ArrayList<>();
        for (Qcm qcm : questionnaire.getQcms())
            if (indexOf(qcm) >= 0)
                order.add(qcm);
        for (int i = 0, next = 0; i < items.size(); i++)
            if (order.contains(items.get(i)))
                items.set(i, order.get(next++));
    }

    @Override
    public void onContentChanged(QcmEditorFragment fragment) {
        syncQuestionnaire();
    }

    /** The questionnaire gets the pages' questions, without the blank pages at the end. */
    public void syncQuestionnaire() {
        if (questionnaire == null)
            return;
        int end = items.size();
        while (end > 0 && !FileLoader.hasContent(items.get(end - 1)))
            end--;
        questionnaire.setQcms(new ArrayList<>(items.subList(0, end)));
    }

    public void addBlankPage() {
        items.add(new Qcm(""));
        notifyDataSetChanged();
    }

    public void addBlankPages(int count) {
        for (int i = 0; i < count; i++)
            items.add(new Qcm(""));
        notifyDataSetChanged();
    }

    /** Removes the page at index, if there is one. */
    public void deletePage(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    /** Removes the page at index and returns its fragment when it was loaded. */
    public QcmEditorFragment removePage(ViewPager pager, int index) {
        return dropPage(pager, index, true);
    }

    public QcmEditorFragment dropPage(ViewPager pager, int index, boolean notify) {
        if (index < 0 || index >= items.size())
            return null;
        QcmEditorFragment fragment = getFragment(index);
        items.remove(index);
        if (notify)
            notifyDataSetChanged();
        else
            syncQuestionnaire();
        return fragment;
    }

    /** Inserts one page per question at index (clamped to the pages). */
    public void insertPages(ViewPager pager, int index, List qcms) {
        index = Math.max(0, Math.min(index, items.size()));
        for (Object qcm : qcms)
            items.add(index++, (Qcm) qcm);
        notifyDataSetChanged();
    }

    /** Puts a removed question back as the page at position. */
    public void restorePage(int position, QcmEditorFragment fragment, Qcm qcm) {
        if (indexOf(qcm) < 0)
            items.add(Math.max(0, Math.min(position, items.size())), qcm);
        notifyDataSetChanged();
    }

    /**
     * Gives a page back the content it had (the page's own question stays in place). Without a
     * fragment, the page is the first one, the only one the editor resets.
     */
    public void resetPage(QcmEditorFragment fragment, Qcm qcm) {
        if (fragment != null)
            fragment.loadQcm(qcm, true);
        else if (!items.isEmpty())
            QcmEditorFragment.copyContent(qcm, items.get(0));
    }
}
