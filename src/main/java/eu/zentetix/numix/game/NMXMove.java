/*
 * Empty base type, so that different move kinds fit in one list.
 */
package eu.zentetix.numix.game;

public class NMXMove {
}
