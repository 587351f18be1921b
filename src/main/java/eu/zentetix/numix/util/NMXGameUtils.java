package eu.zentetix.numix.util;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXCell;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXGameEngine;
import eu.zentetix.numix.helper.NMXConfigHelper;

import java.util.ArrayList;

/**
 * This is utilities class for retrieving game relevant data
 */
public class NMXGameUtils {

    public enum NMXMoveType {
        MOVE_NONE, MOVE_COMBINE, MOVE_SEQUENCE
    }

    /**
     * Get type of move depending on the list of the selected cells.
     * If all the cells have same value returns MOVE_COMBINE.
     * If the sum of all the cells other than the last one is equal to the last cell value
     * then returns MOVE_SEQUENCE
     * Otherwise returns MOVE_NONE
     *
     * @param move list of the selected cells
     * @return type of move
     */
    public static NMXMoveType getMoveType(ArrayList<NMXCell> move) {
        // Stays false for a move of zero or one cell, so such moves are always MOVE_NONE.
        boolean allSameValue = false;
        if (move.size() > 1) {

            for (NMXCell x : move) {
                // Each cell is compared with the first; the loop stops at the first mismatch,
                // leaving the flag false.
                allSameValue = x.getValue() == move.get(0).getValue();
                if (!allSameValue) {
                    break;
                }
            }
            if (allSameValue) {
                return NMXMoveType.MOVE_COMBINE;
            } else {
                // Sequence check: every cell except the last must add up to the last, e.g. 2, 3, 5
                // gives 10 - 5 = 5, which matches the last value.
                int lastCellValue = move.get(move.size() - 1).getValue();
                // Assumes getCurrentSum totals every cell in the move, the last one included,
                // which is why the last value is subtracted next.
                int cellsSum = NMXGameEngine.getCurrentSum(move);
                cellsSum = cellsSum - lastCellValue;
                return lastCellValue == cellsSum ? NMXMoveType.MOVE_SEQUENCE : NMXMoveType.MOVE_NONE;
            }

        } else {
            return NMXMoveType.MOVE_NONE;
        }

    }

    /**
     * Get move Points for specific move
     *
     * @param move     list of the selected cells
     * @param gameData current game data
     * @return number of points of this move
     */
    public static int getMovePoints(ArrayList<NMXCell> move, NMXGameData gameData) {
        int score = 0;
        NMXMoveType moveType = NMXGameUtils.getMoveType(move);
        switch (moveType) {
            // Only a sequence scores here; a combine move and an invalid move both return 0.
            case MOVE_NONE:
                break;
            case MOVE_COMBINE:
                break;
            case MOVE_SEQUENCE:
                NMXCell lastCell = move.get(move.size() - 1);
                // Example: cells 2, 3, 5 with a variation of 1 score 5 * (3 + 1) = 20.
                score = (lastCell.getValue() * (move.size() + gameData.getCurrentPointVariation()));
                break;
        }
        return score;
    }

    /**
     * Get list of all unique cells from the list of the selected cells
     *
     * @param move list of the selected cells
     * @return list of all unique cells from the list of the selected cells
     */
    public static ArrayList<NMXCell> getUniqueMoveCells (ArrayList<NMXCell> move) {
        ArrayList<NMXCell> uniqueCell = new ArrayList<NMXCell>();
        for (NMXCell cell : move) {
            // contains relies on NMXCell.equals, so duplicates are dropped by equality, and the
            // first occurrence keeps its position.
            if (!uniqueCell.contains(cell)) {
                uniqueCell.add(cell);
            }
        }
        return uniqueCell;
    }

    /**
     * This is used to decide score bonus type
     *
     * @param points Number of the points scored in the game
     * @return bonus tier
     */
    public static int getBonusTier(int points) {
        // Zero and negative points fall through to the second test and give tier 1, not 0; 1..9
        // gives 0, 10..18 gives 1, 19 and up gives 2.
        return points > 0 && points < 10 ? 0 : points < 19 ? 1 : 2;
    }

    /**
     * Get the id of the sound to play depending on the sequence length
     *
     * @param sequenceLength number of the selected cells in the current move
     * @return raw resource id of the tile sound
     */
    public static int getTileSound(int sequenceLength) {
        switch (sequenceLength) {
            case 2:
                return R.raw.tile_02;
            case 3:
                return R.raw.tile_03;
            case 4:
                return R.raw.tile_04;
            case 5:
                return R.raw.tile_05;
            case 6:
                return R.raw.tile_06;
            case 7:
                return R.raw.tile_07;
            case 8:
                return R.raw.tile_08;
            case 9:
                return R.raw.tile_09;
            case 10:
                return R.raw.tile_10;
            case 11:
                return R.raw.tile_11;
            case 12:
                return R.raw.tile_12;
            case 13:
                return R.raw.tile_13;
            case 14:
                return R.raw.tile_14;
            case 15:
                return R.raw.tile_15;
            case 16:
                return R.raw.tile_16;

            // Lengths below 2 or above 16 share the first tile sound.
            default:
                return R.raw.tile_01;
        }
    }

    /**
     * Get the index of the player depending on the current round
     *
     * @param nextRoundIndex current round index
     * @return current player index
     */
    public static int getPlayerIndex (int nextRoundIndex) {
        // Turns go in pairs after the first: rounds 0 -> 0, 1-2 -> 1, 3-4 -> 0, 5-6 -> 1.
        nextRoundIndex = (nextRoundIndex + 1) / 2;
        return nextRoundIndex % 2;
    }

    /**
     * Compute number of game matches that require player interaction
     *
     * @param loadMatchesResult results from multiplayer matches
     * @return number of game matches that require player interaction
     */
    public static int getPendingMatchesCount(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {
        int pendingMatchesCount = loadMatchesResult.getMatches().getInvitations().getCount();
        for (TurnBasedMatch upcomingMatch : loadMatchesResult.getMatches().getMyTurnMatches()) {
            // A my-turn match counts only when it carries data, so matches with no data or empty
            // data are not counted.
            if (upcomingMatch.getData() != null && upcomingMatch.getData().length > 0) {
                pendingMatchesCount++;
            }
        }
        return pendingMatchesCount;
    }

    /**
     * Get participant Id of the current logged In user
     *
     * @param match current match object
     * @param googleApiClient connected GoogleApiClient instance
     * @return participant Id of the current logged In user
     */
    public static String getCurrentPlayerId(TurnBasedMatch match, GoogleApiClient googleApiClient) {
        return match.getParticipantId(Games.Players.getCurrentPlayerId(googleApiClient));
    }

    /**
     * Get participant Id of the opponent player
     *
     * @param match current match object
     * @param googleApiClient connected GoogleApiClient instance
     * @return participant Id of the opponent player
     */
    public static String getOpponentId(TurnBasedMatch match, GoogleApiClient googleApiClient) {
        for (String id : match.getParticipantIds()) {
            // The current participant id is looked up again on every pass; the first different id
            // is returned, or null when none differs.
            if (!id.equals(NMXGameUtils.getCurrentPlayerId(match, googleApiClient))) {
                return id;
            }
        }
        return null;
    }

    /**
     * Get the participant Id of the next player to make a move
     *
     * @param match current match object
     * @param googleApiClient connected GoogleApiClient instance
     * @return participant Id of the next player to make a move
     */
    public static String getNextParticipantId(TurnBasedMatch match, GoogleApiClient googleApiClient) {
        String currentPlayerId = Games.Players.getCurrentPlayerId(googleApiClient);
        String myParticipantId = match.getParticipantId(currentPlayerId);
        ArrayList<String> participantIds = match.getParticipantIds();
        int desiredIndex = -1;
        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(myParticipantId)) {
                // Index just past our own position; stays -1 when we are not a participant, which
                // then returns the first id.
                desiredIndex = i + 1;
            }
        }
        if (desiredIndex < participantIds.size()) {
            return participantIds.get(desiredIndex);
        } else {
            // Past the end of the list the turn wraps to the first participant, but only when no
            // auto-match slot is open; otherwise null is returned.
            if (match.getAvailableAutoMatchSlots() <= 0) {
                return participantIds.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Computes current cost of play requires coins
     *
     * @param configManager Instance of the config manager
     * @param rematchNumber current play again replay number
     * @return cost of play
     */
    public static int getCoinsForRematch(NMXConfigHelper configManager, int rematchNumber) {
        // Cost grows as a power of the configured base, e.g. a base of 2 and rematch 2 gives 2^3 =
        // 8; the cast to int truncates any fraction.
        double coinForRematch =
                Math.pow(configManager.getValue("REPLAY_COINS_COST"), rematchNumber + 1);
        return (int) coinForRematch;
    }

}
