/*
 * Holds one player's score entry in the server's competizioni collection; no local table is mapped
 * for it. The three-argument constructor fixes os to Android and leaves delta at 0, and no method
 * here sets delta. The no-argument constructor leaves every field at null or zero.
 */
package eu.zentetix.numix;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

@MKCollectionAnnotation(collectionName = "competizioni")
public class NMXTournamentData extends MKObject {

    @MKFieldAnnotation(fieldName = "userId")
    private String playerId;

    @MKFieldAnnotation(fieldName = "punteggio")
    private long score;

    @MKFieldAnnotation(fieldName = "alias")
    private String playerName;
    
    @MKFieldAnnotation(fieldName = "variazione")
    private int delta;
    
    @MKFieldAnnotation(fieldName = "os")
    private String os;

    public NMXTournamentData(){
    }

    public NMXTournamentData(String playerId, String playerName,int punteggio){
        this.playerId = playerId;
        this.playerName = playerName;
        this.score = punteggio;
        this.os ="Android";
    }

    public long getScore() {
        return score;
    }

    /**
     * Takes an int although score is stored as a long; the value widens without loss.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerName(){
        return playerName;
    }

	public int getDelta() {
		return delta;
	}

    public String getOs() {
        return os;
    }
}
