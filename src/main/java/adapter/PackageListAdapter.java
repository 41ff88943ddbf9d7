package adapter;

import app.list.SimpleListAdapter;

/**
 * A list adapter over plain items (StorageAccessSettingPage's directories), with the item calls
 * its users make.
 */
public abstract class PackageListAdapter extends SimpleListAdapter {

    public void clearItems() {
        getItems().clear();
    }

    public void addItem(Object item, boolean notify) {
        insert(size(), item, notify);
    }

    public void append(Object item) {
        add(size(), item);
    }

    public void insertItem(int index, Object item) {
        add(index, item);
    }

    /** Removes the item; false when the list does not hold it. */
    public boolean removeItem(Object item) {
        int index = getItems().indexOf(item);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }
}
