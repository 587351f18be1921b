/*
 * Kind of move reported to the listener for the running-sum display.
 */
package eu.zentetix.numix.game;

public enum  NMXMoveType {
    COMBINE, SEQUENCE, NONE;
}
