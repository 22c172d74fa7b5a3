// Stand-in for Play billing: a product for sale.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final long priceMicros;
    private final String currencyCode;

    public SkuDetails(String sku, String type, long priceMicros, String currencyCode) {
        this.sku = sku;
        this.type = type;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    /** The price, formatted in its currency. */
    public String a() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(priceMicros / 1e6);
    }

    /** The price in millionths of the currency unit. */
    public long b() {
        return priceMicros;
    }

    /** The currency code. */
    public String c() {
        return currencyCode;
    }

    /** The product id. */
    public String d() {
        return sku;
    }

    /** The product type, inapp or subs. */
    public String e() {
        return type;
    }
}
