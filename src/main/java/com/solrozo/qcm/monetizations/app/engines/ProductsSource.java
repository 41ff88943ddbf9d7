/*
 * Background job, submitted by BillingProductManager after start-up, that returns getAllProducts
 * so the caches get loaded from storage.
 */
package com.solrozo.qcm.monetizations.app.engines;

import java.util.List;

import jobs.ComputeTask;

import async.AsyncTask;

class ProductsSource extends ComputeTask {
    final BillingProductManager owner;

    ProductsSource(BillingProductManager manager) {
        super();
        owner = manager;
    }

    @Override
    protected List doInBackground(AsyncTask.PromiseArgs args) {
        return (List) owner.getAllProducts();
    }
}
