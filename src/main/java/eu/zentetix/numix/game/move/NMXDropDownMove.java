package eu.zentetix.numix.game.move;

import eu.zentetix.numix.game.NMXCell;
import eu.zentetix.numix.game.NMXMove;

/**
 * Mossa di fine sequenza o di trascascinamento di un unica cella.
 */
public class NMXDropDownMove extends NMXMove {

    /**
     * Both cells are stored as given and nothing here checks them for null.
     */
    private NMXCell cell;

    private NMXCell toCell;

    /**
     * Costruttore della classe
     *
     * @param cell la cella da spostare
     * @param toCell la cella dove arriverà
     */
    public NMXDropDownMove(NMXCell cell, NMXCell toCell) {
        // No check that cell and toCell differ, so a move onto the same cell is accepted.
        this.cell = cell;
        this.toCell = toCell;
    }

    /**
     * Restituisci la cella da spostare
     *
     * @return restituisce la cella
     */
    public NMXCell getCell() {
        return cell;
    }

    /**
     * Restituisci la cella di destinazione
     *
     * @return la cella
     */
    public NMXCell getToCell() {
        return toCell;
    }

}
