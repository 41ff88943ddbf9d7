/*
 * Stand-in for androidx.appcompat.content.res.AppCompatResources (androidx appcompat, not served
 * here): loads a drawable with the context's own resources and theme.
 */
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AppCompatResources {
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
