// Stand-in for Play billing's purchases-updated listener.
package u0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface i_2 {
    void a(BillingResult billingResult, List purchases);
}
