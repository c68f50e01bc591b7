/*
 * Receives the chooser result after a message is shared and reports the share through ChatManager.
 * It reads the chosen component from the intent on API 22 and later, finds the message by
 * recipient email and mid through the conversation handler or else the encrypted database, and
 * derives the party, type and metadata fields. These go into a SharedFileInfo sent by
 * sendSharedFile. When that fails with UnknownHostException, the info is appended to the share log
 * in Preferences.
 */
package com.melvarex.dev.core.receivers;

import app.chat.ConversationMessagesHandler;
import app.chat.ChatManager;
import app.chat.Conversation;
import app.chat.Message;
import app.chat.SharedFileInfo;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.Preferences;
import app.chat.StringUtils;
import app.chat.ChatDatabase;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class ShareSendReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Both stay empty below API 22, where the chosen component extra is not read; only
        // packageName goes into the report.
        String packageName = "", className = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ComponentName obj = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            packageName = obj.getPackageName();
            className = obj.getClassName();

        }

        if(intent!=null){

            final String email = intent.getStringExtra("recipient_email");

            if(StringUtils.isNotEmpty(email)){
                final UserAccount acc = new UserAccount(email);
                // When there is no conversation handler for this email nothing is reported, and
                // the broadcast is dropped.
                final ConversationMessagesHandler conv = ChatManager.getInstance().getConversationHandler(acc);

                if(conv!=null){
                    String messageId = intent.getStringExtra("mid");
                    Message msg = conv.getMessageById(messageId);

                    // Messages missing from the handler are read from the SQLCipher database
                    // opened with the logged-in user's password; a mid found in neither place is
                    // ignored.
                    if(msg==null){
                        User loggedUser = ChatManager.getInstance().getLoggedUser();
                        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
                        msg = ChatDatabase.getInstance(context).getMessageByMid(db,messageId);
                        if(msg==null){
                            return;
                        }
                    }

                    String partyId = null;
                    // A getSize of 1 makes the recipient the party; any other value makes it the
                    // sender.
                    if (msg.getSize() == 1) {
                        partyId = msg.getRecipient();
                    } else {
                        partyId = msg.getSender();
                    }

                    String sender = msg.getSender();

                    String channelType = msg.getChannelType();

                    // For any channel other than "direct", the party becomes the message's
                    // location, replacing the choice above.
                    if(!channelType.equals("direct")){
                        partyId = msg.getLocation();
                    }

                    String type = msg.getType();

                    // Flags are sent as strings: thumbnail is "true" only when a thumbnail URL is
                    // present.
                    String thumbnail = "false";
                    if (StringUtils.isNotEmpty(msg.getThumbnailUrl())){
                        thumbnail = "true";
                    }
                    // mime carries the MIME type's character count, so "image/jpeg" gives "10"; it
                    // is "0" when there is no type.
                    String mime = "0";
                    if(StringUtils.isNotEmpty(msg.getMimeType())){
                        mime = String.valueOf(msg.getMimeType().length());
                    }
                    String duration = String.valueOf(msg.getDuration());

                    String subject = "";
                    if(StringUtils.isNotEmpty(msg.getSubject()))
                        subject = msg.getSubject();

                    final SharedFileInfo info = new SharedFileInfo(sender,partyId,type,thumbnail,mime,duration,subject,packageName);
                    ChatManager.getInstance().sendSharedFile(info, new ChatManager.SharedFileCallback() {
                        @Override
                        public void onSuccess(SharedFileInfo info) {
                        }

                        @Override
                        public void onError(Exception ex) {
                            // Only an unresolvable host is queued: the info is appended to the
                            // share log kept in Preferences, and other errors are dropped.
                            if(ex instanceof UnknownHostException){
                                Log.d("!!!","internet yok: "+ex.getMessage());

                                ArrayList<SharedFileInfo> list = Preferences.getShareLogs(context);
                                list.add(info);
                                Preferences.saveShareLogs(context,list);
                            }
                        }
                    });
                }
            }
        }
    }
}
