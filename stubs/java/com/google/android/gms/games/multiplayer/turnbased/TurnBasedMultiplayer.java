// Stand-in for Google Play Games services (not the real library): Games.TurnBasedMultiplayer, the
// turn-based matches of the in-memory server shared by all players of this process. A match starts
// with its creator's turn; an invited player gets the invitation when a turn is passed to them; an
// auto-match createMatch joins a match whose turn was passed to an open slot (pending id null) and
// takes that turn, else it makes a new match. A finished match stays on the other players' turn
// until they finish it too. Other players' listeners hear of each change on the main thread.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesResult;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.Map;

public class TurnBasedMultiplayer {

    /** Action of the opponent picker; the host answers with Games.EXTRA_PLAYER_IDS and Multiplayer's auto-match extras. */
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.standin.SELECT_OPPONENTS";
    public static final String EXTRA_MIN_PLAYERS = "playgames.extra.MIN_PLAYERS";
    public static final String EXTRA_MAX_PLAYERS = "playgames.extra.MAX_PLAYERS";
    public static final String EXTRA_ALLOW_AUTOMATCH = "playgames.extra.ALLOW_AUTOMATCH";

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, final TurnBasedMatchConfig config) {
        return call(client, InitiateMatchResult::new, me -> {
            if (config.invitedPlayerIds.isEmpty() && config.autoMatchSlots() > 0) {
                for (TurnBasedMatch open : GamesStore.MATCHES.values()) {
                    if (open.status == TurnBasedMatch.MATCH_STATUS_ACTIVE && open.pendingId == null
                            && open.autoMatchSlots > 0 && open.getParticipantId(me) == null) {
                        open.autoMatchSlots--;
                        open.pendingId = addParticipant(open, me);
                        notifyOthers(open, me);
                        return open;
                    }
                }
            }
            TurnBasedMatch match = new TurnBasedMatch(GamesStore.newId("match"));
            match.creatorId = addParticipant(match, me);
            for (String playerId : config.invitedPlayerIds) {
                if (match.getParticipantId(playerId) == null) {
                    match.invited.add(addParticipant(match, playerId));
                }
            }
            match.autoMatchSlots = config.autoMatchSlots();
            check(match.playerIds.size() + match.autoMatchSlots > 1);
            match.pendingId = match.creatorId;
            GamesStore.MATCHES.put(match.matchId, match);
            return match;
        });
    }

    public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, final String invitationId) {
        return call(client, InitiateMatchResult::new, me -> {
            TurnBasedMatch match = find(invitationId, me);
            check(match.turnStatusOf(me) == TurnBasedMatch.MATCH_TURN_STATUS_INVITED);
            match.invited.remove(match.getParticipantId(me));
            notifyOthers(match, me);
            return match;
        });
    }

    /** The game's matches have two players, so a declined invitation cancels the match. */
    public void declineInvitation(GoogleApiClient client, String invitationId) {
        String me = ((GamesApiClient) client).getPlayerId();
        synchronized (GamesStore.LOCK) {
            TurnBasedMatch match = GamesStore.MATCHES.get(invitationId);
            if (client.isConnected() && match != null && match.turnStatusOf(me) == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
                match.declined.add(match.getParticipantId(me));
                match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
                notifyOthers(match, me);
                GamesStore.notifyInvitation(me, null, invitationId);
            }
        }
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, final String matchId) {
        return call(client, LoadMatchResult::new, me -> find(matchId, me));
    }

    public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int invitationSortOrder, int[] matchTurnStatuses) {
        String me = ((GamesApiClient) client).getPlayerId();
        if (!client.isConnected()) {
            return new GamesResult<>(new LoadMatchesResult(new Status(GamesStatusCodes.STATUS_NOT_CONNECTED), null));
        }
        LoadMatchesResponse response = new LoadMatchesResponse();
        synchronized (GamesStore.LOCK) {
            for (TurnBasedMatch match : GamesStore.MATCHES.values()) {
                int turnStatus = match.turnStatusOf(me);
                boolean wanted = false;
                for (int status : matchTurnStatuses) {
                    wanted |= status == turnStatus;
                }
                if (!wanted) {
                    continue;
                }
                if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
                    response.invitations.items.add(invitationOf(match));
                } else {
                    (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN ? response.myTurnMatches
                            : turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN ? response.theirTurnMatches
                            : response.completedMatches).items.add(match.copyFor(me));
                }
            }
        }
        return new GamesResult<>(new LoadMatchesResult(new Status(GamesStatusCodes.STATUS_OK), response));
    }

    /** pendingParticipantId null hands the turn to an open auto-match slot. */
    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, final String matchId, final byte[] matchData,
                                                     final String pendingParticipantId) {
        return call(client, UpdateMatchResult::new, me -> {
            TurnBasedMatch match = find(matchId, me);
            check(match.status == TurnBasedMatch.MATCH_STATUS_ACTIVE
                    && match.turnStatusOf(me) == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
            check(pendingParticipantId == null ? match.autoMatchSlots > 0
                    : match.playerIds.containsKey(pendingParticipantId) && !match.declined.contains(pendingParticipantId));
            match.data = matchData == null ? null : matchData.clone();
            match.pendingId = pendingParticipantId;
            notifyOthers(match, me);
            return match;
        });
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        return finishMatch(client, matchId, (byte[]) null);
    }

    /**
     * Ends the match on the player's turn, or, once another player ended it, finishes it on this
     * player's side. Null data keeps the match data.
     */
    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, final String matchId, final byte[] matchData,
                                                        final ParticipantResult... results) {
        return call(client, UpdateMatchResult::new, me -> {
            TurnBasedMatch match = find(matchId, me);
            check((match.status == TurnBasedMatch.MATCH_STATUS_ACTIVE || match.status == TurnBasedMatch.MATCH_STATUS_COMPLETE)
                    && match.turnStatusOf(me) == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
            for (ParticipantResult result : results) {
                check(match.playerIds.containsKey(result.getParticipantId()));
            }
            for (ParticipantResult result : results) {
                match.results.put(result.getParticipantId(), result);
            }
            if (matchData != null) {
                match.data = matchData.clone();
            }
            match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
            match.finished.add(match.getParticipantId(me));
            notifyOthers(match, me);
            return match;
        });
    }

    /** A new match with the same players, on the caller's turn; the others are invited. */
    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, final String matchId) {
        return call(client, InitiateMatchResult::new, me -> {
            TurnBasedMatch old = find(matchId, me);
            check(old.canRematch() && !old.invited.contains(old.getParticipantId(me)));
            TurnBasedMatch match = new TurnBasedMatch(GamesStore.newId("match"));
            match.creatorId = addParticipant(match, me);
            for (Map.Entry<String, String> e : old.playerIds.entrySet()) {
                if (!e.getValue().equals(me) && !old.declined.contains(e.getKey())) {
                    match.invited.add(addParticipant(match, e.getValue()));
                }
            }
            match.pendingId = match.creatorId;
            old.rematchId = match.matchId;
            GamesStore.MATCHES.put(match.matchId, match);
            return match;
        });
    }

    /** An Intent for the service's opponent picker, which the host answers (see ACTION_SELECT_OPPONENTS). */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent(ACTION_SELECT_OPPONENTS).putExtra(EXTRA_MIN_PLAYERS, minPlayers)
                .putExtra(EXTRA_MAX_PLAYERS, maxPlayers).putExtra(EXTRA_ALLOW_AUTOMATCH, allowAutomatch);
    }

    /** One listener per client; the client's disconnect drops it. */
    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        synchronized (GamesStore.LOCK) {
            GamesStore.MATCH_LISTENERS.put((GamesApiClient) client, listener);
        }
    }

    public void unregisterMatchUpdateListener(GoogleApiClient client) {
        synchronized (GamesStore.LOCK) {
            GamesStore.MATCH_LISTENERS.remove(client);
        }
    }

    private static String addParticipant(TurnBasedMatch match, String playerId) {
        String participantId = "p_" + (match.playerIds.size() + 1);
        match.playerIds.put(participantId, playerId);
        return participantId;
    }

    private static Invitation invitationOf(TurnBasedMatch match) {
        return new Invitation(match.matchId, match.getParticipant(match.creatorId));
    }

    /** Tells every other player who sees the match: an invitation when it is theirs, else the update. */
    private static void notifyOthers(TurnBasedMatch match, String me) {
        for (String playerId : match.playerIds.values()) {
            int turnStatus = match.turnStatusOf(playerId);
            if (playerId.equals(me) || turnStatus < 0) {
                continue;
            }
            if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
                GamesStore.notifyInvitation(playerId, invitationOf(match), null);
            } else {
                GamesStore.notifyMatch(playerId, match.copyFor(playerId));
            }
        }
    }

    /** The match, when the player may see it. */
    private static TurnBasedMatch find(String matchId, String me) throws Refused {
        TurnBasedMatch match = matchId == null ? null : GamesStore.MATCHES.get(matchId);
        if (match == null || match.turnStatusOf(me) < 0) {
            throw new Refused(GamesStatusCodes.STATUS_MATCH_NOT_FOUND);
        }
        return match;
    }

    private static void check(boolean allowed) throws Refused {
        if (!allowed) {
            throw new Refused(GamesStatusCodes.STATUS_INVALID_OPERATION);
        }
    }

    /** Runs one call on the server for the signed-in player and answers with a copy of the match for that player. */
    private static <R extends Result> PendingResult<R> call(GoogleApiClient client, ResultMaker<R> maker, Operation operation) {
        String me = ((GamesApiClient) client).getPlayerId();
        int code = GamesStatusCodes.STATUS_NOT_CONNECTED;
        TurnBasedMatch copy = null;
        if (client.isConnected()) {
            try {
                synchronized (GamesStore.LOCK) {
                    copy = operation.run(me).copyFor(me);
                }
                code = GamesStatusCodes.STATUS_OK;
            } catch (Refused refused) {
                code = refused.code;
            }
        }
        return new GamesResult<>(maker.make(new Status(code), copy));
    }

    private interface Operation {
        TurnBasedMatch run(String me) throws Refused;
    }

    private interface ResultMaker<R> {
        R make(Status status, TurnBasedMatch match);
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    /** A match answer; the match is null when the status is not STATUS_OK. */
    public abstract static class MatchResult implements Result {
        private final Status status;
        private final TurnBasedMatch match;

        MatchResult(Status status, TurnBasedMatch match) {
            this.status = status;
            this.match = match;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public TurnBasedMatch getMatch() {
            return match;
        }
    }

    public static final class InitiateMatchResult extends MatchResult {
        InitiateMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    public static final class LoadMatchResult extends MatchResult {
        LoadMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    public static final class UpdateMatchResult extends MatchResult {
        UpdateMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    public static final class LoadMatchesResult implements Result {
        private final Status status;
        private final LoadMatchesResponse matches;

        LoadMatchesResult(Status status, LoadMatchesResponse matches) {
            this.status = status;
            this.matches = matches;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is not STATUS_OK. */
        public LoadMatchesResponse getMatches() {
            return matches;
        }
    }
}
