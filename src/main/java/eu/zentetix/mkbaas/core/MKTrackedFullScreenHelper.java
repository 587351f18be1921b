/*
 * Relays full-screen ad callbacks from a network provider to an app listener and records an
 * ADV_FULLSCREEN analytics event for load, open, close, failure and click. Every callback logs,
 * notifies the listener, then builds a new segmentation map and passes it to trackAdvEvent. The
 * map holds the provider's name, the logged-in username when found, and any caller extras. Unlike
 * the banner helper, a successful load is tracked here, and only the opened and loaded callbacks
 * log each key and value of the map.
 */
package eu.zentetix.mkbaas.core;

import android.support.annotation.NonNull;

import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;

import java.util.HashMap;

/**
 * Internal use only! Used to wrap <code>MKFullScreenListener</code> with debugging and analytics info.
 */
public class MKTrackedFullScreenHelper {

    /**
     * Both fields are set once by the constructor and read by every callback.
     */
    private MKFullScreenListener listener;
    private MKAdvNetworkProvider provider;

    public MKTrackedFullScreenHelper(@NonNull MKAdvNetworkProvider provider, @NonNull MKFullScreenListener listener){
        this.listener = listener;
        this.provider = provider;
    }

    /**
     * The listener hears of the close first, so a later failure while building or recording the
     * event does not hide the close from the app.
     */
    public void onAdClosed(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::FULLSCREEN - Closed -" + provider.name());
        listener.onAdClosed();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("close",provider.getAdvProvider().getName());
        // Null when the reflective lookup of the current user fails, in which case user_close is
        // left out.
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_close",username);
        }

        // Extras go in last and overwrite any default key with the same name; for example, extras
        // {close=Y} replace the provider name stored under close.
        if(extraSegmentationInfo != null){
            segmentation.putAll(extraSegmentationInfo);
        }

        trackAdvEvent(segmentation);
    }

    /**
     * Keyed fail and user_fail; the map is not logged.
     */
    public void onAdFailedToLoad(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::FULLSCREEN - FailedToLoad -" + provider.name());
        listener.onAdFailedToLoad();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("fail",provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_fail",username);
        }

        if(extraSegmentationInfo != null) segmentation.putAll(extraSegmentationInfo);

        trackAdvEvent(segmentation);
    }

    /**
     * Keyed click and user_click, for a click that leaves the app.
     */
    public void onAdLeftApplication(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::FULLSCREEN - LeftApplication -" + provider.name());
        listener.onAdLeftApplication();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("click", provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_click", username);
        }

        if(extraSegmentationInfo != null) segmentation.putAll(extraSegmentationInfo);

        trackAdvEvent(segmentation);
    }

    /**
     * Keyed network and user_network, and the finished map is logged key by key.
     */
    public void onAdOpened(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::FULLSCREEN - Opened -" + provider.name());
        listener.onAdOpened();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("network", provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_network", username);
        }

        if(extraSegmentationInfo != null){
            segmentation.putAll(extraSegmentationInfo);
        }

        for(String s : segmentation.keySet()) Log.i("KEY: " + s + " VAL:" + segmentation.get(s));

        trackAdvEvent(segmentation);
    }

    /**
     * Example: provider name X with no logged-in user and null extras records {loaded=X}.
     */
    public void onAdLoaded(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::FULLSCREEN - Loaded -" + provider.name());
        listener.onAdLoaded();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("loaded",provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_loaded",username);
        }

        if(extraSegmentationInfo != null) segmentation.putAll(extraSegmentationInfo);

        for(String s : segmentation.keySet()) Log.i("KEY: " + s + " VAL:" + segmentation.get(s));

        trackAdvEvent(segmentation);
    }

    /**
     * Records with a count of 1 only when the analytics extension reports that it is initialized;
     * otherwise the event is lost without any log.
     */
    private void trackAdvEvent(HashMap<String, String> segmentation){
        if(MKAnalyticsExtension.isInitialized()){
            MKAnalyticsExtension.sharedInstance().getTracker().recordEvent("ADV_FULLSCREEN", segmentation, 1);
        }
    }
}
