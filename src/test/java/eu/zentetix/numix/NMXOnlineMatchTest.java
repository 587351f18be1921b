/*
 * Plays online turn-based matches end to end and checks the rules under them, with two players
 * taking turns on one device. signIn destroys the current activity and builds a new one for the
 * named player, so each switch of player behaves like a restart. GamesStore and the backend keep
 * the matches, their data and the tournament rows between turns, and both are emptied before each
 * test. Where one side's moves are only setup, the tests call Games.TurnBasedMultiplayer directly
 * through extra clients from client(), with data built by game() and json(). The UI side goes
 * through helpers such as playRound and openMatch, which click views and wait for the expected
 * fragment.
 */
package eu.zentetix.numix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.gson.Gson;

import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXEnableSumFragment;
import eu.zentetix.numix.fragment.NMXEndGameFragment;
import eu.zentetix.numix.fragment.NMXMatchDetailFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameFragment;
import eu.zentetix.numix.fragment.NMXPendingMatchesFragment;
import eu.zentetix.numix.fragment.NMXRematchFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXPlayer;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.view.NMXFrameLayout;
import eu.zentetix.numix.view.NMXTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J5 (online match against a random opponent, six rounds, finish, tournament points) and J10
 * (Play Games rematch), played by two Play Games stand-in players on one device, and the rules
 * they rest on: turn order, the results at the finish, the resend of a stored partial result.
 */
public class NMXOnlineMatchTest extends NMXTestBase {

    /**
     * Round views in play order, so index i holds the score of round i. The turn order is P1, P2,
     * P2, P1, P1, P2, so P1's rounds are indices 0, 3 and 4 and P2's are 1, 2 and 5. playButton
     * looks for the play label among these views.
     */
    private static final int[] ROUND_VIEWS = {R.id.tv__match_detail_round1_p1, R.id.tv__match_detail_round1_p2,
            R.id.tv__match_detail_round2_p2, R.id.tv__match_detail_round2_p1, R.id.tv__match_detail_round3_p1,
            R.id.tv__match_detail_round3_p2};

    /**
     * Activity of the player signed in last. signIn replaces it and the teardown destroys it; it
     * stays null if a test never signs in.
     */
    private ActivityController<NMXMainActivity> controller;

    @Before
    public void emptyServers() {
        // Emptying both stores means a random-game search cannot join a match left by an earlier
        // test, and tournament rows start from none.
        GamesStore.resetForTests();
        resetBackend();
    }

    @After
    public void signOut() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- J5 ----

    @Test
    public void randomOpponentSixRoundsToTheWinner() throws Exception {
        signIn("alice");
        click(R.id.tv__main_menu__online_game);
        click(R.id.tv__online_menu__random_game);
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
        int[] points = new int[6];
        // Alice creates the match and scores in round 1; the next round is bob's.
        points[0] = playRound(true);
        assertFalse("round 1 hands the turn on", canPlay());

        signIn("bob");
        click(R.id.tv__main_menu__online_game);
        click(R.id.tv__online_menu__random_game);
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
        assertEquals("bob joined alice's match", 1, GamesStore.MATCHES.size());
        // Bob plays his rounds without making a sum.
        points[1] = playRound(false);
        assertTrue("rounds 2 and 3 are bob's", canPlay());
        points[2] = playRound(false);
        assertFalse(canPlay());

        signIn("alice");
        // Alice is back as after a restart and resumes from the your-turn section.
        openMatch(R.id.ll_your_turn_container);
        points[3] = playRound(true);
        assertTrue("rounds 4 and 5 are alice's", canPlay());
        points[4] = playRound(false);
        assertFalse(canPlay());

        signIn("bob");
        openMatch(R.id.ll_your_turn_container);
        // Round 6 finishes the match. Alice scored in her first two rounds and bob in none, which
        // fixes the expected results.
        points[5] = playRound(false);
        assertTrue(points[0] > 0 && points[3] > 0);
        assertFinished(points);
        NMXConfigHelper config = NMXApp.getInstance().getConfigManager();
        // Bob's expected change is two round losses plus a match loss from the config; alice's
        // below uses the matching win values.
        int bobDelta = 2 * config.getValue("VAR_TORNEO_SCONFITTA_ROUND") + config.getValue("VAR_TORNEO_SCONFITTA_PARTITA");
        assertEquals("You lose", textOf(screen(), R.id.tv__tournament_win_lose));
        assertEquals(String.valueOf(bobDelta), textOf(screen(), R.id.tv__tournament_points));
        // The store holds only this one match.
        String matchId = GamesStore.MATCHES.keySet().iterator().next();
        assertEquals(ParticipantResult.MATCH_RESULT_WIN, result(matchId, "p_1"));
        assertEquals(ParticipantResult.MATCH_RESULT_LOSS, result(matchId, "p_2"));
        // Waits until both players have a tournament row.
        Map<String, Integer> tournament = tournamentPoints(2);
        assertEquals(2 * config.getValue("VAR_TORNEO_VITORIA_ROUND") + config.getValue("VAR_TORNEO_VITORIA_PARTITA"),
                (int) tournament.get("alice"));
        assertEquals(bobDelta, (int) tournament.get("bob"));

        signIn("alice");
        // The finished match is in alice's history with the same rounds and winner.
        openMatch(R.id.ll_history_container);
        assertFinished(points);
    }

    // ---- J10 ----

    @Test
    public void playGamesRematchOfFinishedMatch() throws Exception {
        signIn("alice");
        // Only alice uses the UI; the finished match is set up directly through both clients.
        GamesApiClient alice = client("alice"), bob = client("bob");
        // Alice creates the match and takes round 1, bob's createMatch joins it, and bob finishes
        // it with six rounds of data and alice as winner.
        String oldId = Games.TurnBasedMultiplayer.createMatch(alice, randomOpponent()).await().getMatch().getMatchId();
        Games.TurnBasedMultiplayer.takeTurn(alice, oldId, json(game(1, 30)), null).await();
        Games.TurnBasedMultiplayer.createMatch(bob, randomOpponent()).await();
        byte[] finished = json(game(6, 30, 10, 10, 30, 30, 10));
        Games.TurnBasedMultiplayer.finishMatch(bob, oldId, finished,
                new ParticipantResult("p_1", ParticipantResult.MATCH_RESULT_WIN, 1),
                new ParticipantResult("p_2", ParticipantResult.MATCH_RESULT_LOSS, 2)).await();

        openMatch(R.id.ll_history_container);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.tv__p1_wins).getVisibility());
        // Back from the finished match brings up a dialog; its positive button leads to a new
        // match that alice can play.
        controller.get().onBackPressed();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> shown(NMXMatchDetailFragment.class) && canPlay());
        assertEquals(2, GamesStore.MATCHES.size());
        // Keeps the last match in the store's iteration order; the check below confirms it is not
        // the old one.
        TurnBasedMatch rematch = null;
        for (TurnBasedMatch match : GamesStore.MATCHES.values()) {
            rematch = match;
        }
        assertNotEquals(oldId, rematch.getMatchId());
        // The new match keeps the old seats, with alice as p_1 and bob as p_2.
        assertEquals("p_1", rematch.getParticipantId("alice"));
        assertEquals("p_2", rematch.getParticipantId("bob"));
    }

    // ---- rules ----

    /** Rounds alternate P1, P2, P2, P1, P1, P2; the turn goes to an open slot, then to the other player. */
    @Test
    public void turnOrderAndNextParticipant() {
        int[] order = new int[6];
        for (int round = 0; round < 6; round++) {
            // getPlayerIndex maps a round index from 0 to 5 to 0 for P1 and 1 for P2.
            order[round] = NMXGameUtils.getPlayerIndex(round);
        }
        assertEquals("[0, 1, 1, 0, 0, 1]", java.util.Arrays.toString(order));
        GamesApiClient alice = client("alice"), bob = client("bob");
        TurnBasedMatch created = Games.TurnBasedMultiplayer.createMatch(alice, randomOpponent()).await().getMatch();
        // Right after creation alice is alone in the match, so there is no next participant.
        assertNull(NMXGameUtils.getNextParticipantId(created, alice));
        Games.TurnBasedMultiplayer.takeTurn(alice, created.getMatchId(), json(game(1, 30)), null).await();
        // Bob's random search finds alice's match, as the equal ids show.
        TurnBasedMatch joined = Games.TurnBasedMultiplayer.createMatch(bob, randomOpponent()).await().getMatch();
        assertEquals(created.getMatchId(), joined.getMatchId());
        // Once both are in, the next participant is the other player, and bob's opponent is p_1.
        assertEquals("p_2", NMXGameUtils.getNextParticipantId(joined, alice));
        assertEquals("p_1", NMXGameUtils.getNextParticipantId(joined, bob));
        assertEquals("p_1", NMXGameUtils.getOpponentId(joined, bob));
    }

    /** The sixth round's "send result" finishes the match with a winner and a loser, or a tie. */
    @Test
    public void winnerLoserAndTieAtTheFinish() throws Exception {
        // Bob is signed in because the sixth round is his, and his send finishes the match.
        signIn("bob");
        GamesApiClient alice = client("alice"), bob = client("bob");
        // Scores are in play order. Case one: P1 scores 40+40+40 = 120 against P2's 10+10+45 = 65,
        // and P1 takes two round pairs to one. Case two: 120 against 50+50+45 = 145, and P2 takes
        // every pair. Case three: 120 against 40+30+50 = 120, with the pairs 1 to 1 and one tied.
        // Totals and pairs agree in each case.
        int[][] cases = {{40, 10, 10, 40, 40, 45}, {40, 50, 50, 40, 40, 45}, {40, 40, 30, 40, 40, 50}};
        int[][] expected = {{ParticipantResult.MATCH_RESULT_WIN, ParticipantResult.MATCH_RESULT_LOSS},
                {ParticipantResult.MATCH_RESULT_LOSS, ParticipantResult.MATCH_RESULT_WIN},
                {ParticipantResult.MATCH_RESULT_TIE, ParticipantResult.MATCH_RESULT_TIE}};
        // 0 is no view id, so in the tie case neither winner label may be visible.
        int[] winnerView = {R.id.tv__p1_wins, R.id.tv__p2_wins, 0};
        for (int i = 0; i < cases.length; i++) {
            // Each case is a new match holding all six results, with the match number at 5, the
            // last round.
            String id = Games.TurnBasedMultiplayer.createMatch(alice, randomOpponent()).await().getMatch().getMatchId();
            Games.TurnBasedMultiplayer.takeTurn(alice, id, json(game(5, cases[i])), null).await();
            Games.TurnBasedMultiplayer.createMatch(bob, randomOpponent()).await();
            // Opens the send-result screen for this data directly, as at the end of the last
            // round.
            controller.get().showRematchFragment(game(5, cases[i]), id);
            settleUntil(() -> shown(NMXRematchFragment.class));
            click(R.id.tv__send_result);
            settleUntil(() -> shown(NMXMatchDetailFragment.class));
            assertEquals(expected[i][0], result(id, "p_1"));
            assertEquals(expected[i][1], result(id, "p_2"));
            for (int view : new int[]{R.id.tv__p1_wins, R.id.tv__p2_wins}) {
                assertEquals(view == winnerView[i], screen().findViewById(view).getVisibility() == View.VISIBLE);
            }
        }
    }

    /** A round left unfinished is sent from match detail with the stored partial result. */
    @Test
    public void partialResultResentFromMatchDetail() throws Exception {
        signIn("bob");
        GamesApiClient alice = client("alice");
        // Alice creates the match and plays round 1; bob joins through the UI.
        String id = Games.TurnBasedMultiplayer.createMatch(alice, randomOpponent()).await().getMatch().getMatchId();
        Games.TurnBasedMultiplayer.takeTurn(alice, id, json(game(1, 30)), null).await();
        click(R.id.tv__main_menu__online_game);
        click(R.id.tv__online_menu__random_game);
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
        // Bob starts round 2 and scores once, then leaves before the clock runs out.
        startRound(true);
        controller.get().onBackPressed();
        // Back closes the activity, and the unsent round stays as a partial result under the match
        // id.
        assertTrue(controller.get().isFinishing());
        int partial = controller.get().getAntiHackInfo().get(id).getResult().getFinalPoints();
        assertTrue(partial > 0);

        // A new activity for bob, as after a restart; the dialog below shows the partial result
        // was kept for it.
        signIn("bob");
        openMatch(R.id.ll_your_turn_container);
        // Tapping play sends the stored result and tells the player its points.
        playButton().performClick();
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(getString(R.string.dialog_anti_hack, partial), dialogMessage());
        assertTrue(controller.get().getAntiHackInfo().isEmpty());
        // The sent data moves the match on to round index 2, with the partial score as round index
        // 1.
        NMXGameData stored = new Gson().fromJson(new String(GamesStore.MATCHES.get(id).getData()), NMXGameData.class);
        assertEquals(2, stored.getMatchNumber());
        assertEquals(partial, stored.getResultArrayList().get(1).getFinalPoints());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> shown(NMXPendingMatchesFragment.class)
                && ((ViewGroup) screen().findViewById(R.id.ll_your_turn_container)).getChildCount() == 1);
    }

    /** A send that fails, at the match load or at the turn, keeps the stored result and says so. */
    @Test
    public void failedSendsKeepTheStoredResult() throws Exception {
        signIn("bob");
        GamesApiClient alice = client("alice");
        String id = Games.TurnBasedMultiplayer.createMatch(alice, randomOpponent()).await().getMatch().getMatchId();
        Games.TurnBasedMultiplayer.takeTurn(alice, id, json(game(1, 30)), null).await();
        // Bob's client is the activity's own, so disconnecting it makes the app's sends fail.
        GamesApiClient bob = (GamesApiClient) controller.get().getApiClient();
        Games.TurnBasedMultiplayer.createMatch(bob, randomOpponent()).await();
        // A stored result for round index 1, the 40 of game(1, 30, 40), as if that round had been
        // left unsent.
        controller.get().putAntiHackInfo(new NMXMainActivity.NMXAntiHackInfo(id, 1, game(1, 30, 40).getResultArrayList().get(1)));
        // The match data before any send; every failed attempt must leave it as it is.
        String sent = new String(GamesStore.MATCHES.get(id).getData());

        // Each failure point once through the send-result screen.
        for (boolean loadFails : new boolean[]{true, false}) {
            controller.get().showRematchFragment(game(1, 30, 40), id);
            settleUntil(() -> shown(NMXRematchFragment.class));
            sendFailing(bob, loadFails, screen().findViewById(R.id.tv__send_result));
            assertSendFailed(bob, id, sent);
        }
        // Match detail's resend of the stored result.
        for (boolean loadFails : new boolean[]{true, false}) {
            ((ViewGroup) screen().findViewById(R.id.ll_your_turn_container)).getChildAt(0).performClick();
            settleUntil(() -> shown(NMXMatchDetailFragment.class));
            sendFailing(bob, loadFails, playButton());
            assertSendFailed(bob, id, sent);
        }
    }

    // ---- helpers ----

    /** Taps send with the client signed out before the match load, or after it, before the turn. */
    private static void sendFailing(GamesApiClient client, boolean loadFails, View send) {
        if (loadFails) {
            client.disconnect();
        }
        send.performClick();
        // Runs in both cases; with loadFails it finds the client already disconnected.
        client.disconnect();
    }

    /** The player is told, the stored result and the match stay; after sign-in, OK goes to the matches. */
    private void assertSendFailed(GamesApiClient client, String id, String sent) {
        settle();
        assertEquals(getString(R.string.send_result_error_message), dialogMessage());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // No progress dialog may be left showing behind the error.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // The stored result is kept for a later resend, and the match data is unchanged.
        assertTrue(controller.get().getAntiHackInfo().containsKey(id));
        assertEquals(sent, new String(GamesStore.MATCHES.get(id).getData()));
        // Reconnecting before OK lets the pending matches load; the wait needs both the fragment
        // and its one row.
        client.connect();
        settleUntil(client::isConnected);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> shown(NMXPendingMatchesFragment.class)
                && ((ViewGroup) screen().findViewById(R.id.ll_your_turn_container)).getChildCount() == 1);
    }

    /** Starts the game as the player (a new activity, as after a restart) with short rounds. */
    private void signIn(String playerId) {
        // The previous activity goes through pause, stop and destroy first, so the new one starts
        // as after a restart.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The display name is the id with its first letter upper-cased: "alice" becomes "Alice",
        // the name assertFinished expects.
        signInAs(playerId, Character.toUpperCase(playerId.charAt(0)) + playerId.substring(1));
        controller = Robolectric.buildActivity(NMXMainActivity.class).setup();
        // Waits until the new activity reports this player as signed in.
        settleUntil(() -> controller.get().getCurrentPlayer() != null
                && playerId.equals(controller.get().getCurrentPlayer().getPlayerId()));
        try {
            // Sets MATCH_DURATA to 4 in the stored config, then copies every stored row into the
            // config manager so the running app sees the value without another start.
            NMXApp.getInstance().getDatabaseHelper().getRemoteConfigDao()
                    .updateRaw("UPDATE CONSTANT SET value = 4 WHERE key = 'MATCH_DURATA'");
            NMXApp.getInstance().getConfigManager().putAll(NMXApp.getInstance().getDatabaseHelper().getRemoteConfigDao().queryForAll());
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another signed-in client of the Play Games stand-in, for the opponent's side of a setup. */
    private static GamesApiClient client(String playerId) {
        // The player id property chooses who the new client connects as. It is switched for the
        // connect and put back afterwards, so the activity's player stays the same; if no player
        // was set before, it is left at playerId.
        String signedIn = System.getProperty("playgames.player.id");
        System.setProperty("playgames.player.id", playerId);
        GamesApiClient client = new GamesApiClient();
        client.blockingConnect();
        if (signedIn != null) {
            System.setProperty("playgames.player.id", signedIn);
        }
        return client;
    }

    /** Game data after the given rounds, with a result of these basic points per round. */
    private static NMXGameData game(int rounds, int... points) {
        // A fresh online game with alice as player one and bob as player two, the seats the tests
        // expect.
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, NMXApp.getInstance().getConfigManager());
        data.setPlayerOne(new NMXPlayer(new Player("alice", "Alice", null)));
        data.setPlayerTwo(new NMXPlayer(new Player("bob", "Bob", null)));
        // Each result is added with the match number set to its own index, and then the number is
        // set to rounds, which can differ from the count of results. For example, game(1, 30, 40)
        // holds two results but stands at round 1.
        for (int i = 0; i < points.length; i++) {
            data.setMatchNumber(i);
            data.addResult(new NMXResult(points[i], new int[3], data.getBonusesMolt()));
        }
        data.setMatchNumber(rounds);
        return data;
    }

    private static byte[] json(NMXGameData data) {
        // JSON in the platform's default charset; this class decodes stored data with new String,
        // which uses the same default.
        return new Gson().toJson(data).getBytes();
    }

    /** From match detail: play, score once or not, let the clock run out; returns the round's total. */
    private int playRound(boolean score) {
        startRound(score);
        settleUntil(() -> shown(NMXEndGameFragment.class));
        // Read before leaving the end screen; the tap on the fragment's root view moves on to the
        // send-result screen.
        String total = textOf(screen(), R.id.tv__endgame_total_points);
        shownFragment(controller.get()).getView().performClick();
        settleUntil(() -> shown(NMXRematchFragment.class));
        click(R.id.tv__send_result);
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
        // Keeps only the digits of the label, so any words around the number are dropped.
        return Integer.parseInt(total.replaceAll("\\D", ""));
    }

    private void startRound(boolean score) {
        playButton().performClick();
        // Play may first bring up the enable-sum screen, whose play-anyway button goes on to the
        // game.
        settleUntil(() -> shown(NMXOnlineGameFragment.class) || shown(NMXEnableSumFragment.class));
        if (shown(NMXEnableSumFragment.class)) {
            click(R.id.tv__play_anyway);
            settleUntil(() -> shown(NMXOnlineGameFragment.class));
        }
        // Lets 300 ms pass before tapping the overlay.
        passTime(300);
        click(R.id.fl__game_overlay);
        // With score set, a sum must be found and dragged, or the test fails here.
        if (score) {
            assertTrue(dragSum());
        }
    }

    /** Drags over two touching tiles and a third one that holds their sum. */
    private boolean dragSum() {
        // The table's first 16 children form a 4x4 grid, with child i in row i / 4 and column i %
        // 4. All 16 x 16 x 16 orders of three children are tried, skipping repeats. A valid triple
        // needs a touching b, c touching a or b, and value a plus value b equal to value c.
        NMXFrameLayout table = (NMXFrameLayout) screen().findViewById(R.id.fl_table);
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                for (int c = 0; c < 16; c++) {
                    NMXTextView[] cells = {(NMXTextView) table.getChildAt(a), (NMXTextView) table.getChildAt(b),
                            (NMXTextView) table.getChildAt(c)};
                    if (a != b && b != c && a != c && near(a, b) && (near(a, c) || near(b, c))
                            && cells[0].getCellValue() + cells[1].getCellValue() == cells[2].getCellValue()) {
                        // One gesture: down on the centre of a, moves to the centres of b and c,
                        // then up. All events carry the same time.
                        long t = SystemClock.uptimeMillis();
                        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
                        for (int i = 0; i < 3; i++) {
                            table.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], cells[i].getX() + cells[i].getWidth() / 2f,
                                    cells[i].getY() + cells[i].getHeight() / 2f, 0));
                        }
                        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
                        return true;
                    }
                }
            }
        }
        // No such triple is on the board.
        return false;
    }

    /**
     * Touching includes diagonals. 5 (row 1, column 1) and 10 (row 2, column 2) are near; 3 (row
     * 0, column 3) and 4 (row 1, column 0) are not. A tile is near itself, which is why dragSum
     * checks that the indices differ.
     */
    private static boolean near(int a, int b) {
        return Math.abs(a / 4 - b / 4) <= 1 && Math.abs(a % 4 - b % 4) <= 1;
    }

    /** Online menu -> my matches -> the first row of a section -> match detail. */
    private void openMatch(int section) {
        click(R.id.tv__main_menu__online_game);
        click(R.id.tv__online_menu__matches);
        // Waits until the section holds at least one row before opening the first.
        settleUntil(() -> shown(NMXPendingMatchesFragment.class) && ((ViewGroup) screen().findViewById(section)).getChildCount() > 0);
        ((ViewGroup) screen().findViewById(section)).getChildAt(0).performClick();
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
    }

    /** Both players' rounds and totals in match detail, and alice (player one) as the winner. */
    private void assertFinished(int[] points) {
        // Totals add P1's rounds 0, 3 and 4 and P2's rounds 1, 2 and 5. The names below are
        // expected whichever of the two is signed in.
        settleUntil(() -> shown(NMXMatchDetailFragment.class));
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(points[i]), textOf(screen(), ROUND_VIEWS[i]));
        }
        assertEquals(String.valueOf(points[0] + points[3] + points[4]), textOf(screen(), R.id.tv__match_detail_total_p1));
        assertEquals(String.valueOf(points[1] + points[2] + points[5]), textOf(screen(), R.id.tv__match_detail_total_p2));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.tv__p1_wins).getVisibility());
        assertNotEquals(View.VISIBLE, screen().findViewById(R.id.tv__p2_wins).getVisibility());
        assertEquals("Alice", textOf(screen(), R.id.tv__current_player));
        assertEquals("Bob", textOf(screen(), R.id.tv__opponent));
    }

    /** The result the Play Games stand-in recorded for the participant at the finish. */
    @SuppressWarnings("unchecked")
    private static int result(String matchId, String participantId) throws Exception {
        // Reads the match's private results map by reflection, holding GamesStore.LOCK while the
        // match is looked up and read.
        Field results = TurnBasedMatch.class.getDeclaredField("results");
        results.setAccessible(true);
        synchronized (GamesStore.LOCK) {
            return ((Map<String, ParticipantResult>) results.get(GamesStore.MATCHES.get(matchId))).get(participantId).getResult();
        }
    }

    /** The backend's tournament rows, player id -> points, once there are this many. */
    private static Map<String, Integer> tournamentPoints(int rows) {
        // Polls the "competizioni" collection until it holds exactly rows entries, then maps
        // userId to punteggio; a repeated userId keeps the last row's value.
        Map<String, Integer> points = new HashMap<>();
        settleUntil(() -> new MKQuery("competizioni").findAll().doSynchronously().size() == rows);
        for (MKCollection row : new MKQuery("competizioni").findAll().doSynchronously()) {
            points.put(row.getAsString("userId"), row.getAsInt("punteggio"));
        }
        return points;
    }

    private TextView playButton() {
        // The first round view that shows the play label; null when none does, which canPlay reads
        // as nothing to play.
        for (int id : ROUND_VIEWS) {
            if (textOf(screen(), id).equals(getString(R.string.match_detail__play))) {
                return text(screen(), id);
            }
        }
        return null;
    }

    private boolean canPlay() {
        return playButton() != null;
    }

    private String getString(int id, Object... args) {
        // Formats the string resource with args through the current activity.
        return controller.get().getString(id, args);
    }

    private View screen() {
        return controller.get().getWindow().getDecorView();
    }

    private boolean shown(Class<? extends Fragment> type) {
        // Only the current fragment counts, and only once it is resumed with a view, so a wait
        // does not pass during a transition.
        Fragment current = shownFragment(controller.get());
        return type.isInstance(current) && current.isResumed() && current.getView() != null;
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        // Every tap through this helper is followed by 100 ms of passTime.
        passTime(100);
    }
}
