/*
 * Shows a bottom sheet with three ways to remove ads: an hour option, a day option and a purchase
 * option, each turned on by one bit of visibleOptions. onCreateView inflates the layout once,
 * connects all three options to a single click listener and fills their texts. When the purchase
 * option is visible, it also looks up the "request_no_ads" product to show its price, and loads
 * the product source first if the product is not found. A click dismisses the sheet and then
 * offers the choice to the optional OptionClickListener together with a DeferredPromise. If that
 * listener declines, the default action runs and the promise follows the task it starts. Cancel
 * and dismiss events are passed on to the listener lists.
 */
package app.billing.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.cache.ButtonSpec;
import app.cache.DeferredPromise;

import app.promise.ResultCallback2;
import app.promise.Task2;

import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.solrozo.qcm.monetizations.core.ProductItem;

import network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoveAdsBottomSheet extends BottomSheetDialogFragment implements DialogInterface {
    TextView purchaseOption;
    TextView dayOption;
    TextView hourOption;
    TextView titleView;

    /**
     * The fragment manager tag under which showRemoveAdsWith adds the sheet.
     */
    public static String TAG = "RemoveAdsBottomSheetDialog";
    View rootView;

    /**
     * May be null; in that case the default action always runs on a click.
     */
    RemoveAdsBottomSheet.OptionClickListener listener;

    private final List<OnCancelListener> cancelListeners = new ArrayList<>();
    private final List<OnShowListener> showListeners = new ArrayList<>();
    private final List<OnDismissListener> dismissListeners = new ArrayList<>();

    public interface OptionClickListener {
        /**
         * Gets called when an option is clicked in the RemoveAds bottom sheet dialog.
         *
         * @param dialog The dialog that received the click.
         * @param position   Option position. 0 is hour option, 1 is day option and 2 is purchase option,
         * @param deferred  if @return true, then caller client must deliver result to the promise
         */
        boolean onOptionClick(DialogInterface dialog, int position, Task2 deferred);
    }

    /**
     * Runs once the product source has loaded; it looks the product up again and hands the result
     * to the callback, even when that result is still null.
     */
    private static void deliverNoAdsProduct(ResultCallback2 callback, BillingProductManager manager, ButtonSpec spec) {
        callback.onResult(manager.findTripletProduct("request_no_ads"));
    }

    public static RemoveAdsBottomSheet showRemoveAds(FragmentActivity context) {
       return RemoveAdsBottomSheet.showRemoveAdsWith(context, null);
    }

    /**
     * The listener is stored before show, so it is already in place when the first click arrives.
     */
    public static RemoveAdsBottomSheet showRemoveAdsWith(FragmentActivity context, @Nullable OptionClickListener listener) {
        RemoveAdsBottomSheet instance = new RemoveAdsBottomSheet();
        instance.listener = listener;
        instance.show(context.getSupportFragmentManager(), TAG);
        return instance;
    }

    /**
     * Bit 1 is the hour option, bit 2 the day option and bit 4 the purchase option; the default of
     * 7 shows all three, and a value of 5 shows the hour and purchase options only.
     */
    int visibleOptions = 1 | 2 | 4;

    /**
     * Only read in onCreateView, so it must be set before the view is created.
     */
    public void setVisibleOptions(int visibilityFlag) {
        this.visibleOptions = visibilityFlag;
    }

    @Override
    public void cancel() {
        // getDialog can be null before the dialog exists or after it is destroyed, so in those
        // cases the cancel is skipped.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.cancel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is kept and reused on later calls, and the lookups and text setup
        // below run again each time.
        if (rootView == null)
            rootView = inflater.inflate(ResIdsBlockG.remove_ads_bottom_sheet, container, false);

        titleView = rootView.findViewById(ResIdsBlockF.title_text);
        hourOption = rootView.findViewById(ResIdsBlockF.hour_option);
        dayOption = rootView.findViewById(ResIdsBlockF.day_option);
        purchaseOption = rootView.findViewById(ResIdsBlockF.purchase_option);

        hourOption.setOnClickListener(optionClickListener);
        dayOption.setOnClickListener(optionClickListener);
        purchaseOption.setOnClickListener(optionClickListener);

        titleView.setText(Html.fromHtml(getString(ResourceIds.remove_ads_title)));
        // The durations passed in are one hour (3600000 ms) and, on the next line, one day
        // (86400000 ms).
        hourOption.setText(Html.fromHtml(getString(ResourceIds.remove_ads_hour_text, BillingDialogs.formatDuration(getActivity(), 3600000L, 21), 10)));
        dayOption.setText(Html.fromHtml(getString(ResourceIds.remove_ads_day_text, BillingDialogs.formatDuration(getActivity(), 86400000L, 25), 50)));

        // Each option tests its own bit; for example, a value of 6 gives 6 & 1 = 0, so the hour
        // option is hidden.
        hourOption.setVisibility((visibleOptions & 1) == 1 ? View.VISIBLE : View.GONE);
        dayOption.setVisibility((visibleOptions & 2) == 2 ? View.VISIBLE : View.GONE);
        purchaseOption.setVisibility((visibleOptions & 4) == 4 ? View.VISIBLE : View.GONE);

        // The price lookup happens only while the purchase option is shown.
        if (purchaseOption.getVisibility() == View.VISIBLE) {
            final FragmentActivity activity = getActivity();
            ResultCallback2 callback = (product) -> updatePurchasePrice(activity, (ProductItem) product);
            BillingProductManager productManager = BillingProductManager.getInstance();
            final Object p = productManager.findTripletProduct("request_no_ads");
            // The callback runs right away, even with null, so updatePurchasePrice sets the
            // option's state before any loading finishes; a null result then triggers a second
            // lookup after the source loads.
            callback.onResult(p);
            if (p == null)
                productManager.createProductSource().then((value) -> deliverNoAdsProduct(callback, productManager, (ButtonSpec) value));
        }

        return rootView;
    }

    private View.OnClickListener optionClickListener = new View.OnClickListener() {

        // The pending toast is skipped once the activity is finishing.
        private static void showToast(FragmentActivity activity, Integer value) {
            if (!activity.isFinishing())
                ToastUtils.makeToast(activity, activity.getString(ResourceIds.pending_text) + "...", Toast.LENGTH_SHORT).show();
        }

        private static void applyHourOffer(DeferredPromise promise, FragmentActivity activity){
            // The promise follows the quietness dialog's task, which shows the pending toast when
            // it completes.
            promise.followPromise(PremiumDialogs
                    .showAdsQuietnessDialog(activity)
                    .then((value) -> showToast(activity, (Integer) value)));
        }

        private static void applyDayOffer(DeferredPromise promise, FragmentActivity activity){
            promise.followPromise(PremiumDialogs.showLifeCountDialog(activity));
        }

        private static void startPurchase(DeferredPromise promise, FragmentActivity activity){
            // Starts an "inapp" purchase of the "request_no_ads" product, and the promise follows
            // its result.
            promise.followPromise(PurchaseActivity.purchase(activity, "request_no_ads", "inapp"));
        }

        @Override
        public void onClick(View v) {
            // The action and its position come from which option view was clicked; any other view
            // leaves action null, so the only effect is the dismiss.
            Runnable action = null;
            final FragmentActivity activity = getActivity();
            int which = -1;
            final DeferredPromise promise = new DeferredPromise();

            if (v == hourOption) {
                which = 0;
                action = () -> applyHourOffer(promise, activity);
            } else if (v == dayOption) {
                action = () -> applyDayOffer(promise, activity);
                which = 1;
            } else if (v == purchaseOption) {
                action = () -> startPurchase(promise, activity);
                which = 2;
            }
            // The sheet is dismissed before any listener or action runs.
            dismiss();
            if (action != null && which >= 0) {
                // A listener that returns true takes over the click and must settle the promise
                // itself; if it returns false, or there is no listener, the default action runs.
                boolean followed = listener != null && listener.onOptionClick(getDialog(), which, promise);
                if (!followed) {
                    action.run();
                }
            }
        }
    };

    /**
     * A null product while online hides the option. A null product while offline keeps the option
     * visible with the placeholder "X USD". A found product shows its amount and currency, such as
     * "4.99 EUR".
     */
    private void updatePurchasePrice(FragmentActivity activity, ProductItem product) {
        // Nothing is updated if the activity is finishing, which can happen when this runs after
        // the product source loads.
        if (!activity.isFinishing()) {
            if (product == null && NetworkUtils.isConnected(getActivity()))
                purchaseOption.setVisibility(View.GONE);
            else {
                purchaseOption.setVisibility(View.VISIBLE);
                final String priceText = product != null ? (product.getAmount() + " " + product.getCurrency()) : "X USD";
                purchaseOption.setText(Html.fromHtml(getString(ResourceIds.remove_ads_purchase_text, priceText)));
            }
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // The base handling runs first, and then each cancel listener is called.
        super.onCancel(dialog);
        if (!this.cancelListeners.isEmpty()) {
            for (DialogInterface.OnCancelListener listener : this.cancelListeners) {
                listener.onCancel(dialog);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unlike onCancel, the dismiss listeners run before the base onDismiss.
        if (!this.dismissListeners.isEmpty()) {
            for (DialogInterface.OnDismissListener listener : this.dismissListeners) {
                listener.onDismiss(dialog);
            }
        }
        super.onDismiss(dialog);
    }

}
