/*
 * Lists shared contact cards in a RecyclerView and lets the user save each one to the device's
 * contacts. bind fills in the name, photo and company, then inflates one detail cell per phone,
 * email, address, extra and event into the row's container. The add button opens a dialog whose
 * two buttons share one listener. That listener builds either a new-contact or an insert-or-edit
 * intent, attaches the name plus ContentValues rows for every detail and an organization row, and
 * starts the contacts app.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

public class SendContactAdapter
        extends RecyclerView.Adapter<SendContactAdapter.SendContactViewHolder> {

    /**
     * Held by reference rather than copied, so the caller's later changes are what getItemCount
     * and binding read.
     */
    private List<ContactItem> contacts;

    public SendContactAdapter(List<ContactItem> contacts) {
        this.contacts = contacts;
    }

    @Override
    public SendContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        // Rows are inflated with attachToRoot false, so the RecyclerView attaches them itself.
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_send_contact_detailed,
                        parent,
                        false);

        return new SendContactViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(SendContactViewHolder holder,
                                 int position) {
        holder.bind(contacts.get(position), position);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class SendContactViewHolder
            extends RecyclerView.ViewHolder {

        private ImageView photo;
        private TextView nameText;
        private TextView companyText;
        /**
         * Emptied and refilled with freshly inflated detail cells on every bind.
         */
        private LinearLayout container;
        /**
         * Made visible and given a new click listener on every bind in setupAddButton.
         */
        private Button addButton;

        public SendContactViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.profile_picture);
            nameText = itemView.findViewById(R.id.full_name);
            companyText = itemView.findViewById(R.id.company_name);
            container = itemView.findViewById(R.id.container);
            addButton = itemView.findViewById(R.id.btn_contact_add);
        }

        public void bind(final ContactItem contact,
                         int pos) {
            // The company comes from getCompany(), the photo from getAccountName() and the name from
            // getAccountId(). addDetailRows appends to container, so a recycled row's old cells are
            // removed first.
            setCompany(contact.getCompany().getCompany());
            setPhoto(contact.getAccountName());
            setName(contact.getAccountId());
            container.removeAllViews();
            addDetailRows(contact,
                    pos);
            // Each bind installs a fresh click listener, replacing the one for the item this
            // holder showed before.
            setupAddButton(contact);
        }

        private void setupAddButton(final ContactItem contact) {
            // The button is shown for every bound contact, whatever the layout's default
            // visibility is.
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                // Created once per installed click listener and shared by both dialog buttons, so
                // which is what tells the two choices apart.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Positive button creates a new contact, negative adds to an existing one
                        Intent intent = null;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Insert.ACTION opens the contacts editor for a new raw contact,
                            // prefilled with the extras below.
                            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // ACTION_INSERT_OR_EDIT first lets the user pick an existing contact,
                            // then opens it with the same extras added.
                            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        }
                        // Each ContentValues in this list becomes one data row in the editor, and
                        // its MIMETYPE tells the editor which kind of detail it holds.
                        ArrayList<ContentValues> data = new ArrayList<>();

                        // The account id is used as the display name, matching what setName shows
                        // in the row.
                        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                                contact.getAccountId());

                        ContentValues contentValues = new ContentValues();
                        // Phones, emails, addresses, extras and events each add one row per entry,
                        // in that order, before the organization row.
                        List<PhoneEntry> phones = contact.getPhones();
                        for (int i = 0; i < phones.size(); i++) {
                            PhoneEntry entry = phones.get(i);
                            // A new ContentValues per entry is needed because the list keeps a
                            // reference to each one; reusing one object would leave every slot
                            // pointing at the last entry's values.
                            contentValues = new ContentValues();
                            contentValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                            contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    entry.getNumber());
                            // VCardTypeMapper turns the entry's label text into a Phone TYPE
                            // constant.
                            contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    VCardTypeMapper.phoneLabelToType(entry.getLabel()));
                            data.add(contentValues);
                        }

                        // Email rows store the address in Email.DATA and the mapped label as TYPE.
                        List<EmailEntry> emails = contact.getEmails();
                        for (int i = 0; i < emails.size(); i++) {
                            EmailEntry entry = emails.get(i);
                            contentValues = new ContentValues();
                            contentValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                            contentValues.put(ContactsContract.CommonDataKinds.Email.DATA,
                                    entry.getAddress());
                            contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                    VCardTypeMapper.emailLabelToType(entry.getLabel()));
                            data.add(contentValues);
                        }

                        List<PostalAddress> addresses = contact.getAddresses();
                        for (int i = 0; i < addresses.size(); i++) {
                            PostalAddress entry = addresses.get(i);
                            contentValues = new ContentValues();
                            contentValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                            // Both the formatted address and its separate parts are written, so
                            // the editor gets the full text as well as street, city, region,
                            // country and postcode.
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                    entry.getFormattedAddress());
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                    entry.getStreet());
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                    entry.getCity());
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                    entry.getRegion());
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                    entry.getCountry());
                            contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                    entry.getPostalCode());
                            // A custom type needs the LABEL column to carry the label text, since
                            // TYPE_CUSTOM alone names no type; any other mapped type is written on
                            // its own.
                            if (VCardTypeMapper.addressLabelToType(entry.getLabel()) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                                contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                        VCardTypeMapper.addressLabelToType(entry.getLabel()));
                                contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                        entry.getLabel());
                            } else {
                                contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                        VCardTypeMapper.addressLabelToType(entry.getLabel()));
                            }
                            data.add(contentValues);
                        }

                        // Extras are saved as Website rows, with the value as URL and the type
                        // name mapped to a Website type.
                        List<ContactExtra> extras = contact.getExtras();
                        for (int i = 0; i < extras.size(); i++) {
                            ContactExtra entry = extras.get(i);
                            contentValues = new ContentValues();
                            contentValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                            contentValues.put(ContactsContract.CommonDataKinds.Website.URL,
                                    entry.getValue());
                            contentValues.put(ContactsContract.CommonDataKinds.Website.TYPE,
                                    VCardTypeMapper.urlLabelToType(entry.getTypeName()));
                            data.add(contentValues);
                        }

                        List<ContactEvent> events = contact.getEvents();
                        for (int i = 0; i < events.size(); i++) {
                            ContactEvent entry = events.get(i);
                            contentValues = new ContentValues();
                            // Event rows carry the Event MIMETYPE so that the editor treats
                            // START_DATE as a date.
                            contentValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                            contentValues.put(ContactsContract.CommonDataKinds.Event.START_DATE,
                                    entry.getDate());
                            contentValues.put(ContactsContract.CommonDataKinds.Event.TYPE,
                                    VCardTypeMapper.eventLabelToType(entry.getLabel()));
                            data.add(contentValues);
                        }

                        //Adds the organization
                        contentValues = new ContentValues();
                        // Exactly one organization row is added, even when the company name and
                        // title are empty.
                        contentValues.put(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                        contentValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                contact.getCompany().getCompany());
                        contentValues.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                                contact.getCompany().getTitle());
                        // The organization type comes from extraLabelToType applied to the
                        // company's label.
                        contentValues.put(ContactsContract.CommonDataKinds.Organization.TYPE,
                                VCardTypeMapper.extraLabelToType(contact.getCompany().getLabel()));
                        data.add(contentValues);

                        // Asks the contacts editor to finish once the contact is saved, returning
                        // the user to this screen.
                        intent.putExtra("finishActivityOnSaveCompleted",
                                true);
                        // The whole list travels in a single parcelable extra under Insert.DATA.
                        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA,
                                data);
                        // startActivity throws when no app can handle the intent. The error is
                        // only printed and the dialog stays open, because dismiss runs only after
                        // a successful start.
                        try {
                            itemView.getContext()
                                    .startActivity(intent);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                @Override
                public void onClick(View v) {
                    // The dialog is cancelable, so back or an outside tap closes it without
                    // calling dialogListener, and no intent is sent.
                    new AlertDialog.Builder(itemView.getContext())
                            .setMessage("Yeni kişi oluştur veya var olana ekle?")
                            .setCancelable(true)
                            .setPositiveButton("YENİ",
                                    dialogListener)
                            .setNegativeButton("VAR OLAN",
                                    dialogListener)
                            .show()
                    ;
                }
            });
        }

        private void addDetailRows(ContactItem contact,
                                   int pos) {
            // Each entry's getTypeLabel needs these resources to turn its type into display text.
            Resources resources = itemView.getResources();

            // Cells are appended in a fixed order: phones, emails, addresses, extras, then events.
            // An empty list adds nothing.
            List<PhoneEntry> phones = contact.getPhones();
            if (!phones.isEmpty()) {
                for (PhoneEntry entry : phones) {
                    // Inflating with a null parent ignores the cell root's layout_ attributes, so
                    // the container's default layout params apply when addView adds the cell.
                    View rootView = LayoutInflater
                            .from(itemView.getContext())
                            .inflate(R.layout.cell_send_contact_phone,
                                    null,
                                    false);

                    TextView phoneView = rootView.findViewById(R.id.phone);
                    TextView phoneTagView = rootView.findViewById(R.id.phone_tag);

                    phoneView.setText(entry.getNumber());
                    phoneTagView.setText(entry.getTypeLabel(resources));
                    container.addView(rootView);
                }
            }

            List<EmailEntry> emails = contact.getEmails();
            if (!emails.isEmpty()) {
                for (EmailEntry entry : emails) {
                    View rootView = LayoutInflater
                            .from(itemView.getContext())
                            .inflate(R.layout.cell_send_contact_email,
                                    null,
                                    false);

                    TextView mailView = rootView.findViewById(R.id.mail);
                    TextView mailTagView = rootView.findViewById(R.id.mail_tag);

                    mailView.setText(entry.getAddress());
                    mailTagView.setText(entry.getTypeLabel(resources));
                    container.addView(rootView);
                }
            }

            List<PostalAddress> addresses = contact.getAddresses();
            if (!addresses.isEmpty()) {
                for (PostalAddress entry : addresses) {
                    View rootView = LayoutInflater
                            .from(itemView.getContext())
                            .inflate(R.layout.cell_send_contact_address,
                                    null,
                                    false);

                    TextView addressView = rootView.findViewById(R.id.address);
                    TextView addressTagView = rootView.findViewById(R.id.address_tag);

                    addressView.setText(entry.getFormattedAddress());
                    addressTagView.setText(entry.getTypeLabel(resources));
                    container.addView(rootView);
                }
            }

            // Extras are shown as site cells, matching the Website rows they become when saved.
            List<ContactExtra> extras = contact.getExtras();
            if (!extras.isEmpty()) {
                for (ContactExtra entry : extras) {
                    View rootView = LayoutInflater
                            .from(itemView.getContext())
                            .inflate(R.layout.cell_send_contact_site,
                                    null,
                                    false);

                    TextView siteView = rootView.findViewById(R.id.site);
                    TextView siteTagView = rootView.findViewById(R.id.site_tag);

                    siteView.setText(entry.getValue());
                    // The tag is shown only for a non-empty label. Every cell is freshly inflated
                    // on each bind, so an empty label keeps the layout's default visibility and no
                    // state is left over from an earlier item.
                    if (!entry.getTypeLabel(resources).isEmpty()) {
                        siteTagView.setText(entry.getTypeLabel(resources));
                        siteTagView.setVisibility(View.VISIBLE);
                    }
                    container.addView(rootView);
                }
            }

            List<ContactEvent> events = contact.getEvents();
            if (!events.isEmpty()) {
                for (ContactEvent entry : events) {
                    View rootView = LayoutInflater
                            .from(itemView.getContext())
                            .inflate(R.layout.cell_send_contact_day,
                                    null,
                                    false);

                    TextView dayView = rootView.findViewById(R.id.day);
                    TextView dayTagView = rootView.findViewById(R.id.day_tag);

                    // The date text is shown as stored, without formatting.
                    dayView.setText(entry.getDate());
                    dayTagView.setText(entry.getTypeLabel(resources));
                    container.addView(rootView);
                }
            }

        }

        private void setName(String name) {
            nameText.setText(name);
        }

        /**
         * The photo string is handed to GlideUtils as the image source for this holder's
         * ImageView.
         */
        private void setPhoto(String photo) {
            GlideUtils.loadImageRemoteCached(itemView.getContext(),
                    this.photo,
                    photo,
                    false);

        }

        private void setCompany(String company) {
            // A null company throws here. An empty one clears the text and leaves the visibility
            // unchanged.
            companyText.setText(company);
            if (!company.isEmpty()) {
                companyText.setVisibility(View.VISIBLE);
            }
        }
    }
}
