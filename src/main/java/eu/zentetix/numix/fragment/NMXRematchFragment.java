/*
 * Shows the end-of-round screen of an online turn-based game, where the player either sends the
 * round result or pays to replay the round. The game data arrives as JSON in the fragment
 * arguments and is held in gameData, which both the send path and the replay path share. Sending
 * first submits leaderboard and tournament scores, reading the current match number. It then loads
 * the match from Play Games, increments the match number, and either hands on the turn or finishes
 * the match before opening match detail. Replaying costs coins, or an in-app purchase when too few
 * are held; an interstitial that leaves the app grants free coins, settled in onResume.
 */
package eu.zentetix.numix.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.gson.Gson;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKCollectionArrayList;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXTournamentData;
import eu.zentetix.numix.NMXWorldCupData;
import eu.zentetix.numix.R;
import eu.zentetix.numix.config.NMXArgs;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.helper.leaderboard.GameDataCallback;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;
import eu.zentetix.numix.util.IabHelper;
import eu.zentetix.numix.util.IabResult;
import eu.zentetix.numix.util.Inventory;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.util.Purchase;
import eu.zentetix.numix.util.SkuDetails;

import java.util.ArrayList;
import java.util.Currency;

/**
 * All three buttons (send, get coins, replay) go through onClick, which switches on the clicked
 * view's id.
 */
public class NMXRematchFragment extends NMXAbstractFragment implements View.OnClickListener {

    /**
     * Indeterminate, non-cancelable spinner shown while a send is in flight; each success path of
     * handleEndTurn dismisses it, and so does showSendError.
     */
    private ProgressDialog progressDialog;

    /**
     * Parsed once in onCreateView. handleEndTurn increments its match number in place, so any
     * later read of this field sees the advanced number.
     */
    private NMXGameData gameData;
    /**
     * Play Games match id, passed to every takeTurn, finishMatch and fragment switch.
     */
    private String matchId;

    /**
     * Request code handed to the billing helper's purchase flow for the replay product.
     */
    private static int CONTINUE_REQ_CODE = 5208;

    /**
     * Coin summary text; rewritten in onResume after an ad grant so it matches the new balance.
     */
    private TextView currentCoinsTextView;

    /**
     * True when the next rematch's coin cost, at the current rematch count, is at most the held
     * coins. It is set in onCreateView, recomputed in onResume after an ad grant, and picks the
     * replay branch in onClick.
     */
    private boolean hasEnoughtCoins = false;

    /**
     * Set by the interstitial listener when the ad opens; onResume uses it to spot an ad that was
     * seen but not clicked.
     */
    private boolean adOpened;

    /**
     * Set when the ad takes the user out of the app; onResume counts this as a click, grants the
     * free coins and clears both flags.
     */
    private boolean adClicked;

    /**
     * Replay button; its text switches between the coin price and a buy offer depending on
     * hasEnoughtCoins.
     */
    private TextView replayTextView;

    /**
     * Interstitial whose loaded state gates the get-coins dialog; a new instance replaces it on
     * every onResume.
     */
    private MKFullScreen mkFullScreen;

    /**
     * Compares the signed-in player's id with the match's next participant id. Equal ids mean the
     * turn comes back to this player, which picks the status passed to match detail.
     */
    private static boolean isMyTurnNext(TurnBasedMatch match, GoogleApiClient apiClient) {
        return TextUtils.equals(NMXGameUtils.getCurrentPlayerId(match, apiClient), NMXGameUtils.getNextParticipantId(match, apiClient));
    }

    /**
     * Adds score to the player's running total in the competizioni collection. It finds records
     * whose userId matches and adds score to the first one's stored score; when none is found, it
     * builds a new record with score as its total. Either way the record is then saved. For a
     * stored 7 and a delta of -4, the saved score is 3. A failed query skips the save entirely,
     * and exceptions while reading or saving are only printed.
     */
    private static void pushTournamentScore(final String playerId, final String playerName, final int score) {
        MKQuery query = new MKQuery("competizioni");
        query.whereKeyEqualTo("userId", playerId);
        query.findAll().doAsynchronously((o, e, t) -> {
            if (e == null) {
                NMXTournamentData data = null;
                try {
                    MKCollectionArrayList results = (MKCollectionArrayList) o;
                    if (results != null && results.size() > 0) {
                        data = results.get(0).extractMKObject(NMXTournamentData.class);
                        data.setScore((int) data.getScore() + score);
                    }
                    // Reached with null data both when the list is null and when it is empty, so
                    // both cases create a fresh record.
                    if (data == null)
                        data = new NMXTournamentData(playerId, playerName, score);
                    MKCollection col = data.extractCollection();
                    col.save().doAsynchronously((o1, e1, t1) -> {
                        if (e1 == null) {
                            try {
                                MKCollection savedCollection = (MKCollection) o1;
                                NMXTournamentData object = savedCollection.extractMKObject(NMXTournamentData.class);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Same read-add-save flow as pushTournamentScore, but against the mondiale collection with
     * NMXWorldCupData records, so world-cup and tournament totals are kept apart.
     */
    private static void pushWorldCupScore(final String playerId, final String playerName, final int score) {
        MKQuery query = new MKQuery("mondiale");
        query.whereKeyEqualTo("userId", playerId);
        query.findAll().doAsynchronously((o, e, t) -> {
            if (e == null) {
                NMXWorldCupData data = null;
                try {
                    MKCollectionArrayList results = (MKCollectionArrayList) o;
                    if (results != null && results.size() > 0) {
                        data = results.get(0).extractMKObject(NMXWorldCupData.class);
                        data.setScore((int) data.getScore() + score);
                    }
                    if (data == null)
                        data = new NMXWorldCupData(playerId, playerName, score);
                    MKCollection col = data.extractCollection();
                    col.save().doAsynchronously((o1, e1, t1) -> {
                        if (e1 == null) {
                            try {
                                MKCollection savedCollection = (MKCollection) o1;
                                NMXWorldCupData object = savedCollection.extractMKObject(NMXWorldCupData.class);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the screen from arguments and activity state. It reads the game data and match id,
     * decides whether coins cover the rematch, fills the coin and points texts to match, wires the
     * three buttons and starts loading an interstitial.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__rematch, container, false);
        // The cost comes from config and the activity's rematch count. Holding at least that many
        // coins is enough: with a cost of 10, holding 10 coins counts as enough.
        hasEnoughtCoins = NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount()) <= getNMXActivity().getCoin();
        currentCoinsTextView = v.findViewById(R.id.tv__current_coins);

        // Game data travels as a JSON string in the arguments; it must be present and parse,
        // because the lines below read its result list.
        gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"), NMXGameData.class);
        matchId = getArguments().getString("ARG__MATCH_ID");

        progressDialog = new ProgressDialog(getNMXActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        final TextView currentPointsTextView = v.findViewById(R.id.tv__endgame_total_points);
        replayTextView = v.findViewById(R.id.tv__replay);
        // Final points of the last entry in the result list, the round just played; the list must
        // hold at least one result.
        int currentPoint = gameData.getResultArrayList().get(gameData.getResultArrayList().size() - 1).getFinalPoints();
        // With enough coins, the replay button shows the price. Otherwise it offers a purchase,
        // and the summary shows both the cost and the held coins.
        if (hasEnoughtCoins) {
            replayTextView.setText(getString(R.string.rematch__play_coins, NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount())));
            currentCoinsTextView.setText(getString(R.string.rematch_summary_enought, String.valueOf(getNMXActivity().getCoin())));
        } else {
            currentCoinsTextView.setText(getString(R.string.rematch_summary_not_enought,
                    NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(),
                            getNMXActivity().getRematchCount()), String.valueOf(getNMXActivity().getCoin())));
            replayTextView.setText(getString(R.string.rematch__play_buy));
        }
        currentPointsTextView.setText(getString(R.string.rematch__points_pattern, String.valueOf(currentPoint)));

        v.findViewById(R.id.tv__send_result).setOnClickListener(this);
        v.findViewById(R.id.tv__get_coins).setOnClickListener(this);
        v.findViewById(R.id.tv__replay).setOnClickListener(this);

        // The activity's shared touch listener plays the button sound on each of the three
        // buttons.
        v.findViewById(R.id.tv__send_result).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__get_coins).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__replay).setOnTouchListener(getNMXActivity().getButtonSoundListener());

        mkFullScreen = new MKFullScreen(getNMXActivity());
        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getString(getScreenNameResourceId()));
        mkFullScreen.loadAd(getString(R.string.mia_slot_id));
        // The listener only records what happened; granting coins waits for onResume, once the
        // user is back from the ad.
        mkFullScreen.setListener(new MKFullScreenListener() {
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
        return v;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__rematch;
    }

    /**
     * Dispatches the three buttons: send the result, watch an ad for coins, or replay the round by
     * paying coins or buying.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv__send_result:
                // Order matters: submitScoreToLeaderBoard reads the match number before the
                // asynchronous callback in handleEndTurn increments it, and that number decides
                // which leaderboards and which tournament step apply.
                getNMXActivity().clearTempSumHelper();
                progressDialog.show();
                submitScoreToLeaderBoard(gameData, getApiClient());
                handleEndTurn(gameData, matchId);
                break;
            case R.id.tv__get_coins:
                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "click");
                // With no loaded ad the user only sees a notice, and nothing is granted.
                if (mkFullScreen != null && mkFullScreen.isLoaded()) {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "interstitial_opened");
                    // The dialog shows the COINS_FREE amount from config. OK only shows the ad;
                    // the coins are added in onResume, and only if the ad leaves the app.
                    new AlertDialog.Builder(getNMXActivity()).setCancelable(false).setMessage(getString(R.string.adv_click_rematch, getNMXActivity().getConfigManager().getValue("COINS_FREE"))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "interstitial_opened");
                            NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", getString(getScreenNameResourceId()));
                            mkFullScreen.showAd();
                        }
                    }).show();
                } else {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "interstitial_not_ready");
                    new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.no_adv).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                break;
            case R.id.tv__replay:
                // Coin path: the cost is computed at the current rematch count for both the log
                // and the deduction, and only then is the count raised, so the next rematch is
                // priced at the new count.
                if (hasEnoughtCoins) {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "use_coins", "success", NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount()));
                    getNMXActivity().setCoin(getNMXActivity().getCoin() - NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount()));
                    getNMXActivity().increaseRematchCount();
                    // Replays with gameData unchanged; nothing here advances the match number.
                    getNMXActivity().showOnlineGameFragment(gameData, matchId);
                } else {
                    // Purchase path: buy, consume, then start the rematch. Unlike the coin path,
                    // it neither deducts coins nor raises the rematch count.
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "continue", "click");
                    getNMXActivity().getIabHelper().launchPurchaseFlow(getNMXActivity(), "eu.zentetix.numix.continue", CONTINUE_REQ_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                            if (result.isSuccess()) {
                                // Consuming the purchase lets the same product be bought again for
                                // a later rematch.
                                getNMXActivity().getIabHelper().consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                        if (result.isSuccess()) {
                                            NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "continue", "success");
                                            // The inventory is queried only to log the price; the
                                            // rematch below starts without waiting for this
                                            // callback.
                                            getNMXActivity().getIabHelper().queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                                                @Override
                                                public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                                                    try {
                                                        // Any failure while reading the price is swallowed,
                                                        // so the price log can be skipped without affecting
                                                        // the rematch.
                                                        if (result.isSuccess()) {
                                                            SkuDetails skuDetails = inv.getSkuDetails("eu.zentetix.numix.continue");
                                                            Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
                                                            float micro = skuDetails.getPriceAmountMicros();
                                                            // Prices come in micro-units, so 990000 micros logs
                                                            // as 0.99 in the SKU's currency.
                                                            float nPrice = micro / 1000000.0f;
                                                            NMXApp.getInstance().getAnalyticsHelper().logPurchase(info.getSku(), nPrice, currency);
                                                        }
                                                    } catch (Exception e) {
                                                        // quiet
                                                    }
                                                }
                                            });
                                            // Runs only when consumption succeeds; a failed
                                            // consume just logs and leaves the user on this
                                            // screen.
                                            getNMXActivity().showOnlineGameFragment(gameData, matchId);
                                        } else {
                                            NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "continue", "failure");
                                        }
                                    }
                                });
                            } else {
                                // A failed purchase logs a failure and leaves the screen as it
                                // was.
                                NMXApp.getInstance().getAnalyticsHelper().logEvent("in_app_purchase", "continue", "failure");
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the current match, advances the match number on updatedData (the same object as
     * gameData, since onClick passes the field), and picks a turn path by the new number. At the
     * final match, it takes a turn to self and then finishes the match with results. At number 5,
     * the turn goes to the next participant. Below MATCHES, the turn passes on or stays depending
     * on the player index. Each success opens match detail with the tournament delta.
     */
    private void handleEndTurn(final NMXGameData updatedData, final String matchId) {
        Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
            @Override
            public void onResult(final TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                // If the activity or client is gone by the time the load returns, the method stops
                // without sending.
                if (getNMXActivity() == null || getApiClient() == null)
                    return;
                if (!loadMatchResult.getStatus().isSuccess()) {
                    showSendError();
                    return;
                }
                // The increment happens only here, after the leaderboard submission has already
                // read the old number.
                updatedData.increaseMatchNumber();
                // Even numbers after the increment, such as 2 or 4, refill the data's arrays
                // through populateArrays.
                if (updatedData.getMatchNumber() % 2 == 0)
                    updatedData.populateArrays();
                final TurnBasedMatch match = loadMatchResult.getMatch();
                String opponentId = NMXGameUtils.getOpponentId(match, getApiClient());
                final String currentPlayerId = NMXGameUtils.getCurrentPlayerId(match, getApiClient());
                // Marker passed to match detail when no tournament delta applies: tournaments are
                // off, this is not the final match, or the current player is neither player one
                // nor player two.
                int myDelta = NMXArgs.VAL__TOURNAMENT_DELTA_NULL;
                // gameData is the same object as updatedData, so this reads the already
                // incremented number.
                if (getNMXActivity().getConfigManager().isTournmentEnabled() && gameData.getMatchNumber() == NMXConfigHelper.MATCHES) {
                    // Index 0 belongs to player one and index 1 to player two; when the world cup
                    // is also enabled, each entry includes any qualification bonus.
                    int[] deltas = getPlayersDeltas();
                    if (updatedData.isPlayerOne(getNMXActivity().getCurrentPlayer())) {
                        myDelta = deltas[0];
                    } else if (updatedData.isPlayerTwo(getNMXActivity().getCurrentPlayer())) {myDelta = deltas[1];};
                }
                if (updatedData.getMatchNumber() == NMXConfigHelper.MATCHES) {
                    // won means the second entry of getResultPoints is larger than the first;
                    // equal entries mean a tie, and anything else is a loss for the current
                    // player.
                    final boolean won = updatedData.getResultPoints()[1] > updatedData.getResultPoints()[0];
                    final boolean tie = updatedData.getResultPoints()[1] == updatedData.getResultPoints()[0];
                    ParticipantResult opponentResult;
                    ParticipantResult currentPlayerResult;
                    // Placements: a tie ranks both players 1; otherwise the winner ranks 1 and the
                    // loser 2.
                    if (tie) {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_TIE, 1);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_TIE, 1);
                    } else if (won) {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_LOSS, 2);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_WIN, 1);

                    } else {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_WIN, 1);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_LOSS, 2);
                    }

                    ArrayList<ParticipantResult> result = new ArrayList<>();
                    result.add(opponentResult);
                    result.add(currentPlayerResult);
                    // The anonymous callbacks need an effectively final copy, because myDelta is
                    // reassigned above.
                    int finalmyDelta = myDelta;
                    // The turn is taken with the current player as next participant, and
                    // finishMatch runs only from this callback. The data is sent as Gson JSON
                    // bytes in the platform default charset, which is UTF-8 on Android.
                    Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), currentPlayerId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(final TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                            if (getNMXActivity() != null && !updateMatchResult.getStatus().isSuccess()) {
                                showSendError();
                                return;
                            }
                            // finishMatch sends the same serialized data together with both
                            // participants' results.
                            Games.TurnBasedMultiplayer.finishMatch(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), opponentResult, currentPlayerResult).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                                @Override
                                public void onResult(final TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {

                                    if (getNMXActivity() != null && !updateMatchResult.getStatus().isSuccess()) {
                                        showSendError();
                                    } else if (getNMXActivity() != null) {
                                        // On success, the rematch count and the activity's
                                        // anti-hack entry for this match are cleared before match
                                        // detail opens with their-turn status.
                                        progressDialog.dismiss();
                                        getNMXActivity().clearRematchCount();
                                        getNMXActivity().removeAntiHackInfo(matchId);
                                        getNMXActivity().showMatchDetailFragment(gameData, NMXMatchDetailFragment.MATCH_STATUS_THEIR_TURN, matchId, finalmyDelta);
                                    }
                                }
                            });
                        }
                    });
                } else if (updatedData.getMatchNumber() == 5) {
                    int finalmyDelta1 = myDelta;
                    Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), NMXGameUtils.getNextParticipantId(match, getApiClient())).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(final TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                            if (getNMXActivity() != null && !updateMatchResult.getStatus().isSuccess()) {
                                showSendError();
                            } else if (getNMXActivity() != null) {
                                // isMyTurnNext reads the match as loaded before this turn was
                                // taken.
                                int id = isMyTurnNext(match, getApiClient()) ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
                                progressDialog.dismiss();
                                getNMXActivity().clearRematchCount();
                                getNMXActivity().removeAntiHackInfo(matchId);
                                getNMXActivity().showMatchDetailFragment(gameData, id, matchId, finalmyDelta1);
                            }
                        }
                    });
                } else if (updatedData.getMatchNumber() < NMXConfigHelper.MATCHES) {
                    // Compares the player index of the new and the previous match number. A change
                    // passes the turn to the next participant; the same index keeps it with the
                    // current player.
                    if (NMXGameUtils.getPlayerIndex(updatedData.getMatchNumber()) != NMXGameUtils.getPlayerIndex(updatedData.getMatchNumber() - 1)) {
                        int finalmyDelta2 = myDelta;
                        Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), NMXGameUtils.getNextParticipantId(match, getApiClient())).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(final TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                                if (getNMXActivity() != null && !updateMatchResult.getStatus().isSuccess()) {
                                    showSendError();
                                } else if (getNMXActivity() != null) {
                                    int id = isMyTurnNext(match, getApiClient()) ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
                                    progressDialog.dismiss();
                                    getNMXActivity().clearRematchCount();
                                    getNMXActivity().removeAntiHackInfo(matchId);
                                    getNMXActivity().showMatchDetailFragment(gameData, id, matchId, finalmyDelta2);
                                }
                            }
                        });
                    } else {
                        int finalmyDelta3 = myDelta;
                        // The current player keeps the turn, so match detail opens with my-turn
                        // status.
                        Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), currentPlayerId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(final TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                                if (getNMXActivity() != null && !updateMatchResult.getStatus().isSuccess()) {
                                    showSendError();
                                } else if (getNMXActivity() != null) {
                                    progressDialog.dismiss();
                                    getNMXActivity().clearRematchCount();
                                    getNMXActivity().removeAntiHackInfo(matchId);
                                    getNMXActivity().showMatchDetailFragment(gameData, NMXMatchDetailFragment.MATCH_STATUS_MY_TURN, matchId, finalmyDelta3);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A send that fails keeps the stored result; OK goes to the matches, where match detail sends
     * it again.
     */
    private void showSendError() {
        // Every failed step of the send ends here, so the spinner is dismissed first.
        progressDialog.dismiss();
        // Non-cancelable, so the only way out is OK, which opens the pending matches list.
        new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.send_result_error_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getNMXActivity().showPendingMatchesFragment();
            }
        }).setCancelable(false).show();
    }

    /**
     * Posts the last round's points, and on match numbers 4 and 5 also the player's total, both to
     * Play Games leaderboards and through NMXLeaderboardHelper. Nothing runs unless the client is
     * connected, and that includes the tournament update at the end.
     */
    private void submitScoreToLeaderBoard(NMXGameData gameData, GoogleApiClient apiClient) {
        if (apiClient.isConnected()) {
            // The same last-result points shown on screen in onCreateView.
            int matchPoint = gameData.getResultArrayList().get(gameData.getResultArrayList().size() - 1).getFinalPoints();
            Player player = getNMXActivity().getCurrentPlayer();
            // Uses the match number before handleEndTurn increments it. Numbers 0 to 3 feed the
            // top_score boards; 4 and 5 feed the top_score_match_3 boards with the round points
            // and the top_score_online_match boards with the total. Any other number submits no
            // score but still reaches the tournament update.
            switch (gameData.getMatchNumber()) {
                case 0:
                case 1:
                case 2:
                case 3:
                    Games.Leaderboards.submitScore(apiClient, getString(R.string.leaderboard__top_score), matchPoint);
                    // The result callback is empty, so the outcome of this submission is not used.
                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score), player.getPlayerId(), player.getDisplayName(), matchPoint, getNMXActivity(), new GameDataCallback<PlayerScoreDataResult>() {
                        @Override
                        public void onDataLoaded(final PlayerScoreDataResult result) {
                        }
                    });
                    break;
                case 4:
                case 5:
                    int totalPoints = 0;
                    // A current player that is neither player one nor player two submits a total
                    // of 0.
                    if (gameData.isPlayerOne(getNMXActivity().getCurrentPlayer())) {
                        totalPoints = gameData.getPlayerOneTotalPoints();
                    } else if (gameData.isPlayerTwo(getNMXActivity().getCurrentPlayer())) {
                        totalPoints = gameData.getPlayerTwoTotalPoints();
                    }
                    Games.Leaderboards.submitScore(apiClient, getString(R.string.leaderboard__top_score_match_3), matchPoint);
                    Games.Leaderboards.submitScore(apiClient, getString(R.string.leaderboard__top_score_online_match), totalPoints);
                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score_match_3), player.getPlayerId(), player.getDisplayName(), matchPoint, getNMXActivity(), new GameDataCallback<PlayerScoreDataResult>() {
                        @Override
                        public void onDataLoaded(final PlayerScoreDataResult result) {
                        }
                    });
                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score_online_match), player.getPlayerId(), player.getDisplayName(), totalPoints, getNMXActivity(), new GameDataCallback<PlayerScoreDataResult>() {
                        @Override
                        public void onDataLoaded(final PlayerScoreDataResult result) {
                        }
                    });
                    break;
            }
            updateTournament();
        }
    }

    /**
     * Settles the outcome of an interstitial shown from the get-coins dialog, then loads a fresh
     * interstitial for the next request.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Leaving the app through the ad earns COINS_FREE coins. Both flags are reset so one click
        // pays only once, and the coin check and button texts are redone with the new balance.
        if (adClicked) {
            NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "interstitial_clicked");
            adClicked = false;
            adOpened = false;
            getNMXActivity().increaseCoin(getNMXActivity().getConfigManager().getValue("COINS_FREE"));
            hasEnoughtCoins = NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount()) <= getNMXActivity().getCoin();
            if (hasEnoughtCoins) {
                replayTextView.setText(getString(R.string.rematch__play_coins,
                        NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(),
                                getNMXActivity().getRematchCount())));
                currentCoinsTextView.setText(getString(R.string.rematch_summary_enought, String.valueOf(getNMXActivity().getCoin())));
            } else {
                currentCoinsTextView.setText(getString(R.string.rematch_summary_not_enought, NMXGameUtils.getCoinsForRematch(getNMXActivity().getConfigManager(), getNMXActivity().getRematchCount()), String.valueOf(getNMXActivity().getCoin())));
                replayTextView.setText(getString(R.string.rematch__play_buy));
            }
        } else {
            // Opened but not left: no coins are granted, a dialog tells the user, and the flag is
            // cleared so the dialog shows only once.
            if (adOpened) {
                adOpened = false;
                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "get_coins", "interstitial_not_clicked");
                new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.sorry).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
        // A new instance and listener are set up on every resume, writing the same two flags as
        // the listener in onCreateView.
        mkFullScreen = new MKFullScreen(getNMXActivity());
        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getString(getScreenNameResourceId()));
        mkFullScreen.loadAd(getString(R.string.mia_slot_id));
        mkFullScreen.setListener(new MKFullScreenListener() {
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
    }

    @Override
    public boolean onBackPressed(final boolean ignore) {
        getNMXActivity().clearTempSumHelper();
        return super.onBackPressed(ignore);
    }

    // BEGIN:: Torneo
    private void updateTournament() {
        if (getNMXActivity().getConfigManager().isWorldCupEnabled() && gameData.getMatchNumber() == 5) {
            // The deltas already hold the bonus of each qualified player.
            int[] deltas = getPlayersDeltas();
            int p1Delta = deltas[0];
            int p2Delta = deltas[1];
            pushWorldCupScore(gameData.getPlayerOne().getPlayerId(),
                    gameData.getPlayerOne().getPlayerName(), p1Delta);
            pushWorldCupScore(gameData.getPlayerTwo().getPlayerId(),
                    gameData.getPlayerTwo().getPlayerName(), p2Delta);
        } else if (getNMXActivity().getConfigManager().isTournmentEnabled() && gameData.getMatchNumber() == 5) {
            int[] deltas = getPlayersDeltas();
            pushTournamentScore(gameData.getPlayerOne().getPlayerId(),
                    gameData.getPlayerOne().getPlayerName(), deltas[0]);
            pushTournamentScore(gameData.getPlayerTwo().getPlayerId(),
                    gameData.getPlayerTwo().getPlayerName(), deltas[1]);
        }
    }

    /**
     * Scores three rounds and the whole match into one delta per player, with index 0 for player
     * one and index 1 for player two. The rounds compare results 0 vs 1, 3 vs 2 and 4 vs 5, the
     * first of each pair counting for player one. A tied round adds nothing, and neither does a
     * tied total. The result list must hold at least six entries. With round win 1, round loss -1,
     * match win 2 and match loss -1: player one winning two rounds, losing one and winning on
     * total gets 1+1-1+2 = 3, and player two gets -1-1+1-1 = -2.
     */
    private int[] getPlayersDeltas() {
        int[] resultArray = new int[2];

        // The four point values come from config; the worked example above uses the second
        // arguments passed here.
        int puntiVittoriaRound = getNMXActivity().getConfigManager().getValue("VAR_TORNEO_VITORIA_ROUND", 1);
        int puntiSconfittaRound = getNMXActivity().getConfigManager().getValue("VAR_TORNEO_SCONFITTA_ROUND", -1);
        int puntiVittoriaMatch = getNMXActivity().getConfigManager().getValue("VAR_TORNEO_VITORIA_PARTITA", 2);
        int puntiSconfittaMatch = getNMXActivity().getConfigManager().getValue("VAR_TORNEO_SCONFITTA_PARTITA", -1);

        if (gameData.getResultArrayList().get(0).getFinalPoints() > gameData.getResultArrayList().get(1).getFinalPoints()) {
            resultArray[0] += puntiVittoriaRound;
            resultArray[1] += puntiSconfittaRound;
        }
        if (gameData.getResultArrayList().get(0).getFinalPoints() < gameData.getResultArrayList().get(1).getFinalPoints()) {
            resultArray[0] += puntiSconfittaRound;
            resultArray[1] += puntiVittoriaRound;
        }
        // In the second round player one's result sits at index 3, so the comparison with index 2
        // is reversed.
        if (gameData.getResultArrayList().get(3).getFinalPoints() > gameData.getResultArrayList().get(2).getFinalPoints()) {
            resultArray[0] += puntiVittoriaRound;
            resultArray[1] += puntiSconfittaRound;
        }
        if (gameData.getResultArrayList().get(3).getFinalPoints() < gameData.getResultArrayList().get(2).getFinalPoints()) {
            resultArray[0] += puntiSconfittaRound;
            resultArray[1] += puntiVittoriaRound;
        }
        if (gameData.getResultArrayList().get(4).getFinalPoints() > gameData.getResultArrayList().get(5).getFinalPoints()) {
            resultArray[0] += puntiVittoriaRound;
            resultArray[1] += puntiSconfittaRound;

        }
        if (gameData.getResultArrayList().get(4).getFinalPoints() < gameData.getResultArrayList().get(5).getFinalPoints()) {
            resultArray[0] += puntiSconfittaRound;
            resultArray[1] += puntiVittoriaRound;
        }
        // The match outcome compares total points, not round wins, so a player can take two rounds
        // and still get the match-loss delta.
        if (gameData.getPlayerOneTotalPoints() > gameData.getPlayerTwoTotalPoints()) {
            resultArray[0] += puntiVittoriaMatch;
            resultArray[1] += puntiSconfittaMatch;

        }
        if (gameData.getPlayerOneTotalPoints() < gameData.getPlayerTwoTotalPoints()) {
            resultArray[0] += puntiSconfittaMatch;
            resultArray[1] += puntiVittoriaMatch;
        }

        // In the world cup each qualified player gets the bonus.
        if (getNMXActivity().getConfigManager().isWorldCupEnabled()) {
            int puntiWorldCup = getNMXActivity().getConfigManager().getWorldCupBonusPoints();
            // Qualification is checked per player id, so one, both or neither player may get the
            // bonus. With a bonus of 5 and only player two qualified, deltas of 3 and -2 become 3
            // and 3.
            if (getNMXActivity().getConfigManager().isPlayerQualified(gameData.getPlayerOne().getPlayerId())) {
                resultArray[0] += puntiWorldCup;
            }
            if (getNMXActivity().getConfigManager().isPlayerQualified(gameData.getPlayerTwo().getPlayerId())) {
                resultArray[1] += puntiWorldCup;
            }
        }

        // Index 0 is player one's delta and index 1 player two's, the order both callers rely on.
        return resultArray;
    }
    // END:: Torneo
}
