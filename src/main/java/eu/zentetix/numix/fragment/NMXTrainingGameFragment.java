/*
 * Runs a training match: it logs start and end events, counts the match through the config manager
 * and, for non-premium users, shows a full-screen ad before the end-game screen. An ad starts
 * loading when the game clock reports 30 seconds. At game end the ad is shown if it has loaded;
 * otherwise a fresh one is requested and shown when it arrives, and if that load fails the end
 * screen opens after a 100 ms delay. The onAdOpened flag, which either listener can set, makes
 * onResume open the end screen once the user comes back from the ad.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;

public class NMXTrainingGameFragment extends NMXGameFragment
{
    private MKFullScreen mkFullScreen;
    private boolean onAdOpened;
    /**
     * Kept in a field so onResume, which runs after the ad closes, can pass the same result to the
     * end screen.
     */
    private NMXGameData updatedData;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NMXApp.getInstance().getAnalyticsHelper().logEvent("game", "training_match", "start");
        NMXApp.getInstance().getConfigManager().increaseTrainingGamePlayed(getNMXActivity());

        MKFullScreenListener mkFullScreenListener = new MKFullScreenListener()
        {
            @Override public void onAdOpened()
            {
                super.onAdOpened();
                onAdOpened = true;
            }
        };

        mkFullScreen = new MKFullScreen(getNMXActivity());
        mkFullScreen.setListener(mkFullScreenListener);
    }

    @Override public boolean onBackPressed(boolean ignore)
    {
        getNMXActivity().clearTempSumHelper();
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    @Override public void onGameEnd(final NMXGameData updatedData)
    {
        super.onGameEnd(updatedData);
        NMXApp.getInstance().getAnalyticsHelper().logEvent("game", "training_match", "end");
        this.updatedData = updatedData;

        // Screen switches and ad calls are posted to the UI thread because onGameEnd may be called
        // from another thread.
        getNMXActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if(NMXApp.getInstance().isPremium())
                {
                    getNMXActivity().showEndGameFragment(updatedData, null);
                }
                else if(mkFullScreen.isLoaded())
                {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getNMXActivity().getString(getScreenNameResourceId()));
                    mkFullScreen.showAd();
                }
                else
                {
                    // The preloaded ad is not ready, so a new instance with its own listener
                    // replaces it.
                    mkFullScreen = new MKFullScreen(getNMXActivity());
                    MKFullScreenListener mkFullScreenListener = new MKFullScreenListener()
                    {
                        @Override public void onAdFailedToLoad()
                        {
                            // postDelayed on the fragment's view runs the switch to the end screen
                            // on the UI thread after 100 ms.
                            getView().postDelayed(new Runnable()
                            {
                                @Override public void run()
                                {
                                    getNMXActivity().showEndGameFragment(updatedData, null);
                                }
                            }, 100);
                        }

                        @Override public void onAdOpened()
                        {
                            super.onAdOpened();
                            onAdOpened = true;
                        }

                        // Shows the late-loaded ad as soon as it arrives, on the UI thread.
                        @Override public void onAdLoaded()
                        {
                            super.onAdLoaded();
                            getNMXActivity().runOnUiThread(new Runnable()
                            {
                                @Override public void run()
                                {
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getNMXActivity().getString(getScreenNameResourceId()));
                                    mkFullScreen.showAd();
                                }
                            });
                        }
                    };

                    mkFullScreen.setListener(mkFullScreenListener);
                    mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                }
            }
        });
    }

    /**
     * Training mode takes no action when the game pauses or resumes.
     */
    @Override public void onGameResumedFromPause()
    {

    }

    @Override public void onGamePaused()
    {

    }

    @Override protected int getScreenNameResourceId()
    {
        return R.string.screen__training_game;
    }

    @Override public void onGameTimeUpdated(int timeSecond)
    {
        super.onGameTimeUpdated(timeSecond);
        // The equality check requests the load only on the tick that reports exactly 30 seconds,
        // and never for premium users.
        if(timeSecond == 30 && !NMXApp.getInstance().isPremium())
        {
            getNMXActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getString(getScreenNameResourceId()));
                    mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                }
            });
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Coming back from an opened ad resumes this fragment, which is when the end screen is
        // shown. Premium users and failed loads reach the end screen through onGameEnd instead.
        if(onAdOpened)
        {
            getNMXActivity().showEndGameFragment(updatedData, null);
        }
    }
}
