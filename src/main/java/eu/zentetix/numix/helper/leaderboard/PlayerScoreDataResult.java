package eu.zentetix.numix.helper.leaderboard;

/**
 * Returned when requesting or submitting score for a single player
 */
public class PlayerScoreDataResult extends GameDataResult {

    private NMXLeaderbordScore score;

    public PlayerScoreDataResult(ResultStatus resultStatus, NMXLeaderbordScore score) {
        super(resultStatus);
        this.score = score;
    }

    @Override
    public NMXLeaderbordScore getData() {
        return score;
    }
}
