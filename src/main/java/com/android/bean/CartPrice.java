/*
 * Adds no members, only its own serialVersionUID.
 */
package com.android.bean;

/**
 * The sku kept for a cart item: the sku accessors of Price (skuName, skuPrice, skuUnit).
 */
public class CartPrice extends Price {
    private static final long serialVersionUID = 1L;
}
