/*
 * Renders a system notice row. bind clears the text view's drawables, picks a background by
 * message type and then writes the notice text. The text is chosen by getType(), and in most
 * branches getSize() picks among variants while getMimeType() carries the subject, such as a
 * member address, a JSON list of addresses or the raw notice. Addresses are resolved to display
 * names through the chat manager's user lookup, falling back to the raw address, and are passed
 * through escapeHtml before Html.fromHtml parses the markup.
 */
package app.chat;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vanniktech.emoji.EmojiTextView;
import com.melvarex.dev.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A chat item showing system messages such as group membership changes and missed calls.
 */

class SystemMessageHolder extends DocumentMessageHolder {
    /**
     * The single view every notice is written into. Its drawables, color, size, visibility and
     * background are set again on each bind because holders are recycled.
     */
    private final EmojiTextView messageText;

    SystemMessageHolder(final View itemView) {
        super(itemView);
        messageText = (EmojiTextView) itemView.findViewById(R.id.message);
    }

    /**
     * The relative drawables are cleared here and again in bindSystemText. The missed-call
     * branches later set left drawables with the absolute setter.
     */
    void bind(final Message message) {
        messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        setBubbleBackground(message);
        bindSystemText(message);
    }

    /**
     * Encodes HTML special characters, so names and addresses taken from messages show as plain
     * text when the surrounding string goes through Html.fromHtml. A null value stays null.
     */
    private static String escapeHtml(final String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Only security notices get the system-message shape; every other type uses the timestamp
     * shape.
     */
    private void setBubbleBackground(final Message message) {
        final Drawable background;
        if (message.getType().equals("securityinfo")) {
            background = ContextCompat.getDrawable(itemView.getContext(), R.drawable.shape_row_system_message);
        } else {
            background = ContextCompat.getDrawable(itemView.getContext(), R.drawable.shape_row_chat_timestamp);
        }
        messageText.setBackground(background);
    }

    private void bindSystemText(final Message message) {
        // getSystemTextSize is inherited from the superclass and is applied in pixels.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSystemTextSize());
        messageText.setVisibility(View.VISIBLE);
        messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        int color = itemView.getResources().getColor(R.color.rowSystemText);
        messageText.setTextColor(color);
        // addmember: a mime type of rejoin gives a fixed notice, and any other non-empty mime type
        // is the added member. With size 0, the actor resolved from the conversation id is named
        // together with the added member, or alone in a different sentence when the mime type is
        // the logged-in user's email. With any other size, only the actor's name is used. An empty
        // mime type falls back to one of two fixed notices chosen by the static ChatGroup.enabled
        // flag.
        if(message.getType().equals("addmember")) {
            if (!(message.getMimeType() == null || message.getMimeType().equals(""))) {
                if (message.getMimeType().equals("rejoin")) {
                    String eklenmeyide = "Gruba tekrar katıldınız";
                    messageText.setText(Html.fromHtml(eklenmeyide));
                } else {
                    User contact = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
                    String cktname;
                    if (contact == null) {
                        cktname = message.getConversationId();
                    } else {
                        cktname = contact.getDisplayName();
                    }
                    if (message.getSize() == 0) {
                        String eklemeyi;
                        if(message.getMimeType().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                            eklemeyi = escapeHtml(cktname) + " sizi gruba ekledi";
                        }else {
                            eklemeyi = escapeHtml(cktname) + ", " + escapeHtml(message.getMimeType()) + " kişisini gruba ekledi";
                        }
                        messageText.setText(Html.fromHtml(eklemeyi));
                    } else {
                        String eklemeyi = escapeHtml(cktname) + " gruba eklendi";
                        messageText.setText(Html.fromHtml(eklemeyi));
                    }
                }
            } else {
                if (ChatGroup.enabled) {
                    String eklenmeyide = "Gruba tekrar katıldınız.";
                    messageText.setText(Html.fromHtml(eklenmeyide));
                } else {
                    String eklenmeyide = "Hazırlanıyor";
                    messageText.setText(Html.fromHtml(eklenmeyide));

                }
            }
        }else if(message.getType().equals("addmembermessage")) {

            // addmembermessage: size 1 hides the row entirely. Otherwise the mime type must be a
            // JSON array of addresses, each resolved to a display name when known, escaped and
            // joined with ", ". The trailing separator is then cut: [a,b] builds "a, b, " of
            // length 6, and setLength(4) leaves "a, b". An empty array leaves an empty string
            // because of the max with 0.
            if(message.getSize() == 1){
                messageText.setVisibility(View.GONE);
            }else {
                JSONArray array;
                try {
                    array = new JSONArray(message.getMimeType());
                    StringBuilder people = new StringBuilder();
                    for (int i = 0; i < array.length(); i++) {
                        String persons = array.get(i).toString();
                        User member = ChatManager.getInstance().getMessageSender().findUser(persons);
                        if (member != null) {
                            persons = member.getDisplayName();
                        }
                        people.append(escapeHtml(persons));
                        people.append(", ");
                    }
                    people.setLength(Math.max(people.length() - 2, 0));
                    // When the conversation id is the logged-in user's email, a sentence without
                    // an actor name is used. Otherwise the actor's escaped name, resolved from the
                    // conversation id, leads the sentence.
                    if (message.getConversationId().equals(ChatManager.getInstance().getLoggedUser().getEmail())) {
                        String idContactChanged = "Siz " + people.toString() + " kişisini gruba eklediniz";
                        messageText.setText(Html.fromHtml(idContactChanged));
                    } else {
                        User contact = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
                        String person = "";
                        if (contact != null) {
                            person = contact.getDisplayName();
                        } else {
                            person = message.getConversationId();
                        }
                        String idContactChanged = escapeHtml(person) + ", " + people.toString() + " kişisini gruba ekledi";
                        messageText.setText(Html.fromHtml(idContactChanged));
                    }
                } catch (JSONException e) {
                    Log.d("!!!", e.getMessage());
                }
            }
        } else if (message.getType().equals("deletemember")) {
            // deletemember: the mime type is the removed member. Size 1, and any size other than 0
            // or 1, name only that member, each in a different sentence. Size 0 also names the
            // actor from the conversation id, with a separate sentence when the removed member is
            // the logged-in user.
            User contact = ChatManager.getInstance().getMessageSender().findUser(message.getMimeType());
            String cktname;
            if(contact == null){
                cktname = message.getMimeType();
            }else {
                cktname = contact.getDisplayName();
            }

            if(message.getSize() == 1){
                messageText.setText(Html.fromHtml("Siz, "+escapeHtml(cktname)+ " kişisini gruptan çıkarttınız."));
            }else if(message.getSize() == 0){
                String issuer = message.getConversationId();
                String idContactChanged = "";
                User contactc = ChatManager.getInstance().getMessageSender().findUser(issuer);
                String ccktname;
                if(contactc == null){
                    ccktname = message.getConversationId();
                }else {
                    ccktname = contactc.getDisplayName();
                }

                if(message.getMimeType().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                    idContactChanged ="sizi gruptan çıkarttı.";
                    messageText.setText(Html.fromHtml(escapeHtml(ccktname) + ", " + idContactChanged));

                }else {
                    idContactChanged = escapeHtml(cktname) + " kişisini gruptan çıkarttı.";
                    messageText.setText(Html.fromHtml(escapeHtml(ccktname) + ", " + idContactChanged));
                }

            }else {
                messageText.setText(Html.fromHtml(escapeHtml(cktname) + " kişisi gruptan çıkartıldı."));
            }


        } else if (message.getType().equals("deletemyself")) {
            // deletemyself: size 1 uses a fixed notice. Any other size names the member from the
            // mime type, and the size-0 and fallback branches build the same text.
            if(message.getSize() == 1){
                messageText.setText(Html.fromHtml("Ayrıldınız."));
            }else if(message.getSize() == 0){
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                messageText.setText(Html.fromHtml(escapeHtml(cktname) + " ayrıldı."));
            }else {
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                messageText.setText(Html.fromHtml(escapeHtml(cktname) + " ayrıldı."));

            }
        }   else if (message.getType().equals("addadmin")) {
            // addadmin and removeadmin follow one pattern. Size 1 names the target from the mime
            // type, and size 0 names both the actor from the conversation id and the target. Any
            // other size uses the raw mime type, escaped but not resolved to a name.
            if(message.getSize() == 1){
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                messageText.setText(Html.fromHtml("Siz, "+escapeHtml(cktname)+" kişisini yönetici yaptınız."));
            }else if(message.getSize() == 0){
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                String caktname = (ChatManager.getInstance().getMessageSender().findUser(message.getConversationId())==null ? message.getConversationId() : ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()).getDisplayName());
                messageText.setText(Html.fromHtml(escapeHtml(caktname) + ", " +escapeHtml(cktname) +" kişisini yönetici yaptı."));
            }else {
                messageText.setText(Html.fromHtml(escapeHtml(message.getMimeType()) + " yönetici yapıldı."));
            }
        }   else if (message.getType().equals("removeadmin")) {
            if(message.getSize() == 1){
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                messageText.setText(Html.fromHtml("Siz, "+escapeHtml(cktname)+" kişisini yöneticilikten çıkarttınız."));
            }else if(message.getSize() == 0){
                String cktname = (ChatManager.getInstance().getMessageSender().findUser(message.getMimeType())==null ? message.getMimeType() : ChatManager.getInstance().getMessageSender().findUser(message.getMimeType()).getDisplayName());
                String caktname = (ChatManager.getInstance().getMessageSender().findUser(message.getConversationId())==null ? message.getConversationId() : ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()).getDisplayName());
                messageText.setText(Html.fromHtml(escapeHtml(caktname) + ", " +escapeHtml(cktname) +" kişisini yöneticilikten çıkarttı."));
            }else {
                messageText.setText(Html.fromHtml(escapeHtml(message.getMimeType()) + " yöneticilikten çıkartıldı."));
            }
        } else if (message.getType().equals("securityinfo")) {
            // securityinfo: a leading space is added and the lock icon span covers it, so the icon
            // sits before the notice text. The text color set above is then replaced with the
            // security text color.
            final ImageSpan image = new ImageSpan(itemView.getContext(), R.drawable.ic_lock_16_dp);
            SpannableString text = new SpannableString(" " + message.getMimeType());
            text.setSpan(image, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            messageText.setText(text, TextView.BufferType.SPANNABLE);
            color = itemView.getResources().getColor(R.color.rowSystemSecurityText);
            messageText.setTextColor(color);
        }else if (message.getType().equals("missed_audio_call")) {
            // Missed calls put the icon on the left with the absolute setter and append the
            // message time, formatted by Clock.formatDate with the pattern HH:mm. The text is set
            // plain, not through Html.
            int id = R.drawable.ic_call_missed_audio;
            messageText.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
            String missedAudioCall = "Cevapsız sesli arama: "+ Clock.formatDate(message.getTimestamp(), "HH:mm");
            messageText.setText(missedAudioCall);
        } else if (message.getType().equals("missed_video_call")) {
            int id = R.drawable.ic_call_missed_video;
            messageText.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
            String missedVideoCall = "Cevapsız görüntülü arama: "+ Clock.formatDate(message.getTimestamp(), "HH:mm");
            messageText.setText(missedVideoCall);
        } else if (message.getType().equals("detectSc")) {
            // detectSc: the actor comes from the conversation id and is resolved to a display name
            // when known.
            User contact = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
            String cktname;
            if(contact == null){
                cktname = message.getConversationId();
            }else {
                cktname = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()).getDisplayName();
            }

            messageText.setText(Html.fromHtml(escapeHtml(cktname) + " ekran görüntüsü aldı!"));
        }else if(message.getType().equals("group_topic_changed")){
            // Topic changes put the mime type inside quotes. This text is set as plain text
            // without Html.fromHtml, so no escaping is applied.
            if(message.getSize() == 1){
                String idContactChanged = "Grup ismini \""+message.getMimeType()+"\" olarak değiştirdiniz";
                messageText.setText(idContactChanged);
            }else {
                String caktname = (ChatManager.getInstance().getMessageSender().findUser(message.getConversationId())==null ? message.getConversationId() : ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()).getDisplayName());
                String idContactChanged = caktname + " grup ismini \""+ message.getMimeType() +"\" olarak değiştirdi";
                messageText.setText(idContactChanged);
            }
        } else if(message.getType().equals("group_picture_changed")){
                // Picture changes use one fixed sentence for size 1 and otherwise name the actor
                // from the conversation id.
                if (message.getSize() == 1) {
                    String idContactChanged = "Grup resmini değiştirdiniz";
                    messageText.setText(idContactChanged);
                } else {
                    String caktname = (ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()) == null ? message.getConversationId() : ChatManager.getInstance().getMessageSender().findUser(message.getConversationId()).getDisplayName());
                    String idContactChanged = caktname + " grup resmini değiştirdi";
                    messageText.setText(idContactChanged);
                }
        } else{
            // Any other type shows the mime type parsed as HTML as it is, without escaping.
            messageText.setText(Html.fromHtml(message.getMimeType()));
        }
    }
}
