// Stand-in for Play billing's acknowledge listener.
package u0;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void b(BillingResult billingResult);
}
