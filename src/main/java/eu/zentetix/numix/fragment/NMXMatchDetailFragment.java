/*
 * Shows the score sheet of a two-player match in the Google Play Games turn-based multiplayer API
 * and lets the local player take their turn, share a screenshot or ask for a rematch. onCreateView
 * reads the JSON game data, match status and match id from the fragment arguments, fills six round
 * cells and two totals, and on the player's turn makes the current cell a play button. That button
 * resends a result the activity has stored under the match id through handleEndTurn, or else opens
 * the sum-helper or game screen. handleEndTurn loads the match, then calls takeTurn, plus
 * finishMatch after the last round. Every callback ends in the shared progress dialog and alert
 * dialog, whose OK returns to the pending matches. onBackPressed offers a rematch once more than
 * five rounds are recorded, and onResult opens the new match.
 */
package eu.zentetix.numix.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.config.NMXArgs;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.util.NMXUtils;

public class NMXMatchDetailFragment extends NMXAbstractLaunchGameFragment {

    /**
     * Compared against the ARG__MATCH_STATUS argument. Any other value, including the -1 default
     * read in onCreateView, sets up neither the play button nor the finishMatch call, and its
     * totals come from the stored game data.
     */
    public static final int MATCH_STATUS_COMPLETED = 0;
    public static final int MATCH_STATUS_MY_TURN = 1;
    public static final int MATCH_STATUS_THEIR_TURN = 2;

    /**
     * Parsed once in onCreateView. The play button changes it in place (match number and result
     * list) before passing it to handleEndTurn.
     */
    private NMXGameData gameData;
    private int matchStatus;
    private String matchId;
    private boolean canRematch = false;
    /**
     * Shared by the play button and every handleEndTurn callback. It is shown only when a stored
     * result is resent, and it is dismissed on success or in showSendError.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout tournamentScoreRelativeLayout;
    /**
     * Reused for both outcomes of a send: handleEndTurn gives it the sent points and showSendError
     * gives it the error text. Its only button always goes back to the pending matches, so every
     * finished send leaves this screen through it.
     */
    private AlertDialog antiHackAlertDialog;

    /**
     * True when the id the utility gives for the local player equals the id it gives for the next
     * participant. A null first id would make equals throw.
     */
    private static boolean isMyTurnNext(TurnBasedMatch match, GoogleApiClient apiClient) {
        String currentPlayerId = NMXGameUtils.getCurrentPlayerId(match, apiClient);
        String nextParticipantId = NMXGameUtils.getNextParticipantId(match, apiClient);
        return currentPlayerId.equals(nextParticipantId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__match_detail, container, false);
        // Gson turns the JSON string back into the game object. The rest of this method assumes
        // the argument was present and parsed to a non-null object.
        gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"), NMXGameData.class);
        // -1 is the default when the argument is missing, and it matches none of the three status
        // constants.
        matchStatus = getArguments().getInt("ARG__MATCH_STATUS", -1);
        matchId = getArguments().getString("ARG__MATCH_ID");
        // Not cancelable, so the user cannot dismiss it while a send is still in flight. Only the
        // send callbacks or showSendError close it.
        progressDialog = new ProgressDialog(getNMXActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        // Not cancelable either, so back cannot skip its button. The button plays the click sound,
        // closes the dialog and always navigates to the pending matches.
        antiHackAlertDialog = new AlertDialog.Builder(getNMXActivity()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                dialog.dismiss();
                getNMXActivity().showPendingMatchesFragment();
            }
        }).setCancelable(false).create();

        final TextView shareTextView = (TextView) v.findViewById(R.id.tv__share);
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The analytics event is logged before the screenshot. An exception from
                    // either step is swallowed, and the button is made visible again below in
                    // every case.
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("share", "start_share", getString(getScreenNameResourceId()));
                    // The share button is hidden only while the screenshot is taken, so it does
                    // not appear in the shared image; it comes back even when that fails.
                    shareTextView.setVisibility(View.INVISIBLE);
                    takeAndShareScreenShot();
                } catch (Exception ignored) {
                }
                shareTextView.setVisibility(View.VISIBLE);
            }
        });

        TextView player1round1TextView = (TextView) v.findViewById(R.id.tv__match_detail_round1_p1);
        TextView player2round1TextView = (TextView) v.findViewById(R.id.tv__match_detail_round1_p2);
        TextView player1round2TextView = (TextView) v.findViewById(R.id.tv__match_detail_round2_p1);
        TextView player2round2TextView = (TextView) v.findViewById(R.id.tv__match_detail_round2_p2);
        TextView player1round3TextView = (TextView) v.findViewById(R.id.tv__match_detail_round3_p1);
        TextView player2round3TextView = (TextView) v.findViewById(R.id.tv__match_detail_round3_p2);
        TextView player1TotalTextView = (TextView) v.findViewById(R.id.tv__match_detail_total_p1);
        TextView player2TotalTextView = (TextView) v.findViewById(R.id.tv__match_detail_total_p2);
        ImageView player1ImageView = (ImageView) v.findViewById(R.id.iv__current_player);
        ImageView player2ImageView = (ImageView) v.findViewById(R.id.iv__opponent);
        TextView player1NameTextView = (TextView) v.findViewById(R.id.tv__current_player);
        TextView player2NameTextView = (TextView) v.findViewById(R.id.tv__opponent);

        // The placeholder is decoded and rounded once and set on both avatars at once, so they
        // show it before Picasso finishes. If rounding yields null, both views keep their layout
        // image.
        Bitmap placeHolder = BitmapFactory.decodeResource(getNMXActivity().getResources(), R.drawable.player_placeholder);
        placeHolder = NMXUtils.getRoundedCornerBitmap(getNMXActivity(), placeHolder);
        if (placeHolder != null) {
            player1ImageView.setImageBitmap(placeHolder);
            player2ImageView.setImageBitmap(placeHolder);
        }

        // Each name falls back to a string resource when the player object is missing or its name
        // is null or empty. A remote avatar is loaded only when the URL is non-empty, and Picasso
        // shows the placeholder while loading and on error.
        if (gameData.getPlayerOne() != null) {
            if (gameData.getPlayerOne().getPlayerName() != null && !gameData.getPlayerOne().getPlayerName().isEmpty()) {
                player1NameTextView.setText(gameData.getPlayerOne().getPlayerName());
            } else {
                player1NameTextView.setText(R.string.player_one);
            }
            if (gameData.getPlayerOne().getPlayerImageUrl() != null && !gameData.getPlayerOne().getPlayerImageUrl().isEmpty()) {
                Picasso.with(getNMXActivity()).
                        load(gameData.getPlayerOne().getPlayerImageUrl())
                        .error(R.drawable.player_placeholder)
                        .placeholder(R.drawable.player_placeholder)
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                // Picasso expects a transformation that returns a new bitmap to
                                // recycle the source itself. Rounding yields a new bitmap here, so
                                // the source is recycled after it is used.
                                Bitmap result = NMXUtils.getRoundedCornerBitmap(getNMXActivity(), source);
                                source.recycle();
                                return result;
                            }

                            @Override
                            public String key() {
                                // Picasso adds this key to its cache key together with the URL, so
                                // the rounded bitmap is cached apart from other transformations of
                                // the same image.
                                return "rounded1";
                            }
                        })
                        .into(player1ImageView);
            }
        } else {
            player1NameTextView.setText(R.string.player_one);
        }
        if (gameData.getPlayerTwo() != null) {
            if (gameData.getPlayerTwo().getPlayerName() != null && !gameData.getPlayerTwo().getPlayerName().isEmpty()) {
                player2NameTextView.setText(gameData.getPlayerTwo().getPlayerName());
            } else {
                player2NameTextView.setText(R.string.player_two);
            }
            if (gameData.getPlayerTwo().getPlayerImageUrl() != null && !gameData.getPlayerTwo().getPlayerImageUrl().isEmpty()) {
                Picasso.with(getNMXActivity()).
                        load(gameData.getPlayerTwo().getPlayerImageUrl())
                        .error(R.drawable.player_placeholder)
                        .placeholder(R.drawable.player_placeholder)
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                Bitmap result = NMXUtils.getRoundedCornerBitmap(getNMXActivity(), source);
                                source.recycle();
                                return result;
                            }

                            @Override
                            public String key() {
                                return "rounded2";
                            }
                        })
                        .into(player2ImageView);
            }
        } else {
            player2NameTextView.setText(R.string.player_two);
        }


        // The list index is the overall order of play, and the switch maps it to a cell. With
        // three results, the cells p1 round 1, p2 round 1 and p2 round 2 are filled and the others
        // keep their layout text. Indices above 5 have no case and are ignored.
        if (gameData.getResultArrayList() != null) {
            // Results alternate between players: p1, p2, p2, p1, p1, p2
            for (int i = 0; i < gameData.getResultArrayList().size(); i++) {
                switch (i) {
                    case 0:
                        player1round1TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                    case 1:
                        player2round1TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                    case 2:
                        player2round2TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                    case 3:
                        player1round2TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                    case 4:
                        player1round3TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                    case 5:
                        player2round3TextView.setText(String.valueOf(gameData.getResultArrayList().get(i).getFinalPoints()));
                        break;
                }
            }
        }

        // For the player's turn, the totals count only rounds in which both players already
        // scored. Every other status overwrites them below with the stored totals.
        int p1TotalScore = 0;
        int p2TotalScore = 0;
        if (matchStatus == MATCH_STATUS_MY_TURN) {
            TextView currentMatchTextView = null;
            TextView scoreToHideTextView = null;
            // matchNumber is the index of the round about to be played, so it must be 0 to 5 here,
            // and the list must hold at least that many results. When the play is the second half
            // of a round, the opponent's score for that round is hidden. For example, matchNumber
            // 3 turns p1 round 2 into the play button and hides p2 round 2 (index 2), and the
            // totals use only indices 0 and 1. From 4 on, the totals add round 2 as well: p1 gets
            // 0 + 3 and p2 gets 1 + 2.
            switch (gameData.getMatchNumber()) {
                case 0:
                    currentMatchTextView = player1round1TextView;
                    break;
                case 1:
                    currentMatchTextView = player2round1TextView;
                    scoreToHideTextView = player1round1TextView;
                    break;
                case 2:
                    currentMatchTextView = player2round2TextView;
                    p1TotalScore = gameData.getResultArrayList().get(0).getFinalPoints();
                    p2TotalScore = gameData.getResultArrayList().get(1).getFinalPoints();
                    break;
                case 3:
                    currentMatchTextView = player1round2TextView;
                    scoreToHideTextView = player2round2TextView;
                    p1TotalScore = gameData.getResultArrayList().get(0).getFinalPoints();
                    p2TotalScore = gameData.getResultArrayList().get(1).getFinalPoints();
                    break;
                case 4:
                    currentMatchTextView = player1round3TextView;
                    p1TotalScore = gameData.getResultArrayList().get(0).getFinalPoints() + gameData.getResultArrayList().get(3).getFinalPoints();
                    p2TotalScore = gameData.getResultArrayList().get(1).getFinalPoints() + gameData.getResultArrayList().get(2).getFinalPoints();
                    break;
                case 5:
                    currentMatchTextView = player2round3TextView;
                    scoreToHideTextView = player1round3TextView;
                    p1TotalScore = gameData.getResultArrayList().get(0).getFinalPoints() + gameData.getResultArrayList().get(3).getFinalPoints();
                    p2TotalScore = gameData.getResultArrayList().get(1).getFinalPoints() + gameData.getResultArrayList().get(2).getFinalPoints();
                    break;
            }
            if (scoreToHideTextView != null) {
                scoreToHideTextView.setText(getString(R.string.hidden));
            }
            // The cell of the round being played becomes a red play label, and the listener below
            // is attached only to that cell.
            currentMatchTextView.setText(R.string.match_detail__play);
            currentMatchTextView.setTextColor(getResources().getColor(R.color.red_text_color));
            currentMatchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getNMXActivity().getSoundManager().playSound(R.raw.button_click);

                    // A result stored under this match id was played but not yet confirmed by the
                    // server. It is appended and sent again without replaying the round. The match
                    // number is increased first, and handleEndTurn reads the last result for its
                    // message.
                    if (getNMXActivity().getAntiHackInfo().containsKey(matchId)) {
                        progressDialog.show();
                        gameData.increaseMatchNumber();
                        gameData.addResult(getNMXActivity().getAntiHackInfo().get(matchId).getResult());
                        handleEndTurn(gameData, matchId);
                    } else if(!NMXApp.getInstance().isPremium() && !getNMXActivity().getConfigManager().isSumHelperEnabledForCount(getNMXActivity())){
                        getNMXActivity().showEnableSumFragment(gameData, matchStatus, matchId);
                    }else{
                        getNMXActivity().showOnlineGameFragment(gameData, matchId);
                    }
                }
            });
        } else if (matchStatus == MATCH_STATUS_COMPLETED) {
            NMXMainActivity activity = getNMXActivity();
            Games.TurnBasedMultiplayer.finishMatch(activity.getApiClient(), matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                @Override
                public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                }
            });
        }

        if (matchStatus != MATCH_STATUS_MY_TURN) {
            // Completed matches and matches on the opponent's turn show the full stored totals,
            // including any round the opponent has only half played.
            p1TotalScore = gameData.getPlayerOneTotalPoints();
            p2TotalScore = gameData.getPlayerTwoTotalPoints();
        }

        // A match number above 5 means all six rounds are recorded. A winner label appears only
        // for a strict lead, so a tie shows neither label.
        if (gameData.getMatchNumber() > 5) {
            if (gameData.getPlayerOneTotalPoints() > gameData.getPlayerTwoTotalPoints()) {
                v.findViewById(R.id.tv__p1_wins).setVisibility(View.VISIBLE);
            } else if (gameData.getPlayerTwoTotalPoints() > gameData.getPlayerOneTotalPoints()) {
                v.findViewById(R.id.tv__p2_wins).setVisibility(View.VISIBLE);
            }
        }

        player1TotalTextView.setText(String.valueOf(p1TotalScore));
        player2TotalTextView.setText(String.valueOf(p2TotalScore));

        // Asks the service, without blocking, whether this match allows a rematch. On failure
        // canRematch keeps its previous value, which starts as false.
        Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                if (loadMatchResult.getStatus().isSuccess()) {
                    TurnBasedMatch match = loadMatchResult.getMatch();
                    canRematch = match.canRematch();
                }
            }
        });

        tournamentScoreRelativeLayout = (RelativeLayout) v.findViewById(R.id.rl__tournament_score);
        // -1000 means no tournament score to show
        int tournamentDelta = getArguments().getInt("ARG__TOURNAMENT_DELTA", NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
        // A delta of zero gets the win label. The number keeps its sign, so -12 shows as "-12"
        // under the lose label.
        if (tournamentDelta != NMXArgs.VAL__TOURNAMENT_DELTA_NULL) {
            tournamentScoreRelativeLayout.setVisibility(View.VISIBLE);
            TextView labelTextView = (TextView) v.findViewById(R.id.tv__tournament_win_lose);
            TextView pointsTextView = (TextView) v.findViewById(R.id.tv__tournament_points);
            if (tournamentDelta >= 0) {
                labelTextView.setText(R.string.you_win);
            } else {
                labelTextView.setText(R.string.you_lose);
            }
            pointsTextView.setText(String.valueOf(tournamentDelta));

            tournamentScoreRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap hides the banner for the rest of this view's life, because nothing
                    // makes it visible again.
                    v.setVisibility(View.GONE);
                }
            });

        } else {
            tournamentScoreRelativeLayout.setVisibility(View.GONE);
        }

        tournamentScoreRelativeLayout = (RelativeLayout) v.findViewById(R.id.rl__tournament_score);
        return v;
    }

    /**
     * Decides by the parity of the recorded results. On the player's turn or in a completed match,
     * an even count (for example 2) means first. On the opponent's turn, an odd count (for example
     * 3) means first. Any other status returns true.
     */
    private boolean currentPlayerIsFirst() {
        if (matchStatus == MATCH_STATUS_MY_TURN || matchStatus == MATCH_STATUS_COMPLETED) {
            return gameData.getResultArrayList().size() % 2 == 0;
        } else if (matchStatus == MATCH_STATUS_THEIR_TURN) {
            return gameData.getResultArrayList().size() % 2 == 1;
        }

        return true;
    }

    /**
     * Returns the first participant whose participant id differs from the one given, or null when
     * every participant has that id.
     */
    private Participant getOpponent(TurnBasedMatch match, String currentPlayerId) {
        for (Participant p : match.getParticipants()) {
            if (!p.getParticipantId().equals(currentPlayerId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Once all six rounds are recorded, back offers a rematch. OK loads the match and asks for a
     * rematch if the service allows one, and the outcome goes to this fragment's onResult.
     * Otherwise, or when the load gives no match, a dialog leads to the pending matches. The
     * method always returns true, so the back press never falls through.
     */
    @Override
    public boolean onBackPressed(boolean ignore) {
        if (gameData.getMatchNumber() > 5) {
            new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.rematch_dialog__message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This local dialog hides the field of the same name. It is closed as soon as
                    // loadMatch answers, whether the load succeeded or not.
                    final ProgressDialog progressDialog = new ProgressDialog(getNMXActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                            TurnBasedMatch match = loadMatchResult.getMatch();
                            progressDialog.dismiss();
                            if (match != null && match.canRematch()) {
                                Games.TurnBasedMultiplayer.rematch(getApiClient(), matchId).setResultCallback(NMXMatchDetailFragment.this);
                            } else {
                                new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.cant_rematch).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getNMXActivity().showPendingMatchesFragment();
                                    }
                                }).setCancelable(false).show();
                            }
                        }
                    });
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getNMXActivity().showPendingMatchesFragment();
                }
            }).setCancelable(false).create().show();
        } else {
            getNMXActivity().showPendingMatchesFragment();
        }

        return true;
    }

    /**
     * Handles the rematch result. Only STATUS_OK does anything: a new match with no data starts a
     * fresh online game, and otherwise its bytes are parsed as JSON. Either way this screen opens
     * on the player's turn with no tournament delta.
     */
    @Override
    public void onResult(TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
        if (initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
            NMXGameData data;
            if (initiateMatchResult.getMatch().getData() == null) {
                data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, getNMXActivity().getConfigManager());
            } else {
                data = new Gson().fromJson(new String(initiateMatchResult.getMatch().getData()), NMXGameData.class);
            }
            getNMXActivity().showMatchDetailFragment(data, MATCH_STATUS_MY_TURN, initiateMatchResult.getMatch().getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
        }
    }

    /**
     * Precondition: updatedData already ends with the new result and its match number has been
     * increased, because the alert message is built from the last result's final points. The match
     * is reloaded so the turn goes to the right participant. If the fragment has no activity or
     * client when the answer arrives, nothing more happens, and a failed load goes to
     * showSendError.
     */
    private void handleEndTurn(final NMXGameData updatedData, final String matchId) {
        antiHackAlertDialog.setMessage(getString(R.string.dialog_anti_hack, updatedData.getResultArrayList().get(updatedData.getResultArrayList().size() - 1).getFinalPoints()));
        Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                if (getNMXActivity() == null || getApiClient() == null) {
                    return;
                }
                if (!loadMatchResult.getStatus().isSuccess()) {
                    showSendError();
                    return;
                }
                // After the increase the match number equals the count of recorded results, so an
                // even number means both players have scored the latest round.
                if (updatedData.getMatchNumber() % 2 == 0) {
                    updatedData.populateArrays();
                }
                final TurnBasedMatch match = loadMatchResult.getMatch();
                String opponentId = NMXGameUtils.getOpponentId(match, getApiClient());
                final String currentPlayerId = NMXGameUtils.getCurrentPlayerId(match, getApiClient());
                // The last match. A player wins when index 1 of the result points is higher than
                // index 0; a winner gets placing 1 and the loser 2, and a tie gives both placing
                // 1. The turn is first taken with the local player as next, so the turn stays with
                // them when finishMatch is called with the same data in the nested callback.
                if (updatedData.getMatchNumber() == NMXConfigHelper.MATCHES) {
                    boolean iWin = updatedData.getResultPoints()[1] > updatedData.getResultPoints()[0];
                    boolean tie = updatedData.getResultPoints()[1] == updatedData.getResultPoints()[0];
                    final ParticipantResult opponentResult, currentPlayerResult;
                    if (tie) {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_TIE, 1);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_TIE, 1);
                    } else if (iWin) {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_LOSS, 2);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_WIN, 1);
                    } else {
                        opponentResult = new ParticipantResult(opponentId, ParticipantResult.MATCH_RESULT_WIN, 1);
                        currentPlayerResult = new ParticipantResult(currentPlayerId, ParticipantResult.MATCH_RESULT_LOSS, 2);
                    }
                    Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), currentPlayerId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                            if (!updateMatchResult.getStatus().isSuccess()) {
                                showSendError();
                                return;
                            }
                            Games.TurnBasedMultiplayer.finishMatch(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), opponentResult, currentPlayerResult).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                                @Override
                                public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                                    if (getNMXActivity() == null) {
                                        return;
                                    }
                                    if (!updateMatchResult.getStatus().isSuccess()) {
                                        showSendError();
                                        return;
                                    }
                                    // Success path, shared by every branch: close the progress
                                    // dialog, drop the stored result, then show the points
                                    // message, whose OK leads to the pending matches.
                                    progressDialog.dismiss();
                                    // The stored pending result is cleared only after the server
                                    // call succeeds. If it fails or the app stops earlier, the
                                    // result can still be resent from this screen.
                                    getNMXActivity().removeAntiHackInfo(matchId);
                                    antiHackAlertDialog.show();
                                    canRematch = match.canRematch();
                                }
                            });
                        }
                    });
                } else if (updatedData.getMatchNumber() == 5) {
                    // At match number 5, the data is sent and the turn passes to the participant
                    // the utility names as next.
                    Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), NMXGameUtils.getNextParticipantId(match, getApiClient())).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                            if (getNMXActivity() == null) {
                                return;
                            }
                            if (!updateMatchResult.getStatus().isSuccess()) {
                                showSendError();
                                return;
                            }
                            if (isMyTurnNext(match, getApiClient())) {
                            }
                            progressDialog.dismiss();
                            getNMXActivity().removeAntiHackInfo(matchId);
                            antiHackAlertDialog.show();
                            canRematch = match.canRematch();
                        }
                    });
                } else if (updatedData.getMatchNumber() < NMXConfigHelper.MATCHES) {
                    // When the player index for the next round differs from the index for the
                    // round just played, the turn passes to the opponent. Otherwise the local
                    // player is named as next, keeps the turn, and plays again after returning to
                    // the matches.
                    if (NMXGameUtils.getPlayerIndex(updatedData.getMatchNumber()) != NMXGameUtils.getPlayerIndex(updatedData.getMatchNumber() - 1)) {
                        Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), NMXGameUtils.getNextParticipantId(match, getApiClient())).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                                if (getNMXActivity() == null) {
                                    return;
                                }
                                if (!updateMatchResult.getStatus().isSuccess()) {
                                    showSendError();
                                    return;
                                }
                                if (isMyTurnNext(match, getApiClient())) {
                                }
                                progressDialog.dismiss();
                                getNMXActivity().removeAntiHackInfo(matchId);
                                antiHackAlertDialog.show();
                            }
                        });
                    } else {
                        Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, new Gson().toJson(updatedData).getBytes(), currentPlayerId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
                                if (getNMXActivity() == null) {
                                    return;
                                }
                                if (!updateMatchResult.getStatus().isSuccess()) {
                                    showSendError();
                                    return;
                                }
                                progressDialog.dismiss();
                                getNMXActivity().removeAntiHackInfo(matchId);
                                antiHackAlertDialog.show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A send that fails keeps the stored result; OK goes back to the matches, where the match
     * opens again with the server's data and the result can be sent again.
     */
    private void showSendError() {
        progressDialog.dismiss();
        // This replaces the points message, and the next handleEndTurn sets it again before any
        // success can show it.
        antiHackAlertDialog.setMessage(getString(R.string.send_result_error_message));
        antiHackAlertDialog.show();
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__match_detail;
    }

    private void rematch(TurnBasedMatch match) {
        Games.TurnBasedMultiplayer.rematch(getApiClient(), match.getMatchId()).setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
            }
        });
    }
}
