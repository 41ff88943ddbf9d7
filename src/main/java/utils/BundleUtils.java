package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bundle helpers, and the handlers of the app's own uris.
 */
public final class BundleUtils {

    /** Handles a uri opened in the app; true when it was for this handler. */
    public interface UriHandler {
        boolean handleLicenceUri(Context context, Uri data, Intent intent);
    }

    private BundleUtils() {
    }

    /**
     * The entries of the bundle whose key starts with the prefix, under their key without the
     * prefix ("action_extras_id" -> "id"). An empty bundle for null.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static Bundle filterByPrefix(String prefix, Bundle bundle) {
        Bundle filtered = new Bundle();
        if (bundle == null)
            return filtered;
        for (String key : bundle.keySet()) {
            if (key == null || !key.startsWith(prefix))
                continue;
            String name = key.substring(prefix.length());
            Object value = bundle.get(key);
            if (value == null || value instanceof String)
                filtered.putString(name, (String) value);
            else if (value instanceof Integer)
                filtered.putInt(name, (Integer) value);
            else if (value instanceof Long)
                filtered.putLong(name, (Long) value);
            else if (value instanceof Boolean)
                filtered.putBoolean(name, (Boolean) value);
            else if (value instanceof Double)
                filtered.putDouble(name, (Double) value);
            else if (value instanceof Float)
                filtered.putFloat(name, (Float) value);
            else if (value instanceof Bundle)
                filtered.putBundle(name, (Bundle) value);
            else if (value instanceof CharSequence)
                filtered.putCharSequence(name, (CharSequence) value);
            else if (value instanceof String[])
                filtered.putStringArray(name, (String[]) value);
            else if (value instanceof int[])
                filtered.putIntArray(name, (int[]) value);
            else if (value instanceof ArrayList)
                filtered.putStringArrayList(name, (ArrayList<String>) value);
            else if (value instanceof Parcelable)
                filtered.putParcelable(name, (Parcelable) value);
            else if (value instanceof Serializable)
                filtered.putSerializable(name, (Serializable) value);
        }
        return filtered;
    }
}
