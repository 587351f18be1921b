/*
 * Builds the main menu screen and keeps two badges on it current: the number of pending turn-based
 * matches and the number of unread messages. Pending matches are requested from Google Play Games
 * when the view is created, when the player signs in, and when a match or invitation arrives or is
 * removed; the answer comes back to onResult. Messages are fetched from the backend query only
 * when the last successful fetch is over an hour old, stored in the activity, and then
 * setupNewsCounter redraws the news entry. Each badge with a nonzero count gets a repeating shake
 * timer, and onDestroyView cancels both timers.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import eu.zentetix.mkbaas.core.MKCollectionArrayList;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.mkbaas.core.MKQueryFilter;
import eu.zentetix.mkbaas.core.listener.MKCallback;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXMessage;
import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.util.NMXTileDrawableFactory;
import eu.zentetix.numix.util.NMXUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the menu entries and as the callback for the match-list request.
 */
public class NMXMainMenuFragment extends NMXAbstractFragment
        implements View.OnClickListener, ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> {

    private static final int LEADERBOARD_REQ_CODE = 13255;

    /**
     * The badges' shake timers: each new one replaces the last, and both stop with the view.
     */
    private Timer pendingShakeTimer;
    private Timer newsShakeTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__main_menu, container, false);
        // Every menu entry gets this fragment as its click handler and the activity's shared
        // button-sound touch listener; the news entry is wired separately in setupNewsCounter,
        // where it is enabled only once messages exist.
        v.findViewById(R.id.tv__main_menu__info).setOnClickListener(this);
        v.findViewById(R.id.tv__main_menu__leaderboard).setOnClickListener(this);
        v.findViewById(R.id.tv__main_menu__online_game).setOnClickListener(this);
        v.findViewById(R.id.tv__main_menu__premium).setOnClickListener(this);
        v.findViewById(R.id.tv__main_menu__training).setOnClickListener(this);
        v.findViewById(R.id.tv__main_menu__info).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__main_menu__leaderboard).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__main_menu__online_game).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__main_menu__premium).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__main_menu__training).setOnTouchListener(getNMXActivity().getButtonSoundListener());

        // For premium users the premium entry is hidden with GONE, so it takes no space in the
        // layout.
        if (NMXApp.getInstance().isPremium()) {
            v.findViewById(R.id.tv__main_menu__premium).setVisibility(View.GONE);
        }

        // When the config enables the world cup, only the label changes; onClick still opens the
        // leaderboard holder for this entry.
        if (getNMXActivity().getConfigManager().isWorldCupEnabled()) {
            ((TextView) v.findViewById(R.id.tv__main_menu__leaderboard)).setText(R.string.world_cup);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both loads are asynchronous, and setupNewsCounter runs right away with whatever messages
        // the activity already holds. The news entry therefore shows the cached list until
        // loadMessages succeeds and calls it again.
        loadPendingMatchesInfo();
        loadMessages();
        setupNewsCounter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv__main_menu__online_game:
                getNMXActivity().showOnlineGameMenuFragment();
                break;
            case R.id.tv__main_menu__training:
                // The activity decides whether the short tutorial comes first; otherwise a fresh
                // LOCAL game is built from the current config.
                if (getNMXActivity().needShortTutorial()) {
                    getNMXActivity().showShortTutorialFragment();
                } else {
                    getNMXActivity().showTrainingGameFragment(NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, getNMXActivity().getConfigManager()));
                }
                break;
            case R.id.tv__main_menu__leaderboard:
                getNMXActivity().showLeaderboardHolderFragment();
                break;
            case R.id.tv__main_menu__news:
                getNMXActivity().showNewsListFragment();
                break;
            case R.id.tv__main_menu__info:
                getNMXActivity().showInfoFragment();
                break;
            case R.id.tv__main_menu__premium:
                NMXApp.getInstance().getAnalyticsHelper().logEvent("show_premium_fragment", "main_menu_fragment", "click");
                getNMXActivity().showPremiumFragment();
                break;
        }
    }

    @Override
    public void onSignIn() {
        // Signing in gives a connected client, so both loads are tried again; before that, each
        // returns without a request while the client is not connected.
        super.onSignIn();
        loadPendingMatchesInfo();
        loadMessages();
    }

    @Override
    public void onResult(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {
        // The result can arrive after the view is gone, so the view is checked before any badge
        // update.
        int pendingMatches = NMXGameUtils.getPendingMatchesCount(loadMatchesResult);
        if (getView() != null) {
            final TextView pendingTextView = (TextView) getView().findViewById(R.id.tv__main_menu__pending_count);
            if (pendingMatches > 0) {
                pendingTextView.setText(String.valueOf(pendingMatches));
                pendingTextView.setVisibility(View.VISIBLE);
                // The badge background is a numbered tile picked from the same count; for example,
                // 3 pending matches gives the tile for 3.
                pendingTextView.setBackgroundDrawable(NMXTileDrawableFactory.getTileDrawable(pendingMatches, getNMXActivity()));
                // Each call starts a new timer that shakes the badge every 5000 ms from now on,
                // in place of the one before.
                if (pendingShakeTimer != null) {
                    pendingShakeTimer.cancel();
                }
                pendingShakeTimer = new Timer();
                pendingShakeTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the shake animation is
                        // posted to the badge view to start on the UI thread.
                        pendingTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                NMXUtils.getShakeAnimatorSet(pendingTextView, 5).start();
                            }
                        });
                    }
                }, 0, 5000L);
            } else {
                // Hiding the badge leaves any running shake timer in place; only a new nonzero
                // result or onDestroyView cancels it.
                pendingTextView.setVisibility(View.GONE);
            }
        }
    }

    private void loadPendingMatchesInfo() {
        // getNMXActivity() is null while the fragment is detached, and the request needs a
        // connected client. All turn statuses are requested, and the result is delivered to
        // onResult on this fragment.
        if (getNMXActivity() != null && getApiClient().isConnected()) {
            Games.TurnBasedMultiplayer.loadMatchesByStatus(getApiClient(), 0, TurnBasedMatch.MATCH_TURN_STATUS_ALL).setResultCallback(this);
        }
    }

    private void loadMessages() {
        // The time of the last successful fetch defaults to 0, so the first call on a device
        // treats the cache as stale.
        long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getNMXActivity()).getLong("message_last_update", 0);

        Calendar lastUpdateCaledar;
        lastUpdateCaledar = Calendar.getInstance();
        lastUpdateCaledar.setTimeInMillis(lastUpdate);
        // Fetching is limited to once an hour. With a last update at 10:00, a call at 10:30
        // compares 11:00 with now and skips, while a call at 11:05 queries. The stored time moves
        // only on success, so a failed fetch is retried on the next call.
        lastUpdateCaledar.add(Calendar.HOUR, 1);

        Calendar nowCalendar = Calendar.getInstance();

        if (lastUpdateCaledar.before(nowCalendar) && getApiClient().isConnected()) {
            String playerId = getNMXActivity().getStoredPlayerId();

            MKQuery messageQuery = new MKQuery("messaggi");
            // Selects messages whose userId is this player's stored id or the literal "TUTTI" and
            // whose sync field is 0 or unset, newest update first.
            MKQueryFilter filter = MKQueryFilter.AND(
                    MKQueryFilter.OR(MKQueryFilter.EQUALS("userId", playerId), MKQueryFilter.EQUALS("userId", "TUTTI")),
                    MKQueryFilter.OR(MKQueryFilter.EQUALS("sync", 0), MKQueryFilter.EQUALS("sync", null))
            );
            messageQuery.setFilter(filter);
            messageQuery.orderDescendingByUpdateDate();

            messageQuery.findAll().doAsynchronously(new MKCallback() {
                @Override
                public void onCompleted(Object result, MKError mkError, Object extra) {
                    // On error nothing is stored and the timestamp stays as it was. On success the
                    // activity's list is replaced, the timestamp is set to now, and the news entry
                    // is redrawn.
                    if (mkError == null) {
                        MKCollectionArrayList collectionArrayList = (MKCollectionArrayList) result;
                        ArrayList<NMXMessage> messages = collectionArrayList.extractAll(NMXMessage.class);
                        getNMXActivity().setMessageArrayList(messages);
                        PreferenceManager.getDefaultSharedPreferences(getNMXActivity()).edit().putLong("message_last_update", System.currentTimeMillis()).apply();
                        setupNewsCounter();
                    }
                }
            });
        }
    }

    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
        super.onTurnBasedMatchReceived(turnBasedMatch);
        loadPendingMatchesInfo();
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        super.onTurnBasedMatchRemoved(matchId);
        loadPendingMatchesInfo();
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        super.onInvitationReceived(invitation);
        loadPendingMatchesInfo();
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
        super.onInvitationRemoved(invitationId);
        loadPendingMatchesInfo();
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__main_menu;
    }

    @Override
    public void onDestroyView() {
        // Cancelling also ends each Timer's background thread. New timers are made the next time a
        // badge shows a nonzero count.
        super.onDestroyView();
        if (pendingShakeTimer != null) {
            pendingShakeTimer.cancel();
        }
        if (newsShakeTimer != null) {
            newsShakeTimer.cancel();
        }
    }

    private void setupNewsCounter() {
        // The news entry is enabled only when a view exists and the activity holds at least one
        // message. A null or empty list falls to the else branch, and with no view nothing is
        // changed.
        final ArrayList<NMXMessage> messages = getNMXActivity().getMessageArrayList();

        if (getView() != null && messages != null && messages.size() > 0) {
            TextView newsTextView = (TextView) getView().findViewById(R.id.tv__main_menu__news);
            // This anonymous listener replaces the fragment-wide one; taps open the news list.
            newsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNMXActivity().showNewsListFragment();
                }
            });
            newsTextView.setOnTouchListener(getNMXActivity().getButtonSoundListener());
            newsTextView.setEnabled(true);

            final TextView newsCountTextView = (TextView) getView().findViewById(R.id.tv__main_menu__news_count);
            // The badge text is the activity's unread count, but its tile drawable is picked from
            // the total number of messages. For example, 2 unread out of 5 messages shows "2" on
            // the tile for 5.
            if (getNMXActivity().getUnreadMessageCount() > 0) {
                newsCountTextView.setText(String.valueOf(getNMXActivity().getUnreadMessageCount()));
                newsCountTextView.setVisibility(View.VISIBLE);
                newsCountTextView.setBackgroundDrawable(NMXTileDrawableFactory.getTileDrawable(messages.size(), getNMXActivity()));
                // Like the pending badge, each call replaces the repeating shake timer.
                if (newsShakeTimer != null) {
                    newsShakeTimer.cancel();
                }
                newsShakeTimer = new Timer();
                newsShakeTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        newsCountTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                NMXUtils.getShakeAnimatorSet(newsCountTextView, 5).start();
                            }
                        });
                    }
                }, 0, 5000L);
            } else {
                newsCountTextView.setVisibility(View.GONE);
            }
        } else {
            // Without messages the news entry is disabled and loses its click listener; its count
            // badge is left as it was.
            if (getView() != null) {
                TextView newsTextView = (TextView) getView().findViewById(R.id.tv__main_menu__news);
                newsTextView.setOnClickListener(null);
                newsTextView.setEnabled(false);
            }
        }
    }
}
