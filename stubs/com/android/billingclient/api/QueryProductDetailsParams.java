// Stand-in for Play Billing's QueryProductDetailsParams: the product ids asked for.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private final List<Product> products;

    QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    boolean asks(String productId) {
        for (Product product : products) {
            if (product.productId.equals(productId)) return true;
        }
        return false;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                // The type is dropped here; the real builder keeps it, and its build() rejects a
                // product without one.
                return this;
            }

            public Product build() {
                return new Product(productId);
            }
        }
    }
}
