/*
 * Hosts the leaderboard screen: a tabbed ViewPager of leaderboard pages, one shared rank line
 * above them and an info link that opens a rules dialog. The tab set depends on isWorldCupEnabled:
 * either the two WC pages or the world-cup and tournament pages, then three NMXLeaderboardFragment
 * pages for the top-score boards. Child pages report the player's rank through setRankText with
 * their position; the text is cached in pointsArray and shown when that tab is current or is
 * selected later. onPageSelected restores the cached line and shows the info link only on the
 * first two tabs, which are the two cases the click handler covers.
 */
package eu.zentetix.numix.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zentetix.numix.R;

import java.util.ArrayList;
import java.util.List;

public class NMXLeaderboardHolderFragment extends NMXAbstractFragment {

    private ViewPager pager;
    private TextView rankTextView;
    private TextView infoTextView;
    private String[] pointsArray;

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__leaderboards;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__leaderboard_holder, container, false);
        rankTextView = (TextView) view.findViewById(R.id.tv__rank);
        infoTextView = (TextView) view.findViewById(R.id.tv__leaderboard_info);
        // One slot per tab position 0 to 4, so a page reporting position 5 or more would throw. It
        // is created before setupViewPager because child pages call setRankText from their own
        // onCreateView once the pager has built them.
        pointsArray = new String[5];
        setupViewPager(view);
        setupCollapsingToolbar(view);
        infoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 gets a message built from config values and tab 1 a fixed rules text; the
                // link is hidden on other tabs, so no other case is handled.
                switch (pager.getCurrentItem()) {
                    case 0: {
                        // Math.abs makes every config value print as a non-negative number
                        // whatever sign is stored; for example -3 is shown as 3.
                        int puntiVittoria = Math.abs(getNMXActivity().getConfigManager().getValue("VAR_TORNEO_VITORIA_PARTITA"));
                        int puntiSconfitta = Math.abs(getNMXActivity().getConfigManager().getValue("VAR_TORNEO_SCONFITTA_PARTITA"));
                        int puntiVittoriaRound = Math.abs(getNMXActivity().getConfigManager().getValue("VAR_TORNEO_VITORIA_ROUND"));
                        int puntiSconfittaRound = Math.abs(getNMXActivity().getConfigManager().getValue("VAR_TORNEO_SCONFITTA_ROUND"));
                        int credtiti = Math.abs(getNMXActivity().getConfigManager().getValue("WORLDCUP_PUNTI_BONUS"));
                        String dialogMessage = getString(R.string.today_info);
                        // today_info takes five format arguments in this order: round win points,
                        // match win points, round loss points, a clause, bonus credits. With a
                        // non-zero match loss value the clause is league_rules_2 filled with it;
                        // with zero it is just "." so the sentence ends there.
                        if (puntiSconfitta != 0) {
                            String concatString = getString(R.string.league_rules_2, Math.abs(puntiSconfitta));
                            dialogMessage = String.format(dialogMessage, puntiVittoriaRound, puntiVittoria, puntiSconfittaRound, concatString, credtiti);
                        } else
                            dialogMessage = String.format(dialogMessage, puntiVittoriaRound, puntiVittoria, puntiSconfittaRound, ".", credtiti);

                        new AlertDialog.Builder(getNMXActivity()).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                    break;
                    case 1: {
                        new AlertDialog.Builder(getNMXActivity()).setMessage(R.string.wc_rules_1).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                    break;

                }
            }
        });
        TextView titleTextView = (TextView) view.findViewById(R.id.tv__title);
        ImageView wcTitleImageView = (ImageView) view.findViewById(R.id.iv__wc_title);
        // INVISIBLE rather than GONE keeps the hidden title's space in the layout, so switching
        // between text and image does not shift the header.
        if (getNMXActivity().getConfigManager().isWorldCupEnabled()) {
            titleTextView.setVisibility(View.INVISIBLE);
            wcTitleImageView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            wcTitleImageView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Always caches the text for the given position, but updates the visible line only when that
     * position is the current tab. For example, if tab 2 is current and page 3 reports its rank,
     * only pointsArray[3] changes, and the text appears when the user moves to tab 3.
     */
    public void setRankText(String text, int fragmentPosition) {
        if (pager.getCurrentItem() == fragmentPosition)
            rankTextView.setText(text);
        pointsArray[fragmentPosition] = text;

    }

    private void setupViewPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        // With at most five tabs, a limit of 5 keeps every page alive, so each child loads its
        // data once when the screen opens and its rank reaches pointsArray even if its tab is
        // never visited.
        pager.setOffscreenPageLimit(5);
        setupViewPager(pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The first colour is used for unselected tabs and the second, red, for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.default_text_color_light), getResources().getColor(R.color.red_text_color));
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // All seven page fragments are built, but only five are added to the adapter, chosen by
        // isWorldCupEnabled below.
        NMXWorldCupLeaderboardFragment worldCupLeaderboardFragment = new NMXWorldCupLeaderboardFragment();
        Bundle worldCupBundle = new Bundle();
        worldCupBundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 0);
        worldCupLeaderboardFragment.setArguments(worldCupBundle);


        NMXTournamentLeaderboardFragment tournamentLeaderboardFragment = new NMXTournamentLeaderboardFragment();
        Bundle tournamentBundle = new Bundle();
        tournamentBundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 1);
        tournamentLeaderboardFragment.setArguments(tournamentBundle);


        NMXWC1LeaderboardFragment wc1LeaderboardFragment = new NMXWC1LeaderboardFragment();
        Bundle wc1Bundle = new Bundle();
        wc1Bundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 0);
        wc1LeaderboardFragment.setArguments(wc1Bundle);


        NMXWC2LeaderboardFragment wc2LeaderboardFragment = new NMXWC2LeaderboardFragment();
        Bundle wc2Bundle = new Bundle();
        wc2Bundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 1);
        wc2LeaderboardFragment.setArguments(wc2Bundle);


        NMXLeaderboardFragment topScoreFragment = new NMXLeaderboardFragment();
        Bundle topScoreBundle = new Bundle();
        // The top-score pages get their leaderboard id from string resources; the first four pages
        // receive no ARG_LEADERBOARD_ID.
        topScoreBundle.putString(NMXLeaderboardFragment.ARG_LEADERBOARD_ID, getString(R.string.mia__leaderboard__top_score));
        topScoreBundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 2);
        topScoreFragment.setArguments(topScoreBundle);

        NMXLeaderboardFragment topScore3Fragment = new NMXLeaderboardFragment();
        Bundle topScore3Bundle = new Bundle();
        topScore3Bundle.putString(NMXLeaderboardFragment.ARG_LEADERBOARD_ID, getString(R.string.mia__leaderboard__top_score_match_3));
        topScore3Bundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 3);
        topScore3Fragment.setArguments(topScore3Bundle);

        NMXLeaderboardFragment topScoreOnlineFragment = new NMXLeaderboardFragment();
        Bundle topScoreOnlineBundle = new Bundle();
        topScoreOnlineBundle.putString(NMXLeaderboardFragment.ARG_LEADERBOARD_ID, getString(R.string.mia__leaderboard__top_score_online_match));
        topScoreOnlineBundle.putInt(NMXLeaderboardFragment.ARG_POSITION, 4);
        topScoreOnlineFragment.setArguments(topScoreOnlineBundle);


        // Whichever branch runs, exactly two pages come before the three top-score pages, so every
        // page's ARG_POSITION (0 and 1 for the first two, then 2, 3 and 4) equals its tab index,
        // which setRankText and pointsArray depend on.
        if (getNMXActivity().getConfigManager().isWorldCupEnabled()) {
            adapter.addFrag(wc1LeaderboardFragment, getString(R.string.leaderboard_name__wc1));
            adapter.addFrag(wc2LeaderboardFragment, getString(R.string.leaderboard_name__wc2));
        } else {
            adapter.addFrag(worldCupLeaderboardFragment, getString(R.string.leaderboard_name__world_cup));
            adapter.addFrag(tournamentLeaderboardFragment, getString(R.string.leaderboard_name__tournament));
        }
        adapter.addFrag(topScoreFragment, getString(R.string.leaderboard_name__top));
        adapter.addFrag(topScore3Fragment, getString(R.string.leaderboard_name__top3));
        adapter.addFrag(topScoreOnlineFragment, getString(R.string.leaderboard_name__online));
        viewPager.setAdapter(adapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page that has not reported yet leaves a null slot, which is shown as an empty
                // line rather than keeping the previous tab's text.
                if (pointsArray[position] != null)
                    rankTextView.setText(pointsArray[position]);
                else
                    rankTextView.setText("");
                if (position == 0 || position == 1)
                    infoTextView.setVisibility(View.VISIBLE);
                else
                    infoTextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupCollapsingToolbar(View view) {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapse_toolbar);
        // Turns off the collapsing layout's own title, so it draws no title of its own.
        collapsingToolbarLayout.setTitleEnabled(false);
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    /**
     * Keeps fragments and tab titles in two lists that addFrag keeps in step, so index i in one
     * matches index i in the other; all pages must be added before setAdapter, since the pager
     * reads getCount and getItem from these lists.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(NMXAbstractFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
