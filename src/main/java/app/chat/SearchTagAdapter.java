/*
 * Lists search filter tags, turning each tag key into a chip with a fixed label, a leading icon
 * and a click action. A tap calls the matching method of the SearchTagClickListener given at
 * construction, so the hosting screen decides what each filter opens. The adapter keeps a
 * reference to the caller's tag list and never changes it.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;

public class SearchTagAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount reads this list's current size, so a caller that changes the list must notify
     * the adapter.
     */
    private ArrayList<String> tags;
    private SearchTagClickListener listener;

    public SearchTagAdapter(ArrayList<String> tags, SearchTagClickListener listener) {
        this.tags = tags;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTagViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createTagViewHolder is the only holder this adapter creates.
        bindTagViewHolder((SearchTagViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }


    public SearchTagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_search_tag, parent, false);

        return new SearchTagViewHolder(itemView);
    }

    public void bindTagViewHolder(final SearchTagViewHolder tagViewHolder, int position) {

        String tag = tags.get(position);

        // Tag keys are matched exactly. An unrecognized key sets nothing, so a recycled row keeps
        // the label, icon and click action of the tag it showed before.
        switch (tag) {
            case "SEARCH_DOCUMENT":
                tagViewHolder.label.setText("Belgeler");
                // The icon goes on the start side only; the zeros leave the other three sides
                // without a drawable.
                tagViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_document, 0, 0, 0);
                tagViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openDocuments();
                    }
                });
                break;
            case "SEARCH_CONTACT":
                tagViewHolder.label.setText("Kişiler");
                tagViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_contact, 0, 0, 0);
                tagViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openContacts();
                    }
                });
                break;
            case "SEARCH_LINK":
                tagViewHolder.label.setText("Bağlantılar");
                tagViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_link, 0, 0, 0);
                tagViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openLinks();
                    }
                });
                break;
            case "SEARCH_LOCATION":
                tagViewHolder.label.setText("Konum");
                tagViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_location, 0, 0, 0);
                tagViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openLocations();
                    }
                });
                break;
        }
    }

    public static class SearchTagViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public SearchTagViewHolder(View itemView) {
            super(itemView);

            // The label view is resolved once per holder and reused on every bind.
            this.label = (TextView) itemView.findViewById(R.id.search_tag);
        }
    }
}
