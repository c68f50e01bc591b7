package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * Documents tab of MediaViewerActivity: the chat's documents (BUNDLE_RECIPIENT_ID), newest first,
 * each opened by FilesAdapter.
 */
public class DocumentsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_tab, container, false);
        String recipientId = requireArguments().getString("BUNDLE_RECIPIENT_ID");
        RecyclerView list = view.findViewById(R.id.media_tab_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new FilesAdapter(getContext(), MediaFragment.loadMessages(this, recipientId,
                "messages.message_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt')")));
        return view;
    }
}
