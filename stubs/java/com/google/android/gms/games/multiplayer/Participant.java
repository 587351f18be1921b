// Stand-in for Google Play Games services (not the real library): a player's place in a match of the
// in-memory server. Its participant id ("p_1", "p_2"...) is valid in that match only and differs
// from the player id.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {

    private final String participantId;
    private final Player player;

    public Participant(String participantId, Player player) {
        this.participantId = participantId;
        this.player = player;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    /** Null when the player has no image. */
    public Uri getIconImageUri() {
        return player.getIconImageUrl() == null ? null : Uri.parse(player.getIconImageUrl());
    }

    public Uri getHiResImageUri() {
        return player.getHiResImageUrl() == null ? null : Uri.parse(player.getHiResImageUrl());
    }
}
