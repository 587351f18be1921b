/*
 * Builds the online play menu: three buttons start a random turn-based match, open an opponent
 * picker, or show the pending-matches screen, and the coins label offers free coins for following
 * a full-screen ad. Each onResume makes a new ad and the listener behind adListener, which sets
 * adOpened or adClicked. The next onResume reads those flags to grant coins or offer a retry, then
 * clears them. A pending-match count is loaded when the view is made and after each match or
 * invitation event, then shown on a badge that a timer shakes every five seconds. The three menu
 * buttons need a connected API client; the coins label does not.
 */
package eu.zentetix.numix.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.util.NMXTileDrawableFactory;
import eu.zentetix.numix.util.NMXUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NMXOnlineGameMenuFragment extends NMXAbstractLaunchGameFragment implements View.OnClickListener {
    /**
     * Shared with findRandomGame. It is indeterminate and can't be cancelled, so the user can't
     * back out while a match request is in flight; onResult dismisses it once the request returns.
     */
    private ProgressDialog progressDialog;

    /**
     * Set when the ad opens and cleared at the end of the next onResume. If adClicked is still
     * false then, the user gets the sorry dialog with a retry.
     */
    private boolean adOpened;

    /**
     * Set when the ad takes the user out of the app. The next onResume then grants COINS_FREE
     * coins, and the flag is reset so the reward is counted once.
     */
    private boolean adClicked;

    /**
     * Replaced on every onResume, and again when the coins label is tapped before an ad has
     * loaded.
     */
    private MKFullScreen mkFullScreen;

    /** Made in onResume; a retry's new ad object gets it too, so following that ad gives coins. */
    private MKFullScreenListener adListener;

    /** The badge's shake timer: each new one replaces the last, and it stops with the view. */
    private Timer shakeTimer;

    /**
     * Wires click and sound listeners on the three buttons, prepares the shared progress dialog,
     * starts the async pending-count load and shows the coin total.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__online_menu, container, false);

        v.findViewById(R.id.tv__online_menu__friend).setOnClickListener(this);
        v.findViewById(R.id.tv__online_menu__random_game).setOnClickListener(this);
        v.findViewById(R.id.tv__online_menu__matches).setOnClickListener(this);


        // Each button has both a touch listener for the button sound and the click listener set
        // above.
        v.findViewById(R.id.tv__online_menu__friend).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__online_menu__random_game).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__online_menu__matches).setOnTouchListener(getNMXActivity().getButtonSoundListener());


        progressDialog = new ProgressDialog(getNMXActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The result comes back later, so its callback checks that the view still exists before
        // touching the badge.
        loadPendingMatchesInfo();

        TextView coinsTextView = (TextView) v.findViewById(R.id.tv__coins);
        coinsTextView.setText(getString(R.string.coins_pattern, getNMXActivity().getCoin()));

        coinsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",  "interstitial_clicked");
                // No ad ready: the user is told so, and a new ad with the same adListener starts
                // loading, so a later tap can show it and still earn the reward.
                if (mkFullScreen == null || !mkFullScreen.isLoaded()) {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",  "interstitial_not_ready");
                    new AlertDialog.Builder(getNMXActivity())
                            .setMessage(R.string.no_adv)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    mkFullScreen = new MKFullScreen(getNMXActivity());
                    mkFullScreen.setListener(adListener);
                    mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                    return;
                }

                // The dialog shows the reward amount from the COINS_FREE config value, and the ad
                // opens only on OK. The coins themselves are granted in onResume after the user
                // comes back.
                new AlertDialog.Builder(getNMXActivity())
                        .setCancelable(false)
                        .setMessage(getString(R.string.adv_click_rematch, getNMXActivity().getConfigManager().getValue("COINS_FREE")))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",  "interstitial_opened");
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getString(getScreenNameResourceId()));
                                mkFullScreen.showAd();
                            }
                        })
                        .show();
            }
        });

        return v;
    }

    @Override
    public void onClick(View v) {
        // Without a connected client a dialog is shown and no match, picker or list is opened.
        if (!getApiClient().isConnected()) {
            showNoClientConnectedDialogFragment();
            return;
        }

        switch (v.getId()) {
            case R.id.tv__online_menu__random_game:
                progressDialog.show();
                findRandomGame(progressDialog);
                break;

            case R.id.tv__online_menu__friend:
                // The picker asks for exactly one opponent, with minimum and maximum both 1 and
                // auto-match turned off. Its result comes back under INVITATION_REQ_CODE.
                int minAutoMatchPlayers = 1;
                int maxAutoMatchPlayer = 1;
                startActivityForResult(Games.TurnBasedMultiplayer.getSelectOpponentsIntent(getApiClient(),
                        minAutoMatchPlayers, maxAutoMatchPlayer, false), INVITATION_REQ_CODE);
                break;

            case R.id.tv__online_menu__matches:
                getNMXActivity().showPendingMatchesFragment();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResult(TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
        // The null check covers a result that arrives when the dialog was never made.
        super.onResult(initiateMatchResult);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Back always goes to the main menu and reports the press as handled.
     */
    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    /**
     * This and the three handlers below each pass the event on, then reload the count so the badge
     * follows the change.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
        super.onTurnBasedMatchReceived(turnBasedMatch);
        loadPendingMatchesInfo();
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        super.onTurnBasedMatchRemoved(matchId);
        loadPendingMatchesInfo();
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        super.onInvitationReceived(invitation);
        loadPendingMatchesInfo();
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
        super.onInvitationRemoved(invitationId);
        loadPendingMatchesInfo();
    }

    /**
     * Asks for matches of every turn status and lets NMXGameUtils count the pending ones. When the
     * client is disconnected nothing is requested and the badge stays as it was.
     */
    private void loadPendingMatchesInfo() {
        if (getApiClient().isConnected()) {
            Games.TurnBasedMultiplayer.loadMatchesByStatus(getApiClient(),
                    0,
                    TurnBasedMatch.MATCH_TURN_STATUS_ALL)
                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {

                        @Override
                        public void onResult(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {
                            final int pendingMatches = NMXGameUtils.getPendingMatchesCount(loadMatchesResult);
                            // The count is worked out first, but nothing is drawn if the
                            // fragment's view is gone by the time the result arrives.
                            if (getView() == null) {
                                return;
                            }
                            final TextView pendingTextView = (TextView) getView().findViewById(R.id.tv__main_menu__pending_count);
                            if (pendingMatches > 0) {
                                pendingTextView.setText(String.valueOf(pendingMatches));
                                pendingTextView.setVisibility(View.VISIBLE);
                                // The badge background is picked from the count, so it changes as
                                // the number changes.
                                pendingTextView.setBackgroundDrawable(NMXTileDrawableFactory.getTileDrawable(pendingMatches, getNMXActivity()));

                                // Without this cancel, each reload would leave one more timer
                                // shaking the badge.
                                if (shakeTimer != null) {
                                    shakeTimer.cancel();
                                }
                                shakeTimer = new Timer();
                                // The timer runs off the UI thread, so each tick posts the
                                // animation to the badge's view. The first shake runs at once
                                // (delay 0), then every 5 * 1000 = 5000 ms.
                                shakeTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        pendingTextView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                NMXUtils.getShakeAnimatorSet(pendingTextView, 5).start();
                                            }
                                        });
                                    }
                                }, 0, 5 * 1000);

                            } else {
                                // With zero pending, GONE takes the badge out of the layout rather
                                // than leaving a blank space.
                                pendingTextView.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__online_game_menu;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the timer thread from posting shakes to a view that no longer exists.
        super.onDestroyView();
        if (shakeTimer != null) {
            shakeTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh ad is made on every resume, so returning from a shown ad gives a new one to show
        // next time.
        mkFullScreen = new MKFullScreen(getNMXActivity());
        mkFullScreen.loadAd(getString(R.string.mia_slot_id));

        // Only the open and leave-application callbacks are overridden; the other callbacks keep
        // MKFullScreenListener's behaviour.
        mkFullScreen.setListener(adListener = new MKFullScreenListener(){
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adOpened = true;
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                adClicked = true;
            }
        });


        // Example: tap the coins label, press OK, the ad opens (adOpened), the user follows it and
        // leaves the app (adClicked), then comes back. This branch credits COINS_FREE coins.
        if(adClicked) {
            NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",  "interstitial_clicked");
            getNMXActivity().increaseCoin(getNMXActivity().getConfigManager().getValue("COINS_FREE"));
        }else {
            // The ad was opened but closed without being followed: no coins are given, and the
            // user gets a dialog with a retry.
            if(adOpened){
                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",  "interstitial_not_clicked");
                new AlertDialog.Builder(getNMXActivity())
                        .setMessage(R.string.sorry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The ad made in onResume may not have loaded yet: the coins
                                // button shows it when it has, else says so and loads one.
                                getView().findViewById(R.id.tv__coins).performClick();
                            }
                        })
                        .show();
            }
        }

        // Redraws the total so any coins just granted show at once.
        if(getView()!=null) {
            TextView coinsTextView = (TextView) getView().findViewById(R.id.tv__coins);
            coinsTextView.setText(getString(R.string.coins_pattern, getNMXActivity().getCoin()));
        }

        // Clearing both flags stops a later resume from rewarding or apologising again for the
        // same ad.
        adClicked = false;
        adOpened = false;
    }


}
