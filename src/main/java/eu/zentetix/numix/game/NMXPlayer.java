/*
 * Copies a Google Play Games Player's display name, player id, icon URL and hi-res image URL into
 * fields once, in the constructor, and serves them through getters.
 */
package eu.zentetix.numix.game;

import com.google.android.gms.games.Player;

public class NMXPlayer {

	private String playerName;

	private String playerId;

	private String playerImageUrl;

	private String playerHiResImageUrl;

	public NMXPlayer(Player participant) {
		this.playerName = participant.getDisplayName();
		this.playerId = participant.getPlayerId();
		this.playerImageUrl = participant.getIconImageUrl();
		this.playerHiResImageUrl = participant.getHiResImageUrl();
	}

	public String getPlayerName() {
		return playerName;
	}
	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerImageUrl() {
		return playerImageUrl;
	}

	public String getPlayerHiResImageUrl() {
		return playerHiResImageUrl;
	}


	@Override
	public String toString() {
		// Joins name, id and icon URL with " ## "; the hi-res URL is left out.
		return playerName+" ## "+playerId + " ## " + playerImageUrl;
	}

}
