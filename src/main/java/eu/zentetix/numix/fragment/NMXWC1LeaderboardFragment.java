/*
 * Shows up to 100 entries from the "worldcup" collection, highest "punteggio" first, ranking each
 * row by its position in the list. It also reports the signed-in player's own rank to the parent
 * NMXLeaderboardHolderFragment. onCreateView starts the list query and, when the games client is
 * already connected, the rank lookup; onSignIn runs the rank lookup again. That lookup chains two
 * asynchronous queries: it fetches the player's entry by user id, then counts entries with a
 * strictly higher score.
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

/**
 * Needs an int under ARG_POSITION in its arguments and an NMXLeaderboardHolderFragment parent,
 * because both are used without checks.
 */
public class NMXWC1LeaderboardFragment extends NMXAbstractFragment
{
    public static final String ARG_POSITION = "ARG_POSITION";

    private ProgressBar		  loadingProgressBar;
    private RecyclerView	  recyclerView;
    private NMXLeaderboardTournamentAdapter   adapter;
    private String			  currentRankString;
    /**
     * Sent with each rank text so the parent can tell which child the text came from.
     */
    private int 			  fragmentPosition;

    @Override protected int getScreenNameResourceId()
    {
        return 0;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment__leaderboard, container, false);

        loadingProgressBar = (ProgressBar) view.findViewById(R.id.pb__loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv__leaderboard);

        // The spinner covers the list until the first query reply.
        loadingProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        fragmentPosition = getArguments().getInt(ARG_POSITION);

	    MKQuery query= new MKQuery("worldcup");
	    query.orderDescendingByKey("punteggio");
	    // Sorting descending before the limit keeps the top 100 scores, so the adapter can use row
	    // index plus one as the rank.
	    query.setLimit(100);
	    query.findAll().doAsynchronously(new MKCallback() {
		    @Override public void onCompleted(Object o, MKError mkError, Object o1) {
			    // On error the progress bar goes and the list stays hidden.
			    if(mkError==null)
			    {
				    MKCollectionArrayList results = (MKCollectionArrayList) o;
				    ArrayList<NMXTournamentData> datas = results.extractAll(NMXTournamentData.class);
				    adapter = new NMXLeaderboardTournamentAdapter(datas);
				    recyclerView.setAdapter(adapter);
				    loadingProgressBar.setVisibility(View.GONE);
				    recyclerView.setVisibility(View.VISIBLE);
			    }
			    else
			    {
				    loadingProgressBar.setVisibility(View.GONE);
			    }
		    } // onCompleted
	    } // new MKCallback
	    );

        // The rank lookup reads the current player, so it runs now only if the client is
        // connected; otherwise onSignIn triggers it.
        if(getApiClient().isConnected())
        {
           updatePlayerRankTextView();
        }

        return view;
    }

    public String getPlayerRankString()
    {
    	return currentRankString;
    }

    @Override public boolean onBackPressed(boolean ignore)
    {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    @Override public void onSignIn()
    {
        super.onSignIn();
        updatePlayerRankTextView();
    }

    /**
     * Empties this position's rank text in the parent first, so it stays blank when the player has
     * no entry or a query fails. When several entries match the user id, only the first one is
     * used.
     */
    private void updatePlayerRankTextView()
    {
        Player currentPlayer = getNMXActivity().getCurrentPlayer();

        MKQuery positionQuery = new MKQuery("worldcup");

        MKQueryFilter filter= MKQueryFilter.AND(MKQueryFilter.EQUALS("userId",currentPlayer.getPlayerId()));
        positionQuery.setFilter(filter);

        ((NMXLeaderboardHolderFragment)getParentFragment()).setRankText("", fragmentPosition);
	    positionQuery.findAll().doAsynchronously(new MKCallback() {
		    @Override public void onCompleted(Object o, MKError mkError, Object o1) {
			    if(mkError==null && ((MKCollectionArrayList) o).size()>0)
			    {
				    final NMXTournamentData score = ((MKCollectionArrayList) o).get(0).extractMKObject(NMXTournamentData.class);
				    MKQuery positionQuery = new MKQuery("worldcup");

				    // The rank is one more than the number of strictly higher scores. With no
				    // higher entries the player is 1st, and tied players share a rank.
				    MKQueryFilter filter= MKQueryFilter.AND(MKQueryFilter.GREATER_THAN("punteggio",score.getScore()));
				    positionQuery.setFilter(filter);
				    positionQuery.countAll().doAsynchronously(new MKCallback() {
					    @Override public void onCompleted(Object o, MKError mkError, Object o1) {
						    // getString and getParentFragment need the fragment to still be
						    // attached when this late reply comes in.
						    if(mkError==null && isAdded())
						    {
						    	int rank = (Integer)o + 1;
								currentRankString = getString(R.string.player_rank_pattern, rank, score.getScore());
								((NMXLeaderboardHolderFragment)getParentFragment()).setRankText(currentRankString, fragmentPosition);
						    }
					    }
				    } // new MKCallback
				    );
			    }
		    }
	    } // new MKCallback
	    );
    } // updatePlayerRankTextView

    private static class NMXLeaderboardViewHolder extends RecyclerView.ViewHolder
    {
        public TextView		  playerNameTextView;
        public TextView		  scoreTextView;
        public TextView		  rankTextView;
        public ImageView	  playerImageView;

        public NMXLeaderboardViewHolder(View itemView)
        {
            super(itemView);
            scoreTextView = (TextView) itemView.findViewById(R.id.tv__score);
            playerNameTextView = (TextView) itemView.findViewById(R.id.tv__player_name);
            rankTextView = (TextView) itemView.findViewById(R.id.tv__rank);
            playerImageView = (ImageView) itemView.findViewById(R.id.iv__player);
        }
    } // NMXLeaderboardViewHolder

    private static class NMXLeaderboardTournamentAdapter extends RecyclerView.Adapter<NMXLeaderboardViewHolder>
    {
        /**
         * The list is stored as given, so rows keep the server's highest-first order.
         */
        ArrayList<NMXTournamentData> scores;

        public NMXLeaderboardTournamentAdapter(ArrayList<NMXTournamentData> scores)
        {
            this.scores = scores;
        }

        @Override public NMXLeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView adds each row view to itself.
            return new NMXLeaderboardViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item__leaderboard, parent, false));
        }

        @Override public void onBindViewHolder(NMXLeaderboardViewHolder holder, int position)
        {
            // Row index plus one gives the rank, because the list arrives sorted highest first.
            NMXTournamentData score = scores.get(position);

            holder.playerNameTextView.setText(score.getPlayerName());
            holder.scoreTextView.setText(String.valueOf(score.getScore()));
            holder.rankTextView.setText(String.valueOf(position + 1));
        }

        @Override public int getItemCount()
        {
            return scores.size();
        }
    } // NMXLeaderboardTournamentAdapter
}
