package eu.zentetix.numix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the owned purchases and the products whose details were asked for.
 */
public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    /** The product's details, or null when they were not queried or the store does not know it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Whether the user owns the product (a verified, unconsumed purchase). */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }
}
