/*
 * KeyValueStore that also keeps the Context it was built from in a package-visible field.
 */
package app.storage;

import android.content.Context;

import store.KeyValueStore;

public class ContextKeyValueStore extends KeyValueStore {
    Context context;

    public ContextKeyValueStore(Context context) {
        super(context);
        this.context = context;
    }
}
