/*
 * Connects a web app running in a WebView to native Android services in both directions. The page
 * calls the public @JavascriptInterface methods on the object the constructor registers as
 * "Android". Each request either acts at once (deep links, user data, manifest updates) or hands
 * work to native services and answers later by evaluating a window.on... script. Native events
 * such as keyboard changes, app lifecycle, dynamic-update progress and console lines enter through
 * the package-private on... methods. Most replies are posted through
 * MainActivity.instance.runOnUiThread, because interface calls arrive on a WebView background
 * thread and evaluateJavascript belongs on the UI thread.
 */
package com.calderex.minerva;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppBridge {

	/**
	 * Target of every evaluateJavascript call; set once in the constructor.
	 */
	WebView webView;

	/**
	 * Not set by the constructor, so the owner must assign it before the page calls
	 * sendAppLoadedInitialFiles, or that call throws a NullPointerException.
	 */
	InitialFilesCallback initialFilesCallback;

	interface InitialFilesCallback {
		void onComplete();
	}

	void onKeyboardWillHide() {
		MainActivity.instance.runOnUiThread(this::notifyKeyboardWillHide);
	}

	void onKeyboardWillShow(float keyboardHeight) {
		// Float.toString turns 312f into "312.0", and the script passes it quoted, so the page
		// receives the text '312.0' rather than a number.
		String keyboardHeightString = Float.valueOf(keyboardHeight).toString();
		MainActivity.instance.runOnUiThread(() -> this.notifyKeyboardWillShow(keyboardHeightString));
	}

	void onDynamicUpdateBegin() {
		MainActivity.instance.runOnUiThread(this::notifyDynamicUpdateBegin);
	}

	void onDynamicUpdateComplete() {
		MainActivity.instance.runOnUiThread(this::notifyDynamicUpdateComplete);
	}

	void onDynamicUpdateProgress(Integer progress, Integer max) {
		MainActivity.instance.runOnUiThread(() -> this.notifyDynamicUpdateProgress(progress, max));
	}

	void onAppResume() {
		MainActivity.instance.runOnUiThread(this::notifyAppResume);
	}

	void onAppSuspend() {
		MainActivity.instance.runOnUiThread(this::notifyAppSuspend);
	}

	/**
	 * Forwards a native log line to the page through sendConsoleLog on the UI thread.
	 */
	void onConsoleLog(String message) {
		MainActivity.instance.runOnUiThread(() -> sendConsoleLog(message));
	}

	private void notifyKeyboardWillHide() {
		String js = "window.onAppWillHideKeyboard();";
		webView.evaluateJavascript(js, null);
	}

	private void notifyKeyboardWillShow(String keyboardHeightString) {
		String js = "window.onAppWillShowKeyboard('" + keyboardHeightString + "');";
		webView.evaluateJavascript(js, null);
	}

	private void notifyDynamicUpdateBegin() {
		String js = "window.onDynamicUpdateBegin();";
		webView.evaluateJavascript(js, null);
	}

	private void notifyDynamicUpdateComplete() {
		String js = "window.onDynamicUpdateComplete();";
		webView.evaluateJavascript(js, null);
	}

	private void notifyDynamicUpdateProgress(Integer progress, Integer max) {
		// Both values are concatenated unquoted, so the page gets numbers, e.g.
		// onDynamicUpdateProgress(3, 10); a null Integer becomes the JS literal null.
		String js = "window.onDynamicUpdateProgress(" + progress + ", " + max + ");";
		webView.evaluateJavascript(js, null);
	}

	private void notifyAppResume() {
		String js = "window.onAppNativeResume();";
		webView.evaluateJavascript(js, null);
	}

	private void notifyAppSuspend() {
		String js = "window.onAppNativeSuspend();";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendAppLaunched() {
		// Delegates with null, which skips the version check and pricing parse and goes straight
		// to the launch reply.
		sendAppLaunched(null);
	}

	// launch functionality
	@JavascriptInterface
	public void sendAppLaunched(String pricingDataStr) {
		if (pricingDataStr != null) {
			try {
				JSONObject dataJSON = new JSONObject(pricingDataStr);
				// Compared with the server's minimum: with minimumBuildNumber 360, 354 < 360 shows
				// the dialog and returns before any pricing map is stored and before the launch
				// reply is sent.
				int currentBuildNumber = 354;
				int minimumBuildNumber = dataJSON.getInt("minimumBuildNumber");
				if (currentBuildNumber < minimumBuildNumber) {
					//show force update page
					MainActivity.instance.showUpdateRequiredDialog();
					return;
				}

				JSONObject productIdMapJSON = dataJSON.getJSONObject("pricingData");
				// Fresh maps are built and assigned whole, so earlier entries are replaced, not
				// merged.
				Map<String, Integer> productIdMap = new HashMap<>();
				for (Iterator<String> it = productIdMapJSON.keys(); it.hasNext(); ) {
					String key = it.next();
					productIdMap.put(key, productIdMapJSON.getInt(key));
				}
				// Assigned before subscriptionLengthData is read, so if that part fails to parse
				// the new prices stay in place while skuMonths keeps its earlier value.
				InAppBillingService.instance.productIdMap = productIdMap;

				JSONObject skuMonthsJSON = dataJSON.getJSONObject("subscriptionLengthData");

				Map<String, Integer> skuMonths = new HashMap<>();
				for (Iterator<String> it = skuMonthsJSON.keys(); it.hasNext(); ) {
					String key = it.next();
					skuMonths.put(key, skuMonthsJSON.getInt(key));
				}
				InAppBillingService.instance.skuMonths = skuMonths;
			} catch (JSONException e) {
				// After a parse error, control still falls through to the launch reply below.
				ConsoleLog.log("HostAPI.sendAppLaunched", "JSON parse error");
			}
		}
		// Reached with no payload, after a successful parse and after a parse error; only the
		// update-required path skips it.
		MainActivity.instance.runOnUiThread(this::sendLaunchedResponse);
	}

	private void sendLaunchedResponse() {
		Context context = MainActivity.instance.getWindow().getContext();

		String androidOsVersion = android.os.Build.VERSION.RELEASE;
		int statusBarHeight = AppUtils.getStatusBarHeight(context);
		int navigationBarHeight = AppUtils.getNavigationBarHeight(context);
		String env = EnvironmentService.currentEnvironment.id;
		int buildNumber = 354;

		// Argument order is env, build number, status bar height, navigation bar height, OS
		// version; env and version are quoted strings, the rest are numbers.
		String js = "window.onAppHasLaunchedResponse('" + env + "', " + buildNumber + ", " + statusBarHeight + ", " + navigationBarHeight + ", '" + androidOsVersion + "');";
		webView.evaluateJavascript(js, null);
	}

	// initial file sync functionality
	@JavascriptInterface
	public void sendAppLoadedInitialFiles() {
		// Runs synchronously on the calling bridge thread, so it finishes before the reply is even
		// posted to the UI thread.
		initialFilesCallback.onComplete();
		MainActivity.instance.runOnUiThread(this::sendInitialLoadResponse);
	}

	private void sendInitialLoadResponse() {
		String js = "window.onAppHasCompletedInitialLoadResponse();";
		webView.evaluateJavascript(js, null);
	}

	// restart functionality
	@JavascriptInterface
	public void sendAppRequestsRestart() {
		MainActivity.instance.runOnUiThread(WebAppBridge::restartActivity);
	}

	private static void restartActivity() {
		MainActivity.instance.resetWebApp(false);
	}

	// deep link clear func
	@JavascriptInterface
	public void sendClearUrlParams() {
		// Runs directly on the bridge thread and sends no reply to the page.
		MainActivity.instance.clearDeepLink();
	}

	// console log sync
	@JavascriptInterface
	public void sendGetConsoleLog() {
		MainActivity.instance.runOnUiThread(this::sendConsoleLogResponse);
	}

	private void sendConsoleLogResponse() {
		String logData = ConsoleLog.getLog();
		// NO_WRAP Base64 yields one line made only of letters, digits, +, / and =, so it fits
		// inside the single-quoted JS string; the page must decode Base64 and then UTF-8.
		byte[] bytes = logData.getBytes(StandardCharsets.UTF_8);
		String dataEncoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
		String js = "window.onAppHasReceivedConsoleLog('" + dataEncoded + "');";
		webView.evaluateJavascript(js, null);
	}

	// device string
	@JavascriptInterface
	public void sendGetDeviceString() {
		MainActivity.instance.runOnUiThread(this::sendDeviceStringResponse);
	}

	private void sendDeviceStringResponse() {
		String deviceString = AppUtils.getDeviceInfo();
		String js = "window.onAppGetDeviceString('" + deviceString + "');";
		webView.evaluateJavascript(js, null);
	}

	// dynamic manifest
	@JavascriptInterface
	public void sendGetDynamicManifest() {
		try {
			// The manifest is read from the app files directory under webapp, at the relative path
			// WebAppManifest.DYNAMIC_MANIFEST_PATH.
			String filePath = FileSystemService.instance.getFilesDirPath() + "/webapp" + WebAppManifest.DYNAMIC_MANIFEST_PATH;
			String manifestString = FileUtils.readFileToString(new File(filePath), Charset.defaultCharset());
			// Parsing and re-serialising means only well-formed JSON is sent; a missing file or
			// malformed content lands in the catch and the page receives an empty string instead.
			JSONObject manifestData = new JSONObject(manifestString);
			byte[] bytes = manifestData.toString().getBytes(StandardCharsets.UTF_8);
			String dataEncoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
			MainActivity.instance.runOnUiThread(() -> this.sendDynamicManifestResponse(dataEncoded));
		} catch (Exception e) {
			ConsoleLog.createError("HostAPI.sendGetDynamicManifest", "error loading dynamic manifest: " + e.getLocalizedMessage());
			MainActivity.instance.runOnUiThread(this::sendEmptyDynamicManifestResponse);
		}
	}

	private void sendDynamicManifestResponse(String dataEncoded) {
		String js = "window.onAppGetDynamicManifest('" + dataEncoded + "');";
		webView.evaluateJavascript(js, null);
	}

	private void sendEmptyDynamicManifestResponse() {
		String js = "window.onAppGetDynamicManifest('');";
		webView.evaluateJavascript(js, null);
	}

	// FCM token handling
	@JavascriptInterface
	public void sendGetFcmToken() {
		MainActivity.instance.runOnUiThread(this::fetchFcmToken);
	}

	private void fetchFcmToken() {
		// The reply is evaluated from inside the push-token callback, not posted to the UI thread
		// again.
		AppUtils.fetchPushToken(token -> this.sendFcmTokenResponse(token));
	}

	private void sendFcmTokenResponse(String result) {
		String js = "window.onAppGetFcmToken('" + result + "');";
		webView.evaluateJavascript(js, null);
	}

	// IN APP PURCHASE
	@JavascriptInterface
	public void sendGetProductList(String productIdentifiers) {
		List<String> productIdentifierList = new ArrayList<>();
		// If parsing fails partway, the list keeps the identifiers read so far (empty if the text
		// is not an array), and the product query below still runs with it.
		try {
			JSONArray idsArr = new JSONArray(productIdentifiers);
			for(int i = 0; i < idsArr.length(); i++) {
			    String identifier = idsArr.getString(i);
			    productIdentifierList.add(identifier);
			}
		} catch (JSONException e) {
			ConsoleLog.log("HostAPI.sendGetProductList", "productIdentifiers JSON parse error");
		}
		InAppBillingService.instance.getProductList(productIdentifierList, productList -> this.onProductList(productList));
	}

	private void onProductList(JSONObject json) {
		MainActivity.instance.runOnUiThread(() -> this.sendProductListResponse(json));
	}

	private void sendProductListResponse(JSONObject json) {
		// A null result reaches the page as the JS null, distinct from any product object.
		if (json == null) {
			String js = "window.onAppHasReceivedProductList(null);";
			webView.evaluateJavascript(js, null);
		} else {
			// The page receives the JSON as a string argument and must parse it itself.
			String jsonString = json.toString();
			// quoted as a JS string literal so apostrophes in product texts cannot break the script
			String js = "window.onAppHasReceivedProductList(" + JSONObject.quote(jsonString) + ");";
			webView.evaluateJavascript(js, null);
		}
	}

	@JavascriptInterface
	public void sendGetPurchasesList()
	{
		// Read on the bridge thread; if put fails, json stays {} and that empty object is sent.
		JSONArray purchasesList = InAppBillingService.instance.getPurchasesList();
		JSONObject json = new JSONObject();
		try {
			json.put("purchasesList", purchasesList);
		} catch (JSONException e) {
			ConsoleLog.log("HostAPI.sendGetPurchaseList", "json error: " + e.getLocalizedMessage());	
		}
		String jsonString = json.toString();
		MainActivity.instance.runOnUiThread(() -> this.sendPurchasesListResponse(jsonString));	
	}

	private void sendPurchasesListResponse(String jsonString) {
		// return JSON object back to web app 
		String js = "window.onAppGetPurchasesList(" + JSONObject.quote(jsonString) + ");";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendGetPushNotificationStatus() {
		MainActivity.instance.runOnUiThread(this::sendPushNotificationStatusResponse);
	}

	private void sendPushNotificationStatusResponse() {
		Context context = MainActivity.instance.getWindow().getContext();
		boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
		// Enabled maps to "2" and disabled to "1", sent as a quoted string.
		String isEnabledString = isEnabled ? "2" : "1";
		String js = "window.onAppGetPushNotificationStatus('" + isEnabledString + "');";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendGetUserData() {
		// If nothing is stored, dataEncoded stays empty and the page receives ''.
		String userData = UserDataStore.instance.getString(UserDataStore.PREFS_NAME);
		String dataEncoded = "";
		if(userData != null) {
			byte[] bytes = userData.getBytes(StandardCharsets.UTF_8);
			dataEncoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		// The lambda needs an effectively final copy because dataEncoded is reassigned above.
		String finalDataEncoded = dataEncoded;
		MainActivity.instance.runOnUiThread(() -> this.sendUserDataResponse(finalDataEncoded));
	}

	private void sendUserDataResponse(String result) {
		String js = "window.onAppGetUserData('" + result + "');";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendOpenUrl(String url) {
        MainActivity.instance.runOnUiThread(() -> WebAppBridge.openUrl(url));
    }

    private static void openUrl(String url) {
        ConsoleLog.log("HostAPI.sendOpenUrl", url);
	    // The URL string is parsed without checks and handed to whatever activity handles
	    // ACTION_VIEW for it.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		MainActivity.instance.startActivity(browserIntent);
    }

	@JavascriptInterface
	public void sendPurchaseProduct(String productIdentifier, String webId) {
	    InAppBillingService.instance.purchaseProduct(productIdentifier, webId, (result, jsonData) -> this.onProductPurchased(result, jsonData));
	}

	private void onProductPurchased(InAppBillingService.PurchaseResult result, String jsonData) {
		MainActivity.instance.runOnUiThread(() -> this.sendPurchasedProductResponse(result, jsonData));
	}

	private void sendPurchasedProductResponse(InAppBillingService.PurchaseResult result, String jsonData) {
		// The result crosses as its enum ordinal, so reordering PurchaseResult changes the numbers
		// the page sees; null jsonData becomes the text "null" via String.valueOf before quoting.
		String js = "window.onAppPurchasedProduct(" + result.ordinal() + ", " + JSONObject.quote(String.valueOf(jsonData)) + ");";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendRestorePurchases() {
		InAppBillingService.instance.restorePurchases(() -> this.onReceiptRefreshed());
	}

	private void onReceiptRefreshed() {
		MainActivity.instance.runOnUiThread(() -> this.sendRefreshedReceiptResponse());
	}

	private void sendRefreshedReceiptResponse() {	
		// The restore callback carries no status, so the reply is always the string 'true'.
		String js = "window.onAppRefreshedReceipt('true');";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendSetPurchasesList(String dataString) {
		try {
			JSONObject data = new JSONObject(dataString);
			// Expects the key purchaseList, while sendGetPurchasesList replies under
			// purchasesList.
			JSONArray purchaseList = data.getJSONArray("purchaseList");
			InAppBillingService.instance.setPurchasesList(purchaseList);
		} catch (JSONException e) {
			ConsoleLog.log("HostAPI.sendSetPurchaseList", "JSON parse error");
		}
		// The reply is sent even when parsing failed and nothing was stored.
		MainActivity.instance.runOnUiThread(() -> this.sendSetPurchasesListResponse());
	}

	private void sendSetPurchasesListResponse() {
		String js = "window.onAppHasSetPurchasesList();";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendSetUrlParams(String params) {
		MainActivity.instance.setDeepLinkQuery(params);
	}

	@JavascriptInterface
	public void sendSetUserData(String data) {
	    // Saved on the bridge thread before the reply is posted, so the page hears back only after
	    // the save call returns.
	    UserDataHelper.save(data);
		MainActivity.instance.runOnUiThread(this::sendSetUserDataResponse);
	}

	private void sendSetUserDataResponse() {
		String js = "window.onAppHasSetUserData();";
		webView.evaluateJavascript(js, null);
	}

	@JavascriptInterface
	public void sendUpdateDynamicManifest(String manifestString) {
		try {
			JSONObject manifest = new JSONObject(manifestString);
			//update manifest
			MainActivity.instance.updateDynamicManifest(manifest);
		} catch (JSONException e) {
			ConsoleLog.log("HostAPI.sendUpdateDynamicManifest","JSON parse error");
		}
	}

	@JavascriptInterface
	public void sendVibrate() {
		MainActivity.instance.runOnUiThread(this::vibrate);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
		// With no vibrator service, nothing happens and onVibrateComplete is never called.
		if(vibrator != null) {
			// From API 26 a one-shot effect of 25 ms at amplitude 50 (on the 1–255 scale) is used;
			// older versions get the duration-only call.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(25, 50));
			} else {
				vibrator.vibrate(25);
			}
			// Sent right after the vibration is requested, not when it ends, since vibrate returns
			// without waiting.
			String js = "window.onVibrateComplete();";
			webView.evaluateJavascript(js, null);
		}
	}

	WebAppBridge(WebView delegateWebView) {
		// The page reaches these methods as window.Android.sendXxx; Android applies the interface
		// to pages loaded after this call.
		delegateWebView.addJavascriptInterface(this, "Android");
		webView = delegateWebView;
	}

	// logging

	private void sendConsoleLog(String log) {
		// quoted as a JS string literal so quotes in the message cannot break the script
		String js = "window.onSendConsoleLog(" + JSONObject.quote(log) + ");";
		webView.evaluateJavascript(js, null);
	}
}
