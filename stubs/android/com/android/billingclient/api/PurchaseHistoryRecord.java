// Stand-in for Play billing: one entry of the purchase history.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String sku;
    final String type;
    private final String token;
    private final long time;

    public PurchaseHistoryRecord(String sku, String type, String token, long time) {
        this.sku = sku;
        this.type = type;
        this.token = token;
        this.time = time;
    }

    /** The purchase time. */
    public long b() {
        return time;
    }

    /** The purchase token. */
    public String c() {
        return token;
    }

    /** The products bought. */
    public List<String> e() {
        return Collections.singletonList(sku);
    }
}
