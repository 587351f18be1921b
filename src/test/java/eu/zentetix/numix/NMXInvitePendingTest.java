/*
 * Runs the main activity under Robolectric to check the invite-a-friend flow, answering
 * invitations, the pending-count badge and the pending-matches sections. Each test first calls
 * startAs, which clears the games store, signs in and starts the activity. Matches are then built
 * directly through the turn-based API, often with a second client made by alice(). invite creates
 * a match on the inviter's turn, and pass hands it on with serialized game data. The screen is
 * then polled with settleUntil until the expected fragment and row or badge counts appear, because
 * the activity reloads matches asynchronously.
 */
package eu.zentetix.numix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.gson.Gson;

import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXAbstractFragment;
import eu.zentetix.numix.fragment.NMXMainMenuFragment;
import eu.zentetix.numix.fragment.NMXMatchDetailFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameMenuFragment;
import eu.zentetix.numix.fragment.NMXPendingMatchesFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 invite a friend and J7 pending matches, with two Play Games stand-in players: the one signed
 * in to the game, and "alice" acting through a client of her own where the job needs an opponent.
 */
public class NMXInvitePendingTest extends NMXTestBase {

    /**
     * Short handle on the static turn-based entry point, used both to build matches and to read
     * them back for assertions.
     */
    private static final TurnBasedMultiplayer TBM = Games.TurnBasedMultiplayer;

    /**
     * Set by startAs; every test must call it before touching the screen.
     */
    private NMXMainActivity activity;
    /**
     * The window's decor view, so lookups reach views of whichever fragment is shown.
     */
    private View screen;

    /** Starts the game fresh, signed in as the given player, on an empty Play Games store. */
    private void startAs(String id, String name) {
        // Cleared before signing in, so matches from an earlier test cannot leak into the badge or
        // the section counts.
        GamesStore.resetForTests();
        signInAs(id, name);
        activity = startMain();
        screen = activity.getWindow().getDecorView();
    }

    /** Alice on a client of her own; the game's player stays signed in. */
    private static GamesApiClient alice(String gamePlayerId, String gamePlayerName) {
        // The client takes the player signed in when it connects, so alice is signed in, the
        // client connects, and then the game's player is signed back in for the rest of the test.
        signInAs("alice", "Alice");
        GamesApiClient alice = new GamesApiClient();
        alice.blockingConnect();
        signInAs(gamePlayerId, gamePlayerName);
        return alice;
    }

    /**
     * Builds an online game with the given number of results and serializes it with Gson for
     * takeTurn. Result i scores 10 + i basic points with zero bonuses and multipliers of 1, and
     * the match number rises once per result. For example, rounds = 2 gives results of 10 and 11
     * points and two increments.
     */
    private static byte[] data(int rounds) {
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, NMXApp.getInstance().getConfigManager());
        for (int i = 0; i < rounds; i++) {
            data.addResult(new NMXResult(10 + i, new int[]{0, 0, 0}, new int[]{1, 1, 1}));
            data.increaseMatchNumber();
        }
        return new Gson().toJson(data).getBytes();
    }

    /** A match from one player inviting another, the inviter's turn, no data yet. */
    private static TurnBasedMatch invite(GoogleApiClient from, String playerId) {
        // Blocks on await, so the match exists in the store before the next call uses its id.
        return TBM.createMatch(from, TurnBasedMatchConfig.builder()
                .addInvitedPlayers(new ArrayList<>(Collections.singletonList(playerId))).build()).await().getMatch();
    }

    /**
     * Takes a turn with data(rounds) and makes the named player's participant the next to play,
     * then returns the updated match. Later steps must use this returned match, not the one passed
     * in.
     */
    private static TurnBasedMatch pass(GoogleApiClient from, TurnBasedMatch match, String toPlayerId, int rounds) {
        return TBM.takeTurn(from, match.getMatchId(), data(rounds), match.getParticipantId(toPlayerId)).await().getMatch();
    }

    private ViewGroup group(int id) {
        return (ViewGroup) screen.findViewById(id);
    }

    /**
     * Reads the participant name shown in the given row.
     */
    private static String rowName(ViewGroup rows, int index) {
        return textOf(rows.getChildAt(index), R.id.tv__participant);
    }

    /**
     * Returns an empty string while the badge is hidden, so a wait for "1" or "2" only succeeds
     * once the badge is both shown and up to date.
     */
    private String badge() {
        View badge = screen.findViewById(R.id.tv__main_menu__pending_count);
        return badge.getVisibility() == View.VISIBLE ? textOf(screen, R.id.tv__main_menu__pending_count) : "";
    }

    /**
     * Always opens the first invitation row, so repeated calls answer the invitations in list
     * order. The dialog must name Alice before the given button is pressed.
     */
    private void answerInvitation(int button) throws Exception {
        group(R.id.ll_invites).getChildAt(0).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Alice"));
        ((AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    /**
     * Alice opens the opponent picker from the online menu. The picker's result is fed back with
     * bob as the only chosen player. The new match should open on its detail screen with "play" in
     * the first slot, and the store should hold exactly one my-turn match that includes bob.
     */
    @Test
    public void inviteAFriendFromTheOnlineMenuOpensTheNewMatch() throws Exception {
        startAs("alice", "Alice");
        text(screen, R.id.tv__main_menu__online_game).performClick();
        settle();
        screen.findViewById(R.id.tv__online_menu__friend).performClick();
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Collections.singletonList("bob"))));
        settleUntil(() -> shownFragment(activity) instanceof NMXMatchDetailFragment);
        assertEquals(activity.getString(R.string.match_detail__play), textOf(screen, R.id.tv__match_detail_round1_p1));
        LoadMatchesResponse mine = TBM.loadMatchesByStatus(activity.getApiClient(), 0, TurnBasedMatch.MATCH_TURN_STATUS_ALL)
                .await().getMatches();
        assertEquals(1, mine.getMyTurnMatches().getCount());
        assertNotNull(mine.getMyTurnMatches().iterator().next().getParticipantId("bob"));
    }

    @Test
    public void anInvitedPlayerDeclinesOneInvitationAndAcceptsAnother() throws Exception {
        // Bob is signed in, and alice sends him two invitations, each carrying one round of data,
        // so both count towards the badge.
        startAs("bob", "Bob");
        GamesApiClient alice = alice("bob", "Bob");
        TurnBasedMatch declined = pass(alice, invite(alice, "bob"), "bob", 1);
        pass(alice, invite(alice, "bob"), "bob", 1);
        settleUntil(() -> "2".equals(badge()));

        text(screen, R.id.tv__main_menu__online_game).performClick();
        settleUntil(() -> shownFragment(activity) instanceof NMXOnlineGameMenuFragment && "2".equals(badge()));
        screen.findViewById(R.id.tv__online_menu__matches).performClick();
        settleUntil(() -> shownFragment(activity) instanceof NMXPendingMatchesFragment && group(R.id.ll_invites).getChildCount() == 2);
        assertEquals("Alice", rowName(group(R.id.ll_invites), 0));

        // Declining removes one invitation row. Accepting the other opens its detail screen, where
        // alice's round stays hidden and bob's slot offers play. Seen from alice, the declined
        // match is now canceled.
        answerInvitation(DialogInterface.BUTTON_NEGATIVE);
        settleUntil(() -> group(R.id.ll_invites).getChildCount() == 1);
        answerInvitation(DialogInterface.BUTTON_POSITIVE);
        settleUntil(() -> shownFragment(activity) instanceof NMXMatchDetailFragment);
        assertEquals(activity.getString(R.string.hidden), textOf(screen, R.id.tv__match_detail_round1_p1));
        assertEquals(activity.getString(R.string.match_detail__play), textOf(screen, R.id.tv__match_detail_round1_p2));
        assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, TBM.loadMatch(alice, declined.getMatchId()).await().getMatch().getStatus());

        // Back on the list, the accepted match has moved to the your-turn section and no
        // invitations remain. The online menu's badge drops to 1, because an accepted my-turn
        // match with data still counts.
        activity.onBackPressed();
        settleUntil(() -> shownFragment(activity) instanceof NMXPendingMatchesFragment && group(R.id.ll_your_turn_container).getChildCount() == 1);
        assertEquals("Alice", rowName(group(R.id.ll_your_turn_container), 0));
        assertEquals(0, group(R.id.ll_invites).getChildCount());
        activity.onBackPressed();
        settleUntil(() -> shownFragment(activity) instanceof NMXOnlineGameMenuFragment && "1".equals(badge()));
    }

    /** Live shake (and other) timers of the process. */
    private static long timers() {
        // Counts threads whose names start with "Timer-", the default name java.util.Timer gives
        // its thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Each reload of a menu with pending matches shakes its badge with one timer, which ends with the menu. */
    @Test
    public void badgeShakeTimersDoNotPileUp() throws Exception {
        // The baseline is taken once the main menu shows its badge, so it already includes that
        // menu's own shake timer.
        startAs("bob", "Bob");
        GamesApiClient alice = alice("bob", "Bob");
        pass(alice, invite(alice, "bob"), "bob", 1);
        settleUntil(() -> "1".equals(badge()));
        long shaking = timers();
        // The first pass reloads the main menu and the second pass reloads the online menu. Each
        // pass triggers three reloads through onTurnBasedMatchReceived(null) and then checks that
        // the timer count has not grown past the baseline.
        for (int menu = 0; menu < 2; menu++) {
            if (menu == 1) {
                text(screen, R.id.tv__main_menu__online_game).performClick();
                settleUntil(() -> shownFragment(activity) instanceof NMXOnlineGameMenuFragment && "1".equals(badge()));
            }
            for (int i = 0; i < 3; i++) {
                ((NMXAbstractFragment) shownFragment(activity)).onTurnBasedMatchReceived(null);
                settle();
            }
            assertTrue(timers() + " timers", timers() <= shaking);
        }
    }

    /**
     * The badge counts invitations and my-turn matches with data (a finished match waiting for my
     * side counts, one I have not played yet does not); each kind has its own section.
     */
    @Test
    public void pendingCountAndSections() throws Exception {
        // Bob's client is the activity's own. Alice's client builds the other side of each match.
        startAs("bob", "Bob");
        GoogleApiClient bob = activity.getApiClient();
        GamesApiClient alice = alice("bob", "Bob");
        pass(alice, invite(alice, "bob"), "bob", 1);                         // invitation
        TurnBasedMatch mine = pass(bob, invite(bob, "alice"), "alice", 1);   // my turn, in a match of mine
        TBM.acceptInvitation(alice, mine.getMatchId());
        // Alice accepts bob's match and passes it back with two rounds, so it is bob's turn in a
        // match that already has data.
        pass(alice, mine, "bob", 2);
        invite(bob, "alice");                                                 // my turn, not played yet
        pass(bob, invite(bob, "alice"), "alice", 1);                          // their turn
        // In each pass alice invites bob, bob accepts and plays three rounds, and alice finishes
        // with six rounds, winning. Only the second match is also finished from bob's side.
        for (int i = 0; i < 2; i++) {                                         // results to see, then finished
            TurnBasedMatch done = pass(alice, invite(alice, "bob"), "bob", 1);
            TBM.acceptInvitation(bob, done.getMatchId());
            pass(bob, done, "alice", 3);
            TBM.finishMatch(alice, done.getMatchId(), data(6), new ParticipantResult(done.getParticipantId("alice"),
                    ParticipantResult.MATCH_RESULT_WIN, 1), new ParticipantResult(done.getParticipantId("bob"),
                    ParticipantResult.MATCH_RESULT_LOSS, 2));
            if (i == 1) {
                TBM.finishMatch(bob, done.getMatchId());
            }
        }
        // Reopening the main menu reloads the matches made above. The badge of 3 covers the
        // invitation, the my-turn match with data and the finished match still waiting for bob,
        // but not the unplayed match.
        activity.showMainMenuFragment();
        settleUntil(() -> shownFragment(activity) instanceof NMXMainMenuFragment && "3".equals(badge()));

        activity.showPendingMatchesFragment();
        // Waits for the last section to fill, then expects exactly one Alice row in each of the
        // five sections.
        settleUntil(() -> shownFragment(activity) instanceof NMXPendingMatchesFragment && group(R.id.ll_gone_container).getChildCount() == 1);
        for (int id : new int[]{R.id.ll_your_turn_container, R.id.ll_history_container, R.id.ll_opponent_turn_container,
                R.id.ll_invites, R.id.ll_gone_container}) {
            assertEquals(1, group(id).getChildCount());
            assertEquals("Alice", rowName(group(id), 0));
        }
    }
}
