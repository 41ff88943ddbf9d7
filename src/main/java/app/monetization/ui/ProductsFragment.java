/*
 * Lists purchasable products and drives their loading, display and purchase. Once the monetization
 * engine is ready, a query connects billing, ProductsLoadCallback fetches a product source, and
 * loadItems copies it into the selected, hidden and owned lists on a background task before
 * refreshing the adapter. While the adapter is empty, a status layout shows either a loading bar
 * or an error icon with a retry button that restarts the same query. A tap on the purchase button
 * buys at once; other taps open a dialog whose positive button buys, and PurchaseResultCallback
 * records each success in ownedItems.
 */
package app.monetization.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;

import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import app.cache.BackgroundTask;
import app.cache.ButtonSpec;

import app.promise.Checkable;
import app.promise.NavigationControls;
import app.promise.Task2;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;

import app.widget.DividerDecoration;

import app.items.SelectableItem;

import com.solrozo.qcm.monetizations.core.ProductItem;

import app.result.SortedResultList;

import app.adapters.SelectionAdapter;

import app.base.BaseFragment;

import async.CacheFactory;

import async.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ProductsFragment extends BaseFragment implements NavigationControls, SelectionAdapter.ItemClickListener, Checkable {
    String currencyCode = "$US";

    TextView headerText;
    TextView termsText;
    TextView privacyText;
    TextView currencyText;

    RecyclerView productList;
    NestedScrollView scrollView;

    View contentLayout;
    ProgressBar loadingBar;

    ImageView statusIcon;
    View retryButton;
    TextView messageText;

    /**
     * These final lists are reused: applyItems clears and refills them on each load, and
     * PurchaseResultCallback appends to ownedItems after a purchase.
     */
    final SortedResultList selectedItems = new SortedResultList();
    final List ownedItems = new ArrayList();
    final List hiddenItems = new ArrayList();

    final SelectionAdapter productAdapter = new SelectionAdapter() {
        // Null means not yet computed; the Monetizer flags are read on the first bind and cached
        // for the adapter's lifetime.
        Boolean bgEnabled = null;

        @Override
        public void bindItem(ViewHolder vh, int position) {
            super.bindItem(vh, position);

            if (bgEnabled == null)
                bgEnabled = Monetizer.isFreeVersion() && Monetizer.isHighlightEnabled();

            if (bgEnabled) {
                SelectableItem item = (SelectableItem) getItem(position);

                // Only the SKU request_no_ads gets the highlighted background; when highlighting
                // is off, backgrounds stay as the layout sets them.
                vh.background.setBackgroundResource(Objects.equals(item.getSku(), "request_no_ads") ? ResIdsBlockE.bg_product_highlighted : ResIdsBlockE.bg_product);
            }
        }
    };

    /**
     * ButtonSpec's first, second and third fields supply the selected, hidden and owned
     * collections. Selection is disabled, then every loaded item that is neither owned nor hidden
     * is marked unselected.
     */
    private void applyItems(ButtonSpec param) {
        this.selectedItems.clear();
        this.ownedItems.clear();
        this.hiddenItems.clear();

        this.selectedItems.addAll((Collection) param.first);
        this.hiddenItems.addAll((Collection) param.second);
        this.ownedItems.addAll((Collection) param.third);

        this.productAdapter.setSelectionEnabled(false);

        for (ProductItem pItem : (Iterable<ProductItem>) this.selectedItems) {
            if (!this.ownedItems.contains(pItem) && !this.hiddenItems.contains(pItem))
                this.productAdapter.setItemSelected(pItem, false);
        }
    }

    /**
     * applyItems runs inside an AsyncTask from CacheFactory, wrapped in BackgroundTask, and the
     * adapter refresh waits for it to complete. ProductsLoadCallback makes the list visible right
     * after this call, before that refresh.
     */
    final Task2 loadItems(ButtonSpec entry) {
        return new BackgroundTask(CacheFactory.getInstance().execute(new AsyncTask() {
            @Override
            protected Void doInBackground(AsyncTask.PromiseArgs param) {
                applyItems(entry);

                return null;
            }
        })).whenComplete(next -> onProductsChanged(next));
    }

    private void onProductsChanged(Object returned) {
        productAdapter.refresh();
    }

    /**
     * From onCreate, productList is still null because the views are only found in onViewCreated,
     * so only the billing request runs. On later calls with an empty adapter, the status layout
     * switches to its loading state. A failed billing connection and a failed product load both
     * end in showError.
     */
    private void queryBillingProducts() {
        if (productAdapter.isEmpty() && productList != null) {
            productList.setVisibility(View.GONE);

            contentLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            messageText.setText(getString(ResourceIds.text_loadingProducts));

            retryButton.setOnClickListener(v -> onRetryClicked(v));
        }

        Task2.TaskHost errorCallback = outcome -> showError((Throwable) outcome);

        BillingProductManager productManager = BillingProductManager.getInstance();

        BillingManager.initializeAsync(getContext())
                .onSuccess(new ProductsLoadCallback(this, productManager, errorCallback))
                .onError(errorCallback);
    }

    private void onPurchasesRefreshed(Task2.TaskResult result) {
        queryBillingProducts();
    }

    private void onRetryClicked(View view) {
        queryBillingProducts();
    }

    private void showError(Throwable err) {
        // Billing callbacks can arrive after the fragment is detached, so getString and view
        // updates are skipped then. The error state replaces the list only if nothing has loaded;
        // a failed refresh keeps the current items.
        if (isAdded()) {
            if (productAdapter.isEmpty() && productList != null) {
                productList.setVisibility(View.GONE);

                contentLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.VISIBLE);

                messageText.setText(getString(ResourceIds.text_errorLoadProducts));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(ResIdsBlockG.fragment_products);
        productAdapter.setItemClickListener(this);

        // If the engine is not ready yet, the query waits for its whenReady task;
        // onPurchasesRefreshed ignores that task's result and just runs the query.
        if (Monetizer.isReady())
            queryBillingProducts();
        else
            QcmMaker.getMonetizationEngine().whenReady()
                    .whenComplete(result -> onPurchasesRefreshed(((Task2.TaskResult) result)));
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerText = (TextView) findViewById(ResIdsBlockF.title);

        termsText = (TextView) findViewById(ResIdsBlockF.description);
        privacyText = (TextView) findViewById(ResIdsBlockF.summary);

        currencyText = (TextView) findViewById(ResIdsBlockF.currency);
        productList = (RecyclerView) findViewById(ResIdsBlockF.recycler_view);
        scrollView = (NestedScrollView) findViewById(ResIdsBlockF.scroll_view);

        statusIcon = (ImageView) findViewById(ResIdsBlockF.status_icon);
        loadingBar = (ProgressBar) findViewById(ResIdsBlockF.progress_bar);
        contentLayout = findViewById(ResIdsBlockF.status_layout);

        retryButton = findViewById(ResIdsBlockF.retry_button);
        messageText = (TextView) findViewById(ResIdsBlockF.status_message);

        termsText.setMovementMethod(new LinkMovementMethod());
        privacyText.setMovementMethod(new LinkMovementMethod());

        termsText.setText(Html.fromHtml(getString(ResourceIds.text_terms_and_condition)));
        privacyText.setText(Html.fromHtml(getString(ResourceIds.text_feature_plan_info_title_free)));

        currencyText.setText(currencyCode);

        LinearLayoutManager layout = new LinearLayoutManager(getContext());

        productList.setLayoutManager(layout);
        productList.setAdapter(productAdapter);
        productList.addItemDecoration(new DividerDecoration(getContext(), 1));
    }

    @Override
    public void scrollToTop() {
        // Needed when called before onViewCreated has found the scroll view.
        if (scrollView != null)
            scrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onReset() {
    }

    public List getOwnedItems() {
        return ownedItems;
    }

    public SortedResultList getSelectedItems() {
        return selectedItems;
    }

    @Override
    public boolean isChecked() {
        // Re-queries products each time it is asked while the engine is ready; otherwise it
        // returns false without querying.
        if (Monetizer.isReady()) {
            queryBillingProducts();
            return true;
        }

        return false;
    }

    public static ProductsFragment newInstance(String currencyCode) {
        ProductsFragment f = new ProductsFragment();

        f.currencyCode = currencyCode;

        return f;
    }

    /**
     * Notified by PurchaseResultCallback with each purchased product, after the product is added
     * to ownedItems; may stay null.
     */
    ItemPurchaseListener itemListener;

    public void setItemListener(ItemPurchaseListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onItemClick(View view, SelectableItem item, int position) {
        Runnable r = new ProductPurchaseRunnable(this, item, position);

        // A tap on the purchase button buys immediately. A tap anywhere else shows the product
        // dialog and logs a product view, and the purchase runs only from the dialog's positive
        // button.
        boolean email = view.getId() == ResIdsBlockF.purchase_button;

        if (email) {
            r.run();
        } else {
            CommonDialog d = Dialogs.createMessageDialog(getActivity(), item.getIconUri(), item.getTitle(), item.getDescription(),
                    new String[]{getString(ResourceIds.text_purchase), getString(ResourceIds.text_openPlayStore)},
                    new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(CommonDialog dialog, int which) {
                            // -1 is the positive button
                            if (which == -1)
                                r.run();
                        }
                    });

            // Without an icon URI, the dialog's indicator is hidden.
            if (TextUtils.isEmpty(item.getIconUri()))
                d.setShowIndicator(false);

            QcmMaker.getAnalytics().logProductView(item);
        }

    }

    public interface ItemPurchaseListener {
        void onItemPurchased(ProductItem item);
    }
}
