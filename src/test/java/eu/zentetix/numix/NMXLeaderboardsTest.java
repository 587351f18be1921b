/*
 * Tests the leaderboards screen and the helper it relies on, against a backend that is reset
 * before and after each test and a freshly cleared games store. Tests first write backend
 * constants through constants(), which loads the whole costanti collection into the config, and
 * write score rows with saveRow. After that, they open the screen and read each tab through
 * page(), or call NMXLeaderboardHelper directly. Async results are caught in one-element arrays
 * and awaited with settleUntil. Two tests finish an online match from the rematch screen and read
 * the tournament or world-cup rows back, sorted by points.
 */
package eu.zentetix.numix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.gson.Gson;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXTournamentLeaderboardFragment;
import eu.zentetix.numix.fragment.NMXWC2LeaderboardFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.helper.leaderboard.GameDataResult;
import eu.zentetix.numix.helper.leaderboard.LeaderboardDataResult;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderbordScore;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;
import eu.zentetix.numix.start.NMXHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J11: the leaderboards screen, its tabs, ranks, rules dialog and world-cup pages, and the rules they rest on. */
public class NMXLeaderboardsTest extends NMXTestBase {

    private NMXMainActivity activity;

    /**
     * Every test runs signed in as lara, so each "Your rank" header refers to her row.
     */
    @Before
    public void signInAsLara() {
        resetBackend();
        GamesStore.resetForTests();
        signInAs("lara", "Lara");
    }

    @After
    public void cleanUp() {
        // Also reset afterwards, so rows do not carry over into other test classes.
        resetBackend();
    }

    @Test
    public void leaderboardTabsListScoresWithThePlayersRankBadgesAndRules() {
        // Losses are stored as negative numbers. The rules dialog below expects their magnitudes
        // (2 and 4), together with 3, 5 and the bonus 7.
        constants("VAR_TORNEO_VITORIA_ROUND", 3, "VAR_TORNEO_VITORIA_PARTITA", 5, "VAR_TORNEO_SCONFITTA_ROUND", -2,
                "VAR_TORNEO_SCONFITTA_PARTITA", -4, "WORLDCUP_PUNTI_BONUS", 7, "NUM_GIOCATORI_A_PUNTI_PER_MONDIALE", 3);
        activity = startMain();
        submit("top_score", "ann", "Ann", 300);
        submit("top_score", "lara", "Lara", 200);
        submit("top_score", "bob", "Bob", 120);
        submit("top_score_match_3", "lara", "Lara", 60);
        submit("top_score_match_3", "bob", "Bob", 90);
        submit("top_score_online_match", "ann", "Ann", 500);
        row("competizioni", "ann", "Ann", 20);
        row("competizioni", "lara", "Lara", 15);
        row("competizioni", "bob", "Bob", 10);
        row("competizioni", "cat", "Cat", 0);
        row("roadtoworldcup", "bob", "Bob", 4);
        row("roadtoworldcup", "lara", "Lara", 8);

        // The road-to-the-world-cup rows were saved with bob first but are listed by points. The +
        // column on the tournament tab matches getScorePoints(position, 3), so positions 0 to 2
        // get 3, 2 and 1, and Cat at position 3 gets nothing.
        ViewPager pager = openLeaderboards();
        assertEquals("[Road to the world cup, Tournament, Top score, Top 3 rounds, Online]", titles(pager).toString());
        assertArrayEquals(new String[]{"1 Lara 8", "2 Bob 4"}, page(pager, 0));
        assertHeader("Your rank: 1 (8 points)");
        assertArrayEquals(new String[]{"1 Ann 20 +3", "2 Lara 15 +2", "3 Bob 10 +1", "4 Cat 0"}, page(pager, 1));
        assertHeader("Your rank: 2 (15 points)");
        assertArrayEquals(new String[]{"1 Ann 300", "2 Lara 200", "3 Bob 120"}, page(pager, 2));
        assertHeader("Your rank: 2 (200 points)");
        assertArrayEquals(new String[]{"1 Bob 90", "2 Lara 60"}, page(pager, 3));
        assertHeader("Your rank: 2 (60 points)");
        // Lara has no online score, so the header stays empty and the info link is invisible on
        // this tab.
        assertArrayEquals(new String[]{"1 Ann 500"}, page(pager, 4));
        assertHeader("");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv__leaderboard_info).getVisibility());

        page(pager, 0);
        activity.findViewById(R.id.tv__leaderboard_info).performClick();
        settle();
        assertEquals(activity.getString(R.string.today_info, 3, 5, 2, activity.getString(R.string.league_rules_2, 4), 7),
                dialogMessage());
    }

    @Test
    public void worldCupFlagOnTheBackendShowsTheWorldCupMenuAndPages() {
        // The flag has to be loaded before startMain, because the menu label is checked straight
        // after the activity starts.
        constants("WORLDCUP_ATTIVA", 1);
        activity = startMain();
        assertEquals(activity.getString(R.string.world_cup),
                ((TextView) activity.findViewById(R.id.tv__main_menu__leaderboard)).getText().toString());
        row("worldcup", "ann", "Ann", 14);
        row("worldcup", "lara", "Lara", 9);
        row("mondiale", "bob", "Bob", 5);
        row("mondiale", "lara", "Lara", 3);

        ViewPager pager = openLeaderboards();
        assertEquals("[World cup 1, World cup 2, Top score, Top 3 rounds, Online]", titles(pager).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv__wc_title).getVisibility());
        assertArrayEquals(new String[]{"1 Ann 14", "2 Lara 9"}, page(pager, 0));
        assertHeader("Your rank: 2 (9 points)");
        // No player-count constant is set here, and the + values match getScorePoints(0, 24) = 52
        // and getScorePoints(1, 24) = 44.
        assertArrayEquals(new String[]{"1 Bob 5 +52", "2 Lara 3 +44"}, page(pager, 1));
        assertHeader("Your rank: 2 (3 points)");
        activity.findViewById(R.id.tv__leaderboard_info).performClick();
        settle();
        assertEquals(activity.getString(R.string.wc_rules_1), dialogMessage());
    }

    /** Rounds: player one plays 0, 3 and 4, player two 1, 2 and 5; the last "send result" ends the match. */
    @Test
    public void finishedOnlineMatchAddsTheTournamentDeltasToBothPlayersRows() {
        constants("VAR_TORNEO_VITORIA_ROUND", 3, "VAR_TORNEO_VITORIA_PARTITA", 5, "VAR_TORNEO_SCONFITTA_ROUND", -2,
                "VAR_TORNEO_SCONFITTA_PARTITA", -4);
        activity = startMain();
        // Lara already has 15 points and Bob has no row. Lara gains 3 for each of her 2 round wins
        // plus 5 for the match: 15 + 6 + 5 = 26. Bob loses 2 for each of 2 rounds plus 4 for the
        // match: 0 − 8 = −8. The tied round adds nothing.
        row("competizioni", "lara", "Lara", 15);
        sendLastRound();
        settleUntil(() -> scores("competizioni").size() == 2 && scores("competizioni").get(0) == 26);
        assertEquals(Arrays.asList(26L, -8L), scores("competizioni"));
    }

    /** In the world cup the deltas add to the world-cup rows, with the bonus once for each qualified player. */
    @Test
    public void worldCupBonusGoesOnceToEachQualifiedPlayer() {
        constants("VAR_TORNEO_VITORIA_ROUND", 3, "VAR_TORNEO_VITORIA_PARTITA", 5, "VAR_TORNEO_SCONFITTA_ROUND", -2,
                "VAR_TORNEO_SCONFITTA_PARTITA", -4, "WORLDCUP_ATTIVA", 1, "WORLDCUP_PUNTI_BONUS", 7);
        // Lara is marked as qualified both in the backend's qualificati collection and in the
        // config's list.
        saveRow("qualificati", "playerId", "lara", "alias", "Lara");
        NMXApp.getInstance().getConfigManager().putAllQualified(new ArrayList<>(Arrays.asList("lara")));
        activity = startMain();
        row("mondiale", "lara", "Lara", 5);
        sendLastRound();
        // Waits until Lara's row has changed from 5, so the assertion reads the updated points.
        // Lara gets 5 + 11 + 7 = 23, and Bob, not qualified, gets −8 with no bonus.
        settleUntil(() -> scores("mondiale").size() == 2 && scores("mondiale").get(0) != 5);
        assertEquals(Arrays.asList(5L + 11 + 7, -8L), scores("mondiale"));
    }

    /** Lara, player one, sends the last round of a match against Bob: she wins it 140 to 80. */
    private void sendLastRound() {
        // The match is created asynchronously, so its id is caught in an array and awaited before
        // the rematch screen opens.
        final String[] matchId = new String[1];
        Games.TurnBasedMultiplayer.createMatch(activity.getApiClient(), TurnBasedMatchConfig.builder()
                .addInvitedPlayers(new ArrayList<>(Arrays.asList("bob"))).build())
                .setResultCallback(result -> matchId[0] = result.getMatch().getMatchId());
        settleUntil(() -> matchId[0] != null);
        // Lara wins rounds 1 and 3, round 2 is a tie, and she wins the match 140 to 80.
        NMXGameData gameData = new Gson().fromJson("{\"matchNumber\":5,\"column\":4,\"row\":4,\"gameType\":\"ONLINE\","
                + "\"resultArrayList\":[" + round(50) + "," + round(40) + "," + round(30) + "," + round(30) + ","
                + round(60) + "," + round(10) + "],\"playerOne\":{\"playerName\":\"Lara\",\"playerId\":\"lara\"},"
                + "\"playerTwo\":{\"playerName\":\"Bob\",\"playerId\":\"bob\"}}", NMXGameData.class);
        activity.showRematchFragment(gameData, matchId[0]);
        settle();
        // Sending the result is what ends the match and triggers the leaderboard updates that the
        // callers wait for.
        activity.findViewById(R.id.tv__send_result).performClick();
    }

    @Test
    public void unreachableBackendEndsEachTabsSpinner() throws IOException {
        activity = startMain();
        // With the backend stopped, each of the first three tabs must hide its spinner and keep
        // its list hidden rather than load forever.
        MKBackendStandIn.stop();
        try {
            ViewPager pager = openLeaderboards();
            for (int position = 0; position < 3; position++) {
                pager.setCurrentItem(position, false);
                View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
                settleUntil(() -> page.findViewById(R.id.pb__loading).getVisibility() == View.GONE);
                assertEquals(View.GONE, page.findViewById(R.id.rv__leaderboard).getVisibility());
            }
        } finally {
            // Restarted in finally, so later tests have a backend even if an assertion fails.
            NMXHost.startBackend();
        }
    }

    @Test
    public void submitKeepsTheBestScoreAndTopScoresAndRankFollowTheScores() {
        activity = startMain();
        submit("top_score", "ann", "Ann", 100);
        submit("top_score", "bob", "Bob", 100);
        // Submitting returns the stored best score: 150 after 200 leaves 200, and 250 replaces it.
        assertEquals(200, submit("top_score", "lara", "Lara", 200).getScore());
        assertEquals(200, submit("top_score", "lara", "Lara", 150).getScore());
        assertEquals(250, submit("top_score", "lara", "Lara", 250).getScore());
        // Cat's score goes to another leaderboard, so it never appears in top_score.
        submit("top_score_online_match", "cat", "Cat", 999);

        LeaderboardDataResult[] top = new LeaderboardDataResult[1];
        NMXLeaderboardHelper.loadTopScores("top_score", 10, 0, result -> top[0] = result);
        settleUntil(() -> top[0] != null);
        assertEquals("[1 lara 250, 2 ann 100, 3 bob 100]", describe(top[0].getData()));
        top[0] = null;
        // A count of 1 at offset 1 returns only the second row of the full list.
        NMXLeaderboardHelper.loadTopScores("top_score", 1, 1, result -> top[0] = result);
        settleUntil(() -> top[0] != null);
        assertEquals("[2 ann 100]", describe(top[0].getData()));

        PlayerScoreDataResult[] mine = new PlayerScoreDataResult[1];
        NMXLeaderboardHelper.getPlayerScore("top_score", "bob", result -> mine[0] = result);
        settleUntil(() -> mine[0] != null);
        // Bob is asked for while tied with ann on 100, and comes back with display rank 2, though
        // the full list shows him third.
        assertEquals("2", mine[0].getData().getDisplayRank());
        mine[0] = null;
        NMXLeaderboardHelper.getPlayerScore("top_score", "cat", result -> mine[0] = result);
        settleUntil(() -> mine[0] != null);
        // A player with no score on the leaderboard gives a successful result with null data, not
        // an error.
        assertEquals(GameDataResult.ResultStatus.RESULT_OK, mine[0].getResultStatus());
        assertNull(mine[0].getData());
    }

    @Test
    public void tournamentPointsFollowThePosition() {
        // Points for positions 0 to 9 with 24 players. The last position (23) gives 1, and a
        // position equal to the player count gives 0.
        int[] expected24 = {52, 44, 37, 31, 26, 22, 19, 17, 16, 15};
        for (int position = 0; position < expected24.length; position++) {
            assertEquals(expected24[position], NMXTournamentLeaderboardFragment.getScorePoints(position, 24));
        }
        assertEquals(1, NMXTournamentLeaderboardFragment.getScorePoints(23, 24));
        assertEquals(0, NMXTournamentLeaderboardFragment.getScorePoints(24, 24));
        assertEquals(2, NMXTournamentLeaderboardFragment.getScorePoints(0, 2));
        // The world-cup-2 fragment must give the same points as the tournament fragment for every
        // count from 1 to 39, including position == players.
        for (int players = 1; players < 40; players++) {
            for (int position = 0; position <= players; position++) {
                assertEquals(NMXTournamentLeaderboardFragment.getScorePoints(position, players),
                        NMXWC2LeaderboardFragment.getScorePoints(position, players));
            }
        }
    }

    private static String round(int points) {
        // JSON for one result with the given basic points and neutral bonuses, in the form Gson
        // reads into NMXGameData.
        return "{\"basicPoints\":" + points + ",\"bonuses\":[0,0,0],\"bonusesMolt\":[1,1,1]}";
    }

    /** Puts constants on the backend's costanti collection and loads what it holds into the config, as NMXApp does. */
    private static void constants(Object... keysAndValues) {
        // Arguments come in key/value pairs, stored as idCostant/costant rows.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            saveRow("costanti", "idCostant", keysAndValues[i], "costant", keysAndValues[i + 1]);
        }
        List<NMXRemoteConstant> loaded = new ArrayList<>();
        // Reads back the whole collection, so constants saved earlier in the same test are loaded
        // into the config again as well.
        for (MKCollection constant : new MKQuery("costanti").findAll().doSynchronously()) {
            loaded.add(constant.extractMKObject(NMXRemoteConstant.class));
        }
        NMXApp.getInstance().getConfigManager().putAll(loaded);
    }

    private static void row(String collection, String userId, String alias, int points) {
        // A tournament-style row: the user id, the alias shown as the name, and the points under
        // punteggio.
        saveRow(collection, "userId", userId, "alias", alias, "punteggio", points);
    }

    private static NMXLeaderbordScore submit(String leaderboardId, String playerId, String name, long score) {
        // The helper answers through a callback, so the result is caught in an array and awaited
        // before its data is returned.
        PlayerScoreDataResult[] saved = new PlayerScoreDataResult[1];
        NMXLeaderboardHelper.submitScore(leaderboardId, playerId, name, score, RuntimeEnvironment.getApplication(),
                result -> saved[0] = result);
        settleUntil(() -> saved[0] != null);
        return saved[0].getData();
    }

    /** The points of the tournament (competizioni) or world-cup (mondiale) rows, highest first. */
    private static List<Long> scores(String collection) {
        List<Long> scores = new ArrayList<>();
        MKQuery query = new MKQuery(collection);
        // Sorted on the backend by points, highest first, so tests can check the winner's row at
        // index 0.
        query.orderDescendingByKey("punteggio");
        for (MKCollection row : query.findAll().doSynchronously()) {
            scores.add(row.<NMXTournamentData>extractMKObject(NMXTournamentData.class).getScore());
        }
        return scores;
    }

    private static String describe(List<NMXLeaderbordScore> scores) {
        List<String> out = new ArrayList<>();
        for (NMXLeaderbordScore score : scores) {
            out.add(score.getDisplayRank() + " " + score.getPlayerId() + " " + score.getScore());
        }
        return out.toString();
    }

    /**
     * Opens the screen from the main menu entry and returns its pager.
     */
    private ViewPager openLeaderboards() {
        activity.findViewById(R.id.tv__main_menu__leaderboard).performClick();
        settle();
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    private static List<CharSequence> titles(ViewPager pager) {
        List<CharSequence> titles = new ArrayList<>();
        // Collects the adapter's page titles in tab order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i));
        }
        return titles;
    }

    /** Selects a tab, waits for its list and returns its rows as "rank name score [points]". */
    private String[] page(ViewPager pager, int position) {
        // Switches without animation, so the page's list can be awaited at once.
        pager.setCurrentItem(position, false);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.rv__leaderboard);
        // Waits until the list is shown, then settles once more so its adapter can bind the loaded
        // rows.
        settleUntil(() -> list.getVisibility() == View.VISIBLE);
        settle();
        // RecyclerView only creates row views during layout, so it is measured and laid out at a
        // fixed 480×2000 size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            // A row's texts are joined by newlines; replacing them with spaces gives strings such
            // as "1 Lara 8".
            rows[i] = texts(list.getChildAt(i)).trim().replace('\n', ' ');
        }
        return rows;
    }

    private void assertHeader(String expected) {
        // The header follows the selected tab, so it is checked after each page switch. An empty
        // string means lara has no row on that tab.
        TextView rank = (TextView) activity.findViewById(R.id.tv__rank);
        settleUntil(() -> expected.equals(rank.getText().toString()));
    }

}
