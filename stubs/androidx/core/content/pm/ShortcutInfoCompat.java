/*
 * Stand-in for androidx.core.content.pm.ShortcutInfoCompat (androidx core, not served here): a
 * launcher shortcut built into a platform ShortcutInfo.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {
    final ShortcutInfo mInfo;

    ShortcutInfoCompat(ShortcutInfo info) {
        mInfo = info;
    }

    public ShortcutInfo toShortcutInfo() {
        return mInfo;
    }

    public static class Builder {
        private final ShortcutInfo.Builder mBuilder;

        public Builder(Context context, String id) {
            mBuilder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setIntent(Intent intent) {
            mBuilder.setIntent(intent);
            return this;
        }

        public Builder setShortLabel(CharSequence label) {
            mBuilder.setShortLabel(label);
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            mBuilder.setIcon(icon.toIcon());
            return this;
        }

        /**
         * Adds no check of its own, unlike androidx, which throws IllegalArgumentException on an
         * empty short label or no intent.
         */
        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(mBuilder.build());
        }
    }
}
