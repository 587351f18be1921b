// Stand-in for Google Play Games services (not the real library): a player of the in-memory server,
// with the id, name and image URL (null when none) given at sign-in.
package com.google.android.gms.games;

public class Player {

    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    public Player(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    /** The same image: the stand-in keeps one size. */
    public String getHiResImageUrl() {
        return iconImageUrl;
    }
}
