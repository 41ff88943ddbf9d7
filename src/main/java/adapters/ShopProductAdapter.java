package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.core.ShopProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of a shop list (the activation code packs): each row, inflated from the item
 * layout, shows the product's title, short description and price; a tap goes to the listener.
 */
public class ShopProductAdapter extends RecyclerView.Adapter<ShopProductAdapter.ProductViewHolder> {

    public interface OnProductClickListener {
        void onProductClick(View view, ShopProduct product, int position);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public final View cardView;
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        ProductViewHolder(View itemView) {
            super(itemView);
            cardView = itemView;
            titleView = itemView.findViewById(R.id.pack_title);
            descriptionView = itemView.findViewById(R.id.pack_description);
            priceView = itemView.findViewById(R.id.pack_price);
        }
    }

    final List<ShopProduct> items = new ArrayList<>();
    int itemLayout;
    OnProductClickListener listener;

    public void setItemLayout(int layoutRes) {
        this.itemLayout = layoutRes;
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    public ShopProduct getItem(int position) {
        return items.get(position);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(ShopProduct product, boolean notify) {
        items.add(product);
        if (notify) notifyItemInserted(items.size() - 1);
    }

    public void clear(boolean notify) {
        items.clear();
        if (notify) notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ShopProduct product = getItem(position);
        holder.titleView.setText(product.getTitle());
        holder.descriptionView.setText(product.getShortDescription());
        holder.priceView.setText(product.getDisplayablePrice());
        holder.cardView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION)
                listener.onProductClick(v, getItem(at), at);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
