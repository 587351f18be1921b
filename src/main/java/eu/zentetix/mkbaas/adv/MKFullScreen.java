/*
 * Runs a per-slot waterfall of fullscreen ad network adapters. The constructor reads the slot
 * setups from MKAdvExtension.getSetup(), builds one adapter per network code in each slot's
 * fullscreen order, and initialises each one. Each loadAd call picks an adapter, either a named
 * provider or the next one in order, destroys the previous adapter and starts a load with a helper
 * that wraps privateListener. privateListener passes events on to the caller's listener; on a
 * failure it uses lastNetworkLoadedId to move to the next network until one loads or the order
 * runs out. showAd and isLoaded act on currentAdapter, so they depend on an earlier loadAd.
 */
package eu.zentetix.mkbaas.adv;

import android.content.Context;

import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKAdvExtension;
import eu.zentetix.mkbaas.core.MKTrackedFullScreenHelper;

import java.util.HashMap;

/**
 * Fullscreen banner holder class.
 *
 */
public class MKFullScreen {

    /**
     * Passed to every adapter's init and loadAd calls.
     */
    private Context context;

    /**
     * privateListener is the listener handed to adapters through MKTrackedFullScreenHelper. It
     * forwards each event to mkFullScreenListener when one is set, and it runs the waterfall on
     * failures.
     */
    private MKFullScreenListener mkFullScreenListener,privateListener;

    /**
     * Holds the network code of the last adapter asked to load. A value of -1 makes getNextAdapter
     * start at the first entry, unless -1 itself appears in the slot's order.
     */
    private int lastNetworkLoadedId = -1 ;

    /**
     * Maps a slot id to a map from network code to the adapter built for that code. It is filled
     * only in the constructor.
     */
    private HashMap<String, HashMap<Integer, MKFullScreenAdapter>> adapterHashMap;

    private MKFullScreenAdapter currentAdapter;

    /**
     * The failure callback reuses this value, so a retry stays on the slot that failed.
     */
    private String currentSlotId = "default";

    /**
     * The slot network orders used by getAdapter and getNextAdapter come from this map, which is
     * read once at construction.
     */
    private HashMap<String, MKAdvSetup> setupHashMap;

    public MKFullScreen(Context context) {
        this.context = context;

        privateListener = new MKFullScreenListener() {
            @Override
            public void onAdOpened() {
                Log.i("PRIVATE LISTENER _ onAdOpened");
                if (mkFullScreenListener!=null) mkFullScreenListener.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                Log.i("PRIVATE LISTENER _ onAdLoaded");
                // The waterfall is done, so the next load starts again from its head.
                lastNetworkLoadedId = -1;
                if (mkFullScreenListener!=null) mkFullScreenListener.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                Log.i("PRIVATE LISTENER _ onAdClosed");
                if (mkFullScreenListener!=null) mkFullScreenListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad() {
                Log.i("PRIVATE LISTENER _ onFailed");
                // This call only checks whether another adapter exists. loadAd calls
                // getNextAdapter again and gets the same adapter, because lastNetworkLoadedId has
                // not changed in between.
                if (getNextAdapter(currentSlotId)==null){
                    Log.i("PRIVATE LISTENER _ onFailed next null");
                    lastNetworkLoadedId = -1;
                    if (mkFullScreenListener!=null) mkFullScreenListener.onAdFailedToLoad();
                }
                else{
                    Log.i("PRIVATE LISTENER _ onFailed next not null");
                    loadAd(currentSlotId);
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("PRIVATE LISTENER _ onAdLeft");
                if (mkFullScreenListener!=null) mkFullScreenListener.onAdLeftApplication();
            }
        };

        adapterHashMap = new HashMap<>();

        // The order lists come from this map, which is kept from construction. Each load instead
        // passes the setup that MKAdvExtension.getSetup() returns at the time of the call.
        setupHashMap = MKAdvExtension.getSetup();
        
        if (setupHashMap!=null){ 
            for(String slotId : setupHashMap.keySet()) {
            
                MKAdvSetup setup = setupHashMap.get(slotId);
            
                HashMap<Integer,MKFullScreenAdapter> slotMap = new HashMap<>();
    
            if (setup == null){
                Log.e("ZenteTix Fullscreen Adv - Error: setup is null");
            }
            else if (setup.getFullscreenNetworkOrderArrayList()==null)  {
                Log.w("ZenteTix Fullscreen Adv - Error: waterfall is empty");
            }
            // Entries with no fullscreen adapter, or whose class cannot be instantiated, are left
            // out of slotMap, and getNextAdapter passes over them.
            if (setup != null && setup.getFullscreenNetworkOrderArrayList()!=null) {
                for (int i : setup.getFullscreenNetworkOrderArrayList()) {
                    // A code with no fullscreen class is skipped. For example, order [3,9] where 9
                    // maps to no class gives a slotMap that holds only 3.
                    if (MKAdvNetworkProvider.getClassFromCode(i, MKAdvNetworkProvider.AdvType.FULLSCREEN) == null)
                        continue;
                    Log.i("ZenteTix Fullscreen Adv - got network in waterfall: " + MKAdvNetworkProvider.getClassFromCode(i, MKAdvNetworkProvider.AdvType.FULLSCREEN).getName());
                    try {
                        // newInstance needs an accessible no-argument constructor. If it fails,
                        // the stack trace is printed and the code is left out of slotMap.
                        slotMap.put(i, (MKFullScreenAdapter) MKAdvNetworkProvider.getClassFromCode(i, MKAdvNetworkProvider.AdvType.FULLSCREEN).newInstance());
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                // A slot is stored only when its order list exists. Slots without an order list
                // get no entry here.
                adapterHashMap.put(slotId,slotMap);
            }
            else if (setup == null && mkFullScreenListener!=null){
                Log.e("ZenteTix Fullscreen Adv - Error: setup is null");
                mkFullScreenListener.onAdFailedToLoad();
            }
            // Each built adapter is initialised once. An exception is logged so that one network
            // does not stop the others, and the adapter that threw stays in slotMap and can still
            // be chosen.
            for (MKFullScreenAdapter adapter : slotMap.values()) {
                try {
                    adapter.init(context);
                } catch (Exception e) {
                    Log.e("ZenteTix Fullscreen Adv - Error in " + adapter.getClass().getName() + " initialization " + e.getMessage());
                }
            }
        }
    }
    }

    /**
     * The listener can be set at any time. Every forwarding call checks it for null, so events
     * that arrive before it is set are not passed on.
     */
    public void setListener(MKFullScreenListener listener) {
        mkFullScreenListener = listener;
    }
    
    /**
     * Reads the adapter chosen by the latest loadAd call.
     */
    public MKAdvNetworkProvider getCurrentAdvNetworkProvider() {
        return currentAdapter.getAdvNetworkProvider();
    }
    
    public void loadAd(final MKAdvNetworkProvider provider) {
        loadAd(provider,"default");
    }
    
    /**
     * Tries one named network first. If the slot yields no adapter for it, the slot's waterfall
     * runs from lastNetworkLoadedId instead.
     */
    public void loadAd(final MKAdvNetworkProvider provider, String slotId){
        
        currentSlotId = slotId;
        
        // Only one adapter is live at a time, so the previous adapter is destroyed before it is
        // replaced.
        if (currentAdapter != null) {
            currentAdapter.destroy();
        }
        currentAdapter = getAdapter(provider,slotId);
        if (currentAdapter != null) {
            Log.i("NET NOT NULL");
            // Recorded so a failure moves on down the waterfall from this network.
            lastNetworkLoadedId = currentAdapter.getAdvNetworkProvider().getBaasCode();
            try {
                currentAdapter.loadAd(context, MKAdvExtension.getSetup().get(slotId) ,new MKTrackedFullScreenHelper(currentAdapter.getAdvNetworkProvider(),privateListener));
            } catch (Exception e) {
                Log.e("ZenteTix FullScreen Adv - Error in " + currentAdapter.getClass().getName() + " load request " + e.getMessage());
                // A load request that throws is treated like a reported failure, so the waterfall
                // moves on to the network after this one.
                privateListener.onAdFailedToLoad();
            }
        } else {
            Log.i("NET NULL");
            loadAd(slotId);
        }
    }

    /**
     * Load fullscreen from waterfall
     */
    public void loadAd() {
        loadAd("default");
    }
    
    /**
     * Load fullscreen from waterfall
     */
    public void loadAd(String slotId) {
        // lastNetworkLoadedId is kept while the waterfall runs, so each failure continues after the
        // last network tried; once a network loads or none is left, the next call starts at the head.
        currentSlotId = slotId;
        Log.i("ZenteTix FullScreen Adv - New load FullScreen request SLOT: " + slotId);
        if (currentAdapter != null) {
            currentAdapter.destroy();
        }
        // For example, with order [3,5] and a last id of -1, adapter 3 is picked. If 3 fails, the
        // failure callback calls this method again and adapter 5 is picked.
        currentAdapter = getNextAdapter(slotId);
        if (currentAdapter != null) {
            Log.i("LOAD AD");
            lastNetworkLoadedId = currentAdapter.getAdvNetworkProvider().getBaasCode();
            try {
                Log.i("LOAD AD " + currentAdapter.getAdvNetworkProvider().getAdvProvider().getName());
                currentAdapter.loadAd(context, MKAdvExtension.getSetup().get(slotId),new MKTrackedFullScreenHelper(currentAdapter.getAdvNetworkProvider(),privateListener));
            } catch (Exception e) {
                Log.e("ZenteTix FullScreen Adv - Error in " + currentAdapter.getClass().getName() + " load request " + e.getMessage());
                privateListener.onAdFailedToLoad();
            }

        } else {
            Log.i("ERROR LOAD AD");
            // When the order is used up, the caller hears of it only if a listener is set.
            if (mkFullScreenListener!=null) {
                Log.e("ZenteTix FullScreen Adv - Error: no more adapter to load");
                mkFullScreenListener.onAdFailedToLoad();
            }
        }
    }
    
    /**
     * Show fullscreen advertisement
     */
    public void showAd(){
        // Does nothing before a load. Errors thrown by showAd are logged and not rethrown.
        if (currentAdapter != null) {
            try {
                currentAdapter.showAd();
            } catch (Exception e) {
                Log.e("ZenteTix FullScreen Adv - Error in " + currentAdapter.getClass().getName()+ " show request " + e.getMessage());
            }
        }
    }

    /**
     * Return if an advertising is loaded or not
     *
     * @return true if an advertising is loaded, false if not
     */
    public boolean isLoaded(){
        // Returns false while no adapter has been chosen.
        return currentAdapter != null ? currentAdapter.isLoaded() : false;
    }

    /**
     * Always returns true; nothing is checked.
     */
    public boolean isValid(){

        return true;

    }
    
    /**
     * Returns the slot's adapter for the provider's code only when that code is in the slot's
     * order. The result can still be null if no adapter was built for that code.
     */
    private MKFullScreenAdapter getAdapter(MKAdvNetworkProvider provider, String slotId) {
        if (setupHashMap==null || setupHashMap.get(slotId)==null || setupHashMap.get(slotId).getFullscreenNetworkOrderArrayList()==null) {
            return null;
        }
        for (int i : setupHashMap.get(slotId).getFullscreenNetworkOrderArrayList()){
            if (i==provider.getBaasCode()){
                return adapterHashMap.get(slotId).get(i);
            }
        }
        return null;
    }

    /**
     * Returns the entry after lastNetworkLoadedId, or the first entry if that id is not in this
     * slot's order, passing over entries with no adapter. For example, with order [3,5] and a last
     * id of 5, index 2 is out of range, the exception is caught, and the result is null.
     */
    private MKFullScreenAdapter getNextAdapter(String slotId) {
        MKFullScreenAdapter adapter = null;
        if (setupHashMap==null || setupHashMap.get(slotId)==null || setupHashMap.get(slotId).getFullscreenNetworkOrderArrayList()==null) {
            return adapter;
        }
        // The int is boxed for indexOf, so entries are matched by value.
        int index = setupHashMap.get(slotId).getFullscreenNetworkOrderArrayList().indexOf(lastNetworkLoadedId);
        if (index==-1){
            index = 0;
        }
        else {
            index++;
        }
        try {
            // Entries with no adapter give null, and the loop moves on. For example, with order
            // [3,7,5], no adapter for 7 and a last id of 3, the search starts at index 1, passes 7
            // and returns the adapter for 5. Running past the end throws and is caught as null; a
            // slot missing from adapterHashMap is also caught as null.
            while (adapter == null)
                adapter = adapterHashMap.get(slotId).get(setupHashMap.get(slotId).getFullscreenNetworkOrderArrayList().get(index++));
        }
        catch (Exception e){
            adapter = null;
        }
        return adapter;
    }
}
