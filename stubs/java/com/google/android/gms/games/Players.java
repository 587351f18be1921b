// Stand-in for Google Play Games services (not the real library): Games.Players, the player signed
// in on a client of the in-memory server (null before the first sign-in of that client).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {

    public Player getCurrentPlayer(GoogleApiClient client) {
        return ((GamesApiClient) client).getPlayer();
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return ((GamesApiClient) client).getPlayerId();
    }
}
