/*
 * Shows one message in full: onCreateView parses the JSON string in argument ARG__NEWS into an
 * NMXMessage with a new Gson and puts its title and body into the two text views, and a back press
 * asks the host activity for the news list.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import eu.zentetix.numix.NMXMessage;
import eu.zentetix.numix.R;

/**
 * Shows the title and body of the message passed as Gson JSON in ARG__NEWS. Back returns to the
 * news list.
 */
public class NMXMessageDetailFragment extends NMXAbstractFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__message_detail, container, false);

        // The arguments must hold ARG__NEWS with an NMXMessage's JSON, since the title and body
        // are read from the parsed object right away.
        NMXMessage message = new Gson().fromJson(getArguments().getString("ARG__NEWS"), NMXMessage.class);
        ((TextView) v.findViewById(R.id.tv__message_detail__title)).setText(message.getTitle());
        ((TextView) v.findViewById(R.id.tv__message_detail__body)).setText(message.getBody());

        return v;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        // Back is handled the same way every time: the ignore flag is not read, and true is
        // returned after switching to the news list.
        getNMXActivity().showNewsListFragment();
        return true;
    }

    @Override
    protected int getScreenNameResourceId() {
        return 0;
    }

}
