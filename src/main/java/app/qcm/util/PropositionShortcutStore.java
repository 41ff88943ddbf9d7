/*
 * Keeps named proposition shortcuts in the file storage called PropositionShortcutRepository, each
 * saved as the shortcut's string form keyed by its name. Every read and write goes through
 * getRepository, so all instances see the same data. Constructing a store seeds two default
 * shortcuts, true/false and yes/no, built from string resources, whenever that storage is empty.
 */
package app.qcm.util;

import android.content.Context;

import app.core.AnalyticsProvider;
import app.promise.ItemStore;
import app.res.StringResIds;
import app.storage.FileStorageBase;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropositionShortcutStore implements ItemStore {

    {
        // Runs on every construction but adds the defaults only while storage is empty, so
        // removing every shortcut and then creating a new store brings them back.
        if (getRepository().size() == 0) {
            Context context = AnalyticsProvider.getContext();

            PropositionShortcut trueFalse = new PropositionShortcut();
            trueFalse.setName(context.getString(StringResIds.shortcut_true_false));
            trueFalse.addProposition(new Qcm.Proposition(context.getString(StringResIds.proposition_true)));
            trueFalse.addProposition(new Qcm.Proposition(context.getString(StringResIds.proposition_false)));
            saveShortcut(trueFalse);

            PropositionShortcut yesNo = new PropositionShortcut();
            yesNo.setName(context.getString(StringResIds.shortcut_yes_no));
            yesNo.addProposition(new Qcm.Proposition(context.getString(StringResIds.proposition_yes)));
            yesNo.addProposition(new Qcm.Proposition(context.getString(StringResIds.proposition_no)));
            saveShortcut(yesNo);

        }
    }

    @Override
    public boolean containsKey(String name) {
        return getRepository().contains(name);
    }

    @Override
    public Object getItem(String name) {
        return getShortcut(name);
    }

    @Override
    public boolean remove(String name) {
        // Reports whether the name existed before removal; an unknown name returns false.
        boolean present = containsKey(name);
        getRepository().remove(name);
        return present;
    }

    public PropositionShortcut getShortcut(String name) {
        return getRepository().get(name, PropositionShortcut.class);
    }

    @Override
    public void putItem(Object item) {
        saveShortcut((PropositionShortcut) item);
    }

    FileStorageBase getRepository() {
        return AnalyticsProvider.getStorage("PropositionShortcutRepository");
    }

    @Override
    public List<PropositionShortcut> findAll() {
        List<PropositionShortcut> items = new ArrayList<>();
        Map<String, Object> all = getRepository().getAll();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            // Each shortcut is rebuilt by parsing its stored string form.
            items.add(PropositionShortcut.from(entry.getValue().toString()));
        }
        return items;
    }

    /**
     * Saving under a name that already exists replaces that shortcut.
     */
    public void saveShortcut(PropositionShortcut shortcut) {
        getRepository().put(shortcut.getName(), shortcut.toString());
    }
}
