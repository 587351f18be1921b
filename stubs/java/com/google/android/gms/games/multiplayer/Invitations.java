// Stand-in for Google Play Games services (not the real library): Games.Invitations, one invitation
// listener per client of the in-memory server; the client's disconnect drops it.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesStore;

public class Invitations {

    public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        synchronized (GamesStore.LOCK) {
            GamesStore.INVITATION_LISTENERS.put((GamesApiClient) client, listener);
        }
    }

    public void unregisterInvitationListener(GoogleApiClient client) {
        synchronized (GamesStore.LOCK) {
            GamesStore.INVITATION_LISTENERS.remove(client);
        }
    }
}
