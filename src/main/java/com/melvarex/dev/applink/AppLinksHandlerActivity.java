/*
 * Turns a tapped https link on host applinks.example into an open chat. onCreate first requires a
 * session, then accepts only ACTION_VIEW links whose path, after its leading slash, starts with
 * "message", and reads the phone, groupid, email and text query parameters. One target is used,
 * checked in the order phone, groupid, email. A user or group is found in memory, in the encrypted
 * database, or, for an unknown phone, through a server POST whose callback builds the accounts.
 * The result goes to openAccountChat or openGroupChat, with the text carried on the account's bio
 * or the group's description.
 */
package com.melvarex.dev.applink;

import app.chat.ChatManager;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.Config;
import app.chat.Crypto;
import app.chat.HttpClient;
import app.chat.ResponseCallback;
import app.chat.ServiceLocator;
import app.chat.StringUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.dev.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinksHandlerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_links_handler);

        // Without a session no account or group can be resolved, so the activity shows a toast and
        // closes before the intent is read.
        if(ServiceLocator.getInstance().getSession()==null){
            Toast.makeText(this, "Giriş Yapın", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Get the intent that started this activity
        Intent intent = getIntent();

        // Figure out what to do based on the intent type
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();

            if(data!=null){

                String scheme = data.getScheme();
                if (scheme == null)
                    return;
                // Only "https" is handled; any other scheme falls to the empty default and
                // onCreate ends.
                switch (scheme){
                    case "https":
                        // The host is lowercased before comparing, so APPLINKS.EXAMPLE matches as
                        // well.
                        if(data.getHost().toLowerCase().equals("applinks.example")){
                            String path = data.getPath();
                            if(path!=null){
                                // A path of just "/" has length 1 and is ignored.
                                if(path.length()>1){
                                    String str = path.substring(1);
                                    // "/message" gives "message" and passes; as this is a prefix
                                    // test, "/messages/abc" passes too, while "/chat" stops here.
                                    if(!str.startsWith("message"))
                                        return;

                                    // Uri.getQueryParameter returns decoded values, and null for a
                                    // parameter the link does not carry.
                                    String userPhone = data.getQueryParameter("phone");
                                    String bio = data.getQueryParameter("text");
                                    String groupId= data.getQueryParameter("groupid");
                                    String email= data.getQueryParameter("email");

                                    Log.d("!!!",userPhone+" "+bio);

                                    // At least one target is required; when several are present,
                                    // only the first non-empty one in the order phone, groupid,
                                    // email is acted on.
                                    if(StringUtils.isNotEmpty(userPhone) || StringUtils.isNotEmpty(groupId)|| StringUtils.isNotEmpty(email)){
                                        if(StringUtils.isNotEmpty(bio)){
                                            // The text is capped at 65000 characters: 65000
                                            // passes, 65001 shows a toast and closes before any
                                            // lookup.
                                            if(bio.length()>65000) {
                                                Toast.makeText(this, "Maksimum karakter sınırını aştınız.", Toast.LENGTH_LONG).show();
                                                this.finish();
                                                return;
                                            }
                                        }

                                        if(StringUtils.isNotEmpty(userPhone)){

                                            // Known contacts are matched by phone through the
                                            // message sender; a match opens the chat without any
                                            // network request.
                                            User acc = ChatManager.getInstance().getMessageSender().findByPhone(userPhone);
                                            if(acc!=null){
                                                if(StringUtils.isNotEmpty(bio)){
                                                    acc.setBio(bio);
                                                }
                                                this.openAccountChat(acc);
                                            }else{
                                                // unknown number: look the account up on the server
                                                final HttpClient client = new HttpClient(this.getApplicationContext());
                                                // The POST is sent to the address returned by
                                                // Config's getLabel.
                                                final String url = Config.getInstance().getLabel();

                                                final User myAcc = ChatManager.getInstance().getLoggedUser();

                                                // Handles the server reply, which must be a JSON
                                                // object with a "status" string and a "data" array
                                                // of account records.
                                                final ResponseCallback<String> phonesSyncResponse = new ResponseCallback<String>() {
                                                    @Override
                                                    public void onSuccess(String data) {
                                                        Log.d("!!!", "phonesSyncResponse ONSUCCESS: " + data);
                                                        try {
                                                            JSONObject root = new JSONObject(data);
                                                            String status = root.getString("status");
                                                            // A status other than "200" returns without a toast
                                                            // or finish(), so the activity stays on screen.
                                                            if (status.equals("200")) {
                                                            }else{
                                                                return;
                                                            }
                                                            JSONArray records = root.getJSONArray("data");
                                                            // An empty data array means no account has this
                                                            // phone, so the user is told and the activity
                                                            // closes.
                                                            if(records.length()==0){
                                                                Toast.makeText(AppLinksHandlerActivity.this, "Telefon numarasına ait kişi bulunamadı",Toast.LENGTH_LONG).show();
                                                                AppLinksHandlerActivity.this.finish();
                                                                return;
                                                            }
                                                            // Every record opens its own chat, so a reply with
                                                            // two records schedules two openChat calls.
                                                            for (int i = 0; i < records.length(); i++) {
                                                                JSONObject record = records.getJSONObject(i);

                                                                String eposta = record.getString("eposta");
                                                                Crypto.md5(eposta);
                                                                String phone = record.getString("phone");
                                                                String pbStatus = record.getString("status");
                                                                String screen_name = record.getString("screen_name");
                                                                String photo = record.getString("photo");
                                                                Log.d("!!!", photo);

                                                                // The account is keyed by the record's eposta value,
                                                                // which also becomes its contact name; screen_name
                                                                // becomes the display name.
                                                                User acc = new UserAccount(eposta);
                                                                acc.setContactName(eposta);
                                                                acc.setDisplayName(screen_name);
                                                                // bio is the link's text captured from onCreate, and
                                                                // is null when the link had no text parameter.
                                                                acc.setBio(bio);
                                                                openAccountChat(acc);
                                                            }
                                                        } catch (JSONException err) {
                                                            // A missing key or malformed body lands here; the
                                                            // error is only logged and the activity stays open.
                                                            Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                                                        }catch (Exception err){
                                                            Log.d("!!!", "phones_sync exception  HATASI:  "+err.getMessage());
                                                        }

                                                    }

                                                    @Override
                                                    public void onError(Exception ex) {
                                                        // A failed request is handled like an empty result:
                                                        // toast, then close.
                                                        Log.d("!!!", "phonesSyncResponse ONERROR: " + ex.getStackTrace());
                                                        Toast.makeText(AppLinksHandlerActivity.this, "Telefon numarasına ait kişi bulunamadı.",Toast.LENGTH_LONG).show();
                                                        AppLinksHandlerActivity.this.finish();
                                                    }
                                                };


                                                // The lookup is authenticated with the logged-in
                                                // user's email, client id and token.
                                                HashMap<String, String> param = new HashMap<>();
                                                param.put("task", "phones_detail");

                                                param.put("eposta", myAcc.getEmailAddress());
                                                param.put("clientid",myAcc.getFirstName());
                                                param.put("token",myAcc.getToken());
                                                // Arrays.toString wraps the single number as a list
                                                // string, so phone 5550001 is sent as "[5550001]".
                                                String myphones = Arrays.toString(new String[]{userPhone});
                                                param.put("phones", myphones);

                                                Log.d("!!!", "MYPOST: " + myphones);
                                                // The reply arrives later through
                                                // phonesSyncResponse; onCreate returns right after
                                                // this call.
                                                client.sendPost(phonesSyncResponse, url, param);
                                            }

                                        }else if(StringUtils.isNotEmpty(groupId)){
                                            // The in-memory group list is checked first; only a
                                            // miss opens the SQLCipher database with the logged-in
                                            // user's password and queries it by group id.
                                            ChatGroup g = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
                                            if(g==null){
                                                User acc = ChatManager.getInstance().getLoggedUser();
                                                SQLiteDatabase db = ChatDatabase.getInstance(this.getApplicationContext()).getWritableDatabase(acc.getPassword());
                                                g = ChatDatabase.getInstance(this.getApplicationContext()).getGroupByGid(db, groupId);
                                            }

                                            // A group found in neither place is treated as one the
                                            // user does not belong to, so a toast is shown and the
                                            // activity closes.
                                            if(g==null){
                                                Toast.makeText(this, "Grup üyesi değilsiniz", Toast.LENGTH_LONG).show();
                                                this.finish();
                                                return;
                                            }else{
                                                if(StringUtils.isNotEmpty(bio)){
                                                    g.setDescription(bio);
                                                }
                                            }

                                            // The text is passed again on its own because
                                            // openGroupChat builds a new account from the group's
                                            // id and name rather than passing g on.
                                            this.openGroupChat(g, bio);

                                        }else if(StringUtils.isNotEmpty(email)){
                                            // A malformed address stops here with a toast from a
                                            // string resource, before any contact lookup.
                                            if (! StringUtils.isValidEmail(email)) {
                                                Toast.makeText(this, getString(R.string.konusma_email_kontrpş), Toast.LENGTH_LONG).show();
                                                this.finish();
                                                return;
                                            }
                                            User acc = ChatManager.getInstance().getMessageSender().findByEmail(email);
                                            // An address with no matching contact still opens a
                                            // chat, with a new UserAccount keyed and named by that
                                            // email.
                                            if(acc==null){
                                                acc = new UserAccount(email);
                                                acc.setContactName(email);
                                            }
                                            if(StringUtils.isNotEmpty(bio)){
                                                acc.setBio(bio);
                                            }
                                            this.openAccountChat(acc);

                                        }
                                    }else{
                                        // Reached when phone, groupid and email are all empty.
                                        Toast.makeText(this, "Eksik Parametre", Toast.LENGTH_LONG).show();
                                        this.finish();
                                        return;
                                    }
                                }

                            }
                        }
                        break;
                    default:
                }
            }
        }
    }

    // opens the chat with the account after a one second delay
    private void openAccountChat(final User account){
        // new Handler() binds to the calling thread's Looper; the Runnable keeps the account
        // reference until it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatActions.getInstance().openChat(account);
            }
        },1000);
    }

    // opens the group chat after a one second delay
    private void openGroupChat (final ChatGroup group, final String text){
        // Same one second delay on the main looper; the group's id and name are passed on, with
        // this link's own text (none without text=) for the chat's input field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                User account = new UserAccount(group.getGroupId(), group.getName());
                account.setBio(text);
                ChatActions.getInstance().openGroupChat(account);
            }
        },1000);
    }
}
