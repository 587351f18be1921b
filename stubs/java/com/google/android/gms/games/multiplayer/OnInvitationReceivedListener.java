// Stand-in for Google Play Games services (not the real library): told on the main thread when an
// invitation reaches the signed-in player or is taken back.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {

    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
