/*
 * Displays one subscription product. newInstance or bindSubscription stores the ProductItem, sets
 * the toolbar title and calls isChecked, which writes every view once the fragment is added;
 * onViewCreated finds the views and calls isChecked again. As a result, the content appears
 * whichever of the two steps happens last. The price string is split at a comma into a units part
 * and a cents part, and the currency label pairs the currency with a month or year unit taken from
 * the SKU's subscription period.
 */
package app.monetization.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solrozo.qcm.monetizations.core.ProductItem;
import com.solrozo.qcm.monetizations.core.ProductItemSource;
import com.solrozo.qcm.views.SlidingSwitch;

import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import app.promise.Checkable;
import app.promise.NavigationControls;

import app.base.BaseFragment;

/**
 * Shows one SubscriptionItem, with its price split into units and cents and its billing period.
 * All view text is rebuilt by isChecked.
 */
public class SubscriptionFragment extends BaseFragment implements ProductItemSource, NavigationControls, Checkable {
    ProductItem subscription;
    TextView titleText;
    TextView subtitleText;
    TextView priceDetailText;
    TextView featuresText;
    TextView termsText;
    TextView planNameText;
    TextView priceCentsText;
    TextView priceText;
    SlidingSwitch toggleSwitch;

    /**
     * Example: currency "€" with a monthly period gives "€/" followed by the month text.
     */
    private String buildPriceLabel() {
        return subscription.getCurrency() + "/" + getPeriodUnit();
    }

    private String buildDurationWithCount() {
        // Only the ISO 8601 period P1M, compared case-insensitively, counts as monthly; any other
        // period, weekly or yearly alike, shows the year text with the count 1.
        if ("P1M".equalsIgnoreCase(subscription.skuDetails.getSubscriptionPeriod()))
            return 1 + getString(ResourceIds.text_month);
        else
            return 1 + getString(ResourceIds.text_year);
    }

    /**
     * Uses the same period test as buildDurationWithCount, without the leading count.
     */
    private String getPeriodUnit() {
        if ("P1M".equalsIgnoreCase(subscription.skuDetails.getSubscriptionPeriod()))
            return getString(ResourceIds.text_month);
        else
            return getString(ResourceIds.text_year);
    }

    public static SubscriptionFragment newInstance(ProductItem subscription) {
        SubscriptionFragment f = new SubscriptionFragment();

        // Binding may happen before the fragment is added. isChecked then returns false, and
        // onViewCreated fills the views later.
        f.bindSubscription(subscription);

        return f;
    }
    @Override
    public boolean isBackHandled() {
        return false;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText = (TextView) findViewById(ResIdsBlockF.title);
        subtitleText = (TextView) findViewById(ResIdsBlockF.subtitle);
        priceDetailText = (TextView) findViewById(ResIdsBlockF.description);
        featuresText = (TextView) findViewById(ResIdsBlockF.summary);
        termsText = (TextView) findViewById(ResIdsBlockF.notice);
        planNameText = (TextView) findViewById(ResIdsBlockF.price_units);
        priceCentsText = (TextView) findViewById(ResIdsBlockF.price_cents);
        priceText = (TextView) findViewById(ResIdsBlockF.currency);
        toggleSwitch = (SlidingSwitch) findViewById(ResIdsBlockF.sliding_switch);

        termsText.setMovementMethod(new LinkMovementMethod());
        priceDetailText.setMovementMethod(new LinkMovementMethod());
        featuresText.setMovementMethod(new LinkMovementMethod());

        isChecked();
    }

    public void bindSubscription(ProductItem subscription) {
        this.subscription = subscription;

        // The subscription is dereferenced here, so it must not be null.
        setToolbarTitle(subscription.info.title);
        isChecked();
    }

    @Override
    public boolean isChecked() {
        // Leaves the views untouched while the fragment is not added or no subscription is bound.
        if (!isAdded() || subscription == null)
            return false;

        ProductItem pItem = getItem();

        titleText.setText(pItem.getTitle());
        subtitleText.setText(Html.fromHtml(pItem.getSubtitle()));

        // Example: "4,99" splits into "4" and "99", and "4,9" gives "4" and "9", which is padded
        // below to "90". A price without a comma yields one element, and the cents view is hidden.
        String[] cents = pItem.getPrice().split(",");

        String details_offer = (pItem.getDescription());

        // The description is a template: $price is replaced with the SKU's formatted price and
        // $duration with the text from buildDurationWithCount.
        priceDetailText.setText(Html.fromHtml(details_offer.replace("$price", pItem.skuDetails.getPrice()).replace("$duration", buildDurationWithCount())));
        featuresText.setText(Html.fromHtml(pItem.getCaption()));
        termsText.setText(Html.fromHtml(pItem.getPromotion()));

        // planNameText is the price-units view and receives the part before the comma.
        planNameText.setText(cents[0]);
        priceText.setText(buildPriceLabel());

        if (cents.length > 1) {
            priceCentsText.setVisibility(View.VISIBLE);

            String cent = cents[1];

            if (cent.length() == 1)
                cent += '0';

            priceCentsText.setText("," + cent);
        } else {
            priceCentsText.setVisibility(View.GONE);
        }

        // The sliding switch is hidden every time the views are filled.
        toggleSwitch.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onReset() {
    }

    @Override
    public ProductItem getItem() {
        return subscription;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(ResIdsBlockG.fragment_subscription);
    }

    @Override
    public void scrollToTop() {

    }
}
