// Stand-in for Play billing: what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** A builder. */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        /** Sets the product. */
        public Builder b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Sets the subscription update; the stand-in store keeps no accounts. */
        public Builder c(SubscriptionUpdateParams params) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails);
        }
    }

    public static class SubscriptionUpdateParams {
        /** A builder. */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            /** Sets the old purchase's token. */
            public Builder b(String token) {
                return this;
            }

            public SubscriptionUpdateParams a() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
