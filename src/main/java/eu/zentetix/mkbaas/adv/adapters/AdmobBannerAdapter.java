/*
 * Adapts a Google Mobile Ads AdView to the banner adapter contract. getAdView creates the view
 * with the standard banner size and the setup's AdMob banner unit id, and routes its ad events to
 * the tracked helper. loadAd requests an ad only after that view exists, so getAdView must come
 * first. destroy releases the view.
 */
package eu.zentetix.mkbaas.adv.adapters;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKBannerAdapter;
import eu.zentetix.mkbaas.adv.MKBannerView;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKTrackedBannerHelper;

public class AdmobBannerAdapter extends MKBannerAdapter {

    /**
     * Set only by getAdView; loadAd and destroy both check it for null.
     */
    private AdView adView;

    /**
     * Only logs; all setup happens in getAdView.
     */
    public void init(Context context){
        Log.i("init AdmobBannerAdapter");
    }

    public void loadAd(MKBannerView banner){
        Log.i("load AdMobBannerAdapter");
        // Without an earlier getAdView call there is no view, and the call only logs without
        // reporting any failure.
        if (adView!=null){
            Log.i("load AdMobBannerAdapter NOT NULL");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else{
            Log.i("load AdMobBannerAdapter NULL");
        }
    }

    public View getAdView(MKAdvSetup setup, Context context, final MKTrackedBannerHelper helper){
        Log.i("getAdView AdMobBannerAdapter");

        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(setup.getAdMobBannerId());

        // Each callback runs the base AdListener method, then passes null extra data to the helper
        // so the event is tracked.
        adView.setAdListener(new AdListener() {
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

        return adView;

    }

    /**
     * Identifies this adapter as the AdMob banner network.
     */
    public MKAdvNetworkProvider getAdvNetworkProvider(){
        return  MKAdvNetworkProvider.TYPE_BANNER_GOOGLE_ADMOB;
    }

    public void destroy(){
        // The null check makes destroy do nothing if it is called before getAdView.
        if (adView!=null){
            adView.destroy();
        }
    }
}
