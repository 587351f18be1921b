/*
 * Checks that an ad watched and followed to its end pays out. On the online menu, pending matches
 * and rematch screens it adds COINS_FREE coins each time, and on the enable-sum screen it starts
 * the match with the running-sum help. Ads are seeded once for the class, and the backend is reset
 * after it. Each test waits for ad sync and then builds the main activity. The controller is kept
 * so that MKAdsTest.acceptOfferAndFollowAd can drive it. Balances are checked through the
 * coins_pattern text on screen.
 */
package eu.zentetix.numix;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.zentetix.mkbaas.adv.MKAdsTest;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXOnlineGameFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameMenuFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.view.NMXTextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: following an ad earns coins or the running sum for a match. */
public class NMXAdRewardTest extends NMXTestBase {

    @BeforeClass
    public static void seedAds() throws IOException {
        MKAdsTest.seed();
    }

    @AfterClass
    public static void clearBackend() {
        resetBackend();
    }

    /**
     * Passed to MKAdsTest.acceptOfferAndFollowAd with each offer.
     */
    private ActivityController<NMXMainActivity> main;

    private NMXMainActivity start() throws Exception {
        MKAdsTest.awaitSync();
        main = Robolectric.buildActivity(NMXMainActivity.class).setup();
        settle();
        return main.get();
    }

    private static NMXGameData onlineGame(NMXMainActivity activity) {
        return NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, activity.getConfigManager());
    }

    @Test
    public void followingAnAdAddsFreeCoinsOnTheOnlineMenuPendingMatchesAndRematchScreens() throws Exception {
        NMXMainActivity activity = start();
        // Each followed ad adds free, so the expected balances are coins + free, coins + 2 * free
        // and coins + 3 * free.
        int free = activity.getConfigManager().getValue("COINS_FREE");
        int coins = activity.getCoin();
        activity.findViewById(R.id.tv__main_menu__online_game).performClick();
        // "Coins" before the menu's ad has loaded: no ad yet, and the ads below come from the retry
        for (int i = 0; i < 100 && !(shownFragment(activity) instanceof NMXOnlineGameMenuFragment && shownFragment(activity).isResumed()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        activity.findViewById(R.id.tv__coins).performClick();
        assertEquals(activity.getString(R.string.no_adv), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        settle();

        // an ad closed without following it earns nothing
        activity.findViewById(R.id.tv__coins).performClick();
        // false closes the ad without following it.
        MKAdsTest.acceptOfferAndFollowAd(main, false);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.sorry)));
        ShadowDialog.getLatestDialog().dismiss();
        // The balance is unchanged.
        assertEquals(activity.getString(R.string.coins_pattern, coins), text(activity.getWindow().getDecorView(), R.id.tv__coins).getText());

        activity.findViewById(R.id.tv__coins).performClick();
        MKAdsTest.acceptOfferAndFollowAd(main, true);
        assertEquals(activity.getString(R.string.coins_pattern, coins + free), text(activity.getWindow().getDecorView(), R.id.tv__coins).getText());

        activity.findViewById(R.id.tv__online_menu__matches).performClick();
        settle();
        activity.findViewById(R.id.tv__coins).performClick();
        MKAdsTest.acceptOfferAndFollowAd(main, true);
        assertEquals(activity.getString(R.string.coins_pattern, coins + 2 * free), text(activity.getWindow().getDecorView(), R.id.tv__coins).getText());

        NMXGameData round = onlineGame(activity);
        // A finished round with a result, so the rematch screen has a game to show.
        round.addResult(new NMXResult(40, new int[]{0, 0, 0}, round.getBonusesMolt()));
        activity.showRematchFragment(round, null);
        settle();
        activity.findViewById(R.id.tv__get_coins).performClick();
        MKAdsTest.acceptOfferAndFollowAd(main, true);
        // The rematch summary shows the balance after the third reward.
        assertEquals(activity.getString(R.string.rematch_summary_enought, String.valueOf(coins + 3 * free)),
                text(activity.getWindow().getDecorView(), R.id.tv__current_coins).getText());
    }

    @Test
    public void followingAnAdFromTheEnableSumScreenStartsTheMatchWithTheSumHelp() throws Exception {
        NMXMainActivity activity = start();
        // Calls increaseTrainingGamePlayed NUM_PARTITE_CON_SOMMA times before the enable-sum
        // screen is opened.
        for (int i = 0; i < activity.getConfigManager().getValue("NUM_PARTITE_CON_SOMMA"); i++)
            activity.getConfigManager().increaseTrainingGamePlayed(activity);
        activity.showEnableSumFragment(onlineGame(activity), 1, null);
        settle();
        activity.findViewById(R.id.tv__get_sum_free).performClick();
        MKAdsTest.acceptOfferAndFollowAd(main, true);
        settleUntil(() -> shownFragment(activity) instanceof NMXOnlineGameFragment);

        activity.findViewById(R.id.fl__game_overlay).performClick();
        settle();
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.fl_table);
        NMXTextView cell = null;
        for (int i = 0; cell == null; i++)
            if (table.getChildAt(i) instanceof NMXTextView)
                cell = (NMXTextView) table.getChildAt(i);
        // ACTION_DOWN at the centre of the first NMXTextView cell, in the table's coordinates,
        // since getX and getY are relative to the parent.
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f, 0));
        settle();
        TextView sum = text(activity.getWindow().getDecorView(), R.id.tv__current_sum);
        assertEquals(View.VISIBLE, sum.getVisibility());
        // The sum is visible and shows the tapped cell's value, so the sum help is active.
        assertEquals(activity.getString(R.string.pattern__current_sum, cell.getCellValue()), sum.getText());
    }
}
