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

import X.aq;
import X.t;
import X.wd;

/**
 * Lists call records, deletes a multi-selection from the encrypted store, and starts audio or
 * video calls once the needed permissions are granted.
 */
public class CallFragment extends wd implements ChatListener, CallHandler, StringActionListener {

    public static CallFragment newInstance() {
        return new CallFragment();
    }

    private CallsHandler callManager;
    private RecyclerView callList;
    private View emptyView;
    private CallListAdapter adapter;
    private SelectionActionCallback actionModeCallback;

    @Override
    public void f(boolean isVisibleToUser) {
        // The adapter is null until the view is built, so the selection is only cleared when it
        // exists and the flag is false.
        if (!isVisibleToUser)
            if (adapter != null) {
                adapter.clearSelection();
            }
        super.f(isVisibleToUser);
    }

    @Override
    public void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
        this.callManager = ChatManager.getInstance().getContactHandler();
    }

    @Override
    public View b(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_call, container, false);

        callList = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.w());
        callList.setLayoutManager(layoutManager);
        callList.a(new BottomSpaceDecoration());
        callList.setHasFixedSize(true);

        actionModeCallback = new SelectionActionCallback(this, R.menu.menu_fragment_conversations_multiselect);
        adapter = new CallListAdapter(this.w(), callManager.getCalls(), actionModeCallback, this);
        adapter.a(true);
        callList.setAdapter(adapter);

        emptyView = view.findViewById(R.id.layout_no_calls);
        // Sets the empty-state view for the first list before any update arrives.
        updateEmptyState(adapter.a());

        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // The listener is registered before connect(), so callbacks that follow connect() reach
        // this fragment; Q() removes it again.
        callManager.refreshCallsListener(this);
        callManager.connect();
    }

    private void updateEmptyState(final int adapterItemCount) {
        if (adapterItemCount > 0) {
            callList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            callList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCallUpdated(CallRecord call, ChatError networkError) {
        adapter.d();
        updateEmptyState(adapter.a());
    }

    @Override
    public void onCallRemoved(CallRecord call, ChatError networkError) {
        adapter.d();
        updateEmptyState(adapter.a());
    }

    @Override
    public void onChatUpdated(final ChatError networkError) {
        // An update that carries an error leaves the list and empty view as they were.
        if (networkError == null) {
            adapter.d();
            updateEmptyState(adapter.a());
        }
    }

    @Override
    public void Q() {
        super.Q();
        callManager.removeCallsListener(this);
    }

    private void onDeleteOptionActionMode(final aq mode) {
        new t.a(w())
                .a("Seçilen arama kayıtları silinsin mi?")
                .a("İptal", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    mode.c();
                })
                .b("Sil", (dialogInterface, i) -> {
                    final List<CallRecord> selectedList = adapter.getSelectedItems();

                    final List<String> callRoomNames = new ArrayList<>();
                    for (final CallRecord call : selectedList) {
                        callRoomNames.add(call.getRoomName());
                    }

                    // With nothing selected the database is not touched, but the action mode is
                    // still closed below.
                    if (callRoomNames.size() > 0) {
                        final User user = ChatManager.getInstance().getLoggedUser();

                        final SQLiteDatabase database = ChatDatabase.getInstance(w()).getWritableDatabase(user.getDbPassword());
                        final int result = ChatDatabase.getInstance(w())
                                .deleteCallsByRoomName2(database, callRoomNames);

                        // Only a result of 1 removes the rooms from the in-memory call list; -1 is
                        // logged; any other value changes neither.
                        if (result == 1) {
                            ChatManager.getInstance().getContactHandler().removeCalls(callRoomNames);
                        } else if (result == -1) {
                            Log.e("CallFragment", "ERROR WHILE CALL DELETE IN DB");
                        }
                    }
                    // The action mode closes whichever branch ran, so the selection never outlives
                    // the dialog.
                    mode.c();
                }).a();
    }

    @Override
    public void onStringAction(final String actionId, final aq actionMode) {
        if (actionId.equals("DELETE_ACTION")) {
            onDeleteOptionActionMode(actionMode);
        } else if (actionId.equals("SELECT_ALL_ACTION")) {
            adapter.selectAll();
        }
    }


    /**
     * Set by startCall so a later permission result can start the same call.
     */
    private User callInfo;
    private String mediaType;
    private String callId;

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        super.a(requestCode, permissions, grantResults);
        // 300 and 301 match the request codes sent by startCall for audio and video.
        if (requestCode == 300) {
            if (PermissionHelper.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(callInfo, "audio", callId);
            } else {
                // The explanation dialog shows only while some requested permission is still
                // missing.
                if (PermissionHelper.anyPermissionMissing(w(), permissions)) {
                    String message = z().getString(R.string.permission_call_audio);
                    PermissionHelper.showPermissionDialogSimple(u(), message,
                            R.drawable.ic_mic_on, false);
                }
            }
        } else if (requestCode == 301) {
            if (PermissionHelper.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(callInfo, "video", callId);
            } else {
                if (PermissionHelper.anyPermissionMissing(w(), permissions)) {
                    String message = b(R.string.permission_call_video);
                    PermissionHelper.showPermissionDialogSimple(u(), message,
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

        // A media type other than "audio" or "video" stores the fields but starts nothing.
        if (mediaType.equals("audio")) {
            if (PermissionHelper.hasAllPermissions(u(), PermissionHelper.audioPermissions)) {
                ChatActions.getInstance().startCall(user, mediaType, callId);
            } else {
                a(PermissionHelper.audioPermissions, 300);
            }
        } else if (mediaType.equals("video")) {
            if (PermissionHelper.hasAllPermissions(u(), PermissionHelper.audioCameraPermissions)) {
                ChatActions.getInstance().startCall(user, mediaType, callId);
            } else {
                a(PermissionHelper.audioCameraPermissions, 301);
            }
        }
    }
}
