/*
 * Shows one of up to two subscription plans on an onboarding screen and lets a sliding switch
 * choose between them. setPlans stores both plans and makes the primary one current. The views are
 * looked up only in onViewCreated, and isChecked, the single drawing routine, returns false
 * without drawing while isBound() is false. Each slide changes selectedPlan, redraws through
 * isChecked and then tells the optional SelectionListener. Price text comes from the plan's
 * description template, whose placeholders are replaced with the store price, a per-period price
 * and a period label.
 */
package app.monetization.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.analytics.AppUtils;
import app.promise.Checkable;
import app.promise.NavigationControls;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.solrozo.qcm.monetizations.core.ProductItem;
import com.solrozo.qcm.monetizations.core.ProductItemSource;
import com.solrozo.qcm.views.SlidingSwitch;

import app.widget.SlideListener;

import app.onboarding.BaseOnboarding;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays up to two subscription offers and lets the user switch between them with a slider.
 */
public class SubscriptionOptionsFragment extends BaseOnboarding implements ProductItemSource, NavigationControls, Checkable {
    TextView titleView;
    TextView summaryView;
    TextView priceView;
    TextView trialView;
    TextView termsView;
    TextView firstPartView;
    TextView decimalsView;
    TextView periodView;
    SlidingSwitch planSwitch;

    SelectionListener selectionListener;

    /**
     * selectedPlan holds the plan the switch points at. setPlans resets it to primaryPlan, and the
     * slide callbacks move it between the two. secondaryPlan may be null when only one offer
     * exists.
     */
    ProductItem selectedPlan, primaryPlan, secondaryPlan;

    /**
     * Builds the period line from the selected plan's currency, a separator and the unit label.
     * The separator is "/" when the primary plan is shown and "~" for the secondary one. The unit
     * always follows the primary plan's period, not the selected plan's.
     */
    private String formatSelectedPlan(){
        return selectedPlan.getCurrency()+(selectedPlan == primaryPlan ? "/" : "~")+getPeriodLabel();
    }

    /**
     * Prefixes the unit with "1" and fills the $duration placeholder. A primary period of "P1M" in
     * any case gives the month unit; any other period gives the default unit.
     */
    private String getFirstPeriodLabel(){
        if("P1M".equalsIgnoreCase(primaryPlan.skuDetails.getSubscriptionPeriod()))
            return "1"+getString(ResourceIds.monthUnit);
        return "1"+getString(ResourceIds.defaultPeriodUnit);
    }

    private String getPeriodLabel() {
        if("P1M".equalsIgnoreCase(primaryPlan.skuDetails.getSubscriptionPeriod()))
            return getString(ResourceIds.monthUnit);
        return getString(ResourceIds.defaultPeriodUnit);
    }

    /**
     * secondary may be null to show a single offer; isChecked then hides the switch.
     */
    public static SubscriptionOptionsFragment newInstance(ProductItem primary, ProductItem secondary){
        SubscriptionOptionsFragment f = new SubscriptionOptionsFragment();
        f.setPlans(primary, secondary);
        return f;
    }

    @Override
    public boolean isToolbarVisible() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) findViewById(ViewIds.title);
        summaryView = (TextView) findViewById(ViewIds.summary);
        priceView = (TextView) findViewById(ViewIds.price);
        trialView = (TextView) findViewById(ViewIds.trial);
        termsView = (TextView) findViewById(ViewIds.terms);
        firstPartView = (TextView) findViewById(ViewIds.priceIntegerPart);
        decimalsView = (TextView) findViewById(ViewIds.priceDecimalPart);
        periodView = (TextView) findViewById(ViewIds.pricePeriod);

        planSwitch = (SlidingSwitch) findViewById(ViewIds.planSwitch);
        // Link movement makes anchors in the HTML set on the terms, price and trial texts
        // clickable.
        termsView.setMovementMethod(new LinkMovementMethod());
        priceView.setMovementMethod(new LinkMovementMethod());
        trialView.setMovementMethod(new LinkMovementMethod());

        // Left selects the primary plan and right the secondary one. The views are redrawn before
        // the listener hears of the choice.
        planSwitch.setSlideListener(new SlideListener() {
            @Override
            public void onSlideLeft() {
                selectedPlan = primaryPlan;
                isChecked();
                if( null != selectionListener) selectionListener.onPlanSelected(selectedPlan);
            }

            @Override
            public void onSlideRight() {
                selectedPlan = secondaryPlan;
                isChecked();
                if( null != selectionListener) selectionListener.onPlanSelected(selectedPlan);
            }
        });

        // Draws the plan chosen by setPlans now that the views exist.
        isChecked();
    }

    /**
     * primary must not be null, because its sku is read for setPlanId. The selection is reset to
     * primary, and the redraw here draws only if the fragment is already bound.
     */
    public void setPlans(ProductItem primary, ProductItem secondary){
        this.selectedPlan = primary;
        this.primaryPlan =  primary;
        this.secondaryPlan= secondary;
        setPlanId(primary.info.sku);
        isChecked();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Fills every view from getItem() and returns true. While isBound() is false it returns false
     * and draws nothing.
     */
    @Override
    public boolean isChecked() {

        if(!isBound()) return false;

        ProductItem plan = getItem();

        titleView.setText(plan.getTitle());
        summaryView.setText(Html.fromHtml(plan.getSubtitle()));
        String price = plan.skuDetails.getPrice();
        String description = plan.getDescription(), priceMonthExp;

        // Splits the shown price at the comma. "4,99" gives ["4", "99"], while a price with no
        // comma gives one part and hides the decimals view below.
        final String[] sp = plan.getPrice().split(",");

        // Only the first $price_<period> token is handled. For "$price_P1M", the suffix "P1M" is
        // the period to express the price in.
        final Pattern p = Pattern.compile("(\\$price_P\\w*)");
        final Matcher m = p.matcher(description);

        if(m.find() && (priceMonthExp = m.group(0)) != null){
            final String pricePeriod, duration;
            String ccy = plan.skuDetails.getPriceCurrencyCode();
            duration = plan.skuDetails.getSubscriptionPeriod();
            pricePeriod = priceMonthExp.replaceFirst("\\$price_", "");
            // A store price with a space, such as "4,99 €", supplies its second word as the
            // currency label in place of the currency code.
            String[] parts = price.trim().split("\\s");
            if(parts.length > 1) ccy = parts[1];

            long planMillis = AppUtils.periodToDuration(duration, TimeUnit.MILLISECONDS), periodMillis = AppUtils.periodToDuration(pricePeriod, TimeUnit.MILLISECONDS);
            // Price for the placeholder's period: the multiplier times periodMillis / planMillis,
            // scaled by 1e-6 and truncated, not rounded, to two decimals. With periodMillis a twelfth
            // of planMillis and a multiplier of 59990000, this gives 4.99, not 5.00.
            float monthlyPrice = ((float) (((int)(((float)periodMillis)*plan.skuDetails.getPriceAmountMicros()/planMillis/1000000f*100f))/100f));
            // The float's first dot becomes a comma, so 4.99 with "€" gives "4,99 €" and a whole
            // value such as 5.0 gives "5,0 €".
            String priceMonthlyStr = (monthlyPrice+" "+ccy).replaceFirst("\\.", ",");
            description = description.replace(priceMonthExp, priceMonthlyStr);
        }

        // This must run after the per-period replacement. Replacing "$price" first would also hit
        // the "$price_P..." token and leave its suffix behind.
        description = description.replace("$price", price).replace("$duration", getFirstPeriodLabel());
        priceView.setText(Html.fromHtml(description));
        trialView.setText(Html.fromHtml(plan.getCaption()));
        termsView.setText(Html.fromHtml(plan.getPromotion()));
        firstPartView.setText(sp[0]);
        periodView.setText(formatSelectedPlan());
        if(sp.length > 1){
            decimalsView.setVisibility(View.VISIBLE);
            String second = sp[1];
            // A single decimal digit is padded, so "4,9" shows as ",90".
            if(second.length() == 1) second+="0";
            decimalsView.setText(","+second);
        }
        else decimalsView.setVisibility(View.GONE);

        // With no second plan there is nothing to switch to, so the switch is hidden.
        if(secondaryPlan == null) planSwitch.setVisibility(View.GONE);

        return true;
    }

    /**
     * Returns the plan the screen currently draws; isChecked reads it through this method.
     */
    @Override
    public ProductItem getItem() {
        return selectedPlan;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(LayoutIds.subscriptionOptions);
    }

    @Override
    public void onPrevious() {

    }

    @Override
    public void onNext() {

    }

    /**
     * Receives an event when a new plan is selected.
     */
    public interface SelectionListener {

        /**
         * Called when a subscription plan is selected
         * @param plan The selected subscription plan
         */
        void onPlanSelected(ProductItem plan);

    }

}
