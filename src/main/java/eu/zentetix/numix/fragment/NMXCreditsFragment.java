/*
 * Shows the credits screen: the credits string is rendered as HTML into a text view, and tapping
 * that view opens a fixed web page through an ACTION_VIEW intent. Back always returns to the info
 * screen and reports the press as handled, so the activity's default back behaviour never runs
 * here.
 */
package eu.zentetix.numix.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.zentetix.numix.R;

public class NMXCreditsFragment extends NMXAbstractFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__credits, container, false);

        TextView miaCreditsTextView = (TextView) v.findViewById(R.id.tv__mia_credits);
        miaCreditsTextView.setText(Html.fromHtml(getString(R.string.credits_mia)));
        miaCreditsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.studio.example";
                // ACTION_VIEW with an http uri lets the system pick an app that can open web
                // pages.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        return v;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showInfoFragment();
        return true;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__credits;
    }


}
