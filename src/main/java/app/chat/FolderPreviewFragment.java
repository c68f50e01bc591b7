/*
 * Shows the device's media folders as a grid and forwards folder taps to a listener. The picker
 * config arrives as a serialized argument. Once the view exists, the config's media type picks an
 * image or a video load. The asynchronous result builds a FolderAdapter on a GridLayoutManager,
 * whose column count comes from the config.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.List;

public class FolderPreviewFragment extends BaseFragment {

    private static final String TAG = "X.gfo";

    private PickerConfig pickerConfig;
    private final FolderClickListener listener;
    private RecyclerView recyclerView;

    /**
     * Used by the system when it recreates the fragment from saved state; no listener is set.
     */
    public FolderPreviewFragment() {
        this(null);
    }

    public FolderPreviewFragment(FolderClickListener listener) {
        this.listener = listener;
    }

    /**
     * The config travels in the arguments bundle under param1 so it survives recreation; the
     * listener cannot go there and is kept only in the field.
     */
    public static FolderPreviewFragment newInstance(PickerConfig pickerConfig , FolderClickListener listener) {
        FolderPreviewFragment fragment = new FolderPreviewFragment(listener);
        Bundle args = new Bundle();
        args.putSerializable("param1", pickerConfig);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read back here, before onViewCreated needs it to choose the load.
            pickerConfig = (PickerConfig) getArguments().getSerializable("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_folder_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Without a host activity there is no ContentResolver to query, so the grid stays empty.
        if(getActivity() == null){
            return;
        }
        ContentResolver contentResolver = getActivity().getContentResolver();
        // getSelectionListener returns the MediaType to show; a value matching neither branch
        // starts no load and leaves the grid empty.
        if (pickerConfig.getSelectionListener() == MediaType.IMAGE){
            FolderLoader.loadImages(contentResolver, new FoldersLoadedListener(){

                @Override
                public void onFoldersLoaded(List<MediaFolder> folders) {

                    populateGrid(folders, pickerConfig.getSpanCount());
                }
            });
        } else if (pickerConfig.getSelectionListener() == MediaType.VIDEO){
            FolderLoader.loadVideos(contentResolver, new FoldersLoadedListener(){

                @Override
                public void onFoldersLoaded(List<MediaFolder> folders) {

                    populateGrid(folders, pickerConfig.getSpanCount());
                }
            });
        }

    }

    private void populateGrid(List<MediaFolder> folders, int columnCount) {

        // The folders arrive asynchronously and the fragment may have left its activity by then,
        // in which case the ChatManager context is used instead.
        Context context = getActivity();
        if (context == null) {
            context = ChatManager.getInstance().getContext();
        }

        FolderAdapter adapter = new FolderAdapter(context, folders, listener);

        // The config's span count sets the columns, so a span count of 3 lays out three folders
        // per row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        int spacingInPixels = context.getResources().getDimensionPixelSize(R.dimen.two_column_grid_item_space);
        // The dimension resource gives the full gap, which GridSpacingDecoration splits between
        // neighbouring items.
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels));
        recyclerView.setAdapter(adapter);
    }
}
