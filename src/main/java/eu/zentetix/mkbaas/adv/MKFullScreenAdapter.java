/*
 * Defines the contract for each fullscreen network adapter: MKFullScreen creates it through its
 * no-argument constructor, calls init once, then calls loadAd, showAd, isLoaded and destroy on it.
 */
package eu.zentetix.mkbaas.adv;

import android.content.Context;

import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.core.MKTrackedFullScreenHelper;

public abstract class MKFullScreenAdapter {

    public abstract void init(Context context);

    public abstract void loadAd(Context context , MKAdvSetup setup, MKTrackedFullScreenHelper helper);

    public abstract void showAd();

    public abstract boolean isLoaded();

    public abstract MKAdvNetworkProvider getAdvNetworkProvider();

    public abstract void destroy();

}
