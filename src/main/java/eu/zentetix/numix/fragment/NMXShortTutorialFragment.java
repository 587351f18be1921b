/*
 * Shows a short swipeable tutorial of four image pages, each drawn by an NMXTutorialPageFragment,
 * with a SpringIndicator tied to the pager. A play button appears only while the last page is
 * selected and starts a local training game. Making the view also writes false to a boolean shared
 * preference.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;

import github.chenupt.springindicator.SpringIndicator;

import java.util.ArrayList;

/**
 * Welcome fragment, shown to show tutorial to users
 */
public class NMXShortTutorialFragment extends NMXAbstractFragment {

    private SpringIndicator indicator;

    private ViewPager pager;

    private TextView playTextView;

    private ArrayList<Integer> pages;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__tutorial, container, false);

        // Runs on every view creation, not only the first; apply() saves the value in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(getNMXActivity()).edit().putBoolean("tiSfma3fLLvL9TJPHVJcIW", false).apply();

        // The list order is the page order, and its last entry is the page that reveals the play
        // button.
        pages = new ArrayList<>();
        pages.add(R.drawable.t1);
        pages.add(R.drawable.t2);
        pages.add(R.drawable.t9);
        pages.add(R.drawable.t3);

        playTextView = (TextView) v.findViewById(R.id.tv__play);
        playTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new local game built from the activity's config manager.
                getNMXActivity().showTrainingGameFragment(NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, getNMXActivity().getConfigManager()));
            }
        });

        indicator = (SpringIndicator) v.findViewById(R.id.indicator);

        pager = (ViewPager) v.findViewById(R.id.vp__welcome);
        // The child fragment manager is used because the pages are nested inside this fragment.
        pager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With four pages the button shows only at position 3. Page 0's starting
                // visibility comes from the layout, since this isn't called for the first page.
                if (position == pages.size() - 1) {
                    playTextView.setVisibility(View.VISIBLE);
                } else {
                    playTextView.setVisibility(View.INVISIBLE);
                }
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
        return R.string.screen__tutorial_short;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    /**
     * Maps each pager position to the drawable at the same index in pages.
     */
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
            // Labels are one-based: positions 0 to 3 give "1" to "4".
            return String.valueOf(position + 1);
        }
    }
}
