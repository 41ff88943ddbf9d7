/*
 * Stand-in for androidx.core.app.NotificationCompat (androidx core, not served here): a Builder and
 * BigTextStyle that hand on to the platform Notification.Builder. Only the members that the app
 * calls.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            // A null style throws NullPointerException here, unlike the library's Builder, which
            // accepts null to clear the style.
            mBuilder.setStyle(style.mStyle);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setCategory(String category) {
            mBuilder.setCategory(category);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setChannelId(String channelId) {
            mBuilder.setChannelId(channelId);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }
    }
}
