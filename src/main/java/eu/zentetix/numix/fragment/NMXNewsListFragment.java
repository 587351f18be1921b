/*
 * Shows the messages the activity currently holds in a vertical RecyclerView, one title per row.
 * Each row's text color depends on whether the activity reports that message as read. Tapping a
 * row marks the message read and then opens its detail screen. A back press always returns to the
 * main menu.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.zentetix.numix.NMXMessage;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;

import java.util.ArrayList;

public class NMXNewsListFragment extends NMXAbstractFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__news_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv__news);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter keeps the activity's list reference as given, and getItemCount treats a null
        // list as empty.
        MessageListAdapter adapter = new MessageListAdapter(getNMXActivity().getMessageArrayList());
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__news_list;
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    private static class MessageListAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private final ArrayList<NMXMessage> messages;

        public MessageListAdapter(ArrayList<NMXMessage> messages) {
            this.messages = messages;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item__message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            final NMXMessage message = messages.get(position);
            holder.messageTextView.setText(message.getTitle());
            // Read state is looked up at bind time, so a row changes color only when it is bound
            // again.
            if (NMXMainActivity.getInstance().isMessageRead(message.getId())) {
                holder.messageTextView.setTextColor(holder.itemView.getResources().getColor(R.color.default_text_color_light));
            } else {
                holder.messageTextView.setTextColor(holder.itemView.getResources().getColor(R.color.red_text_color));
            }
            holder.messageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is marked read before the detail screen opens, so the row
                    // appears as read once the list is bound again.
                    getNMXActivity().setMessageRead(message.getId());
                    getNMXActivity().showNewsDetailFragment(message);
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages != null ? messages.size() : 0;
        }
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageTextView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageTextView = (TextView) itemView.findViewById(R.id.tv__message);
        }
    }

}
