// Stand-in for Google Play Games services (not the real library): Games.Leaderboards on the
// in-memory server, which keeps each player's best score per leaderboard id (all-time, public).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesResult;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.GamesStore;

public class Leaderboards {

    /** Kept only when it beats the player's best; dropped when no player is signed in. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client.isConnected()) {
            String key = leaderboardId + "/" + ((GamesApiClient) client).getPlayerId();
            synchronized (GamesStore.LOCK) {
                Long best = GamesStore.SCORES.get(key);
                if (best == null || score > best) {
                    GamesStore.SCORES.put(key, score);
                }
            }
        }
    }

    /** The stand-in keeps only the all-time public board, so timeSpan and collection choose nothing. */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId,
                                                                                   int timeSpan, int collection) {
        if (!client.isConnected()) {
            return new GamesResult<>(new LoadPlayerScoreResult(new Status(GamesStatusCodes.STATUS_NOT_CONNECTED), null));
        }
        Long best;
        synchronized (GamesStore.LOCK) {
            best = GamesStore.SCORES.get(leaderboardId + "/" + ((GamesApiClient) client).getPlayerId());
        }
        return new GamesResult<>(new LoadPlayerScoreResult(new Status(GamesStatusCodes.STATUS_OK),
                best == null ? null : new LeaderboardScore(best)));
    }

    public static final class LoadPlayerScoreResult implements Result {
        private final Status status;
        private final LeaderboardScore score;

        LoadPlayerScoreResult(Status status, LeaderboardScore score) {
            this.status = status;
            this.score = score;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the player has no score on this leaderboard. */
        public LeaderboardScore getScore() {
            return score;
        }
    }
}
