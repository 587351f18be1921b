/*
 * Checks the game rules on NMXGameEngine and NMXGameUtils directly, with Screen as the engine's
 * interface recording what the engine reports. game builds game data with a known board and refill
 * order; engine starts the main activity once per test instance, wires a new Screen to a new
 * engine and calls init. select hands the engine a view whose id encodes a cell, onActionUp ends
 * the move, and board reads the values back row by row with rows split by '|'.
 */
package eu.zentetix.numix.game;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXTestBase;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.game.move.NMXWrongSequenceMove;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.view.NMXTextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the training and online games rest on: judging a move, its points and bonus tier, the
 * round multipliers of the final points, refill and merge, and the end of the clock.
 */
public class NMXGameRulesTest extends NMXTestBase {

    /** Stands in for the game screen: each animation finishes at once, unless it is held. */
    private static class Screen implements NMXGameEngine.NMXGameInterface {
        NMXGameEngine engine;
        boolean holdAnimations;
        /**
         * Stays null until the engine calls updatePoints, which lets a test tell a scoring move
         * from one that scores nothing.
         */
        NMXResult points;
        /**
         * Holds "TYPE value" from the last update, for example "SEQUENCE 3".
         */
        String shownSum;
        /**
         * Starts at -1 so a test can tell whether any clock tick has arrived.
         */
        int lastTime = -1;
        /**
         * A count of one, released by the first onGameEnd, so await tells whether the clock has
         * run out.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        @Override public void onTableCreated(ArrayList<NMXCell> cells) { }
        @Override public void onGameStart(int duration) { }
        @Override public void onGameEnd(NMXGameData gameData) { ended.countDown(); }
        @Override public void onCellSelected(NMXCell cell, int moveSize) { }
        @Override public void updateCurrentMoveValue(int value, int visibility, boolean highlight, NMXMoveType type) {
            shownSum = type + " " + value;
        }
        @Override public void clearCurrentMove() { }
        @Override public void onGameTimeUpdated(int remainingTime) { lastTime = remainingTime; }
        @Override public void onGamePaused() { }
        @Override public void onGameResumedFromPause() { }
        @Override public void makeMove(ArrayList<NMXMove> moveList) {
            // A wrong sequence never reports its animation as finished, and neither does any move
            // while holdAnimations is set; the engine then waits, which
            // touchesWaitForTheMoveAnimation relies on.
            if (!(moveList.get(0) instanceof NMXWrongSequenceMove) && !holdAnimations) {
                engine.onUiAnimationFinished();
            }
        }
        @Override public void updatePoints(NMXResult results) { points = results; }
        /**
         * Clears each popped cell's refill mode and refill flag before reporting the animation as
         * finished, so a refill completes within the same call.
         */
        @Override public void popCells(ArrayList<NMXCell> cells) {
            for (NMXCell cell : cells) {
                cell.setRefillMode(null);
                cell.setNeedRefill(false);
            }
            engine.onUiAnimationFinished();
        }
    }

    private NMXMainActivity activity;
    private Screen screen;

    /**
     * A game with a known board (rows, top first) and the values each column refills with: the
     * game fills column c top-down from the end of column array c, and refills it from the values
     * before those.
     */
    public static NMXGameData game(int[][] rows, int[][] refills) {
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, NMXApp.getInstance().getConfigManager());
        ArrayList<ArrayList<Integer>> columns = new ArrayList<>();
        // Each of the 4 columns gets 100 values, each 2 unless set below.
        for (int i = 0; i < 4; i++) {
            Integer[] values = new Integer[100];
            Arrays.fill(values, 2);
            for (int k = 0; k < 4; k++) {
                // Row k of column i goes to index 99 - k, so the top row sits at 99 and the bottom
                // at 96; for BOARD's column 0 that is 1, 4, 6, 5.
                values[99 - k] = rows[k][i];
            }
            for (int k = 0; k < refills[i].length; k++) {
                // Refill k goes to index 95 - k, just before the board values, so the first refill
                // is taken first; a column can hold at most 96 refills.
                values[95 - k] = refills[i][k];
            }
            columns.add(new ArrayList<>(Arrays.asList(values)));
        }
        data.setCells(columns);
        return data;
    }

    private NMXGameEngine engine(NMXGameData data) {
        // Started once, because select needs a context to build its views.
        if (activity == null) {
            activity = startMain();
        }
        screen = new Screen();
        screen.engine = new NMXGameEngine(data, true);
        screen.engine.setGameInterface(screen);
        // init must run before any select or onActionUp.
        screen.engine.init();
        return screen.engine;
    }

    private void select(int column, int row) {
        NMXTextView view = new NMXTextView(activity);
        // The engine finds the cell through the view id column + row × 4; for example, (2, 1)
        // gives 6.
        view.setId(column + row * 4);
        screen.engine.onCellSelected(view);
    }

    private static String board(NMXGameEngine engine) {
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out.append(engine.getCell(c, r).getValue()).append(c < 3 ? " " : r < 3 ? "|" : "");
            }
        }
        return out.toString();
    }

    private static ArrayList<NMXCell> cells(int... values) {
        ArrayList<NMXCell> out = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Each value gets its own column on row 0, so the cells lie side by side.
            out.add(new NMXCell(values[i], i, 0));
        }
        return out;
    }

    @Test
    public void movesAreJudgedOnAdjacentDistinctCells() {
        // A single cell is no move, all-equal cells combine, and the last value must equal the sum
        // of the ones before it: 2 + 2 = 4 is a sequence, while 5 + 2 ≠ 3 is none.
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_NONE, NMXGameUtils.getMoveType(cells(4)));
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_COMBINE, NMXGameUtils.getMoveType(cells(4, 4, 4)));
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_SEQUENCE, NMXGameUtils.getMoveType(cells(1, 2, 3)));
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_SEQUENCE, NMXGameUtils.getMoveType(cells(2, 2, 4)));
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_NONE, NMXGameUtils.getMoveType(cells(3, 2)));
        assertEquals(NMXGameUtils.NMXMoveType.MOVE_NONE, NMXGameUtils.getMoveType(cells(5, 2, 3)));

        NMXGameEngine engine = engine(game(new int[][]{{1, 2, 3, 9}, {4, 4, 5, 1}, {6, 8, 2, 7}, {5, 3, 9, 6}},
                new int[][]{{7}, {8}, {6}, {}}));
        // Row 0 is 1 2 3 9; (2, 0) is not next to (0, 0), so it is ignored and the sum stays 1.
        select(0, 0);
        assertEquals("NONE 1", screen.shownSum);
        // Not touching the move: left out.
        select(2, 0);
        assertEquals("NONE 1", screen.shownSum);
        select(1, 0);
        select(2, 0);
        assertEquals("SEQUENCE 3", screen.shownSum);
        // Dragging back over a cell counts it once.
        select(1, 0);
        assertEquals("SEQUENCE 3", screen.shownSum);
        // 1 + 2 = 3 scores 3 × 3 cells = 9, and all three cells refill from their columns' first
        // refills: 7, 8 and 6.
        engine.onActionUp();
        assertEquals(9, screen.points.getBasicPoints());
        assertEquals("7 8 6 9|4 4 5 1|6 8 2 7|5 3 9 6", board(engine));
    }

    @Test
    public void touchesWaitForTheMoveAnimation() {
        NMXGameEngine engine = engine(game(new int[][]{{1, 2, 3, 9}, {4, 4, 5, 1}, {6, 8, 2, 7}, {5, 3, 9, 6}},
                new int[][]{{7}, {8}, {6}, {}}));
        // With the animation held, the engine has not finished the move, so the next selection is
        // ignored and the sum still shows the previous move.
        screen.holdAnimations = true;
        select(0, 0);
        select(1, 0);
        select(2, 0);
        engine.onActionUp();
        select(0, 1);
        assertEquals("SEQUENCE 3", screen.shownSum);
        screen.holdAnimations = false;
        engine.onUiAnimationFinished();
        select(0, 1);
        // Once the animation finishes, touches count again: (0, 1) holds 4.
        assertEquals("NONE 4", screen.shownSum);
    }

    @Test
    public void sequencesScoreTheirLastValueTimesCellsAndCountABonusTier() {
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, NMXApp.getInstance().getConfigManager());
        // 2 + 3 = 5 scores 5 × 3 = 15; a combine or a non-move scores 0.
        assertEquals(15, NMXGameUtils.getMovePoints(cells(2, 3, 5), data));
        assertEquals(0, NMXGameUtils.getMovePoints(cells(4, 4), data));
        assertEquals(0, NMXGameUtils.getMovePoints(cells(4, 3), data));
        // The last round adds VARIAZIONE_PUNTI_SOMMA_ROUND3 (1) to the cell count.
        for (int i = 0; i < 4; i++) {
            // Four increases reach the last round, where the count becomes 3 + 1, so the same move
            // scores 5 × 4 = 20.
            data.increaseMatchNumber();
        }
        assertEquals(20, NMXGameUtils.getMovePoints(cells(2, 3, 5), data));
        assertEquals(0, NMXGameUtils.getBonusTier(9));
        assertEquals(1, NMXGameUtils.getBonusTier(10));
        assertEquals(1, NMXGameUtils.getBonusTier(18));
        assertEquals(2, NMXGameUtils.getBonusTier(19));

        // 10 + 9 = 19 scores 19 × 3 = 57 and falls in tier 2, the third bonus slot.
        NMXGameEngine engine = engine(game(new int[][]{{10, 9, 19, 3}, {4, 4, 5, 1}, {6, 8, 2, 7}, {5, 3, 9, 6}},
                new int[][]{{7}, {8}, {6}, {}}));
        select(0, 0);
        select(1, 0);
        select(2, 0);
        engine.onActionUp();
        assertEquals(57, screen.points.getBasicPoints());
        assertArrayEquals(new int[]{0, 0, 1}, screen.points.getBonuses());
    }

    @Test
    public void finalPointsUseTheMultipliersOfTheRound() {
        NMXGameData data = NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, NMXApp.getInstance().getConfigManager());
        // Matches go in pairs sharing multipliers; for the first pair 40 + 2 × 10 + 25 + 50 = 135,
        // using the tier values of 10, 25 and 50 that the training end screen shows.
        int[] expected = {135, 135, 180, 180, 230, 230};
        for (int match = 0; match < 6; match++) {
            assertEquals(expected[match], new NMXResult(40, new int[]{2, 1, 1}, data.getBonusesMolt()).getFinalPoints());
            data.increaseMatchNumber();
        }
    }

    @Test
    public void cellsRefillFromTheirColumnAndEqualCellsMerge() {
        NMXGameEngine engine = engine(game(new int[][]{{5, 1, 2, 9}, {3, 1, 4, 8}, {3, 7, 6, 2}, {6, 2, 5, 7}},
                new int[][]{{4, 8}, {9}, {}, {}}));
        // 1 over 1 combine into 2; the refilled column 1 takes its next value, 9; then 3 over 3
        // merge into 6, which merges with the 6 below into 12, column 0 refilling with 4 and 8.
        select(1, 0);
        select(1, 1);
        engine.onActionUp();
        assertEquals("8 9 2 9|4 2 4 8|5 7 6 2|12 2 5 7", board(engine));
        // Only a combine happened, so the engine never reported points.
        assertNull(screen.points);
        // A column that runs out starts again from its array's values.
        for (int i = 0; i < 96; i++) {
            engine.popCellValue(3);
        }
        assertEquals(9, engine.popCellValue(3));
    }

    @Test
    public void theEndOfTheClockStoresTheRoundResult() throws Exception {
        NMXGameData data = game(new int[][]{{1, 2, 3, 9}, {4, 4, 5, 1}, {6, 8, 2, 7}, {5, 3, 9, 6}},
                new int[][]{{7}, {8}, {6}, {}});
        data.setDuration(3);
        NMXGameEngine engine = engine(data);
        // Started again, the game keeps one clock.
        engine.startGame();
        engine.startGame();
        Thread.sleep(1500);
        // The clock counts down in whole seconds: 1.5 s into a 3 s game leaves 2.
        assertEquals(2, screen.lastTime);
        select(0, 0);
        select(1, 0);
        select(2, 0);
        engine.onActionUp();
        // A paused game keeps its clock.
        engine.pauseGame();
        int pausedAt = screen.lastTime;
        // While paused, the game neither ends within 2.5 s nor moves its clock.
        assertFalse(screen.ended.await(2500, TimeUnit.MILLISECONDS));
        assertEquals(pausedAt, screen.lastTime);
        engine.resumeGame();
        assertTrue(screen.ended.await(10, TimeUnit.SECONDS));
        assertEquals(0, screen.lastTime);
        // The only move, 1 + 2 = 3, stored as one result of 9 points with one tier-0 bonus.
        assertEquals(1, data.getResultArrayList().size());
        NMXResult result = data.getResultArrayList().get(0);
        assertEquals(9, result.getBasicPoints());
        assertArrayEquals(new int[]{1, 0, 0}, result.getBonuses());
        // 9 + 10 = 19, adding the first round's tier-0 bonus value of 10.
        assertEquals(19, result.getFinalPoints());
    }
}
