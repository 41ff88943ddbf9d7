package support;

/**
 * The row layout of a list and its column count (0 = a plain vertical list).
 */
public class LayoutSpec {
    public final int layoutRes;
    public final int spanCount;

    public LayoutSpec(int layoutRes, int spanCount) {
        this.layoutRes = layoutRes;
        this.spanCount = spanCount;
    }
}
