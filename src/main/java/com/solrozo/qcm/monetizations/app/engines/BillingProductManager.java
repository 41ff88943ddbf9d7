/*
 * Keeps the app's billing catalogue: it holds subscriptions and in-app products in memory, falls
 * back to lists persisted in its secure storage, and builds locally described feature-access and
 * activation products that are sent to BillingManager for their details. initialize creates the
 * singleton, restores a cached triplet (all products, suggested ones, already purchased ones) and
 * then warms the product caches in the background; getInstance throws until initialize has run.
 * query hands a SkuQueryTask the default activation products, and that task refills the two lists
 * and persists them under list_products_ keys that loadCachedProducts reads back.
 * createProductSource queries the feature-access products and turns the reply into a new triplet
 * through buildTriplet.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.analytics.AppUtils;
import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DecodingPromise;
import app.cache.TextFormatter;
import app.promise.Task2;
import app.resources.ResourceIds;

import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.PurchaseInfo;
import com.solrozo.qcm.monetizations.core.ProductItem;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialBootstrap;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;

import json.JsonMapper;

import app.manager.ManagerBase;

import com.solrozo.qcm.monetizations.core.ProductInfo;

import async.AsyncTask;

import utils.IconUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Queries, caches and exposes the billing products: subscriptions, in-app products and feature accesses.
 */
public class BillingProductManager extends SecureStorage
{
    public   static       String MANAGER_NAME = "billing_product_manager";
    /**
     * Singleton set by initialize; each later call to initialize replaces it with a new manager.
     */
    static          BillingProductManager instance;
    /**
     * In-memory ProductItem lists, filled directly by SkuQueryTask.finishQuery or restored from
     * storage by loadCachedProducts; an empty list means nothing is loaded yet.
     */
    final           List                  subscriptions  = new ArrayList();
    final           List                  inAppProducts  = new ArrayList();
    /**
     * Last triplet, set by buildTriplet or restored from storage by setTriplet; null until one of
     * them runs.
     */
    ButtonSpec tripletCache = null;

    private BillingProductManager(Context context) {
        super(context, MANAGER_NAME);
    }

    /**
     * <p> Starts a non-blocking query ask of th given sku products and catches them
     * Multiple <code>sku</code>s can be provided in which cases all of them  are grouped by the same query and cached
     *
     * @param skuTypes The sku types to query
     *
     * @return The query manager
     *
     * @throws IllegalArgumentException If the parameters are bad set
     */
    private AsyncTask runQuery(final Callable productsCallable, final String... skuTypes)
    {
        // The query runs on the shared task executor, and the returned task completes with the
        // activation products found once every sku type has been queried.
        return TrialBootstrap.getServices().getTaskExecutor().execute(new SkuQueryTask(this, skuTypes, productsCallable));
    }

    /**
     * Only the type "subs" selects subscriptions; any other type, null included, searches the
     * in-app products. The search is linear by sku and returns null when nothing matches or the
     * list is empty.
     */
    private ProductItem findProduct(String type, String sku) {
        List products;
        if (Objects.equals(type, "subs"))
        {
            products = getSubscriptions();
        } else
        {
            products = getInAppProducts();
        }

        if (products != null && !products.isEmpty())
        {
            for (Object entry : products)
            {
                ProductItem productItem = (ProductItem) entry;
                if (Objects.equals(productItem.getSku(), sku))
                {
                    return productItem;
                }
            }
        }
        return null;
    }

    private List loadCachedProducts(String sku, List list) {
        // A filled in-memory list wins, so storage is read only while the list is still empty.
        if (!list.isEmpty())
        {
            return list;
        }
        
        List fromPreference = new ArrayList();
        try
        {
            JsonMapper jsonMapper = new JsonMapper();

            // The key matches what SkuQueryTask.finishQuery writes, e.g. sku "inapp" reads
            // "list_products_inapp".
            String json = getString2("list_products_" + sku);
            List items = (List) jsonMapper.fromJson(json, new TypeToken<ArrayList<ProductItem>>()
            {
            }.getType());

            fromPreference = items;

            // Nothing stored: the parsed result, possibly null, is returned and the in-memory list
            // stays empty, so the next call reads storage again.
            if (fromPreference == null || fromPreference.isEmpty())
            {
                return fromPreference;
            }

            // Copying into the in-memory list makes later calls return it without parsing again.
            list.clear();
            list.addAll(fromPreference);
        } catch (Exception exc)
        {
            // If reading or parsing fails, the error is only logged and the caller gets the empty
            // list created above rather than null.
            exc.printStackTrace();
        }
        return fromPreference;
    }

    /**
     * Used to have the instance of the BillingProductManager that has already been created.
     *
     * @return A BillingProductManager instance.
     *
     * @throws IllegalStateException If no instance of the BillingProductManager is running.
     * @see #initialize(Context, String)
     */
    public static BillingProductManager getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        throw new IllegalStateException("There is not yet any instance of the PremiumPointManager running. Please call initialize first.");
    }

    public static BillingProductManager initialize(Context context, String instanceId) {
        if (context == null)
        {
            throw new IllegalArgumentException("given context can't be null");
        }

        BillingProductManager manager = new BillingProductManager(context);

        // The instance is published before the instance id and triplet steps, so getInstance
        // already returns this manager while they run.
        instance = manager;
        if (!TextUtils.isEmpty(instanceId))
        {
            // Only a non-empty id is assigned; null or an empty string leaves it unassigned.
            manager.assignInstanceId(instanceId, false);
        }
        manager.subscribeToTriplet();

        return instance;
    }

    private void subscribeToTriplet()
    {
        // Reads the triplet that buildTriplet persisted under the same key; whether or not the
        // read succeeds, handlePurchaseEvent then loads the products in the background.
        getGenericAsync("AOP_products_triplet", new TypeToken<ButtonSpec>()
        {
        }.getType(), ButtonSpec.class).onSuccess(result -> setTriplet((ButtonSpec) result))
                .onFinally(result -> handlePurchaseEvent((Task2.TaskResult) result));
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    /**
     * Wraps each product in a ProductInfo and sorts it into three lists: all of them, those the
     * suggestion policy names, and those the user already owns as in-app purchases.
     */
    private ButtonSpec buildTriplet(List list)
    {
        List transformTypeList;
        List<Object> usedSkus = new ArrayList();
        // Skus of the user's in-app purchases, used to fill the third list.
        List<PurchaseInfo> managedPurchases = BillingManager.getInstance().getPurchases("inapp");
        for (PurchaseInfo managedPurchase : managedPurchases)
        {
            usedSkus.add(managedPurchase.getSku());
        }

        transformTypeList = new ArrayList();
        List suggestedSkus = new ArrayList();
        List patchedSkus = new ArrayList();

        for (Object entry : list)
        {
            ProductItem item = (ProductItem) entry;
            String sku = item.getSku();
            if (sku != null)
            {
                // Only the suggestion check uses the stripped sku: "feature_access_answer_clue" is
                // checked as "answer_clue", while the purchase check below compares the full sku.
                sku = sku.replaceFirst("feature_access_", "");
            }

            // The same ProductInfo object goes into every list it qualifies for, so the suggested
            // and purchased lists hold entries of the first list.
            Object model = new ProductInfo(item);
            transformTypeList.add(model);

            if (Monetizer.getSuggestionPolicy().isSuggested(sku))
            {
                suggestedSkus.add(model);
            }

            if (usedSkus.contains(item.getSku()))
            {
                patchedSkus.add(model);
            }
        }

        // Caches the triplet and persists it under the key that subscribeToTriplet reads at
        // start-up.
        putAsync("AOP_products_triplet", tripletCache = new ButtonSpec(transformTypeList, suggestedSkus, patchedSkus));

        return tripletCache;
    }

    private Task2 createPairSource(final Pair pair)
    {
        // DecodeTask runs the pair's decoder on its list through the executor that
        // getBillingClient returns.
        return new BackgroundTask(getBillingClient().execute(new DecodeTask(this, pair)));
    }

    private void setTriplet(ButtonSpec buttonSpec)
    {
        try
        {
            // A null result, e.g. nothing stored yet, keeps the current cache.
            if (buttonSpec != null)
            {
                tripletCache = buttonSpec;
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * The task result is ignored; the background getAllProducts call loads the in-memory lists
     * from storage.
     */
    private void handlePurchaseEvent(Task2.TaskResult taskResult) {
        BackgroundTask.submit(new ProductsSource(this));
    }

    /**
     * Expects at least one product: on an empty list get(0) throws.
     */
    private static ProductItem firstProduct(List list) {
        return (ProductItem) list.get(0);
    }

    /**
     * Use this to start a non-blocking asynchronous query for encoded products to request for a Triplet of products
     * <p>
     * <ul>
     * <li>1. The list of all available Products
     * <li>2. The list of Products which are included in current SuggestionPolicy
     * <li>3. The list of Products that hah already been patched by the current logged user
     * </ul>
     *
     * @return A non-blocking Promise which will return a <code>triplet</code>
     */
    /** The products to offer, as createProductSource gives them. */
    public Task2 fetchProducts() {
        // Each call starts a new feature-access query.
        return createProductSource();
    }

    public Task2 createProductSource() {
        // The source is the in-app details query for every feature-access product that
        // buildFeatureAccessList returns.
        BackgroundTask source = new BackgroundTask(createInAppSource());
        BillingProductManager billingProductManager = this;
        
        // DecodingPromise gets buildTriplet to turn the returned product list into a triplet, and
        // createPairSource to run a list-and-decoder pair as a DecodeTask.
        return new DecodingPromise(source, (Decoder<ButtonSpec, List>) list -> billingProductManager.buildTriplet(list),
                (Provider<Pair, Task2>) pair -> billingProductManager.createPairSource(pair));
    }

    /**
     * <p> Starts a non-blocking query of the given sku products and catches them
     * Multiple <code>sku</code>s can be provided in which cases all of them  are grouped by the same query and cached
     *
     * @param skuTypes The sku types to query
     *
     * @return The query manager
     *
     * @throws IllegalArgumentException If the parameters are bad set
     */
    public AsyncTask query(String... skuTypes)
    {
        // SkuQueryTask invokes this callable once per sku type, so the activation product list is
        // rebuilt for each query.
        return runQuery(this::getDefaultActivationProducts, skuTypes);
    }

    public final ProductItem.ProductInfo findFeature(String sku) {
        // Rebuilds the whole feature list, with its resource lookups and Monetizer checks, on
        // every call; returns null for an unknown sku.
        for (ProductItem.ProductInfo info : (List<ProductItem.ProductInfo>) buildFeatureAccessList())
        {
            if (Objects.equals(info.sku, sku))
            {
                return info;
            }
        }
        return null;
    }

    /**
     * Subscriptions come first, then in-app products; each part uses the in-memory list or, when
     * that is empty, the stored copy, and a part with nothing is skipped. The result is a new
     * list, so callers can change it without touching the caches.
     */
    public List getAllProducts() {
        List productList = new ArrayList();
        if (!subscriptions.isEmpty())
        {
            productList.addAll(subscriptions);
        } else
        {
            List cachedSubscriptions = getSubscriptions();
            if (cachedSubscriptions != null && !cachedSubscriptions.isEmpty())
            {
                productList.addAll(cachedSubscriptions);
            }
        }
        if (!inAppProducts.isEmpty())
        {
            productList.addAll(inAppProducts);
        } else
        {
            List cachedInAppProducts = getInAppProducts();
            if (cachedInAppProducts != null && !cachedInAppProducts.isEmpty())
            {
                productList.addAll(cachedInAppProducts);
            }
        }
        return productList;
    }

    /**
     * Builds the feature-access catalogue sent to BillingManager for details. Every entry is of
     * type "consume", repeats its sku as its name and has null for the last three arguments.
     * Entries depend on the current Monetizer state, so the list can differ between calls.
     */
    public final List buildFeatureAccessList() {
        ArrayList arrayList = new ArrayList();
        boolean isAdsFreeForUser = Monetizer.isAdsFreeForUser();
        boolean isPremiumEnabled = Monetizer.isPremiumEnabled();
        boolean isRewardedAdOnly = Monetizer.isRewardedAdOnly();
        // The change entry is offered only while premium is off, no ads plan is active and a
        // discount is active.
        boolean showQcmChange = !isPremiumEnabled && !Monetizer.isAdsPlanActive() && Monetizer.isDiscountActive();
        // request_no_ads is listed when rewarded ads are the only option and the user is not
        // ads-free, or when no-ads was requested.
        if ((isRewardedAdOnly && !isAdsFreeForUser) || Monetizer.isNoAdsRequested())
        {
            Context context = getContext();
            String title = context.getString(ResourceIds.title_request_no_ads);
            String description = context.getString(ResourceIds.description_request_no_ads);
            arrayList.add(new ProductItem.ProductInfo("request_no_ads", "consume", title, "request_no_ads", description, null, null, null));
        }
        Context searchContext = getContext();
        String searchTitle = searchContext.getString(ResourceIds.title_search_q_and_a);
        arrayList.add(new ProductItem.ProductInfo("feature_access_search_q_and_a", "consume", searchTitle, "feature_access_search_q_and_a", TextFormatter.format(searchContext.getString(ResourceIds.description_search_q_and_a)), null, null, null));
        if (showQcmChange)
        {
            Context changeContext = getContext();
            String changeTitle = changeContext.getString(ResourceIds.title_qcm_change);
            arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_change", "consume", changeTitle, "feature_access_qcm_change", changeContext.getString(ResourceIds.description_qcm_change), null, null, null));
        }
        Context openContext = getContext();
        String openTitle = openContext.getString(ResourceIds.title_qcm_type_open);
        int openHint = ResourceIds.hint_qcm_type_open;
        // The description is the type format filled with the title, a blank line, then the hint
        // label, " ; " and the lowercased hint; the next three question types use the same shape.
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_type_open", "consume", openTitle, "feature_access_qcm_type_open",
                openContext.getString(ResourceIds.description_qcm_type_format, openContext.getString(ResourceIds.title_qcm_type_open)) + "\n\n" + openContext.getString(ResourceIds.label_qcm_type_hint) + " ; " + openContext.getString(openHint).toLowerCase(), null, null, null));
        Context enumerateContext = getContext();
        String enumerateTitle = enumerateContext.getString(ResourceIds.title_qcm_type_enumerate_each);
        int enumerateHint = ResourceIds.hint_qcm_type_enumerate_each;
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_type_enumerate_each", "consume", enumerateTitle, "feature_access_qcm_type_enumerate_each",
                enumerateContext.getString(ResourceIds.description_qcm_type_format, enumerateContext.getString(ResourceIds.title_qcm_type_enumerate_each)) + "\n\n" + enumerateContext.getString(ResourceIds.label_qcm_type_hint) + " ; " + enumerateContext.getString(enumerateHint).toLowerCase(), null, null, null));
        Context fillInContext = getContext();
        String fillInTitle = fillInContext.getString(ResourceIds.title_qcm_type_fill_in_each_blank);
        int fillInHint = ResourceIds.hint_qcm_type_fill_in_each_blank;
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_type_fill_in_each_blank", "consume", fillInTitle, "feature_access_qcm_type_fill_in_each_blank",
                fillInContext.getString(ResourceIds.description_qcm_type_format, fillInContext.getString(ResourceIds.title_qcm_type_fill_in_each_blank)) + "\n\n" + fillInContext.getString(ResourceIds.label_qcm_type_hint) + " ; " + fillInContext.getString(fillInHint).toLowerCase(), null, null, null));
        Context matchContext = getContext();
        String matchTitle = matchContext.getString(ResourceIds.title_qcm_type_match_each_column);
        int matchHint = ResourceIds.hint_qcm_type_match_each_column;
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_type_match_each_column", "consume", matchTitle, "feature_access_qcm_type_match_each_column",
                matchContext.getString(ResourceIds.description_qcm_type_format, matchContext.getString(ResourceIds.title_qcm_type_match_each_column)) + "\n\n" + matchContext.getString(ResourceIds.label_qcm_type_hint) + " ; " + matchContext.getString(matchHint).toLowerCase(), null, null, null));
        Context orderContext = getContext();
        String orderTitle = orderContext.getString(ResourceIds.title_qcm_type_put_in_order);
        int orderHint = ResourceIds.hint_qcm_type_put_in_order;
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_type_put_in_order", "consume", orderTitle, "feature_access_qcm_type_put_in_order",
                orderContext.getString(ResourceIds.description_qcm_type_format, orderContext.getString(ResourceIds.title_qcm_type_put_in_order)) + "\n\n" + orderContext.getString(ResourceIds.label_qcm_type_hint) + " ; " + orderContext.getString(orderHint).toLowerCase(), null, null, null));
        Context imagesContext = getContext();
        // From here on, each entry takes its description resource as is, except where extra text
        // is appended.
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_proposal_media_images", "consume", imagesContext.getString(ResourceIds.title_proposal_media_images),
                "feature_access_qcm_proposal_media_images", imagesContext.getString(ResourceIds.description_proposal_media_images), null, null, null));
        Context soundsContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_qcm_proposal_media_sounds", "consume", soundsContext.getString(ResourceIds.title_proposal_media_sounds),
                "feature_access_qcm_proposal_media_sounds", soundsContext.getString(ResourceIds.description_proposal_media_sounds), null, null, null));
        Context randomizationContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_proposals_randomization", "consume", randomizationContext.getString(ResourceIds.title_proposals_randomization),
                "feature_access_proposals_randomization", randomizationContext.getString(ResourceIds.description_proposals_randomization), null, null, null));
        Context inputHelpContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_proposal_input_help", "consume", inputHelpContext.getString(ResourceIds.title_proposal_input_help),
                "feature_access_proposal_input_help", inputHelpContext.getString(ResourceIds.description_proposal_input_help) + "\n\n" + inputHelpContext.getString(ResourceIds.note_proposal_input_help), null, null, null));
        Context soundtrackContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_edit_ambiance_soundtrack", "consume", soundtrackContext.getString(ResourceIds.title_edit_ambiance_soundtrack),
                "feature_access_edit_ambiance_soundtrack", soundtrackContext.getString(ResourceIds.description_edit_ambiance_soundtrack), null, null, null));
        Context clueContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_answer_clue", "consume", clueContext.getString(ResourceIds.title_answer_clue),
                "feature_access_answer_clue", clueContext.getString(ResourceIds.description_answer_clue), null, null, null));
        Context reorderContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_reorder_q_and_a", "consume", reorderContext.getString(ResourceIds.title_reorder_q_and_a),
                "feature_access_reorder_q_and_a", reorderContext.getString(ResourceIds.description_reorder_q_and_a), null, null, null));
        Context pictureLayoutContext = getContext();
        // This description joins two texts with a space and adds the formatted note in
        // parentheses.
        arrayList.add(new ProductItem.ProductInfo("feature_access_edit_q_entity_picture_layout", "consume", pictureLayoutContext.getString(ResourceIds.title_edit_q_entity_picture_layout),
                "feature_access_edit_q_entity_picture_layout", pictureLayoutContext.getString(ResourceIds.description_edit_q_entity_picture_layout) + " " + pictureLayoutContext.getString(ResourceIds.description_edit_q_entity_picture_layout_more) + " (" +
                TextFormatter.format(pictureLayoutContext.getString(ResourceIds.note_edit_q_entity_picture_layout)) + ")", null, null, null));
        Context caseContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_proposal_case_sensitiveness", "consume", caseContext.getString(ResourceIds.title_proposal_case_sensitiveness),
                "feature_access_proposal_case_sensitiveness", caseContext.getString(ResourceIds.description_proposal_case_sensitiveness), null, null, null));
        Context scoringContext = getContext();
        arrayList.add(new ProductItem.ProductInfo("feature_access_scoring_policy_editor", "consume", scoringContext.getString(ResourceIds.title_scoring_policy_editor),
                "feature_access_scoring_policy_editor", scoringContext.getString(ResourceIds.description_scoring_policy_editor), null, null, null));
        return arrayList;
    }

    /**
     * Builds the displayed info of an activation sku; returns null for a null sku or for one that
     * matches none of the three branches.
     */
    public ProductItem.ProductInfo buildActivationInfo(String sku)
    {
        if (sku == null)
        {
            return null;
        }
        boolean hasPendingPremiumPoints = Monetizer.hasPendingPremiumPoints();
        // The note is chosen once and shared by all branches: with pending points it fills the
        // note with the discounted or regular points text, otherwise it uses the no-points note.
        String premiumNote = hasPendingPremiumPoints ? getContext().getString(ResourceIds.note_pending_premium_points,
                getContext().getString(Monetizer.isDiscountActive() ? ResourceIds.premium_points_discounted : ResourceIds.premium_points_regular)) :
                getContext().getString(ResourceIds.note_no_pending_premium_points);

        // Yearly matches the exact sku or the yearly and annual prefixes; this check comes before
        // the monthly one.
        if ("activation_subscription_1".equals(sku) || sku.startsWith("activation_subscription_yearly") ||
                sku.startsWith("activation_subscription_annual"))
        {

            ProductItem.ProductInfo info;
            info = new ProductItem.ProductInfo(sku, "acknowledge", getContext().getString(ResourceIds.title_subscription_yearly), getContext().getString(ResourceIds.name_subscription_yearly),
                    getContext().getString(hasPendingPremiumPoints ? ResourceIds.description_subscription_yearly_pending : ResourceIds.description_subscription_yearly),
                    IconUtils.joinText(getContext().getString(ResourceIds.details_subscription_yearly),
                                    " " + getContext().getString(hasPendingPremiumPoints ? ResourceIds.details_suffix_pending : ResourceIds.details_suffix).toLowerCase()), premiumNote,
                    getContext().getString(ResourceIds.label_activation_footer) + ".");
            return info;
        } else
        {
            // Monthly matches any sku starting with activation_subscription_monthly, e.g.
            // "activation_subscription_monthly1" from getDefaultActivationProducts. Its details
            // are joined with ", " where the yearly ones use a space.
            if ("activation_subscription_monthly_2".equals(sku) || sku.startsWith("activation_subscription_monthly"))
            {
                ProductItem.ProductInfo info;
                info = new ProductItem.ProductInfo(sku, "acknowledge", getContext().getString(ResourceIds.title_subscription_monthly), getContext().getString(ResourceIds.name_subscription_monthly),
                        getContext().getString(hasPendingPremiumPoints ? ResourceIds.description_subscription_monthly_pending :
                                ResourceIds.description_subscription_monthly),
                        IconUtils.joinText(getContext().getString(ResourceIds.details_subscription),
                                        ", " + getContext().getString(hasPendingPremiumPoints ? ResourceIds.details_suffix_pending :
                                        ResourceIds.details_suffix).toLowerCase()), premiumNote, getContext().getString(ResourceIds.label_activation_footer) + ".");
                return info;
            }
            if (sku.startsWith("activation_single_purchase_"))
            {
                // The period code is the first segment after the prefix, e.g. "P1Y"
                String period = sku.replaceFirst("activation_single_purchase_", "").split("_")[0].toUpperCase();
                // Trace: "activation_single_purchase_p1y_1" becomes "p1y_1", then "p1y", then
                // "P1Y". The default ButtonSpec(0, 0, 0) has first 0, which selects the short
                // title below.
                ButtonSpec periodTriplet = AppUtils.parsePeriodOrDefault(period, new ButtonSpec(0, 0, 0));

                // The long title is chosen when the triplet's first value is at least 1.
                String title = getContext().getString((int) periodTriplet.first >= 1 ? ResourceIds.title_single_purchase_long : ResourceIds.title_single_purchase_short);
                ProductItem.ProductInfo info;
                // Unlike the subscriptions, title and name are both this title, the label is
                // wrapped in an HTML font tag, and the period code is passed as the last argument.
                info = new ProductItem.ProductInfo(sku, "acknowledge", title, title, "<font color ='#ffa726'>" +
                        getContext().getString(ResourceIds.label_single_purchase) + "</font>",
                        getContext().getString(ResourceIds.description_single_purchase) + "<br/><br/>" +
                                IconUtils.joinText(getContext().getString(ResourceIds.details_subscription),
                                                ", " + getContext().getString(hasPendingPremiumPoints ? ResourceIds.details_suffix_pending : ResourceIds.details_suffix)
                                                .toLowerCase()),
                        premiumNote, getContext().getString(ResourceIds.label_activation_footer) + ".", null, period);
                return info;
            }
            return null;
        }
    }

    public ButtonSpec getTriplet()
    {
        return tripletCache;
    }

    /** The in-app product of the sku, once the product details are fetched (null when unknown). */
    public Task2 getProduct(final String sku) {
        // The fetched triplet itself is not used: once fetchProducts finishes, the lookup goes
        // through the in-app lists, which may fall back to storage or to a built activation
        // product.
        return new app.cache.DeferredPromise().followDecoded(fetchProducts(), given -> getProduct("inapp", sku));
    }

    public ProductItem getProduct(String type, String sku)
    {
        ProductItem product = findProduct(type, sku);

        // Fallback for single-purchase skus that are not in the lists: a product is built from
        // buildActivationInfo. sku must be non-null when the lookup finds nothing.
        if (product == null && sku.startsWith("activation_single_purchase_"))
        {
            product = new ProductItem(buildActivationInfo(sku), null);
        }
        return product;
    }

    public ProductInfo findTripletProduct(String sku)
    {
        // Searches only the triplet's first list, the one with all products; returns null while no
        // triplet is cached.
        if (tripletCache != null && tripletCache.first != null && !((List) tripletCache.first).isEmpty())
        {
            for (ProductInfo productModel : (List<ProductInfo>) tripletCache.first)
            {
                if (Objects.equals(productModel.getSku(), sku))
                {
                    return productModel;
                }
            }
        }
        return null;
    }

    public List getInAppProducts() {
        return this.loadCachedProducts("inapp", this.inAppProducts);
    }

    /**
     * @return The list of activated products
     */
    public List getActivatedProducts()
    {
        // Keeps the products whose sku is one of the four activation skus, in getAllProducts
        // order.
        final List activationSkus = getActivationSkus();
        final List acknowledgedProducts = new ArrayList();
        for (Object entry : getAllProducts())
        {
            ProductItem productItem = (ProductItem) entry;
            if (activationSkus.contains(productItem.getSku()))
            {
                acknowledgedProducts.add(productItem);
            }
        }
        return acknowledgedProducts;
    }

    /**
     * @return The last subscriptions list used on last query task. <code>null</code> If nothing available.
     */
    public List getSubscriptions()
    {
        return loadCachedProducts("subs", subscriptions);
    }

    public ManagerBase getBillingClient() {
        BillingManager billingManager = BillingManager.getInstance();
        // When BillingManager.getInstance returns null, this returns null too.
        return billingManager == null ? null : billingManager.getTaskExecutor();
    }

    public final List getActivationSkus()
    {
        // The four activation skus; SkuQueryTask.finishQuery and getActivatedProducts use them to
        // pick the acknowledged products. Arrays.asList gives a fixed-size list.
        return Arrays.asList("activation_subscription_1", "activation_subscription_monthly_2",
                "activation_single_purchase_p1y_1", "activation_single_purchase_p1m_2");
    }

    public final List getDefaultActivationProducts()
    {
        // Five entries: the four activation skus plus activation_subscription_monthly1, which
        // buildActivationInfo treats as monthly through its prefix check.
        ArrayList infoList = new ArrayList();
        infoList.add(buildActivationInfo("activation_subscription_1"));
        infoList.add(buildActivationInfo("activation_subscription_monthly_2"));
        infoList.add(buildActivationInfo("activation_single_purchase_p1y_1"));
        infoList.add(buildActivationInfo("activation_single_purchase_p1m_2"));
        infoList.add(buildActivationInfo("activation_subscription_monthly1"));
        return infoList;
    }

    public boolean hasProducts()
    {
        return !getAllProducts().isEmpty();
    }

    public BillingManager.SkuDetailsQueryTask createInAppSource() {
        // Failures are only printed; the returned task is the one catchError gives back, cast to
        // the query task type.
        return (BillingManager.SkuDetailsQueryTask) BillingManager.getInstance().queryProductDetails("inapp", buildFeatureAccessList()).catchError(
                error -> ((Throwable) error).printStackTrace());
    }

    public final Task2 createFeatureSource(String sku) {
        // Queries details for this one feature only; the decoded result is the first product
        // returned (see firstProduct).
        ProductItem.ProductInfo feature = findFeature(sku);
        BillingManager.SkuDetailsQueryTask task = BillingManager.getInstance().queryProductDetails("inapp", new ArrayList()
        {
            {
                add(feature);
            }
        });
        BackgroundTask source = new BackgroundTask(task);
        return new DecodingPromise(source, (Decoder<ProductItem, List>) list -> firstProduct(list));
    }
}
