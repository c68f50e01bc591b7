/*
 * Finishes a three-step profile setup stepper by running a chain of server requests, each started
 * from the previous request's success callback. The chain runs as follows: the profile update,
 * then publishing a fresh ECDH public key, then storing the key pair and the user profile in the
 * encrypted database. Next comes an optional phone-contact sync, then fetching and storing the
 * user's groups, then a rejoin request, and finally the activity closes with RESULT_OK. The fields
 * shared by every step are the session captured when the stepper completes, the HttpClient built
 * in onCreate and the sessionKey read from Config. Error callbacks call stopUpdating so the user
 * can tap through the stepper again.
 */
package com.melvarex.dev.ui.login.activities;

import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatManager;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.Config;
import app.chat.ContactSyncFragment;
import app.chat.ContactsLoader;
import app.chat.Crypto;
import app.chat.DeviceInfo;
import app.chat.HttpClient;
import app.chat.Message;
import app.chat.ContactStore;
import app.chat.GroupManager;
import app.chat.PhotoFileCreator;
import app.chat.Preferences;
import app.chat.ProfilePictureFragment;
import app.chat.ResponseCallback;
import app.chat.ScreenNameFragment;
import app.chat.ServiceLocator;
import app.chat.StringUtils;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ivb.com.materialstepper.progressMobileStepper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stepper host: init supplies the step fragments, and onStepperCompleted starts the network chain.
 */
public class EditProfileEntryActivity extends progressMobileStepper {

    /**
     * Filled by init with the step fragment classes in the order the stepper shows them.
     */
    List<Class> stepClasses = new ArrayList<>();
    /**
     * Stays null until onStepperCompleted; sendDhUpdate and every later step dereference it, so
     * they may run only after completion.
     */
    User currentUser = null;
    /**
     * All requests in the chain are posted through this client together with sessionKey.
     */
    HttpClient requestSender;

    private ContactStore contactStore;

    /**
     * Read once from Config when the activity object is built, and passed as the second argument
     * of every sendPost.
     */
    final String sessionKey = Config.getInstance().getLabel();
    /**
     * Keeps b() from starting the chain twice. It is cleared when the profile update returns
     * a non-200 status or when a request in the chain fails with an error.
     */
    private boolean updating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the stepper can complete, because every step of the chain posts
        // through it.
        this.requestSender = new HttpClient(this);

        Log.d("!!!", "EDIT PROFILE ENTRY ACTIVITY ON_CREATE");

    }


    /**
     * The returned list sets the step order: screen name, then profile picture, then contact sync.
     */
    @Override
    public List<Class> init() {

        //Step classes shown by the stepper, in order
        stepClasses.add(ScreenNameFragment.class);
        stepClasses.add(ProfilePictureFragment.class);
        stepClasses.add(ContactSyncFragment.class);

        return stepClasses;
    }

    @Override
    public void onStepperCompleted() {
        // A second completion while a chain is already running is ignored until stopUpdating
        // clears the flag.
        if (!updating) {
            updating = true;
            // Later steps read this snapshot, while updateProfile fetches the session again on its
            // own.
            currentUser = ServiceLocator.getInstance().getSession();
            initPreferences();
        }
    }

    /**
     * updateProfile reads the stored SERVER_TOKEN through Preferences.
     */
    private void initPreferences() {

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ooops", "noluyo kardesim ne bu tantana...").apply();

        // Starts the request chain; everything after it continues from callbacks.
        updateProfile();

    }


    /**
     * Both strings go to sendDhUpdate: pair[0] in the public-key slot and pair[1] in the
     * private-key slot. Any exception is only logged, so the chain stops here without a request
     * being sent.
     */
    private void generateEcdhKeys() {
        String[] pair = null;
        try {
            pair = Crypto.ecdh.generate();

            // Guards the indexing below, so a pair of any other size never reaches the server.
            if (pair.length != 2) {
                throw new Exception("ECDH pair size must be 2");
            }

            sendDhUpdate(pair[0], pair[1]);

        } catch (Exception e) {
            Log.d("!!!", "ERROR FROM generateECDH keys: " + e.getMessage());
        }
    }

    /**
     * Sends the profil_update2 request built from the current session. A null picture, screen name
     * or status each becomes an empty string before it is used.
     */
    private void updateProfile() {

        User session = ServiceLocator.getInstance().getSession();
        String eposta = session.getEmailAddress();
        String clientID = DeviceInfo.getDeviceId(this);

        // May be null; the log line below prints only whether it is present, not its value.
        String server_token = Preferences.getEncryptedOrPlainPref(this, "SERVER_TOKEN");

        String profile_base_64 = session.getProfilePictureBase64() == null ? "" : session.getProfilePictureBase64();

        String screen_name = session.getScreenName() == null ? "" : session.getScreenName();

        if (session.getPhone() != null) {
            String p = session.getPhone();
        }

        String status = "";
        if (session.getStatus() != null) {
            status = session.getStatus();
        }

        Log.d("!!!", session.toString());
        Log.d("!!!", "clientid: " + clientID);
        Log.d("!!!", "server token: " + (server_token == null ? "null" : "***"));
        Log.d("!!!", "profile_base_64" + profile_base_64);

        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                Log.d("!!!", "PROFILE_UPDATE CALLBACK" + response);

                try {
                    final JSONObject result2 = new JSONObject(response);

                    // The status is compared as a string, so only the exact text "200" moves on to
                    // key generation.
                    if (result2.getString("status").equals("200")) {

                        Log.d("!!!", "GOT RESPONSE FROM PROFILE_UPDATE_CALLBACK: " + result2);
                        // New keys are created only after the server has accepted the profile.
                        generateEcdhKeys();

                    } else {

                        // Runs before the reason is read, so the flag is cleared even when a
                        // missing "reason" field throws JSONException.
                        stopUpdating();

                        String reason = result2.getString("reason");
                        Toast.makeText(EditProfileEntryActivity.this, reason, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException ex) {
                    Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("!!!", "PROFILE_UPDATE CALLBACK ERROR ", error);
                stopUpdating();
            }
        };

        final HashMap<String, String> query = new HashMap();
        query.put("task", "profil_update2");
        query.put("eposta", eposta);
        query.put("clientid", clientID);
        query.put("device", "android");
        query.put("token", server_token);

        //üretilen private/public key ler aşağıdaki profile_update işleminden hemen sonra kaydediliyor.
        if (StringUtils.isNotEmpty(profile_base_64)) {
            query.put("profil_photo", profile_base_64);
        }

        query.put("profil_screen_name", screen_name);
        query.put("profil_status", status);
        Log.d("!!!", "query: " + query.keySet());
        requestSender.sendPost(callback, sessionKey, query);
    }


    /**
     * Only the public key leaves the device, as "mydf". The private key is captured by the
     * callback so it can be stored locally once the server confirms.
     */
    private void sendDhUpdate(final String public_key, final String private_key) {

        ResponseCallback<String> cb = new ResponseCallback<String>() {

            @Override
            public void onSuccess(String result) {

                Log.d("!!!", "DH_UPDATE_QUERY_SUCCESS " + result);

                try {

                    final JSONObject onlineResponse = new JSONObject(result);
                    String status = onlineResponse.getString("status");

                    // A "48" status resends the same request with the same key pair, and each
                    // further "48" answer sends it again.
                    if (status.equals("48")) {
                        Log.d("!!!", "DH_UPDATE_QUERY_STATUS 48");
                        sendDhUpdate(public_key, private_key);
                    } else if (status.equals("200")) {
                        Log.d("!!!", "DH_UPDATE_QUERY_SUCCESS: KEY GÜNCEL");

                        // The encrypted database is opened with the user's password, as in every
                        // other database step here.
                        SQLiteDatabase db = ChatDatabase.getInstance(EditProfileEntryActivity.this).getWritableDatabase(currentUser.getPassword());
                        // Dropping before creating leaves the table holding only the pair inserted
                        // next, replacing any earlier keys.
                        db.execSQL("DROP TABLE IF EXISTS ecdhkeys;");
                        db.execSQL("CREATE TABLE IF NOT EXISTS ecdhkeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "public_key TEXT,"
                                + "private_key TEXT )");
                        ChatDatabase.getInstance(EditProfileEntryActivity.this).addEcdhKeys(db, public_key, private_key);

                        // Profile storage and contact or group work begin only after the keys have
                        // been saved.
                        proceedAfterProfile();


                    }

                } catch (JSONException e) {
                    Log.d("!!!", "DH_UPDATE_QUERY_JSON_PARSE HATASI " + e.getMessage());
                }

            }

            @Override
            public void onError(Exception error) {
                Log.d("!!!", "DH_UPDATE_QUERY_ERROR " + error.getMessage());
                stopUpdating();
            }
        };

        HashMap<String, String> payload = new HashMap();
        payload.put("task", "dh_update");
        payload.put("eposta", currentUser.getEmailAddress());
        payload.put("clientid", DeviceInfo.getDeviceId(this));

        String server_token = Preferences.getEncryptedOrPlainPref(EditProfileEntryActivity.this, "SERVER_TOKEN");
        payload.put("token", server_token);
        payload.put("mydf", public_key);

        requestSender.sendPost(cb, sessionKey, payload);
    }


    /**
     * Saves the profile, then takes one of two paths that both lead to fetchMyGroups. With sync
     * enabled, syncPhones calls it after storing the contacts. Otherwise the contacts table is
     * created empty and groups are fetched at once.
     */
    private void proceedAfterProfile() {

        saveUserProfile();

        if (currentUser.isSyncEnabled()) {
            syncPhones();

        } else {
            SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(currentUser.getPassword());
            // Uses the same schema that syncPhones creates, so later code finds the contacts table
            // on either path.
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,eposta TEXT PRIMARY KEY,eposta_md5 TEXT,screen_name TEXT,status TEXT,contact_name TEXT" + " )"
            );
            fetchMyGroups();
        }

    }

    /**
     * Posts the rejoin request and then closes the activity at once, without waiting for the
     * reply.
     */
    private void rejoinGroups() {
        ResponseCallback<String> callback = new ResponseCallback<String>() {

            @Override
            public void onSuccess(String result) {

                Log.d("!!!", "SET_ONLINE_SUCCESS " + result);
                try {

                    final JSONObject onlineResponse = new JSONObject(result);
                    String status = onlineResponse.getString("status");

                    if (status.equals("200")) {

                    }

                } catch (JSONException e) {
                    Log.d("!!!", "downloadOriginalFile JSON PARSE HATASI" + e.getMessage());
                }

            }

            @Override
            public void onError(Exception error) {

            }
        };

        HashMap<String, String> payload = new HashMap();
        // ChatGroup.enabled picks which task name the server receives, here and in fetchMyGroups.
        if (ChatGroup.enabled) {
            payload.put("task", "rejoin_groups2");
        } else {
            payload.put("task", "rejoin_groups");
        }
        payload.put("eposta", currentUser.getEmailAddress());
        payload.put("clientid", DeviceInfo.getDeviceId(this));
        payload.put("token", Preferences.getEncryptedOrPlainPref(this, "SERVER_TOKEN"));

        requestSender.sendPost(callback, sessionKey, payload);

        // Runs right after the post is queued, so the activity finishes whatever the rejoin
        // request returns.
        finishWithResult();
    }


    /**
     * Requests the user's groups. On a "200" status, each entry in "data" is turned into a group
     * model, handed to the message factory, upserted, and given a local "rejoin" message, and then
     * rejoinGroups follows.
     */
    private void fetchMyGroups() {
        ResponseCallback<String> callback = new ResponseCallback<String>() {

            @Override
            public void onSuccess(String result) {

                Log.d("!!!", "SET_ONLINE_SUCCESS " + result);
                try {

                    final JSONObject onlineResponse = new JSONObject(result);
                    String status = onlineResponse.getString("status");

                    if (status.equals("200")) {
                        final JSONArray data = onlineResponse.getJSONArray("data");

                        SQLiteDatabase db = ChatDatabase.getInstance(EditProfileEntryActivity.this).getWritableDatabase(currentUser.getPassword());

                        // A single empty map is passed to createGroupModel for every group in this
                        // response.
                        Map<String, String> accounts = new HashMap();

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            // A missing "created" gives null, and a missing "created_date" gives
                            // 0.
                            String createdAt = jsonObject.optString("created", null);
                            Long createdDate = jsonObject.optLong("created_date", 0);
                            // getString throws when "groupid" is absent, which ends the loop in
                            // the JSONException handler before rejoinGroups is reached.
                            String groupId = jsonObject.getString("groupid");
                            String groupAdmin = null;
                            String publicKey = jsonObject.optString("public_key", null);

                            String miniPic = null;

                            // A missing topic is numbered by position: with no "topic" field, the
                            // third entry (i = 2) is named "Grup 3".
                            ChatGroup group = GroupManager.createGroupModel(groupId, createdAt, publicKey, miniPic, jsonObject.optString("topic", "Grup " + (i + 1)), "", createdDate, groupAdmin, accounts);

                            ChatManager.getInstance().getMessageFactory().updateGroup(group);
                            ChatDatabase.getInstance(EditProfileEntryActivity.this).upsertGroup(db, group);

                            // The rejoin message is stamped with the group's creation time
                            long timestamp = createdDate;
                            Message message = GroupManager.createGroupMessage(currentUser.getEmail(), "", groupId, String.valueOf(timestamp), null, "rejoin", false);
                            long messageId = ChatDatabase.getInstance(EditProfileEntryActivity.this).addMessage(db, message);

                            Log.d("!!!!!", "data: " + currentUser);

                        }

                        // Sent only after every group in the response has been stored.
                        rejoinGroups();

                    }

                } catch (JSONException e) {
                    Log.d("!!!", "downloadOriginalFile JSON PARSE HATASI" + e.getMessage());
                }

            }

            @Override
            public void onError(Exception error) {
                stopUpdating();
            }
        };

        HashMap<String, String> payload = new HashMap();
        if (ChatGroup.enabled) {
            payload.put("task", "my_groups2");
        } else {
            payload.put("task", "my_groups");
        }
        payload.put("eposta", currentUser.getEmailAddress());
        payload.put("clientid", DeviceInfo.getDeviceId(this));
        payload.put("token", Preferences.getEncryptedOrPlainPref(this, "SERVER_TOKEN"));

        requestSender.sendPost(callback, sessionKey, payload);
    }

    /**
     * Loads the device's phone-to-name map and sends its phone numbers as "phones". Each match the
     * server returns is stored in the contacts table and appended to contactStore's account list,
     * and then group fetching continues.
     */
    private void syncPhones() {

        // Set before the asynchronous contact load so the callback below can append matched
        // accounts to it.
        contactStore = ChatManager.getInstance().getMessageSender();

        ContactsLoader.fetchPhoneNameMap(EditProfileEntryActivity.this, new ContactsLoader.ValueCallback2<Map<String, String>>() {

            @Override
            public void onResult(Map<String, String> phoneNameMap) {

                Log.d("!!!", "FINALLY COMPLETE SIZE: " + phoneNameMap.size());

                ResponseCallback phonesSyncResponse = new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(final String s) {

                        Log.d("!!!", "phonesSyncResponse ONSUCCESS: " + s);

                        try {

                            final JSONObject result2 = new JSONObject(s);

                            // Any status other than "200" stores nothing and does not continue to
                            // the group fetch.
                            if (result2.getString("status").equals("200")) {

                                SQLiteDatabase db = ChatDatabase.getInstance(EditProfileEntryActivity.this).getWritableDatabase(currentUser.getPassword());

                                db.execSQL("CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,eposta TEXT PRIMARY KEY,eposta_md5 TEXT,screen_name TEXT,status TEXT,contact_name TEXT" + " )"
                                );

                                Log.d("!!!", "GOT RESPONSE FROM PROFILE_UPDATE_CALLBACK: " + result2);
                                final JSONArray data = result2.getJSONArray("data");

                                Log.d("!!!", "JSON ARRAY LENGTH: " + data.length());

                                Log.d("!!!", "COKLU INSERT BASLADI");
                                // All matched contacts are committed together. If a missing field
                                // throws partway, endTransaction runs without
                                // setTransactionSuccessful and every row of this response is
                                // rolled back. Accounts already appended to contactStore stay in
                                // its list.
                                db.beginTransaction();
                                try {
                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject jsonObject = data.getJSONObject(i);

                                    String eposta = jsonObject.getString("eposta");

                                    // The MD5 of the address is stored in eposta_md5 next to the
                                    // plain address.
                                    String emailMd5 = Crypto.md5(eposta);
                                    String phone = jsonObject.getString("phone");
                                    String sc_status = jsonObject.getString("status");
                                    String screen_name = jsonObject.getString("screen_name");
                                    String photo = jsonObject.getString("photo");

                                    Log.d("!!!12", "\n-----------------------------------------");
                                    Log.d("!!!12", "eposta: " + eposta);
                                    Log.d("!!!12", "phone: " + phone);
                                    Log.d("!!!12", "-----------------------------------------\n");

                                    // The contact name is looked up by the exact phone string the
                                    // server returned, so it is null when that string is not a key
                                    // of phoneNameMap.
                                    ChatDatabase.getInstance(EditProfileEntryActivity.this.getApplicationContext()).addContact(db, phone, eposta, emailMd5, screen_name, sc_status, phoneNameMap.get(phone));

                                    User account2 = new UserAccount(screen_name,
                                            phone,
                                            eposta,
                                            photo,
                                            sc_status,
                                            null, null, null);

                                    account2.setContactName(phoneNameMap.get(phone));
                                    account2.setDisplayName("");

                                    // Builds the in-memory account list alongside the database
                                    // rows, with a blank display name and the device contact name.
                                    contactStore.getAccounts().add(account2);
                                }
                                db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }

                                Log.d("!!!", "COKLU INSERT BITTI");

                                fetchMyGroups();
                            }

                        } catch (JSONException ex) {
                            Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.d("!!!", "phonesSyncResponse ONERROR: " + error.getStackTrace());
                        stopUpdating();
                    }
                };

                String server_token = Preferences.getEncryptedOrPlainPref(EditProfileEntryActivity.this.getApplicationContext(), "SERVER_TOKEN");

                String clientid = DeviceInfo.getDeviceId(EditProfileEntryActivity.this);

                final HashMap<String, String> post = new HashMap();
                post.put("task", "phones_sync");
                post.put("eposta", currentUser.getEmailAddress());
                post.put("clientid", clientid);
                post.put("token", server_token);
                // The phone numbers, which are the map's keys, are joined into a single field by
                // StringUtils.keysAsString; the contact names are not sent.
                String myPost = StringUtils.keysAsString(phoneNameMap);
                post.put("phones", myPost);

                Log.d("!!!", "MYPOST: " + myPost);

                requestSender.sendPost(phonesSyncResponse, sessionKey, post);
            }
        }, true);
    }

    /** Hides the spinner and clears the flag, so that the user can retry. */
    private void stopUpdating() {
        // Uses the static progress bar held by ContactSyncFragment, so that fragment must already
        // have set it.
        ContactSyncFragment.progressBar.setVisibility(View.GONE);
        updating = false;
    }

    /**
     * Hands RESULT_OK to the caller and closes this activity; this is the chain's only successful
     * end.
     */
    private void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Creates the userprofile table if needed and inserts the session's phone, address, screen
     * name, status, alias (as contact_name) and the stored server token.
     */
    private void saveUserProfile() {

        SQLiteDatabase db = ChatDatabase.getInstance(EditProfileEntryActivity.this).getWritableDatabase(currentUser.getPassword());
        db.execSQL("CREATE TABLE IF NOT EXISTS userprofile (phone TEXT NOT NULL UNIQUE,eposta TEXT UNIQUE,screen_name TEXT,status TEXT,contact_name TEXT,server_token TEXT )");

        ChatDatabase.getInstance(EditProfileEntryActivity.this).insertUserProfile(db, currentUser.getPhone(), currentUser.getEmailAddress(), currentUser.getScreenName(), currentUser.getStatus(), currentUser.getAlias(), Preferences.getEncryptedOrPlainPref(EditProfileEntryActivity.this, "SERVER_TOKEN"));
    }

    /**
     * Deletes picture files and cached photo data whenever the activity is destroyed, including
     * right after finishWithResult.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PhotoFileCreator.deleteFilesInPictures(this);
        PhotoFileCreator.cleanCache2(this);
    }
}
