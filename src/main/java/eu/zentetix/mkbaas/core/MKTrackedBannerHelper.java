/*
 * Relays banner ad callbacks from a network provider to an app listener, logging each one. For
 * close, failure, click and open it also records an ADV_BANNER analytics event. Each of these
 * tracked callbacks first notifies the listener, then builds a fresh segmentation map from the
 * provider's name, the logged-in username when one is found, and any caller extras, and hands the
 * map to trackAdvEvent. A load is forwarded to the listener but records no event.
 */
package eu.zentetix.mkbaas.core;

import android.support.annotation.NonNull;

import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKBannerListener;

import java.util.HashMap;

/**
 * Internal use only! Used to wrap <code>MKBannerListener</code> with debugging and analytics info.
 */
public class MKTrackedBannerHelper {

    /**
     * Both fields are set once by the constructor and read by every callback.
     */
    private MKBannerListener listener;
    private MKAdvNetworkProvider provider;

    public MKTrackedBannerHelper(@NonNull MKAdvNetworkProvider provider, @NonNull MKBannerListener listener){
        this.listener = listener;
        this.provider = provider;
    }

    /**
     * The listener is notified before the map is built, so it still hears about the close if
     * building or recording the event throws later.
     */
    public void onAdClosed(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::BANNER - Closed -" + provider.name());
        listener.onAdClosed();

        // Example: provider name X, user ann and extras {placement=home} give {close=X,
        // user_close=ann, placement=home}.
        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("close",provider.getAdvProvider().getName());
        // Null whenever the reflective account lookup fails in any way, so a missing or empty name
        // simply leaves out user_close.
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_close",username);
        }

        // Extras are merged last, so an extra key equal to a default one, such as close, replaces
        // its value.
        if(extraSegmentationInfo != null){
            segmentation.putAll(extraSegmentationInfo);
        }

        for(String s : segmentation.keySet()) Log.i("KEY: " + s + " VAL:" + segmentation.get(s));

        trackAdvEvent(segmentation);
    }

    /**
     * Same flow as onAdClosed, keyed fail and user_fail.
     */
    public void onAdFailedToLoad(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::BANNER - FailedToLoad -" + provider.name());
        listener.onAdFailedToLoad();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("fail",provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_fail",username);
        }

        if(extraSegmentationInfo != null) segmentation.putAll(extraSegmentationInfo);

        for(String s : segmentation.keySet()) Log.i("KEY: " + s + " VAL:" + segmentation.get(s));

        trackAdvEvent(segmentation);
    }

    /**
     * Records a click that takes the user out of the app, keyed click and user_click.
     */
    public void onAdLeftApplication(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::BANNER - LeftApplication -" + provider.name());
        listener.onAdLeftApplication();

        HashMap<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("click", provider.getAdvProvider().getName());
        String username = MKUtils.getLoggedUsernameByReflection(MKAppInstance.sharedInstance().getContext());
        if (username != null && !username.isEmpty()) {
            segmentation.put("user_click", username);
        }

        if(extraSegmentationInfo != null) segmentation.putAll(extraSegmentationInfo);

        for(String s : segmentation.keySet()) Log.i("KEY: " + s + " VAL:" + segmentation.get(s));

        trackAdvEvent(segmentation);
    }

    /**
     * Keyed network and user_network rather than by the event's name.
     */
    public void onAdOpened(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::BANNER - Opened -" + provider.name());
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
     * Only logs and forwards to the listener; the extras are ignored and no analytics event is
     * recorded.
     */
    public void onAdLoaded(HashMap<String, String> extraSegmentationInfo){
        Log.i("ADV::BANNER - Loaded -" + provider.name());
        listener.onAdLoaded();
    }

    /**
     * Without an initialized analytics extension the event is dropped silently; otherwise it is
     * recorded with a count of 1.
     */
    private void trackAdvEvent(HashMap<String, String> segmentation){
        if(MKAnalyticsExtension.isInitialized()){
            MKAnalyticsExtension.sharedInstance().getTracker().recordEvent("ADV_BANNER", segmentation, 1);
        }
    }

}
