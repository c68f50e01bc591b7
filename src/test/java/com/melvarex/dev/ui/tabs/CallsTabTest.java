/*
 * LoggedIn.login supplies a signed-in user, and one audio call of about a minute is written
 * straight to the database. The main tab activity is then opened on the calls tab. The test checks
 * that the call id shows as the row's fullname, long-presses the row, fires action_delete from the
 * selection bar and confirms. It then expects an empty call list in ContactHandler and the
 * no-calls layout on screen.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.CallRecord;
import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Screen;
import app.chat.User;

import com.melvarex.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main screen, calls tab: the call history from the database, and deleting a selected call. */
@RunWith(RobolectricTestRunner.class)
public class CallsTabTest {

    @Test
    public void callHistoryIsListedAndASelectedCallIsDeleted() throws Exception {
        User me = LoggedIn.login();
        Context ctx = RuntimeEnvironment.getApplication();
        CallRecord call = new CallRecord();
        // The call id is an email address, and that exact string is expected as the row's
        // #fullname text.
        call.setCallId("mehmet@example.com");
        call.setRoomName("room-1");
        // The start is 60000 ms before the current time and the end is now, so the call lasts
        // about one minute.
        call.setStartTime(System.currentTimeMillis() - 60000);
        call.setEndTime(System.currentTimeMillis());
        call.setCallType("audio");
        call.setCallStatus(2);
        // The database opens with the password of the logged-in user.
        ChatDatabase.getInstance(ctx).addCall(ChatDatabase.getInstance(ctx).getWritableDatabase(me.getPassword()), call);

        // TAB_OPEN_ID 2 makes the activity open on the calls tab.
        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class, new Intent().putExtra("TAB_OPEN_ID", 2)).setup().get();
        Screen.idle();
        // LoggedIn.layout runs on the decor view before each description, both here and after the
        // delete.
        LoggedIn.layout(main.getWindow().getDecorView());
        String shown = Screen.describe(main);
        System.out.println(shown);
        assertTrue(shown.contains("#fullname \"mehmet@example.com\""));

        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The long press on the first row starts the selection whose bar is searched below.
        list.getChildAt(0).performLongClick();
        Screen.idle();
        // The selection's action bar: its "Sil" item.
        ViewGroup bar = main.findViewById(androidx.appcompat.R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(R.id.action_delete, 0);
            }
        }
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Sil"
        Screen.idle();

        // The call is checked gone from ContactHandler first, and then from the screen after
        // another layout.
        assertEquals(0, ChatManager.getInstance().getContactHandler().getCalls().size());
        LoggedIn.layout(main.getWindow().getDecorView());
        assertTrue(Screen.describe(main).contains("#layout_no_calls"));
    }
}
