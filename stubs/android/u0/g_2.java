// Stand-in for Play billing's purchase-history query listener.
package u0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface g_2 {
    void a(BillingResult billingResult, List records);
}
