/*
 * Shows one banner at a time and falls through a per-slot waterfall of ad networks until one
 * loads. At construction, init reads the setup for every slot from MKAdvExtension and creates and
 * initialises one adapter for each banner network code in each slot's order. It also wraps the
 * caller's listener in a private one. Each loadAd variant posts its work to the view's queue,
 * destroys the current adapter and mounts the chosen adapter's view. lastNetworkLoadedId records
 * where the waterfall stands, and the private listener's failure callback moves on to the next
 * network until the list runs out; resetQueue sends the next load back to the top.
 */
package eu.zentetix.mkbaas.adv;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKAdvExtension;
import eu.zentetix.mkbaas.core.MKTrackedBannerHelper;

import java.util.HashMap;

public class MKBannerView extends FrameLayout {
    /**
     * Maps a slot id to a map from network code to its adapter. A slot whose setup or waterfall is
     * null gets no entry.
     */
    private HashMap<String, HashMap<Integer, MKBannerAdapter>> adapterHashMap;
    private HashMap<String, MKAdvSetup> setupHashMap;
    private MKBannerAdapter currentAdapter;
    /**
     * -1 matches no provider code, so getNextAdapter starts at index 0. One value serves every
     * slot, so the network last loaded in one slot decides where another slot's waterfall resumes
     * if that code is in its list.
     */
    private int lastNetworkLoadedId = -1;
    private String currentSlotId = "default";
    private MKBannerListener mkBannerListener;
    private MKBannerListener mkPrivateBannerListener;

    public MKBannerView(Context context) {
        super(context);
        init(context);
    }

    public MKBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MKBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MKBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(final Context context) {
        // Passes events on to the caller's listener. A load failure first tries the next network
        // and reaches the caller only once the waterfall has no adapter left.
        mkPrivateBannerListener = new MKBannerListener() {

            @Override
            public void onAdLoaded() {
                if (mkBannerListener != null)
                    mkBannerListener.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                if (mkBannerListener != null)
                    mkBannerListener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                if (mkBannerListener != null)
                    mkBannerListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad() {
                // This only checks that a next adapter exists; loadAd(currentSlotId) looks it up
                // again inside its posted task.
                if (getNextAdapter(currentSlotId) == null) {
                    if (mkBannerListener != null)
                        mkBannerListener.onAdFailedToLoad();
                } else {
                    loadAd(currentSlotId);
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (mkBannerListener != null)
                    mkBannerListener.onAdLeftApplication();
            }
        };
        adapterHashMap = new HashMap<>();
        setupHashMap = MKAdvExtension.getSetup();
        if (setupHashMap != null) {
            for (String key : setupHashMap.keySet()) {
                MKAdvSetup mkAdvSetup = setupHashMap.get(key);
                HashMap<Integer, MKBannerAdapter> map = new HashMap<>();
                if (mkAdvSetup == null)
                    Log.e("ZenteTix Banner Adv - Error: setup is null");
                else if (mkAdvSetup.getBannerNetworkOrderArrayList() == null)
                    Log.w("ZenteTix Banner Adv - Error: waterfall is empty");

                // A slot with a null setup or waterfall gets no adapter map, so later loads for it
                // find no adapter and end in the failure path.
                if (mkAdvSetup == null || mkAdvSetup.getBannerNetworkOrderArrayList() == null) {
                    if (mkAdvSetup == null && mkBannerListener != null) {
                        Log.e("ZenteTix Banner Adv - Error: setup is null");
                        mkBannerListener.onAdFailedToLoad();
                    }
                } else {
                    for (int advCode : mkAdvSetup.getBannerNetworkOrderArrayList()) {
                        // A code with no banner adapter gets no entry; the waterfall passes over it.
                        if (MKAdvNetworkProvider.getClassFromCode(advCode, MKAdvNetworkProvider.AdvType.BANNER) == null)
                            continue;
                        Log.i("ZenteTix Banner Adv - got network in waterfall: " + MKAdvNetworkProvider.getClassFromCode(advCode, MKAdvNetworkProvider.AdvType.BANNER).getName());
                        try {

                            // Each adapter class needs a public no-argument constructor. If
                            // creation throws, that code gets no entry and getNextAdapter passes
                            // over it.
                            MKBannerAdapter mkAdapter = (MKBannerAdapter) MKAdvNetworkProvider.getClassFromCode(advCode, MKAdvNetworkProvider.AdvType.BANNER).newInstance();
                            map.put(advCode, mkAdapter);


                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    adapterHashMap.put(key, map);
                }
                // An adapter whose init throws is only logged and stays in the map, so it can
                // still be chosen for loading.
                for (MKBannerAdapter mkAdapter : map.values()) {
                    try {
                        mkAdapter.init(context);
                    } catch (Exception e) {
                        Log.e("ZenteTix Banner Adv - Error in " + mkAdapter.getClass().getName() + " initialization " + e.getMessage());
                    }

                }
            }
        }
    }

    public void loadAd(MKAdvNetworkProvider provider) {
        loadAd(provider, "default");
    }

    public void loadAd(final MKAdvNetworkProvider provider, final String slotId) {
        currentSlotId = slotId;
        // Posting runs the swap from the view's message queue, so the old adapter is destroyed and
        // its view removed before the new view is added.
        post(new Runnable() {
            @Override
            public void run() {
                if (currentAdapter != null)
                    currentAdapter.destroy();
                removeAllViews();
                currentAdapter = null;
                // This is null when the provider's code is not in this slot's waterfall or its
                // adapter was not created; the else branch then falls back to the waterfall.
                currentAdapter = getAdapter(provider, slotId);
                if (currentAdapter != null) {
                    try {
                        // Recorded so a failure moves on down the waterfall from this network.
                        lastNetworkLoadedId = currentAdapter.getAdvNetworkProvider().getBaasCode();
                        View view = currentAdapter.getAdView(MKAdvExtension.getSetup().get(slotId), getContext(), new MKTrackedBannerHelper(currentAdapter.getAdvNetworkProvider(), mkPrivateBannerListener));
                        // With a null view, nothing is added and no listener callback fires.
                        if (view != null) {
                            LayoutParams params = new LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            addView(view, params);
                            currentAdapter.loadAd(MKBannerView.this);
                        }
                    } catch (Exception e) {
                        Log.e("ZenteTix Banner Adv - Error in " + currentAdapter.getClass().getName() + " load request " + e.getMessage());
                        // Reporting through the private listener moves the waterfall past the
                        // network recorded above.
                        mkPrivateBannerListener.onAdFailedToLoad();
                    }

                } else
                    loadAd(slotId);
            }
        });
    }

    /** Loads the slot last asked for, "default" at first. */
    public void loadAd() {
        loadAd(currentSlotId);
    }

    /**
     * Picks the network after lastNetworkLoadedId, so calling this again after a success moves to
     * the next network rather than reloading the same one; resetQueue starts again from the top.
     * With waterfall [0,2], the first call loads 0, a failure loads 2, and another failure finds
     * none and reports failure to the caller.
     */
    public void loadAd(final String slotId) {
        currentSlotId = slotId;
        post(new Runnable() {
            @Override
            public void run() {
                if (currentAdapter != null)
                    currentAdapter.destroy();
                removeAllViews();
                currentAdapter = null;
                currentAdapter = getNextAdapter(currentSlotId);
                if (currentAdapter != null) {
                    try {
                        lastNetworkLoadedId = currentAdapter.getAdvNetworkProvider().getBaasCode();
                        View view = currentAdapter.getAdView(MKAdvExtension.getSetup().get(slotId), getContext(), new MKTrackedBannerHelper(currentAdapter.getAdvNetworkProvider(), mkPrivateBannerListener));
                        if (view != null) {
                            LayoutParams params = new LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            addView(view, params);
                            currentAdapter.loadAd(MKBannerView.this);
                        }
                    } catch (Exception e) {
                        Log.e("ZenteTix Banner Adv - Error in " + currentAdapter.getClass().getName() + " load request " + e.getMessage());
                        mkPrivateBannerListener.onAdFailedToLoad();
                    }
                } else if (mkBannerListener != null) {
                    Log.e("ZenteTix Banner Adv - Error: no more adapter to load");
                    mkBannerListener.onAdFailedToLoad();
                }
            }
        });
    }

    /**
     * Makes the next waterfall load start at index 0 of the slot's order.
     */
    public void resetQueue() {
        lastNetworkLoadedId = -1;
    }

    /**
     * Returns the slot's adapter for the provider only when the provider's code appears in that
     * slot's waterfall.
     */
    private MKBannerAdapter getAdapter(MKAdvNetworkProvider provider, String slotId) {
        if (setupHashMap != null && setupHashMap.get(slotId) != null && setupHashMap.get(slotId).getBannerNetworkOrderArrayList() != null) {
            for (int advCode : setupHashMap.get(slotId).getBannerNetworkOrderArrayList()) {
                if (advCode == provider.getBaasCode())
                    return adapterHashMap.get(slotId).get(advCode);
            }
        }
        return null;
    }

    /**
     * Waterfall [0,2] after code 0 gives index 1, so code 2. An unknown last code restarts at 0;
     * codes with no adapter are passed over; past the end it returns null.
     */
    private MKBannerAdapter getNextAdapter(String slotId) {
        MKBannerAdapter adapter = null;
        if (setupHashMap != null && setupHashMap.get(slotId) != null && setupHashMap.get(slotId).getBannerNetworkOrderArrayList() != null) {

            // indexOf takes an Object, so lastNetworkLoadedId is boxed and matched against the
            // stored codes by value.
            int lastIndex = setupHashMap.get(slotId).getBannerNetworkOrderArrayList().indexOf(lastNetworkLoadedId);
            int nextIndex = (lastIndex != -1) ? lastIndex + 1 : 0;
            Log.i("LAST INDEX " + lastIndex + " NEXTINDEX " + nextIndex);
            try {
                // A code with no adapter yields null and the loop tries the next index. The loop
                // ends only when it finds an adapter or an exception is thrown.
                while (adapter == null)
                    adapter = adapterHashMap.get(slotId).get(setupHashMap.get(slotId).getBannerNetworkOrderArrayList().get(nextIndex++));
            } catch (Exception e) {
                // past the end of the waterfall: no adapter left
            }

        }

        return adapter;
    }

    /**
     * Callbacks fired while no listener is set are dropped.
     */
    public void setListener(MKBannerListener listener) {
        mkBannerListener = listener;
    }
}
