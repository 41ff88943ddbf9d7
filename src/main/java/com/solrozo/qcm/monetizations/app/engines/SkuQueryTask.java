/*
 * Runs one product-details query per sku type, strictly one after another: execute starts the
 * first, each success adds the returned page and starts the next, and after the last type
 * finishQuery sorts the collected products into the owner's lists, persists them and completes
 * with the activation products. A 204 fail cause ends the query early with what was collected;
 * other causes and errors fail the task.
 */
package com.solrozo.qcm.monetizations.app.engines;

import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import async.AsyncTask;

/**
 * Queries the product details of each given sku type in turn, then caches them in the owner.
 */
class SkuQueryTask extends AsyncTask
{
    final String[]        skuTypes;
    final Callable        productsCallable;
    final BillingProductManager owner;
    /**
     * Products gathered across all sku-type queries; skuIndex is the position of the next type to
     * query.
     */
    List collectedProducts = new ArrayList();
    int skuIndex = 0;

    SkuQueryTask(BillingProductManager billingProductManager, String[] types, Callable callable)
    {
        this.owner = billingProductManager;
        this.skuTypes = types;
        this.productsCallable = callable;
    }

    /**
     * Collects the products of one sku type query, then queries the next sku type.
     * @param list the products returned by the query
     */
    private void onPageLoaded(List list)
    {
        // For types {"subs", "inapp"}: the subs page is added and the in-app query starts; after
        // the in-app page the index is past the end and finishQuery runs.
        collectedProducts.addAll(list);
        runNextSku();
    }

    private void onBillingResult(BillingManager.BillingException billingException) {
        // Response code 204 ends the query with the products collected so far
        if (billingException.getResponseCode() != 204)
        {
            notifyFailed(billingException);
        } else
        {
            finishQuery(collectedProducts);
        }
    }

    private void finishQuery(List list)
    {
        List activationSkus = owner.getActivationSkus();
        ArrayList acknowledgedProducts = new ArrayList();

        int i = 0;
        while (i < skuTypes.length)
        {
            // Only the lists of queried types are cleared, so a subs-only query keeps the in-app
            // list.
            if ("subs".equals(skuTypes[i]))
            {
                owner.subscriptions.clear();
            } else if ("inapp".equals(skuTypes[i]))
            {
                owner.inAppProducts.clear();
            }
            i++;
        }

        for (Object item : list)
        {
            ProductItem productItem = (ProductItem) item;
            // Products are sorted by getFeature, not by which query returned them; other values go
            // into neither list but can still be acknowledged.
            if ("subs".equals(productItem.getFeature()))
            {
                owner.subscriptions.add(productItem);
            } else if ("inapp".equals(productItem.getFeature()))
            {
                owner.inAppProducts.add(productItem);
            }
            if (activationSkus.contains(productItem.getSku()))
            {
                acknowledgedProducts.add(productItem);
            }
        }

        // Empty lists are not written, so copies stored by an earlier query survive.
        if (!owner.inAppProducts.isEmpty())
        {
            owner.putAsync("list_products_inapp", owner.inAppProducts);
        }
        if (!owner.subscriptions.isEmpty())
        {
            owner.putAsync("list_products_subs", owner.subscriptions);
        }

        // Completes with the products whose sku is an activation sku.
        complete(acknowledgedProducts);
    }

    @Override
    protected void execute(AsyncTask.PromiseArgs promiseArgs)
    {
        // Null or empty types fail at once, before any query starts.
        if (skuTypes == null || skuTypes.length == 0)
        {
            throw new IllegalArgumentException("The given sku types to query can not be NULL or empty");
        }
        runNextSku();
    }

    BillingManager.SkuDetailsQueryTask querySku(String skuType) throws Exception {
        // The product list comes from the callable at every query, e.g. the default activation
        // products.
        List products = (List) productsCallable.call();
        // Success moves on to the next type, errors fail the task, and a billing fail cause goes
        // to onBillingResult.
        return (BillingManager.SkuDetailsQueryTask) BillingManager.getInstance().queryProductDetails(skuType, products)
                .onSuccess(result -> onPageLoaded((List) result))
                .catchFailure(error -> notifyError((Throwable) error))
                .addFailCauseListener(result -> onBillingResult((BillingManager.BillingException) result));
    }

    void runNextSku()
    {
        if (skuIndex < skuTypes.length)
        {
            try
            {
                querySku(skuTypes[skuIndex]);
                // The index advances only if querySku started without throwing; a throw fails the
                // task and no further type is queried.
                ++skuIndex;
            } catch (Exception exception)
            {
                notifyError(exception);
            }
        } else
        {
            finishQuery(collectedProducts);
        }
    }
}
