package eu.zentetix.numix;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.games.GamesStore;

import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXGameRulesTest;
import eu.zentetix.numix.helper.leaderboard.GameDataCallback;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;
import eu.zentetix.numix.view.NMXFrameLayout;
import eu.zentetix.numix.view.NMXTextView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import github.chenupt.springindicator.SpringIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 training game, J3 tutorials and J4 running-sum help, played through the menu, the game board
 * (drags as touch events on the table) and the end screen.
 */
public class NMXTrainingGameTest extends NMXTestBase {

    /** The board, row by row. */
    private static final int[][] BOARD = {{1, 2, 3, 9}, {4, 4, 5, 1}, {6, 8, 2, 7}, {5, 3, 9, 6}};
    /** The values each column refills with, in order. */
    private static final int[][] REFILLS = {{7, 3}, {9, 8, 1}, {4, 6, 3, 7}, {}};

    private NMXMainActivity activity;
    private View root;

    @Before
    public void resetServices() {
        GamesStore.resetForTests();
        resetBackend();
    }

    private void start() {
        activity = startMain();
        root = activity.getWindow().getDecorView();
    }

    /** Runs the main looper with its clock advancing, so animations and delayed posts run. */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private boolean shows(int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    /** A game whose board and refills are known, lasting the given seconds. */
    private static NMXGameData knownGame(int seconds) {
        NMXGameData data = NMXGameRulesTest.game(BOARD, REFILLS);
        data.setDuration(seconds);
        return data;
    }

    private NMXFrameLayout table() {
        return (NMXFrameLayout) root.findViewById(R.id.fl_table);
    }

    private View cell(int column, int row) {
        NMXFrameLayout table = table();
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).getId() == column + row * 4) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + column + "," + row);
    }

    /** The values on the board, rows split by '|'. */
    private String board() {
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out.append(((NMXTextView) cell(c, r)).getText()).append(c < 3 ? " " : r < 3 ? "|" : "");
            }
        }
        return out.toString();
    }

    private void touch(int action, View cell) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, cell.getX() + cell.getWidth() / 2f,
                cell.getY() + cell.getHeight() / 2f, 0);
        table().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger down on the first cell and drags it over the others ({column, row} pairs). */
    private void select(int... columnRows) {
        for (int i = 0; i < columnRows.length; i += 2) {
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cell(columnRows[i], columnRows[i + 1]));
        }
        idle(200);
    }

    /** Lifts the finger and lets the moves, drops and refills play out. */
    private void release() {
        touch(MotionEvent.ACTION_UP, cell(0, 0));
        idle(3000);
    }

    private String sum() {
        return shows(R.id.tv__current_sum) ? textOf(root, R.id.tv__current_sum) : null;
    }

    private void startGame(NMXGameData data) {
        activity.showTrainingGameFragment(data);
        idle(500);
        root.findViewById(R.id.fl__game_overlay).performClick();
        idle(100);
    }

    @Test
    public void trainingGamePlaysMovesAndEndsOnTheEndScreen() throws Exception {
        start();
        activity.showTrainingGameFragment(knownGame(8));
        idle(500);
        assertEquals("0:08", textOf(root, R.id.tv__current_time));
        root.findViewById(R.id.fl__game_overlay).performClick();
        assertEquals("1 2 3 9|4 4 5 1|6 8 2 7|5 3 9 6", board());

        // Two equal tiles: the last takes their sum, the tile above drops, the column refills,
        // and the new 8 merges with the 8 below it.
        select(0, 1, 1, 1);
        assertEquals("Combine: 8", sum());
        release();
        assertEquals("7 9 3 9|1 2 5 1|6 16 2 7|5 3 9 6", board());
        assertEquals("0", textOf(root, R.id.tv__current_points));
        assertNull(sum());

        // 1 + 2 = 3: 3 x 3 cells.
        select(0, 1, 1, 1, 2, 0);
        assertEquals("Right sum!", sum());
        release();
        assertEquals("3 8 4 9|7 9 5 1|6 16 2 7|5 3 9 6", board());
        assertEquals("9", textOf(root, R.id.tv__current_points));

        // 9 + 2 + 5 = 16: 16 x 4 cells, a bonus of the second tier.
        select(2, 3, 2, 2, 2, 1);
        assertEquals("Sum: 16", sum());
        touch(MotionEvent.ACTION_MOVE, cell(1, 2));
        idle(200);
        release();
        assertEquals("3 1 6 9|7 8 3 1|6 9 7 7|5 3 4 6", board());
        assertEquals("73", textOf(root, R.id.tv__current_points));

        // 7 then 6: neither equal nor a sum, nothing changes.
        select(3, 2, 3, 3);
        assertEquals("Sum: 13", sum());
        release();
        assertEquals("3 1 6 9|7 8 3 1|6 9 7 7|5 3 4 6", board());
        assertEquals("73", textOf(root, R.id.tv__current_points));

        // The clock runs out; a free player passes the (unfilled) interstitial to the end screen.
        settleUntil(() -> shows(R.id.tv__endgame_points));
        assertEquals("Points: 73", textOf(root, R.id.tv__endgame_points));
        assertEquals("Sums up to 9: +10", textOf(root, R.id.tv__endgame_bonus10));
        assertEquals("Sums from 10 to 18: +25", textOf(root, R.id.tv__endgame_bonus25));
        assertEquals("Sums of 19 and more: +0", textOf(root, R.id.tv__endgame_bonus50));
        assertEquals("Total: 108", textOf(root, R.id.tv__endgame_total_points));
        assertTrue(shows(R.id.tv__endgame_record));

        // A tap returns to the menu and sends the total to both leaderboards.
        ((View) root.findViewById(R.id.tv__endgame_points).getParent()).performClick();
        settle();
        assertTrue(shows(R.id.tv__main_menu__training));
        assertEquals(Long.valueOf(108), GamesStore.SCORES.get(activity.getString(R.string.leaderboard__top_score) + "/default_player"));
        AtomicReference<PlayerScoreDataResult> stored = new AtomicReference<>();
        settleUntil(() -> {
            NMXLeaderboardHelper.getPlayerScore(activity.getString(R.string.mia__leaderboard__top_score), "default_player",
                    new GameDataCallback<PlayerScoreDataResult>() {
                        @Override
                        public void onDataLoaded(PlayerScoreDataResult result) {
                            stored.set(result);
                        }
                    });
            settle();
            return stored.get() != null && stored.get().getData() != null;
        });
        assertEquals(108, stored.get().getData().getScore());
    }

    @Test
    public void firstTrainingOpensTheShortTutorialThenTheGame() throws Exception {
        start();
        root.findViewById(R.id.tv__main_menu__training).performClick();
        settle();
        ViewPager pager = (ViewPager) root.findViewById(R.id.vp__welcome);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(root.findViewById(R.id.indicator) instanceof SpringIndicator);
        assertFalse(shows(R.id.tv__play));
        pager.setCurrentItem(2);
        idle(500);
        assertFalse(shows(R.id.tv__play));
        pager.setCurrentItem(3);
        idle(500);
        assertTrue(shows(R.id.tv__play));
        root.findViewById(R.id.tv__play).performClick();
        idle(500);
        // The clock shows MATCH_DURATA of the bundled database: 90 seconds.
        assertEquals("1:30", textOf(root, R.id.tv__current_time));
        assertEquals(16, table().getChildCount());
        assertTrue(shows(R.id.fl__game_overlay));

        activity.onBackPressed();
        settle();
        root.findViewById(R.id.tv__main_menu__training).performClick();
        settle();
        assertNull(root.findViewById(R.id.vp__welcome));
        assertTrue(shows(R.id.fl_table));
    }

    @Test
    public void longTutorialOpensFromTheEndScreenAndReturnsToIt() throws Exception {
        start();
        startGame(knownGame(1));
        settleUntil(() -> shows(R.id.tv__endgame_tutorial));
        assertEquals("Total: 0", textOf(root, R.id.tv__endgame_total_points));
        root.findViewById(R.id.tv__endgame_tutorial).performClick();
        settle();
        ViewPager pager = (ViewPager) root.findViewById(R.id.vp__welcome);
        assertEquals(8, pager.getAdapter().getCount());
        activity.onBackPressed();
        settle();
        assertEquals("Total: 0", textOf(root, R.id.tv__endgame_total_points));

        root.findViewById(R.id.tv__endgame_tutorial).performClick();
        settle();
        pager = (ViewPager) root.findViewById(R.id.vp__welcome);
        pager.setCurrentItem(7);
        idle(500);
        root.findViewById(R.id.tv__play).performClick();
        settle();
        assertTrue(shows(R.id.tv__endgame_total_points));
    }

    /** Starts a game through the menu's own call, drags over two cells and reads the running sum. */
    private boolean sumShown() throws Exception {
        startGame(NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, activity.getConfigManager()));
        select(0, 0, 1, 0);
        boolean shown = sum() != null;
        release();
        activity.onBackPressed();
        settle();
        return shown;
    }

    @Test
    public void runningSumShowsOnlyWhileTheHelpIsOn() throws Exception {
        start();
        // The store's premium answer (unpaid) has been stored.
        settleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getAll().containsValue(Boolean.FALSE));
        // Each game's start counts, training too: the help ends with the NUM_PARTITE_CON_SOMMA-th.
        for (int i = 1; i < activity.getConfigManager().getValue("NUM_PARTITE_CON_SOMMA"); i++) {
            assertTrue(sumShown());
        }
        assertFalse(sumShown());
        activity.enableTempSumHelper();
        assertTrue(sumShown());
        // Leaving the game ends the temporary grant.
        assertFalse(sumShown());
        NMXApp.getInstance().setPremium(true);
        assertTrue(sumShown());
    }
}
