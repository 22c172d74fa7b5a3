// Stand-in for Play billing's consume listener.
package u0;

import com.android.billingclient.api.BillingResult;

public interface f_2 {
    void e(BillingResult billingResult, String purchaseToken);
}
