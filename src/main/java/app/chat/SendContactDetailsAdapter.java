/*
 * Shows each contact with its company, picture and name, followed by one checkable row for each
 * phone, e-mail, address, extra and event. Checking or unchecking a row calls the matching add or
 * remove method on the ContactItem at the same position in selectedContacts. The constructor
 * stores the one list it is given in both fields, so the rows and getSelectedContacts work on the
 * same ContactItem objects. The caller reads the edited list back through getSelectedContacts.
 */
package app.chat;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.List;

public class SendContactDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Drives the row count and binding.
     */
    private List<ContactItem> contacts;
    /**
     * Target of checkbox edits; it is the same list object as contacts.
     */
    private List<ContactItem> selectedContacts;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((SendContactDetailsViewHolder) viewHolder, position);
    }

    public SendContactDetailsAdapter(List<ContactItem> models) {
        this.contacts = models;
        // No copy is made, so the edits also reach the caller's list.
        this.selectedContacts = models;
    }

    public SendContactDetailsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_send_contact_detailed, parent, false);
        return new SendContactDetailsViewHolder(view);
    }

    public void bindItem(SendContactDetailsViewHolder viewHolder, int position) {
        viewHolder.bind(this.contacts.get(position), position);
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    /**
     * Returns the list itself, not a copy, so it reflects every checkbox change made so far.
     */
    public List<ContactItem> getSelectedContacts() {
        return this.selectedContacts;
    }

    class SendContactDetailsViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView fullNameView, companyView;
        private LinearLayout containerView;

        /**
         * Looks up the picture, name and company views and the container that receives the detail
         * rows.
         */
        public SendContactDetailsViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.profile_picture);
            this.fullNameView = itemView.findViewById(R.id.full_name);
            this.companyView = itemView.findViewById(R.id.company_name);
            this.containerView = itemView.findViewById(R.id.container);
        }

        /**
         * Rows are rebuilt on each bind, so the details always match the bound contact.
         */
        public void bind(final ContactItem contactItem, final int position) {
            // getCompany() and its company must be non-null, because setCompany calls isEmpty.
            setCompany(contactItem.getCompany().getCompany());
            setPicture(contactItem.getAccountName());
            // The account id serves as the full name line.
            setFullName(contactItem.getAccountId());
            addDetailRows(contactItem, position);
        }

        // Adds a checkable row for each phone, e-mail, address, site and date of the contact
        private void addDetailRows(final ContactItem contactItem, final int position) {
            final Resources resources = itemView.getResources();
            // Recycled holders still carry the previous contact's rows, so those are removed
            // before any are added.
            containerView.removeAllViews();

            // Each detail list must be non-null because isEmpty is called on it, and an empty one
            // adds no rows. Rows appear in the order phones, e-mails, addresses, extras, events.
            List<PhoneEntry> phones = contactItem.getPhones();
            if (!phones.isEmpty()) {
                for (final PhoneEntry phone : phones) {
                    // Inflated without a parent, so the container gives the row default layout
                    // params when it is added.
                    final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.cell_send_contact_phone, null, false);
                    TextView phoneView = view.findViewById(R.id.phone);
                    TextView phoneTagView = view.findViewById(R.id.phone_tag);
                    AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
                    checkBox.setVisibility(View.VISIBLE);
                    // The listener is set before any text and fires only when the checked state
                    // changes. It uses the position captured at bind to find the item in
                    // selectedContacts.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            ContactItem item = selectedContacts.get(position);
                            // Checking adds this phone to the item and unchecking removes it; the
                            // item is then stored back at the same index.
                            if (checked) item.addPhone(phone);
                            else         item.removePhone(phone);
                            selectedContacts.set(position, item);
                        }
                    });
                    phoneView.setText(phone.getNumber());
                    // Type labels are resolved from the item view's resources.
                    phoneTagView.setText(phone.getTypeLabel(resources));
                    containerView.addView(view);
                }
            };

            List<EmailEntry> emails = contactItem.getEmails();
            if (!emails.isEmpty()) {
                for (final EmailEntry email : emails) {
                    final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.cell_send_contact_email, null, false);
                    // E-mail rows follow the phone pattern: the address and its type label, with
                    // add and remove on the item.
                    TextView emailView = view.findViewById(R.id.mail);
                    TextView emailTagView = view.findViewById(R.id.mail_tag);
                    AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            ContactItem item = selectedContacts.get(position);
                            if (checked) item.addEmail(email);
                            else         item.removeEmail(email);
                            selectedContacts.set(position, item);
                        }
                    });
                    emailView.setText(email.getAddress());
                    emailTagView.setText(email.getTypeLabel(resources));
                    containerView.addView(view);
                }
            };

            List<PostalAddress> addresses = contactItem.getAddresses();
            if (!addresses.isEmpty()) {
                for (final PostalAddress address : addresses) {
                    final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.cell_send_contact_address, null, false);
                    TextView addressView = view.findViewById(R.id.address);
                    TextView addressTagView = view.findViewById(R.id.address_tag);
                    AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            ContactItem item = selectedContacts.get(position);
                            if (checked) item.addAddress(address);
                            else         item.removeAddress(address);
                            selectedContacts.set(position, item);
                        }
                    });
                    // Address rows show only the street line with its type label.
                    addressView.setText(address.getStreet());
                    addressTagView.setText(address.getTypeLabel(resources));
                    containerView.addView(view);
                }
            };

            List<ContactExtra> extras = contactItem.getExtras();
            if (!extras.isEmpty()) {
                // Extras use the site layout and show their value text.
                for (final ContactExtra extra : extras) {
                    final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.cell_send_contact_site, null, false);
                    TextView siteView = view.findViewById(R.id.site);
                    TextView siteTagView = view.findViewById(R.id.site_tag);
                    AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            ContactItem item = selectedContacts.get(position);
                            if (checked) item.addExtra(extra);
                            else         item.removeExtra(extra);
                            selectedContacts.set(position, item);
                        }
                    });
                    siteView.setText(extra.getValue());
                    // The tag is shown only for a non-empty label; otherwise its visibility stays
                    // as inflated.
                    if (!extra.getTypeLabel(resources).isEmpty()) {
                        siteTagView.setText(extra.getTypeLabel(resources));
                        siteTagView.setVisibility(View.VISIBLE);
                    };
                    containerView.addView(view);
                }
            };

            List<ContactEvent> events = contactItem.getEvents();
            if (!events.isEmpty()) {
                for (final ContactEvent event : events) {
                    // Event rows use the day layout and show the date text with its type label.
                    final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.cell_send_contact_day, null, false);
                    TextView dayView = view.findViewById(R.id.day);
                    TextView dayTagView = view.findViewById(R.id.day_tag);
                    AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            ContactItem item = selectedContacts.get(position);
                            if (checked) item.addEvent(event);
                            else         item.removeEvent(event);
                            selectedContacts.set(position, item);
                        }
                    });
                    dayView.setText(event.getDate());
                    dayTagView.setText(event.getTypeLabel(resources));
                    containerView.addView(view);
                }
            };
        }

        private void setFullName(String fullName) {
            fullNameView.setText(fullName);
        }

        private void setPicture(String thumbnailUrl) {
            // The account name is passed to the image loader as the picture source.
            GlideUtils.loadImageRemoteCached(itemView.getContext(), imageView, thumbnailUrl, false);
        }

        private void setCompany(String company) {
            // When company is empty, the view is cleared and hidden.
            if (!company.isEmpty()) {
                companyView.setText(company);
                companyView.setVisibility(View.VISIBLE);
            } else {
                companyView.setText("");
                companyView.setVisibility(View.GONE);
            };
        }
    }
}
