// Stand-in for Google Play Games services (not the real library): a player's best score on a
// leaderboard of the in-memory server.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {

    private final long rawScore;

    LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
