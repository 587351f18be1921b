package eu.zentetix.numix.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import eu.zentetix.numix.NMXRemoteConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper che fornisce i valori di configurazione impostati eventualmente da remoto sul server
 *
 */
public class NMXConfigHelper {

    /**
     * Fixed constants, separate from the remote values held in configMap.
     */
    public static final int ROW = 4;
    public static final int COLUMNS = 4;
    public static final int PROTOCOL = 1;
    public static final int MATCHES = 6;

    public static final long ANIMATION_LENGTH = 100;
    public static final int ARRAY_LENGTH = 100;

    /** Bonus della prima partita */
    public static final String BONUS_1_ROUND_1 = "BONUS_1_ROUND_1";
    public static final String BONUS_2_ROUND_1 = "BONUS_2_ROUND_1";
    public static final String BONUS_3_ROUND_1 = "BONUS_3_ROUND_1";

    /** Bonus della seconda partita */
    public static final String BONUS_1_ROUND_2 = "BONUS_1_ROUND_2";
    public static final String BONUS_2_ROUND_2 = "BONUS_2_ROUND_2";
    public static final String BONUS_3_ROUND_2 = "BONUS_3_ROUND_2";

    /** Bonus della terza partita */
    public static final String BONUS_1_ROUND_3 = "BONUS_1_ROUND_3";
    public static final String BONUS_2_ROUND_3 = "BONUS_2_ROUND_3";
    public static final String BONUS_3_ROUND_3 = "BONUS_3_ROUND_3";

    public static final String MIN_K  = "MIN_K";
    public static final String MAX_K = "MAX_K";

    /** Moltiplicatore per il calcolo dell'elo della giocatore */
    public static final String ELO_PARAM_EXPONENT = "ELO_PARAM_EXPONENT";

    /** Varizione a punteggio alla sconfitta di una partita nel torneo */
    public static final String VAR_TORNEO_SCONFITTA_PARTITA = "VAR_TORNEO_SCONFITTA_PARTITA";

    /** Varizione a punteggio alla sconfitta di un turno nel torneo */
    public static final String VAR_TORNEO_SCONFITTA_ROUND = "VAR_TORNEO_SCONFITTA_ROUND";

    /** Varizione a punteggio alla vittoria di una partita nel torneo */
    public static final String VAR_TORNEO_VITORIA_PARTITA = "VAR_TORNEO_VITORIA_PARTITA";

    /** Varizione a punteggio alla vittoria di un turno nel torneo */
    public static final String VAR_TORNEO_VITORIA_ROUND = "VAR_TORNEO_VITORIA_ROUND";

    /** Punti va dare ad un giocatore vittorioso del torneo online */
    public static final String CREDITI_VITTORIA_TORNEO = "CREDITI_VITTORIA_TORNEO";

    /** Flag che attiva e disattiva le gare il torneo online */
    public static final String COMPETIZIONI_ATTIVE = "COMPETIZIONI_ATTIVE";

    /** Monete di partenza */
    public static final String STARTING_COINS = "STARTING_COINS";

    /** Tempo della durata di una partita */
    public static final String MATCH_DURATA = "MATCH_DURATA";

    private static final String TRAINING_GAME_PLAYED = "TRAINING_GAME_PLAYED";

    public static final String NUM_PARTITE_CON_SOMMA = "NUM_PARTITE_CON_SOMMA";

    public static final String GIORNI_TIMEOUT = "GIORNI_TIMEOUT";

    public static final String REPLAY_COINS_COST = "REPLAY_COINS_COST";

    public static final String NUM_TIPS = "NUM_TIPS";

    public static final String COINS_FREE = "COINS_FREE";

    public static final String VARIAZIONE_PUNTI_SOMMA_BASE = "VARIAZIONE_PUNTI_SOMMA_BASE";
    public static final String VARIAZIONE_PUNTI_SOMMA_ROUND3 = "VARIAZIONE_PUNTI_SOMMA_ROUND3";

    public static final String WORLDCUP_ATTIVA = "WORLDCUP_ATTIVA";
    public static final String WORLDCUP_PUNTI_BONUS = "WORLDCUP_PUNTI_BONUS";

    public static final String NUM_GIOCATORI_A_PUNTI_PER_MONDIALE = "NUM_GIOCATORI_A_PUNTI_PER_MONDIALE";

    /**
     * Forward map from key to value. The reverse map is kept in step by put().
     */
    private HashMap<String, Integer> configMap = new HashMap<>();

    /**
     * Keyed by value, so two keys sharing one value leave only the last one written here.
     */
    private HashMap<Integer, String> reverseConfigMap = new HashMap<>();

    private ArrayList<String> qualifiedPlayers = new ArrayList<>();

    /**
     * Appends without removing duplicates or earlier entries, so repeated loads only add.
     */
    public void putAllQualified(ArrayList<String> qualifiedPlayers) {
        this.qualifiedPlayers.addAll(qualifiedPlayers);
    }

    public boolean isPlayerQualified(String playerId) {
        return qualifiedPlayers.contains(playerId);
    }

    /**
     * Inserisci un valore della configurazione
     *
     * @param key     chiave
     * @param value   valore del valore
     */
    private void put(String key, int value) {
        // Overwriting a key leaves its old value still pointing to that key in reverseConfigMap.
        configMap.put(key, value);
        reverseConfigMap.put(value, key);
    }

    /**
     * Inserisce un array di configurazioni remote
     *
     * @param constants
     */
    public void putAll(List<NMXRemoteConstant> constants) {
        // Entries are applied in list order, and a later duplicate key wins.
        for (NMXRemoteConstant constant : constants) {
            put(constant.getKey(), constant.getValue());
        }
    }

    /**
     * Bonus della prima partita
     * La dimensione dell'array sarà sempre 3
     *
     * @return
     */
    public int[] getMatch1BonusesMolt() {
        return new int[]{getValue(BONUS_1_ROUND_1), getValue(BONUS_2_ROUND_1), getValue(BONUS_3_ROUND_1)};
    }

    /**
     * Bonus della seconda partita. Funziona come il metodo
     * {@link #getMatch1BonusesMolt()}
     *
     * @return
     */
    public int[] getMatch2BonusesMolt() {
        return new int[]{getValue(BONUS_1_ROUND_2), getValue(BONUS_2_ROUND_2), getValue(BONUS_3_ROUND_2)};
    }

    /**
     * Bonus della terza partita. Funziona come il metodo
     * {@link #getMatch1BonusesMolt()}
     *
     * @return
     */
    public int[] getMatch3BonusesMolt() {
        return new int[]{getValue(BONUS_1_ROUND_3), getValue(BONUS_2_ROUND_3), getValue(BONUS_3_ROUND_3)};
    }

    /**
     * Durata della partita
     *
     * @return
     */
    public int getMatchDuration() {
        return getValue(MATCH_DURATA);
    }

    /**
     * Variazione dei punti alla vittoria, quando si attiva l'aiuto con la somma
     * @return
     */
    public int getBasePointVariation() {
        return getValue(VARIAZIONE_PUNTI_SOMMA_BASE);
    }

    /**
     * Variazione dei punti alla vittoria nel terzo round, quando si attiva l'aiuto con la somma
     * @return
     */
    public int getLastRoundPointVariation() {
        return getValue(VARIAZIONE_PUNTI_SOMMA_ROUND3);
    }

    /**
     * Riceve il corrispondente valore della configurazione.
     *
     * @param key
     * @return
     */
    public int getValue(String key) {
        // Unboxes the Integer, so a key that was never loaded throws NullPointerException. Use
        // getValue(key, default) for optional keys.
        return configMap.get(key);
    }

    /**
     * Returns defaultValue only when the key is absent, never for a stored value.
     */
    public int getValue(String key, int defaultValue) {
        if (configMap.containsKey(key)) {
            return getValue(key);
        }
        return defaultValue;
    }

    /**
     * Dato il valore della configurazione riceve la chiave corrispondente.
     *
     * @param value
     * @return
     */
    public String getReverseValue(int value) {
        // Returns null when no key has that value.
        return reverseConfigMap.get(value);
    }

    /**
     * Riceve la dimensone dell'array di configurazione
     *
     * @return
     */
    public int size() {
        return configMap.size();
    }

    /**
     * Riceve il numero di partite che il giocatore ha giocato.
     *
     * @param context
     * @return
     */
    public int getTrainingGamePlayed(Context context) {
        // Stored in default SharedPreferences, so the count survives across config reloads.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(TRAINING_GAME_PLAYED, 0);
    }

    /**
     * Incremete il numero di partite giocate. Le operazioni hanno effetto dopo il commit.
     *
     * @param context
     */
    public void increaseTrainingGamePlayed(Context context) {
        // Read, increment and write are separate steps, so concurrent callers can lose an
        // increment.
        int match = getTrainingGamePlayed(context);
        match++;
        // commit() writes synchronously, so the new count is persisted before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(TRAINING_GAME_PLAYED, match)
                .commit();
    }

    /**
     * Controlla se si può continuare a giocare con la sommetta o se bisogna disabilitarla
     *
     * @param context
     * @return
     */
    public boolean isSumHelperEnabledForCount(Context context) {
        // Throws if NUM_PARTITE_CON_SOMMA is not loaded. A limit of 0 disables the helper from the
        // start.
        return getTrainingGamePlayed(context) < getValue(NUM_PARTITE_CON_SOMMA);
    }

    /**
     * Controlla se sono attive o meno le competizioni online (torneo online)
     *
     * @return
     */
    public boolean isTournmentEnabled() {
        // Unboxes directly, so a missing key throws NullPointerException, unlike
        // isWorldCupEnabled(). Any value other than 1 means off.
        return configMap.get(COMPETIZIONI_ATTIVE) == 1;
    }

    /**
     * Indica se si è entrati in periodo mondiale
     *
     * @return
     */
    public boolean isWorldCupEnabled() {
        // A missing key counts as 0, which means the world cup is off.
        return getValue(WORLDCUP_ATTIVA, 0) == 1;
    }

    /**
     * Indica i punti bonus, in base alla fase
     *
     * @return
     */
    public int getWorldCupBonusPoints() {
        // A missing key gives 1.
        return getValue(WORLDCUP_PUNTI_BONUS, 1);
    }
}
