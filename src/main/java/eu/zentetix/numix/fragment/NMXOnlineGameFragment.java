/*
 * Runs an online turn-based game on top of NMXGameFragment. At creation it loads the match named
 * by the ARG__MATCH_ID argument on a background thread and prepares a full-screen ad; for
 * non-premium players that ad is loaded when 30 seconds remain. When the game ends, premium
 * players go straight to the end-game screen. Others see the interstitial first and reach that
 * screen through onResume once the ad has opened, or through the retry listener if loading fails.
 * Each point gain is also reported to the activity along with the match id and match number.
 */
package eu.zentetix.numix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;

public class NMXOnlineGameFragment extends NMXGameFragment {

    /**
     * Written from the AsyncTask thread started in onCreate.
     */
    private TurnBasedMatch match;
    private MKFullScreen mkFullScreen;
    /**
     * Kept from onGameEnd so that onResume can pass it to the end-game screen.
     */
    private NMXGameData updatedData;
    /**
     * Set by either ad listener when the interstitial opens; once it is true, every later onResume
     * shows the end-game screen.
     */
    private boolean onAdOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NMXApp.getInstance().getAnalyticsHelper().logEvent("game", "online_match", "start");
        NMXApp.getInstance().getConfigManager().increaseTrainingGamePlayed(getNMXActivity());

        MKFullScreenListener adListener = new MKFullScreenListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                onAdOpened = true;
            }
        };

        // This first instance, with the listener above, is the one loaded at 30 seconds; onGameEnd
        // may replace it.
        mkFullScreen = new MKFullScreen(getNMXActivity());
        mkFullScreen.setListener(adListener);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // await() blocks, so the match is loaded on a background thread. Until it
                // finishes, match is null, so the match id is read from the arguments.
                match = Games.TurnBasedMultiplayer.loadMatch(getApiClient(), getArguments().getString("ARG__MATCH_ID")).await().getMatch();
                return null;
            }
        }.execute();
    }

    @Override
    public void onGameTimeUpdated(int secondsRemaining) {
        super.onGameTimeUpdated(secondsRemaining);

        // The ad is preloaded once, when exactly 30 seconds remain. A game that
        // ends sooner reaches the fallback path below.
        if (secondsRemaining == 30 && !NMXApp.getInstance().isPremium()) {
            getNMXActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getString(getScreenNameResourceId()));
                    mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                }
            });
        }
    }

    @Override
    public void onGameEnd(final NMXGameData updatedData) {
        super.onGameEnd(updatedData);
        NMXApp.getInstance().getAnalyticsHelper().logEvent("game", "online_match", "end");

        // Stored before the UI work so that onResume still has it after the ad closes.
        this.updatedData = updatedData;

        getNMXActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NMXApp.getInstance().isPremium()) {
                    getNMXActivity().showEndGameFragment(updatedData, getArguments().getString("ARG__MATCH_ID"));
                } else {
                    // A preloaded ad is shown right away, and the end-game screen then follows
                    // from onResume.
                    if (mkFullScreen.isLoaded()) {
                        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getString(getScreenNameResourceId()));
                        mkFullScreen.showAd();
                    } else {
                        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "online_match_endgame_interstitial", "not_ready_retry");

                        // With no ad ready, a new MKFullScreen replaces the preloaded one and
                        // loads again. Its listener shows the ad as soon as it loads. On a load
                        // failure it opens the end-game screen 100 ms later, but only while the
                        // view still exists.
                        mkFullScreen = new MKFullScreen(getNMXActivity());
                        MKFullScreenListener adListener = new MKFullScreenListener() {
                            @Override
                            public void onAdFailedToLoad() {
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "online_match_endgame_interstitial", "failed_to_load");
                                if (getView() != null) {
                                    getView().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getNMXActivity().showEndGameFragment(updatedData, getArguments().getString("ARG__MATCH_ID"));
                                        }
                                    }, 100L);
                                }
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                onAdOpened = true;
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                getNMXActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getString(getScreenNameResourceId()));
                                        mkFullScreen.showAd();
                                    }
                                });
                            }
                        };
                        mkFullScreen.setListener(adListener);
                        mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                    }
                }
            }
        });
    }

    /**
     * Both pause hooks are empty and skip super, so base-class pause and resume handling does not
     * run in online games.
     */
    @Override
    public void onGameResumedFromPause() {

    }

    @Override
    public void onGamePaused() {

    }

    @Override
    public void updatePoints(NMXResult pointGain) {
        super.updatePoints(pointGain);
        try {
            // Any failure is swallowed. Scoring still proceeds through super.
            getNMXActivity().putAntiHackInfo(new NMXMainActivity.NMXAntiHackInfo(getArguments().getString("ARG__MATCH_ID"), gameEngine.getGameData().getMatchNumber(), pointGain));
        } catch (Exception ignore) {

        }
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__online_game;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        // The activity's temporary sum helper is cleared before the base class handles the back
        // press.
        getNMXActivity().clearTempSumHelper();
        return super.onBackPressed(ignore);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the interstitial shown at game end
        if (onAdOpened) {
            getNMXActivity().showEndGameFragment(updatedData, getArguments().getString("ARG__MATCH_ID"));
        }
    }

}
