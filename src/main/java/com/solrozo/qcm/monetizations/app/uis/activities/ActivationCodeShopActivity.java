/*
 * Shop screen that lists activation code packs and sells them. onCreate wires the views and hint
 * links, and gives the placeholder loadShopItems as its loader. Loading waits for the app to be
 * ready unless the monetizer is already initialized, then connects the purchase engine and queries
 * in-app products. It rebuilds the adapter in a background task and refreshes the list when that
 * task ends. Tapping a pack opens a dialog whose buy choice launches the purchase with an
 * ActivationCodePurchaseListener. Remote configuration decides whether an invitation to an
 * alternative shop or to emailing is shown.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.cache.DeferredPromise;
import app.cache.BackgroundTask;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ShopProductAdapter;

import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.ActivationCodePack;
import com.solrozo.qcm.monetizations.core.ProductInfo;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;
import com.solrozo.qcm.monetizations.core.ShopProduct;
import com.solrozo.qcm.utils.EmailHelper;
import com.solrozo.qcm.views.PlaceHolderView;

import app.widget.DividerDecoration;

import dialogs.RichDialog;

import formatting.NumberFormats;

import app.text.ClickableLinkMovement;

import resources.Dimens;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import res.RawFiles;
import resources.Strings;

import async.AsyncTask;
import tasks.SimpleTask;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ActivationCodeShopActivity extends AppCompatActivity implements View.OnClickListener, ShopProductAdapter.OnProductClickListener
{
    ImageView closeButton;
    RecyclerView recyclerView;
    TextView invitationView;
    /**
     * Adapter that appends each pack's code count to its title and may highlight one pack.
     */
    final ShopProductAdapter shopAdapter = new ShopProductAdapter()
    {
        // Computed once, on the first bind.
        Boolean highlightEnabled = null;

        @Override
        public void onBindViewHolder(ShopProductAdapter.ProductViewHolder holder, int position)
        {

            super.onBindViewHolder(holder, position);
            // The count passed to the activation_code_count string is the content length cast to
            // int, and the result is appended in parentheses after the title.
            holder.titleView.setText(((ShopProduct) getItem(position)).getTitle() + " (" + ActivationCodeShopActivity.this.getString(Strings.activation_code_count, "" + (int) ((ShopProduct) getItem(position)).getContentLength()) + ")");
            // The ads flags are read on the first bind and cached for the adapter's lifetime, so
            // later changes to them do not affect rows bound afterwards.
            if (this.highlightEnabled == null)
            {
                this.highlightEnabled = Monetizer.isAdsEnabled() && Monetizer.isRemoveAdsPromoted();
            }
            if (this.highlightEnabled)
            {
                // While highlighting is on, every row gets a background set explicitly, so a
                // recycled holder cannot keep the highlight of a request_no_ads row.
                holder.cardView.setBackgroundResource(Objects.equals(((ShopProduct) getItem(position)).getSku(), "request_no_ads") ? Drawables.bg_pack_highlighted : Drawables.bg_pack);
            }
        }
    };

    private void replacePacks(List packs)
    {
        // Existing items are dropped first, so a reload replaces the packs rather than appending
        // to them.
        shopAdapter.clear(false);
        // The list is raw; an element that is not a ProductInfo throws ClassCastException during
        // this loop.
        for (ProductInfo pack : (List<ProductInfo>) packs)
        {
            shopAdapter.add(new ActivationCodePack(pack), false);
        }
    }

    private void purchaseProduct(ShopProduct product)
    {
        // A new listener per purchase ties this product to the callback that later generates its
        // codes.
        PurchaseEngine.getInstance().launchPurchase(this, product.getSku(), new ActivationCodePurchaseListener(this, product), false);
    }

    @Override
    public void onProductClick(View view, ShopProduct product, int position)
    {
        // The body is HTML with four strings separated by blank lines, which is why enableHtml is
        // called below.
        RichDialog fragment = RichDialog.newInstance(this, product.getIconUri(), product.getTitle() + " (" + getString(Strings.activation_code_count, "" + (int) product.getContentLength()) + ")",
                getString(Strings.pack_purchase_description, product.getTitle(), NumberFormats.format((int) product.getContentLength())) + "<br/><br/>" + getString(Strings.pack_purchase_note_usage)
                        + "<br/><br/>" + getString(Strings.pack_purchase_note_delivery) + "<br/><br/>" + getString(Strings.pack_purchase_note_support),
                getString(Strings.activation_code_pack), new String[]{
                        getString(Strings.buy),
                        getString(Strings.cancel)
                }, choice -> onPurchaseChoice(product, (Integer) choice));
        fragment.enableHtml();
        fragment.setMaxWidth(getResources().getDimension(Dimens.dialog_max_width));
        fragment.showIcon();
        fragment.setCancelable(true);
        // The sheet state is set only from API level 29 on; older versions keep the dialog's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            fragment.setSheetState(3);
        }
        fragment.show(getString(Strings.close), Color.WHITE);
    }

    private Promise refreshPacks()
    {
        // With the monetizer ready, products load at once. Otherwise the returned promise is
        // handed to the load that starts after QcmMaker's readiness promise completes, whether
        // that wait succeeded or failed.
        if (Monetizer.isInitialized())
        {
            return loadBillingPacks();
        }
        DeferredPromise result = new DeferredPromise();
        QcmMaker.getInstance().whenReady().whenComplete((Promise.Callback) outcome -> reloadBillingPacks(result, (Promise.TaskResult) outcome));
        return result;
    }

    Promise loadPacks(List packs)
    {
        // replacePacks runs inside the background task. The adapter is notified only afterwards,
        // in refreshList, which runs whatever the task's outcome.
        return BackgroundTask.execute(new SimpleTask()
        {
            @Override
            protected Void doInBackground(AsyncTask.PromiseArgs progressReporter)
            {
                replacePacks(packs);
                return null;
            }
        }).whenComplete((Promise.Callback) outcome -> refreshList((Promise.TaskResult) outcome));
    }

    private Promise loadBillingPacks()
    {
        DeferredPromise result = new DeferredPromise();
        // The list is hidden during a load only when nothing is shown yet, so packs already on
        // screen stay visible during a reload.
        if (shopAdapter.isEmpty())
        {
            if (recyclerView != null)
            {
                recyclerView.setVisibility(View.GONE);
            }
        }
        // One error callback serves both a failed connection (catchError) and a failed product
        // query (passed to the loader), and each rejects the same promise.
        Promise.Callback onError = error -> onLoadFailed(result, (Throwable) error);
        BillingProductManager manager = BillingProductManager.getInstance();
        PurchaseEngine.connect(this).then(new ActivationCodeProductsLoader(this, manager, result, onError)).catchError(onError);
        return result;
    }

    private void reloadBillingPacks(DeferredPromise result, Promise.TaskResult reserved) {
        result.follow(loadBillingPacks());
    }

    @Override
    public void onClick(View view)
    {
        // The close button is matched by identity, the help button by id.
        if (view == closeButton)
        {
            onBackPressed();
        }
        else if (view.getId() == Ids.help_button)
        {
            MarkdownActivity.startWithTitle(this, getString(Strings.activation_code_help), "raw://string/" + RawFiles.activation_code_help);
        }
    }

    public static void launch(FragmentActivity fragment) {
        fragment.startActivity(new Intent(fragment, ActivationCodeShopActivity.class));
    }

    public Promise loadShopItems() {
        // Whatever refreshPacks yields, the list visibility is then set from the outcome: hidden
        // on error, shown on success.
        return refreshPacks().whenComplete((Promise.Callback) outcome -> updateLoadingState((Promise.TaskResult) outcome));
    }

    private void refreshList(Promise.TaskResult reserved) {
        shopAdapter.notifyDataSetChanged();
    }

    private void onLoadFailed(DeferredPromise result, Throwable error) {
        // Once the activity is finishing, this path drops the error and leaves result unrejected.
        if (!isFinishing()) {
            result.reject(error);
            if (shopAdapter.isEmpty()) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void openActivationCodeInput(String text, ClickableLinkMovement.LinkInfo span, String url) {
        ActivationCodeInputActivity.start(this);
        // The shop closes after opening the code input screen, so going back does not return here.
        finish();
    }

    private void onLinkClicked(ImageView emailButton, String text, ClickableLinkMovement.LinkInfo span, String url) {
        // A link tapped in the emailing hint acts like pressing the help button and opens the
        // activation code help page.
        onClick(emailButton);
    }

    private void emailActivationCodes(View view) {
        EmailHelper.requestActivationCodes(this);
        QcmMaker.getTracker().trackEvent("activation_code_shop_button", "activation_code_emailing");
    }

    private void openExternalShop(Uri parsed, View shopView) {
        QcmMaker.getLinkOpener().open(this, parsed);
        QcmMaker.getTracker().trackEvent("activation_code_shop_button", "activation_code_ex_shop");
    }

    private void onPurchaseChoice(ShopProduct product, Integer choice) {
        // Only the lowest bit of the choice matters: for example, 1 and 3 lead to a purchase, 0
        // and 2 do not.
        if ((choice & 1) == 1) {
            purchaseProduct(product);
        }
    }

    private void updateLoadingState(Promise.TaskResult loadingResult) {
        // The view is looked up by id here rather than through the recyclerView field.
        findViewById(Ids.recycler_view).setVisibility(loadingResult.getError() != null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_activation_code_shop);
        closeButton = findViewById(Ids.close_button);
        recyclerView = findViewById(Ids.recycler_view);
        invitationView = findViewById(Ids.invitation_text);
        shopAdapter.setItemLayout(Layouts.item_activation_code_pack);
        TextView canPrepareCodeHintView = findViewById(Ids.activation_code_hint);
        final TextView emailingHintView = findViewById(Ids.emailing_hint);
        final ImageView emailButton = findViewById(Ids.help_button);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(shopAdapter);
        DividerDecoration dividerItemDecoration = new DividerDecoration(this, layoutManager.getOrientation());
        dividerItemDecoration.setShowLastDivider(false);
        recyclerView.addItemDecoration(dividerItemDecoration);
        emailButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        shopAdapter.setOnProductClickListener(this);
        emailingHintView.setText(Html.fromHtml(getString(Strings.emailing_hint)));
        canPrepareCodeHintView.setText(Html.fromHtml(getString(Strings.activation_code_input_hint)));
        final ActivationCodeShopActivity activity = this;
        canPrepareCodeHintView.setMovementMethod(new ClickableLinkMovement((text, span, url) -> activity.openActivationCodeInput(text, span, url), this));
        emailingHintView.setMovementMethod(new ClickableLinkMovement((text, span, url) -> activity.onLinkClicked(emailButton, text, span, url), this));
        ((PlaceHolderView) findViewById(Ids.place_holder)).setLoader(this::loadShopItems);
        Locale languageTag = QcmMaker.getLocale();
        RemoteConfiguration.AlternativeActivationCodeShop configuration = QcmMaker.getInstance().getRemoteConfiguration().getAlternativeActivationCodeShop();
        // With the alternative shop disabled, the invitation is always hidden, whatever the other
        // flags say.
        if (configuration.isEnabled())
        {
            if (configuration.isEmailingAllowedAsAlternativeShop())
            {
                // This emailing listener is replaced below when a shop link exists, so a link
                // takes priority over emailing.
                invitationView.setOnClickListener((v) -> emailActivationCodes(v));
            }
            // The invitation is promoted while the user has done no first questioning and
            // condition 2 is included, or has done no first test and condition 1 is included.
            if ((!QcmMaker.isFirstQuestioningDone() && configuration.isPromoteConditionIncluded(2))
                    || (!QcmMaker.isFirstTestDone() && configuration.isPromoteConditionIncluded(1)))
            {
                String message = configuration.getInvitationActionLabel(languageTag, getString(Strings.alternative_shop_invitation));
                Uri shopLink = configuration.getUri(QcmMaker.getLocale());
                invitationView.setText(message);
                // The invitation stays visible if either a shop link exists or emailing is
                // allowed. With neither, it is hidden even though its text was set.
                invitationView.setVisibility(shopLink == null && !configuration.isEmailingAllowedAsAlternativeShop() ? View.GONE : View.VISIBLE);
                if (shopLink != null)
                {
                    invitationView.setOnClickListener((view) -> openExternalShop(shopLink, view));
                }
            }
            else if (!configuration.isEmailingAllowedAsAlternativeShop())
            {
                // Without promotion, the invitation keeps its layout text and visibility only when
                // emailing is allowed as the alternative.
                invitationView.setVisibility(View.GONE);
            }
        }
        else
        {
            invitationView.setVisibility(View.GONE);
        }
    }
}
