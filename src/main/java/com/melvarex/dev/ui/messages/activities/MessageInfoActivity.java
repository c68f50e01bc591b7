/*
 * Shows delivery and read details for one chat message. onCreate finds the message in the live
 * conversation and otherwise in the encrypted local database, then binds the views, renders the
 * message and loads receipt data. Direct messages read one receipt row from the database. Group
 * messages ask the server, through onRefresh, for a per-member list that fills two lists, one for
 * members who have read and one for members who have only received. Pulling to refresh reruns the
 * same request.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.AnimatedContactAdapter;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ChatAdapter;
import app.chat.ChatDatabase;
import app.chat.Clock;
import app.chat.Config;
import app.chat.HttpClient;
import app.chat.Message;
import app.chat.MessageKey;
import app.chat.ResponseCallback;
import app.chat.StringUtils;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfoActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Message id taken from the "mid" extra; it is used for the database lookups and the server
     * request.
     */
    private String messageId;
    /**
     * Only "direct" and "group" start loading in loadInfo; any other value leaves every info
     * section as the layout inflates it.
     */
    private String channelType;
    private User recipient;

    /**
     * Receipt sections; the group ones are shown after a successful response and hidden again by
     * onError.
     */
    private ConstraintLayout directContainer, groupSeenContainer, groupReceiptContainer;
    private TextView seenTimeText, receiptTimeText, readCountText, remainingReadText,
            deliveredCountText, remainingDeliveredText, errorText;
    /**
     * All three lists get their layout managers in bindMessage, so the group adapters set later in
     * onRefresh can lay out rows.
     */
    private RecyclerView messageRecyclerView, readRecyclerView, deliveredRecyclerView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        messageId = getIntent().getStringExtra("mid");
        channelType = getIntent().getStringExtra("channelType");
        recipient = (User) getIntent().getSerializableExtra("BUNDLE_RECIPIENT");
        // The live conversation is checked first; the encrypted database, opened with the
        // logged-in account's password, is the fallback.
        Message message = ChatManager.getInstance().getConversationHandler(recipient).getMessageById(messageId);
        if (message == null) {
            User account = ChatManager.getInstance().getLoggedUser();
            SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
            message = ChatDatabase.getInstance(this).getMessageByMid(db, messageId);
        }
        // initViews must run before bindMessage and loadInfo, because both use the view fields it
        // assigns.
        initViews();
        bindMessage(message);
        loadInfo();
    }

    /**
     * Opens the database before branching, although only the direct branch reads from it.
     */
    private void loadInfo() {
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        if ( channelType.equals( "direct" )) {
            Log.e("MessageInfoActivity", "DIRECT");
            List<MessageKey> direct = ChatDatabase.getInstance(getApplicationContext()).getMessageReceipts(db, messageId);
            directContainer.setVisibility(View.VISIBLE);
            // Only the first receipt row is used: its start time becomes the received time and its
            // end time becomes the seen time. An empty list or a null time leaves that text as the
            // layout set it.
            if ( !direct.isEmpty() && direct.get(0).getStartTime() != null ) {
                long time = direct.get(0).getStartTime();
                String receive = Clock.formatDateTimeRelative(getApplicationContext(), time );
                receiptTimeText.setText(receive);
            }
            if ( !direct.isEmpty() && direct.get(0).getEndTime() != null ) {
                long seenTime = direct.get(0).getEndTime();
                String seen = Clock.formatDateTimeRelative(getApplicationContext(), seenTime );
                seenTimeText.setText(seen);
            }
        } else if ( channelType.equals( "group" )) {
            Log.e("MessageInfoActivity", "GROUP");
            // Calling setRefreshing does not notify the listener, so the spinner is shown by hand
            // and onRefresh is called directly to start the first request.
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    private void bindMessage(Message message) {
        // The delivered flag is cleared on the message object before it goes into the adapter.
        message.setDelivered(false);
        List<Message> list = new ArrayList<>();
        list.add(message);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        readRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deliveredRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The message is wrapped in a one-item list so the normal chat adapter can draw it as a
        // single bubble.
        ChatAdapter chatAdapter = new ChatAdapter(this, list);
        messageRecyclerView.setAdapter(chatAdapter);
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        messageRecyclerView = findViewById(R.id.recycler_view_message);
        readRecyclerView = findViewById(R.id.recyler_view_okuyan);
        deliveredRecyclerView = findViewById(R.id.recyler_view_teslim);
        directContainer = findViewById(R.id.container_direct);
        groupSeenContainer = findViewById(R.id.container_group_seen);
        groupReceiptContainer = findViewById(R.id.container_group_receipt);
        seenTimeText = findViewById(R.id.text_time_seen);
        receiptTimeText = findViewById(R.id.text_time_receipt);
        readCountText = findViewById(R.id.num_okuyan);
        remainingReadText = findViewById(R.id.num_okuyan_kalan);
        deliveredCountText = findViewById(R.id.num_teslim);
        remainingDeliveredText = findViewById(R.id.num_teslim_kalan);
        errorText = findViewById(R.id.error_text);
        refreshLayout = findViewById(R.id.message_info_refresh);
        // The activity is the refresh listener, so a pull gesture runs onRefresh with the same
        // request as the first load.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in initViews acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Posts a group_message_info request for this message and fills the group sections from
        // the JSON reply.
        HttpClient httpClient = new HttpClient(getApplicationContext());
        String url = Config.getInstance().getApiUrl();
        ResponseCallback<String> onResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The spinner is cleared before the finishing check, and nothing else is touched
                // once the activity is closing.
                refreshLayout.setRefreshing(false);
                Log.d("!!!", "GROUP MESSAGE INFO " + response);

                if (MessageInfoActivity.this.isFinishing()) {
                    return;
                }

                try {
                    JSONObject stObj = new JSONObject(response);
                    String status = stObj.getString("status");
                    if (status.equals("200")) {
                        groupSeenContainer.setVisibility(View.VISIBLE);
                        groupReceiptContainer.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);

                        List<MessageKey> receiptList = new ArrayList<>();
                        List<MessageKey> seenList = new ArrayList<>();
                        JSONArray info = stObj.getJSONArray("info");
                        // Each entry is [userId, receivedTime, seenTime]
                        for (int i = 0; i < info.length(); i++) {
                            JSONArray subInfo = (JSONArray) info.get(i);

                            String senderID      = (String) subInfo.get(0);
                            // A blank field becomes 0. For example ["u1", "1700", ""] gives
                            // received 1700 and seen 0.
                            long   receivedDate  = StringUtils.isNotEmpty(subInfo.get(1).toString()) ? Long.parseLong(subInfo.get(1).toString()) : 0;
                            long   seenTime      = StringUtils.isNotEmpty(subInfo.get(2).toString()) ? Long.parseLong(subInfo.get(2).toString()) : 0;
                            String senderPicture = "";
                            // The caption falls back to the raw sender id. It becomes empty when a
                            // matching user has a null display name.
                            String caption       = senderID;

                            User directoryAccount = ChatManager.getInstance().getMessageSender().findUser(senderID);
                            if (directoryAccount != null) {
                                senderPicture = directoryAccount.getPictureUrl();
                                caption       = directoryAccount.getDisplayName() != null ? directoryAccount.getDisplayName() : "";
                            }

                            MessageKey messageKey = new MessageKey(senderPicture, caption, receivedDate, seenTime);
                            // Entries with both times 0 are dropped. A seen time of 0 puts the
                            // entry in the received-only list. Any nonzero seen time puts it in
                            // the read list, even when its received time is 0.
                            if (receivedDate == 0 && seenTime == 0) {
                                continue;
                            } else if (seenTime == 0) {
                                receiptList.add(messageKey);
                            } else {
                                seenList.add(messageKey);
                            }

                        }

                        // These getInt/getBoolean calls throw if a key is missing. The lists built
                        // above are then discarded, and the adapters below are never set.
                        int toCount  = stObj.getInt("to_count");
                        int recCount = stObj.getInt("received_count");
                        int seeCount = stObj.getInt("read_count");
                        boolean allReceived = stObj.getBoolean("is_received");
                        boolean allRead     = stObj.getBoolean("is_read");
                        Log.e("MessageInfoActivity", "total sent: " + toCount + "kişi");
                        Log.e("MessageInfoActivity", "total received: " + recCount + "kişi");
                        Log.e("MessageInfoActivity", "total read: " + seeCount + "kişi");
                        Log.e("MessageInfoActivity", "herkes indirdi: " + allReceived);
                        Log.e("MessageInfoActivity", "herkes okudu: " + allRead);

                        // The remaining counts come from the server totals, not from the list
                        // sizes. For example, to_count 5 and read_count 2 show "3 kaldı". A
                        // difference of 0 or less hides the label.
                        int seen = toCount - seeCount;
                        if (seen > 0) {
                            remainingReadText.setText(seen + " kaldı");
                            remainingReadText.setVisibility(View.VISIBLE);
                        } else remainingReadText.setVisibility(View.GONE);

                        readCountText.setText(String.valueOf(seenList.size()));
                        // This shows the size of the received-only list, so members who have
                        // already read are counted under read and not here.
                        deliveredCountText.setText(String.valueOf(receiptList.size()));

                        int receipt = toCount - recCount;
                        if (receipt > 0) {
                            remainingDeliveredText.setText(receipt + " kaldı");
                            remainingDeliveredText.setVisibility(View.VISIBLE);
                        } else remainingDeliveredText.setVisibility(View.GONE);

                        AnimatedContactAdapter seenAdapter = new AnimatedContactAdapter(MessageInfoActivity.this, seenList);
                        readRecyclerView.setAdapter(seenAdapter);
                        seenAdapter.notifyDataSetChanged();

                        // Fresh adapters replace any from an earlier refresh, so a refresh never
                        // appends duplicate rows.
                        AnimatedContactAdapter receiptAdapter = new AnimatedContactAdapter(MessageInfoActivity.this, receiptList);
                        deliveredRecyclerView.setAdapter(receiptAdapter);
                        receiptAdapter.notifyDataSetChanged();
                    } else if (status.equals("75")) {
                    }
                } catch (JSONException e) {
                    Log.e("!!!!", "GROUP_MESSAGE_INFO_JSON_PARSE HATASI " + e.getMessage());
                } catch (Exception e) {
                    Log.e("!!!!", "DB ERROR " + e.getMessage());
                }

            }

            @Override
            public void onError(Exception e) {
                refreshLayout.setRefreshing(false);
                groupSeenContainer.setVisibility(View.GONE);
                groupReceiptContainer.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // The request carries the logged-in account's e-mail, first name, token and the message
        // id.
        User account = ChatManager.getInstance().getLoggedUser();
        params.put("task", "group_message_info");
        params.put("eposta", account.getEmail());
        params.put("clientid", account.getFirstName());
        params.put("token", account.getToken());
        params.put("mid", messageId);
        httpClient.sendPost(onResponse, url, params);
    }
}
