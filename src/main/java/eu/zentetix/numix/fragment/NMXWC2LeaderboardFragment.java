/*
 * Shows the top 100 entries of the "mondiale" collection, highest "punteggio" first, in a
 * RecyclerView, and reports the signed-in player's own rank to the parent
 * NMXLeaderboardHolderFragment. onCreateView starts the list query and, when the API client is
 * already connected, the rank lookup; onSignIn repeats the rank lookup later. The rank lookup is
 * two chained asynchronous queries: find the player's own entry by userId, then count entries with
 * a strictly higher score. Each list row also shows bonus points from getScorePoints, based on its
 * index and a configured player count.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.games.Player;

import eu.zentetix.mkbaas.core.MKCollectionArrayList;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.mkbaas.core.MKQueryFilter;
import eu.zentetix.mkbaas.core.listener.MKCallback;
import eu.zentetix.numix.NMXTournamentData;
import eu.zentetix.numix.R;

import java.util.ArrayList;

public class NMXWC2LeaderboardFragment extends NMXAbstractFragment {

    public static final String ARG_POSITION = "ARG_POSITION";
    public static final int LEADERBOARD_REQ_CODE = 12345;

    /**
     * Index of this page inside the parent holder, read from ARG_POSITION and passed with every
     * setRankText call so the holder updates the matching page.
     */
    private int fragmentPosition;

    private RecyclerView recyclerView;
    private NMXLeaderboardTournamentAdapter adapter;
    private ProgressBar loadingProgressBar;

    /**
     * Last formatted rank text; stays null until a count query completes while the fragment is
     * added.
     */
    private String currentRankString;

    @Override
    protected int getScreenNameResourceId() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__leaderboard, container, false);
        loadingProgressBar = (ProgressBar) v.findViewById(R.id.pb__loading);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv__leaderboard);

        loadingProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The fragment must be created with an arguments Bundle; a missing ARG_POSITION key reads
        // as 0.
        fragmentPosition = getArguments().getInt(ARG_POSITION);

        MKQuery query = new MKQuery("mondiale");
        query.orderDescendingByKey("punteggio");
        // Only the first 100 entries are listed, but the rank lookup counts the whole collection,
        // so the rank shown in the header can exceed 100.
        query.setLimit(100);

        query.findAll().doAsynchronously(new MKCallback() {

            @Override
            public void onCompleted(Object result, MKError error, Object caller) {
                // On error the progress bar goes and the list stays hidden; nothing is retried.
                if (error == null) {
                    MKCollectionArrayList array = (MKCollectionArrayList) result;
                    ArrayList<NMXTournamentData> datas = array.extractAll(NMXTournamentData.class);
                    adapter = new NMXLeaderboardTournamentAdapter(datas);
                    recyclerView.setAdapter(adapter);
                    loadingProgressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // The rank lookup reads the current player, so here it runs only when already connected;
        // otherwise onSignIn starts it.
        if(getApiClient().isConnected()) {
            updatePlayerRankTextView();
        }

        return v;
    }

    public String getPlayerRankString() {
        return currentRankString;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    @Override
    public void onSignIn() {
        super.onSignIn();
        // Covers the case where onCreateView ran before sign-in, so the rank appears once a player
        // exists.
        updatePlayerRankTextView();
    }

    /**
     * Clears this page's rank text first, so an older rank is not left showing while the queries
     * run. If the player has no entry or either query fails, the text stays empty. Ties share a
     * rank: with scores 90, 80, 80, both 80 entries see one higher score and get rank 2.
     */
    private void updatePlayerRankTextView() {
        Player player = getNMXActivity().getCurrentPlayer();

        final MKQuery personalPositionQuery = new MKQuery("mondiale");
        MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.EQUALS("userId", player.getPlayerId()));
        personalPositionQuery.setFilter(filter);

        ((NMXLeaderboardHolderFragment)getParentFragment()).setRankText("", fragmentPosition);

        //perform the query
        personalPositionQuery.findAll().doAsynchronously(new MKCallback() {

            @Override
            public void onCompleted(Object result, MKError error, Object caller) {
                if (error == null && ((MKCollectionArrayList)result).size() > 0) {
                    // If several entries match the userId, only the first returned is used.
                    final NMXTournamentData score = ((MKCollectionArrayList)result).get(0).extractMKObject(NMXTournamentData.class);

                    MKQuery positionQuery = new MKQuery("mondiale");
                    MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.GREATER_THAN("punteggio",score.getScore()));
                    positionQuery.setFilter(filter);

                    //count all players with punteggio greater than ours
                    positionQuery.countAll().doAsynchronously(new MKCallback() {


                        @Override
                        public void onCompleted(Object result, MKError error, Object caller) {
                            if (error == null) {
                                // The count can arrive after the fragment is detached; getString
                                // and getParentFragment need an attached fragment, so the update
                                // is dropped in that case.
                                if(NMXWC2LeaderboardFragment.this.isAdded()) {
                                    // One more than the number of entries scoring higher than
                                    // the player.
                                    int rank = ((Integer) result) + 1;
                                    // Stores the text for getPlayerRankString before pushing it to
                                    // the parent page.
                                    currentRankString = getString(R.string.player_rank_pattern, rank, score.getScore());
                                    ((NMXLeaderboardHolderFragment) getParentFragment()).setRankText(currentRankString, fragmentPosition);
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    private static class NMXLeaderboardViewHolder extends RecyclerView.ViewHolder {
        public TextView scoreTextView;
        public TextView playerNameTextView;
        public ImageView playerImageView;
        public TextView rankTextView;
        public TextView scorePointsTextView;

        public NMXLeaderboardViewHolder(View itemView) {
            super(itemView);
            scoreTextView = (TextView) itemView.findViewById(R.id.tv__score);
            playerNameTextView = (TextView) itemView.findViewById(R.id.tv__player_name);
            rankTextView = (TextView) itemView.findViewById(R.id.tv__rank);
            playerImageView = (ImageView) itemView.findViewById(R.id.iv__player);
            scorePointsTextView = (TextView) itemView.findViewById(R.id.tv__score_points);
        }
    }

    /**
     * Bonus points for a 0-based list index. With t = playerCount/3 (integer division), indices
     * below t get playerCount*2/3 plus the triangular number of (t - position), indices from t to
     * playerCount-1 get playerCount - position, and later ones get 0. For playerCount 24: t = 8,
     * index 0 gives 16 + 8*9/2 = 52, index 7 gives 16 + 1 = 17, index 8 gives 16, index 23 gives
     * 1, index 24 gives 0. A playerCount of 0 gives 0 everywhere.
     */
    public static int getScorePoints(int position, int playerCount) {
        return position<playerCount/3 ? playerCount*2/3 + (playerCount/3 - position) * (playerCount/3-position+1) /2
               : position < playerCount ? playerCount - position
                                          : 0;
    }

    private static class NMXLeaderboardTournamentAdapter extends RecyclerView.Adapter<NMXLeaderboardViewHolder> {

        private ArrayList<NMXTournamentData> scores;
        private int playerCount;
        public NMXLeaderboardTournamentAdapter(ArrayList<NMXTournamentData> scores) {
            this.scores = scores;
            // How many indices earn points comes from the config key
            // NUM_GIOCATORI_A_PUNTI_PER_MONDIALE, with 24 passed as the default.
            playerCount = NMXAbstractFragment.getNMXActivity().getConfigManager().getValue("NUM_GIOCATORI_A_PUNTI_PER_MONDIALE",24);
        }

        @Override
        public NMXLeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item__tournament_leaderboard,parent,false);
            return new NMXLeaderboardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NMXLeaderboardViewHolder holder, int position) {
            int points = getScorePoints(position, playerCount);

            NMXTournamentData score = scores.get(position);
            holder.playerNameTextView.setText(score.getPlayerName());
            holder.scoreTextView.setText(String.valueOf(score.getScore()));
            // Numbered by list index, relying on the query's descending order; unlike the header
            // rank, equal scores get consecutive numbers here.
            holder.rankTextView.setText(String.valueOf(position + 1));
            // The badge is set to GONE explicitly because a recycled holder may still show it from
            // an earlier row that earned points.
            if(points > 0) {
                holder.scorePointsTextView.setVisibility(View.VISIBLE);
                holder.scorePointsTextView.setText("+"+points);
            } else {
                holder.scorePointsTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }
    }
}
