package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.List;

/**
 * Media tab of MediaViewerActivity: a grid of the chat's images and videos (BUNDLE_RECIPIENT_ID),
 * newest first; a tap opens ImageDetailsActivity through MediaAdapter2.
 */
public class MediaFragment extends BaseFragment {
    static final int PAGE_SIZE = 500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_tab, container, false);
        String recipientId = requireArguments().getString("BUNDLE_RECIPIENT_ID");
        List<Message> files = loadMessages(this, recipientId,
                "(messages.message_type = 'image' OR messages.message_type = 'video')");
        RecyclerView list = view.findViewById(R.id.media_tab_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        list.addItemDecoration(new GridSpacingItemDecoration(4));
        list.setAdapter(new MediaAdapter2(getContext(), files, recipientId));
        return view;
    }

    /** The first PAGE_SIZE messages of the chat that match condition, read with the user's key. */
    static List<Message> loadMessages(BaseFragment fragment, String recipientId, String condition) {
        User user = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(fragment.requireContext()).getWritableDatabase(user.getPassword());
        return ChatDatabase.getInstance(fragment.requireContext()).getMessagesPage(db, recipientId, 0, condition, PAGE_SIZE);
    }
}
