/*
 * Shows the user's call history as a list in which entries can be selected and deleted, and
 * handles requests to start audio or video calls. The call source is fetched from a shared handler
 * in onCreate. The adapter is built over that handler's call list, and this fragment registers as
 * the handler's listener, so each update or removal redraws the list and switches between the list
 * and an empty placeholder. Deletion removes rows from the encrypted database first and only then
 * from the handler. Starting a call checks runtime permissions first; when they are missing, the
 * call details wait in fields until the permission result arrives.
 */
package app.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

public class CallFragment extends Fragment implements ChatListener, CallHandler, StringActionListener {

    public static CallFragment newInstance() {
        return new CallFragment();
    }

    /**
     * Set in onCreate, which runs before onCreateView, so the adapter and the listener
     * registration can rely on it.
     */
    private CallsHandler callManager;
    private RecyclerView callList;
    private View emptyView;
    private CallListAdapter adapter;
    private SelectionActionCallback actionModeCallback;

    /**
     * Hiding the fragment's menu drops any multi-selection. The adapter may still be null if this
     * runs before the view exists.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        if (!isVisibleToUser)
            if (adapter != null) {
                adapter.clearSelection();
            }
        super.setMenuVisibility(isVisibleToUser);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.callManager = ChatManager.getInstance().getContactHandler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_call, container, false);

        callList = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        callList.setLayoutManager(layoutManager);
        callList.addItemDecoration(new BottomSpaceDecoration());
        callList.setHasFixedSize(true);

        actionModeCallback = new SelectionActionCallback(this, R.menu.menu_fragment_conversations_multiselect);
        adapter = new CallListAdapter(this.getContext(), callManager.getCalls(), actionModeCallback, this);
        // Stable ids must be set before setAdapter, because RecyclerView rejects the change once
        // the adapter has observers.
        adapter.setHasStableIds(true);
        callList.setAdapter(adapter);

        emptyView = view.findViewById(R.id.layout_no_calls);
        // Sets the initial visibility from the current count, before any listener callback
        // arrives.
        updateEmptyState(adapter.getItemCount());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers before connecting, so callbacks the connection triggers already find this
        // fragment; onDestroy removes the registration again.
        callManager.refreshCallsListener(this);
        callManager.connect();
    }

    /**
     * Exactly one of the list and the placeholder is visible. A count of 0 shows the placeholder
     * and any count above 0 shows the list.
     */
    private void updateEmptyState(final int adapterItemCount) {
        if (adapterItemCount > 0) {
            callList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            callList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The update and removal callbacks both ignore the error argument and redraw the whole list,
     * since the adapter is not told which row changed.
     */
    @Override
    public void onCallUpdated(CallRecord call, ChatException networkError) {
        adapter.notifyDataSetChanged();
        updateEmptyState(adapter.getItemCount());
    }

    @Override
    public void onCallRemoved(CallRecord call, ChatException networkError) {
        adapter.notifyDataSetChanged();
        updateEmptyState(adapter.getItemCount());
    }

    /**
     * Unlike the call callbacks, a failed chat update leaves the list and the placeholder as they
     * were.
     */
    @Override
    public void onChatUpdated(final ChatException networkError) {
        if (networkError == null) {
            adapter.notifyDataSetChanged();
            updateEmptyState(adapter.getItemCount());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager.removeCallsListener(this);
    }

    /**
     * The positive button only dismisses the dialog, while the negative button performs the
     * deletion; both paths finish the action mode.
     */
    private void onDeleteOptionActionMode(final ActionMode mode) {
        new AlertDialog.Builder(getContext())
                .setMessage("Seçilen arama kayıtları silinsin mi?")
                .setPositiveButton("İptal", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    mode.finish();
                })
                .setNegativeButton("Sil", (dialogInterface, i) -> {
                    final List<CallRecord> selectedList = adapter.getSelectedItems();

                    final List<String> callRoomNames = new ArrayList<>();
                    for (final CallRecord call : selectedList) {
                        callRoomNames.add(call.getRoomName());
                    }

                    // With nothing selected, the database is never opened and only the action mode
                    // is closed.
                    if (callRoomNames.size() > 0) {
                        final User user = ChatManager.getInstance().getLoggedUser();

                        // The database is opened with the logged-in user's password, so a
                        // logged-in user must exist at this point.
                        final SQLiteDatabase database = ChatDatabase.getInstance(getContext()).getWritableDatabase(user.getPassword());
                        final int result = ChatDatabase.getInstance(getContext())
                                .deleteCallsByRoomName2(database, callRoomNames);

                        // Only a result of 1 removes the rows from the handler's list. A result of
                        // -1 is logged, and any other value is ignored.
                        if (result == 1) {
                            ChatManager.getInstance().getContactHandler().removeCalls(callRoomNames);
                        } else if (result == -1) {
                            Log.e("CallFragment", "ERROR WHILE CALL DELETE IN DB");
                        }
                    }
                    mode.finish();
                }).show();
    }

    /**
     * Action ids are compared as plain strings; an unknown id is ignored.
     */
    @Override
    public void onStringAction(final String actionId, final ActionMode actionMode) {
        if (actionId.equals("DELETE_ACTION")) {
            onDeleteOptionActionMode(actionMode);
        } else if (actionId.equals("SELECT_ALL_ACTION")) {
            adapter.selectAll();
        }
    }


    /**
     * Kept by startCall so that onRequestPermissionsResult can place the same call once the user
     * grants access.
     */
    private User callInfo;
    private String mediaType;
    private String callId;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 300 comes from the audio request and 301 from the video request in startCall, so
        // the media type here is taken from the code, not from the stored mediaType.
        if (requestCode == 300) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(callInfo, "audio", callId);
            } else {
                // The explanation dialog appears only while some permission is still missing; its
                // last argument is false for audio and true for video.
                if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                    String message = getResources().getString(R.string.permission_call_audio);
                    PermissionUtils.showPermissionDialogSimple(getActivity(), message,
                            R.drawable.ic_mic_on, false);
                }
            }
        } else if (requestCode == 301) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(callInfo, "video", callId);
            } else {
                if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                    String message = getString(R.string.permission_call_video);
                    PermissionUtils.showPermissionDialogSimple(getActivity(), message,
                            R.drawable.ic_mic_on, true);
                }
            }
        }
    }

    @Override
    public void startCall(final User user, final String mediaType, final String callId) {
        this.callInfo = user;
        this.mediaType = mediaType;
        this.callId = callId;

        // Video is checked against the wider audioCameraPermissions set. Any media type other than
        // audio or video is stored and nothing else happens.
        if (mediaType.equals("audio")) {
            if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.audioPermissions)) {
                ChatActions.getInstance().startCall(user, mediaType, callId);
            } else {
                requestPermissions(PermissionUtils.audioPermissions, 300);
            }
        } else if (mediaType.equals("video")) {
            if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.audioCameraPermissions)) {
                ChatActions.getInstance().startCall(user, mediaType, callId);
            } else {
                requestPermissions(PermissionUtils.audioCameraPermissions, 301);
            }
        }
    }
}
