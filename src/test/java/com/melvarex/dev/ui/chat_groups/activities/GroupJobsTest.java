/*
 * Robolectric tests that drive the group screens (new group, name sheet, admin panel, member
 * picker and member list) and check the result in the server state reached through
 * Screen.server(), or in the local ChatDatabase settings. Each test first registers users on that
 * server and signs one in through signIn, which writes the saved-login preferences and starts
 * ChatManager. Most tests then build a group through createGroup and open a screen with its id in
 * the BUNDLE_GROUP_ID extra. Screen.idle() is called after every click or post so that queued work
 * and callbacks finish before the assertions read state. signIn is public and static so other test
 * classes can reuse the same login path.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.chat.ChatDatabase;
import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.Config;
import app.chat.Crypto;
import app.chat.GroupCreatedCallback;
import app.chat.GroupSessionStore;
import app.chat.JsonPostTask;
import app.chat.Preferences;
import app.chat.Screen;
import app.chat.ServiceLocator;
import app.chat.User;
import app.chat.UserAccount;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvarex.dev.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Groups: create, joined by push and a member added from its panel, rename,
 * leave and mute, each against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Robolectric's application for the running test; it serves as the Context for preferences,
     * intents and the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private User login() throws Exception {
        // Registers three users, each with the first element of a freshly generated key array as
        // its public key, and then signs in as the first one, who becomes the creator in
        // createGroup.
        Screen.server().state().addUser("ayse@example.com", "tok-a", "Ayşe", "905550000001", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("mehmet@example.com", "tok-m", "Mehmet", "905550000002", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("zeynep@example.com", "tok-z", "Zeynep", "905550000003", Crypto.ecdh.generate()[0]);
        return signIn(app, "ayse@example.com", "tok-a");
    }

    /** The saved login as the app keeps it (Preferences), restored through ServiceLocator at start. */
    public static User signIn(Application app, String email, String token) {
        // These preferences must be written before restoreSession, which rebuilds the session from
        // the saved login; the DB_KEY value is the one later tests pass to getWritableDatabase.
        Preferences.saveStringPref(app, "CLIENT_MAIL", email);
        Preferences.saveStringPref(app, "SERVER_TOKEN", token);
        Preferences.saveStringPref(app, "DB_KEY", "dbkey");
        ServiceLocator.getInstance().setContext(app);
        ServiceLocator.getInstance().restoreSession(Config.getInstance().getLabel());
        User me = ServiceLocator.getInstance().getSession();
        // ChatManager is started with the restored session user, so getInstance() and its
        // factories are only usable after this call.
        ChatManager.start(app, me);
        return me;
    }

    /** A group made through the app's GroupManager, as NewGroupActivity does. */
    private ChatGroup createGroup(String name) {
        // Both other registered users join as plain members, so with the creator the server group
        // should end up with three members.
        Map<String, String> members = new HashMap<>();
        members.put("mehmet@example.com", "member");
        members.put("zeynep@example.com", "member");
        // A one-element array lets the anonymous callback hand the group back, because Java
        // lambdas and inner classes can only capture effectively final locals.
        final ChatGroup[] made = new ChatGroup[1];
        ChatManager.getInstance().getMessageFactory().createGroup(app, name, members, "", new GroupCreatedCallback() {
            @Override
            public void onGroupChanged(ChatGroup group, ChatException status) {
                made[0] = group;
            }
        });
        // Runs the queued work so the callback has fired before the null check; if creation fails,
        // made[0] stays null and the assertion reports it.
        Screen.idle();
        assertNotNull("group created", made[0]);
        return made[0];
    }

    @Test
    public void newGroupIsCreatedWithTheTypedName() throws Exception {
        login();
        // The screen takes its members from the shared GroupSessionStore, so the store is reset
        // first to keep members left over from earlier work out of the request.
        GroupSessionStore.getInstance().reset();
        GroupSessionStore.getInstance().getCurrentGroup().addMember("mehmet@example.com", "member");
        GroupSessionStore.getInstance().getCurrentGroup().addMember("zeynep@example.com", "member");
        NewGroupActivity screen = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.new_group_name)).setText("Proje");
        screen.findViewById(R.id.new_group_create_button).performClick();
        Screen.idle();

        ChatGroup group = null;
        // Scans every known group and keeps the last one named "Proje"; the group stays null if
        // creation never reached the local store.
        for (ChatGroup g : ChatManager.getInstance().getMessageFactory().getGroups()) if ("Proje".equals(g.getName())) group = g;
        assertNotNull(group);
        assertEquals("Proje", Screen.server().state().group(group.getGroupId()).getString("topic"));
        // Three is the two members seeded above plus the signed-in creator.
        assertEquals(3, Screen.server().state().group(group.getGroupId()).getJSONObject("members").length());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void groupIsRenamedFromTheNameSheet() throws Exception {
        login();
        ChatGroup group = createGroup("Eski");
        GroupProfileEditActivity screen = Robolectric.buildActivity(GroupProfileEditActivity.class,
                new Intent(app, GroupProfileEditActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        screen.findViewById(R.id.show_group_name_layout).performClick();
        Screen.idle();
        // The name sheet is looked up by its fragment tag after idle, because the click only
        // schedules the fragment transaction.
        Fragment sheet = screen.getSupportFragmentManager().findFragmentByTag("app.chat.GroupNameSheet");
        ((EditText) sheet.getView().findViewById(R.id.bottom_sheet_screen_name)).setText("Yeni Ad");
        sheet.getView().findViewById(R.id.bottom_sheet_button_save).performClick();
        Screen.idle();

        assertEquals("Yeni Ad", Screen.server().state().group(group.getGroupId()).getString("topic"));
        assertEquals("Yeni Ad", ChatManager.getInstance().getMessageFactory().getGroup(group.getGroupId()).getName());
        // Checks that the panel itself shows the new name as well, not only the server and local
        // store.
        assertTrue(Screen.describe(screen).contains("#show_group_name \"Yeni Ad\""));
    }

    @Test
    public void leavingTheGroupRemovesMeOnTheServer() throws Exception {
        login();
        ChatGroup group = createGroup("Takım");
        GroupAdminPanelActivity screen = Robolectric.buildActivity(GroupAdminPanelActivity.class,
                new Intent(app, GroupAdminPanelActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        Screen.idle();
        System.out.println(Screen.describe(screen));
        // The panel must report three participants before leaving, which confirms the group loaded
        // with all members.
        assertTrue(Screen.describe(screen).contains("\"3 Katılımcı\""));

        screen.findViewById(R.id.row_leave_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        // After leaving, the signed-in user's address must be gone from the group's member map on
        // the server.
        assertFalse(Screen.server().state().group(group.getGroupId()).getJSONObject("members").has("ayse@example.com"));
    }

    @Test
    public void mutingForAWeekStoresTheEndTime() throws Exception {
        User me = login();
        ChatGroup group = createGroup("Sessiz");
        GroupAdminPanelActivity screen = Robolectric.buildActivity(GroupAdminPanelActivity.class,
                new Intent(app, GroupAdminPanelActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        Screen.idle();
        screen.findViewById(R.id.row_mute).performClick();
        Screen.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second list entry, which the assertion below expects to mute for a week, and
        // then confirms.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        // Reads the mute end time from the encrypted local settings for this group, opening the
        // database with the session user's password.
        Long until = ChatDatabase.getInstance(app).getChatSettingsByCid(ChatDatabase.getInstance(app).getWritableDatabase(me.getPassword()), group.getGroupId()).getSilent();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the check allows one minute (60,000 ms) either
        // side to absorb the time taken by the test.
        long week = 7L * 24 * 60 * 60 * 1000;
        assertTrue("muted about a week", until > System.currentTimeMillis() + week - 60000 && until < System.currentTimeMillis() + week + 60000);
    }

    @Test
    public void pickedContactIsAddedToTheGroup() throws Exception {
        login();
        ChatGroup group = createGroup("Ekip");
        // A fourth user is registered only after the group exists, so that user cannot already be
        // a member.
        Screen.server().state().addUser("can@example.com", "tok-c", "Can", "905550000004", Crypto.ecdh.generate()[0]);
        UserAccount can = new UserAccount("can@example.com");
        can.setEmail("can@example.com");
        // Saved as a contact so the picker has a row to offer; the test checks row 0, so this
        // contact is expected to be the only entry.
        ChatManager.getInstance().getMessageSender().saveContact(can);
        AddMemberToChatGroupActivity screen = Robolectric.buildActivity(AddMemberToChatGroupActivity.class,
                new Intent(app, AddMemberToChatGroupActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        android.widget.ListView list = screen.findViewById(R.id.add_member_list);
        list.setItemChecked(0, true);
        screen.findViewById(R.id.add_member_button).performClick();
        Screen.idle();

        assertEquals("member", Screen.server().state().group(group.getGroupId()).getJSONObject("members").getString("can@example.com"));
        assertTrue(screen.isFinishing());
    }

    /** A task as another device posts it: field names and values, in turn. */
    private static void post(String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Reads the arguments as name/value pairs: ("task","x","to","y") becomes {task=x, to=y}.
        // An odd count throws ArrayIndexOutOfBoundsException at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
    }

    /** Mehmet's app sends a message about the group, encrypted for the given key, and its push reaches me. */
    private static void pushFromMehmet(String to, String type, JSONObject body, String[] mehmetKeys, String key) throws Exception {
        // mid is read before body.put adds messagetype; the payload is encrypted with the sender's
        // private key (index 1) for the recipient key that is passed in.
        post("task", "send_message", "eposta", "mehmet.j@example.com", "token", "tok-m", "to", to, "type", type, "mid", body.getString("mid"),
                "data", Crypto.ecdh.encrypt(mehmetKeys[1], key, body.put("messagetype", type).toString()));
        // Delivers the queued push to this app, and idle lets the app finish handling it before
        // the next step.
        FirebaseMessaging.deliverPending(RuntimeEnvironment.getApplication());
        Screen.idle();
    }

    @Test
    public void memberIsAddedFromThePanelOfAGroupJoinedByPush() throws Exception {
        // Index 0 of each pair is used as the public key and index 1 as the private key, matching
        // addUser, addEcdhKeys and decrypt below.
        String[] myKeys = Crypto.ecdh.generate(), mehmetKeys = Crypto.ecdh.generate(), canKeys = Crypto.ecdh.generate(), groupKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser("ayse.j@example.com", "tok-a", "Ayşe", "905550000011", myKeys[0]);
        Screen.server().state().addUser("mehmet.j@example.com", "tok-m", "Mehmet", "905550000012", mehmetKeys[0]);
        Screen.server().state().addUser("zeynep.j@example.com", "tok-z", "Zeynep", "905550000013", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("can.j@example.com", "tok-c", "Can", "905550000014", canKeys[0]);
        signIn(app, "ayse.j@example.com", "tok-a");
        net.sqlcipher.database.SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("dbkey");
        // Makes sure the key table exists before addEcdhKeys inserts into it, so the app can
        // decrypt pushes addressed to the signed-in user; IF NOT EXISTS makes this harmless when
        // the table already exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS ecdhkeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,public_key TEXT,private_key TEXT )");
        ChatDatabase.getInstance(app).addEcdhKeys(db, myKeys[0], myKeys[1]);
        // Registers this device's push token for the signed-in user, so messages sent to that user
        // are queued for deliverPending.
        post("task", "iosupdate", "eposta", "ayse.j@example.com", "token", "tok-a", "fbtoken", FirebaseMessaging.getInstance().getToken().getResult());
        UserAccount can = new UserAccount("can.j@example.com");
        can.setContactName("Can Demir");
        // The contact is stored under a display name, and the picker must later list it by that
        // name.
        ChatManager.getInstance().getMessageSender().saveContact(can);

        // Mehmet creates the group, adds me by push, then makes me admin and tells the group.
        post("task", "create_group2", "eposta", "mehmet.j@example.com", "token", "tok-m", "groupid", "jgroup", "topic", "Proje",
                "to", "[\"ayse.j@example.com\",\"zeynep.j@example.com\"]", "public_key", groupKeys[0]);
        // The addmember push is encrypted for the signed-in user's own public key and carries the
        // group's key pair, which is how this device learns the group and can read messages
        // addressed to it.
        pushFromMehmet("ayse.j@example.com", "addmember", new JSONObject().put("mid", "j-1").put("message", "ayse.j@example.com")
                .put("date", "1765800000000").put("gid", "jgroup").put("gpublic_key", groupKeys[0]).put("gprivate_key", groupKeys[1])
                .put("gtitle", "Proje").put("gcreate_user", "mehmet.j@example.com").put("gcreate_time", "1765800000000"), mehmetKeys, myKeys[0]);
        // The server role changes to admin first, and the addadmin push, addressed to the group id
        // and encrypted with the group's public key, then tells the app.
        post("task", "member_update_role", "eposta", "mehmet.j@example.com", "token", "tok-m", "groupid", "jgroup",
                "to", "ayse.j@example.com", "role", "admin");
        pushFromMehmet("jgroup", "addadmin", new JSONObject().put("mid", "j-2").put("message", "ayse.j@example.com")
                .put("date", "1765800001000"), mehmetKeys, groupKeys[0]);

        GroupAdminPanelActivity panel = Robolectric.buildActivity(GroupAdminPanelActivity.class,
                new Intent(app, GroupAdminPanelActivity.class).putExtra("BUNDLE_GROUP_ID", "jgroup")).setup().get();
        Screen.idle();
        panel.findViewById(R.id.view_add_person).performClick();
        // Screen.follow opens the activity the panel just started, here the member picker.
        AddMemberToChatGroupActivity picker = (AddMemberToChatGroupActivity) Screen.follow(panel);
        android.widget.ListView list = picker.findViewById(R.id.add_member_list);
        int row = 0;
        while (row < list.getCount() && !"Can Demir".equals(list.getItemAtPosition(row))) row++;
        assertTrue("the contact is listed by its name", row < list.getCount());
        list.setItemChecked(row, true);
        picker.findViewById(R.id.add_member_button).performClick();
        Screen.idle();

        assertEquals("member", Screen.server().state().group("jgroup").getJSONObject("members").getString("can.j@example.com"));
        JSONObject added = null;
        // Keeps the last addmember event in the new member's inbox and decrypts it with that
        // member's private key and the event's sender key; if no such event exists, added stays
        // null and the final assertion throws.
        for (JSONObject event : Screen.server().state().inbox("can.j@example.com")) {
            if ("addmember".equals(event.getString("type"))) added = new JSONObject(Crypto.ecdh.decrypt(canKeys[1], event.getString("pub"), event.getString("data")));
        }
        // The new member must receive the same group private key, otherwise that member could not
        // read group messages.
        assertEquals("Can receives the group and its keys", groupKeys[1], added.getString("gprivate_key"));
    }

    @Test
    public void adminMakesAMemberAdminFromTheMemberList() throws Exception {
        login();
        ChatGroup group = createGroup("Yönetim");
        GroupMemberListActivity screen = Robolectric.buildActivity(GroupMemberListActivity.class,
                new Intent(app, GroupMemberListActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.member_recycler_view);
        // Measuring and laying out the RecyclerView makes it bind its rows, without which
        // getChildCount() would be zero and no member row could be clicked.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.member_name);
            // Matches the row whether it shows the member's address or the registered display
            // name.
            if (name.getText().toString().startsWith("mehmet") || name.getText().toString().equals("Mehmet")) list.getChildAt(i).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog entry is expected to grant admin, as the assertion on the server role
        // below checks.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        Screen.idle();

        assertEquals("admin", Screen.server().state().group(group.getGroupId()).getJSONObject("members").getString("mehmet@example.com"));
    }

    @Test
    public void appToneIsStoredAsThisAppsSound() throws Exception {
        User me = login();
        ChatGroup group = createGroup("Ses");
        GroupAdminPanelActivity screen = Robolectric.buildActivity(GroupAdminPanelActivity.class,
                new Intent(app, GroupAdminPanelActivity.class).putExtra("BUNDLE_GROUP_ID", group.getGroupId())).setup().get();
        Screen.idle();
        screen.findViewById(R.id.row_tune).performClick();
        Screen.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        String tone = ChatDatabase.getInstance(app).getChatSettingsByCid(ChatDatabase.getInstance(app).getWritableDatabase(me.getPassword()), group.getGroupId()).getTone();
        assertEquals("android.resource://" + app.getPackageName() + "/raw/new_sound", tone);
    }
}
