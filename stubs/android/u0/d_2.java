// Stand-in for Play billing's connection listener.
package u0;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    /** The service disconnected. */
    void c();

    /** Setup finished. */
    void d(BillingResult billingResult);
}
