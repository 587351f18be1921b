/*
 * Base screen for starting turn-based Play Games matches, either with players picked on the
 * invitation screen or with one random opponent. Both paths create the match through the games
 * client and receive an InitiateMatchResult. On success the game state is a fresh online game when
 * the match carries no data yet, or else the match bytes parsed as JSON into NMXGameData. Premium
 * players coming from the invitation screen go through onResult straight to the online game; other
 * successful results open the match detail screen with my-turn status and no tournament delta. Any
 * status other than STATUS_OK ends in the create-match error dialog.
 */
package eu.zentetix.numix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.gson.Gson;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.config.NMXArgs;
import eu.zentetix.numix.game.NMXGameData;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public abstract class NMXAbstractLaunchGameFragment extends
        NMXAbstractFragment implements
        ResultCallback<InitiateMatchResult> {

    /**
     * onActivityResult reacts only to results that carry this code.
     */
    protected final int INVITATION_REQ_CODE = 23917;
    /**
     * Criteria for random games: at least and at most one auto-matched opponent, with an exclusive
     * bit mask of 0, so no role restriction applies.
     */
    protected Bundle autoMatchCriteria = TurnBasedMatchConfig
            .createAutoMatchCriteria(1, 1, 0);

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a result other than RESULT_OK, is ignored after the
        // superclass call.
        if (requestCode == INVITATION_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                final ArrayList<String> invitees = data
                        .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
                // Both counts default to 0 when the invitation screen did not return them.
                int minAutoMatchPlayers = data.getIntExtra(
                        Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                int maxAutoMatchPlayers = data.getIntExtra(
                        Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

                // This local variable hides the field, so the fixed one-opponent criteria play no
                // part here. With a minimum of 0 the criteria stay null and the match holds only
                // the invited players; with min 1 and max 1, for example, one extra auto-matched
                // player is added.
                Bundle autoMatchCriteria = null;
                if (minAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig
                            .createAutoMatchCriteria(
                                    minAutoMatchPlayers,
                                    maxAutoMatchPlayers, 0);
                } else {
                    autoMatchCriteria = null;
                }

                final TurnBasedMatchConfig tbmc = TurnBasedMatchConfig
                        .builder().addInvitedPlayers(invitees)
                        .setAutoMatchCriteria(autoMatchCriteria).build();

                Games.TurnBasedMultiplayer.createMatch(getApiClient(), tbmc)
                        .setResultCallback(
                                new ResultCallback<InitiateMatchResult>() {
                                    @Override
                                    public void onResult(
                                            final InitiateMatchResult initiateMatchResult) {
                                        // Premium players go to the online game through onResult;
                                        // everyone else goes to the match detail screen with the
                                        // same data.
                                        if (NMXApp.getInstance().isPremium()) {
                                            NMXAbstractLaunchGameFragment.this.onResult(initiateMatchResult);
                                        } else {
                                            if (initiateMatchResult.getStatus()
                                                    .getStatusCode() == GamesStatusCodes.STATUS_OK) {

                                                NMXGameData data;
                                                if (initiateMatchResult.getMatch()
                                                        .getData() == null) {
                                                    data = NMXGameData
                                                            .newGame(NMXGameData.NMXGameType.ONLINE,
                                                                    NMXAbstractFragment.getNMXActivity().getConfigManager());
                                                } else {
                                                    // The match bytes are decoded with the platform
                                                    // default charset before Gson parses them.
                                                    data = new Gson().fromJson(new String(initiateMatchResult.getMatch()
                                                            .getData()), NMXGameData.class);
                                                }

                                                NMXAbstractFragment.getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_MY_TURN, initiateMatchResult
                                                        .getMatch().getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);

                                            } else {
                                                showCreateMatchErrorDialog();
                                            }
                                        }
                                    }
                                });
            }
        }
    }


    /**
     * Opens the online game for a created match; any status other than STATUS_OK shows an error.
     */
    @Override
    public void onResult(final InitiateMatchResult initiateMatchResult) {
        // A match with null data has no saved state yet, so a new online game is built from the
        // config manager; otherwise the saved state is restored from its JSON.
        if (initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {

            NMXGameData data;
            if (initiateMatchResult.getMatch().getData() == null) {
                data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE,
                        getNMXActivity().getConfigManager());
            } else {
                data = new Gson().fromJson(new String(initiateMatchResult.getMatch()
                        .getData()), NMXGameData.class);
            }

            getNMXActivity().showOnlineGameFragment(
                    data,
                    initiateMatchResult.getMatch().getMatchId());
        } else {
            showCreateMatchErrorDialog();
        }
    }

    /**
     * Tells the player that the match could not be created.
     */
    protected void showCreateMatchErrorDialog() {
        // A null listener on the button means tapping it only closes the dialog.
        new AlertDialog.Builder(getNMXActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.create_match_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Creates an auto-matched game, waiting up to 30 s for the result. After a failure or timeout
     * the progress dialog is dismissed and an error shown.
     */
    protected void findRandomGame(final ProgressDialog progressDialog) {
        // Uses the field's one-opponent criteria and invites no players.
        TurnBasedMatchConfig turnBasedMatchConfig = TurnBasedMatchConfig.builder()
                .setAutoMatchCriteria(autoMatchCriteria)
                .build();

        Games.TurnBasedMultiplayer.createMatch(getApiClient(), turnBasedMatchConfig)
                .setResultCallback(
                        new ResultCallback<InitiateMatchResult>() {
                            @Override
                            public void onResult(
                                    final InitiateMatchResult initiateMatchResult) {
                                if (initiateMatchResult.getStatus()
                                        .getStatusCode() == GamesStatusCodes.STATUS_OK) {

                                    NMXGameData data;
                                    if (initiateMatchResult.getMatch()
                                            .getData() == null) {
                                        data = NMXGameData
                                                .newGame(NMXGameData.NMXGameType.ONLINE,
                                                        NMXAbstractFragment.getNMXActivity().getConfigManager());
                                    } else {
                                        data = new Gson().fromJson(new String(initiateMatchResult.getMatch()
                                                .getData()), NMXGameData.class);
                                    }

                                    // The progress dialog is dismissed before the detail screen or
                                    // the error dialog appears; a null dialog is allowed on both
                                    // branches.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    NMXAbstractFragment.getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_MY_TURN, initiateMatchResult
                                            .getMatch().getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);

                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    showCreateMatchErrorDialog();
                                }
                            }
                        }, 30, TimeUnit.SECONDS);
    }

}
