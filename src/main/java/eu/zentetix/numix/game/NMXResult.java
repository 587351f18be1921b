package eu.zentetix.numix.game;

/**
 * Classe contenente l'istanza delle operazioni effettuate su i numeri di una
 * {@link NMXCell game cell}. La classe può inoltre essere utilizzata per calcolare il punteggio di
 * una match.
 */
public class NMXResult {


    /**
     * Count of basic points. The two arrays are expected to hold at least three elements each,
     * index by index.
     */
    private int basicPoints;

    private int[] bonuses;

    private int[] bonusesMolt;

    public NMXResult(int basicPoints, int[] bonuses, int[] bonusesMolt) {
        this.basicPoints = basicPoints;
        this.bonuses = bonuses;
        this.bonusesMolt = bonusesMolt;
    }

    /**
     * Calcola il punteggio della partita in base ai parametri
     *
     * @param basicPoints
     * @param bonuses
     * @param bonusesMolt
     * @return
     */
    public static int getFinalPoints(int basicPoints, int[] bonuses, int[] bonusesMolt) {
        // Weighted sum where each bonus is multiplied by its same-index multiplier. For example,
        // basic 10, bonuses {1,2,0} and multipliers {5,3,4} give 1*5 + 10 + 2*3 + 0*4 = 21. Arrays
        // shorter than three throw ArrayIndexOutOfBoundsException, and null arrays throw
        // NullPointerException.
        return bonuses[0]*bonusesMolt[0] + basicPoints + bonuses[1]*bonusesMolt[1] + bonuses[2]*bonusesMolt[2];
    }

    /**
     * Riceve il punteggio finale della partita
     *
     * @return
     */
    public int getFinalPoints() {
        return getFinalPoints(basicPoints, bonuses, bonusesMolt);
    }

    /**
     * Ricevii punti di base della partita: i quadratini.
     *
     * @return
     */
    public int getBasicPoints() {
        return basicPoints;
    }

    /**
     * Riceve i bonus conquistati dal giocatore durante la partita. <br>
     * Vettore di dimensione 3, ogni elemento corrisponde ad un bonus:
     * <ul>
     * <li>Bonus 1 nella locazione 0 del vettore</li>
     * <li>Bonus 2 nella locazione 1 del vettore</li>
     * <li>Bonus 3 nella locazione 2 del vettore</li>
     * </ul>
     *
     * @return
     */
    public int[] getBonuses() {
        // Returns the internal array itself, so writes by the caller change later results of
        // getFinalPoints().
        return bonuses;
    }

    /**
     * Ricevi i molteplicatori dei bonus per questa partita. Vettore con le stesse impostazioni del
     * vettore {@link #getBonuses()}
     *
     * @return
     */
    public int[] getBonusesMolt() {
        return bonusesMolt;
    }
}
