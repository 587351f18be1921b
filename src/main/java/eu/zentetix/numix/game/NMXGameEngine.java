/*
 * Runs one timed match on a grid of numbered cells whose values are drawn from one stack per
 * column, seeded from the game data. Touched cells that neighbour the current selection build up a
 * move. When the finger lifts, NMXGameUtils classifies the move as a sequence, a combine or
 * neither, the engine updates the score and the cells, and the listener animates the result. Each
 * onUiAnimationFinished call reruns the refill, which drops, pops and auto-combines cells over as
 * many animation rounds as needed, while the shared isMoving flag keeps touches out. The listener
 * must be set before init, and init must run before cells are touched.
 */
package eu.zentetix.numix.game;

import eu.zentetix.numix.game.move.NMXCombineMove;
import eu.zentetix.numix.game.move.NMXDropDownMove;
import eu.zentetix.numix.game.move.NMXSequenceMove;
import eu.zentetix.numix.game.move.NMXWrongSequenceMove;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.view.NMXFrameLayout;
import eu.zentetix.numix.view.NMXTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class NMXGameEngine implements NMXTextView.OnCellSelectedListener, NMXFrameLayout.NMXTableListener {
    /**
     * Row-major list whose index equals getTextViewIndex and the touched text view's id. Here
     * gameData.getColumn() is used as the row stride, and newGame sets it to the same COLUMNS
     * value that NMXCell uses.
     */
    private ArrayList<NMXCell> cellsArrayList;
    private NMXGameData gameData;
    private NMXGameInterface listener;
    private NMXGameStatus gameStatus;

    /**
     * Cells in the order they were touched; a cell touched again is added again, so duplicates can
     * occur.
     */
    private ArrayList<NMXCell> currentMove;
    private ArrayList<NMXResult> pastResults;
    /**
     * One stack per column. Because pop takes the last value added, each column hands out its list
     * from the end toward the start.
     */
    private Stack<Integer>[] numberStackArray;
    private Timer timeTimer;
    private int points;
    private int secondsRemaining;
    /**
     * One counter per bonus tier, indexed by the tier that NMXGameUtils.getBonusTier returns.
     */
    private int[] bonuses;
    /**
     * True while a move or refill animation is running; onCellSelected ignores touches until it is
     * false again.
     */
    private boolean isMoving = false;
    private boolean currentSumHelpEnabled;
    /**
     * Column to row to cell, filled by generateCells and read by getCell.
     */
    private HashMap<Integer, HashMap<Integer, NMXCell>> cellMap;

    /**
     * populateStacks reads gameData's column count and cells, so gameData must already hold its
     * column lists, as newGame ensures.
     */
    public NMXGameEngine(NMXGameData gameData, boolean currentSumHelpEnabled) {
        this.gameStatus = NMXGameStatus.CREATED;
        this.gameData = gameData;
        this.cellsArrayList = new ArrayList<>();
        this.currentMove = new ArrayList<>();
        this.pastResults = new ArrayList<>();
        this.bonuses = new int[3];
        populateStacks();
        this.currentSumHelpEnabled = currentSumHelpEnabled;
    }

    /**
     * Each distinct cell counts once; since NMXCell does not override equals, identity decides.
     * For example, a move of a(3), b(4), a(3) sums to 7.
     */
    public static int getCurrentSum(ArrayList<NMXCell> move) {
        ArrayList<NMXCell> noDuplicateMoveArrayList = new ArrayList<NMXCell>();
        for (NMXCell cell : move) {
            if (!noDuplicateMoveArrayList.contains(cell)) {
                noDuplicateMoveArrayList.add(cell);
            }
        }
        int result = 0;
        for (NMXCell cell : noDuplicateMoveArrayList) {
            result += cell.getValue();
        }
        return result;
    }

    private void populateStacks() {
        // Java cannot create a generic array directly, so a raw Stack array is created and cast.
        numberStackArray = (Stack<Integer>[]) new Stack[gameData.getColumn()];
        int count = 0;
        for (ArrayList<Integer> column : gameData.getCells()) {
            numberStackArray[count] = new Stack<Integer>();
            numberStackArray[count].addAll(column);
            count++;
        }
    }

    /**
     * Once all values of a column have been drawn, the same list is loaded again, so a column
     * repeats its values in cycles of ARRAY_LENGTH draws.
     */
    public int popCellValue(int column) {
        // Refill an exhausted stack with the column's original values
        if (numberStackArray[column].empty()) {
            numberStackArray[column].addAll(gameData.getCells().get(column));
        }
        return numberStackArray[column].pop();
    }

    public void setGameInterface(NMXGameInterface listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener right away, so setGameInterface must come first.
     */
    public void init() {
        this.gameStatus = NMXGameStatus.INIT;
        generateCells();
        listener.onTableCreated(cellsArrayList);
    }

    public void pauseGame() {
        this.gameStatus = NMXGameStatus.PAUSED;
        listener.onGamePaused();
    }

    /**
     * Any status becomes RUNNING, but the listener only hears about a resume when the game was
     * paused.
     */
    public void resumeGame() {
        NMXGameStatus oldStatus = gameStatus;
        this.gameStatus = NMXGameStatus.RUNNING;
        if (oldStatus == NMXGameStatus.PAUSED) {
            listener.onGameResumedFromPause();
        }
    }

    /**
     * Cancels any earlier timer first so that two countdowns never tick at once. The task runs on
     * java.util.Timer's own thread, so the listener gets its time and end callbacks there. It
     * first fires one second after start and then every second; ticks while the game is not
     * RUNNING change nothing, so paused time does not count. With a duration of 60, the game ends
     * on the 60th running tick.
     */
    public void startGame() {
        stopGame();
        this.gameStatus = NMXGameStatus.RUNNING;
        secondsRemaining = gameData.getDuration();
        timeTimer = new Timer();
        TimerTask timeUpdateTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (gameStatus == NMXGameStatus.RUNNING) {
                    secondsRemaining--;
                    listener.onGameTimeUpdated(secondsRemaining);
                    if (secondsRemaining <= 0) {
                        listener.onGameTimeUpdated(secondsRemaining);
                        // Records the final score under the current match number before the
                        // listener is told the game has ended.
                        gameData.addResult(new NMXResult(points, bonuses, gameData.getBonusesMolt()));
                        listener.clearCurrentMove();
                        // Setting ENDED before cancelling makes any tick that still runs do
                        // nothing.
                        gameStatus = NMXGameStatus.ENDED;
                        listener.onGameEnd(gameData);
                        timeTimer.cancel();
                        timeTimer.purge();
                    }
                }
            }

        };
        timeTimer.scheduleAtFixedRate(timeUpdateTimerTask, 1000, 1000);
        listener.onGameStart(gameData.getDuration());
    }

    /**
     * Stops the clock for good, as when the game screen goes away before the time is up.
     */
    public void stopGame() {
        if (timeTimer != null) {
            timeTimer.cancel();
        }
    }

    /**
     * Rows run in the outer loop and columns in the inner loop, so the list order matches
     * getTextViewIndex. The top row takes the first value popped from each column.
     */
    public void generateCells() {
        cellMap = new HashMap<>();
        for (int i = 0; i < gameData.getRow(); i++) {
            for (int k = 0; k < gameData.getColumn(); k++) {
                // The value is popped from the stack of column k, as the refills are.
                NMXCell currentCell = new NMXCell(popCellValue(k), k, i);
                cellsArrayList.add(currentCell);
                if (cellMap.get(k) == null) {
                    cellMap.put(k, new HashMap<Integer, NMXCell>());
                }
                cellMap.get(k).put(i, currentCell);
            }
        }
    }

    /**
     * Works only after generateCells has built cellMap.
     */
    public NMXCell getCell(int column, int row) {
        return cellMap.get(column).get(row);
    }

    /**
     * clone gives a new list that holds the same cell objects.
     */
    public ArrayList<NMXCell> getCellsArrayList() {
        return (ArrayList<NMXCell>) cellsArrayList.clone();
    }

    /**
     * Input stays blocked when a move's animation has just started; the refill enables it again.
     */
    private void clearCurrentMove() {
        // The flag is set while selections are cleared and then restored, so a true value set by
        // engineDoCombine or engineDoSequence during onActionUp survives.
        boolean moving = isMoving;
        isMoving = true;
        for (NMXCell cell : cellsArrayList) {
            cell.setIsSelected(false);
        }
        currentMove.clear();
        isMoving = moving;
    }

    /**
     * The last cell takes the sum of all distinct cells in the move, and the other cells are
     * marked for refill with no mode chosen, so that the refill decides how to fill them. For
     * example, a move of 2, 3, 4 leaves 9 in the last cell. The auto-combine also calls this with
     * a cell and the cell below it, so two stacked 4s leave an 8 in the lower cell.
     */
    private void engineDoCombine(ArrayList<NMXCell> move) {
        isMoving = true;
        NMXCell lastCell = move.get(move.size() - 1);
        lastCell.setValue(getCurrentSum(move));
        ArrayList<NMXCell> cellToMove = new ArrayList<NMXCell>();
        for (int i = 0; i < move.size() - 1; i++) {
            NMXCell currentNumber = move.get(i);
            cellToMove.add(currentNumber);
            currentNumber.setNeedRefill(true);
            currentNumber.setRefillMode(null);
        }
        ArrayList<NMXMove> nmxMoves = new ArrayList<NMXMove>();
        NMXCombineMove combineMove = new NMXCombineMove(cellToMove, lastCell);
        nmxMoves.add(combineMove);
        listener.makeMove(nmxMoves);
    }

    /**
     * Every cell of the sequence is emptied for refill. The bonus tier comes from the value of the
     * last unique cell.
     */
    private void engineDoSequence(ArrayList<NMXCell> move) {
        isMoving = true;
        for (NMXCell cell : move) {
            cell.setNeedRefill(true);
            cell.setRefillMode(null);
        }
        int bonusLevel = NMXGameUtils.getBonusTier(getCurrentMoveUniqueCells().get(getCurrentMoveUniqueCells().size() - 1).getValue());
        ArrayList<NMXMove> nmxMoveArrayList = new ArrayList<NMXMove>();
        NMXSequenceMove sequenceMove = new NMXSequenceMove(move, bonusLevel);
        nmxMoveArrayList.add(sequenceMove);
        listener.makeMove(nmxMoveArrayList);
    }

    /**
     * Changes no cells and leaves isMoving unset, so the player can keep playing while the
     * listener shows the rejected move.
     */
    private void engineDoWrongSequence(ArrayList<NMXCell> move) {
        ArrayList<NMXMove> nmxMoveArrayList = new ArrayList<NMXMove>();
        nmxMoveArrayList.add(new NMXWrongSequenceMove());
        listener.makeMove(nmxMoveArrayList);
    }

    /**
     * Only sequences score, and updatePoints runs before the cells are emptied. Combines add no
     * points here.
     */
    private void makeMoves() {
        switch (NMXGameUtils.getMoveType(getCurrentMoveUniqueCells())) {
            case MOVE_SEQUENCE:
                updatePoints();
                engineDoSequence(getCurrentMoveUniqueCells());
                break;
            case MOVE_COMBINE:
                engineDoCombine(getCurrentMoveUniqueCells());
                break;
            case MOVE_NONE:
                engineDoWrongSequence(getCurrentMoveUniqueCells());
                break;
        }
    }

    /**
     * The first cell is always accepted. A later cell must lie within one step, diagonals
     * included, of any cell already selected, not only the last one. With (2,2) selected, (3,3) is
     * accepted and (4,2) is rejected; a cell that is already selected passes with a distance of 0.
     */
    private boolean checkSelection(NMXCell cell) {
        boolean result = true;
        if (currentMove != null && !currentMove.isEmpty()) {
            result = false;
            for (NMXCell mem : currentMove) {
                if (Math.abs(mem.getColumn() - cell.getColumn()) <= 1
                    && Math.abs(mem.getRow() - cell.getRow()) <= 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the lowest empty slot directly below the cell, moves the cell's value there and marks
     * the cell itself for refill. For example, if rows 2 and 3 of a column are empty, a cell in
     * row 1 moves its value to row 3 and row 1 becomes empty. Returns null when the cell below is
     * not empty.
     */
    private NMXDropDownMove checkDropDownMove(NMXCell cellToCalculateMove) {
        NMXDropDownMove result = null;
        NMXCell current = cellToCalculateMove;
        NMXCell temp;

        // Walk down past every cell that is waiting to be refilled
        while (current != null) {
            temp = getCellBelow(current);
            if (temp != null && temp.isNeedRefill()) {
                current = temp;
            } else {
                break;
            }
        }

        if (current != null && !current.equals(cellToCalculateMove)) {
            cellToCalculateMove.setNeedRefill(true);
            current.setNeedRefill(false);
            current.setRefillMode(null);
            current.setValue(cellToCalculateMove.getValue());
            result = new NMXDropDownMove(cellToCalculateMove, current);
        }
        return result;
    }

    /**
     * The refill has three stages. First, cells drop into empty slots below them; then empty cells
     * get values from above or from the column stack; then equal vertical neighbours combine. Each
     * stage that hands work to the listener returns, and the next onUiAnimationFinished call
     * reruns this method.
     */
    private void engineRefillTable() {
        isMoving = true;
        ArrayList<NMXMove> moveList = new ArrayList<NMXMove>();
        // Scanning from the bottom row upward lets a lower cell drop first. Its freed slot is then
        // empty when the cells above it are checked, so a whole stack can fall in one pass.
        for (int i = gameData.getRow() - 1; i >= 0; i--) {
            for (int k = gameData.getColumn() - 1; k >= 0; k--) {
                NMXCell currentCell = getCell(k, i);
                if (!currentCell.isNeedRefill()) {
                    NMXDropDownMove dropDownMove = checkDropDownMove(currentCell);
                    if (dropDownMove != null) {
                        moveList.add(dropDownMove);
                    }
                }
            }
        }
        if (!moveList.isEmpty()) {
            listener.makeMove(moveList);
        } else {
            for (NMXCell cell : cellsArrayList) {
                if (cell.isNeedRefill()) {
                    if (cell.getRefillMode() == null) {
                        NMXCell cellAbove = getCellAbove(cell);
                        // A top-row cell, or one under another empty cell, draws a new value from
                        // its column stack. Otherwise it takes the value of the cell above, and
                        // that cell draws a new value instead.
                        if (cellAbove == null || cellAbove.isNeedRefill()) {
                            cell.setValue(popCellValue(cell.getColumn()));
                            cell.setRefillMode(NMXCell.NMXRefillMode.POP);
                        } else {
                            cell.setRefillMode(NMXCell.NMXRefillMode.DROP_DOWN);
                            cell.setValue(cellAbove.getValue());
                            cellAbove.setNeedRefill(true);
                            cellAbove.setRefillMode(NMXCell.NMXRefillMode.POP);
                            cellAbove.setValue(popCellValue(cellAbove.getColumn()));
                        }
                    }
                }
            }
            ArrayList<NMXCell> toPop = new ArrayList<>();
            for (NMXCell cell : cellsArrayList) {
                // Collects every cell still marked POP, including any marked in an earlier pass
                // that is still waiting for refill.
                if (cell.isNeedRefill() && cell.getRefillMode() == NMXCell.NMXRefillMode.POP) {
                    toPop.add(cell);
                }
            }
            if (toPop.size() > 0) {
                listener.popCells(toPop);
            } else {
                // Automatically combine a cell with an equal-valued cell below it
                for (NMXCell cell : cellsArrayList) {
                    NMXCell comparingCell = getCellBelow(cell);
                    if (comparingCell != null && comparingCell.getValue() == cell.getValue()) {
                        ArrayList<NMXCell> move = new ArrayList<>();
                        move.add(cell);
                        move.add(comparingCell);
                        engineDoCombine(move);
                        return;
                    }
                }
                // Nothing is left to drop, pop or combine, so touches are accepted again.
                listener.clearCurrentMove();
                isMoving = false;
            }
        }
    }

    /**
     * level indexes the three tier counters.
     */
    public void increaseBonus(int level) {
        bonuses[level] = bonuses[level] + 1;
    }

    /**
     * The points come from NMXGameUtils.getMovePoints and are added to the running score. The
     * listener gets a result built from the running score, the tier counts and the current match
     * multipliers.
     */
    private void updatePoints() {
        int pointsToAdd = NMXGameUtils.getMovePoints(getCurrentMoveUniqueCells(), gameData);
        points += pointsToAdd;
        increaseBonus(NMXGameUtils.getBonusTier(getCurrentMoveUniqueCells().get(getCurrentMoveUniqueCells().size() - 1).getValue()));
        listener.updatePoints(new NMXResult(points, bonuses, getGameData().getBonusesMolt()));
    }

    /**
     * The touched view's id is used as the index into cellsArrayList.
     */
    @Override
    public void onCellSelected(NMXTextView textView) {
        if (!isMoving) {
            NMXCell cell = cellsArrayList.get(textView.getId());
            if (checkSelection(cell)) {
                cell.setIsSelected(true);
                // The listener hears only about a cell's first touch, but the cell is appended
                // again on each touch.
                boolean notify = !currentMove.contains(cell);
                currentMove.add(cell);
                if (notify) {
                    listener.onCellSelected(cell, getCurrentMoveUniqueCells().size());
                }
                if (currentSumHelpEnabled) {
                    // The help display shows the last value for a sequence, the sum for a combine,
                    // and the sum flagged as disabled otherwise; the points argument is always 0.
                    if (NMXGameUtils.getMoveType(getCurrentMoveUniqueCells()) == NMXGameUtils.NMXMoveType.MOVE_SEQUENCE) {
                        listener.updateCurrentMoveValue(getCurrentMoveUniqueCells().get(getCurrentMoveUniqueCells().size() - 1).getValue(), 0, true, NMXMoveType.SEQUENCE);
                    } else if (NMXGameUtils.getMoveType(getCurrentMoveUniqueCells()) == NMXGameUtils.NMXMoveType.MOVE_COMBINE) {
                        listener.updateCurrentMoveValue(getCurrentSum(getCurrentMoveUniqueCells()), 0, true, NMXMoveType.COMBINE);
                    } else {
                        listener.updateCurrentMoveValue(getCurrentSum(getCurrentMoveUniqueCells()), 0, false, NMXMoveType.NONE);
                    }
                }
            }
        }
    }

    /**
     * Recomputed from currentMove on every call.
     */
    private ArrayList<NMXCell> getCurrentMoveUniqueCells() {
        return NMXGameUtils.getUniqueMoveCells(currentMove);
    }

    /**
     * An index before the first cell makes get throw, and the catch turns that into null for
     * top-row cells.
     */
    private NMXCell getCellAbove(NMXCell currentCell) {
        NMXCell result = null;
        try {
            result = cellsArrayList.get(currentCell.getTextViewIndex() - gameData.getColumn());
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * An index past the last cell makes get throw, and the catch turns that into null for
     * bottom-row cells.
     */
    private NMXCell getCellBelow(NMXCell currentCell) {
        NMXCell result = null;
        try {
            result = cellsArrayList.get(currentCell.getTextViewIndex() + gameData.getColumn());
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * makeMoves must read currentMove before clearCurrentMove empties it.
     */
    @Override
    public void onActionUp() {
        makeMoves();
        clearCurrentMove();
    }

    /**
     * The flag is cleared only briefly, because engineRefillTable sets it again at once.
     */
    public void onUiAnimationFinished() {
        isMoving = false;
        engineRefillTable();
    }

    public boolean isCurrentSumHelpEnabled() {
        return currentSumHelpEnabled;
    }

    public void setCurrentSumHelpEnabled(boolean currentSumHelpEnabled) {
        this.currentSumHelpEnabled = currentSumHelpEnabled;
    }

    public NMXGameData getGameData() {
        return gameData;
    }

    /**
     * Ticks only count in RUNNING, and ENDED stops them.
     */
    private enum NMXGameStatus {
        CREATED, INIT, RUNNING, PAUSED, ENDED
    }

    /**
     * The engine calls these; onGameTimeUpdated and onGameEnd arrive on the timer's thread.
     */
    public static interface NMXGameInterface {
        void onTableCreated(ArrayList<NMXCell> cells);

        void onGameStart(int duration);

        void onGameEnd(NMXGameData gameData);

        void onCellSelected(NMXCell cell, int moveSize);

        void updateCurrentMoveValue(int value, int points, boolean enabled, NMXMoveType type);

        void clearCurrentMove();

        void onGameTimeUpdated(int remainingTime);

        void onGamePaused();

        void onGameResumedFromPause();

        void makeMove(ArrayList<NMXMove> moveList);

        void updatePoints(NMXResult results);

        void popCells(ArrayList<NMXCell> cells);
    }
}
