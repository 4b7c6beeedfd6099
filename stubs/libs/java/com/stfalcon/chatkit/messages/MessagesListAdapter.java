// Stand-in for the chatkit library (not served by the registry here): a plain adapter whose rows show
// the author's name and the text; messages from senderId are outgoing (right-aligned), others show
// their avatar through the ImageLoader.
package com.stfalcon.chatkit.messages;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessagesListAdapter.MessageHolder> {

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message at position 0 (the bottom of a MessagesList). */
    public void addToStart(MESSAGE message, boolean scroll) {
        // Only the message row is inserted, so positions equal message indices; the chatkit
        // adapter also inserts a date header row above a message that starts a new day, which this
        // stub never does.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(parent);
    }

    @Override
    public void onBindViewHolder(MessageHolder h, int position) {
        MESSAGE m = items.get(position);
        boolean outgoing = m.getUser() != null && senderId != null && senderId.equals(m.getUser().getId());
        h.row.setGravity(outgoing ? Gravity.END : Gravity.START);
        h.author.setText(m.getUser() == null ? "" : m.getUser().getName());
        h.text.setText(m.getText());
        String avatar = m.getUser() == null ? null : m.getUser().getAvatar();
        if (!outgoing && imageLoader != null && avatar != null && !avatar.isEmpty()) {
            h.avatar.setVisibility(ImageView.VISIBLE);
            imageLoader.loadImage(h.avatar, avatar, null);
        } else {
            h.avatar.setVisibility(ImageView.GONE);
        }
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final ImageView avatar;
        final TextView author, text;

        MessageHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            float dp = parent.getResources().getDisplayMetrics().density;
            row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            int pad = (int) (8 * dp);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            avatar = new ImageView(parent.getContext());
            int size = (int) (32 * dp);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(size, size);
            alp.setMarginEnd(pad);
            row.addView(avatar, alp);
            LinearLayout bubble = new LinearLayout(parent.getContext());
            bubble.setOrientation(LinearLayout.VERTICAL);
            author = new TextView(parent.getContext());
            author.setTypeface(Typeface.DEFAULT_BOLD);
            text = new TextView(parent.getContext());
            bubble.addView(author);
            bubble.addView(text);
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
