/*
 * Holds a combine move as its list of cells plus a separate last cell, both kept as passed in and
 * returned as the same instances.
 */
package eu.zentetix.numix.game.move;

import eu.zentetix.numix.game.NMXCell;
import eu.zentetix.numix.game.NMXMove;

import java.util.ArrayList;

/**
 * Mossa del giocatore di tipo "combina".
 */
public class NMXCombineMove extends NMXMove {
	private ArrayList<NMXCell> cells;

	private NMXCell lastCell;

	public NMXCombineMove(ArrayList<NMXCell> cells, NMXCell lastCell) {
		this.cells = cells;
		this.lastCell = lastCell;
	}

	public ArrayList<NMXCell> getCells() {
		return cells;
	}

	public NMXCell getLastCell() {
		return lastCell;
	}
}
