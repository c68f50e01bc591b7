/*
 * Shows a filterable list of contacts that can be starred. The constructor sorts the given list by
 * account id with Turkish collation. Rows are always drawn from filteredContacts, which the Filter
 * replaces after matching account ids against the typed text. Tapping a row flips the starred flag
 * on the shared ContactItem, animates the check icon and tells the ItemClickListener.
 * deselectContact clears that flag from outside and refreshes the row.
 */
package app.chat;

import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactListAdapter2 extends RecyclerView.Adapter implements Filterable {

    /**
     * The full sorted list; the filter always searches this one.
     */
    private List<ContactItem> contacts;
    /**
     * The list the rows are drawn from; it starts as the same list object as contacts and is
     * replaced by each published filter result.
     */
    private List<ContactItem> filteredContacts;
    private ItemClickListener selectionListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ContactViewHolder) viewHolder, position);
    }

    public ContactListAdapter2(Context context, List<ContactItem> models, ItemClickListener selectionListener) {
        // sortContacts sorts the caller's list in place and returns it, so both fields point at
        // that one list until a filter result is published.
        this.contacts = sortContacts(models);
        this.filteredContacts = sortContacts(models);
        this.selectionListener = selectionListener;
    }

    /**
     * Orders contacts by account id with Turkish collation, where for example "ç" sorts between
     * "c" and "d" instead of after "z". A failure while sorting is logged, and the list is
     * returned in whatever order it holds.
     */
    public List<ContactItem> sortContacts(List<ContactItem> contacts) {
        try {
            Collections.sort(contacts, new Comparator() {
                @Override public int compare(Object item1, Object item2) {
                    return compareByName((ContactItem) item1, (ContactItem) item2);
                }

                private int compareByName(ContactItem contactItem1, ContactItem contactItem2) {
                    Collator collator = Collator.getInstance(new Locale("tr", "TR"));
                    return collator.compare(contactItem1.getAccountId(), contactItem2.getAccountId());
                }
            });
        } catch (Exception e) {
            Log.i("SendContactListAdapter", "Device not supported");
        }
        return contacts;
    }

    public ItemClickListener getSelectionListener() {
        return selectionListener;
    }

    public ContactViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_list, parent, false);
        return new ContactViewHolder(view);
    }

    public void bindItem(ContactViewHolder viewHolder, int position) {
        // Positions index filteredContacts, which matches getItemCount.
        viewHolder.bind(filteredContacts.get(position), position, getSelectionListener());
    }

    /**
     * Clears the star on the first displayed contact whose lookup key equals the given one and
     * redraws that row; each row's lookup key must be non-null. When no row matches, -1 is what
     * reaches notifyItemChanged.
     */
    public void deselectContact(ContactItem contact) {
        int position = -1;
        for (int i = 0; i < filteredContacts.size(); i++) {
            ContactItem contactItem = filteredContacts.get(i);
            if (contactItem.getLookupKey().equals(contact.getLookupKey())) {
                contactItem.setStarred(false);
                position = i;
                break;
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return filteredContacts.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and Android's Filter runs performFiltering on a
        // worker thread.
        return new Filter() {

            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                List resultList;
                // Empty text restores the full list itself, not a copy; constraint must be
                // non-null because toString is called on it.
                if (charString.isEmpty()) {
                    resultList = contacts;
                } else {
                    List filteredList = new CopyOnWriteArrayList();
                    for (ContactItem contactItem : contacts) {
                        // The match is a case-insensitive substring test: typing "Kan" keeps an
                        // account id "Erkan", since "erkan" contains "kan".
                        if (contactItem.getAccountId().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(contactItem);
                        }
                    }
                    // filteredContacts is replaced from results in publishResults, on the UI thread.
                    resultList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the shown list as a whole, so every row is rebound.
                filteredContacts = (List<ContactItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds one contact row: the name, the picture and a check icon that marks the starred state.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final ImageView pictureView;
        private final ImageView selectedIconView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.fullname);
            this.pictureView = itemView.findViewById(R.id.profile_picture);
            this.selectedIconView = itemView.findViewById(R.id.row_contact_selected);
        }

        /**
         * Both branches set the icon and the background, because a recycled holder may still show
         * the previous contact's state.
         */
        public void bind(ContactItem contactItem, int position, ItemClickListener listener) {
            setName(contactItem.getAccountId());
            // The account name is handed to the image loader as the picture source.
            setPicture(contactItem.getAccountName());

            if (contactItem.isStarred()) {
                selectedIconView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.rowSelected));
            } else {
                selectedIconView.setVisibility(View.INVISIBLE);
                itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.transparent));
            }

            setClickListener(contactItem, listener, position);
        }

        private void setName(String name) {
            nameView.setText(name);
        }

        private void setPicture(String thumbnailUrl) {
            GlideUtils.loadImageRemoteCached(itemView.getContext(), pictureView, thumbnailUrl, false);
        }

        private void setClickListener(final ContactItem contactItem, final ItemClickListener listener, final int index) {
            // The item and index are captured at bind time, so a click reports the position the
            // row had in filteredContacts when it was last bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Unstarring reports through onItemClick and starring through onItemClickAt
                    // with the index; the flag is changed on the shared ContactItem before the
                    // listener runs.
                    if (contactItem.isStarred()) {
                        contactItem.setStarred(false);
                        listener.onItemClick(contactItem);
                        hideSelectedAnimation();
                    } else {
                        contactItem.setStarred(true);
                        listener.onItemClickAt(contactItem, index);
                        showSelectedAnimation();
                    }
                }

                // The icon becomes visible when the grow animation starts, while the background
                // switches to the selected colour at once.
                private void showSelectedAnimation() {
                    Animation selectedAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.anim_growth);
                    selectedAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            selectedIconView.setVisibility(View.VISIBLE);
                        }

                        @Override public void onAnimationEnd(Animation animation) { }

                        @Override public void onAnimationRepeat(Animation animation) { }
                    });
                    selectedIconView.startAnimation(selectedAnimation);
                    itemView.setBackgroundColor(itemView.getResources().getColor(R.color.rowSelected));
                }

                // The icon is set to GONE only after the shrink animation ends, whereas bind uses
                // INVISIBLE for unstarred rows.
                private void hideSelectedAnimation() {
                    Animation deselectedAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.anim_shrink);
                    deselectedAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            selectedIconView.setVisibility(View.GONE);
                        }

                        @Override public void onAnimationRepeat(Animation animation) { }
                    });
                    selectedIconView.startAnimation(deselectedAnimation);
                    itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.transparent));
                }
            });
        }
    }
}
