/*
 * Drives the premium screen and the replay paid in coins through the main activity's own views,
 * with the store answering every purchase as unpaid. Each test starts the activity with startMain,
 * clicks views by id and calls settle or settleUntil so the main looper and the background work
 * run before the assertions. cancelPurchaseScreen answers the purchase screen that a click opened,
 * and reported checks the "Answers" log for the event that the store call's listener logs. The
 * last test checks the replay price formula on the config helper alone.
 */
package eu.zentetix.numix;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXOnlineGameFragment;
import eu.zentetix.numix.fragment.NMXPremiumFragment;
import eu.zentetix.numix.fragment.NMXRematchFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXGameUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 premium screen and J8 replay for coins, against the store stand-in, which answers unpaid. */
public class NMXPremiumTest extends NMXTestBase {

    /** Answers the store's purchase screen, which the last click started, as the user backing out. */
    private static void cancelPurchaseScreen(NMXMainActivity activity) {
        // The most recent startIntentSenderForResult call; the assertion fails if the click never
        // opened the purchase screen.
        ShadowActivity.IntentSenderRequest req = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(req);
        // Feeds RESULT_CANCELED back under the same request code into the activity's
        // onActivityResult, then settles so the listener can log its outcome.
        shadowOf(activity).callOnActivityResult(req.requestCode, Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Whether the game reported this event to Answers (the listener of a store call ran). */
    private static boolean reported(String event) {
        // Only the end of the message is matched, so the event counts whatever prefix the log line
        // carries, and any earlier line in the log with the same ending counts too.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            if (item.msg.endsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void premiumScreenShowsTheStorePriceAndBuyOrRestoreLeaveThePlayerFree() {
        // Set before the start so the test can see the start's inventory check clear it, since the
        // store holds no purchase.
        NMXApp.getInstance().setPremium(true);
        NMXMainActivity activity = startMain();
        // the start's inventory check clears a premium flag that the store does not back
        settleUntil(() -> !NMXApp.getInstance().isPremium());
        View screen = activity.getWindow().getDecorView();
        // The menu is left for the info screen and shown again before premium is opened.
        screen.findViewById(R.id.tv__main_menu__info).performClick();
        settle();
        activity.onBackPressed();
        settle();
        screen.findViewById(R.id.tv__main_menu__premium).performClick();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXPremiumFragment);
        // The price label fills in only once the store answers, so this waits for the text instead
        // of reading it at once.
        settleUntil(() -> textOf(screen, R.id.tv__premium_menu__buy).equals("Buy for \u20ac2.99"));

        text(screen, R.id.tv__premium_menu__buy).performClick();
        settle();
        cancelPurchaseScreen(activity);
        // Backing out of the purchase screen must lead to a failure event, not to premium.
        assertTrue(reported("premium CustomEvent{result=failure}"));
        text(screen, R.id.tv__premium_menu__restore).performClick();
        // Restore opens no screen to cancel, so the test waits for the failure event of the store
        // query instead.
        settleUntil(() -> reported("premium CustomEvent{result=restore_failure}"));
        // After both failures the player is still free: no premium flag, still on the premium
        // screen, banner shown and footer hidden.
        assertFalse(NMXApp.getInstance().isPremium());
        assertTrue(shownFragment(activity) instanceof NMXPremiumFragment);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nmx__fl__banner_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nmx__ll__footer).getVisibility());
    }

    @Test
    public void replayForCoinsUntilShortThenTheUnpaidContinueStartsNoReplay() {
        // Both resets give a new player the default balance of 10 coins and no paid replays.
        resetBackend();
        GamesStore.resetForTests();
        NMXMainActivity activity = startMain();
        View screen = activity.getWindow().getDecorView();
        // A match is created and awaited so the rematch screen has a real match id to pass to the
        // online game.
        String matchId = ((TurnBasedMultiplayer.InitiateMatchResult) Games.TurnBasedMultiplayer.createMatch(activity.getApiClient(),
                randomOpponent()).await()).getMatch().getMatchId();
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, activity.getConfigManager());
        // One round result (120 points, bonuses {1, 0, 0}) gives the rematch screen a played game.
        data.addResult(new NMXResult(120, new int[]{1, 0, 0}, data.getBonusesMolt()));

        // a new player has 10 coins; replays cost 2, then 4, then 8
        String[][] screens = {{"You have 10 coins.", "Play again for 2 coins"}, {"You have 8 coins.", "Play again for 4 coins"}};
        // Each pass shows the balance and price, pays, and waits for the online game to open on
        // the same match: 10 - 2 = 8, then 8 - 4 = 4.
        for (String[] expected : screens) {
            activity.showRematchFragment(data, matchId);
            settle();
            assertEquals(expected[0], textOf(screen, R.id.tv__current_coins));
            assertEquals(expected[1], textOf(screen, R.id.tv__replay));
            text(screen, R.id.tv__replay).performClick();
            settleUntil(() -> shownFragment(activity) instanceof NMXOnlineGameFragment);
            assertEquals(matchId, shownFragment(activity).getArguments().getString("ARG__MATCH_ID"));
        }
        // 10 - 2 - 4 = 4 coins are left after the two replays.
        assertEquals(4, activity.getCoin());

        activity.showRematchFragment(data, matchId);
        settle();
        // The third replay costs 2^3 = 8, more than the 4 coins left, so the button offers a
        // purchase instead.
        assertEquals("A replay costs 8 coins and you have 4.", textOf(screen, R.id.tv__current_coins));
        assertEquals("Buy a replay", textOf(screen, R.id.tv__replay));
        text(screen, R.id.tv__replay).performClick();
        settle();
        // Cancelling the purchase must not start a replay: the rematch screen stays, the coins
        // stay at 4 and the count stays at the 2 paid replays.
        cancelPurchaseScreen(activity);
        assertTrue(reported("continue CustomEvent{result=failure}"));
        assertTrue(shownFragment(activity) instanceof NMXRematchFragment);
        assertEquals(4, activity.getCoin());
        assertEquals(2, activity.getRematchCount());
    }

    @Test
    public void replayCostIsTheConfiguredBaseToThePowerOfReplaysPlusOne() {
        NMXConfigHelper config = NMXApp.getInstance().getConfigManager();
        assertEquals(2, config.getValue("REPLAY_COINS_COST"));
        int[] costs = {2, 4, 8, 16};
        // The price is the base to the power replays + 1: 0 replays gives 2, 1 gives 4, 2 gives 8
        // and 3 gives 16.
        for (int replays = 0; replays < costs.length; replays++) {
            assertEquals(costs[replays], NMXGameUtils.getCoinsForRematch(config, replays));
        }
    }
}
