// Stand-in for Play billing's product-details query listener.
package u0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface k_2 {
    void a(BillingResult billingResult, List skuDetails);
}
