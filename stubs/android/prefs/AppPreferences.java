// Stand-in for the analytics events that MainActivity and InAppBillingService report: a purchase
// is written to the Android log, and nothing is sent.
package prefs;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppPreferences {
    private AppPreferences() {
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.i("AppPreferences", "purchase: " + amount + " " + currency.getCurrencyCode());
    }
}
