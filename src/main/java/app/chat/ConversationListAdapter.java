/*
 * Drives a RecyclerView list of chat conversations: each row shows an avatar, a name, a preview of
 * the last message with per-type icons and Turkish system notices, delivery status, timestamp and
 * unread badge. onBindViewHolder hands each row to bindRow, which calls the static bind helpers in
 * a fixed order on a recycled ConversationViewHolder. A long press starts a support ActionMode
 * through the MenuActionModeCallback; while it is open, taps toggle rows in selectedConversations,
 * and the Conversation muted flag serves as the per-row selected marker that the highlight reads.
 * getFilter swaps the displayed list between the full item list and a name-matched subset, and a
 * swipe delete button confirms in a dialog before calling the conversation manager.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.vanniktech.emoji.EmojiTextView;
import com.melvarex.dev.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends the project base adapter, which owns the full item list returned by getItems(), while
 * this class tracks a separately swappable displayed list so filtering can narrow what is shown.
 */
public class ConversationListAdapter extends BaseRecyclerAdapter<Conversation, RecyclerView.ViewHolder> implements MenuActionModeCallback.ActionModeClosedListener, Filterable {

    private static final String TAG = ConversationListAdapter.class.getName();

    /**
     * Displayed list: starts as the same list handed to the base adapter, and is replaced by
     * publishResults and reloadConversations; getItemCount, getItemId and bindRow all index into
     * it.
     */
    private List<Conversation> conversations;
    /**
     * Last non-empty search result. An empty query resets it to a new empty list, so
     * indexOfConversation then finds nothing.
     */
    private List<Conversation> searchResults;

    private ClickListener clickListener;
    private MenuListener menuListener;
    private HolderListener holderListener;

    /**
     * Menu callback for the selection ActionMode; it is dereferenced in the constructor, so it
     * must be non-null when the adapter is built.
     */
    private MenuActionModeCallback selectionManager;
    /**
     * Non-null only while selection mode is open; bindClickListener uses it to decide between
     * toggling selection and a normal conversation click.
     */
    private ActionMode actionMode;
    /**
     * Conversations chosen in selection mode, in tap order; kept in step with each conversation's
     * muted flag by the click handlers, selectAll and finishActionMode.
     */
    public List<Conversation> selectedConversations;

    public ConversationListAdapter(Context context, List<Conversation> conversations, MenuActionModeCallback _selectionManager) {
        super(context, conversations);
        this.conversations = conversations;
        this.selectionManager = _selectionManager;
        // Registers this adapter so that closing the ActionMode from the toolbar runs
        // onActionModeClosed and clears the selection.
        this.selectionManager.setActionModeListener(this);
        this.selectedConversations = new ArrayList<>();
        this.searchResults = new ArrayList<>();
    }

    public ClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setHolderListener(HolderListener holderListener) {
        this.holderListener = holderListener;
    }

    public List<Conversation> getSelectedConversations() {
        return selectedConversations;
    }

    public List<Conversation> getSearchResults() {
        return searchResults;
    }

    public ConversationViewHolder createConversationViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    /**
     * Fills every view of a recycled row. Each helper sets both the shown and the hidden state of
     * its views, so nothing left over from the previous conversation bound to this holder stays
     * visible.
     */
    public void bindRow(ConversationViewHolder holder, int position) {

        final Conversation conversation = conversations.get(position);

        bindAvatar(holder, conversation);
        bindDisplayName(holder, conversation.getContactFullname(), conversation.getContactId());
        bindSenderName(holder, conversation);
        bindStatusIcon(holder, conversation);
        bindLastMessage(holder, conversation);
        bindTimestamp(holder, conversation.getIsNew(), conversation.getTimestamp());
        // The muted flag is passed as the selected state here, so a row still in the selection
        // keeps its highlight after it scrolls off screen and is rebound.
        updateSelectionHighlight(conversation.isMuted(), holder);
        // Position is captured at bind time and reaches onConversationClick as is; it is the index
        // in the displayed list, which may be a filtered subset.
        bindClickListener(holder, conversation, position);
        bindLongClickListener(holder, conversation, position);
        bindDeleteClickListener(holder, conversation, position);
        bindUnreadCount(holder, conversation.getUnreadCount());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createConversationViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ConversationViewHolder) holder, position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * Row id is the conversation's hashCode, so ids stay stable across rebinds only while that
     * hashCode does not change.
     */
    @Override
    public long getItemId(int position) {
        return conversations.get(position).hashCode();
    }

    /**
     * Picks the avatar source by channel kind. A direct chat resolves the contact through the
     * message sender, and when no user is known it builds a temporary UserAccount from the contact
     * id so a picture URL can still be derived. A group uses its thumbnail, or an empty URL when
     * the group is not found, and pinned groups load through the transformed Glide path.
     */
    static void bindAvatar(final ConversationViewHolder holder, Conversation conversation) {

        // Hidden at the start of every bind because no branch below shows it; a recycled holder
        // would otherwise keep an earlier value.
        holder.groupBadge.setVisibility(View.GONE);

        if (conversation.isDirect()) {
            User user = ChatManager.getInstance().getMessageSender().findUser(conversation.getContactId());
            if (user != null) {
                GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.recipientPicture, user.getPictureUrl(), false);
            } else {
                user = new UserAccount();
                user.setEmail(conversation.getContactId());
                user.setDisplayName(user.getScreenName());
                GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.recipientPicture, user.getPictureUrl(), false);
            }
            holder.recipientPicture.setOnClickListener(view -> ProfilePictureLauncher.openProfilePicture(holder.itemView.getContext(), holder.recipientPicture, conversation.getConversationId()));
        } else if (conversation.isGroup()) {
            ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(conversation.getConversationId());
            String imageUrl = "";
            if (group != null) {
                imageUrl = group.getThumbnailUrl();
            }
            if (conversation.isPinned()) {
                GlideUtils.loadImageRemoteTransformed(holder.itemView.getContext(), holder.recipientPicture, imageUrl, true);
            } else {
                GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.recipientPicture, imageUrl, true);
            }
            holder.recipientPicture.setOnClickListener(view -> ProfilePictureLauncher.openProfilePicture(holder.itemView.getContext(), holder.recipientPicture, conversation.getConversationId()));
        } else {
            // Neither direct nor group: only a toast is shown, so the avatar image and its click
            // listener keep whatever the recycled holder last had.
            Toast.makeText(holder.itemView.getContext(), "channel type is undefined", Toast.LENGTH_SHORT).show();
        }

    }

    static void bindDisplayName(final ConversationViewHolder holder, String fullname, String contactId) {
        String displayName = contactId;
        if (StringUtils.isNotEmpty(fullname)) {
            displayName = fullname;
        }
        holder.recipientName.setText(displayName);
    }

    /**
     * Shows a delivery icon only for messages with priority 1 that have a message type and are not
     * membership, missed-call, delete or security notices. Status 0 maps to the sending drawable,
     * 100 to sent, 250 to receipt, 300 to seen and -100 to the attention drawable.
     */
    static void bindStatusIcon(final ConversationViewHolder holder, Conversation conversation) {
        // Reset first so rows that fail the condition below never show an icon left over from a
        // recycled holder.
        holder.statusIcon.setVisibility(View.GONE);

        if (conversation.getPriority() == 1 && StringUtils.isNotEmpty(conversation.getMessageType()) && !conversation.isMembershipEvent() &&
            !conversation.isMissedCall() && !conversation.isDeleteEvent() && !conversation.isSecurityInfo()) {
            if (conversation.getStatus() == 0L) {
                holder.statusIcon.setImageResource(R.drawable.ic_message_sending_16dp);
            } else if (conversation.getStatus() == 100L) {
                holder.statusIcon.setImageResource(R.drawable.ic_message_sent_16dp);
            } else if (conversation.getStatus() == 250L) {
                holder.statusIcon.setImageResource(R.drawable.ic_message_receipt_16dp);
            } else if (conversation.getStatus() == 300L) {
                holder.statusIcon.setImageResource(R.drawable.ic_message_seen_16dp);
            } else if (conversation.getStatus() == -100L) {
                holder.statusIcon.setImageResource(R.drawable.ic_attention);
            }
            holder.statusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the preview text in one SpannableStringBuilder and sets it once at the end. Text
     * messages show their raw text, attachments show an icon span plus a label resource, and
     * membership, admin, rename, call and deletion events are rendered as fixed Turkish sentences
     * with email ids resolved to display names where findUser knows them.
     */
    static void bindLastMessage(final ConversationViewHolder holder, Conversation conversation) {


        // Gravity and compound drawable are reset on every bind because only the decrypt_error
        // branch adds a drawable, and the holder may be reused for another conversation.
        holder.lastMessage.setGravity(Gravity.CENTER_VERTICAL);
        holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        String lastMessage = "";
        if (StringUtils.isNotEmpty(conversation.getLastMessageText())) {
            lastMessage = conversation.getLastMessageText();
        }
        ImageSpan d;
        String image;
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("");
        // Sender prefix shown before group messages. It stays empty for non-group channel types
        // and for priorities other than 0 and 1.
        String sourceId = "";
        if (StringUtils.isNotEmpty(conversation.getChannelType()) && conversation.getChannelType().equals("group")) {
            if (conversation.getPriority() == 1) {
                sourceId = "Siz: ";
            } else if (conversation.getPriority() == 0) {
                sourceId = ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId())==null ? conversation.getSourceId():ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId()).getDisplayName();
                sourceId = sourceId + ": ";
            }
        }
        if (conversation.getMessageType().equals("text")) {
            // Only text messages check for a non-null source id before adding the prefix; the
            // attachment branches append it unconditionally.
            if (conversation.getSourceId()!=null){
                spannable.append(sourceId);
            }
            spannable.append(lastMessage);
        } else if (conversation.getMessageType().equals("image")) {
            // Each attachment label starts with two spaces: the span below covers index 0 only, so
            // the first space is drawn as the icon and the second leaves a gap before the label
            // text.
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_image);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_photo);
            SpannableString str = new SpannableString(image);
            // Flags 0 on setSpan; the span stays on the first character of this SpannableString
            // and moves with it when the string is appended.
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);

        } else if (conversation.getMessageType().equals("pdf")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_document);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_pdf);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("audio")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_mic);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_audio);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("video")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_video);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_video);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("txt")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_document);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_txt);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("contact")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_contact);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_contact);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("location")) {
            // LocationHelper extracts an address from the message text; when that comes back empty
            // the generic location label is shown instead, again with two leading spaces for the
            // icon span.
            String addr = LocationHelper.extractInfo(conversation.getLastMessageText());
            if (StringUtils.isNotEmpty(addr)) {
                lastMessage = "  " + addr;
            } else {
                lastMessage = "  " + holder.itemView.getContext().getResources().getString(R.string.label_location);
            }
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_location);
            SpannableString str = new SpannableString(lastMessage);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        }
        else if (conversation.getMessageType().equals("doc")
                || conversation.getMessageType().equals("docx")
                || conversation.getMessageType().equals("xls")
                || conversation.getMessageType().equals("xlsx")
                || conversation.getMessageType().equals("xla")
                || conversation.getMessageType().equals("xlt")
                || conversation.getMessageType().equals("ppt")
                || conversation.getMessageType().equals("pptx")
                || conversation.getMessageType().equals("rtf")) {
            // All the listed office and rich-text extensions share the generic document icon and
            // label.
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_label_document);
            image = "  " +holder.itemView.getContext().getResources().getString(R.string.label_document);
            SpannableString str = new SpannableString(image);
            str.setSpan(d, 0, 1, 0);
            spannable.append(sourceId);
            spannable.append(str);
        }
        else if (conversation.getMessageType().equals("addmember")){
            // An empty text and the literal "rejoin" both leave the preview blank for addmember.
            if (lastMessage.equals("")){
                boolean enabled = ChatGroup.enabled;
            } else if (lastMessage.equals("rejoin")){
                // rejoin notices show no text
            } else if (lastMessage.equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                String id = conversation.getSourceId();
                User user = ChatManager.getInstance().getMessageSender().findUser(id);
                if (user!=null){
                    id = user.getDisplayName();
                }
                spannable.append(id).append(" sizi gruba ekledi");
            } else if (StringUtils.isNotEmpty(lastMessage)){
                lastMessage = conversation.getLastMessageText();
                User user = ChatManager.getInstance().getMessageSender().findUser(lastMessage);
                if (user!=null){
                    lastMessage = user.getDisplayName();
                }
                spannable.append(lastMessage).append(" gruba eklendi");
            }
        } else if (conversation.getMessageType().equals("addmembermessage")){
            // The text is a JSON array of member ids. Each id is resolved to a display name when
            // known and joined with ", ", and the last two characters are cut off to drop the
            // final separator: ["a@x","b@x"] with only a@x known gives "A, b@x". An empty array
            // leaves length 0, which Math.max keeps at 0.
            try {
                StringBuilder addmember = new StringBuilder();
                JSONArray jsonArray = new JSONArray(conversation.getLastMessageText());
                for (int i=0; i<jsonArray.length(); i++){
                    Log.d("!!!", jsonArray.get(i).toString());
                    User user = ChatManager.getInstance().getMessageSender().findUser(jsonArray.get(i).toString());
                    String jsonId = user==null ? jsonArray.get(i).toString() : user.getDisplayName();
                    addmember.append(jsonId).append(", ");
                }
                addmember.setLength(Math.max(addmember.length() - 2, 0));
                spannable.append(addmember.toString()).append(" gruba eklendi");
            }catch (JSONException error){
                Log.d("!!!", error.getMessage());
            }
        } else if (conversation.getMessageType().equals("deletemember")){
            Log.d("!!!", conversation+"");
            // A source id containing "@" is treated as another member who did the removal; any
            // other source id produces the own-side sentence with the removed member's name.
            if (conversation.getSourceId().contains("@")){
                String nameAdmin = conversation.getSourceId();
                String nameUser = conversation.getLastMessageText();
                User user = ChatManager.getInstance().getMessageSender().findUser(nameAdmin);
                if (user!=null){
                    nameAdmin = user.getDisplayName();
                }
                // The removed member is compared with the logged-in user's email to choose between
                // the "removed you" and the "removed someone" sentences.
                if (conversation.getLastMessageText().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                    spannable.append(nameAdmin).append(", sizi gruptan çıkarttı.");
                } else {
                    User userM = ChatManager.getInstance().getMessageSender().findUser(nameUser);
                    if (userM !=null){
                        nameUser = userM.getDisplayName();
                    }
                    spannable.append(nameAdmin).append(", ").append(nameUser).append(" kişisini gruptan çıkarttı.");
                }
            } else {
                String memberLastMessage = conversation.getLastMessageText();
                User user= ChatManager.getInstance().getMessageSender().findUser(memberLastMessage);
                if (user!=null){
                    memberLastMessage = user.getDisplayName();
                }
                spannable.append("Siz, ").append(memberLastMessage).append(" kişisini gruptan çıkarttınız.");
            }

        } else if (conversation.getMessageType().equals("deletemyself")){
            // Leaving the group: the logged-in user's own email gets a fixed short sentence, any
            // other id is resolved to a display name and followed by the leave phrase.
            if (conversation.getLastMessageText().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                spannable.append("Ayrıldınız.");
            } else {
                String id = conversation.getLastMessageText();
                User user = ChatManager.getInstance().getMessageSender().findUser(id);
                if (user!=null){
                    id = user.getDisplayName();
                }
                spannable.append(id).append(" gruptan ayrıldı.");
            }
        } else if (conversation.getMessageType().equals("addadmin")){
            // Same "@" test as deletemember: an email-like source id names the admin who acted,
            // otherwise the sentence is in the own-side form.
            if (conversation.getSourceId().contains("@")){
                String nameAdmin = ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId())==null ? conversation.getSourceId() : ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId()).getDisplayName();
                if (conversation.getLastMessageText().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                    spannable.append(nameAdmin).append(", ").append("sizi yöneticisi yaptı.");
                }
                else {
                    String nameUser = ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText())==null ? conversation.getLastMessageText() : ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText()).getDisplayName();
                    spannable.append(nameAdmin).append(", ").append(nameUser).append(" kişisini yönetici yaptı.");
                }
            }
            else {
                String nameUser = ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText())==null ? conversation.getLastMessageText() : ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText()).getDisplayName();
                spannable.append("Siz").append(", ").append(nameUser).append(" kişisini yönetici yaptınız.");
            }
        } else if (conversation.getMessageType().equals("removeadmin")){
            // Mirrors addadmin with the removal phrases; the admin and target names are resolved
            // the same way.
            if (conversation.getSourceId().contains("@")){
                String nameAdmin = ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId())==null ? conversation.getSourceId() : ChatManager.getInstance().getMessageSender().findUser(conversation.getSourceId()).getDisplayName();
                if (conversation.getLastMessageText().equals(ChatManager.getInstance().getLoggedUser().getEmail())){
                    spannable.append(nameAdmin).append(", ").append("sizi yöneticilikten çıkarttı.");
                }
                else {
                    String nameUser = ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText())==null ? conversation.getLastMessageText() : ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText()).getDisplayName();
                    spannable.append(nameAdmin).append(", ").append(nameUser).append(" kişisini yöneticilikten çıkarttı.");
                }
            }
            else {
                String nameUser = ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText())==null ? conversation.getLastMessageText() : ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText()).getDisplayName();
                spannable.append("Siz").append(", ").append(nameUser).append(" kişisini yöneticilikten çıkarttınız.");
            }
        } else if (conversation.getMessageType().equals("delete_message_from_all")){
            spannable.append("Bu mesaj silindi");
        } else if (conversation.getMessageType().equals("delete_message")){
            spannable.append("Bu mesaj silindi");
        } else if (conversation.getMessageType().equals("missed_audio_call")) {
            // Missed calls use the same two-space pattern, with the icon span on the first space,
            // but never add the sender prefix.
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_call_missed_audio);
            SpannableString str = new SpannableString("  Cevapsız sesli arama");
            str.setSpan(d, 0, 1, 0);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("missed_video_call")) {
            d = new ImageSpan(holder.itemView.getContext(), R.drawable.ic_call_missed_video);
            SpannableString str = new SpannableString("  Cevapsız görüntülü arama");
            str.setSpan(d, 0, 1, 0);
            spannable.append(str);
        } else if (conversation.getMessageType().equals("detectSc")){

            // Resolves the message text as a user id; when no user is found the source id is shown
            // instead of the message text.
            User user = ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText());
            lastMessage = user ==null ?conversation.getSourceId() : ChatManager.getInstance().getMessageSender().findUser(conversation.getLastMessageText()).getDisplayName();
            spannable.append(lastMessage).append(" ekran görüntüsü aldı!");
        } else if (conversation.getMessageType().equals("decrypt_error")) {
            // The only branch that adds a compound drawable, which is why the drawable is cleared
            // at the top of this method.
            spannable.append(holder.itemView.getContext().getString(R.string.message_decrypt_error));
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_warning,  0,  0,  0);

        } else if(conversation.getMessageType().equals("group_topic_changed")){
            lastMessage = conversation.getLastMessageText();
            // The new group name is wrapped in double quotes. Priority 1 uses the own-side
            // sentence, priority 0 names the changer, and any other priority leaves the preview
            // empty.
            if (conversation.getPriority() == 1){
                spannable.append("Siz, grup ismini ").append("\"" +lastMessage +"\"").append(" olarak değiştirdiniz");
            } else if (conversation.getPriority() == 0){
                String group = conversation.getSourceId();
                User user = ChatManager.getInstance().getMessageSender().findUser(group);
                group = (user != null) ? ChatManager.getInstance().getMessageSender().findUser(group).getDisplayName() : group;
                spannable.append(group).append(" grup ismini ").append("\"" +lastMessage +"\"").append(" olarak değiştirdi");
            }
        }
        else if (conversation.getMessageType().equals("group_picture_changed")){
            if (conversation.getPriority() == 1){
                spannable.append("Grubun resmini değiştirdiniz");
            } else if (conversation.getPriority() == 0){
                String group = conversation.getSourceId();
                User user = ChatManager.getInstance().getMessageSender().findUser(group);
                group = (user != null) ? ChatManager.getInstance().getMessageSender().findUser(group).getDisplayName() : group;
                spannable.append(group).append(" bu grubun resmini değiştirdi");
            }
        }




        // New conversations get one bold StyleSpan over the whole built text, prefix included; an
        // empty builder gets a zero-length span.
        if (conversation.getIsNew()){
            spannable.setSpan(new StyleSpan(Typeface.BOLD),0, spannable.length(), 0);
            holder.lastMessage.setText(spannable);
        } else {
            holder.lastMessage.setText(spannable);
        }

        // Row indicators come from conversation fields: any non-null silent value shows the mute
        // icon, creator id "1" shows the block icon, and a positive last-read time shows the pin
        // icon. The same last-read test decides pin versus unpin in updatePinMenuItem.
        if (conversation.getSilent()!=null){
            holder.muteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.muteIcon.setVisibility(View.GONE);
        }

        if (conversation.getCreatorId()!=null && conversation.getCreatorId().equals("1")){
            holder.blockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.blockIcon.setVisibility(View.GONE);
        }

        if (conversation.getLastReadTime()!=null && conversation.getLastReadTime()>0){
            holder.pinIcon.setVisibility(View.VISIBLE);
        } else {
            holder.pinIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Group rows only. The logged-in user's own email is replaced by a string resource; any other
     * non-empty sender except "system" is replaced by the sender's full name; "system" and an
     * empty sender are kept as is. A null result hides the label, so a null full name also hides
     * it, while "system" shows as "system: ".
     */
    static void bindSenderName(final ConversationViewHolder holder, Conversation conversation) {
        if (conversation.isGroup()) {
            String senderName = conversation.getSender();
            if (conversation.getSender()!=null && conversation.getSender().equals(ChatManager.getInstance().getLoggedUser().getEmail())) {
                senderName = holder.itemView.getContext().getString(R.string.konusma_listesi_sen);
            } else if (StringUtils.isNotEmpty(conversation.getSender()) && !conversation.getSender().equals("system")) {
                senderName = conversation.getSenderFullname();
            }
            if (senderName != null) {
                holder.senderName.setText(senderName + ": ");
                holder.senderName.setVisibility(View.VISIBLE);
            } else {
                holder.senderName.setVisibility(View.GONE);
            }
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
    }

    /**
     * Unread rows render the formatted date through Html.fromHtml as bold text in a fixed colour;
     * read rows get the plain string.
     */
    static void bindTimestamp(final ConversationViewHolder holder, boolean isUnread, long time) {
        final String timestampString = DateHelper.formatChatDate(holder.itemView.getContext(), time);
        if (isUnread) {
            holder.timestamp.setText(Html.fromHtml("<b><font color='#54778C'>" + timestampString + "</font></b>"));
        } else {
            holder.timestamp.setText(timestampString);
        }
    }

    /**
     * Zero or negative counts hide the badge and clear its text, so a recycled badge never shows
     * an old number.
     */
    static void bindUnreadCount(final ConversationViewHolder holder, int unreadCount) {
        if (unreadCount > 0) {
            holder.unreadCount.setText(String.valueOf(unreadCount));
            holder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCount.setText("");
            holder.unreadCount.setVisibility(View.GONE);
        }
    }

    /**
     * While selection mode is open, a tap flips the muted flag used as the selected marker,
     * repaints this row, then adds or removes the conversation; otherwise the tap goes to the
     * registered click listener, and nothing happens when none is set.
     */
    private void bindClickListener(final ConversationViewHolder holder, final Conversation conversation, final int position) {
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionMode != null) {
                    conversation.setMuted(!conversation.isMuted());
                    updateSelectionHighlight(conversation.isMuted(), holder);
                    toggleSelection(conversation);
                } else if (getClickListener() != null) {
                    getClickListener().onConversationClick(conversation, position);
                }
            }
        });
    }

    /**
     * A long press starts selection mode only when it is not already open, and selects the pressed
     * row. Returning true consumes the press so the click listener does not also fire; with no
     * selection manager it returns false and the press falls through.
     */
    private void bindLongClickListener(final ConversationViewHolder holder, final Conversation conversation, final int position) {
        holder.swipeLayout.getSurfaceView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectionManager != null) {
                    if (actionMode == null) {
                        // The adapter context is cast to AppCompatActivity, so it must be built
                        // with an activity context for this to work.
                        actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(selectionManager);
                        toggleSelection(conversation);
                        conversation.setMuted(!conversation.isMuted());
                        updateSelectionHighlight(conversation.isMuted(), holder);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Shows every menu item, then hides exactly one of the pin actions. If any selected
     * conversation has a null or zero last-read time, unpin is hidden; otherwise pin is hidden.
     * For example, a selection with one pinned and one unpinned row offers only pin. An empty
     * selection falls into the second case.
     */
    private void updatePinMenuItem(Conversation conversation){
        selectionManager.showAllItems();
        boolean hasUnpinned = false;
        for(Conversation conversation1: selectedConversations){
            if (conversation1.getLastReadTime() == null || conversation1.getLastReadTime() == 0L) {
                hasUnpinned = true;
                break;
            }
        }
        if (hasUnpinned){
            selectionManager.hideItem(R.id.action_unpin);
        } else
            selectionManager.hideItem(R.id.action_pin);

    }

    /**
     * Adds the conversation when absent and removes it when present. Removing the last one closes
     * selection mode through finishActionMode, which nulls actionMode, so the title update is
     * skipped in that case. The pin or unpin choice is recomputed on every call.
     */
    private void toggleSelection(Conversation conversation) {
        if (!selectedConversations.contains(conversation)) {
            selectedConversations.add(conversation);
        } else {
            selectedConversations.remove(conversation);
            if (selectedConversations.size() == 0) {
                finishActionMode();
            }
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedConversations.size()));
        }
        updatePinMenuItem(conversation);
    }

    /**
     * Does nothing unless selection mode is open. The muted flag of every selected conversation is
     * cleared before the list is emptied, because the flag is what bindRow reads for the
     * highlight; notifyDataSetChanged then redraws every row unhighlighted.
     */
    public void finishActionMode(){
        if (actionMode != null) {
            actionMode.finish();
            for (Conversation conversation : selectedConversations){
                conversation.setMuted(false);
            }
            actionMode = null;
            selectedConversations.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Selects every item of the full list, not just the displayed one. Because the selection is
     * cleared first, each toggleSelection call adds its conversation, so the title and pin menu
     * end at the full count. A conversation listed twice would be toggled back out by its second
     * occurrence.
     */
    public void selectAll(){
        selectedConversations.clear();
        for (Conversation conversation : getItems()) {
            conversation.setMuted(true);
            toggleSelection(conversation);
        }
        notifyDataSetChanged();
    }

    /**
     * Selected rows show the check icon and the rowSelected colour; deselected rows use INVISIBLE
     * rather than GONE, so the row layout does not shift between the two states.
     */
    private void updateSelectionHighlight(boolean selected, ConversationViewHolder holder) {
        if (selected) {
            //selected row
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.rowSelected));
        } else {
            //deselected row
            holder.selectedIcon.setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * The swipe is closed before the confirmation dialog opens, so the row is back in its normal
     * position whether the user confirms or cancels.
     */
    private void bindDeleteClickListener(final ConversationViewHolder holder, final Conversation conversation, final int position) {
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
                showDeleteDialog(holder.itemView.getContext(), conversation);
            }
        });
    }

    private void showDeleteDialog(Context context, final Conversation conversation) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete_conversation))
                .setMessage(context.getString(R.string.delete_conversation_sure))
                .setPositiveButton(context.getString(R.string.delete_conversation_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteConversation(conversation);
                            }
                        })
                .setNegativeButton(context.getString(R.string.delete_conversation_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Deletion goes through the chat manager's group handler, with the result reported to
     * deleteListener; when no handler is available the request is silently dropped.
     */
    private void deleteConversation(Conversation conversation) {
        ConversationManager groupHandler = ChatManager.getInstance().getGroupHandler();
        if (groupHandler != null) {
            groupHandler.deleteConversation(conversation, deleteListener);
        }
    }

    /**
     * Only the finished callback acts. A null exception shows a success toast; exception messages
     * "1" and "2" each show their own failure toast; any other message shows nothing.
     */
    private TransferListener deleteListener = new TransferListener() {
        @Override
        public void onTransferStarted(Conversation conversation, ChatException exception) {
            //unused
        }

        @Override
        public void onTransferFinished(Conversation conversation, ChatException exception) {
            if (exception == null) {
                Toast.makeText(getContext(), "Konuşma başarıyla silindi", Toast.LENGTH_SHORT).show();
            } else {
                if (exception.getMessage().equals("1")) {
                    Toast.makeText(getContext(), "Konuşma silinemedi", Toast.LENGTH_SHORT).show();
                } else if (exception.getMessage().equals("2")) {
                    Toast.makeText(getContext(), "Gruptan ayrılmadan konuşma silinemez", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onTransferProgress(Conversation conversation, ChatException exception) {
            //unused
        }
    };

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Resets the displayed list to the base adapter's full list, which also drops any active
     * search filter from the screen.
     */
    public void reloadConversations() {
        conversations = getItems();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Filtering runs off the UI thread and reads
        // getItems(), and publishResults then swaps the displayed list on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // An empty query resets searchResults to a new empty list and publishes the full
                // item list.
                if (charString.isEmpty()) {
                    searchResults = new ArrayList<>();
                } else {
                    List<Conversation> filteredList = new CopyOnWriteArrayList<>();
                    for (Conversation row : getItems()) {
                        String str = "";
                        if (row.getContactFullname() !=null){
                            str = row.getContactFullname();
                        } else {
                            str = row.getContactId();
                        }
                        // match on the display name, or the contact id when there is none
                        if (str.toLowerCase().contains(charString.toLowerCase())) {
                            Log.e("!!!", "row: " + str.toLowerCase());
                            filteredList.add(row);
                        }
                    }
                    Log.e("!!!", filteredList.size()+"");
                    Log.e("!!!", String.valueOf(filteredList));
                    // searchResults and the displayed list are the same list object after a
                    // non-empty query; publishResults shows it on the UI thread.
                    searchResults = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = charString.isEmpty() ? getItems() : searchResults;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the filter's result; for a non-empty query this
                // is the same list object as searchResults.
                conversations = (List<Conversation>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the position only within the last search results and returns -1 when no search is
     * active or the id is absent. With a non-empty query this index matches the displayed row
     * position.
     */
    public int indexOfConversation(String conversationId){
        if (searchResults!=null){
            for (int i=0; i<searchResults.size(); i++){
                if (searchResults.get(i).getConversationId().equals(conversationId)){
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onActionModeClosed() {
        finishActionMode();
    }

}
