/*
 * Shows the basic points, final points and three bonus amounts of the last match, read from the
 * game data passed as JSON in the arguments together with the game type and an optional match id.
 * When the score beats the player's stored leaderboard value, a record label takes the place of
 * the tutorial button. A share button temporarily hides itself and the tutorial button while a
 * screenshot is taken. Tapping anywhere on the screen ends it: local games return to the main menu
 * and, if signed in, submit the final points to two leaderboards, while online games go to the
 * rematch screen.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.gson.Gson;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.leaderboard.GameDataCallback;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;

/**
 * Muestra los resultados de una partida.
 */
public class NMXEndGameFragment extends NMXAbstractFragment {
    private NMXGameData gameData;
    private NMXGameData.NMXGameType gameType;
    private String matchId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__endgame, container, false);

        //Obtenemos el objeto gameData de los argumentos
        gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"), NMXGameData.class);
        // Enum.valueOf throws if the argument is missing or does not name a constant, so the
        // caller must always pass the game type name.
        gameType = NMXGameData.NMXGameType.valueOf(getArguments().getString("ARG__GAME_TYPE"));
        // Null when no match id was given, as for local games; it is passed through unchanged to
        // the tutorial and rematch screens.
        matchId = getArguments().getString("ARG__MATCH_ID", null);
        // The result list must not be empty; the last entry is the match just played.
        final NMXResult matchResult = gameData.getResultArrayList().get(gameData.getResultArrayList().size() - 1);

        //Obtenemos las referencias a las distintas etiquetas del layout
        final TextView pointTextView = (TextView) v.findViewById(R.id.tv__endgame_points);
        final TextView totalPointTextView = (TextView) v.findViewById(R.id.tv__endgame_total_points);
        final TextView bonus10TextView = (TextView) v.findViewById(R.id.tv__endgame_bonus10);
        final TextView bonus25TextView = (TextView) v.findViewById(R.id.tv__endgame_bonus25);
        final TextView bonus50TextView = (TextView) v.findViewById(R.id.tv__endgame_bonus50);

        //Asignamos el listener para el boton de tutorial
        v.findViewById(R.id.tv__endgame_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNMXActivity().showLongTutorialFragment(gameData, matchId);
            }
        });
        //Comprobamos si el record de puntos ha sido superado.
        final TextView recordTextView = (TextView) v.findViewById(R.id.tv__endgame_record);
        if(isRecordScore()) {
            v.findViewById(R.id.tv__endgame_tutorial).setVisibility(View.GONE);
            recordTextView.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.tv__endgame_tutorial).setVisibility(View.VISIBLE);
            recordTextView.setVisibility(View.GONE);
        }
        final TextView shareTextView = (TextView) v.findViewById(R.id.tv__share);
        final View tutorialView = v.findViewById(R.id.tv__endgame_tutorial);
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tutorial button may already be GONE because of a record, so its visibility
                // is saved and restored rather than forced to VISIBLE.
                int tutorialVisibility = tutorialView.getVisibility();
                try {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("share", "start_share", getString(getScreenNameResourceId()));
                    //Ocultamos los botones para que no salgan en la captura
                    shareTextView.setVisibility(View.INVISIBLE);
                    tutorialView.setVisibility(View.INVISIBLE);
                    // Any exception from the capture or share is swallowed; the two buttons come
                    // back either way.
                    takeAndShareScreenShot();
                } catch (Exception e) {
                }
                shareTextView.setVisibility(View.VISIBLE);
                tutorialView.setVisibility(tutorialVisibility);
            }
        });
        //Mostramos los resultados de la ultima partida
        pointTextView.setText(getString(R.string.end_game__points_pattern, matchResult.getBasicPoints()));
        totalPointTextView.setText(getString(R.string.end_game__total_points_pattern, matchResult.getFinalPoints()));
        // Each bonus shown is its count times its multiplier, e.g. bonuses[0] = 3 and molt[0] = 2
        // display 6.
        bonus10TextView.setText(getString(R.string.end_game__bonus10_pattern, matchResult.getBonuses()[0] * matchResult.getBonusesMolt()[0]));
        bonus25TextView.setText(getString(R.string.end_game__bonus25_pattern, matchResult.getBonuses()[1] * matchResult.getBonusesMolt()[1]));
        bonus50TextView.setText(getString(R.string.end_game__bonus50_pattern, matchResult.getBonuses()[2] * matchResult.getBonusesMolt()[2]));

        // The whole root view acts as the continue button, so any tap outside the tutorial and
        // share buttons leaves the screen.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNMXActivity().getSoundManager().playSound(R.raw.button_click);

                if (gameType == NMXGameData.NMXGameType.LOCAL) {
                    //Vuelta al menú principal
                    getNMXActivity().showMainMenuFragment();

                    if (getNMXActivity().isSignedIn()) {
                        // The same final points go to the Play Games leaderboard and, with the
                        // player's id and display name, to NMXLeaderboardHelper, whose callback
                        // only logs success.
                        Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard__top_score), matchResult.getFinalPoints());
                        Player player = getNMXActivity().getCurrentPlayer();
                        NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score), player.getPlayerId(), player.getDisplayName(), matchResult.getFinalPoints(), getNMXActivity(), new GameDataCallback<PlayerScoreDataResult>() {
                            @Override
                            public void onDataLoaded(PlayerScoreDataResult result) {
                                Log.i("mia", "TOP UPLOADED");
                            }
                        });

                    }
                } else if (gameType == NMXGameData.NMXGameType.ONLINE) {
                    //Volver al menú de rematch
                    getNMXActivity().showRematchFragment(gameData, matchId);
                }
            }
        });

        return v;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        // Returns true for every game type; only local games navigate away on back.
        if (gameType == NMXGameData.NMXGameType.LOCAL) {
            getNMXActivity().showMainMenuFragment();
        } else if (gameType == NMXGameData.NMXGameType.ONLINE) {
        }

        return true;
    }

    //Comprueba si la puntuación supera el récord del marcador correspondiente
    private boolean isRecordScore() {
        final NMXResult matchResult = gameData.getResultArrayList().get(gameData.getResultArrayList().size() - 1);

        // Local games, and online games before match 4, compare only the last match's final points
        // with the top-score leaderboard, e.g. stored 1200 and final 1350 give true.
        if (gameType == NMXGameData.NMXGameType.LOCAL || gameData.getMatchNumber()< 4) {

            long totalScore = getNMXActivity().getLeaderboardScore(getString(R.string.leaderboard__top_score));
            return totalScore < matchResult.getFinalPoints();
        } else if (gameType == NMXGameData.NMXGameType.ONLINE && gameData.getMatchNumber()>= 4) {
            // Stays 0 if the current player is neither player one nor player two.
            int points = 0;
            if (gameData.isPlayerOne(getNMXActivity().getCurrentPlayer())) {
                points = gameData.getPlayerOneTotalPoints();

            } else if (gameData.isPlayerTwo(getNMXActivity().getCurrentPlayer())) {
                points = gameData.getPlayerTwoTotalPoints();
            }

            long totalScore = getNMXActivity().getLeaderboardScore(getString(R.string.leaderboard__top_score_online_match));

            // From match 4 on, a record is either the player's cumulative online total beating the
            // online-match leaderboard or the last match alone beating the match-3 leaderboard.
            boolean higherOnlineScore = totalScore < points;

            long threeMatchScore = getNMXActivity().getLeaderboardScore(getString(R.string.leaderboard__top_score_match_3));
            boolean lastMatchHighest = threeMatchScore < matchResult.getFinalPoints();

            return higherOnlineScore || lastMatchHighest;
        }

        // Reached only when the game type is neither LOCAL nor ONLINE and the match number is 4 or
        // more.
        return false;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__end_game;
    }
}
