// Stand-in for Google Play Games services (not the real library): the in-memory "game server" that
// all players of this process share - the players seen so far, the turn-based matches, the best
// leaderboard scores and the registered listeners. Listener calls are posted to the main thread,
// as the real service delivers them. resetForTests() empties it.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GamesStore {

    /** Guards every map below; callers hold it while they read or change the store. */
    public static final Object LOCK = new Object();
    /** Player id -> the player as last signed in. */
    public static final Map<String, Player> PLAYERS = new HashMap<>();
    /** Match id -> the stored match, in creation order. */
    public static final Map<String, TurnBasedMatch> MATCHES = new LinkedHashMap<>();
    /** Leaderboard id + "/" + player id -> the best score submitted. */
    public static final Map<String, Long> SCORES = new HashMap<>();
    public static final Map<GamesApiClient, OnTurnBasedMatchUpdateReceivedListener> MATCH_LISTENERS = new HashMap<>();
    public static final Map<GamesApiClient, OnInvitationReceivedListener> INVITATION_LISTENERS = new HashMap<>();
    private static int lastId;

    private GamesStore() {
    }

    /** Empties the store, so a test starts with no players, matches, scores or listeners. */
    public static void resetForTests() {
        synchronized (LOCK) {
            PLAYERS.clear();
            MATCHES.clear();
            SCORES.clear();
            MATCH_LISTENERS.clear();
            INVITATION_LISTENERS.clear();
            lastId = 0;
        }
    }

    /** A new id, unique in this store, e.g. "match_3". */
    public static String newId(String prefix) {
        synchronized (LOCK) {
            return prefix + "_" + (++lastId);
        }
    }

    /** The player known under this id, or one named by its id when it never signed in here. */
    public static Player player(String playerId) {
        synchronized (LOCK) {
            Player player = PLAYERS.get(playerId);
            return player != null ? player : new Player(playerId, playerId, null);
        }
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Tells the match listener of every connected client signed in as playerId about the match
     * (taken for that player by the caller).
     */
    public static void notifyMatch(String playerId, final TurnBasedMatch match) {
        synchronized (LOCK) {
            for (final Map.Entry<GamesApiClient, OnTurnBasedMatchUpdateReceivedListener> e : MATCH_LISTENERS.entrySet()) {
                if (e.getKey().isConnected() && playerId.equals(e.getKey().getPlayerId())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (registered(MATCH_LISTENERS, e.getKey(), e.getValue())) {
                                e.getValue().onTurnBasedMatchReceived(match);
                            }
                        }
                    });
                }
            }
        }
    }

    /** Tells playerId's invitation listeners of a new invitation (invitation != null) or of a removed one. */
    public static void notifyInvitation(String playerId, final Invitation invitation, final String removedId) {
        synchronized (LOCK) {
            for (final Map.Entry<GamesApiClient, OnInvitationReceivedListener> e : INVITATION_LISTENERS.entrySet()) {
                if (e.getKey().isConnected() && playerId.equals(e.getKey().getPlayerId())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!registered(INVITATION_LISTENERS, e.getKey(), e.getValue())) {
                                return;
                            }
                            if (invitation != null) {
                                e.getValue().onInvitationReceived(invitation);
                            } else {
                                e.getValue().onInvitationRemoved(removedId);
                            }
                        }
                    });
                }
            }
        }
    }

    private static <L> boolean registered(Map<GamesApiClient, L> listeners, GamesApiClient client, L listener) {
        synchronized (LOCK) {
            return listeners.get(client) == listener;
        }
    }
}
