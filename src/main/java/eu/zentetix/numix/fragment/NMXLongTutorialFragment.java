/*
 * Shows a swipeable tutorial of eight image pages, then leads back to the end-of-game screen.
 * onCreateView decodes the game data from a JSON argument with Gson, reads the game type and an
 * optional match id, and builds the ordered list of drawable ids that drives the pager. The
 * adapter creates one NMXTutorialPageFragment per drawable, and the SpringIndicator is bound to
 * the same pager. The play button and the back key both call showEndGameFragment with the same
 * game data and match id.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;

import github.chenupt.springindicator.SpringIndicator;

import java.util.ArrayList;

public class NMXLongTutorialFragment extends NMXAbstractFragment {

    private SpringIndicator indicator;
    private TextView playTextView;

    private ViewPager pager;

    private NMXGameData gameData;
    private NMXGameData.NMXGameType gameType;
    private String matchId;


    private ArrayList<Integer> pages;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__tutorial, container, false);
        // ARG__GAME_DATA must hold NMXGameData as JSON; Gson returns null for a null string, so a
        // missing argument gives null game data rather than an exception here.
        gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"), NMXGameData.class);
        // valueOf throws IllegalArgumentException when the argument is not the exact name of a
        // constant, and NullPointerException when it is missing.
        gameType = NMXGameData.NMXGameType.valueOf(getArguments().getString("ARG__GAME_TYPE"));
        // The match id is optional and stays null when the argument is absent.
        matchId = getArguments().getString("ARG__MATCH_ID", null);
        pages = new ArrayList<>();
        // List order is display order, so t3 is the last page and the one where the play button
        // appears; the same list sets the page count and the last-page check below.
        pages.add(R.drawable.t1);
        pages.add(R.drawable.t2);
        pages.add(R.drawable.t4);
        pages.add(R.drawable.t5);
        pages.add(R.drawable.t6);
        pages.add(R.drawable.t7);
        pages.add(R.drawable.t8);
        pages.add(R.drawable.t3);
        playTextView = (TextView) v.findViewById(R.id.tv__play);
        indicator = (SpringIndicator) v.findViewById(R.id.indicator);
        pager = (ViewPager) v.findViewById(R.id.vp__welcome);
        playTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNMXActivity().showEndGameFragment(gameData, matchId);
            }
        });

        // FragmentStatePagerAdapter may drop pages that are far from the current one and later
        // rebuild them through getItem from the same drawable list.
        pager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The play button is shown only on the last page
                if (position == pages.size() - 1)
                    playTextView.setVisibility(View.VISIBLE);
                else
                    playTextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setViewPager(pager);
        return v;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__tutorial_long;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        // Back skips the rest of the tutorial and goes to the same end-of-game screen as the play
        // button, with the same data.
        getNMXActivity().showEndGameFragment(gameData, matchId);
        return true;
    }

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return NMXTutorialPageFragment.newInstance(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles count from 1, so position 0 is titled "1" and the last of the eight
            // pages "8".
            return String.valueOf(position + 1);
        }
    }
}
