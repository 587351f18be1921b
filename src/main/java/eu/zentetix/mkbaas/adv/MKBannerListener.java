/*
 * Banner event callbacks whose methods do nothing; subclasses override only the events they need.
 */
package eu.zentetix.mkbaas.adv;

public class MKBannerListener {
    public void onAdLoaded() {

    }

    public void onAdFailedToLoad() {

    }

    public void onAdOpened() {

    }

    public void onAdClosed() {

    }

    public void onAdLeftApplication() {

    }
}
