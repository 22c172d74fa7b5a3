// Stand-in for Play billing's ConsumeParams: which purchase the store consumes.
package u0;

public class e_2 {
    public final String purchaseToken;

    private e_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** A builder. */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** Sets the purchase token. */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public e_2 a() {
            return new e_2(purchaseToken);
        }
    }
}
