/*
 * A single leaderboard entry stored in the gameLeaderboardScores collection, each field mapped to
 * a backend field by its annotation. The helper creates one with the full constructor for a first
 * submission and otherwise gets instances by extracting query or save results. Score and rank are
 * the only mutable values: the helper raises the score on resubmission and sets a rank after a
 * lookup.
 */
package eu.zentetix.numix.helper.leaderboard;

import android.content.Context;
import android.content.pm.PackageManager;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

// Annotate the sub class with the relative collection name and this class will be inserted into the given collection
@MKCollectionAnnotation(collectionName = "gameLeaderboardScores")
public class NMXLeaderbordScore extends MKObject {
    private final static String OS = "Android";

    @MKFieldAnnotation(fieldName = "leaderboardId")
    private String leaderboardId;

    @MKFieldAnnotation(fieldName = "playerId")
    private String playerId;

    @MKFieldAnnotation(fieldName = "score")
    private long score;

    @MKFieldAnnotation(fieldName = "rank")
    private long rank;

    @MKFieldAnnotation(fieldName = "client")
    private String client;

    @MKFieldAnnotation(fieldName = "clientVersion")
    private String clientVersion;

    @MKFieldAnnotation(fieldName = "os")
    private String os;

    @MKFieldAnnotation(fieldName = "playerName")
    private String playerName;

    /**
     * Leaves every field at its default, so rank is 0 and strings are null until filled.
     */
    public NMXLeaderbordScore(){

    }

    public NMXLeaderbordScore (String leaderboardId, String playerId, long score, String playerName, Context context){

        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.score = score;
        this.playerName = playerName;
        // The client fields record which app and version submitted the score; if the package
        // lookup fails, clientVersion stays null and the entry is still built.
        this.client = context.getPackageName();
        try {
            this.clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.os = OS;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score){
        this.score = score;
    }

    public String getDisplayScore(){
        return String.valueOf(score);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getClient() {
        return client;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Takes an int but stores a long, matching the long field; the helper passes fromScore plus
     * position or the count plus one.
     */
    public void setRank(int rank){
        this.rank = rank;
    }

    /**
     * Shows 0 until setRank is called or a stored rank is extracted.
     */
    public String getDisplayRank(){
        return String.valueOf(rank);
    }
}
