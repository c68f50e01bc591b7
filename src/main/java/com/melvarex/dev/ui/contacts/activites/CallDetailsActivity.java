/*
 * Shows the details of one call record passed in the launching intent under the key "call", and
 * lets the user call the same contact back by audio or video. onCreate binds the views first and
 * then fills them, because setupCallDetails writes into the fields that initViews sets. The
 * contact is looked up by the record's call id, or built from that id when it is not found. It is
 * kept in a field so the click listeners and the permission result handler share it, along with
 * callMode. A call-back first fetches the recipient key and stores it as the contact's alias, then
 * either starts the call at once if the permissions are held or requests them, and
 * onRequestPermissionsResult starts the call once they are granted.
 */
package com.melvarex.dev.ui.contacts.activites;

import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatManager;
import app.chat.CallRecord;
import app.chat.ChatActions;
import app.chat.Clock;
import app.chat.GlideUtils;
import app.chat.KeyCallback;
import app.chat.ActivityCompatHelper;
import app.chat.PermissionUtils;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.dev.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CallDetailsActivity extends AppCompatActivity {

    private ImageView profilePicture;
    private TextView contactName;
    private TextView profileStatus;
    private ImageView audioCallButton;
    private ImageView videoCallButton;
    private TextView callDateDay;
    private ImageView callStatusIcon;
    private TextView callType;
    private TextView callDateHour;
    private TextView callTotalTime;
    private TextView callTotalSize;

    /**
     * Shared with the click listeners and onRequestPermissionsResult; it is set in
     * setupCallDetails before those listeners are attached.
     */
    private User contact;
    /**
     * Either "direct" or "group", derived from the call id and passed to every startCall in this
     * class.
     */
    private String callMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);
        // Must run before setupCallDetails, which writes into the views found here.
        initViews();
        setupCallDetails();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.call_info);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        contactName = (TextView) findViewById(R.id.profile_contact_name);
        profileStatus = (TextView) findViewById(R.id.profile_status);
        audioCallButton = (ImageView) findViewById(R.id.btn_call_audio);
        videoCallButton = (ImageView) findViewById(R.id.btn_call_video);
        callDateDay = findViewById(R.id.call_date_day);
        callStatusIcon = findViewById(R.id.call_status_icon);
        callType = findViewById(R.id.call_type);
        callDateHour = findViewById(R.id.call_date_hour);
        callTotalTime = findViewById(R.id.call_total_time);
        callTotalSize = findViewById(R.id.call_total_size_in_mb);
    }

    private void setupCallDetails() {
        // The record must be present under "call"; if the extra is missing, call is null and the
        // next line throws.
        CallRecord call = (CallRecord) getIntent().getSerializableExtra("call");
        // An id containing "@" is treated as a single contact and gives "direct"; any other id
        // gives "group".
        if(call.getCallId().contains("@")){
            callMode = "direct";
        }else{
            callMode = "group";
        }

        // An unknown id falls back to a placeholder account whose email and display name are both
        // the raw id, so the header still has a name to show.
        User contact = ChatManager.getInstance().getMessageSender().findUser(call.getCallId());
        if(contact == null){
            contact = new UserAccount();
            contact.setEmail(call.getCallId());
            contact.setDisplayName(call.getCallId());
        }

        GlideUtils.loadImageRemoteCached(getApplicationContext(), profilePicture, contact.getPictureUrl(),false);
        contactName.setText(contact.getDisplayName());
        profileStatus.setText(contact.getStatus());
        // Stored in the field because the anonymous listeners and the permission callback read it
        // later, after this method has returned.
        this.contact = contact;

        audioCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is fetched again on each click and stored as the contact's alias before
                // startCall receives the contact.
                ChatManager.getInstance().fetchRecipientKey(CallDetailsActivity.this.contact, new KeyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        CallDetailsActivity.this.contact.setAlias(result);
                        if (PermissionUtils.hasAllPermissions(CallDetailsActivity.this, PermissionUtils.audioPermissions)) {
                            ChatActions.getInstance().startCall(CallDetailsActivity.this.contact, "audio", callMode);
                        } else {
                            // Request code 300 routes the result to the audio branch of
                            // onRequestPermissionsResult, which starts the call if every
                            // permission is granted.
                            ActivityCompatHelper.requestPermissions(CallDetailsActivity.this, PermissionUtils.audioPermissions, 300);
                        }
                    }
                    @Override
                    public void onError(Exception message) {}
                });
            }
        });

        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatManager.getInstance().fetchRecipientKey(CallDetailsActivity.this.contact, new KeyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        CallDetailsActivity.this.contact.setAlias(result);
                        if (PermissionUtils.hasAllPermissions(CallDetailsActivity.this, PermissionUtils.audioCameraPermissions)) {
                            ChatActions.getInstance().startCall(CallDetailsActivity.this.contact, "video", callMode);
                        } else {
                            // Request code 301 routes the result to the video branch of
                            // onRequestPermissionsResult.
                            ActivityCompatHelper.requestPermissions(CallDetailsActivity.this, PermissionUtils.audioCameraPermissions, 301);
                        }
                    }
                    @Override
                    public void onError(Exception message) {}
                });
            }
        });

        // The day line is formatted relative to the current date, while the hour line below uses
        // the 24-hour HH:mm pattern.
        callDateDay.setText(Clock.formatDateRelative(getApplicationContext(), call.getStartTime()));
        int type = call.getCallStatus();
        // Only statuses 0, 1, 2, 3 and 6 are handled; any other value leaves the type, duration
        // and icon views as the layout set them. A duration is shown only for 2 and 6, while 0 and
        // 1 show a status text instead and 3 clears the field.
        switch (type) {
            case 0:
                callType.setText(getString(R.string.call_type_outgoing));
                callTotalTime.setText(getString(R.string.call_status_rejected));
                callStatusIcon.setImageResource(R.drawable.ic_call_made_green);
                break;
            case 1:
                callType.setText(getString(R.string.call_type_outgoing));
                callTotalTime.setText(getString(R.string.call_status_missing));
                callStatusIcon.setImageResource(R.drawable.ic_call_made_green);
                break;
            case 2:
                callType.setText(getString(R.string.call_type_incoming));
                callTotalTime.setText(formatCallDuration(call));
                callStatusIcon.setImageResource(R.drawable.ic_call_received_green);
                break;
            case 3:
                callType.setText(getString(R.string.call_type_missed));
                callTotalTime.setText("");
                callStatusIcon.setImageResource(R.drawable.ic_call_received_red);
                break;
            case 6:
                callType.setText(getString(R.string.call_type_outgoing));
                callTotalTime.setText(formatCallDuration(call));
                callStatusIcon.setImageResource(R.drawable.ic_call_made_green);
                break;
        }
        callDateHour.setText(Clock.formatDate(call.getStartTime(), "HH:mm"));
    }

    /**
     * Builds HH:MM:SS from end minus start in milliseconds; for example 3,725,000 ms gives 1 hour,
     * 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05". Hours are not wrapped, so a
     * call longer than a day shows more than 24. A null record or time returns a fixed message
     * instead of a time.
     */
    private String formatCallDuration(CallRecord call) {
        if (call == null) {
            return "null call";
        } else if (call.getStartTime() == null || call.getEndTime() == null) {
            return "null start time or end time";
        }
        long duration = call.getEndTime() - call.getStartTime();
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        // The default locale decides how the digits are rendered.
        String formattedhour = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        return formattedhour;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both branches reuse the contact and callMode stored by setupCallDetails. On denial, the
        // explanation dialog appears only while some requested permission is still missing.
        if ((requestCode == 300)) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(contact, "audio", callMode);
            } else if (PermissionUtils.anyPermissionMissing(this, permissions)) PermissionUtils.showPermissionDialogSimple(this,
                    getResources().getString(R.string.permission_call_audio),
                    R.drawable.ic_mic_on, false);

        } else if ((requestCode == 301)) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(contact, "video", callMode);
            } else if (PermissionUtils.anyPermissionMissing(this, permissions)) PermissionUtils.showPermissionDialogSimple(
                    this,
                    getString(R.string.permission_call_video),
                    R.drawable.ic_mic_on, true);
        }
    }


}
