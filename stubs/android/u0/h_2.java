// Stand-in for Play billing's owned-purchases query listener.
package u0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface h_2 {
    void a(BillingResult billingResult, List purchases);
}
