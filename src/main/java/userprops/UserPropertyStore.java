package userprops;

import android.content.Context;

import app.storage.FileStorageBase;

/**
 * The properties known of the user (language, plan...), kept in the app's files; remote requests
 * are matched against them.
 */
public class UserPropertyStore {

    private final FileStorageBase store;

    public UserPropertyStore(Context context) {
        this.store = new FileStorageBase(context).named("user_properties");
    }

    public String getProperty(String key) {
        return store.getString(key);
    }
}
