package app.selector;

import android.view.View;
import android.widget.ImageView;

/**
 * The editor's grid of question types (one item per type of TYPE_IDS, item view id qcm_type_item).
 * The premium controller installs the click callback and the binder that badges the locked types.
 */
public class QcmTypeSelector {

    /** The question types, in grid order; position 0 is the automatic type. */
    public static final String[] TYPE_IDS = {"auto", "enumerate_each", "fill_in_each_blank", "open", "match_each_column", "put_in_order"};

    public interface ItemClickCallback {
        /** Returns true when the click was handled. */
        boolean onItemClick(View view, String type, int position);
    }

    public interface Binder {
        void bind(ItemHolder itemHolder, int position);
    }

    public static class ItemHolder {
        public ImageView iconView;
    }

    private ItemClickCallback itemClickCallback;
    private int itemClickPriority;
    private Binder binder;

    public void setItemClickCallback(ItemClickCallback callback, int priority) {
        this.itemClickCallback = callback;
        this.itemClickPriority = priority;
    }

    public void setBinder(Binder binder) {
        this.binder = binder;
    }
}
