/*
 * Shows one folder's media in a four-column grid and connects the multi-select action mode to the
 * host. The folder and config arrive as serialized arguments. onViewCreated builds a
 * SendActionCallback that reports string actions to this fragment, plus a MediaAdapter that shares
 * that callback and the media listener. The options menu can start the action mode by hand. A
 * SEND_ACTION from the callback passes the adapter's selection to the listener, and then the
 * selection is cleared.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.picker.ui.activity.FolderPreviewActivity;

import java.util.List;

public class MediaPreviewFragment extends BaseFragment implements StringActionListener {

    private static final String TAG = "X.gfp";

    private MediaFolder folder;
    private MediaActionListener listener;
    private MediaAdapter adapter;
    private SendActionCallback actionModeCallback;
    private PickerConfig pickerConfig;

    /**
     * Used by the system when it recreates the fragment from saved state; onCreate then takes the
     * config from the arguments and the host activity as the listener.
     */
    public MediaPreviewFragment() {
        this(null, null);
    }

    public MediaPreviewFragment(MediaActionListener listener, PickerConfig pickerConfig) {
        this.listener = listener;
        this.pickerConfig = pickerConfig;
    }

    /**
     * The folder and the config go into the arguments, and the listener is kept in a field.
     */
    public static MediaPreviewFragment newInstance(MediaFolder folder, MediaActionListener listener, PickerConfig pickerConfig) {
        MediaPreviewFragment fragment = new MediaPreviewFragment(listener, pickerConfig);
        Bundle args = new Bundle();
        args.putSerializable("param1", folder);
        args.putSerializable("param2", pickerConfig);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folder = (MediaFolder) getArguments().getSerializable("param1");
            pickerConfig = (PickerConfig) getArguments().getSerializable("param2");
        }
        if (listener == null) {
            // The cast fails unless the host activity implements MediaActionListener.
            listener = (MediaActionListener) getActivity();
        }

    }

    /**
     * setHasOptionsMenu runs before inflating, so the host calls this fragment's
     * onCreateOptionsMenu and onOptionsItemSelected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_media_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A new callback is made for each view and handed to the adapter, which registers itself
        // on it.
        this.actionModeCallback = new SendActionCallback(R.menu.menu_fragment_media_preview_multiselect, this);
        // folder must already have been read from the arguments; the config's max count becomes
        // the adapter's selection cap.
        this.adapter = new MediaAdapter(getActivity(), folder.getItems(), this.listener, this.actionModeCallback, pickerConfig.getMaxCount());
        // The column count is fixed at 4 here, unlike the folder grid, which takes it from the
        // config.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.two_column_grid_item_space);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every view teardown, including a configuration change that recreates the
        // fragment.
        this.listener.onClose();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_media_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The mode starts with send hidden until selectItem shows it on the first pick; handing
        // the mode to the adapter makes taps toggle selection.
        if (item.getItemId() == R.id.action_multiselect) {
            if ( getActivity() != null) {
                ActionMode actionMode = ((FolderPreviewActivity)
                        getActivity()).startSupportActionMode(this.actionModeCallback);
                // startSupportActionMode returns null when the callback declines to create the
                // mode.
                if (actionMode != null) {
                    actionModeCallback.hideItem(R.id.action_send);
                    adapter.setActionMode(actionMode);
                    actionMode.setTitle("Seçmek için medyaya dokunun");
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStringAction(String actionTag, ActionMode mode) {

        // A null tag is ignored and leaves the mode open.
        if (actionTag == null)
            return;

        // Any other non-null tag skips sending but still reaches the reset below.
        if (actionTag.equals("SEND_ACTION")) {
            List<MediaItem> items = this.adapter.getSelectedMedia();
            if (items != null)
                this.listener.onMediaSelected(items);
        }
        // Finishes the mode, unchecks every selected item and empties the selection, whether or
        // not anything was sent.
        this.adapter.onActionModeClosed();
    }
}
