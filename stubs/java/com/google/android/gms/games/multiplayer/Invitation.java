// Stand-in for Google Play Games services (not the real library): an invitation to a turn-based
// match of the in-memory server; its id is the match id.
package com.google.android.gms.games.multiplayer;

public class Invitation {

    private final String invitationId;
    private final Participant inviter;

    public Invitation(String invitationId, Participant inviter) {
        this.invitationId = invitationId;
        this.inviter = inviter;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }
}
