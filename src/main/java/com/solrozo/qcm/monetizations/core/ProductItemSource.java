/*
 * Lets an object expose the ProductItem it is backed by.
 */
package com.solrozo.qcm.monetizations.core;

public interface ProductItemSource {
    ProductItem getItem();
}
