// Stand-in for Google Play Games services (not the real library): the status codes that the
// in-memory server answers with (a code <= 0 is a success for the real Status).
package com.google.android.gms.games;

public final class GamesStatusCodes {

    public static final int STATUS_OK = 0;
    /** The client is not connected (no player signed in). */
    public static final int STATUS_NOT_CONNECTED = 2;
    /** No match or invitation with that id for the signed-in player. */
    public static final int STATUS_MATCH_NOT_FOUND = 3;
    /** The call does not fit the match: not the player's turn, no such participant, already finished... */
    public static final int STATUS_INVALID_OPERATION = 4;

    private GamesStatusCodes() {
    }
}
