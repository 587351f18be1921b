package eu.zentetix.numix.game.move;

import eu.zentetix.numix.game.NMXMove;

/**
 * Mossa del giocatore di tipo "sequenza errata".
 */
public class NMXWrongSequenceMove extends NMXMove {}
