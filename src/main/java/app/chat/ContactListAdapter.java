/*
 * Shows User contacts in a RecyclerView and narrows the rows with a display-name filter. It keeps
 * two lists: contacts is the full source the filter reads, and visibleContacts is what
 * getItemCount and onBindViewHolder use, swapped in by publishResults. The list mode decides what
 * a row does. In CONTACT_LIST_FOR_CALL, audio and video buttons fetch a recipient key through
 * ChatManager before handing the contact to callHandler. In other modes a row click goes to the
 * selection listener, which must be set first, and in CREATE_GROUP the click also toggles the
 * contact's enabled flag with an animation.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ContactsListFragment.ActivityType;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements Filterable {
    /**
     * Full source list; the filter matches against it, and an empty query hands it back as is.
     */
    private List<User> contacts;
    /**
     * Rows currently shown; it starts as the same list object as contacts and is replaced only by
     * the filter's publishResults.
     */
    private List<User> visibleContacts;
    private ContactClickListener selectionListener;

    private ActivityType listMode;
    /**
     * Ids compared with each contact's getEmail(); a match greys the row, shows the already-added
     * label and removes its click handler. May be null, which skips the check.
     */
    private ArrayList<String> alreadyAddedIds;
    /**
     * Receives the contact, the media kind and the contact type once a call button's key fetch
     * succeeds.
     */
    private CallHandler callHandler;

    /**
     * Clears every contact's enabled flag so no row starts selected, then keeps the list in its
     * given order; contacts and visibleContacts point at the same list.
     */
    public ContactListAdapter(List<User> contacts, ArrayList<String> alreadyAddedIds, ActivityType listMode, CallHandler callHandler) {
        for(User user : contacts)
            user.setEnabled(false);

        this.contacts = contacts;
        this.visibleContacts = contacts;
        this.listMode = listMode;
        this.alreadyAddedIds = alreadyAddedIds;
        this.callHandler = callHandler;
    }

    /**
     * Sorts the contacts and clears their selection, but leaves listMode, alreadyAddedIds and
     * callHandler null, so rows bind with the plain click behaviour and no already-added check.
     * sortContacts sorts in place and returns its argument, so both fields refer to one sorted
     * list.
     */
    public ContactListAdapter(List<User> contacts, ArrayList<String> alreadyAddedIds) {
        for(User user : contacts)
            user.setEnabled(false);

        this.contacts = sortContacts(contacts);
        this.visibleContacts = sortContacts(contacts);
    }
    /**
     * Sorts the given list in place by contact name under Turkish collation, so names starting
     * with ç or ş fall next to c and s rather than after z as a plain string compare would put
     * them, and returns that same list. If sorting throws, the error is logged and the list is
     * returned in whatever order it was left.
     */
    public List<User> sortContacts(List<User> contacts){
        try {
            Collections.sort(contacts, new Comparator() {
                @Override
                public int compare(Object threadSession1, Object threadSession2) {
                    return compareByName((User) threadSession1, (User) threadSession2);
                }

                public int compareByName(User threadSession1, User threadSession2) {
                    Locale trLocale = new Locale("tr", "TR");
                    // get the Collator for Turkey
                    Collator trCollator = Collator.getInstance(trLocale);
                    // Collections.sort is stable, so contacts whose names compare equal keep their
                    // input order.
                    return trCollator.compare(threadSession1.getContactName(), threadSession2.getContactName());

                }
            });
        } catch (Exception e) {
            // Any failure during the sort ends here, including a null name reaching the collator
            // or an element that is not a User.
            Log.i("TAG","Device not supported");
        }
        return contacts;
    }
    /**
     * Replaces only the source list the filter reads; visibleContacts and the shown rows stay as
     * they were until a filter run publishes new results.
     */
    public void updateContacts(List<User> contacts) {
        this.contacts = sortContacts(contacts);
    }
    public ContactClickListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(ContactClickListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_list, parent, false);
        return new ContactViewHolder(rowView);
    }

    /**
     * Binds one visible contact. The badge, background colour, name colour and second text line
     * are set in both states, so a recycled holder does not keep them from its previous contact.
     */
    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        final User contact = this.visibleContacts.get(position);
        holder.fullName.setText(contact.getDisplayName());
        // A contact whose email address has no "@" gets its picture loaded as a group picture.
        boolean isGroup = !contact.getEmailAddress().contains("@");
        GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.profilePicture, contact.getPictureUrl(), isGroup);
        holder.profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePictureLauncher.openProfilePicture(holder.itemView.getContext(), holder.profilePicture, contact.getEmailAddress());
            }
        });
        // The enabled flag is the selection state; it lives on the User, not the holder, so it
        // survives scrolling and rebinding.
        if(contact.isEnabled()){
            holder.selectedBadge.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.rowSelected));
        }
        else{
            holder.selectedBadge.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(android.R.color.transparent));
        }
        // Matched by getEmail(); a matching row gets a null click listener, so clicking it does
        // nothing.
        if (alreadyAddedIds != null && alreadyAddedIds.contains(contact.getEmail())) {
            holder.fullName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.grey_500));
            holder.username.setText(R.string.already_added);
            Typeface tf = ResourcesCompat.getFont(holder.itemView.getContext(),
                    R.font.helvetica_medium_italic_linotype);
            holder.username.setTypeface(tf);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.fullName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.textPrimary));
            holder.username.setText(contact.getStatus());
            // In call mode no row listener is set here; the row is used only through its two call
            // buttons.
            if (listMode != ActivityType.CONTACT_LIST_FOR_CALL) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is told first, with the position captured at bind time, and
                        // only then is the enabled flag flipped, so it sees the contact's state
                        // from before this click.
                        getSelectionListener().onContactClicked(contact, position);
                        if(listMode == ActivityType.CREATE_GROUP) {
                            // Deselect: the flag is cleared at once, while the badge stays visible
                            // during the shrink animation and is hidden only when it ends.
                            if (contact.isEnabled()) {
                                contact.setEnabled(false);
                                Animation shakeAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.anim_shrink);
                                shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        holder.selectedBadge.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                holder.selectedBadge.startAnimation(shakeAnim);
                                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(android.R.color.transparent));
                            } else {
                                // Select: the badge is made visible as the growth animation
                                // starts, so it grows in from the animation's start rather than
                                // appearing at full size first.
                                contact.setEnabled(true);
                                Animation shakeAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.anim_growth);
                                shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        holder.selectedBadge.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                holder.selectedBadge.startAnimation(shakeAnim);
                                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.rowSelected));
                            }
                        }
                    }
                });

                }


        }

        if (listMode == ActivityType.CONTACT_LIST_FOR_CALL) {
            holder.audioCallButton.setVisibility(View.VISIBLE);
            holder.videoCallButton.setVisibility(View.VISIBLE);

            // ids containing "@" belong to direct chats, the others to groups
            String contactType;
            if(contact.getEmail().contains("@")){
                contactType = "direct";
            }else{
                contactType = "group";
            }
            // Copied to a final local so the anonymous listeners below can capture it.
            final String finalContactType = contactType;
            holder.audioCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call is placed only after fetchRecipientKey succeeds. Its result becomes the
                    // contact's alias before callHandler sees the contact.
                    ChatManager.getInstance().fetchRecipientKey(contact, new TextResultListener() {
                        @Override
                        public void onSuccess(String result) {
                            contact.setAlias(result);
                            callHandler.startCall(contact, "audio", finalContactType);
                        }

                        @Override
                        public void onError(Exception e) {
                            // The toast appears only when the device reports no network; other
                            // fetch errors end here with no message.
                            Context context = holder.itemView.getContext();
                            if (!AbstractNetworkReceiver.isNetworkConnected(context)) {
                                Toast.makeText(context, context.getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            holder.videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the audio button, with "video" as the media kind.
                    ChatManager.getInstance().fetchRecipientKey(contact, new TextResultListener() {
                        @Override
                        public void onSuccess(String result) {
                            contact.setAlias(result);
                            callHandler.startCall(contact, "video", finalContactType);
                        }

                        @Override
                        public void onError(Exception e) {
                            Context context = holder.itemView.getContext();
                            if (!AbstractNetworkReceiver.isNetworkConnected(context)) {
                                Toast.makeText(context, context.getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts visible rows, so after filtering a position indexes into the filtered list.
        return visibleContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {


            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Runs on the Filter's worker thread. Matching is a case-insensitive substring
                // test on the display name: query "ay" keeps "Ayşe" and "Kaya" but not "Deniz".
                String queryText = query.toString();
                List<User> filteredContacts;
                if (queryText.isEmpty()) {
                    // An empty query publishes the full list itself, not a copy.
                    filteredContacts = contacts;
                } else {
                    List<User> tmpVisibleContacts = new CopyOnWriteArrayList<>();
                    for (User user : contacts) {
                        String identifier = user.getDisplayName();
                        if (identifier.toLowerCase().contains(queryText.toLowerCase())) {
                            tmpVisibleContacts.add(user);
                        }
                    }
                    filteredContacts = tmpVisibleContacts;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredContacts;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // visibleContacts is replaced here on the UI thread, right before the notify.
                visibleContacts = (List<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does not search the
     * layout again.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private final TextView fullName;
        private final TextView username;
        private final ImageView profilePicture;
        private final ImageView selectedBadge;
        private final ImageView audioCallButton;
        private final ImageView videoCallButton;

        ContactViewHolder(View itemView) {
            super(itemView);
            fullName = itemView.findViewById(R.id.fullname);
            username = itemView.findViewById(R.id.username);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            selectedBadge = itemView.findViewById(R.id.row_contact_selected);
            audioCallButton = itemView.findViewById(R.id.btn_call_audio);
            videoCallButton = itemView.findViewById(R.id.btn_call_video);
        }
    }
}
