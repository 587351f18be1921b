/*
 * Carries the leaderboard score list with its status; the helper builds error results with a null
 * list.
 */
package eu.zentetix.numix.helper.leaderboard;

import java.util.ArrayList;

/**
 * Return type when requesting top scores
 */
public class LeaderboardDataResult extends GameDataResult {

    private ArrayList<NMXLeaderbordScore> score;

    public LeaderboardDataResult(ResultStatus resultStatus, ArrayList<NMXLeaderbordScore> score) {
        super(resultStatus);
        this.score = score;
    }

    @Override
    public ArrayList<NMXLeaderbordScore> getData() {
        return score;
    }
}
