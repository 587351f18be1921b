// Stand-in for Google Play Games services (not the real library): the entry points of the in-memory
// game server (players, turn-based matches, invitations, leaderboards), shared by all players of
// this process; GamesStore.resetForTests() empties it.
package com.google.android.gms.games;

public final class Games {

    /** Result extra of the opponent picker (see TurnBasedMultiplayer.getSelectOpponentsIntent): the chosen player ids. */
    public static final String EXTRA_PLAYER_IDS = "playgames.extra.PLAYER_IDS";

    public static final Players Players = new Players();
    public static final com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer TurnBasedMultiplayer =
            new com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer();
    public static final com.google.android.gms.games.multiplayer.Invitations Invitations =
            new com.google.android.gms.games.multiplayer.Invitations();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards =
            new com.google.android.gms.games.leaderboard.Leaderboards();

    private Games() {
    }
}
