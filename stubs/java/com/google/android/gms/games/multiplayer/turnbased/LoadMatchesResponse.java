// Stand-in for Google Play Games services (not the real library): the matches of the signed-in
// player sorted by turn status, as loadMatchesByStatus answers them.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LoadMatchesResponse {

    final Buffer<Invitation> invitations = new Buffer<>();
    final Buffer<TurnBasedMatch> myTurnMatches = new Buffer<>();
    final Buffer<TurnBasedMatch> theirTurnMatches = new Buffer<>();
    final Buffer<TurnBasedMatch> completedMatches = new Buffer<>();

    public Buffer<Invitation> getInvitations() {
        return invitations;
    }

    public Buffer<TurnBasedMatch> getMyTurnMatches() {
        return myTurnMatches;
    }

    public Buffer<TurnBasedMatch> getTheirTurnMatches() {
        return theirTurnMatches;
    }

    public Buffer<TurnBasedMatch> getCompletedMatches() {
        return completedMatches;
    }

    /**
     * A plain list, unlike the library's data buffers, which hold data until released; this one
     * has no release and needs none.
     */
    public static final class Buffer<T> implements Iterable<T> {

        final List<T> items = new ArrayList<>();

        public int getCount() {
            return items.size();
        }

        @Override
        public Iterator<T> iterator() {
            return items.iterator();
        }
    }
}
