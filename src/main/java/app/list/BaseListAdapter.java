package app.list;

import java.util.List;

/**
 * The list adapter of the project and contribution lists: SimpleListAdapter under the name
 * those callers use.
 */
public abstract class BaseListAdapter extends SimpleListAdapter {
    public BaseListAdapter() {
    }

    public BaseListAdapter(List items) {
        super(items);
    }
}
