/*
 * Shows a chat's link-bearing text messages and routes two kinds of taps. onCreateView reads the
 * recipient id from the arguments and loads the matching messages through
 * MediaFragment.loadMessages, which returns at most PAGE_SIZE (500) rows. It registers itself as
 * both the row listener and the span listener. A link tap is forwarded to ChatActions' message
 * click listener. A message tap reopens the chat using the kept recipientId.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * Links tab of MediaViewerActivity: the chat's text messages holding a web link, newest first. A
 * tapped link goes to the app's link listener; "see message" opens the chat at that message.
 */
public class LinksFragment extends BaseFragment implements LinkClickListener {
    private String recipientId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_tab, container, false);
        // requireArguments throws when the fragment has no arguments, so it must be created with a
        // bundle holding this key.
        recipientId = requireArguments().getString("BUNDLE_RECIPIENT_ID");
        LinksAdapter adapter = new LinksAdapter(getContext(), MediaFragment.loadMessages(this, recipientId,
                "messages.message_type = 'text' AND (messages.message LIKE '%http://%' OR messages.message LIKE '%https://%')"));
        adapter.setListener(this);
        adapter.setSpanListener(this);
        RecyclerView list = view.findViewById(R.id.media_tab_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStringResult(String url) {
        // If no message click listener is registered, the tapped link is dropped.
        if (ChatActions.getInstance().getMessageClickListener() != null) {
            ChatActions.getInstance().getMessageClickListener().onStringResult(url);
        }
    }

    @Override
    public void onLinkClick(int position, String messageId) {
        // An id containing "@" opens a direct chat; any other id opens a group chat. Either way
        // the chat is positioned at messageId.
        if (recipientId.contains("@")) {
            ChatActions.getInstance().openChat(new UserAccount(recipientId), messageId);
        } else {
            ChatActions.getInstance().openGroupChat(new UserAccount(recipientId), messageId);
        }
    }
}
