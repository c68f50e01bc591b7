/*
 * Backs a list of starred chat messages with multi-select, an action menu and text filtering. Rows
 * are drawn from displayedMessages, which starts as the constructor's list and is replaced by the
 * filter's result, while the filter itself always searches getItems(). A long press starts an
 * action mode, after which taps toggle rows. Each toggle flips the message's delivered flag as its
 * selected marker, records the row in selectedIds and updates per-size and per-type tallies that
 * updateActionMenu reads to hide menu entries. Closing the action mode through the controller
 * clears all of that state.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StarredMessagesAdapter extends BaseRecyclerAdapter<Message, RecyclerView.ViewHolder> implements MenuActionModeCallback.ActionModeClosedListener, Filterable {

    private static final String LOG_TAG = "X.git";
    /**
     * Non-null only while a selection is running. selectMessage starts it and clearSelection
     * resets it, and toggleMessage checks it to choose between toggling a row and opening the
     * chat.
     */
    private ActionMode actionMode;
    /**
     * Selected rows, keyed by their index in displayedMessages and valued by message id. Its size
     * is the selection count shown as the action mode title.
     */
    private HashMap<Integer, String> selectedIds;
    /**
     * Count of selected messages per getSize() value. updateActionMenu only checks whether the key
     * 1 is present.
     */
    private HashMap<Integer, Integer> selectedPositionCounts;
    /**
     * Count of selected messages per getType() value. Keys whose count reaches zero are removed,
     * so containsKey means at least one such message is selected.
     */
    private HashMap<String, Integer> selectedTypeCounts;
    private MenuActionModeCallback actionMenuController;
    /**
     * The list that rows, item ids and selection keys refer to. publishResults replaces it with
     * each filter result.
     */
    private List<Message> displayedMessages;
    private IndexListener selectionCountListener;
    private LinkClickListener listener;
    /**
     * Starts empty. publishResults empties it for a blank query and points it at the filtered list
     * otherwise, and indexOfInMessages searches it.
     */
    private List<Message> messages;


    /**
     * Registers this adapter as the controller's close listener, so ending the action mode from
     * the menu side clears the selection here. Stable ids are taken from getItemId.
     */
    public StarredMessagesAdapter(Context context, List<Message> messages, MenuActionModeCallback actionMenuController, IndexListener selectionCountListener) {
        super(context, messages);
        this.displayedMessages = messages;
        this.selectionCountListener = selectionCountListener;
        setHasStableIds(true);
        actionMode = null;
        this.actionMenuController = actionMenuController;
        this.actionMenuController.setActionModeListener(this);
        selectedIds = new HashMap<>();
        selectedPositionCounts = new HashMap<>();
        selectedTypeCounts = new HashMap<>();
        this.messages = new ArrayList<>();
    }

    public List<Message> getMessages(){
        return messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Rows whose message has no local id report 0 as their id.
        if(displayedMessages.get(position).getLocalId() != null){
            return displayedMessages.get(position).getLocalId();
        }else {
            return 0L;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (displayedMessages == null) {
            return 0;
        }
        return displayedMessages.size();
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            view = layoutInflater.inflate(R.layout.row_starred_message, parent, false);
            // Every row inflates the same starred-message layout and is wrapped in a
            // RecipientMessageViewHolder2 that also receives this adapter.
            return new RecipientMessageViewHolder2(view, this);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Message message = displayedMessages.get(position);
        Log.i(LOG_TAG, "onBindViewHolder: "+message.getSender());
        // The previous item is read through getItem rather than displayedMessages, and is null for
        // the first row.
        Message previous = position > 0 ? getItem(position - 1) : null;

         if (holder instanceof RecipientMessageViewHolder2) {
            ((RecipientMessageViewHolder2) holder).bindMessage(previous /*prev message*/, message, position, listener);
        }


        // The delivered flag doubles as the selected marker, so rebinding a row restores its
        // highlight after scrolling or notifyDataSetChanged.
        setRowHighlighted(message.isDelivered(), holder);

        // Listeners are set on every bind because the lambdas capture this row's message and
        // holder. A recycled view would otherwise act on the message it showed before.
        if(actionMenuController != null ){
            if(holder instanceof RecipientMessageViewHolder2) {

                holder.itemView.setOnLongClickListener(v -> {
                    selectMessage(message, holder);
                    return true;
                });

                holder.itemView.setOnClickListener(v -> {
                    toggleMessage(message, holder);
                });
                // Each child of the message group gets its own long-click listener, so a long
                // press that lands on one of them also starts selection.
                LinearLayout group = holder.itemView.findViewById(R.id.message_group);
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    group.getChildAt(i).setOnLongClickListener(v -> {
                        selectMessage(message, holder);
                        return true;
                    });
                }

            }
        }

    }

    private void setRowHighlighted(boolean selected, RecyclerView.ViewHolder holder){
        // On API 23 and up the highlight is a color foreground overlay, which leaves the row
        // background intact. Older versions lack View.setForeground, so there the background color
        // switches between the highlight and transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.rowMessageSelected));
            holder.itemView.setForeground(selected ? drawable : null);
        } else {
            int color = getContext().getResources().getColor(R.color.rowMessageSelected);
            holder.itemView.setBackgroundColor(selected ? color : Color.TRANSPARENT);
        }

    }

    @Override
    public void onActionModeClosed() {
        Log.e("!!!", "deselectAll");
        clearSelection();
    }

    /**
     * Unmarks every item in the base list, not only the displayed ones. It then empties all three
     * selection maps and rebinds every row so the highlights disappear.
     */
    private void clearSelection(){
        for (Message message : getItemsOrEmpty()){
            message.setDelivered(false);
        }
        actionMode = null;
        selectedIds.clear();
        selectedPositionCounts.clear();
        selectedTypeCounts.clear();
        notifyDataSetChanged();
    }

    public ActionMode getActionMode(){
        return actionMode;
    }

    /**
     * Acts only when no action mode is running: it starts one from the hosting context, which the
     * cast requires to be an AppCompatActivity, then marks and records the pressed message. Long
     * presses during a running selection do nothing, and taps toggle rows instead.
     */
    public void selectMessage(Message message, RecyclerView.ViewHolder holder) {
        if(actionMode == null) {
            actionMode = ((AppCompatActivity)getContext()).startSupportActionMode( actionMenuController);
            message.setDelivered(!message.isDelivered());
            setRowHighlighted(message.isDelivered(),holder);
            // The row key is the message's index in displayedMessages, found with indexOf, so an
            // equal earlier entry would supply its index.
            toggleSelection(displayedMessages.indexOf(message),message.getId(),message.getSize(),message.getType());
        }
    }

    public void toggleMessage(Message message, RecyclerView.ViewHolder holder) {
        // With a selection running, a tap flips this row. Without one, the tap opens the message's
        // conversation.
        if(actionMode != null) {
            message.setDelivered(!message.isDelivered());
            setRowHighlighted(message.isDelivered(),holder);
            toggleSelection(displayedMessages.indexOf(message),message.getId(),message.getSize(),message.getType());
        }
        else{
            openChat(message);
        }
    }




    /**
     * Direct messages use the conversation id as the target and others use getLocation(). A target
     * containing '@' is treated as a user: a known user is used as is, or else a placeholder
     * account is built from the id. Any other target is looked up as a group, and the method
     * returns silently if none is found. Otherwise a placeholder user is filled from the group's
     * id, topic and display name. Both paths pass the message id along.
     */
    public void openChat(Message message){
        String jid;
        if(message.isDirect()){
            jid = message.getConversationId();
        }else {
            jid = message.getLocation();
        }
        String messageId = message.getId();
        if(jid.contains("@")){
            User contact = ChatManager.getInstance().getMessageSender().findUser(jid);
            if(contact == null){
                contact = new UserAccount();
                contact.setEmailAddress(jid);
                contact.setStatus(jid);
                contact.setProfilePictureBase64("");
            }
            ChatActions.getInstance().openContactChat(contact,messageId);
        }else {
            ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(jid);
            if (group == null) {
                return;
            }
            User contact = new UserAccount();
            contact.setEmail(group.getGroupId());
            contact.setEmailAddress(group.getGroupId());
            contact.setDisplayName(group.getGroupId());
            contact.setAlias(group.getTopic());
            contact.setOccupation(group.getDisplayName());
            ChatActions.getInstance().openGroupChat(contact, messageId);
        }
    }

    /**
     * Adds the row key if it is absent, or removes it if present. Removing the last key finishes
     * the action mode and clears all state. For example, with rows {2,5} selected, toggling 5
     * leaves a count of 1 and the title "1"; toggling 2 then leaves 0, which ends the selection,
     * and the title update is skipped because actionMode is null.
     */
    private void toggleSelection(int position,String messageId, int size, String type) {
        if (!selectedIds.containsKey(position)) {
            selectedIds.put(position, messageId);
            addSelectionCount(size,type);
        } else {
            selectedIds.remove(position);
            removeSelectionCount(size,type);
            if(getSelectedCount() == 0){
                actionMode.finish();
                clearSelection();
            }
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(getSelectedCount()));
        }
    }

    /**
     * Adds one to both maps and refreshes the menu. For example, selecting two text messages of
     * size 0 yields {0:2} and {text:2}.
     */
    private void addSelectionCount(int size,String type){
        if(selectedPositionCounts.containsKey(size)) {
            selectedPositionCounts.put(size,selectedPositionCounts.get(size) + 1);
        }else {
            selectedPositionCounts.put(size,1);
        }
        if(selectedTypeCounts.containsKey(type)) {
            selectedTypeCounts.put(type, selectedTypeCounts.get(type) + 1);
        }else {
            selectedTypeCounts.put(type, 1);
        }
        updateActionMenu();
    }

    /**
     * Decrements both maps and drops keys that reach zero, so the containsKey checks in
     * updateActionMenu stay accurate.
     */
    private void removeSelectionCount(int size,String type){
        if(selectedPositionCounts.containsKey(size)) {
            if(selectedPositionCounts.get(size) > 0){
                selectedPositionCounts.put(size,selectedPositionCounts.get(size) - 1);
                if(selectedPositionCounts.get(size) == 0) {
                    selectedPositionCounts.remove(size);
                }
            }
        }
        if(selectedTypeCounts.get(type) > 0) {
            selectedTypeCounts.put(type, selectedTypeCounts.get(type) - 1);
            if(selectedTypeCounts.get(type) == 0) {
                selectedTypeCounts.remove(type);
            }
        }
        updateActionMenu();
    }

    private int getSelectedCount() {
        return selectedIds.size();
    }

    public List<String> getSelectedIds() {
        return new ArrayList<>(selectedIds.values());
    }

    /**
     * Rebuilds menu visibility from scratch: everything is shown, reply is always hidden, and
     * entries are then hidden by rule. If any selected message has type delete_message_from_all,
     * nearly every action is hidden and the remaining checks are skipped. Otherwise share requires
     * exactly one selection, info requires exactly one selection whose size is 1, and edit
     * requires exactly one text message.
     */
    private void updateActionMenu(){
        actionMenuController.showAllItems();
        actionMenuController.hideItem(R.id.action_reply);
        if(selectedTypeCounts.containsKey("delete_message_from_all")){
            actionMenuController.hideItem(R.id.action_info);
            actionMenuController.hideItem(R.id.action_edit);
            actionMenuController.hideItem(R.id.action_forward);
            actionMenuController.hideItem(R.id.action_share);
            actionMenuController.hideItem(R.id.action_star);
            actionMenuController.hideItem(R.id.action_unstar);
            actionMenuController.hideItem(R.id.action_copy);
            return;
        }
        if(selectedIds.size() != 1){
            actionMenuController.hideItem(R.id.action_share);
        }
        if(!(selectedIds.size() == 1 && selectedPositionCounts.containsKey(1))){
            actionMenuController.hideItem(R.id.action_info);
        }
        if(!(selectedIds.size() == 1 && selectedTypeCounts.containsKey("text"))){
            actionMenuController.hideItem(R.id.action_edit);
        }
        // Forward is hidden as soon as any selected media or document message has a retry count
        // other than 1.
        for (int position : selectedIds.keySet()){
            Message message = displayedMessages.get(position);
            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("video") || message.getType().equalsIgnoreCase("doc")
                    || message.getType().equalsIgnoreCase("docx")|| message.getType().equalsIgnoreCase("xls")
                    || message.getType().equalsIgnoreCase("xlsx")|| message.getType().equalsIgnoreCase("xla")
                    || message.getType().equalsIgnoreCase("xlt")|| message.getType().equalsIgnoreCase("ppt")
                    || message.getType().equalsIgnoreCase("pptx")|| message.getType().equalsIgnoreCase("txt")
                    || message.getType().equalsIgnoreCase("pdf")|| message.getType().equalsIgnoreCase("audio")) {
                if(!(message.getRetryCount() == 1)){
                    actionMenuController.hideItem(R.id.action_forward);
                }
            }
        }
        // Copy is hidden if any selected message has one of these types. This list also includes
        // rtf, file and location, which the forward check does not.
        for (int position : selectedIds.keySet()){
            Message message = displayedMessages.get(position);
            if (message.getType().equalsIgnoreCase("image") || message.getType().equalsIgnoreCase("video") || message.getType().equalsIgnoreCase("doc")
                    || message.getType().equalsIgnoreCase("docx")|| message.getType().equalsIgnoreCase("xls")
                    || message.getType().equalsIgnoreCase("xlsx")|| message.getType().equalsIgnoreCase("xla")
                    || message.getType().equalsIgnoreCase("xlt")|| message.getType().equalsIgnoreCase("ppt")
                    || message.getType().equalsIgnoreCase("pptx")|| message.getType().equalsIgnoreCase("txt")
                    || message.getType().equalsIgnoreCase("rtf")|| message.getType().equalsIgnoreCase("pdf")
                    || message.getType().equalsIgnoreCase("file")|| message.getType().equalsIgnoreCase("audio")
                    || message.getType().equalsIgnoreCase("location")){
                 actionMenuController.hideItem(R.id.action_copy);
            }
        }


        // Any selected message with error code 0 counts as starred and hides unstar. Star is
        // hidden only when no selected message has code 0, so a mixed selection still offers star.
        boolean hasStarredMessage = false;
        for (int position : selectedIds.keySet()){
            Message message = displayedMessages.get(position);
            if(message.getErrorCode() == 0) {
                hasStarredMessage = true;
                break;
            }
        }

        if(hasStarredMessage){
            actionMenuController.hideItem(R.id.action_unstar);
        }else {
            actionMenuController.hideItem(R.id.action_star);
        }

    }

    /**
     * Searches the base item list by id, not the filtered one, and returns null when no id
     * matches.
     */
    public Message findMessageById(String messageId){
        List<Message> items = getItemsOrEmpty();
        for ( int i = 0; i < items.size(); i++){
            if(items.get(i).getId().equals(messageId)) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * The index is a position in getItems(), and the same number is redrawn.
     */
    public void updateMessageAt(int index, Message message) {
        getItems().set(index, message);
        notifyItemChanged(index);
    }

    public int indexOfMessageId(String messageId) {
        List<Message> items = getItemsOrEmpty();
        for ( int i = 0; i < items.size(); i++){
            if(items.get(i).getId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first equal entry from the base list if one exists. The whole list is redrawn
     * either way.
     */
    public void removeMessage(Message message) {
        List<Message> items = getItemsOrEmpty();
        int idx = items.indexOf(message);
        if (idx >= 0 && idx < items.size()) {
            items.remove(idx);
        }
        notifyDataSetChanged();
    }

    /**
     * Reports the base list size to the listener after each single removal. For example, removing
     * 3 messages from 10 reports 9, 8 and then 7.
     */
    public void removeMessages(List<Message> message) {
        for (Message msg : message) {
            getItemsOrEmpty().remove(msg);
            selectionCountListener.onIndexSelected(getItemsOrEmpty().size());
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Accents are stripped from the query and from every field it is compared with,
                // and the contains checks are case-sensitive. An empty query returns the base list
                // itself.
                String term = StringUtils.stripAccents(charSequence.toString());
                List<Message> result;
                if(term.isEmpty()){
                    result = getItems();
                }
                else {
                    CopyOnWriteArrayList<Message> filteredList = new CopyOnWriteArrayList<>();
                    for (Message message : getItems()) {
                        String title;
                        String sender;

                        // Direct messages match on the recipient's display name, or on their email
                        // when the name is empty. Group messages match on the group display name
                        // and on the sender's name. Unknown users are replaced by an account built
                        // from the address.
                        if(message.isDirect()){
                            User contact =  ChatManager.getInstance().getMessageSender().findUser(message.getRecipient());
                            if(contact == null){
                                contact = new UserAccount(message.getRecipient());
                            }
                            title = StringUtils.isNotEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getEmail();
                            sender = "";

                        }else {
                            ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(message.getRecipient());
                            title = (group != null && group.getDisplayName() != null ? group.getDisplayName() : "");
                            User contact = ChatManager.getInstance().getMessageSender().findUser(message.getSender());
                            if(contact == null){
                                contact = new UserAccount(message.getSender());
                            }
                            sender = StringUtils.isNotEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getEmail();
                        }

                        // A message is added only once even if several fields match, and the order
                        // of getItems() is kept.
                        if (StringUtils.stripAccents(title).contains(term)) {
                            if ( ! filteredList.contains(message)) {
                                filteredList.add(message);
                            }
                        }
                        if (StringUtils.stripAccents(sender).contains(term)) {
                            if (!filteredList.contains(message)) {
                                filteredList.add(message);
                            }
                        }
                        // Mime type and URL are matched too, with null or empty values treated as
                        // an empty string, so they never match a non-empty term.
                        if (StringUtils.stripAccents(StringUtils.isNotEmpty(message.getMimeType()) ? message.getMimeType() : "").contains(term)) {
                            if (!filteredList.contains(message)) {
                                filteredList.add(message);
                            }
                        }
                        if (StringUtils.stripAccents(StringUtils.isNotEmpty(message.getUrl()) ? message.getUrl() : "").contains(term)) {
                            if (!filteredList.contains(message)) {
                                filteredList.add(message);
                            }
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Rows now come from the result. A blank query empties messages, and any other
                // query makes messages the same list object as displayedMessages.
                displayedMessages = (List<Message>) filterResults.values;
                if (StringUtils.stripAccents(charSequence.toString()).isEmpty()) {
                    messages.clear();
                } else {
                    messages = displayedMessages;
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up an id in the last non-blank filter result. It returns -1 when no such filter has
     * been applied or the id is absent.
     */
    public int indexOfInMessages(String messageId) {
        if (messages != null) {
            for ( int i = 0; i < messages.size(); i++){
                if(messages.get(i).getId().equals(messageId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
