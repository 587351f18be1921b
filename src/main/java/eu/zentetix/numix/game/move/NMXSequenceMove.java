/*
 * Holds an advanced sequence move as its list of cells and an integer bonus level, fixed at
 * construction; the list is kept and returned as the same instance.
 */
package eu.zentetix.numix.game.move;

import eu.zentetix.numix.game.NMXCell;
import eu.zentetix.numix.game.NMXMove;

import java.util.ArrayList;

/**
 * Mossa del giocatore di tipo "sequenza avanzata".
 */
public class NMXSequenceMove extends NMXMove {
	private ArrayList<NMXCell> cells;

	private int bonusLevel;

	public NMXSequenceMove(ArrayList<NMXCell> cells, int bonusLevel) {
		this.cells = cells;
		this.bonusLevel = bonusLevel;
	}

	public ArrayList<NMXCell> getCells() {
		return cells;
	}

	public int getBonusLevel() {
		return bonusLevel;
	}
}
