/*
 * Wraps the Play Billing client in one app-wide instance that loads product details, runs
 * purchases and keeps a JSON list of recorded purchases in UserDataStore under PURCHASES_KEY.
 * getProductList chains an INAPP details query into a SUBS query for the same ids, filling
 * skuDetailsMap along the way. Purchases, restores and update callbacks all need that map to
 * resolve a product id. restorePurchases chains four asynchronous steps: current INAPP purchases,
 * current SUBS purchases, INAPP history, then SUBS history, and only the last step runs the
 * caller's Runnable. Every path stores records through addPurchaseJson, which keeps one entry per
 * transactionId, while the setup, disconnect and retry handlers share the setupComplete,
 * connecting and billingUnavailable flags.
 */
package com.calderex.minerva;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import u0.i_2;

public class InAppBillingService implements i_2, u0.d_2, u0.f_2, u0.b_2 {

    /**
     * The single preferences entry that addPurchaseJson, setPurchasesList and getPurchasesList all
     * read or replace.
     */
    static String PURCHASES_KEY = "purchases";

    /**
     * Sent to a PurchaseListener; the purchase update handler in this class reports Success,
     * Canceled and Other.
     */
    enum PurchaseResult {
        Success,
        Canceled,
        StoreUnavailable,
        PurchasingDisabled,
        Other,
    }

    /**
     * Assigned by createInstance; every call replaces the previous object.
     */
    public static InAppBillingService instance;
    /**
     * Becomes true only when the setup handler receives OK, and is cleared by the disconnect
     * handler; ensureConnected and the retry loop both test it.
     */
    private boolean setupComplete = false;
    /**
     * Keeps the retry loop from starting a second attempt while one is outstanding; the
     * constructor, the retry loop and the setup and disconnect handlers are the only code that
     * changes it.
     */
    private boolean connecting;
    /**
     * Set only when setup reports BILLING_UNAVAILABLE and never cleared in this class; the retry
     * loop keeps running only while it is true.
     */
    private boolean billingUnavailable = false;
    /**
     * Replaced by each purchaseProduct call, so the update handler reports to whichever listener
     * was set last, including for updates that call did not start.
     */
    private PurchaseListener purchaseListener = null;
    /**
     * Keyed by the value each details object stores under productIdentifier; purchaseProduct, the
     * restore steps and the update handler skip any id missing here, so getProductList has to have
     * covered those ids first.
     */
    private final Map skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Maps product id to an Integer month count for the monthly price; it is not assigned in this
     * class, yet skuDetailsToJson dereferences it, so it must be filled before any product list
     * result arrives.
     */
    public Map skuMonths = null;
    public Map productIdMap = null;
    /**
     * Builds one product entry by dividing the raw b() price by 1000000 and that result by the
     * month count, then formatting it in the product's currency. For example, 990000 gives 0.99,
     * and 4 months give 0.2475, shown as 0.25 in that currency. A JSONException is logged and the
     * partly filled object is still returned.
     */
    private JSONObject skuDetailsToJson(SkuDetails skuDetails) {
        JSONObject json = new JSONObject();
        String productId = skuDetails.d();
        try {
            json.put("productIdentifier", productId);
            json.put("localizedPrice", skuDetails.a());
            // Floating-point division, so a value like 2990000 becomes 2.99 with no integer
            // truncation.
            double priceDouble = skuDetails.b()/1000000.0;
            Integer months = (Integer)this.skuMonths.get(productId);
            // An id missing from skuMonths is priced as a yearly product, e.g. 12.00 becomes 1.00
            // a month, and an error is logged.
            if (months == null) {
                months = 12;
                ConsoleLog.createError("InAppBillingService.skuDetailsToJson", "unknown productId: " + productId);
            }
            double monthlyPriceDouble = priceDouble / months;
            Currency currency = Currency.getInstance(skuDetails.c());
            NumberFormat format;
            // The format takes grouping and symbol placement from the device's default locale;
            // setCurrency then switches the symbol and decimal digits to the product's currency.
            format = NumberFormat.getCurrencyInstance();
            format.setCurrency(currency);
            String priceString = format.format(monthlyPriceDouble);
            json.put("localizedMonthlyPrice", priceString);

            json.put("currencyCode", skuDetails.c());
        } catch (JSONException e) {
            ConsoleLog.createError("InAppBillingService.skuDetailsToJson", "json exception: " + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Invoked at most once per update batch received by the update handler.
     */
    interface PurchaseListener {
        void onPurchaseResult(PurchaseResult result, String error);
    }

    /**
     * Private, so createInstance is the only way in; Java runs the billingClient field initializer
     * before this body, so the client already exists here even though it is declared below.
     */
    private InAppBillingService() {

        // The flag is set before passing this object to the client, so the retry loop sees an
        // attempt in progress.
        billingClient.c();
        connecting = true;
        billingClient.i(this);
    }

    /**
     * Built from MainActivity.instance with this service passed into the builder, so
     * MainActivity.instance has to be set before createInstance runs.
     */
    final private BillingClient billingClient = BillingClient
            .e(MainActivity.instance)
            .c(this)
            .b()
            .a();


    // called with null argument if there was an error, otherwise is passed a "productList" object with a "productList" array entry.
    interface JsonCallback {
        /**
         * Each getProductList call invokes this at most once; a failed INAPP step returns null
         * without ever issuing the SUBS query.
         */
        void onResult(JSONObject returnJson);
    }

    /**
     * Reschedules itself every 1000 ms on a new Timer until setup completes, the activity is
     * paused or billingUnavailable is false. It passes the service to billingClient.i again only
     * when no attempt is outstanding. Because only the disconnect handler starts it, a paused
     * activity ends the loop until the next disconnect.
     */
    private void startConnectionRetryLoop() {
        if (setupComplete) {
            // nothing to do already connected.
            return;
        }

        if (MainActivity.instance.paused) {
            // don't reconnect while inactive.
            return;
        }

        if (!billingUnavailable) {
            // only retry after billing was reported unavailable.
            return;
        }

        // Between attempts, connecting stays true until a handler clears it, so repeated ticks do
        // not stack up calls.
        if (!connecting) {
            connecting = true;
            ConsoleLog.log("InAppBillingService.startConnectionRetryLoop", "retrying billing service connection");
            billingClient.i(this); // restart service.
        }

        // try again soon.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                startConnectionRetryLoop();
            }
        }, 1000);
    }

    /**
     * Last step of getProductList. A non-OK response sends null even though INAPP entries were
     * already collected. Otherwise the SUBS entries are appended after them, the array is wrapped
     * under productList and handed to the callback. A null list counts as no SUBS products.
     */
    private void onSubsSkuDetailsResponse(String fileName, JsonCallback callback, JSONArray productListArray, BillingResult billingResult, List skuDetailsListSubs) {
        // callback should list both subs and inapp products.
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError(fileName, "SUBS response error #" + responseCode + ": " + debugMessage);
            callback.onResult(null);
            return;
        }

        if (skuDetailsListSubs != null) {
            // add subs products
            Iterator<SkuDetails> subsIt = skuDetailsListSubs.iterator();
            while (subsIt.hasNext()) {
                SkuDetails skuDetails = subsIt.next();
                JSONObject json = skuDetailsToJson(skuDetails);
                productListArray.put(json);
                // Later entries with the same key overwrite earlier ones, so the map always holds
                // the most recently received details.
                skuDetailsMap.put(skuDetails.d(), skuDetails); // record skuDetails for later (purchase)
            }
        }
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("productList", productListArray);
        } catch (JSONException e) {
            ConsoleLog.createError(fileName, "error writing productListArray");
        }
        callback.onResult(returnJson);

        ConsoleLog.log(fileName, "success");
    }

    /**
     * First step of getProductList. On OK it appends INAPP entries to the shared productListArray
     * and records their details. It then queries the same productIds as SUBS, carrying the array
     * forward so the final list holds INAPP entries before SUBS entries.
     */
    private void onInappSkuDetailsResponse(String fileName, JsonCallback callback, JSONArray productListArray, List productIds, BillingResult billingResult, List skuDetailsListInapp) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError(fileName, "INAPP response error #" + responseCode + ": " + debugMessage);
            callback.onResult(null);
            return;
        }

        // add inapp products to productListArray.
        if (skuDetailsListInapp != null) {
            // add inapp products
            Iterator<SkuDetails> inappIt = skuDetailsListInapp.iterator();
            while (inappIt.hasNext()) {
                SkuDetails skuDetails = inappIt.next();
                JSONObject json = skuDetailsToJson(skuDetails);
                productListArray.put(json);
                skuDetailsMap.put(skuDetails.d(), skuDetails); // record skuDetails for later (purchase)
            }
        }

        // The same id list is reused, so each id is looked up under both product types.
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.b(productIds).c(BillingClient.SkuType.SUBS);
        billingClient.h(params.a(), (billingResult1, skuDetailsListSubs) ->
                onSubsSkuDetailsResponse(fileName, callback, productListArray, billingResult1, skuDetailsListSubs)
        );
    }

    /**
     * Second restore step. A non-OK response is only logged, and the list is still walked. A
     * purchase is recorded only when its first product id has details in skuDetailsMap. Afterwards
     * control always moves on to the history steps.
     */
    private void onSubsPurchasesQueried(Runnable callback, BillingResult billingResult, List list) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError("InAppBillingService.restorePurchases", "error on SUBS queryPurchasesAsync #" + responseCode + ": " + debugMessage);
        }

        Iterator<Purchase> it = list.iterator();
        while (it.hasNext()) {
            Purchase purchase = it.next();

            // Only the first product id of each purchase is used, both for the lookup and in the
            // stored record.
            String productId = purchase.i().get(0);
            SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
            if (skuDetails == null) {
                ConsoleLog.log("InAppBillingService.restorePurchases", "skipping unknown sku: " + productId);
                continue;
            }

            JSONObject json = purchaseToJson(purchase);
            if (addPurchaseJson(json)) {
                ConsoleLog.log("InAppBillingService.restorePurchases", "restore added new purchase from local cache: " + productId);
            }
        }

        ConsoleLog.log("InAppBillingService.restorePurchases", "success");
        // Runs whether or not this step succeeded, so the caller's Runnable still depends only on
        // the history steps completing.
        restorePurchasesViaRemoteCall(callback); // load any purchases not in local cache
    }

    /**
     * First restore step. It has the same skip and record rules as the SUBS step and then starts
     * that step through billingClient.g with SUBS.
     */
    private void onInappPurchasesQueried(Runnable callback, BillingResult billingResult, List list) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError("InAppBillingService.restorePurchases", "error on INAPP queryPurchasesAsync #" + responseCode + ": " + debugMessage);
        }

        Iterator<Purchase> it = list.iterator();
        while (it.hasNext()) {
            Purchase purchase = it.next();

            String productId = purchase.i().get(0);
            SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
            if (skuDetails == null) {
                ConsoleLog.log("InAppBillingService.restorePurchases", "skipping unknown sku: " + productId);
                continue;
            }

            JSONObject json = purchaseToJson(purchase);
            if (addPurchaseJson(json)) {
                ConsoleLog.log("InAppBillingService.restorePurchases", "restore added new purchase from local cache: " + productId);
            }
        }

        billingClient.g(BillingClient.SkuType.SUBS, (x, y)->
            onSubsPurchasesQueried(callback, x, y)
        );
    }

    /**
     * Final restore step. It records history entries whose first product id is known, then runs
     * the caller's Runnable exactly once, whatever the response code; a null list just records
     * nothing.
     */
    private void onSubsPurchaseHistoryQueried(String fileName, Runnable callback, BillingResult billingResult, List purchasesList) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError(fileName, "error on SUBS queryPurchaseHistoryAsync #" + responseCode + ": " + debugMessage);
        }

        if (purchasesList != null) {
            Iterator<PurchaseHistoryRecord> it = purchasesList.iterator();
            while (it.hasNext()) {
                PurchaseHistoryRecord purchaseHistoryRecord = it.next();
                String productId = purchaseHistoryRecord.e().get(0);
                SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
                if (skuDetails == null) {
                    ConsoleLog.log(fileName, "skipping unknown sku: " + productId);
                    continue;
                }
                JSONObject json = purchaseHistoryRecordToJson(purchaseHistoryRecord);
                if (addPurchaseJson(json)) {
                    // the purchase token is not logged.
                    ConsoleLog.log(fileName, "added new historical purchase: " + productId);
                }
            }
        }
        // The Runnable runs before the success log and even after a logged error.
        callback.run();
        ConsoleLog.log(fileName, "success");
    }

    /**
     * Third restore step. It records INAPP history entries, then queries SUBS history, passing
     * along the same fileName and Runnable.
     */
    private void onInappPurchaseHistoryQueried(String fileName, Runnable callback, BillingResult billingResult, List purchasesList) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError(fileName, "error on INAPP queryPurchaseHistoryAsync #" + responseCode + ": " + debugMessage);
        }

        if (purchasesList != null) {
            Iterator<PurchaseHistoryRecord> it = purchasesList.iterator();
            while (it.hasNext()) {
                PurchaseHistoryRecord purchaseHistoryRecord = it.next();
                String productId = purchaseHistoryRecord.e().get(0);
                SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
                if (skuDetails == null) {
                    ConsoleLog.log(fileName, "skipping unknown sku: " + productId);
                    continue;
                }
                JSONObject json = purchaseHistoryRecordToJson(purchaseHistoryRecord);
                if (addPurchaseJson(json)) {
                    // the purchase token is not logged.
                    ConsoleLog.log(fileName, "added new historical purchase: " + productId);
                }
            }
        }

        billingClient.f(BillingClient.SkuType.SUBS, (x, y)->
            onSubsPurchaseHistoryQueried(fileName, callback, x, y)
        );
    }

    // returns true if the purchase was not stored yet.
    private boolean addPurchaseJson(JSONObject json) {

        // Reads the whole stored array, compares transactionId with every entry, appends only when
        // none matches and writes the array back even if it is unchanged. For example, with
        // [{transactionId:"A"}] stored, adding "A" returns false, and adding "B" stores both and
        // returns true. An entry without transactionId throws inside the loop, so nothing is
        // written and false is returned.
        JSONArray purchasesArray = UserDataStore.instance.getJsonArray(PURCHASES_KEY);

        boolean alreadyExists = false;
        try {
            for (int i = 0; i < purchasesArray.length(); i++) {
                JSONObject xjson = purchasesArray.getJSONObject(i);
                if (xjson.getString("transactionId").equals(json.getString("transactionId"))) {
                    alreadyExists = true;
                }
            }

            if (!alreadyExists) {
                purchasesArray.put(json);
            }

            // Rewrites the stored string on every call, including duplicates.
            UserDataStore.instance.putJsonArray(PURCHASES_KEY, purchasesArray);
        } catch (JSONException e) {
            ConsoleLog.createError("InAppBillingService.addPurchaseJson", "json exception: " + e.getLocalizedMessage());
            return false;
        }

        return !alreadyExists;
    }

    /**
     * The stored transactionId is g(), the same value passed into the follow-up params in the
     * update handler, so it serves as the dedupe key across the update and restore paths.
     * storeType is the constant 1.
     */
    private JSONObject purchaseToJson(Purchase purchase) {
        // record an app purchase.
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseTimestamp", purchase.f());
            json.put("productId", purchase.i().get(0));
            json.put("transactionId", purchase.g());
            json.put("orderId", purchase.a());
            json.put("storeType", 1);

            // Only the first product id is checked, and the rewrite replaces both the product id
            // and the original timestamp.
            if (purchase.i().get(0).equals("android.test.purchased")) {
                // the static test product is recorded as a one month purchase made now.
                json.put("productId", "fullcode.onemonth");
                json.put("purchaseTimestamp", (new Date()).getTime());
            }
        } catch (JSONException e) {
            ConsoleLog.log("InAppBillingService.purchaseJsonObjectForPurchaseHistoryRecord", "json exception: " + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Produces the same record shape as purchaseToJson but without orderId, so entries first
     * learned from history have no orderId field.
     */
    private JSONObject purchaseHistoryRecordToJson(PurchaseHistoryRecord purchase) {
        // record an app purchase.
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseTimestamp", purchase.b());
            json.put("productId", purchase.e().get(0));
            json.put("transactionId", purchase.c());
            json.put("storeType", 1);

            if (purchase.e().get(0).equals("android.test.purchased")) {
                // the static test product is recorded as a one month purchase made now.
                json.put("productId", "fullcode.onemonth");
                json.put("purchaseTimestamp", (new Date()).getTime());
            }
        } catch (JSONException e) {
            ConsoleLog.log("InAppBillingService.purchaseJsonObjectForPurchaseHistoryRecord", "json exception: " + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Starts the four-step restore chain; the Runnable runs once, from
     * onSubsPurchaseHistoryQueried. It does not check setupComplete first.
     */
    public void restorePurchases(Runnable callback) {
        ConsoleLog.log("InAppBillingService.restorePurchases", "begin");
        billingClient.g(BillingClient.SkuType.INAPP, (x, y)->
            onInappPurchasesQueried(callback, x, y)
        );
    }

    /**
     * Package-private entry that runs only the two history steps, skipping the current-purchase
     * queries.
     */
    void restorePurchasesViaRemoteCall(Runnable callback) {
        ConsoleLog.log("InAppBillingService.restorePurchasesViaRemoteCall", "begin");

        billingClient.f(BillingClient.SkuType.INAPP, (x, y) ->
            onInappPurchaseHistoryQueried("InAppBillingService.restorePurchasesViaRemoteCall", callback, x, y)
        );
    }

    /**
     * Replaces the stored list as given, with no dedupe; later addPurchaseJson calls compare
     * against this new array.
     */
    public void setPurchasesList(JSONArray purchasesArray) {
        // replace the stored purchases list.
        UserDataStore.instance.putJsonArray(PURCHASES_KEY, purchasesArray);
        ConsoleLog.log("InAppBillingService.setPurchasesList", "with " + purchasesArray.length() + " entries.");
    }

    // purchases updated: called after purchaseProduct and for deferred purchases.
    @Override
    public void a(BillingResult billingResult, List list) {
        // On OK with a non-null list, each purchase with known details is recorded unless it is an
        // inapp product not yet PURCHASED. Newly stored INAPP purchases get consumeParams passed
        // to billingClient.b. Newly stored SUBS purchases get ackPurchase passed to
        // billingClient.a unless j() is true. The listener then hears Success once for the batch.
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        SkuDetails latestSkuDetails = null;

        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {

            Iterator<Purchase> it = list.iterator();
            while (it.hasNext()) {
                Purchase purchase = it.next();
                String productId = purchase.i().get(0);
                SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
                if (skuDetails == null) {
                    ConsoleLog.createError("InAppBillingService.onPurchasesUpdated", "no details found for: " + productId);
                    continue;
                }
                String productType = skuDetails.e();

                // Skipped pending items are neither stored nor counted in latestSkuDetails.
                if (productType.equals("inapp") && purchase.e() != Purchase.PurchaseState.PURCHASED) {
                    // purchase is still pending.
                    ConsoleLog.log("InAppBillingService.onPurchasesUpdated", "pending purchase found for: " + productId);
                    continue;
                } else {
                    ConsoleLog.log("InAppBillingService.onPurchasesUpdated", "purchased: " + productId);
                }

                // record the purchase.
                JSONObject json = purchaseToJson(purchase);
                // A purchase whose transactionId is already stored gets no follow-up call from
                // this handler.
                if (addPurchaseJson(json)) {
                    if (productType.equals(BillingClient.SkuType.INAPP)) {
                        u0.e_2 consumeParams =
                                u0.e_2.b()
                                        .b(purchase.g())
                                        .a();
                        billingClient.b(consumeParams, this);
                    } else if (productType.equals(BillingClient.SkuType.SUBS)) {
                        u0.a_2 ackPurchase = u0.a_2.b().b(purchase.g()).a();
                        if (!purchase.j()) {
                            billingClient.a(ackPurchase, this);
                        }
                    }
                }

                // With several recorded purchases in one batch, only the last one's price is
                // logged.
                latestSkuDetails = skuDetails;
            }
            if (purchaseListener != null) {
                // Success is sent even when every purchase in the batch was pending or unknown.
                purchaseListener.onPurchaseResult(PurchaseResult.Success, "");
            }
            if (latestSkuDetails != null) {
                // report the purchase price.
                Currency currency = Currency.getInstance(latestSkuDetails.c());
                // Same scaling as skuDetailsToJson: a raw 4990000 logs about 4.99 in the product's
                // currency.
                BigDecimal priceAsBigDecimal = new BigDecimal((double)latestSkuDetails.b() / 1e6);
                MainActivity.instance.preferences.logPurchase(priceAsBigDecimal, currency);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            ConsoleLog.log("InAppBillingService.onPurchasesUpdated", "user canceled");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(PurchaseResult.Canceled, "");
            }
        } else {
            ConsoleLog.log("InAppBillingService.onPurchasesUpdated", "error code " + responseCode + ": " + debugMessage);
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(PurchaseResult.Other, "error code " + responseCode + ": " + debugMessage);
            }
        }
    }

    // acknowledge purchase response.
    @Override
    public void b(BillingResult billingResult) {
        // Only logs failures; the purchase record was already stored before this response arrives,
        // and a failure does not remove it.
        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError("InAppBillingService.onAcknowledgePurchaseResponse", "error code " + billingResult.b() + ": " + billingResult.a());
        }
    }

    // billing service disconnected.
    @Override
    public void c() {
        // Clears both flags so the retry loop may issue a new attempt; that loop goes on only if
        // billingUnavailable was set earlier.
        ConsoleLog.log("InAppBillingService.onBillingServiceDisconnected", "");
        connecting = false;
        setupComplete = false;
        startConnectionRetryLoop();
    }

    // billing service setup finished.
    @Override
    public void d(BillingResult billingResult) {
        // OK sets setupComplete. SERVICE_DISCONNECTED and BILLING_UNAVAILABLE return before
        // connecting is cleared, so it stays true until the disconnect handler resets it. Any
        // other code is logged, sent to the server and leaves setupComplete unchanged.
        int responseCode = billingResult.b();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                ConsoleLog.log("InAppBillingService.onBillingServiceSetupFinished", "SERVICE_DISCONNECTED");
                return;
            }
            if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                billingUnavailable = true;
                ConsoleLog.log("InAppBillingService.onBillingServiceSetupFinished", "BILLING_UNAVAILABLE");
                return;
            }

            ConsoleLog.createError("InAppBillingService.onBillingServiceSetupFinished", "error: " + responseCode);
            ConsoleLog.sendConsoleLogToServer("Billing setup error " + responseCode + ": " + billingResult.a(), "");
        } else {
            ConsoleLog.log("InAppBillingService.onBillingServiceSetupFinished", "");
            setupComplete = true;
        }
        // Reached for OK and for error codes other than the two early returns.
        connecting = false;
    }

    // consume response.
    @Override
    public void e(BillingResult consumeResult, String consumePurchaseToken) {
        // Only logs failures; like the acknowledge path, the stored record is untouched.
        if (consumeResult.b() != BillingClient.BillingResponseCode.OK) {
            ConsoleLog.createError("InAppBillingService.onConsumeResponse", "error code " + consumeResult.b() + ": " + consumeResult.a());
        }
    }

    /**
     * Each call gets its own productListArray, so overlapping calls do not mix entries. Results
     * arrive asynchronously through onInappSkuDetailsResponse and onSubsSkuDetailsResponse.
     * Nothing here checks setupComplete.
     */
    public void getProductList(List productIds, JsonCallback callback) {

        // callback receives a JSON object with a "productList" array composed of json products looking like:
        // {"productIdentifier":"fc_sd4k_6","localizedPrice":"CA$0.99","currencyCode":"CAD","localizedMonthlyPrice":"CA$0.25"}

        JSONArray productListArray = new JSONArray();

        ConsoleLog.log("InAppBillingService.getProductList", "begin");

        // query both inapp and subs products.
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.b(productIds).c(BillingClient.SkuType.INAPP);
        billingClient.h(params.a(), (x, y) ->
                onInappSkuDetailsResponse("InAppBillingService.getProductList", callback, productListArray, productIds, x, y)
        );
    }

    /**
     * UserDataStore parses a new array on each call, so changes to the returned array persist only
     * through setPurchasesList.
     */
    public JSONArray getPurchasesList() {
        return UserDataStore.instance.getJsonArray(PURCHASES_KEY);
    }

    /**
     * Unlike the retry loop, this neither checks nor sets connecting.
     */
    public void ensureConnected() {
        if (!setupComplete) {
            billingClient.i(this);
        }
    }

    /**
     * Needs details loaded by getProductList; an unknown id only logs and returns, and the
     * listener is never called. The listener is stored before the flow launches, so its result
     * comes through the update handler.
     */
    public void purchaseProduct(String productId, String userAccountIdentifier, PurchaseListener listener) {

        // the listener is called when the purchase has been processed.

        SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);
        if (skuDetails == null) {
            ConsoleLog.log("InAppBillingService.purchaseProduct", "couldn't find skuDetails for productId: " + productId);
            return;
        }

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.a().b(skuDetails);

        if (userAccountIdentifier != null) {
            // When given, the identifier is wrapped in SubscriptionUpdateParams and attached to
            // the flow params.
            billingFlowParamsBuilder.c(BillingFlowParams.SubscriptionUpdateParams.a().b(userAccountIdentifier).a());
        }

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.a();
        purchaseListener = listener;
        billingClient.d(MainActivity.instance, billingFlowParams);
    }

    /**
     * Each call builds a new service, and with it a new client and map.
     */
    static void createInstance() {
        instance = new InAppBillingService();
    }
}
