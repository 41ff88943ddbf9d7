package com.solrozo.qcm.monetizations.core;

/**
 * Who a store purchase was made for: the app (its name, used to key and encrypt what the store
 * writes for it) and the store account of the buyer.
 */
public class StoreAccount {
    final String appName;
    final String accountId;

    public StoreAccount(String appName, String accountId) {
        this.appName = appName;
        this.accountId = accountId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAccountId() {
        return accountId;
    }
}
