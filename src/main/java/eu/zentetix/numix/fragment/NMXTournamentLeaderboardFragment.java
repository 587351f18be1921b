/*
 * Shows up to 100 entries from the "competizioni" collection, highest "punteggio" first, and works
 * out the signed-in player's own rank for the parent holder fragment. onCreateView starts the list
 * query and, when the games client is already connected, the rank lookup; onSignIn runs the rank
 * lookup again later. The rank lookup chains two asynchronous queries: it finds the player's
 * entry, then counts entries that score strictly higher. getScorePoints turns a row position into
 * bonus points, which the adapter shows beside each row.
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
 * Needs an int under ARG_POSITION in its arguments and an NMXLeaderboardHolderFragment as parent,
 * because both are read and cast without checks.
 */
public class NMXTournamentLeaderboardFragment extends NMXAbstractFragment
{
    public static final String ARG_POSITION = "ARG_POSITION";
    public static final int	   LEADERBOARD_REQ_CODE = 12345;

    private ProgressBar		  loadingProgressBar;
    private RecyclerView	  recyclerView;
    private NMXLeaderboardTournamentAdapter   adapter;
    /**
     * Stays null until the count query succeeds; getPlayerRankString returns it as it is.
     */
    private String			  currentRankString;
    /**
     * Passed back with every rank text so the parent can tell which child the text came from.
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

        // The list stays hidden behind the spinner until the first query returns.
        loadingProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        fragmentPosition = getArguments().getInt(ARG_POSITION);

	    MKQuery query= new MKQuery("competizioni");
	    query.orderDescendingByKey("punteggio");
	    // Sorting descending before the limit keeps the 100 highest scores, so row index plus one
	    // is that row's rank.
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

        // The rank lookup needs the current player, so it runs here only when the client is
        // already connected; otherwise onSignIn starts it.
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
     * Clears this position's rank text in the parent first, so an old rank never lingers. If the
     * player has no entry or either query fails, the text stays empty. Only the first entry that
     * matches the player's id is used.
     */
    private void updatePlayerRankTextView()
    {
        Player currentPlayer = getNMXActivity().getCurrentPlayer();

        MKQuery positionQuery = new MKQuery("competizioni");

        MKQueryFilter filter= MKQueryFilter.AND(MKQueryFilter.EQUALS("userId",currentPlayer.getPlayerId()));
        positionQuery.setFilter(filter);

        ((NMXLeaderboardHolderFragment)getParentFragment()).setRankText("", fragmentPosition);
	    positionQuery.findAll().doAsynchronously(new MKCallback() {
		    @Override public void onCompleted(Object o, MKError mkError, Object o1) {
			    if(mkError==null && ((MKCollectionArrayList) o).size()>0)
			    {
				    final NMXTournamentData score = ((MKCollectionArrayList) o).get(0).extractMKObject(NMXTournamentData.class);
				    MKQuery positionQuery = new MKQuery("competizioni");

				    // The rank comes from counting entries with a strictly greater score. With 3
				    // higher entries the player is 4th, and players with equal scores get the same
				    // rank.
				    MKQueryFilter filter= MKQueryFilter.AND(MKQueryFilter.GREATER_THAN("punteggio",score.getScore()));
				    positionQuery.setFilter(filter);
				    positionQuery.countAll().doAsynchronously(new MKCallback() {
					    @Override public void onCompleted(Object o, MKError mkError, Object o1) {
						    // isAdded is checked because getString and getParentFragment need the
						    // fragment to still be attached when the late reply arrives.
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

	/**
	 * Positions are zero-based and every division truncates. The top third gets a base of two
	 * thirds of the player count plus a triangular bonus. Other positions get the count minus the
	 * position, and positions at or past the count get 0. With 24 players, position 0 gives 16 +
	 * 8*9/2 = 52, position 7 gives 17, position 8 gives 16, position 23 gives 1 and position 24
	 * gives 0. With 0 players every position gives 0.
	 */
	public static int getScorePoints(int position, int numGiocatori)
	{
		int score;

		if(position < numGiocatori/3)
		{
			int primoPremio = (numGiocatori*2)/3;
			score = primoPremio + (((numGiocatori/3)-position)*(((numGiocatori/3)-position)+1))/2;
		}
		else if(position < (numGiocatori))
		{
			score = (numGiocatori) - position;
		}
		else
		{
			score = 0;
		}

		return score;
	}

	private static class NMXLeaderboardViewHolder extends RecyclerView.ViewHolder
    {
        public TextView		  playerNameTextView;
        public TextView		  scoreTextView;
        public TextView		  rankTextView;
		public TextView		  scorePointsTextView;
        public ImageView	  playerImageView;

        public NMXLeaderboardViewHolder(View itemView)
        {
            super(itemView);
            scoreTextView = (TextView) itemView.findViewById(R.id.tv__score);
            playerNameTextView = (TextView) itemView.findViewById(R.id.tv__player_name);
            rankTextView = (TextView) itemView.findViewById(R.id.tv__rank);
            playerImageView = (ImageView) itemView.findViewById(R.id.iv__player);
			scorePointsTextView = (TextView) itemView.findViewById(R.id.tv__score_points);
        }
    } // NMXLeaderboardViewHolder

    private static class NMXLeaderboardTournamentAdapter extends RecyclerView.Adapter<NMXLeaderboardViewHolder>
    {
        private ArrayList<NMXTournamentData> scores;
        /**
         * Number of leading positions that earn points, read from config with 24 passed as the
         * default.
         */
        private int numPlayers;

        public NMXLeaderboardTournamentAdapter(ArrayList<NMXTournamentData> scores)
        {
            this.scores = scores;
			numPlayers = getNMXActivity().getConfigManager().getValue("NUM_GIOCATORI_A_PUNTI_PER_MONDIALE", 24);
        }

        @Override public NMXLeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new NMXLeaderboardViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item__tournament_leaderboard, parent, false));
        }

        @Override public void onBindViewHolder(NMXLeaderboardViewHolder holder, int position)
        {
			// Points depend only on the row's position, not on its stored score.
			int scorePoints = getScorePoints(position, numPlayers);
            NMXTournamentData score = scores.get(position);

            holder.playerNameTextView.setText(score.getPlayerName());
            holder.scoreTextView.setText(String.valueOf(score.getScore()));
            holder.rankTextView.setText(String.valueOf(position + 1));

            // Rows at or past numPlayers earn 0, so their label is hidden. Setting GONE here
            // matters because a recycled holder could still show an earlier row's label.
            if(scorePoints > 0)
            {
                holder.scorePointsTextView.setVisibility(View.VISIBLE);
                holder.scorePointsTextView.setText("+" + scorePoints);
            }
            else
            {
                holder.scorePointsTextView.setVisibility(View.GONE);
            }
        }

        @Override public int getItemCount()
        {
            return scores.size();
        }

    } // NMXLeaderboardTournamentAdapter
}
