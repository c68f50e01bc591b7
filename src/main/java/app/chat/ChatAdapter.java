/*
 * Shows a chat's messages in a RecyclerView and manages multi-selection of them through a support
 * ActionMode. getItemViewType sorts each message into a system row, a sender row or a recipient
 * row by its type string and by whether its sender equals the logged-in user's email.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder binds the row, applies a
 * one-time search highlight and attaches the click handlers that drive selection. Selection state
 * lives in each message's delivered flag and in three maps keyed by list position, size value and
 * message id. updateActionMenu reads those maps to decide which menu actions stay visible.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.formatted.FormattedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatAdapter extends BaseRecyclerAdapter<Message, RecyclerView.ViewHolder> implements MenuActionModeCallback.ActionModeClosedListener {
    private static final String TAG = ChatAdapter.class.getCanonicalName();

    /**
     * View types for rows written by the logged-in user. The recipient values start at 1000, so
     * the two ranges never overlap.
     */
    private final int senderTextType = 1;
    private final int senderImageType = 2;
    private final int senderVideoType = 3;
    private final int senderFileType = 4;
    private final int senderPdfType = 5;
    private final int senderLocationType = 6;
    private final int senderAudioType = 7;
    private final int senderContactType = 8;
    private final int senderDeletedType = 9;

    /**
     * View types for rows written by anyone else. onCreateViewHolder maps each value to a
     * recipient layout and holder.
     */
    private final int recipientTextType = 1000;
    private final int recipientImageType = 1001;
    private final int recipientVideoType = 1002;
    private final int recipientFileType = 1003;
    private final int recipientPdfType = 1004;
    private final int recipientLocationType = 1005;
    private final int recipientAudioType = 1006;
    private final int recipientContactType = 1007;
    private final int recipientDeletedType = 1008;
    private User account;
    /**
     * Overwritten on every getItemViewType call with the sender of the message being classified,
     * so it holds the last classified sender rather than a per-row value.
     */
    private String senderId;
    private String chatId;
    private CallHandler quoteListener;
    private ActionMode actionMode;
    private MenuActionModeCallback selectionCallback;

    /**
     * Selected list position to message id; its size is the count shown as the ActionMode title.
     */
    private HashMap<Integer, String> selectedMessages;
    /**
     * Number of selected messages per getSize() value. A key is removed when its count reaches
     * zero, so containsKey means at least one such message is selected.
     */
    private HashMap<Integer, Integer> selectedTypeCounts;
    /**
     * Selected message id to its type string; updateActionMenu checks it for
     * "delete_message_from_all" and "text".
     */
    private HashMap<String, String> selectedIdTypes;
    private LoadedListener linkListener;
    private StringListener contactListener;
    /**
     * Search-highlight request set by highlightMessage and used up by the first onBindViewHolder
     * call whose id and position both match.
     */
    private String highlightedId;
    private int highlightedPosition;
    private boolean highlightPending = false;
    private LinkClickListener messageListener;

    @Override
    public long getItemId(int position) {
        if (getItems().get(position).getLocalId() != null)
            return getItems().get(position).getLocalId();
        else {
            return 0;
        }
    }

    /**
     * Builds an adapter without selection support: the selection callback and the selection maps
     * stay null, and onBindViewHolder attaches no click handlers when the callback is null.
     */
    public ChatAdapter(Context context, List<Message> messages) {
        super(context, messages);
        this.account = ChatManager.getInstance().getLoggedUser();
    }

    /**
     * Builds an adapter that supports selection and enables stable ids. It registers itself with
     * the callback so onActionModeClosed runs when the ActionMode ends, and it creates the maps
     * that the selection methods depend on.
     */
    public ChatAdapter(Context context, List<Message> messages, MenuActionModeCallback selectionCallback, String chatId) {
        super(context, messages);
        this.account = ChatManager.getInstance().getLoggedUser();
        setHasStableIds(true);
        this.actionMode = null;
        this.selectionCallback = selectionCallback;
        this.selectionCallback.setActionModeListener(this);
        this.selectedMessages = new HashMap<>();
        this.selectedTypeCounts = new HashMap<>();
        this.selectedIdTypes = new HashMap<>();
        this.chatId = chatId;
    }

    public void setMessageListener(LinkClickListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setContactListener(StringListener contactListener) {
        this.contactListener = contactListener;
    }

    public void setLinkListener(LoadedListener linkListener) {
        this.linkListener = linkListener;
    }

    public void setQuoteListener(CallHandler callHandler) {
        this.quoteListener = callHandler;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItems().get(position);
        String subtype = null;
        if (message.getAttributes() != null && StringUtils.isNotEmpty((String) message.getAttributes().get("subtype")))
            subtype = (String) message.getAttributes().get("subtype");
        senderId = message.getSender();
        if (message.getType().equals("addmember") || message.getType().equals("addmembermessage") || message.getType().equals("deletemember") || message.getType().equals("deletemyself") || message.getType().equals("addadmin") || message.getType().equals("removeadmin") || message.getType().equals("securityinfo") || message.getType().equals("missed_audio_call") || message.getType().equals("missed_video_call") || message.getType().equals("detectSc") || message.getType().equals("group_topic_changed") || message.getType().equals("group_picture_changed") || message.getType().equals("info") || (StringUtils.isNotEmpty(subtype) && subtype.equals("info")) || message.getType().equals("info/support") || (StringUtils.isNotEmpty(subtype) && subtype.equals("info/support"))) {
            return R.id.row_system;
        } else {
            // Messages written by the logged-in user get the sender layouts
            if (senderId.compareTo(account.getEmail()) == 0) {
                switch (message.getType()) {
                    case "text":
                    case "decrypt_error":
                        return senderTextType;
                    case "delete_message_from_all":
                        return senderDeletedType;
                    case "image":
                        return senderImageType;
                    case "video":
                        return senderVideoType;
                    case "doc":
                    case "docx":
                    case "xls":
                    case "xlsx":
                    case "xlt":
                    case "xla":
                    case "ppt":
                    case "pptx":
                    case "txt":
                    case "rtf":
                        return senderFileType;
                    case "audio":
                        return senderAudioType;
                    case "location":
                        return senderLocationType;
                    case "pdf":
                        return senderPdfType;
                    case "contact":
                        return senderContactType;
                    default:
                        return senderTextType;
                }
            } else {
                switch (message.getType()) {
                    case "text":
                    case "decrypt_error":
                        return recipientTextType;
                    case "image":
                        return recipientImageType;
                    case "video":
                        return recipientVideoType;
                    case "doc":
                    case "docx":
                    case "xls":
                    case "xlsx":
                    case "xlt":
                    case "xla":
                    case "ppt":
                    case "pptx":
                    case "txt":
                    case "rtf":
                        return recipientFileType;
                    case "audio":
                        return recipientAudioType;
                    case "location":
                        return recipientLocationType;
                    case "pdf":
                        return recipientPdfType;
                    case "contact":
                        return recipientContactType;
                    case "delete_message_from_all":
                        return recipientDeletedType;
                    default:
                        return recipientTextType;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (viewType == senderDeletedType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_text, parent, false), this, chatId, "delete_message_from_all");
        if (viewType == senderTextType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_text, parent, false), this, chatId, "text");
        if (viewType == senderImageType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_image, parent, false), this, chatId, "image");
        if (viewType == senderVideoType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_video, parent, false), this, chatId, "video");
        if (viewType == senderFileType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_file, parent, false), this, chatId, "file");
        if (viewType == senderPdfType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_pdf, parent, false), this, chatId, "pdf");
        if (viewType == senderLocationType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_location, parent, false), this, chatId, "location");
        if (viewType == senderAudioType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_audio, parent, false), this, chatId, "audio");
        if (viewType == senderContactType)
            return new MessageViewHolder(inflater.inflate(R.layout.row_sender_contact, parent, false), this, chatId, "contact");

        if (viewType == recipientDeletedType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_text, parent, false), this, chatId, "delete_message_from_all");
        if (viewType == recipientTextType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_text, parent, false), this, chatId, "text");
        if (viewType == recipientImageType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_image, parent, false), this, chatId, "image");
        if (viewType == recipientVideoType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_video, parent, false), this, chatId, "video");
        if (viewType == recipientFileType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_file, parent, false), this, chatId, "file");
        if (viewType == recipientPdfType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_pdf, parent, false), this, chatId, "pdf");
        if (viewType == recipientLocationType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_location, parent, false), this, chatId, "location");
        if (viewType == recipientAudioType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_audio, parent, false), this, chatId, "audio");
        if (viewType == recipientContactType)
            return new RecipientMessageViewHolder(inflater.inflate(R.layout.row_recipient_contact, parent, false), this, chatId, "contact");

        if (viewType == R.id.row_system) {
            SystemMessageHolder holder = new SystemMessageHolder(inflater.inflate(R.layout.row_system, parent, false));
            // The tag marks system rows so that other code reading the view's tag can treat them
            // differently from message rows.
            holder.itemView.setTag("no_swipe_animation");
            return holder;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Message message = getItems().get(position);
        Log.i(TAG, "onBindViewHolder: " + message.getSender());

        // All three conditions must match, so a request whose position was -1 or has since shifted
        // is never applied. Clearing the pending flag and id here makes the highlight happen once.
        if (message.getId().equals(highlightedId) && highlightPending && highlightedPosition == position) {
            highlightPending = false;
            highlightedId = "";
            Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.background_selected_blue);
            holder.itemView.setBackground(dr);

            // The blue background is removed 1200 ms later on the main-thread Handler, which makes
            // the highlight a brief flash.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.itemView.setBackground(null);
                }
            }, 1200);
            FormattedTextView searchMessage = holder.itemView.findViewById(R.id.message);
            if (searchMessage != null) {
                // The search text comes from getMimeType for text messages and from getUrl for
                // documents, and the query comes from getText. Pattern.quote makes the query match
                // literally, and CASE_INSENSITIVE ignores case. For example, content "Hello hello"
                // with query "hello" gets yellow-on-black spans over 0–5 and 6–11.
                if (message.isEncrypted()) {
                    String content = null;
                    if (message.getType().equals("text"))
                        content = message.getMimeType();
                    else if (message.isDocument())
                        content = message.getUrl();
                    if (StringUtils.isNotEmpty(content)) {
                        // Mark every occurrence of the search query in the message text
                        SpannableStringBuilder builder = new SpannableStringBuilder(content);
                        String searchQuery = message.getText();
                        Pattern pste = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
                        Matcher match = pste.matcher(content);
                        while (match.find()) {
                            builder.setSpan(new BackgroundColorSpan(Color.YELLOW), match.start(), match.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(Color.BLACK), match.start(), match.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        searchMessage.setText(builder);
                    }
                }
            }
        }

        // The first row has no previous message, so the holders receive null at position 0.
        Message previous = null;
        if (position > 0) {
            previous = getItem(position - 1);
        }

        final boolean sentMessage = (holder instanceof MessageViewHolder);
        boolean recipientMessage = (holder instanceof RecipientMessageViewHolder);
        boolean systemMessage = (holder instanceof SystemMessageHolder);

        // Sent rows receive the link listener, and recipient rows receive the quote listener
        // instead.
        if (sentMessage) {
            ((MessageViewHolder) holder).bind(previous, message, position, messageListener, contactListener, linkListener);
        } else if (recipientMessage) {
            ((RecipientMessageViewHolder) holder).bind(previous, message, position, messageListener, contactListener, quoteListener);
        } else if (systemMessage) {
            ((SystemMessageHolder) holder).bind(message);
        }


        setSelectedOverlay(message.isDelivered(), holder);

        // A long click starts selection and a short click toggles it once selection is active.
        // System rows never become selectable.
        if (selectionCallback != null && (sentMessage || recipientMessage)) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatAdapter.this.selectMessage(message, holder);
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ChatAdapter.this.toggleSelection(message, holder);
                }
            });

            // Every direct child of message_group also gets the long-click handler, so a long
            // press on an inner view starts selection the same way as a long press on the row.
            // This lookup expects every sender and recipient layout to contain a ConstraintLayout
            // with that id.
            ConstraintLayout layout = (ConstraintLayout) holder.itemView.findViewById(R.id.message_group);
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                layout.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ChatAdapter.this.selectMessage(message, holder);
                        return true;
                    }
                });
            }
        }
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Only starts selection when no ActionMode is active; later taps go through toggleSelection.
     * The context must be an AppCompatActivity for startSupportActionMode. The started mode is
     * stored before updateSelection runs, so the title is set for the first selected message.
     */
    public void selectMessage(Message message, RecyclerView.ViewHolder holder) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(selectionCallback);
            message.setDelivered(!message.isDelivered());
            setSelectedOverlay(message.isDelivered(), holder);
            updateSelection(indexOfMessage(message.getId()), message.getId(), message.getSize(), message.getType());
        }
    }

    /**
     * Does nothing while no ActionMode is active, so ordinary taps outside selection mode are
     * ignored here. The delivered flag is flipped first so the overlay and the maps change
     * together.
     */
    public void toggleSelection(Message message, RecyclerView.ViewHolder holder) {
        if (actionMode != null) {
            message.setDelivered(!message.isDelivered());
            setSelectedOverlay(message.isDelivered(), holder);
            updateSelection(indexOfMessage(message.getId()), message.getId(), message.getSize(), message.getType());
        }
    }

    /**
     * Selections are keyed by the message's position in the list, and the same position toggles
     * itself. The int "type" is the value of getSize(), and idType is the message type string.
     * When the last item is deselected, the ActionMode ends and all state is reset.
     */
    private void updateSelection(int position, String id, int type, String idType) {
        // Selecting position 3 stores {3: id}, updates the counts and sets the title to "1".
        // Tapping it again removes it, and with zero left the mode finishes and everything resets.
        if (!selectedMessages.containsKey(position)) {
            selectedMessages.put(position, id);
            registerSelection(type, idType, id);
        } else {
            selectedMessages.remove(position);
            unregisterSelection(type, idType, id);

            if (getSelectedCount() == 0) {
                actionMode.finish();
                clearSelection();
            }
        }

        // clearSelection sets actionMode to null, so the title is skipped after the last message
        // is deselected.
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(getSelectedCount()));
        }
    }

    /**
     * Runs after selectedMessages already holds the new entry, so updateActionMenu sees the new
     * selection size.
     */
    private void registerSelection(int type, String idType, String id) {
        if (selectedTypeCounts.containsKey(type)) {
            selectedTypeCounts.put(type, selectedTypeCounts.get(type) + 1);
        } else {
            selectedTypeCounts.put(type, 1);
        }

        selectedIdTypes.put(id, idType);
        updateActionMenu();
    }

    private void unregisterSelection(int type, String idType, String id) {
        // A count is decremented only while it is above zero, and the key is dropped at zero so
        // that updateActionMenu's containsKey checks stay accurate.
        if (selectedTypeCounts.containsKey(type)) {
            if (selectedTypeCounts.get(type) > 0) {
                selectedTypeCounts.put(type, selectedTypeCounts.get(type) - 1);
                if (selectedTypeCounts.get(type) == 0) {
                    selectedTypeCounts.remove(type);
                }
            }
        }
        selectedIdTypes.remove(id);
        updateActionMenu();
    }

    /**
     * Drops one message from the current selection by its present list index. When nothing is left
     * selected, the mode ends and state resets; otherwise the title shows the new count. It does
     * nothing when no ActionMode is active or nothing is selected.
     */
    public void removeSelected(Message message) {
        if (actionMode != null) {
            if (selectedIdTypes != null && selectedIdTypes.size() > 0) {
                if (selectedIdTypes.containsKey(message.getId())) {
                    selectedMessages.remove(indexOfMessage(message.getId()));
                    unregisterSelection(message.getSize(), message.getType(), message.getId());
                    message.setDelivered(false);
                }

                if (getSelectedCount() == 0) {
                    actionMode.finish();
                    clearSelection();
                } else {
                    actionMode.setTitle(String.valueOf(getSelectedCount()));
                }
            }
        }
    }

    private void updateActionMenu() {
        // Every item is shown first and then hidden by the rules below, so the menu always
        // reflects the current selection and not a previous one.
        selectionCallback.showAllItems();

        // If any selected message was deleted for all, the reply, info, edit, forward, share,
        // star, unstar and copy actions are all hidden and no other rule runs.
        if (selectedIdTypes.containsValue("delete_message_from_all")){
            selectionCallback.hideItem(R.id.action_reply);
            selectionCallback.hideItem(R.id.action_info);
            selectionCallback.hideItem(R.id.action_edit);
            selectionCallback.hideItem(R.id.action_forward);
            selectionCallback.hideItem(R.id.action_share);
            selectionCallback.hideItem(R.id.action_star);
            selectionCallback.hideItem(R.id.action_unstar);
            selectionCallback.hideItem(R.id.action_copy);
            return;
        }

        // Reply and share need exactly one selected message. Info also needs a selected message
        // whose size value is 1. Edit also needs a selected "text" message.
        if (selectedMessages.size() != 1) {
            selectionCallback.hideItem(R.id.action_reply);
            selectionCallback.hideItem(R.id.action_share);
        }

        if (selectedMessages.size() != 1 || !selectedTypeCounts.containsKey(1))
            selectionCallback.hideItem(R.id.action_info);

        if (selectedMessages.size() != 1 || !selectedIdTypes.containsValue("text"))
            selectionCallback.hideItem(R.id.action_edit);

        // Forward is hidden if any selected media, document or audio message has a retry count
        // other than 1.
        for (int index : selectedMessages.keySet()) {
            Message message = getItems().get(index);
            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("video") || message.getType().equalsIgnoreCase("doc")
                    || message.getType().equalsIgnoreCase("docx") || message.getType().equalsIgnoreCase("xls") || message.getType().equalsIgnoreCase("xlsx")
                    || message.getType().equalsIgnoreCase("xla") || message.getType().equalsIgnoreCase("xlt") || message.getType().equalsIgnoreCase("ppt")
                    || message.getType().equalsIgnoreCase("pptx") || message.getType().equalsIgnoreCase("txt") || message.getType().equalsIgnoreCase("pdf")
                    || message.getType().equalsIgnoreCase("audio")) {
                if (message.getRetryCount() != 1) {
                    selectionCallback.hideItem(R.id.action_forward);
                }
            }
        }

        // Copy is hidden as soon as any selected message is media, a file, audio or a location, so
        // it stays visible only for selections without such types.
        for (int index : selectedMessages.keySet()) {
            Message message = getItems().get(index);
            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("video")
                    || message.getType().equalsIgnoreCase("doc") || message.getType().equalsIgnoreCase("docx")
                    || message.getType().equalsIgnoreCase("xls") || message.getType().equalsIgnoreCase("xlsx")
                    || message.getType().equalsIgnoreCase("xla") || message.getType().equalsIgnoreCase("xlt")
                    || message.getType().equalsIgnoreCase("ppt") || message.getType().equalsIgnoreCase("pptx")
                    || message.getType().equalsIgnoreCase("txt") || message.getType().equalsIgnoreCase("rtf")
                    || message.getType().equalsIgnoreCase("pdf") || message.getType().equalsIgnoreCase("file")
                    || message.getType().equalsIgnoreCase("audio")  || message.getType().equalsIgnoreCase("location")) {
                selectionCallback.hideItem(R.id.action_copy);
            }
        }

        // An error code of 0 counts as unstarred. With any such message selected, only star is
        // shown; otherwise only unstar. For example, messages with codes 0 and 1 together show
        // star.
        boolean foundUnstarred = false;
        for (int index : selectedMessages.keySet()) {
            Message message = getItems().get(index);
            if (message.getErrorCode() == 0) {
                foundUnstarred = true;
                break;
            }
        }

        if (foundUnstarred) {
            selectionCallback.hideItem(R.id.action_unstar);
        } else {
            selectionCallback.hideItem(R.id.action_star);
        }
    }

    public void prependMessage(Message message) {

        List<Message> msgs = getItems();
        int location = msgs.indexOf(message);

        if (location >= 0 && location < msgs.size()) {
            msgs.set(location, message);
        } else {
            msgs.add(message);
            location = msgs.size() - 1;
            notifyItemInserted(location);
        }

        notifyItemChanged(location);
        notifyItemRangeChanged(0, 1);
    }

    public void upsertMessage(Message message) {
        // Replaces an existing message or appends a new one, then redraws the whole list.
        List<Message> msgs = getItems();
        int location = msgs.indexOf(message);

        if (location >= 0 && location < msgs.size()) {
            msgs.set(location, message);
            notifyDataSetChanged();
        } else {
            msgs.add(message);
            notifyItemChanged(location);
            notifyDataSetChanged();
        }
    }

    public void updateMessage(Message message) {
        // Same replace-or-append as upsertMessage, followed by one full redraw.
        List<Message> msgs = getItems();
        int location = msgs.indexOf(message);

        if (location >= 0 && location < msgs.size()) {
            msgs.set(location, message);
        } else {
            msgs.add(message);
        }
        notifyDataSetChanged();
    }

    /**
     * The position is captured now, so the list must not shift before the row is bound. An id that
     * is not in the list gives -1, and the highlight is then never applied.
     */
    public void highlightMessage(String id) {
        this.highlightedPosition = indexOfMessage(id);
        this.highlightedId = id;
        this.highlightPending = true;
    }

    public Message findMessage(String id) {
        // Scans the whole list and keeps the last match. If nothing matches, it reads the message
        // from the local database, opened writable with the logged-in user's password.
        List<Message> messages = getItems();
        Message found = null;

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                found = messages.get(i);
            }
        }

        if (found == null) {
            User account = ChatManager.getInstance().getLoggedUser();
            SQLiteDatabase db = ChatDatabase.getInstance(getContext()).getWritableDatabase(account.getPassword());
            found = ChatDatabase.getInstance(getContext()).getMessageByMid(db, id);
        }

        return found;
    }

    /**
     * Returns the first matching position, or -1 when no message has that id.
     */
    public int indexOfMessage(String id) {
        List<Message> messages = getItems();

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void setSelectedOverlay(boolean selected, RecyclerView.ViewHolder holder) {
        // From API 23 the overlay is drawn as a foreground, which leaves the row's background
        // untouched. Older versions replace the background colour, and 0 is transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.rowMessageSelected));
            holder.itemView.setForeground(selected ? colorDrawable : null);
        } else {
            int color = getContext().getResources().getColor(R.color.rowMessageSelected);
            holder.itemView.setBackgroundColor(selected ? color : 0);
        }
    }

    @Override
    public void onActionModeClosed() {
        Log.e("!!!", "deselectAll");
        clearSelection();
    }

    private void clearSelection() {
        // Every message's delivered flag is reset, not just the selected ones, and then a full
        // redraw removes all overlays.
        for (Message msg : getItems()) {
            msg.setDelivered(false);
        }

        actionMode = null;
        selectedMessages.clear();
        selectedTypeCounts.clear();
        selectedIdTypes.clear();

        notifyDataSetChanged();
    }

    private int getSelectedCount() {
        return selectedMessages.size();
    }

    /**
     * Returns a new list, so changing it leaves the selection untouched. The order follows HashMap
     * iteration and does not follow list order.
     */
    public List<String> getSelectedMessageIds() {
        return new ArrayList<String>(selectedMessages.values());
    }
}
