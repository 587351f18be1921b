/*
 * Hosts the whole game UI in one activity: each screen is a fragment swapped into a single
 * container, with either an ad banner or a points footer below it, chosen by the premium flag held
 * by the application object. Screen methods pass game data to fragments as Gson JSON in their
 * arguments. Online games first make sure the Games API client is connected on a pool thread, then
 * build the fragment on the UI thread. After Play Games sign-in the activity registers match and
 * invitation listeners, whose events it forwards to activityListener, and caches the player. It
 * also loads three leaderboard scores in parallel into a concurrent map, mirrors any the player
 * lacks through NMXLeaderboardHelper, and checks world cup qualification. Small persistent state
 * lives in default shared preferences: a coin balance, per-match anti-hack records, read message
 * ids and a tutorial flag.
 */
package eu.zentetix.numix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.zentetix.mkbaas.adv.MKBannerView;
import eu.zentetix.mkbaas.core.MKCollectionArrayList;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.mkbaas.core.listener.MKCallback;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXMessage;
import eu.zentetix.numix.NMXSoundTouchListener;
import eu.zentetix.numix.R;
import eu.zentetix.numix.config.NMXArgs;
import eu.zentetix.numix.fragment.NMXCreditsFragment;
import eu.zentetix.numix.fragment.NMXEnableSumFragment;
import eu.zentetix.numix.fragment.NMXEndGameFragment;
import eu.zentetix.numix.fragment.NMXInfoMenuFragment;
import eu.zentetix.numix.fragment.NMXLeaderboardHolderFragment;
import eu.zentetix.numix.fragment.NMXLongTutorialFragment;
import eu.zentetix.numix.fragment.NMXMainMenuFragment;
import eu.zentetix.numix.fragment.NMXMatchDetailFragment;
import eu.zentetix.numix.fragment.NMXMessageDetailFragment;
import eu.zentetix.numix.fragment.NMXNewsListFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameMenuFragment;
import eu.zentetix.numix.fragment.NMXPendingMatchesFragment;
import eu.zentetix.numix.fragment.NMXPremiumFragment;
import eu.zentetix.numix.fragment.NMXRematchFragment;
import eu.zentetix.numix.fragment.NMXShortTutorialFragment;
import eu.zentetix.numix.fragment.NMXTrainingGameFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXPlayer;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.helper.NMXAnalyticsHelper;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.helper.NMXFontHelper;
import eu.zentetix.numix.helper.NMXSoundHelper;
import eu.zentetix.numix.helper.leaderboard.GameDataCallback;
import eu.zentetix.numix.helper.leaderboard.GameDataResult;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;
import eu.zentetix.numix.util.IabHelper;
import eu.zentetix.numix.util.IabResult;
import eu.zentetix.numix.util.Inventory;
import eu.zentetix.numix.util.NMXGameUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NMXMainActivity extends NMXAbstractActivity implements OnTurnBasedMatchUpdateReceivedListener, OnInvitationReceivedListener {
    /**
     * Created in onCreate before the first fragment is shown, and handed out through
     * getButtonSoundListener.
     */
    private NMXSoundTouchListener soundTouchListener;

    /**
     * The banner currently tracked. Null means the next showBannerOrFooter for a non-premium user
     * builds and loads a new one; hideBannerAndFooter and hideFooter both reset it to null.
     */
    private MKBannerView bannerView;
    private NMXAnalyticsHelper analyticsHelper;
    private NMXSoundHelper soundManager;
    private NMXFontHelper fontManager;
    private FrameLayout footerContainer;

    /**
     * In-app billing helper: setup starts in onCreate, and purchase results come back to it
     * through onActivityResult.
     */
    private IabHelper iabHelper;

    /**
     * Set to each newly created activity in onCreate; nothing in this class resets it.
     */
    private static NMXMainActivity instance;
    /**
     * Kept only in memory, so it starts at 0 for each new activity instance and changes only
     * through the three rematch methods.
     */
    private int rematchCount;

    /** Filled by three background tasks at once, so a concurrent map. */
    private ConcurrentHashMap<String, Long> leaderboardScoreHashMap;
    /**
     * Null until setMessageArrayList is called; getUnreadMessageCount treats null and empty alike
     * as zero unread.
     */
    private ArrayList<NMXMessage> messageArrayList;
    private boolean sumTempEnabled = false;

    /**
     * Null until onSignInSucceeded runs; getCurrentPlayer, startOnlineGame and the leaderboard
     * submissions read it.
     */
    private Player player;
    /**
     * Stays false unless the world cup query in onSignInSucceeded finds at least one row for the
     * player.
     */
    private boolean isPlayerInWorldCup;

    /**
     * Returns null before any instance of this activity has run onCreate.
     */
    public static NMXMainActivity getInstance() {
        return instance;
    }

    public void startFragmentTransitionAnimation() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any screen is built, so fragments created below can reach this activity
        // through getInstance.
        instance = this;
        // Paired with AppEventsLogger.deactivateApp in onPause.
        AppEventsLogger.activateApp(this);

        NMXApp app = (NMXApp) getApplication();

        analyticsHelper = app.getAnalyticsHelper();
        clearTempSumHelper();
        // Must exist before updateLeaderBoardScore runs, since its tasks write straight into it.
        leaderboardScoreHashMap = new ConcurrentHashMap<>();

        // Setup is asynchronous and only a successful result leads to checkPremium, so a failed
        // setup leaves the premium flag as the application already had it.
        iabHelper = new IabHelper(this, getString(R.string.key));

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    checkPremium();
                }
            }
        });


        fontManager = new NMXFontHelper(this);
        soundManager = new NMXSoundHelper(this);


        // Stores 0 under message_last_update on every creation, so whatever reads that timestamp
        // sees no earlier update.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("message_last_update", 0).apply();
        // The layout must be set before the footer container is looked up. footerContainer must
        // then be assigned before showMainMenuFragment, because the showBannerOrFooter runnable
        // uses it.
        setContentView(R.layout.activity__main);
        footerContainer = (FrameLayout) findViewById(R.id.nmx__fl__footer_container);

        this.soundTouchListener = new NMXSoundTouchListener();
        showMainMenuFragment();
        // Logs the premium flag as known right now; the billing query started above may change it
        // later.
        analyticsHelper.logEvent("session", "premium", String.valueOf(app.isPremium()));
    }

    @Override
    public void onSignInSucceeded() {
        // Registered here as well as in onResume, because sign-in can complete after onResume has
        // already run while the client was not signed in.
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);
        Games.Invitations.registerInvitationListener(getApiClient(), this);
        // Returns at once; the three score loads continue on pool threads.
        updateLeaderBoardScore();
        player = Games.Players.getCurrentPlayer(getApiClient());
        // Persists the Games player id under KEY_PLAYER_ID in default preferences.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("KEY_PLAYER_ID", player.getPlayerId()).apply();
        super.onSignInSucceeded();

        Log.i("mia", "WORDL CUP ATTIVA: " + getConfigManager().isWorldCupEnabled());
        // The qualification lookup runs only when the configuration enables the world cup;
        // otherwise isPlayerInWorldCup keeps its current value.
        if (getConfigManager().isWorldCupEnabled()) {
            // Queries the qualificati collection for rows whose playerId equals the signed-in
            // player's id.
            final MKQuery playerQuelifiedQuery = new MKQuery("qualificati");
            playerQuelifiedQuery.whereKeyEqualTo("playerId", player.getPlayerId());
            playerQuelifiedQuery.findAll().doAsynchronously(new MKCallback() {
                @Override
                public void onCompleted(Object o, MKError mkError, Object o2) {
                    // On error the flag is left unchanged. On success any non-empty result, for
                    // example one matching row, marks the player as qualified, and an empty result
                    // sets the flag back to false.
                    if (mkError == null) {
                        MKCollectionArrayList result = (MKCollectionArrayList) o;
                        isPlayerInWorldCup = result.size() > 0;
                        Log.i("mia", "PLAYER IN WC: " + isPlayerInWorldCup);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering needs a connected client, so it is skipped while signed out;
        // onSignInSucceeded registers after a later sign-in.
        if (isSignedIn()) {
            Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);
            Games.Invitations.registerInvitationListener(getApiClient(), this);
        }
        if (this.bannerView != null) {
        }
    }

    @Override
    protected void onPause() {
        if (this.bannerView != null) {
        }
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        // Removes the same two listeners added in onResume, so match updates and invitations are
        // not delivered while the activity is paused.
        if (isSignedIn()) {
            Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(getApiClient());
            Games.Invitations.unregisterInvitationListener(getApiClient());
        }
    }

    /**
     * Each show method follows one pattern: stop the footer animation, replace the fragment in the
     * content container, then show the banner or footer. commitAllowingStateLoss lets the commit
     * go through even after state is saved, at the cost of losing the change if state is restored.
     * Any IllegalStateException still raised is swallowed, so the screen simply does not change.
     */
    public void showMainMenuFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXMainMenuFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showLeaderboardHolderFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXLeaderboardHolderFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showCreditsFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXCreditsFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showNewsListFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXNewsListFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showNewsDetailFragment(NMXMessage news) {
        try {
            stopFooterAnimation();
            Bundle bundle = new Bundle();
            // The message travels as Gson JSON under ARG__NEWS rather than as the object itself,
            // so NMXMessage must be serializable by Gson.
            bundle.putString("ARG__NEWS", new Gson().toJson(news));
            Fragment fragment = new NMXMessageDetailFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.nmx__fl__fragment_container, fragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showInfoFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXInfoMenuFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showOnlineGameMenuFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXOnlineGameMenuFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showPendingMatchesFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXPendingMatchesFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showPremiumFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.nmx__fl__fragment_container, new NMXPremiumFragment()).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showOnlineGameFragment(final NMXGameData gameData, final String matchId) {
        try {
            // Runs on the calling thread and touches views, so callers must be on the UI thread.
            // The connection check moves to the thread pool because blockingConnect blocks.
            hideBannerAndFooter();
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // If the client cannot connect, or anything throws, no game screen appears
                        // and the banner and footer stay hidden.
                        if (getApiClient().isConnected()) {
                            startOnlineGame(gameData, matchId);
                        } else {
                            // blockingConnect waits on this pool thread for the connection result;
                            // only a successful connect goes on to start the game.
                            if (getApiClient().blockingConnect().isSuccess()) {
                                startOnlineGame(gameData, matchId);
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
        }
    }

    private void startOnlineGame(final NMXGameData gameData, final String matchId) {
        // Posted to the UI thread because it is reached from the background task, and fragment
        // transactions and views must be handled on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();

                    // index 0 is player one, index 1 is player two
                    if (NMXGameUtils.getPlayerIndex(gameData.getMatchNumber()) == 0 && gameData.getPlayerOne() == null) {
                        // Only an empty slot is filled with the signed-in player, and an existing
                        // player in the slot is kept. The caller's gameData object is changed in
                        // place before it is serialized below.
                        gameData.setPlayerOne(new NMXPlayer(getCurrentPlayer()));
                    }
                    else if (NMXGameUtils.getPlayerIndex(gameData.getMatchNumber()) == 1 && gameData.getPlayerTwo() == null) {
                        gameData.setPlayerTwo(new NMXPlayer(getCurrentPlayer()));
                    }

                    Fragment fragment = new NMXOnlineGameFragment();
                    Bundle b = new Bundle();
                    // Serialized after the slot is filled, so the fragment receives the updated
                    // players.
                    b.putString("ARG__GAME_DATA", new Gson().toJson(gameData));
                    b.putString("ARG__MATCH_ID", matchId);
                    fragment.setArguments(b);
                    t.replace(R.id.nmx__fl__fragment_container, fragment).commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    public void showTrainingGameFragment(final NMXGameData gameData) {
        try {
            // Unlike the online path, this commits on the calling thread with no connection check;
            // hideBannerAndFooter also stops the footer animation.
            hideBannerAndFooter();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new NMXTrainingGameFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gameData));
            fragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    public void showEndGameFragment(NMXGameData gameData, String matchId) {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            Fragment endGameFragment = new NMXEndGameFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gameData));
            // The game type goes as its enum name, so gameData and its game type must be non-null.
            // A NullPointerException here is not caught, because only IllegalStateException is.
            b.putString("ARG__GAME_TYPE", gameData.getGameType().name());
            b.putString("ARG__MATCH_ID", matchId);
            endGameFragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, endGameFragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showLongTutorialFragment(NMXGameData gameData, String matchId) {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Gets the same three arguments as the end game screen, under the same keys.
            Fragment tutorialFragment = new NMXLongTutorialFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gameData));
            b.putString("ARG__GAME_TYPE", gameData.getGameType().name());
            b.putString("ARG__MATCH_ID", matchId);
            tutorialFragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, tutorialFragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showShortTutorialFragment() {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            Fragment tutorial = new NMXShortTutorialFragment();
            t.replace(R.id.nmx__fl__fragment_container, tutorial).commitAllowingStateLoss();
            // Unlike the other screens this hides the footer row; for non-premium users hideFooter
            // still makes sure a banner is shown.
            hideFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showRematchFragment(NMXGameData gameData, String matchId) {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Uses the same argument keys as the end game and tutorial screens, with the same
            // non-null requirements on gameData.
            Fragment rematchFragment = new NMXRematchFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gameData));
            b.putString("ARG__GAME_TYPE", gameData.getGameType().name());
            b.putString("ARG__MATCH_ID", matchId);
            rematchFragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, rematchFragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showMatchDetailFragment(NMXGameData gamedata, int matchStatus, String matchId, int tournamentDelta) {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new NMXMatchDetailFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gamedata));
            b.putInt("ARG__MATCH_STATUS", matchStatus);
            b.putString("ARG__MATCH_ID", matchId);
            // -1000 means there is no tournament delta to pass
            if (tournamentDelta != NMXArgs.VAL__TOURNAMENT_DELTA_NULL) {
                // Leaving the key out, rather than storing the sentinel, lets the fragment tell a
                // missing delta from any real value, including 0.
                b.putInt("ARG__TOURNAMENT_DELTA", tournamentDelta);
            }
            fragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, fragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    public void showEnableSumFragment(NMXGameData gamedata, int matchStatus, String matchId) {
        try {
            stopFooterAnimation();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Same arguments as the match detail screen minus the tournament delta.
            Fragment fragment = new NMXEnableSumFragment();
            Bundle b = new Bundle();
            b.putString("ARG__GAME_DATA", new Gson().toJson(gamedata));
            b.putInt("ARG__MATCH_STATUS", matchStatus);
            b.putString("ARG__MATCH_ID", matchId);
            fragment.setArguments(b);
            t.replace(R.id.nmx__fl__fragment_container, fragment).commitAllowingStateLoss();
            showBannerOrFooter();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        // Each of the four Games callbacks forwards to activityListener when one is set; with none
        // set the event is dropped, not queued.
        if (activityListener != null) {
            activityListener.onTurnBasedMatchReceived(match);
        }
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        if (activityListener != null) {
            activityListener.onTurnBasedMatchRemoved(matchId);
        }
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        if (activityListener != null) {
            activityListener.onInvitationReceived(invitation);
        }
    }

    @Override
    public void onInvitationRemoved(String s) {
        if (activityListener != null) {
            activityListener.onInvitationRemoved(s);
        }
    }

    public NMXConfigHelper getConfigManager() {
        // Fetched from the application object on every call rather than cached here.
        NMXApp application = (NMXApp) getApplication();
        return application.getConfigManager();
    }

    public int getCoin() {
        // Defaults to 10 when nothing has been stored under this key yet.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("tiSfmC67LLTFaLREjYfp", 10);
    }

    public void setCoin(int newValue) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tiSfmC67LLTFaLREjYfp", newValue).apply();
    }

    public void increaseCoin(int difference) {
        // A read-modify-write through preferences: a balance of 10 with increaseCoin(-4) stores 6.
        // No lower bound is applied, so a larger negative difference stores a negative balance.
        setCoin(getCoin() + difference);
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public HashMap<String, NMXAntiHackInfo> getAntiHackInfo() {
        // Records are stored as one Gson JSON object keyed by match id, and a null parse result
        // becomes an empty map. A malformed stored string makes Gson throw, which this method does
        // not catch.
        Type type = new TypeToken<HashMap<String, NMXAntiHackInfo>>() {
        }.getType();
        HashMap<String, NMXAntiHackInfo> infos = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString("OUuWuhbLvL9TJPHVJcIW", ""), type);
        if (infos == null) {
            infos = new HashMap<>();
        }
        return infos;
    }

    public void putAntiHackInfo(NMXAntiHackInfo antiHackInfo) {
        HashMap<String, NMXAntiHackInfo> infos = null;
        try {
            // A failure while reading is swallowed and the write starts from an empty map, so the
            // stored JSON then holds only the new record.
            infos = getAntiHackInfo();
        } catch (Exception e) {
        }
        if (infos == null) {
            infos = new HashMap<>();
        }
        // Keyed by match id, so a later record for the same match replaces the earlier one:
        // storing round 3 and then round 4 for one match keeps only round 4.
        infos.put(antiHackInfo.getLastMatchId(), antiHackInfo);
        String info = new Gson().toJson(infos);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("OUuWuhbLvL9TJPHVJcIW", info).apply();
    }

    public void removeAntiHackInfo(String matchId) {
        // Rewrites the whole stored map without the entry; removing an id that is absent rewrites
        // it unchanged.
        HashMap<String, NMXAntiHackInfo> infos = getAntiHackInfo();
        if (infos != null) {
            infos.remove(matchId);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("OUuWuhbLvL9TJPHVJcIW", new Gson().toJson(infos)).apply();
        }
    }

    /**
     * Stored through Gson, so the field names below are the keys in the saved JSON, and renaming
     * one stops existing data from loading into it.
     */
    public static final class NMXAntiHackInfo {
        private String lastMatchId;
        private int lastMatchRound;
        private NMXResult result;

        public NMXAntiHackInfo(String lastMatchId, int lastMatchRound, NMXResult result) {
            this.lastMatchId = lastMatchId;
            this.lastMatchRound = lastMatchRound;
            this.result = result;
        }

        public String getLastMatchId() {
            return lastMatchId;
        }

        public int getLastMatchRound() {
            return lastMatchRound;
        }

        public NMXResult getResult() {
            return result;
        }

        public boolean check(String matchId, int roundNumber) {
            // True only when both the match id and the round equal the stored ones: a record for
            // match M at round 4 passes check(M, 4) but not check(M, 5). matchId must be non-null,
            // since equals is called on it.
            return matchId.equals(this.lastMatchId) && roundNumber == this.lastMatchRound;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares lastMatchId alone, so two records for the same match with
            // different rounds or results are equal.
            if (o instanceof NMXAntiHackInfo) {
                return ((NMXAntiHackInfo) o).getLastMatchId().equals(lastMatchId);
            } else {
                return super.equals(o);
            }
        }
    }

    public int getRematchCount() {
        return rematchCount;
    }

    public void increaseRematchCount() {
        rematchCount++;
    }

    public void clearRematchCount() {
        rematchCount = 0;
    }

    public void updateLeaderBoardScore() {
        // Three tasks of the same shape run in parallel on the thread pool, one per leaderboard,
        // because await blocks the thread it runs on.
        AsyncTask<Void, Void, Void> topScoreTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception in this chain ends the task silently and leaves no key for
                    // this leaderboard in the map.
                    final long topScore = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard__top_score), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).await().getScore().getRawScore();
                    leaderboardScoreHashMap.put(getString(R.string.leaderboard__top_score), topScore);
                    // Only positive scores are mirrored, so a score of 0 triggers no lookup.
                    if (topScore > 0) {
                        NMXLeaderboardHelper.getPlayerScore(getString(R.string.mia__leaderboard__top_score), Games.Players.getCurrentPlayerId(getApiClient()), new GameDataCallback<PlayerScoreDataResult>() {
                            @Override
                            public void onDataLoaded(PlayerScoreDataResult result) {
                                // Submits only when the helper answered OK with no data for the
                                // player. For example, a Games top score of 1200 with no helper
                                // entry uploads 1200, while an existing entry is left alone
                                // whatever its value.
                                if (result != null && result.getResultStatus() == GameDataResult.ResultStatus.RESULT_OK && result.getData() == null) {
                                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score), player.getPlayerId(), player.getDisplayName(), topScore, NMXMainActivity.this, new GameDataCallback<PlayerScoreDataResult>() {
                                        @Override
                                        public void onDataLoaded(PlayerScoreDataResult result) {
                                            Log.i("mia", "TOP UPLOADED");
                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
                return null;
            }
        };
        topScoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AsyncTask<Void, Void, Void> top3ScoreTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Same flow as the top score task, for the match-3 leaderboard and its helper
                    // counterpart.
                    final long top3Score = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard__top_score_match_3), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).await().getScore().getRawScore();
                    leaderboardScoreHashMap.put(getString(R.string.leaderboard__top_score_match_3), top3Score);
                    if (top3Score > 0) {
                        NMXLeaderboardHelper.getPlayerScore(getString(R.string.mia__leaderboard__top_score_match_3), Games.Players.getCurrentPlayerId(getApiClient()), new GameDataCallback<PlayerScoreDataResult>() {
                            @Override
                            public void onDataLoaded(PlayerScoreDataResult result) {
                                if (result != null && result.getResultStatus() == GameDataResult.ResultStatus.RESULT_OK && result.getData() == null) {
                                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score_match_3), player.getPlayerId(), player.getDisplayName(), top3Score, NMXMainActivity.this, new GameDataCallback<PlayerScoreDataResult>() {
                                        @Override
                                        public void onDataLoaded(PlayerScoreDataResult result) {
                                            Log.i("mia", "TOP3 UPLOADED");
                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
                return null;
            }
        };
        top3ScoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AsyncTask<Void, Void, Void> topOnlineScoreTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Same flow again, for the online match leaderboard and its helper
                    // counterpart.
                    final long topOnline = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard__top_score_online_match), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).await().getScore().getRawScore();
                    leaderboardScoreHashMap.put(getString(R.string.leaderboard__top_score_online_match), topOnline);
                    if (topOnline > 0) {
                        NMXLeaderboardHelper.getPlayerScore(getString(R.string.mia__leaderboard__top_score_online_match), Games.Players.getCurrentPlayerId(getApiClient()), new GameDataCallback<PlayerScoreDataResult>() {
                            @Override
                            public void onDataLoaded(PlayerScoreDataResult result) {
                                if (result != null && result.getResultStatus() == GameDataResult.ResultStatus.RESULT_OK && result.getData() == null) {
                                    NMXLeaderboardHelper.submitScore(getString(R.string.mia__leaderboard__top_score_online_match), player.getPlayerId(), player.getDisplayName(), topOnline, NMXMainActivity.this, new GameDataCallback<PlayerScoreDataResult>() {
                                        @Override
                                        public void onDataLoaded(PlayerScoreDataResult result) {
                                            Log.i("mia", "TOPONLINE UPLOADED");
                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
                return null;
            }
        };
        topOnlineScoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getLeaderboardScore(String leaderBoardId) {
        long result = 0;
        try {
            // A missing key makes get return null, and unboxing null into long throws
            // NullPointerException, which is caught. Scores that are absent or not yet loaded
            // therefore read as 0.
            result = leaderboardScoreHashMap.get(leaderBoardId);
        } catch (Exception e) {
        }
        return result;
    }

    private void checkPremium() {
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // The premium flag follows whether the inventory holds the premium purchase; a
                // failed query leaves the flag as it was.
                if (result.isSuccess()) {
                    NMXApp app = (NMXApp) getApplication();
                    app.setPremium(inv.hasPurchase("eu.zentetix.numix.premium"));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (iabHelper != null) {
            // Passed on so purchase flows started through iabHelper receive their results.
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void enableTempSumHelper() {
        // Kept only in memory; onCreate clears it, so a recreated activity starts with the flag
        // off.
        this.sumTempEnabled = true;
    }

    public void clearTempSumHelper() {
        this.sumTempEnabled = false;
    }

    public boolean isSumTempEnabled() {
        return this.sumTempEnabled;
    }

    public NMXFontHelper getFontManager() {
        return fontManager;
    }

    public NMXSoundHelper getSoundManager() {
        return soundManager;
    }

    public NMXSoundTouchListener getButtonSoundListener() {
        return soundTouchListener;
    }

    public void showBannerOrFooter() {
        // Wrapped in runOnUiThread, so it may be called from any thread, unlike
        // hideBannerAndFooter and hideFooter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                footerContainer.setVisibility(View.VISIBLE);
                NMXApp app = (NMXApp) getApplication();
                if (!app.isPremium()) {
                    // A banner is built only while none is tracked, so repeated calls keep the
                    // loaded ad. The container is emptied first, so a banner left there by
                    // hideFooter is replaced rather than stacked.
                    if (bannerView == null) {
                        stopFooterAnimation();
                        FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.nmx__fl__banner_container);
                        bannerContainer.removeAllViews();
                        bannerContainer.setVisibility(View.VISIBLE);
                        findViewById(R.id.nmx__ll__footer).setVisibility(View.GONE);
                        bannerView = new MKBannerView(NMXMainActivity.this);
                        bannerContainer.addView(bannerView);
                        bannerView.loadAd(getString(R.string.mia_slot_id));
                    }
                } else {
                    // For premium users the points are filled before the footer row is shown and
                    // animated, and the banner container is hidden.
                    fillPoints();
                    findViewById(R.id.nmx__fl__banner_container).setVisibility(View.GONE);
                    findViewById(R.id.nmx__ll__footer).setVisibility(View.VISIBLE);
                    animateFooterPoints();
                    if (bannerView != null) {
                    }
                }
            }
        });
    }

    public void hideBannerAndFooter() {
        // Runs directly on the calling thread, so callers must be on the UI thread. Clearing
        // bannerView makes the next showBannerOrFooter build and load a fresh banner.
        footerContainer.setVisibility(View.GONE);
        stopFooterAnimation();
        findViewById(R.id.nmx__fl__banner_container).setVisibility(View.GONE);
        findViewById(R.id.nmx__ll__footer).setVisibility(View.GONE);
        if (bannerView != null) {
        }
        bannerView = null;
    }

    public void hideFooter() {
        footerContainer.setVisibility(View.GONE);
        stopFooterAnimation();
        NMXApp app = (NMXApp) getApplication();
        if (app.isPremium()) {
            findViewById(R.id.nmx__fl__banner_container).setVisibility(View.GONE);
        } else {
            // For non-premium users a banner is ensured here. bannerView is still cleared below,
            // so the view stays in the container until the next showBannerOrFooter replaces it.
            if (bannerView == null) {
                stopFooterAnimation();
                FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.nmx__fl__banner_container);
                bannerContainer.removeAllViews();
                bannerContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.nmx__ll__footer).setVisibility(View.GONE);
                bannerView = new MKBannerView(NMXMainActivity.this);
                bannerContainer.addView(bannerView);
                bannerView.loadAd(getString(R.string.mia_slot_id));
            }
        }
        // The footer row is hidden in both branches, whether or not a banner is shown.
        findViewById(R.id.nmx__ll__footer).setVisibility(View.GONE);

        if (bannerView != null) {
        }
        bannerView = null;
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop follow the activity's visible lifetime.
        analyticsHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        analyticsHelper.onStop();
    }

    public boolean needShortTutorial() {
        // Defaults to true when the flag has never been stored; nothing in this class writes it.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tiSfma3fLLvL9TJPHVJcIW", true);
    }

    public ArrayList<NMXMessage> getMessageArrayList() {
        return messageArrayList;
    }

    public void setMessageArrayList(ArrayList<NMXMessage> messageArrayList) {
        this.messageArrayList = messageArrayList;
    }

    public void setMessageRead(String collectionId) {
        // A null stored set means no message has been marked yet. Because the set ignores
        // duplicates, marking the same id twice stores the same set.
        Set<String> values = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("message_read", null);
        if (values == null) {
            values = new HashSet<>();
        }
        // A new set: preferences keep the one getStringSet returned and would not see the change.
        values = new HashSet<>(values);
        values.add(collectionId);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet("message_read", values).apply();
    }

    public boolean isMessageRead(String collectionId) {
        Set<String> values = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("message_read", null);
        // False when no set is stored, so every message counts as unread until marked.
        return values != null && values.contains(collectionId);
    }

    /**
     * Each message costs one preferences read: three messages with one of their ids in the read
     * set give 2.
     */
    public int getUnreadMessageCount() {
        int counter = 0;
        if (messageArrayList != null && !messageArrayList.isEmpty()) {
            for (NMXMessage message : messageArrayList) {
                if (!isMessageRead(message.getId())) {
                    counter++;
                }
            }
        }
        return counter;
    }

    public String getStoredPlayerId() {
        // Comes from the application object, unlike getCurrentPlayer, which reads the field set at
        // sign-in.
        NMXApp app = (NMXApp) getApplication();
        return app.getStoredPlayerId();
    }

    public Player getCurrentPlayer() {
        // Null until onSignInSucceeded has run for this activity.
        return player;
    }

    public boolean isPlayerInWorldCup() {
        // Reflects the last successful qualification query and is false before one completes.
        return isPlayerInWorldCup;
    }
}
