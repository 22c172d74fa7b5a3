/*
 * Robolectric tests of in-app billing as the web page sees it through WebAppBridge. Each test
 * seeds the static fake BillingClient (catalogue, owned purchases, history, response code and next
 * purchase state), launches the web app, drives bridge calls and reads the page's answers from the
 * last JavaScript the WebView evaluated. tearDown resets every static field the tests change,
 * because that state outlives a test. launch must come before any bridge call, and the purchase
 * and restore tests fetch the product list first.
 */
package com.calderex.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private WebView webView;
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestHost.resetServer();
        // Prices are in micros: 59990000 is $59.99 and 9990000 is $9.99, the pack price the
        // product-list test expects.
        BillingClient.catalogue.add(new SkuDetails("fc.year", BillingClient.SkuType.SUBS, 59990000, "USD"));
        BillingClient.catalogue.add(new SkuDetails("fc.pack", BillingClient.SkuType.INAPP, 9990000, "USD"));
    }

    @After
    public void tearDown() {
        TestHost.finish();
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        BillingClient.history.clear();
        BillingClient.responseCode = BillingClient.BillingResponseCode.OK;
        BillingClient.nextPurchaseState = null;
    }

    private void launch() {
        webView = TestHost.launchWebApp(new Intent(Intent.ACTION_MAIN));
        bridge = TestHost.bridge(webView);
        // fc.year is declared 12 months long, so its monthly price is 59.99 / 12 = 4.999, shown as
        // $5.00.
        bridge.sendAppLaunched("{\"minimumBuildNumber\":1,\"pricingData\":{\"fc.year\":1,\"fc.pack\":2},"
                + "\"subscriptionLengthData\":{\"fc.year\":12,\"fc.pack\":1}}");
    }

    /** Waits for the page's next call of the function, and returns its first argument, if any. */
    private Object answer(String function) throws Exception {
        String prefix = "window." + function + "(";
        // Polls until the last evaluated script is a call of this function.
        TestHost.waitFor(function, () -> shadowOf(webView).getLastEvaluatedJavascript().startsWith(prefix));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Overwrites the last script, so a later answer for the same function waits for a fresh
        // call instead of matching this one again.
        webView.evaluateJavascript("answered", null);
        // Cuts the prefix and the closing ");": for window.f('x'); JSONTokener reads 'x' as the
        // string x, for window.f(0); it reads the integer 0, and an empty call gives null.
        String arguments = script.substring(prefix.length(), script.length() - 2);
        return arguments.isEmpty() ? null : new JSONTokener(arguments).nextValue();
    }

    private JSONArray productList() throws Exception {
        // fc.unsold has no catalogue entry, so only two products come back.
        bridge.sendGetProductList("[\"fc.year\",\"fc.pack\",\"fc.unsold\"]");
        return new JSONObject((String) answer("onAppHasReceivedProductList")).getJSONArray("productList");
    }

    private static int count(String text) {
        // The text is a regular expression; the limit of -1 keeps trailing empty pieces, so pieces
        // minus one is the exact number of matches even at the end of the log, e.g. "aXbX" split
        // on "X" gives three pieces, count 2.
        return ConsoleLog.getLog().split(text, -1).length - 1;
    }

    @Test
    public void productListCarriesPricesMonthlyPricesAndCurrency() throws Exception {
        launch();
        JSONArray products = productList();

        assertEquals(2, products.length());
        // The list comes back with fc.pack first, not in request order.
        JSONObject pack = products.getJSONObject(0);
        assertEquals("fc.pack", pack.getString("productIdentifier"));
        assertEquals("$9.99", pack.getString("localizedPrice"));
        JSONObject year = products.getJSONObject(1);
        assertEquals("$5.00", year.getString("localizedMonthlyPrice"));
        assertEquals("USD", year.getString("currencyCode"));

        // With a failing response code the page is called with null in place of the list, which
        // the tokener reads as JSONObject.NULL.
        BillingClient.responseCode = BillingClient.BillingResponseCode.ERROR;
        bridge.sendGetProductList("[\"fc.year\"]");
        assertEquals(JSONObject.NULL, answer("onAppHasReceivedProductList"));
    }

    @Test
    public void paidPurchasesAreStoredOnceThenConsumedOrAcknowledged() throws Exception {
        launch();
        productList();

        // With no next purchase state set, the fake purchase ends as Canceled and nothing is
        // stored.
        bridge.sendPurchaseProduct("fc.pack", null);
        assertEquals(InAppBillingService.PurchaseResult.Canceled.ordinal(), answer("onAppPurchasedProduct"));
        assertEquals(0, InAppBillingService.instance.getPurchasesList().length());

        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED;
        bridge.sendPurchaseProduct("fc.pack", "web-1");
        assertEquals(InAppBillingService.PurchaseResult.Success.ordinal(), answer("onAppPurchasedProduct"));
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED;
        bridge.sendPurchaseProduct("fc.year", "web-1");
        answer("onAppPurchasedProduct");
        // Gives the follow-up work of both purchases time to finish before the stored list and the
        // fake's owned purchases are checked.
        TestHost.idleFor(100);

        JSONArray stored = InAppBillingService.instance.getPurchasesList();
        assertEquals(2, stored.length());
        assertEquals("fc.pack", stored.getJSONObject(0).getString("productId"));
        // Of the two successful purchases, just one is still owned by the fake.
        assertEquals(1, BillingClient.owned.size());
        assertTrue(BillingClient.owned.get(0).j());

        // A pending purchase and one for a product without details both leave the stored list at
        // two; the unknown product is only logged.
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PENDING;
        bridge.sendPurchaseProduct("fc.pack", null);
        answer("onAppPurchasedProduct");
        bridge.sendPurchaseProduct("fc.unsold", null);
        assertEquals(2, InAppBillingService.instance.getPurchasesList().length());
        assertTrue(ConsoleLog.getLog().contains("couldn't find skuDetails for productId: fc.unsold"));

        bridge.sendGetPurchasesList();
        assertEquals(2, new JSONObject((String) answer("onAppGetPurchasesList")).getJSONArray("purchasesList").length());
        // Setting an empty list replaces the stored purchases, leaving none.
        bridge.sendSetPurchasesList("{\"purchaseList\":[]}");
        answer("onAppHasSetPurchasesList");
        assertEquals(0, InAppBillingService.instance.getPurchasesList().length());
    }

    @Test
    public void restoreAddsKnownPurchasesAndHistoryOnce() throws Exception {
        // token-owned is both owned and in history, fc.gone is owned but not in the catalogue, and
        // token-old is only in history; restore must store token-owned once, add token-old and
        // leave fc.gone out.
        BillingClient.owned.add(new Purchase("fc.year", BillingClient.SkuType.SUBS, "token-owned", Purchase.PurchaseState.PURCHASED));
        BillingClient.owned.add(new Purchase("fc.gone", BillingClient.SkuType.SUBS, "token-unknown", Purchase.PurchaseState.PURCHASED));
        BillingClient.history.add(new PurchaseHistoryRecord("fc.year", BillingClient.SkuType.SUBS, "token-owned", 1L));
        BillingClient.history.add(new PurchaseHistoryRecord("fc.pack", BillingClient.SkuType.INAPP, "token-old", 2L));
        launch();
        productList();

        bridge.sendRestorePurchases();
        assertEquals("true", answer("onAppRefreshedReceipt"));
        JSONArray stored = InAppBillingService.instance.getPurchasesList();
        assertEquals(2, stored.length());
        assertEquals("token-owned", stored.getJSONObject(0).getString("transactionId"));
        assertEquals("token-old", stored.getJSONObject(1).getString("transactionId"));
    }

    @Test
    public void unavailableBillingReconnectsAndRestartEnsuresTheConnection() {
        BillingClient.responseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        // Counted before launch, so only lines logged by this launch raise the count.
        int unavailable = count("BILLING_UNAVAILABLE");
        launch();
        TestHost.waitFor("billing unavailable", () -> count("BILLING_UNAVAILABLE") > unavailable);

        BillingClient.responseCode = BillingClient.BillingResponseCode.OK;
        int connected = count("onBillingServiceSetupFinished \n");
        // Stopping and restarting the activity must open the billing connection again, giving
        // exactly one more setup-finished line.
        TestHost.controller.pause().stop().restart().resume();
        TestHost.waitFor("connected on restart", () -> count("onBillingServiceSetupFinished \n") == connected + 1);

        InAppBillingService.instance.c();
        TestHost.waitFor("reconnected", () -> count("onBillingServiceSetupFinished \n") == connected + 2);
        // The reconnects must go through the retry path without ever logging a setup error.
        assertTrue(ConsoleLog.getLog().contains("retrying billing service connection"));
        assertFalse(ConsoleLog.getLog().contains("Billing setup error"));
    }
}
