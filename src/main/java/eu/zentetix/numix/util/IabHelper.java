/*
 * Wraps the Play Store billing service for in-app products. startSetup binds the service and
 * publishes it in the shared volatile field only once isBillingSupported answers OK; every later
 * call reads that field and reports BILLING_UNAVAILABLE while it is null. Inventory queries and
 * consumes are queued on the single worker thread, and their results are posted back through
 * mainHandler. A purchase is split across two calls: launchPurchaseFlow records the request code
 * and listener, and the host activity's result must reach handleActivityResult. That method
 * verifies the signature, parses the purchase and calls the listener directly on the calling
 * thread.
 */
package eu.zentetix.numix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app billing over the Play Store billing service (API v3, "inapp" products). Store calls run on
 * one background thread, in order; every listener is called on the main thread. A purchase counts
 * only when its signature verifies against the app's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * The store's OK code, which getResponseCode also returns when a store answer has no
     * RESPONSE_CODE at all.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These local codes, all negative, are for failures the helper detects itself, and IabResult
     * carries them in the same place as the store's own response codes.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_BILLING_UNAVAILABLE = -1007;
    private static final int IABHELPER_ASYNC_IN_PROGRESS = -1008;

    /**
     * Every store call passes version 3 and type "inapp", so subscriptions are never queried,
     * bought or consumed here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, queued tasks run one at a time in submission order, and the daemon
     * flag keeps this thread from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /**
     * The field is written on the worker during setup and on the main thread on disconnect, and
     * read from both, so it is volatile; it is null until setup succeeds.
     */
    private volatile IInAppBillingService service;

    /** Set while a purchase flow waits for its activity result. */
    private boolean asyncInProgress;
    /**
     * handleActivityResult compares this code with the incoming request code, and the listener is
     * kept here until that result arrives.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param ctx       any context of the app
     * @param publicKey the app's base64 X.509 RSA public key, against which purchases are verified
     */
    public IabHelper(Context ctx, String publicKey) {
        // The application context is kept for binding and for getPackageName, so that no activity
        // is held.
        this.context = ctx.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks arrive on the main thread, and isBillingSupported is a blocking
        // binder call, so the check is handed to the worker.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        IabResult result;
                        try {
                            if (connected == null) {
                                result = new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable.");
                            } else {
                                int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                                if (response == BILLING_RESPONSE_RESULT_OK) {
                                    // Publishing only after the check passes means that an
                                    // unsupported device leaves service null, and the other calls
                                    // then fail cleanly.
                                    service = connected;
                                }
                                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                        ? "Setup successful." : "Billing v3 not supported.");
                            }
                        } catch (Exception e) {
                            // Catching Exception covers the RemoteException of the binder call as
                            // well as any runtime failure.
                            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service error: " + e);
                        }
                        deliverSetup(listener, result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls report BILLING_UNAVAILABLE from here on; if the system connects
                // again, onServiceConnected runs the check again and the listener gets a second
                // result.
                service = null;
            }
        };
        // Naming the package makes the bind intent target the Play Store's service only.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound;
        try {
            // Any RuntimeException from binding is treated like a refused bind.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            bound = false;
        }
        // When the bind fails, onServiceConnected never runs, so this posted result is the only
        // one the listener receives.
        if (!bound) {
            deliverSetup(listener, new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Lists the owned purchases and, when querySkuDetails is set, the details of the owned products
     * and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The task queues behind earlier work, but setup publishes service only after an
        // asynchronous connect, so callers should wait for the setup listener first.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Owned purchases come first, because the set of skus for the details query is
                    // built from them.
                    result = queryPurchases(inv);
                    if (result.isSuccess() && querySkuDetails) {
                        // A LinkedHashSet drops duplicates and keeps order; for example, owned {a}
                        // plus moreSkus [a, b] queries {a, b}.
                        Set<String> skus = new LinkedHashSet<>(inv.purchaseMap.keySet());
                        if (moreSkus != null) {
                            skus.addAll(moreSkus);
                        }
                        result = querySkuDetails(inv, skus);
                    }
                } catch (Exception e) {
                    // On an exception, inv may already be partly filled, and the listener still
                    // receives it alongside the error.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                // The listener gets inv only after the worker has stopped writing to it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(finalResult, inv);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the store's buy screen for sku; the host activity must pass its results to
     * {@link #handleActivityResult}, which calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        IabResult failure;
        // Only one purchase flow may wait for its result at a time, and this is checked before
        // whether billing is set up.
        if (asyncInProgress) {
            failure = new IabResult(IABHELPER_ASYNC_IN_PROGRESS, "Another purchase is in progress.");
        } else if (service == null) {
            failure = new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing is not set up.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                int response = getResponseCode(buyIntentBundle);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                    // An OK answer without a BUY_INTENT becomes BAD_RESPONSE, so no success is
                    // ever reported unless a buy screen was started.
                    failure = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                            "Unable to buy item.");
                } else {
                    // The pending state is recorded before the buy screen starts, so the result
                    // can be matched however soon it arrives.
                    asyncInProgress = true;
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (Exception e) {
                // The pending state is cleared in case startIntentSenderForResult threw after the
                // state was set, so a new flow can start.
                flagEndAsync();
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
            }
        }
        final IabResult result = failure;
        // Failures are posted, so the listener runs after launchPurchaseFlow has returned rather
        // than inside it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /**
     * Finishes a purchase flow started with this request code.
     *
     * @return whether the result was the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving when no flow is pending, are left for the
        // activity to handle.
        if (!asyncInProgress || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The state is cleared before the listener runs, so the listener may start another
        // purchase.
        flagEndAsync();

        Purchase purchase = null;
        IabResult result;
        // A missing intent counts as OK here, but the data == null branch below reports it; the
        // code is only consulted when the result is RESULT_OK and data is present.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        // The checks run in this order: cancelled, other result code, no data, store error, then
        // signature. For example, RESULT_OK with RESPONSE_CODE 7 gives IabResult(7, "Problem
        // purchasing item.").
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Purchase data is parsed only after its signature checks out, so unverified data
            // never becomes a Purchase.
            if (!verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Unlike the other listeners, this one is called directly on the caller's thread, not
        // through mainHandler.
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Consumes an owned purchase, so the product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The volatile field is read once into a local, so a disconnect cannot change
                    // it between the null check and the call.
                    IInAppBillingService s = service;
                    if (s == null) {
                        result = new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing is not set up.");
                    } else if (purchase == null || TextUtils.isEmpty(purchase.token)) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase has no token.");
                    } else {
                        int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume." : "Error consuming sku " + purchase.getSku());
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming purchase: " + e);
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gives up a purchase flow that is still waiting for its result, so a new one may start.
     */
    public void flagEndAsync() {
        // The store's buy screen is not closed; a result it sends later gets false back from
        // handleActivityResult.
        asyncInProgress = false;
        purchaseListener = null;
    }

    /**
     * Setup results are always posted, so the listener runs on the main thread even when
     * startSetup failed on the caller's thread.
     */
    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    /** Fills inv with the owned purchases whose signature verifies; runs on the worker. */
    private IabResult queryPurchases(Inventory inv) throws Exception {
        IInAppBillingService s = service;
        if (s == null) {
            return new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        // Paging starts with a null token and continues while the store returns a non-empty
        // continuation token.
        String continuationToken = null;
        do {
            Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The response code is checked before the lists, since a failed answer need not
            // contain them.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            // Purchase data and signatures are paired by index, so lists of different lengths are
            // rejected.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase lists in the store's answer.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails verification is logged and skipped, and the query still
                // succeeds.
                if (verify(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i));
                    // Purchases are keyed by sku, so a later entry for the same sku replaces the
                    // earlier one.
                    inv.purchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification failed; purchase not added.");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Adds the store's details of skus to inv; runs on the worker. */
    private IabResult querySkuDetails(Inventory inv, Set<String> skus) throws Exception {
        // With no skus the store is not called; for example, no owned items and no moreSkus give
        // success with an empty skuMap.
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null) {
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying prices of items).");
        }
        for (String json : detailsList) {
            SkuDetails d = new SkuDetails(json);
            // Details are keyed by sku, just as purchaseMap is.
            inv.skuMap.put(d.sku, d);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** RESPONSE_CODE of a store answer; the store may leave it out when it is OK. */
    private static int getResponseCode(Bundle b) {
        // Bundle.get returns the value whatever its type, which is why a Number of any kind is
        // accepted below.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A missing code counts as OK, while a present value that is not a Number gives
        // BAD_RESPONSE.
        return o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
    }

    /** Whether signature is the SHA1withRSA signature of data under the app's public key. */
    private boolean verify(String data, String signature) {
        // If the data, the signature or the public key is empty, no purchase verifies.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            // Any failure, such as bad base64, an invalid key or a malformed signature, falls into
            // the catch below and yields false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
