/*
 * Fills a static premium-information page from string resources chosen by Monetizer flags.
 * onCreate sets the layout, then onViewCreated finds four text views, makes three of them
 * link-clickable and writes their HTML text. The currency code can only be set through newInstance
 * and is shown as plain text. Back handling, scroll-to-top and reset do nothing.
 */
package app.monetization.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import utils.IconUtils;

import app.promise.NavigationControls;

import app.base.BaseFragment;

public class PremiumInfoFragment extends BaseFragment implements NavigationControls {
    /**
     * Default shown when the fragment is created without newInstance.
     */
    String currencyCode = "$US";

    TextView limitText;
    TextView planText;
    TextView currencyText;
    TextView noticeText;

    public static PremiumInfoFragment newInstance(String currencyCode) {
        PremiumInfoFragment f = new PremiumInfoFragment();

        f.currencyCode = currencyCode;

        return f;
    }
    @Override
    public boolean isBackHandled() {
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(ResIdsBlockG.fragment_premium_info);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        limitText = (TextView) findViewById(ResIdsBlockF.description);
        planText = (TextView) findViewById(ResIdsBlockF.summary);
        currencyText = (TextView) findViewById(ResIdsBlockF.currency);
        noticeText = (TextView) findViewById(ResIdsBlockF.notice);

        // LinkMovementMethod makes the anchors produced by Html.fromHtml below respond to taps;
        // the currency view gets none because it holds plain text.
        noticeText.setMovementMethod(new LinkMovementMethod());
        limitText.setMovementMethod(new LinkMovementMethod());
        planText.setMovementMethod(new LinkMovementMethod());

        boolean feature = Monetizer.isFreeVersion();

        // Example: in the free version with an item limit, the description is formatted with the
        // items-and-subjects count text, and without an item limit with the subjects-only text;
        // outside the free version the zero-limit description is used instead.
        String limit = IconUtils.concat(getString(ResourceIds.text_feature_limit_info_title), "; "
                + (feature ? getString(ResourceIds.text_feature_limit_info_description, getString(Monetizer.hasItemLimit() ? ResourceIds.text_countitemssubjects : ResourceIds.text_countsubjects)) : getString(ResourceIds.text_feature_zerolimit_info_description)));

        limitText.setText(Html.fromHtml(limit));

        // The free title needs both the free version and an item limit; a free version without an
        // item limit gets the paid title.
        String plan = getString(feature && Monetizer.hasItemLimit() ? ResourceIds.text_feature_plan_info_title_free : ResourceIds.text_feature_plan_info_title_paid) + " " + getString(Monetizer.isFamilyEdition() ? ResourceIds.text_featurefamily : ResourceIds.text_featurepro);

        planText.setText(Html.fromHtml(plan));
        noticeText.setText(Html.fromHtml(getString(ResourceIds.text_or_emailus)));
        currencyText.setText(this.currencyCode);
    }

    @Override
    public void scrollToTop() {

    }

    @Override
    public void onReset() {

    }
}
