package app.selector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatro.quizzer.core.R;

import app.qcm.util.QcmTypeResources;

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

    /**
     * Adds one item per type (icon and label) to the container, each shown through the binder. A
     * click goes to the callback first, and to the listener only when the callback didn't handle it.
     */
    public void populate(ViewGroup container, final ItemClickCallback listener) {
        for (int i = 0; i < TYPE_IDS.length; i++) {
            final String type = TYPE_IDS[i];
            final int position = i;
            View item = LayoutInflater.from(container.getContext()).inflate(R.layout.item_qcm_type, container, false);
            ItemHolder holder = new ItemHolder();
            holder.iconView = item.findViewById(android.R.id.icon);
            holder.iconView.setImageResource(QcmTypeResources.getTypeDescriptionResId(type));
            ((TextView) item.findViewById(android.R.id.text1)).setText(QcmTypeResources.getTypeLabelResId(type));
            if (binder != null)
                binder.bind(holder, position);
            item.setOnClickListener(v -> {
                if (itemClickCallback == null || !itemClickCallback.onItemClick(v, type, position))
                    listener.onItemClick(v, type, position);
            });
            container.addView(item);
        }
    }
}
