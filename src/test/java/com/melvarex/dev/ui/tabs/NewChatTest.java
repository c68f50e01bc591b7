/*
 * Follows the new-chat path from the main screen. After sign-in, Ali is added through the message
 * sender and the main screen's fab_tab button is clicked; the next started intent must target
 * ContactListActivity. That intent is used to build the contact list, whose first row is clicked,
 * and the resulting intent must open MessageListActivity with Ali as the serialized recipient.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatManager;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.contacts.activites.ContactListActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Main screen, new chat: the chats tab's button opens the contact list, and a picked contact its chat. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    @Test
    public void newChatButtonOpensContactListWhosePickOpensTheChat() throws Exception {
        LoggedIn.login();
        UserAccount ali = new UserAccount("Ali", "+905551112233", "ali@example.com", "", "Merhaba", null, null, null);
        ali.setContactName("Ali");
        ali.setDisplayName("Ali");
        // Ali is added before the main screen and the contact list are built, so the list can load
        // him.
        ChatManager.getInstance().getMessageSender().addContact(ali);

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        main.findViewById(R.id.fab_tab).performClick();
        // The application shadow's record of started activities also catches a start made from the
        // activity's context.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the chats tab's new-chat button opened nothing", next);
        assertEquals(ContactListActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is passed on, so the contact list starts with whatever extras the
        // main screen gave it.
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, next).setup().get();
        Screen.idle();
        // The RecyclerView creates child rows only after measure and layout; without this step
        // getChildAt(0) would be null.
        LoggedIn.layout(contacts.getWindow().getDecorView());
        RecyclerView list = contacts.findViewById(R.id.contacts_list);
        // The test expects Ali, the only contact it added, in the first row.
        list.getChildAt(0).performClick();
        // This start comes from the contact list, so that activity's own shadow is queried.
        Intent chat = Shadows.shadowOf(contacts).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        // The recipient arrives as a Serializable User under BUNDLE_RECIPIENT and is identified by
        // its email.
        assertEquals("ali@example.com", ((User) chat.getSerializableExtra("BUNDLE_RECIPIENT")).getEmail());
    }
}
