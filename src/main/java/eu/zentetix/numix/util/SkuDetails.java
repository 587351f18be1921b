package eu.zentetix.numix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one entry of DETAILS_LIST).
 */
public class SkuDetails {
    final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    /** The formatted price, currency sign included. */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /** ISO 4217 code of the price's currency. */
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
