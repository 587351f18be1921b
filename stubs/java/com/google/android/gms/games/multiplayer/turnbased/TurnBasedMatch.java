// Stand-in for Google Play Games services (not the real library): a turn-based match of the
// in-memory server. The server keeps one per match and hands out copies taken for one player
// (the description participant depends on who looks).
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TurnBasedMatch {

    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_CANCELED = 3;

    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;
    public static final int[] MATCH_TURN_STATUS_ALL = {MATCH_TURN_STATUS_INVITED, MATCH_TURN_STATUS_MY_TURN,
            MATCH_TURN_STATUS_THEIR_TURN, MATCH_TURN_STATUS_COMPLETE};

    final String matchId;
    /** Participant id -> player id, in joining order. */
    final LinkedHashMap<String, String> playerIds = new LinkedHashMap<>();
    /** Participants invited who have not accepted yet, and those who declined. */
    final Set<String> invited = new HashSet<>();
    final Set<String> declined = new HashSet<>();
    /** Participants who finished the completed match on their side. */
    final Set<String> finished = new HashSet<>();
    final Map<String, ParticipantResult> results = new HashMap<>();
    String creatorId;
    byte[] data;
    int status = MATCH_STATUS_ACTIVE;
    /** Whose turn it is; null while an open auto-match slot has it. */
    String pendingId;
    int autoMatchSlots;
    String rematchId;
    /** The player this copy was taken for, null for the server's own. */
    private String viewerId;

    TurnBasedMatch(String matchId) {
        this.matchId = matchId;
    }

    /** A copy for the given player, safe from later changes on the server. */
    TurnBasedMatch copyFor(String playerId) {
        TurnBasedMatch copy = new TurnBasedMatch(matchId);
        copy.playerIds.putAll(playerIds);
        copy.invited.addAll(invited);
        copy.declined.addAll(declined);
        copy.finished.addAll(finished);
        copy.results.putAll(results);
        copy.creatorId = creatorId;
        copy.data = data == null ? null : data.clone();
        copy.status = status;
        copy.pendingId = pendingId;
        copy.autoMatchSlots = autoMatchSlots;
        copy.rematchId = rematchId;
        copy.viewerId = playerId;
        return copy;
    }

    /**
     * The turn status of this match for the player, or -1 when the player should not see it (not
     * in it, declined, or invited before the invitation is sent - when the turn comes to them).
     */
    int turnStatusOf(String playerId) {
        String id = getParticipantId(playerId);
        if (id == null || declined.contains(id)) {
            return -1;
        }
        if (invited.contains(id)) {
            return status == MATCH_STATUS_ACTIVE && id.equals(pendingId) ? MATCH_TURN_STATUS_INVITED : -1;
        }
        if (status == MATCH_STATUS_CANCELED || finished.contains(id)) {
            return MATCH_TURN_STATUS_COMPLETE;
        }
        return status == MATCH_STATUS_COMPLETE || id.equals(pendingId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
    }

    public String getMatchId() {
        return matchId;
    }

    /** Null until a turn stored data. */
    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status == MATCH_STATUS_ACTIVE && pendingId == null ? MATCH_STATUS_AUTO_MATCHING : status;
    }

    public boolean canRematch() {
        return status == MATCH_STATUS_COMPLETE && rematchId == null;
    }

    public ArrayList<String> getParticipantIds() {
        return new ArrayList<>(playerIds.keySet());
    }

    public ArrayList<Participant> getParticipants() {
        ArrayList<Participant> participants = new ArrayList<>();
        for (String id : playerIds.keySet()) {
            participants.add(getParticipant(id));
        }
        return participants;
    }

    /** Null when no participant has that id. */
    public Participant getParticipant(String participantId) {
        String playerId = playerIds.get(participantId);
        return playerId == null ? null : new Participant(participantId, GamesStore.player(playerId));
    }

    /** The participant id of the player in this match, null when the player is not in it. */
    public String getParticipantId(String playerId) {
        for (Map.Entry<String, String> e : playerIds.entrySet()) {
            if (e.getValue().equals(playerId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The participant to show for the player this copy is for: whose turn it is, else the first other one. */
    public Participant getDescriptionParticipant() {
        String mine = getParticipantId(viewerId);
        if (pendingId != null && !pendingId.equals(mine)) {
            return getParticipant(pendingId);
        }
        for (String id : playerIds.keySet()) {
            if (!id.equals(mine)) {
                return getParticipant(id);
            }
        }
        return null;
    }

    public int getAvailableAutoMatchSlots() {
        return autoMatchSlots;
    }
}
