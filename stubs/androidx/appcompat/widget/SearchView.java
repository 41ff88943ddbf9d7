/*
 * Stand-in for androidx.appcompat.widget.SearchView (androidx appcompat, not served here): the
 * platform android.widget.SearchView (with its listener interfaces) under the name the app uses.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
