/*
 * Adapts a Google Mobile Ads InterstitialAd to MKFullScreenAdapter. Each loadAd call builds a new
 * interstitial with the setup's AdMob interstitial unit id, attaches a listener that forwards
 * every event to the tracked helper with null extra data, and then sends the request. showAd and
 * isLoaded act on the latest interstitial. destroy drops the reference, so isLoaded then returns
 * false and showAd does nothing until the next load.
 */
package eu.zentetix.mkbaas.adv.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKFullScreenAdapter;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKTrackedFullScreenHelper;

public class AdmobFullScreenAdapter extends MKFullScreenAdapter {

    private InterstitialAd interstitialAd;

    /**
     * Only logs; the interstitial is created per load instead.
     */
    @Override
    public void init(Context context) {
        Log.i("ADV - init admob fullscreen adapter");
    }

    @Override
    public void loadAd(Context context, MKAdvSetup setup, final MKTrackedFullScreenHelper helper) {
        
        // Each load replaces any earlier interstitial, so callbacks from the new request go to the
        // helper passed in this call.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(setup.getAdMobInterstitialId());
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd is requested, so the load's result reaches the
        // helper.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                helper.onAdClosed(null);
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                helper.onAdFailedToLoad(null);
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                helper.onAdLeftApplication(null);
            }

            public void onAdOpened() {
                super.onAdOpened();
                helper.onAdOpened(null);

            }

            public void onAdLoaded() {
                super.onAdLoaded();
                helper.onAdLoaded(null);
            }
        });
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showAd() {
        // Does nothing when no load has been made or after destroy.
        if (interstitialAd!=null){
            interstitialAd.show();
        }
    }

    @Override
    public MKAdvNetworkProvider getAdvNetworkProvider() {
        return MKAdvNetworkProvider.TYPE_FULLSCREEN_GOOGLE_ADMOB;
    }

    @Override
    public void destroy() {
        // Drops the reference without calling anything on the interstitial.
        if (interstitialAd!=null){
            interstitialAd = null;
        }
    }

    @Override
    public boolean isLoaded() {
        // Returns true only when an interstitial exists and the SDK reports it loaded.
        if (interstitialAd!=null && interstitialAd.isLoaded()){
            return true;
        }
        else {
            return false;
        }
    }
}
