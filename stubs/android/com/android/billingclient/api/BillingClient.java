// Stand-in for Play billing: a store on this machine. It connects and, by default, sells nothing,
// holds no purchases and no history, and a purchase flow ends unpaid (user canceled). Only a
// test's own call fills the public store fields below. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import u0.a_2;
import u0.b_2;
import u0.d_2;
import u0.e_2;
import u0.f_2;
import u0.g_2;
import u0.h_2;
import u0.i_2;
import u0.k_2;

public class BillingClient {
    /** Products for sale. */
    public static final List<SkuDetails> catalogue = Collections.synchronizedList(new ArrayList<>());
    /** Purchases owned and not consumed. */
    public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    /** Every purchase made. */
    public static final List<PurchaseHistoryRecord> history = Collections.synchronizedList(new ArrayList<>());
    /** The answer to connecting and to every query. */
    public static volatile int responseCode = BillingResponseCode.OK;
    /** The state of the purchase the next billing flow makes; null ends the flow unpaid. */
    public static volatile Integer nextPurchaseState = null;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final i_2 purchasesListener;

    private BillingClient(i_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** A builder. */
    public static Builder e(Context context) {
        return new Builder();
    }

    public static class Builder {
        private i_2 listener;

        /** Sets the purchases-updated listener. */
        public Builder c(i_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    private BillingResult result() {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "store answered " + responseCode);
    }

    private static <T> List<T> select(List<T> list, Predicate<T> wanted) {
        synchronized (list) {
            return list.stream().filter(wanted).collect(Collectors.toList());
        }
    }

    /** Ends the connection. */
    public void c() {
    }

    /** Starts the connection. */
    public void i(d_2 listener) {
        BillingResult result = result();
        mainHandler.post(() -> listener.d(result));
    }

    /** Queries products of one type. */
    public void h(SkuDetailsParams params, k_2 listener) {
        BillingResult result = result();
        List<SkuDetails> found = select(catalogue, details -> details.e().equals(params.type) && params.skus.contains(details.d()));
        mainHandler.post(() -> listener.a(result, result.b() == BillingResponseCode.OK ? found : null));
    }

    /** Queries owned purchases of one type. */
    public void g(String skuType, h_2 listener) {
        BillingResult result = result();
        List<Purchase> found = select(owned, purchase -> purchase.type.equals(skuType));
        mainHandler.post(() -> listener.a(result, found));
    }

    /** Queries the purchase history of one type. */
    public void f(String skuType, g_2 listener) {
        BillingResult result = result();
        List<PurchaseHistoryRecord> found = select(history, record -> record.type.equals(skuType));
        mainHandler.post(() -> listener.a(result, result.b() == BillingResponseCode.OK ? found : null));
    }

    /** Consumes a purchase: it is owned no more. */
    public void b(e_2 params, f_2 listener) {
        owned.removeIf(purchase -> purchase.g().equals(params.purchaseToken));
        BillingResult result = result();
        mainHandler.post(() -> listener.e(result, params.purchaseToken));
    }

    /** Acknowledges a purchase. */
    public void a(a_2 params, b_2 listener) {
        select(owned, purchase -> purchase.g().equals(params.purchaseToken)).forEach(purchase -> purchase.acknowledged = true);
        BillingResult result = result();
        mainHandler.post(() -> listener.b(result));
    }

    /** Runs the purchase flow for one product. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        if (state == null) {
            mainHandler.post(() -> purchasesListener.a(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        SkuDetails details = params.skuDetails;
        Purchase purchase = new Purchase(details.d(), details.e(), UUID.randomUUID().toString(), state);
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(details.d(), details.e(), purchase.g(), purchase.f()));
        List<Purchase> purchases = Collections.singletonList(purchase);
        mainHandler.post(() -> purchasesListener.a(new BillingResult(BillingResponseCode.OK, ""), purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
