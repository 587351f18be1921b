/*
 * Reads and writes player leaderboard scores in one backend collection through asynchronous
 * queries, reporting each outcome to a GameDataCallback. loadTopScores pages through a leaderboard
 * sorted by score and assigns ranks from page position. submitScore looks up the player's existing
 * entry, keeps the higher of the stored and submitted scores, then saves and returns the saved
 * entry. getPlayerScore fetches the entry and chains getPlayerPosition, which counts strictly
 * higher scores, to derive the rank. Each failure path calls back once with RESULT_ERROR and null
 * data.
 */
package eu.zentetix.numix.helper.leaderboard;

import android.content.Context;

import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKCollectionArrayList;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.mkbaas.core.MKQueryFilter;
import eu.zentetix.mkbaas.core.listener.MKCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class NMXLeaderboardHelper {
    //DATABASE STUFF
    private final static String MIA_LEADERBOARD_SCORES_COLLECTION_NAME = "gameLeaderboardScores";
    /**
     * These names must match the MKFieldAnnotation names in NMXLeaderbordScore, and the collection
     * name must match its MKCollectionAnnotation, or filters and sorts target fields the stored
     * objects lack.
     */
    private final static String MIA_LEADERBOARD_SCORES_FIELD_SCORE = "score";
    private final static String MIA_LEADERBOARD_SCORES_FIELD_LEADERBOARD_ID = "leaderboardId";
    private final static String MIA_LEADERBOARD_SCORES_FIELD_RANK = "rank";
    private final static String MIA_LEADERBOARD_SCORES_FIELD_PLAYER_ID = "playerId";
    private final static String MIA_LEADERBOARD_SCORES_FIELD_PLAYER_NAME = "playerName";
    private final static String MIA_LEADERBOARD_SCORES_FIELD_UPDATED_AT = "updatedAt";

    //END DATABASE STUFF

    /**
     * Loads top X scores for a leaderboard. Results are sorted by score (DESC) and update date (ASC)
     */
    public static void loadTopScores(final String leaderboardId, int scorePerQuery, final int fromScore, final GameDataCallback<LeaderboardDataResult> callback) {
        final MKQuery scoreQuery = new MKQuery(MIA_LEADERBOARD_SCORES_COLLECTION_NAME);
        scoreQuery.whereKeyEqualTo(MIA_LEADERBOARD_SCORES_FIELD_LEADERBOARD_ID, leaderboardId);
        // Skip and limit page the results: with fromScore 20 and scorePerQuery 10 the query
        // returns the 21st to 30th entries.
        scoreQuery.setSkip(fromScore);
        scoreQuery.setLimit(scorePerQuery);
        scoreQuery.addOrderBy(MIA_LEADERBOARD_SCORES_FIELD_SCORE, MKQuery.SORT.DSC);
        // Secondary sort breaks ties on equal scores, putting the entry updated earliest first.
        scoreQuery.addOrderBy(MIA_LEADERBOARD_SCORES_FIELD_UPDATED_AT, MKQuery.SORT.ASC);
        scoreQuery.findAll().doAsynchronously(new MKCallback() {
            @Override
            public void onCompleted(Object o, MKError mkError, Object o2) {
                if(mkError == null){
                    MKCollectionArrayList mkCollectionArrayList = (MKCollectionArrayList)o;

                    ArrayList<NMXLeaderbordScore> scores = mkCollectionArrayList.extractAll(NMXLeaderbordScore.class);
                    Iterator<NMXLeaderbordScore> iterator = scores.iterator();
                    NMXLeaderbordScore temp;
                    // Ranks come from position, not from stored data: with fromScore 20 the first
                    // entry gets 21, the next 22. Tied scores therefore get distinct ranks here,
                    // unlike getPlayerScore.
                    int position = 1;
                    while(iterator.hasNext()){
                        temp = iterator.next();
                        temp.setRank(fromScore + position++);
                    }


                    callback.onDataLoaded(new LeaderboardDataResult(GameDataResult.ResultStatus.RESULT_OK, scores));
                } else {
                    // Callers must check the status before using getData, which is null on error.
                    callback.onDataLoaded(new LeaderboardDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                }
            }
        });
    }

    /**
     * Submits player score. If there's already an entry in database for player and leaderboard, it'll be replaced ONLY if the new value >= current.
     */
    public static void submitScore(final String leaderboardId, final String playerId, final String playerName, final long score, final Context context, final GameDataCallback<PlayerScoreDataResult> callback){

        //first, check if there's already a entry in database for this player+leaderboard
        MKQuery scoreQuery = new MKQuery(MIA_LEADERBOARD_SCORES_COLLECTION_NAME);
        //create filter to search for player and leaderboard
        MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.EQUALS(MIA_LEADERBOARD_SCORES_FIELD_PLAYER_ID, playerId),
                                                    MKQueryFilter.EQUALS(MIA_LEADERBOARD_SCORES_FIELD_LEADERBOARD_ID, leaderboardId));
        // The filter matches on both player and leaderboard, so one player's scores on different
        // leaderboards stay separate.
        scoreQuery.setFilter(filter);
        scoreQuery.findAll().doAsynchronously(new MKCallback() {
            @Override
            public void onCompleted(Object o, MKError mkError, Object o2) {
                if(mkError == null){
                    MKCollectionArrayList mkCollectionArrayList = (MKCollectionArrayList)o;
                    NMXLeaderbordScore leaderbordScore = null;

                    // Only the first match is used if several entries exist for the same player
                    // and leaderboard.
                    if(mkCollectionArrayList.size() > 0){
                        //there is an existing score
                        try {
                            leaderbordScore = mkCollectionArrayList.get(0).extractMKObject(NMXLeaderbordScore.class);

                            // Keeps the higher value: stored 500 with submitted 450 stays 500;
                            // submitted 500 or 600 replaces it. Either way the entry is saved
                            // below.
                            if(leaderbordScore.getScore() > score){
                                //old score is higher than the new one. Don't change anything
                            } else {
                                //new score is higher. Update score value
                                leaderbordScore.setScore(score);
                            }
                        } catch (Exception e) {
                            callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                            // Returning here skips the save, so an entry that failed to extract is
                            // never overwritten.
                            return;
                        }
                    } else {
                        //we don't have an existing score. Need to create a new score
                        leaderbordScore = new NMXLeaderbordScore(leaderboardId, playerId, score, playerName, context);
                    }

                    MKCollection mkCollection = leaderbordScore.extractCollection();
                    mkCollection.save().doAsynchronously(new MKCallback() {
                        @Override
                        public void onCompleted(Object o, MKError mkError, Object o2) {
                            if(mkError == null){
                                // The callback receives the object the save returned, which may
                                // hold the older, higher score rather than the submitted one.
                                NMXLeaderbordScore score = ((MKCollection)o).extractMKObject(NMXLeaderbordScore.class);
                                callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_OK, score));
                            } else {
                                callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                            }
                        }
                    });
                } else {
                    callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                }
            }
        });
    }

    /**
     * Gets player score for a leaderboard
     */
    public static void getPlayerScore(final String leaderboardId, final String playerId, final GameDataCallback<PlayerScoreDataResult> callback){

        //first, check if there's already a entry in database for this player+leaderboard
        MKQuery scoreQuery = new MKQuery(MIA_LEADERBOARD_SCORES_COLLECTION_NAME);
        //create filter to search for player and leaderboard
        MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.EQUALS(MIA_LEADERBOARD_SCORES_FIELD_PLAYER_ID, playerId),
                                                    MKQueryFilter.EQUALS(MIA_LEADERBOARD_SCORES_FIELD_LEADERBOARD_ID, leaderboardId));
        scoreQuery.setFilter(filter);
        scoreQuery.findAll().doAsynchronously(new MKCallback() {
            @Override
            public void onCompleted(Object o, MKError mkError, Object o2) {
                if(mkError == null){
                    MKCollectionArrayList mkCollectionArrayList = (MKCollectionArrayList)o;

                    if(mkCollectionArrayList.size() > 0){
                        // Extraction here has no try block, unlike submitScore.
                        final NMXLeaderbordScore leaderbordScore = ((MKCollectionArrayList)o).get(0).extractMKObject(NMXLeaderbordScore.class);

                        getPlayerPosition(leaderboardId, leaderbordScore.getScore(), new MKCallback() {
                            @Override
                            public void onCompleted(Object o, MKError mkError, Object o2) {
                                if(mkError == null){
                                    // The count is of strictly greater scores, so rank is count
                                    // plus one and ties share a rank: three higher scores give
                                    // rank 4 to every player tied below them.
                                    leaderbordScore.setRank(((int)o) + 1);
                                    callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_OK, leaderbordScore));
                                } else {
                                    callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                                }
                            }
                        });

                    } else {
                        // No entry yet is reported as RESULT_OK with null data, which callers must
                        // tell apart from RESULT_ERROR.
                        callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_OK, null));
                    }
                } else {
                    callback.onDataLoaded(new PlayerScoreDataResult(GameDataResult.ResultStatus.RESULT_ERROR, null));
                }
            }
        });

    }


    /**
     * Gets player position on a leaderboard. The result is the number of players with a greater score, so it should be incremented by 1 to get the rank. A failed count is handed on as its error.
     */
    private static void getPlayerPosition(final String leaderboardId, final long playerScore, final MKCallback callback){
        MKQuery positionQuery = new MKQuery(MIA_LEADERBOARD_SCORES_COLLECTION_NAME);
        //create filter to search for greater scores on same leaderboard
        MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.GREATER_THAN(MIA_LEADERBOARD_SCORES_FIELD_SCORE, playerScore),
                                                    MKQueryFilter.EQUALS(MIA_LEADERBOARD_SCORES_FIELD_LEADERBOARD_ID, leaderboardId) );
        positionQuery.setFilter(filter);
        positionQuery.countAll().doAsynchronously(new MKCallback() {
            @Override
            public void onCompleted(Object o, MKError mkError, Object o2) {
                if(mkError == null){
                    // The count object is passed on as the result; getPlayerScore casts it to int.
                    callback.onCompleted(o, null, null);
                } else {
                    callback.onCompleted(null, mkError, null);
                }
            }
        });
    }

}
