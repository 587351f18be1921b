/*
 * Holds one grid cell: its fixed column and row, a value that can change, and flags for selection,
 * pending refill and animation, plus the way the cell is to be refilled.
 */
package eu.zentetix.numix.game;

import eu.zentetix.numix.helper.NMXConfigHelper;

public class NMXCell {
    private int column;
    private int row;
    private int value;
    private boolean isSelected;
    private boolean needRefill;
    private boolean isMoving;
    /**
     * Stays null until it is set, so a new cell has no refill mode chosen.
     */
    private NMXRefillMode refillMode;

    public NMXCell(int value, int column, int row) {
        this.value = value;
        this.column = column;
        this.row = row;
        isSelected = false;
        needRefill = false;
        isMoving = false;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * Gives the cell's row-major position: with five columns, the cell at column 2, row 3 maps to
     * 2 + 3 × 5 = 17.
     */
    public int getTextViewIndex() {
        return getColumn() + (getRow() * NMXConfigHelper.COLUMNS);
    }

    public boolean isNeedRefill() {
        return needRefill;
    }

    public void setNeedRefill(boolean needRefill) {
        this.needRefill = needRefill;
    }

    public NMXRefillMode getRefillMode() {
        return refillMode;
    }

    public void setRefillMode(NMXRefillMode refillMode) {
        this.refillMode = refillMode;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setIsMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }

    /**
     * POP gives the cell a freshly drawn value, while DROP_DOWN has it take a value from the cell
     * above.
     */
    public enum NMXRefillMode {
        POP, DROP_DOWN
    }
}
