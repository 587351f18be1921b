/*
 * String constants used as shared keys, plus one sentinel number. VAL__TOURNAMENT_DELTA_NULL is
 * passed as the tournament delta when a match has none, as the match-detail calls in the launch
 * fragment do, so a real delta of -1000 could not be told apart from it.
 */
package eu.zentetix.numix.config;

public class NMXArgs
{
    public static final String ARG__GAME_TYPE = "ARG__GAME_TYPE";
    public static final String ARG__MATCH_ID = "ARG__MATCH_ID";
    public static final String ARG__MATCH = "ARG__MATCH";
    public static final String ARG__GAME_RESULT = "ARG__GAME_RESULT";
    public static final String ARG__MATCH_STATUS = "ARG__MATCH_STATUS";
    public static final String ARG__TOURNAMENT_DELTA = "ARG__TOURNAMENT_DELTA";
    public static final String ARG__GAME_DATA = "ARG__GAME_DATA";

    public static final int VAL__TOURNAMENT_DELTA_NULL = -1000;

    public final static String KEY_PREMIUM="tiSfmC67LLvL9TJPHVJcIW";
    public final static String KEY_TUTORIAL="tiSfma3fLLvL9TJPHVJcIW";
    public final static String KEY_COIN="tiSfmC67LLTFaLREjYfp";
    public final static String KEY_LAST_MATCH_INFO="OUuWuhbLvL9TJPHVJcIW";
    public final static String KEY_MESSAGE_READ="message_read";
    public final static String KEY_PLAYER_ID="KEY_PLAYER_ID";

}
