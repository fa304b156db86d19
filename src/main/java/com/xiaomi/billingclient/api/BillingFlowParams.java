/*
 * Immutable carrier of a purchase request, holding a product sku and an account id gathered
 * through the nested Builder. The builder performs no checks, so a value whose setter was never
 * called reaches the constructor as null.
 */
package com.xiaomi.billingclient.api;

public final class BillingFlowParams {
    private final String sku;
    private final String obfuscatedAccountId;

    private BillingFlowParams(String sku, String obfuscatedAccountId) {
        this.sku = sku;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    /** The app's order id; the store keeps it with the purchase. */
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static final class Builder {
        private String sku;
        private String obfuscatedAccountId;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * Each call makes a new params object from the builder's current fields, so the builder
         * can keep being changed afterwards.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(sku, obfuscatedAccountId);
        }
    }
}
