/*
 * Base result handed to a GameDataCallback: a status fixed at construction, with subclasses
 * supplying the payload through getData.
 */
package eu.zentetix.numix.helper.leaderboard;

/**
 * Used as return type for all asynchronous tasks.
 */
abstract public class GameDataResult {

    public enum ResultStatus {
        RESULT_OK,
        RESULT_ERROR
    }

    private ResultStatus resultStatus;

    public GameDataResult(ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public abstract <T> T getData();
}
