// Stand-in for Google Play Games services (not the real library): the leaderboard variants the
// callers name; the in-memory server keeps one all-time public board per leaderboard id.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {

    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
