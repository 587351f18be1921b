// Stand-in for Google Play Games services (not the real library): the extras of an opponent picker
// result and of auto-match criteria (see TurnBasedMatchConfig.createAutoMatchCriteria).
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {

    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "playgames.extra.MIN_AUTOMATCH_PLAYERS";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "playgames.extra.MAX_AUTOMATCH_PLAYERS";

    private Multiplayer() {
    }
}
