/*
 * Binds MessageKey items to rows that show a remotely loaded photo keyed by conversation id, the
 * sender id as the name, and a relative date. Items with a non-zero end time get a tap handler
 * that toggles between that single date and a section holding both the start and end dates. Items
 * with end time 0 show the start date and get no handler. The adapter reads from its own copy of
 * the list, taken at construction, so getItemCount and binding ignore later changes to the list
 * passed in.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

public class AnimatedContactAdapter
        extends BaseRecyclerAdapter<MessageKey, AnimatedContactAdapter.AnimatedContactViewHolder> {

    private Context context;
    private List<MessageKey> items;

    /**
     * The raw List must hold MessageKey objects; any other element type throws ClassCastException
     * when onBindViewHolder reads it.
     */
    public AnimatedContactAdapter(Context context,
                                  List items) {
        super(context,
                items);
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    @Override
    public AnimatedContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.row_contact_list_animated,
                        parent,
                        false);
        return new AnimatedContactViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final AnimatedContactViewHolder holder,
                                 int position) {
        final MessageKey item = items.get(position);
        GlideUtils.loadImageRemoteCached(holder.itemView.getContext(),
                holder.photo,
                item.getConversationId(),
                false);
        holder.nameText.setText(item.getSenderId());

        // Rows are recycled, so each bind resets to the collapsed state; otherwise a row expanded
        // for one item would still show its section for the next.
        holder.animatedSection.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        if (item.getEndTime() == 0) {
            // Clears any toggle handler left from a previous item bound to this holder.
            holder.itemView.setOnClickListener(null);
            holder.dateText.setText(DateHelper.formatDateTimeRelative(context,
                    item.getStartTime()));
        } else {
            holder.dateText.setText(DateHelper.formatDateTimeRelative(context,
                    item.getEndTime()));
            // Tapping toggles between the single date and the delivered/read dates
            holder.itemView.setOnClickListener(v -> {
                if (holder.animatedSection.getVisibility() == View.GONE) {
                    holder.dateText.setVisibility(View.GONE);
                    holder.animatedSection.setVisibility(View.VISIBLE);
                    // The dates are filled on each expand from the item captured at bind time, so
                    // they match the row's current item.
                    holder.deliveredDateText.setText(DateHelper.formatDateTimeRelative(context,
                            item.getStartTime()));
                    holder.readDateText.setText(DateHelper.formatDateTimeRelative(context,
                            item.getEndTime()));
                } else {
                    holder.animatedSection.setVisibility(View.GONE);
                    holder.dateText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AnimatedContactViewHolder
            extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView nameText;
        TextView dateText;
        ConstraintLayout animatedSection;
        TextView deliveredDateText;
        TextView readDateText;

        public AnimatedContactViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.profile_picture);
            nameText = itemView.findViewById(R.id.fullname);
            dateText = itemView.findViewById(R.id.date);
            animatedSection = itemView.findViewById(R.id.animated_section);
            deliveredDateText = itemView.findViewById(R.id.teslim_date);
            readDateText = itemView.findViewById(R.id.okundu_date);
        }
    }
}
