/*
 * Builds a sectioned contact picker: the current conversation, up to three recent ones and the
 * remaining contacts in alphabetical order, each section shown under a header row. The constructor
 * removes duplicates across the three input lists and flattens them into allSections. buildItems
 * turns the filtered sections into the mixed list of header and contact rows that the RecyclerView
 * reads. Filtering narrows filteredSections by display name and rebuilds that list, and clicking a
 * contact reports it to the selection listener and toggles its enabled flag.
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

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Every contact in display order: current session, then recents, then alphabetical.
     */
    private List<UserSessionPair> allSections = new ArrayList<>();
    /**
     * The subset currently shown; it is the same list as allSections when no filter applies.
     */
    private List<UserSessionPair> filteredSections;
    /**
     * What the RecyclerView indexes: HeaderItem and UserSessionPair objects interleaved, so
     * adapter positions refer to this list.
     */
    private List<Object> items;
    private ContactClickListener selectionListener;

    /**
     * Removes entries from the caller's lists in place through their iterators, matching by
     * getEmail(). Example: current A, recents [A,B,C,D,E], alphabetical [B,F,G] gives recents
     * [B,C,D] (A dropped, then cut to three) and alphabetical [F,G], because B is already among
     * the recents.
     */
    public GroupedContactAdapter(UserSessionPair currentSession,
                                 List<UserSessionPair> recentlySessions,
                                 List<UserSessionPair> alphabeticallySessions) {
        if (recentlySessions != null && currentSession != null)
            for (Iterator<UserSessionPair> iterator = recentlySessions.iterator(); iterator.hasNext(); ) {
                UserSessionPair pair = iterator.next();

                if (pair.getUser().getEmail().equals(currentSession.getUser().getEmail()))
                    iterator.remove();

            }

        // subList returns a view of the first three entries; a list of exactly three also takes
        // this path and keeps all three.
        if (recentlySessions != null && recentlySessions.size() >= 3)
            recentlySessions = recentlySessions.subList(0, 3);

        if (alphabeticallySessions != null && currentSession != null)
            for (Iterator<UserSessionPair> iterator = alphabeticallySessions.iterator(); iterator.hasNext(); ) {
                UserSessionPair pair = iterator.next();

                if (pair.getUser().getEmail().equals(currentSession.getUser().getEmail()))
                    iterator.remove();

            }

        if (alphabeticallySessions != null && recentlySessions != null) {
            for (Iterator<UserSessionPair> alphabeticallySessionsIterator = alphabeticallySessions.iterator(); alphabeticallySessionsIterator.hasNext(); ) {
                UserSessionPair alphabeticallySession = alphabeticallySessionsIterator.next();

                for (UserSessionPair recentlySession : recentlySessions) {
                    if (alphabeticallySession.getUser().getEmail().equals(recentlySession.getUser().getEmail()))
                        alphabeticallySessionsIterator.remove();
                }
            }
        }

        // Every added user starts unselected, and the order of these three blocks sets the section
        // order that the headers rely on.
        if (currentSession != null) {
            currentSession.getUser().setEnabled(false);
            allSections.add(currentSession);
        }
        if (recentlySessions != null && !recentlySessions.isEmpty()) {
            for (UserSessionPair user : recentlySessions) {
                user.getUser().setEnabled(false);
                allSections.add(user);
            }


        }

        if (alphabeticallySessions != null && !alphabeticallySessions.isEmpty()) {
            for (UserSessionPair user : alphabeticallySessions) {
                user.getUser().setEnabled(false);
                allSections.add(user);
            }
        }
        filteredSections = allSections;
        buildItems();

    }

    /**
     * Walks filteredSections and puts a header before the first entry of each SectionType; flags
     * a, b and c keep each header to one appearance, and entries of any other type get no header.
     * Entries are expected grouped by type. Example: [RIGHT_NOW, RECENTLY, RECENTLY,
     * ALPHABETICALLY] gives seven items: header, contact, header, two contacts, header, contact.
     */
    private void buildItems() {
        items = new ArrayList<>();
        boolean a = false, b = false, c = false;
        for (UserSessionPair section : filteredSections) {
            if (section.getSession() == SectionType.RIGHT_NOW) {
                if (!a) {
                    items.add(new HeaderItem("Şu anda konuşulan"));
                    a = true;
                }
            } else if (section.getSession() == SectionType.RECENTLY) {
                if (!b) {
                    items.add(new HeaderItem("Son konuşulan"));
                    b = true;
                }
            } else if (section.getSession() == SectionType.ALPHABETICALLY) {
                if (!c) {
                    items.add(new HeaderItem("Diğer konuşmalar"));
                    c = true;
                }
            }
            items.add(section);  // add contact but headers

        }
        Log.e("PPP", "size:" + items.size());
    }

    /**
     * viewType comes from getItemViewType, which returns only 1 or 0, so the null return is not
     * reached with its values.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            View contactView = inflater.inflate(com.melvarex.dev.R.layout.row_contact_list, parent, false);
            return new ContactItemViewHolder(contactView);
        } else if (viewType == 0) {
            View headerView = inflater.inflate(com.melvarex.dev.R.layout.row_header, parent, false);
            return new HeaderViewHolder(headerView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch checks that the item's class matches the holder kind and returns without
        // binding if it does not.
        Object item = items.get(position);

        if (holder instanceof ContactItemViewHolder) {
            if (!(item instanceof UserSessionPair))  return;
            UserSessionPair pair = (UserSessionPair) item;
            final User user = pair.getUser();

            ContactItemViewHolder contactHolder = (ContactItemViewHolder) holder;
            Context context = holder.itemView.getContext();
            contactHolder.setFullName(user.getDisplayName());
            contactHolder.setUsername(user.getStatus());
            if (user.getEmail().contains("@"))
                contactHolder.setProfilePicture(context, user.getEmail(), user.getPictureUrl());
            else
                contactHolder.setProfilePicture(context, user.getEmail(), user.getPictureUrl());



            // Selection is drawn from the flag on the User, so a recycled holder shows the right
            // state.
            contactHolder.setSelected(context,user.isEnabled());
            // The position passed to the listener indexes items, which counts header rows, so it
            // is not an index into allSections or filteredSections; the listener is told before
            // the flag flips.
            holder.itemView.setOnClickListener(v -> {
                getSelectionListener().onContactClicked(user, position);
                // Deselect hides the badge once the shrink animation ends; select shows it as the
                // growth animation starts.
                if(user.isEnabled()) {
                    user.setEnabled(false);
                    Animation shakeAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.anim_shrink);
                    shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            contactHolder.getSelectedBadge().setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    contactHolder.getSelectedBadge().startAnimation(shakeAnim);
                    holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(android.R.color.transparent));
                }else{
                    user.setEnabled(true);
                    Animation shakeAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.anim_growth);
                    shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            contactHolder.getSelectedBadge().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    contactHolder.getSelectedBadge().startAnimation(shakeAnim);
                    holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.rowSelected));
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            if (!(item instanceof HeaderItem)) return;
            HeaderItem headerItem = (HeaderItem) item;
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.setTitle(headerItem.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for a contact row, 0 for a section header
        return (items.get(position) instanceof UserSessionPair) ? 1 : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                String queryText = query.toString();
                if (queryText.isEmpty())
                    filteredSections = allSections;
                else {
                    List<UserSessionPair> tmpVisibleContacts = new CopyOnWriteArrayList<>();
                    for (UserSessionPair user : allSections) {
                        String identifier = user.getUser().getDisplayName();
                        if (identifier.toLowerCase().contains(queryText.toLowerCase(
                        ))) {
                            tmpVisibleContacts.add(user);
                        }
                    }
                    filteredSections = tmpVisibleContacts;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredSections;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Headers are rebuilt too, so a section with no matches loses its header.
                buildItems();
                notifyDataSetChanged();
            }
        };
    }

    public ContactClickListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(ContactClickListener selectionListener) {
        this.selectionListener = selectionListener;
    }

}
