// Stand-in for the Play Store billing service (not available here): it knows the game's two
// products with a price, answers unpaid (no purchase listed, no purchase it starts completes) and
// only code among the tests, in this package, can give it owned products.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The store as seen through its bind intent (action {@link #BIND_ACTION}, package
 * {@link #STORE_PACKAGE}). The buy intent it hands out opens the store's purchase screen, which
 * never completes a purchase here: the host answers it as cancelled.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    /** Action of the purchase screen that BUY_INTENT starts; its extra ITEM_ID is the product. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** Products of the store: product id -> {title, price in micros of EUR}. */
    private static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("eu.zentetix.numix.premium", new Object[]{"Premium", 2990000L});
        PRODUCTS.put("eu.zentetix.numix.continue", new Object[]{"Continue", 990000L});
    }

    private final Context context;

    /** Owned products: product id -> purchase token. Empty, so nothing is paid; only tests fill it. */
    final Map<String, String> owned = new LinkedHashMap<>();

    /** Key the store signs purchase data with; none here, so purchases carry an empty signature. */
    PrivateKey signingKey;

    private StoreStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A new store, to register with Robolectric for the bind intent. */
    public static IBinder binder(Context context) {
        return new StoreStandIn(context);
    }

    /** The bind intent the billing helper uses. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                Object[] product = PRODUCTS.get(sku);
                if (product == null) {
                    continue;
                }
                long micros = (Long) product[1];
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", "inapp")
                        .put("title", product[0])
                        .put("description", product[0])
                        .put("price", String.format(Locale.US, "\u20ac%.2f", micros / 1000000.0))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", "EUR")
                        .toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!PRODUCTS.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent purchaseScreen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE)
                    .putExtra("ITEM_ID", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            try {
                for (Map.Entry<String, String> purchase : owned.entrySet()) {
                    String json = new JSONObject()
                            .put("orderId", "order." + purchase.getValue())
                            .put("packageName", packageName)
                            .put("productId", purchase.getKey())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", "")
                            .put("purchaseToken", purchase.getValue())
                            .toString();
                    items.add(purchase.getKey());
                    data.add(json);
                    signatures.add(sign(json));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? OK : ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        if (signingKey == null) {
            return "";
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
