/*
 * Holds the settings and state of one game: grid size, protocol and platform tags, match duration,
 * bonus multipliers and point variations for each pair of matches, the two players, one result per
 * match, and a random value list for each column. newGame fills it from the config helper. The
 * matchNumber counter decides which multiplier array and point variation apply and which result
 * slot addResult writes. Player totals add up the stored results, and NMXGameUtils.getPlayerIndex
 * assigns each result index to player one or player two.
 */
package eu.zentetix.numix.game;

import com.google.android.gms.games.Player;

import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXGameUtils;

import java.util.ArrayList;
import java.util.Random;

public class NMXGameData {
    private int matchNumber;
    /**
     * One inner list per column, each with ARRAY_LENGTH values from 1 to 9; the engine copies
     * these into its per-column stacks.
     */
    private ArrayList<ArrayList<Integer>> cells;
    /**
     * Indexed by match number, and created lazily by addResult.
     */
    private ArrayList<NMXResult> resultArrayList;
    private int column;
    private int row;
    private String operatingSystem;
    private int protocolVersion;
    private int duration;
    /**
     * The multipliers for matches 0–1, 2–3 and 4–5 respectively, as chosen by getBonusesMolt.
     */
    private int[] matchOneBonusMolt;
    private int[] matchTwoBonusMolt;
    private int[] matchThreeBonusMolt;
    private NMXGameType gameType;
    private NMXPlayer playerOne;
    private NMXPlayer playerTwo;
    private int basePointVariation;
    private int lastRoundPointVariation;

    /**
     * setColumn must run before populateArrays, because populateArrays reads the column count;
     * with a count of 0 it would build no columns.
     */
    public static NMXGameData newGame(NMXGameData.NMXGameType gameType, NMXConfigHelper configManager) {
        NMXGameData result = new NMXGameData();
        result.setMatchNumber(0);
        result.setColumn(NMXConfigHelper.COLUMNS);
        result.setRow(NMXConfigHelper.ROW);
        result.setProtocolVersion(NMXConfigHelper.PROTOCOL);
        result.setOperatingSystem("Android");

        result.setDuration(configManager.getMatchDuration());
        result.setMatchOneBonusMolt(configManager.getMatch1BonusesMolt());
        result.setMatchTwoBonusMolt(configManager.getMatch2BonusesMolt());
        result.setMatchThreeBonusMolt(configManager.getMatch3BonusesMolt());
        result.populateArrays();
        result.gameType = gameType;
        result.basePointVariation = configManager.getBasePointVariation();
        result.lastRoundPointVariation = configManager.getLastRoundPointVariation();
        return result;
    }

    public ArrayList<NMXResult> getResultArrayList() {
        return resultArrayList;
    }

    public void setResultArrayList(ArrayList<NMXResult> resultArrayList) {
        this.resultArrayList = resultArrayList;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getMatchNumber() {
        return matchNumber;
    }

    public void setMatchNumber(int matchNumber) {
        this.matchNumber = matchNumber;
    }

    public ArrayList<ArrayList<Integer>> getCells() {
        return cells;
    }

    public void setCells(ArrayList<ArrayList<Integer>> cells) {
        this.cells = cells;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Selects the multipliers in pairs of matches, so match 3 uses matchTwoBonusMolt. Any
     * matchNumber outside 0–5 returns null.
     */
    public int[] getBonusesMolt() {
        int[] result = null;
        switch (matchNumber) {
            case 0:
            case 1:
                result = matchOneBonusMolt;
                break;
            case 2:
            case 3:
                result = matchTwoBonusMolt;
                break;
            case 4:
            case 5:
                result = matchThreeBonusMolt;
                break;
        }
        return result;
    }

    /**
     * nextInt(9) returns 0–8, so adding 1 gives values 1–9. The loop bound reads the field column,
     * because the local list of the same name only exists inside the loop body.
     */
    public void populateArrays() {
        Random random = new Random();
        cells = new ArrayList<>();
        for (int i = 0; i < column; i++) {
            ArrayList<Integer> column = new ArrayList<>();
            for (int l = 0; l < NMXConfigHelper.ARRAY_LENGTH; l++) {
                int current = random.nextInt(9) + 1;
                column.add(current);
            }
            cells.add(column);
        }
    }

    public void increaseMatchNumber() {
        matchNumber++;
    }

    /**
     * Stores the result at index matchNumber. If no entry exists at that index yet, the result is
     * appended; otherwise it replaces the old one, so a match reported twice keeps only its latest
     * result.
     */
    public void addResult(NMXResult result) {
        if (resultArrayList == null) {
            resultArrayList = new ArrayList<>();
        }
        NMXResult oldResult = null;
        // get throws when matchNumber is not below the list size; the exception is caught so that
        // oldResult stays null and the result is appended.
        try {
            oldResult = resultArrayList.get(matchNumber);
        } catch (Exception e) {

        }
        if (oldResult == null) {
            resultArrayList.add(result);
        } else {
            resultArrayList.set(matchNumber, result);
        }
    }

    /**
     * The totals of player one and player two, in that order.
     */
    public int[] getResultPoints() {
        return new int[]{getPlayerOneTotalPoints(), getPlayerTwoTotalPoints()};
    }

    public NMXGameType getGameType() {
        return gameType;
    }

    public NMXPlayer getPlayerTwo() {
        return playerTwo;
    }

    public void setPlayerTwo(NMXPlayer playerTwo) {
        this.playerTwo = playerTwo;
    }

    public NMXPlayer getPlayerOne() {
        return playerOne;
    }

    public void setPlayerOne(NMXPlayer playerOne) {
        this.playerOne = playerOne;
    }

    public void setMatchOneBonusMolt(int[] matchOneBonusMolt) {
        this.matchOneBonusMolt = matchOneBonusMolt;
    }

    public void setMatchTwoBonusMolt(int[] matchTwoBonusMolt) {
        this.matchTwoBonusMolt = matchTwoBonusMolt;
    }

    public void setMatchThreeBonusMolt(int[] matchThreeBonusMolt) {
        this.matchThreeBonusMolt = matchThreeBonusMolt;
    }

    public int getBasePointVariation() {
        return basePointVariation;
    }

    public int getLastRoundPointVariation() {
        return lastRoundPointVariation;
    }

    /**
     * Matches 4 and 5 use the last-round variation. Every other match number, including values
     * above 5, uses the base variation; for example, match 2 gives basePointVariation.
     */
    public int getCurrentPointVariation() {
        int result;
        switch (matchNumber) {
            case 0:
            case 1:
            case 2:
            case 3:
                result = basePointVariation;
                break;
            case 4:
            case 5:
                result = lastRoundPointVariation;
                break;
            default:
                result = basePointVariation;
                break;
        }
        return result;
    }

    /**
     * Adds the final points of every result whose index getPlayerIndex maps to 0. An entry whose
     * read throws, such as a null entry, adds nothing.
     */
    public int getPlayerOneTotalPoints() {
        int result = 0;
        for (int i = 0; i < resultArrayList.size(); i++) {
            if (NMXGameUtils.getPlayerIndex(i) == 0) {
                try {
                    result += resultArrayList.get(i).getFinalPoints();
                } catch (Exception e) {

                }
            }
        }
        return result;
    }

    /**
     * Same sum as for player one, but over the indices that getPlayerIndex maps to 1.
     */
    public int getPlayerTwoTotalPoints() {
        int result = 0;
        for (int i = 0; i < resultArrayList.size(); i++) {
            if (NMXGameUtils.getPlayerIndex(i) == 1) {
                try {
                    result += resultArrayList.get(i).getFinalPoints();
                } catch (Exception e) {

                }
            }
        }
        return result;
    }

    /**
     * Compares player ids, and returns false while player one is unset; isPlayerTwo does the same
     * for the second slot.
     */
    public boolean isPlayerOne(Player player) {
        return getPlayerOne() == null ? false : getPlayerOne().getPlayerId().equals(player.getPlayerId());
    }

    public boolean isPlayerTwo(Player player) {
        return getPlayerTwo() == null ? false : getPlayerTwo().getPlayerId().equals(player.getPlayerId());
    }

    public enum NMXGameType {
        LOCAL, ONLINE
    }
}
