/*
 * openLargeFiles signs a user in, stores one received pdf message in the database, opens the
 * storage screen and taps its large-files layer. It returns the activity that tap leads to. One
 * test checks that activity's class and that its description lists buyuk.pdf. The other
 * long-presses the first file, fires action_delete from the selection bar's menu, and confirms the
 * dialog. It then expects the no_file view and no buyuk.pdf.
 */
package com.melvarex.dev.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** The storage screen totals the chats' files; "larger than 5 MB" lists the big one, which can be deleted there. */
@RunWith(RobolectricTestRunner.class)
public class ManageStorageTest {

    @Test
    public void largeFileIsCountedAndListed() {
        Activity list = openLargeFiles();
        String shown = Screen.describe(list);
        System.out.println(shown);
        assertEquals(ManageStorageFileListActivity.class, list.getClass());
        // The file is found by the name set as the message's url.
        assertTrue(shown.contains("buyuk.pdf"));
    }

    /** Long press on the file, "Sil" in the selection bar, "Sil" in the dialog: the list shows no file. */
    @Test
    public void largeFileIsDeletedFromTheList() {
        Activity list = openLargeFiles();
        RecyclerView grid = list.findViewById(R.id.recycler_view);
        // The long press selects the file and brings up the action_mode_bar searched next.
        grid.getChildAt(0).performLongClick();
        Screen.idle();
        ViewGroup bar = list.findViewById(androidx.appcompat.R.id.action_mode_bar);
        // The bar's children are scanned for the ActionMenuView, and delete is fired through its
        // menu rather than by clicking a view.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(R.id.action_delete, 0);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, idling lets the delete finish before the screen is checked.
        Screen.idle();

        // The empty-state view and the description are both checked, so the file must be gone from
        // the list as well as the count.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_file).getVisibility());
        assertFalse(Screen.describe(list).contains("buyuk.pdf"));
    }

    /** A 6 MB PDF received in a chat, the storage screen, and a tap on its "larger than 5 MB" row. */
    private static Activity openLargeFiles() {
        Application app = RuntimeEnvironment.getApplication();
        User me = new UserAccount("ayse.st@example.com");
        me.setPassword("db-key");
        me.setToken("tok");
        ChatManager.start(app, me);
        // The database is opened with the same string given as the user's password, after
        // ChatManager.start.
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        Message m = new Message();
        m.setId("st-big");
        m.setSender("mehmet.st@example.com");
        m.setRecipient("ayse.st@example.com");
        m.setSize(0);
        m.setType("pdf");
        m.setMimeType("");
        m.setTimestamp(System.currentTimeMillis());
        m.setChannelType("direct");
        m.setThumbnail(new byte[16]);
        // The url is the file name that both tests look for in the list's description.
        m.setUrl("buyuk.pdf");
        m.setDuration(6_000_000L);
        m.setRetryCount(1);
        // The message is written straight to the database, with no server involved.
        ChatDatabase.getInstance(app).addMessage(db, m);

        // The storage screen is built only after the message is stored, so its totals can include
        // the file.
        Activity storage = Robolectric.buildActivity(ManageStorageActivity.class).setup().get();
        Screen.idle();
        System.out.println(Screen.describe(storage));
        storage.findViewById(R.id.horizontal_invisible_layer).performClick();
        // The layer click leads to the file list that both tests inspect.
        return Screen.follow(storage);
    }
}
