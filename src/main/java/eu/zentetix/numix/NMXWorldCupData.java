/*
 * Holds one player's entry in the server's mondiale collection, with the same shape as the
 * tournament record and no local table. Building it with the three-argument constructor sets os to
 * Android, while delta stays 0 because nothing here assigns it. The empty constructor sets no
 * field.
 */
package eu.zentetix.numix;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

@MKCollectionAnnotation(collectionName = "mondiale")
public class NMXWorldCupData extends MKObject {

    @MKFieldAnnotation(fieldName = "userId")
    private String playerId;

    @MKFieldAnnotation(fieldName = "punteggio")
    private long score;
    
    @MKFieldAnnotation(fieldName = "variazione")
    private int delta;

    @MKFieldAnnotation(fieldName = "alias")
    private String playerName;
    
    @MKFieldAnnotation(fieldName = "os")
    private String os;

    public NMXWorldCupData(){
    }

    public NMXWorldCupData(String playerId, String playerName,int punteggio){
        this.playerId = playerId;
        this.playerName = playerName;
        this.score = punteggio;
        this.os = "Android";
    }

    public long getScore() {
        return score;
    }

    /**
     * Accepts an int and widens it into the long score field, so no value is lost.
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
