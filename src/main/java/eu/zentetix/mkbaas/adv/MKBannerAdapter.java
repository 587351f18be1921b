/*
 * Contract for one network's banner. MKBannerView creates it through its no-argument constructor
 * and calls init once. It then calls getAdView, calls loadAd after adding the view, and calls
 * destroy before replacing it.
 */
package eu.zentetix.mkbaas.adv;

import android.content.Context;
import android.view.View;

import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.MKTrackedBannerHelper;

public abstract class MKBannerAdapter {
    public abstract void init(Context context);

    public abstract MKAdvNetworkProvider getAdvNetworkProvider();

    public abstract View getAdView(MKAdvSetup setup, Context context, MKTrackedBannerHelper bannerHelper);

    public abstract void loadAd(MKBannerView bannerView);

    public abstract void destroy();
}
