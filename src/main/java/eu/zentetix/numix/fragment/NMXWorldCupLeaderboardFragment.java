/*
 * Lists the top 100 entries of the "roadtoworldcup" collection by descending "punteggio" and sends
 * the signed-in player's rank text to the parent NMXLeaderboardHolderFragment. onCreateView starts
 * the list query and, if the API client is already connected, the rank lookup; onSignIn runs the
 * lookup again once the player signs in. The rank comes from two chained asynchronous queries: the
 * player's own entry by userId, then a count of entries scoring strictly higher. Rows show name,
 * score and list position only, with no points column.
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

public class NMXWorldCupLeaderboardFragment extends NMXAbstractFragment {

    public static final String ARG_POSITION = "ARG_POSITION";

    /**
     * Which page of the parent holder this is; every setRankText call passes it so the right page
     * is updated.
     */
    private int fragmentPosition;

    private RecyclerView recyclerView;
    private NMXLeaderboardTournamentAdapter adapter;
    private ProgressBar loadingProgressBar;

    /**
     * Null until the first successful count query finishes while the fragment is attached.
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

        // Requires an arguments Bundle; if ARG_POSITION is absent the position reads as 0.
        fragmentPosition = getArguments().getInt(ARG_POSITION);

        MKQuery query = new MKQuery("roadtoworldcup");
        query.orderDescendingByKey("punteggio");
        // The list stops at 100 entries, while the rank count covers the whole collection, so a
        // rank above 100 is possible.
        query.setLimit(100);

        query.findAll().doAsynchronously(new MKCallback() {

            @Override
            public void onCompleted(Object result, MKError error, Object caller) {
                // On failure the spinner goes and the list stays hidden; there is no retry.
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

        // The lookup needs the current player, so before sign-in it is left to onSignIn.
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
        updatePlayerRankTextView();
    }

    /**
     * Empties this page's rank text, then finds the player's entry and counts entries above it. No
     * entry or a failed query leaves the text empty. Equal scores share a rank: for scores 70, 50,
     * 50, each 50 entry has one higher score and gets rank 2.
     */
    private void updatePlayerRankTextView() {
        Player player = getNMXActivity().getCurrentPlayer();

        final MKQuery personalPositionQuery = new MKQuery("roadtoworldcup");
        MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.EQUALS("userId", player.getPlayerId()));
        personalPositionQuery.setFilter(filter);

        ((NMXLeaderboardHolderFragment)getParentFragment()).setRankText("", fragmentPosition);

        //perform the query
        personalPositionQuery.findAll().doAsynchronously(new MKCallback() {

            @Override
            public void onCompleted(Object result, MKError error, Object caller) {
                if (error == null && ((MKCollectionArrayList)result).size() > 0) {
                    // When more than one entry has this userId, the first one returned decides the
                    // score.
                    final NMXTournamentData score = ((MKCollectionArrayList)result).get(0).extractMKObject(NMXTournamentData.class);

                    MKQuery positionQuery = new MKQuery("roadtoworldcup");
                    MKQueryFilter filter = MKQueryFilter.AND(MKQueryFilter.GREATER_THAN("punteggio",score.getScore()));
                    positionQuery.setFilter(filter);

                    //count all players with punteggio greater than ours
                    positionQuery.countAll().doAsynchronously(new MKCallback() {


                        @Override
                        public void onCompleted(Object result, MKError error, Object caller) {
                            if (error == null) {
                                // A late result after detaching is ignored, since getString and
                                // getParentFragment need the fragment attached.
                                if(NMXWorldCupLeaderboardFragment.this.isAdded()) {
                                    // One more than the count of higher-scoring entries.
                                    int rank = ((Integer) result) + 1;
                                    // Kept for getPlayerRankString, then shown on the parent page.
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

        public NMXLeaderboardViewHolder(View itemView) {
            super(itemView);
            scoreTextView = (TextView) itemView.findViewById(R.id.tv__score);
            playerNameTextView = (TextView) itemView.findViewById(R.id.tv__player_name);
            rankTextView = (TextView) itemView.findViewById(R.id.tv__rank);
            playerImageView = (ImageView) itemView.findViewById(R.id.iv__player);
        }
    }

    /**
     * Shows the fetched entries in the order the query returned them; the list is held as given
     * and never changed.
     */
    private static class NMXLeaderboardTournamentAdapter extends RecyclerView.Adapter<NMXLeaderboardViewHolder> {

        ArrayList<NMXTournamentData> scores;

        public NMXLeaderboardTournamentAdapter(ArrayList<NMXTournamentData> scores) {
            this.scores = scores;
        }

        @Override
        public NMXLeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item__leaderboard,parent,false);
            return new NMXLeaderboardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NMXLeaderboardViewHolder holder, int position) {
            NMXTournamentData score = scores.get(position);
            holder.playerNameTextView.setText(score.getPlayerName());
            holder.scoreTextView.setText(String.valueOf(score.getScore()));
            // List index plus one, which matches rank only because the query sorts by descending
            // score; tied scores still get consecutive numbers here.
            holder.rankTextView.setText(String.valueOf(position + 1));
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }
    }
}
