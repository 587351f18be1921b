package eu.zentetix.mkbaas.adv;

/**
 * Listener class for fullscreen events.
 *
 */
public class MKFullScreenListener {

    /** Called when the user is about to return to the application after clicking on an ad. */
    public void onAdClosed(){};

    /** Called when an ad request failed. */
    public void onAdFailedToLoad(){};

    /** Called when an ad leaves the application (e.g., to go to the browser). */
    public void onAdLeftApplication(){};

    /** Called when an ad opens an overlay that covers the screen. */
    public void onAdOpened(){};
    
    /** Called if ad load succeeds */
    public void onAdLoaded(){};

}
