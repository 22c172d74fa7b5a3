// Stand-in for Play billing: a purchase the store holds.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String sku;
    final String type;
    private final String token;
    private final int state;
    private final long time = System.currentTimeMillis();
    volatile boolean acknowledged;

    public Purchase(String sku, String type, String token, int state) {
        this.sku = sku;
        this.type = type;
        this.token = token;
        this.state = state;
    }

    /** The order id. */
    public String a() {
        return "GPA." + token;
    }

    /** The purchase state. */
    public int e() {
        return state;
    }

    /** The purchase time. */
    public long f() {
        return time;
    }

    /** The purchase token. */
    public String g() {
        return token;
    }

    /** The products bought. */
    public List<String> i() {
        return Collections.singletonList(sku);
    }

    /** Whether it is acknowledged. */
    public boolean j() {
        return acknowledged;
    }
}
