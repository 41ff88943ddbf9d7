// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator (not served here). Item animations
// only decorate; RecyclerView's stand-in shows item changes at once.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
