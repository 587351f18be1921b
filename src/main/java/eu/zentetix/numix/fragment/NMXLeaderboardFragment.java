/*
 * Shows one leaderboard page: up to 100 top scores from the leaderboard named in its arguments as
 * a vertical list, plus the player's own rank line, which it hands up to the parent holder.
 * onCreateView reads ARG_LEADERBOARD_ID and ARG_POSITION and starts two independent requests
 * through NMXLeaderboardHelper. The top-scores callback wraps the returned list in the nested
 * adapter and swaps the spinner for the list. The player-score callback formats a rank string,
 * keeps it in currentRankString and passes it to the parent under this page's position. The parent
 * must be an NMXLeaderboardHolderFragment, or the casts fail.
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

import eu.zentetix.numix.R;
import eu.zentetix.numix.helper.leaderboard.GameDataCallback;
import eu.zentetix.numix.helper.leaderboard.GameDataResult;
import eu.zentetix.numix.helper.leaderboard.LeaderboardDataResult;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderboardHelper;
import eu.zentetix.numix.helper.leaderboard.NMXLeaderbordScore;
import eu.zentetix.numix.helper.leaderboard.PlayerScoreDataResult;

import java.util.ArrayList;

public class NMXLeaderboardFragment extends NMXAbstractFragment {

    public static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_LEADERBOARD_ID = "ARG_LEADERBOARD_ID";
    public static final int LEADERBOARD_REQ_CODE = 12345;

    private RecyclerView recyclerView;
    private ProgressBar loadingProgressBar;
    private String leaderboardId;
    private NMXLeaderboardAdapter adapter;
    private int fragmentPosition;
    private String currentRankString;

    @Override
    protected int getScreenNameResourceId() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__leaderboard, container, false);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.pb__loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv__leaderboard);
        // The list stays hidden behind the progress bar until a RESULT_OK response arrives; on any
        // other status the spinner goes and the list stays hidden.
        loadingProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both arguments are read without checks, so setArguments must have been called before the
        // view is created; the holder does this for every page it builds.
        leaderboardId = getArguments().getString(ARG_LEADERBOARD_ID);
        fragmentPosition = getArguments().getInt(ARG_POSITION);
        // The result arrives through the callback, after this method has returned the view; only a
        // RESULT_OK result builds the adapter, and it is built over the returned list itself.
        NMXLeaderboardHelper.loadTopScores(leaderboardId, 100, 0, new GameDataCallback<LeaderboardDataResult>() {
            @Override
            public void onDataLoaded(LeaderboardDataResult result) {
                if (result.getResultStatus() == GameDataResult.ResultStatus.RESULT_OK) {
                    adapter = new NMXLeaderboardAdapter(result.getData());
                    recyclerView.setAdapter(adapter);
                    loadingProgressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
        });
        ((NMXLeaderboardHolderFragment) getParentFragment()).setRankText("", fragmentPosition);
        NMXLeaderboardHelper.getPlayerScore(leaderboardId, getNMXActivity().getStoredPlayerId(), new GameDataCallback<PlayerScoreDataResult>() {
            @Override
            public void onDataLoaded(PlayerScoreDataResult result) {
                // The callback can run after this fragment has left its parent; getString and
                // getParentFragment need it attached, so a late result is dropped.
                if (NMXLeaderboardFragment.this.isAdded()) {
                    if (result.getResultStatus() == GameDataResult.ResultStatus.RESULT_OK && result.getData() != null) {
                        // player_rank_pattern is filled with the display rank first and the
                        // display score second.
                        currentRankString = getString(R.string.player_rank_pattern, result.getData().getDisplayRank(), result.getData().getDisplayScore());
                        ((NMXLeaderboardHolderFragment) getParentFragment()).setRankText(currentRankString, fragmentPosition);
                    } else {
                        ((NMXLeaderboardHolderFragment) getParentFragment()).setRankText("", fragmentPosition);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Returns null until a player-score callback has succeeded at least once.
     */
    public String getPlayerRankString() {
        return currentRankString;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        // Back always leads to the main menu and returns true.
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    /**
     * Caches the four child views of one item__leaderboard row so that binding does not repeat the
     * lookups.
     */
    private static class NMXLeaderboardViewHolder extends RecyclerView.ViewHolder {

        public TextView scoreTextView;
        public TextView playerNameTextView;
        public TextView rankTextView;
        public ImageView playerImageView;

        public NMXLeaderboardViewHolder(View itemView) {
            super(itemView);
            scoreTextView = (TextView) itemView.findViewById(R.id.tv__score);
            playerNameTextView = (TextView) itemView.findViewById(R.id.tv__player_name);
            rankTextView = (TextView) itemView.findViewById(R.id.tv__rank);
            playerImageView = (ImageView) itemView.findViewById(R.id.iv__player);
        }
    }

    /**
     * Backs the list with the score list from the top-scores result, held by reference; each row
     * shows player name, display score and display rank.
     */
    private static class NMXLeaderboardAdapter extends RecyclerView.Adapter<NMXLeaderboardViewHolder> {

        ArrayList<NMXLeaderbordScore> scores;

        public NMXLeaderboardAdapter(ArrayList<NMXLeaderbordScore> scores) {
            this.scores = scores;
        }

        @Override
        public NMXLeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NMXLeaderboardViewHolder((LayoutInflater.from(parent.getContext()).inflate(R.layout.item__leaderboard, parent, false)));
        }

        @Override
        public void onBindViewHolder(NMXLeaderboardViewHolder holder, int position) {
            NMXLeaderbordScore score = scores.get(position);
            holder.playerNameTextView.setText(score.getPlayerName());
            holder.scoreTextView.setText(score.getDisplayScore());
            holder.rankTextView.setText(score.getDisplayRank());
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }
    }
}
