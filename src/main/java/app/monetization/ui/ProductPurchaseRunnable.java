/*
 * Carries a clicked product and its list position into the billing purchase flow. When run, it
 * first shows a long informational toast, then launches the purchase for the item's SKU and type,
 * passing itself to PurchaseResultCallback so the result can reach the fragment and position.
 */
package app.monetization.ui;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.core.BillingManager;

import app.resources.ResourceIds;

import app.items.SelectableItem;

class ProductPurchaseRunnable implements Runnable {
    final ProductsFragment fragment;
    final SelectableItem item;
    final int position;

    ProductPurchaseRunnable(ProductsFragment fragment, SelectableItem item, int position) {
        this.fragment = fragment;
        this.item = item;
        this.position = position;
    }

    @Override
    public void run() {
        ToastUtils.makeToastFromResource(fragment.getContext(), ResourceIds.text_logInPurchaseInfo, Toast.LENGTH_LONG).show();
        BillingManager.getInstance().launchPurchaseFlow(fragment.getActivity(), item.getSku(), item.getSkuType(), new PurchaseResultCallback(this));
    }
}
