// Stand-in for Google Play Games services (not the real library): the outcome of one participant,
// handed to finishMatch; the codes are those the callers pass (0 win, 1 loss, 2 tie); the
// placing is not kept.
package com.google.android.gms.games.multiplayer;

public class ParticipantResult {

    public static final int MATCH_RESULT_WIN = 0;
    public static final int MATCH_RESULT_LOSS = 1;
    public static final int MATCH_RESULT_TIE = 2;

    private final String participantId;
    private final int result;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getResult() {
        return result;
    }
}
