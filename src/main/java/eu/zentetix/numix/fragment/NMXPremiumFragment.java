/*
 * Lets the user buy or restore the single premium in-app product through the activity's IabHelper.
 * On creation it asks for the product's details and, while the fragment is still attached, puts a
 * non-empty price into the buy label. Buy starts the purchase flow. On success it sets the app's
 * premium flag, returns to the main menu, then queries the inventory again to log the price with
 * its currency. Restore queries owned purchases and sets premium when the product is owned. The
 * isRestoring flag keeps a second restore query from starting while one is still pending.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.util.IabHelper;
import eu.zentetix.numix.util.IabResult;
import eu.zentetix.numix.util.Inventory;
import eu.zentetix.numix.util.Purchase;
import eu.zentetix.numix.util.SkuDetails;

import java.util.ArrayList;
import java.util.Currency;

public class NMXPremiumFragment extends NMXAbstractFragment implements View.OnClickListener {

    /**
     * Request code for the premium purchase flow; it must not clash with the activity's other
     * request codes.
     */
    private static final int IAB_PREMIUM_REQ_CODE = 13256;

    /**
     * True from a restore tap until its inventory callback runs, so repeated taps in between start
     * no new query.
     */
    private boolean isRestoring = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__premium, container, false);

        final TextView buyTextView = (TextView) v.findViewById(R.id.tv__premium_menu__buy);
        buyTextView.setOnTouchListener(getNMXActivity().getButtonSoundListener());

        ArrayList<String> skus = new ArrayList<>();
        skus.add("eu.zentetix.numix.premium");

        // Passing true asks for details of the listed product as well. The callback can arrive
        // after the fragment is detached, hence the isAdded check before getString.
        getNMXActivity().getIabHelper().queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (isAdded()) {
                    if (result.isSuccess()) {
                        // The label keeps its layout text unless the details exist and the price
                        // is a non-empty string.
                        if (inv.getSkuDetails("eu.zentetix.numix.premium") != null
                                && inv.getSkuDetails("eu.zentetix.numix.premium").getPrice() != null
                                && !inv.getSkuDetails("eu.zentetix.numix.premium").getPrice().isEmpty()) {

                            inv.getSkuDetails("eu.zentetix.numix.premium").getPrice();

                            buyTextView.setText(getString(R.string.premium_menu__buy_replace,
                                    inv.getSkuDetails("eu.zentetix.numix.premium").getPrice()));
                        }
                    }
                }
            }
        });
        buyTextView.setOnClickListener(this);

        v.findViewById(R.id.tv__premium_menu__restore).setOnClickListener(this);

        v.findViewById(R.id.tv__premium_menu__restore).setOnTouchListener(getNMXActivity().getButtonSoundListener());

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv__premium_menu__buy:
                getNMXActivity().getIabHelper().flagEndAsync();

                NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "click");

                getNMXActivity().getIabHelper().launchPurchaseFlow(getActivity(), "eu.zentetix.numix.premium",
                        IAB_PREMIUM_REQ_CODE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                                if (result.isSuccess()) {
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "success");

                                    // Premium is set before the details query below, so a failed
                                    // price lookup can't undo the purchase.
                                    NMXApp.getInstance().setPremium(true);
                                    getNMXActivity().showMainMenuFragment();

                                    getNMXActivity().getIabHelper().queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                                        @Override
                                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                            try {
                                                if (result.isSuccess()) {
                                                    SkuDetails skuDetails = inv.getSkuDetails("eu.zentetix.numix.premium");
                                                    Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
                                                    // Micros to currency units: for example, 1990000
                                                    // micros / 1000000 = 1.99.
                                                    float price = skuDetails.getPriceAmountMicros() / 1000000f;
                                                    NMXApp.getInstance().getAnalyticsHelper().logPurchase(info.getSku(), price, currency);
                                                }
                                            } catch (Exception e) {
                                                //ignore it
                                            }
                                        }
                                    });
                                } else {
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "failure");
                                }
                            }
                        });
                break;
            case R.id.tv__premium_menu__restore:
                getNMXActivity().getIabHelper().flagEndAsync();

                // While a restore is pending, a tap does nothing past the flagEndAsync call.
                if (!isRestoring) {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "restore_click");
                    isRestoring = true;
                    getNMXActivity().getIabHelper().queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            isRestoring = false;
                            // A failed query and a product that isn't owned both log
                            // restore_failure and leave the premium flag unchanged.
                            if (result.isSuccess() && inv.hasPurchase("eu.zentetix.numix.premium")) {
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "restore_ok");
                                NMXApp.getInstance().setPremium(inv.hasPurchase("eu.zentetix.numix.premium"));
                                getNMXActivity().showMainMenuFragment();
                            } else {
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "premium", "restore_failure");
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__premium;
    }

    /**
     * Back always goes to the main menu and reports the press as handled.
     */
    @Override
    public boolean onBackPressed(boolean abortGameIfInProgress) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }
}
