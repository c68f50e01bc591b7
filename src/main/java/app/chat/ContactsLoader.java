/*
 * Loads data from the Android contacts provider on background threads and passes the results to
 * callbacks supplied by the caller. Each public fetch method creates one AsyncTask from the nested
 * AsyncTasks class and executes it. The task's doInBackground runs the content-resolver queries
 * off the main thread, and onPostExecute hands the result to the callback on the main thread.
 * Several paths normalize phone numbers with libphonenumber: they parse with default region "TR",
 * format as E.164 and drop the leading plus sign. The details task fills in the ContactItem
 * objects it is given rather than building new ones.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static. Callers start work through the fetch methods and receive results only
 * through the nested callback interfaces.
 */
public class ContactsLoader {
    // Constants for column names in the query cursor
    private static String[] NAME_PHONE_COLUMNS = new String[] {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    private static String[] CONTACT_COLUMNS = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };
    // The callback interface
    public interface ContactListCallback {
        /**
         * Called when the contact list rows have been loaded from the device
         * contacts database.
         *
         * @param rowList the loaded contact rows
         */
        void onContactsLoaded(List<ContactItem> rowList);
    }
    /**
     * Receives the same list that was passed to fetchContactDetails, after its items have been
     * filled in.
     */
    public interface ContactDetailsCallback {
        void onContactDetailsLoaded(List<ContactItem> rowList);
    }
    /**
     * Receives null when there are no contacts, or when the most recently updated contact yields
     * no phone row.
     */
    public interface FirstContactCallback {
        void onContactFound(UserAccount rowList);
    }
    /**
     * Keys are phone numbers normalized to E.164 digits without the plus sign, and values are
     * contact display names.
     */
    public interface PhoneMapCallback {
        void onPhoneMapLoaded(Map<String,String> rowList);
    }
    /**
     * Generic single-value callback, used here by fetchPhoneNameMap.
     */
    public interface ValueCallback2<T> {
        void onResult(T value);
    }
    /**
     * Receives an empty string when no contact matches the number.
     */
    public interface NameCallback {
        void onNameLoaded(String name);
    }
    /**
     * Starts a PhoneNameMapTask, which maps every parseable phone number on the device to its
     * contact's display name. Each call runs a new provider query, and the callback runs on the
     * main thread.
     */
    public static void fetchPhoneNameMap(Activity context, final ValueCallback2<Map<String,String>> callback, boolean forceLoad) {
        new AsyncTasks.PhoneNameMapTask(context, callback, forceLoad).execute();
    }
    /**
     * Create and configure a background {@link AsyncTask} to load the ContactItem rows
     * from the device contacts database.
     *
     * @param callback an object to call when the contact rows are available
     *
     */
    public static void fetchContactList(Activity context, ContactListCallback callback, boolean forceLoad) {
        // AsyncTask instances must be created and executed on the main thread, so every fetch
        // method must be called from there. Each call builds a new task because an AsyncTask can
        // run only once.
        new AsyncTasks.ContactListTask(context, callback, forceLoad).execute();
    }
    /**
     * Each ContactItem in the list must carry a contact _ID in its lookup-key field, which is how
     * queryContacts fills it. The task writes into these same objects on a worker thread and
     * passes the same list back.
     */
    public static void fetchContactDetails(Activity context, ContactDetailsCallback callback, List<ContactItem> forceLoad) {
        new AsyncTasks.ContactDetailsTask(context, callback, forceLoad).execute();
    }
    /**
     * Reads the most recently updated contact and builds a UserAccount from its name and its first
     * phone number.
     */
    public static void fetchFirstContact(Activity context, FirstContactCallback callback) {
        new AsyncTasks.FirstContactTask(context, callback).execute();
    }
    /**
     * lastContactFetchDayStr is bound to CONTACT_LAST_UPDATED_TIMESTAMP >= ?, whose values are
     * epoch milliseconds. It should therefore be a decimal millisecond string. Only contacts
     * updated at or after that moment are mapped.
     */
    public static void fetchContactsSince(Activity context, String lastContactFetchDayStr, PhoneMapCallback callback) {
        new AsyncTasks.ContactPhoneMapTask(context, lastContactFetchDayStr, callback).execute();
    }
    /**
     * Accepts any Context, not just an Activity. The number in `from` is matched through the
     * provider's PhoneLookup filter.
     */
    public static void fetchDisplayName(Context context, String from, final NameCallback callback) {
        new AsyncTasks.DisplayNameTask(context, from, callback).execute();
    }

    /**
     * The actual query for the contacts rows.
     */
    private static List<ContactItem> queryContacts(Activity context) {
        // Run query
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
        String selection = null;
        String[] selectionArgs = null;
        // UPPER makes the sort case-insensitive. With plain binary ordering "Bob" would sort
        // before "alice" because uppercase letters come first; after UPPER, "ALICE" sorts before
        // "BOB".
        String sortOrder = "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ")ASC";

        List<ContactItem> contacts = new ArrayList<ContactItem>();
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        ContactItem contact;
        // An empty result skips the loop, so the method returns an empty list.
        if (cursor.moveToFirst()) {
            String contact_id = "";
            String name = "";
            Integer hasPhoneInt = 0;
            // Column indexes are looked up once, before the loop, and reused for every row.
            int nameIdx = cursor.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME
            );
            int idIdx = cursor.getColumnIndex(
                    ContactsContract.Contacts._ID
            );
            int phIdx = cursor.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER
            );
            do {
                // Any exception while reading a row drops only that row; the loop continues with
                // the next one.
                try {
                    contact_id = cursor.getString(idIdx);
                    name = cursor.getString(nameIdx);
                    hasPhoneInt = cursor.getInt(phIdx);
                    Log.d("!!!", "NAME: " + name + " ID: " + contact_id);

                    // Contacts that report no phone number are left out of the list.
                    if (hasPhoneInt > 0) {
                        contact = new ContactItem();
                        // The contact _ID is stored in the lookup-key field, and
                        // ContactDetailsTask later queries by _ID using that value, so the two
                        // must stay in step. The display name goes into the account-id field.
                        contact.setLookupKey(contact_id);
                        contact.setAccountId(name);
                        contacts.add(contact);
                    }
                } catch (Exception ex) {
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return contacts;
    }
    private static Map<String,String> queryPhoneNameMap(Activity context) {
        Map<String,String> phoneNames = new HashMap<>();

        // Run query
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // On the Phone data URI each row is one phone number joined with its contact's display
        // name. A contact with three numbers therefore yields three rows.
        String[] projection = NAME_PHONE_COLUMNS;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        PhoneNumberUtil phUtil = PhoneNumberUtil.getInstance();
        if (cursor.moveToFirst()) {
            String name = "";
            String phone = "";
            int phIdx = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            );
            int nameIdx = cursor.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME
            );
            do {
                try {
                    phone = cursor.getString(phIdx);
                    name = cursor.getString(nameIdx);
                    String normalizedPhone;
                    try {
                        // Numbers written without a country code are read as region "TR". E.164
                        // output starts with '+', which substring(1) removes; for example "+1 650
                        // 555 0100" becomes "16505550100".
                        normalizedPhone = phUtil.format(phUtil.parse(phone, "TR"), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
                    } catch (NumberParseException ex) {
                        Log.d("!!!", "NumberParseException was thrown: " + ex.toString());
                        // Unparseable numbers are left out of the map rather than stored.
                        normalizedPhone = null;
                    }
                    Log.d("!!!", "phNumber: " + phone);
                    Log.d("!!!", "phName: " + name);
                    // When the same normalized number appears on several rows, the name from the
                    // last row read wins, because put replaces the earlier value.
                    if (normalizedPhone != null)
                        phoneNames.put(normalizedPhone, name);
                } catch (Exception ex) {
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return phoneNames;
    }

    /**
     * The actual async tasks for the contacts rows.
     */
    static class AsyncTasks {
        /**
         * Background task to load the contact rows from the database,
         * and then call back into the calling activity when the
         * operation completes.
         */
        static class ContactListTask extends
                AsyncTask<Void, Void, List<ContactItem>> {
            /**
             * Supplies the content resolver that doInBackground queries.
             */
            private Activity activity;
            private ContactListCallback callback;
            boolean forceRefresh;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context an Activity context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private ContactListTask(Activity context, ContactListCallback callback, boolean forceRefresh) {
                this.activity = context;
                this.callback = callback;
                this.forceRefresh = forceRefresh;
            }

            /**
             * Runs on a worker thread. Its return value is passed to onPostExecute on the main
             * thread.
             */
            @Override
            protected List<ContactItem> doInBackground(Void... params) {
                return loadContacts();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread. Note that an {@link android.app.Activity} context is required.
             *
             * @return List of ContactItem rows loaded from the contacts database
             */
            protected List<ContactItem> loadContacts() {
                return queryContacts(this.activity);
            }

            /**
             * Runs on the main thread, so the callback may update UI directly.
             */
            @Override
            protected void onPostExecute(List<ContactItem> contacts) {
                deliverContacts(contacts);
            }

            protected void deliverContacts(List<ContactItem> contacts) {
                callback.onContactsLoaded(contacts);
            }
        }
        /**
         * Fills existing ContactItem objects with name parts, phones, emails, postal addresses,
         * websites, events and organization.
         */
        static class ContactDetailsTask extends
                AsyncTask<Void, Void, List<ContactItem>> {
            private Activity activity;
            private ContactDetailsCallback callback2;
            /**
             * This list is both the input and the task's result. The caller should leave it alone
             * until onContactDetailsLoaded fires, because its items are changed on the worker
             * thread.
             */
            private List<ContactItem> contacts;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context an Activity context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private ContactDetailsTask(Activity context, ContactDetailsCallback callback, List<ContactItem> contacts) {
                this.activity = context;
                this.callback2 = callback;
                this.contacts = contacts;
            }

            @Override
            protected List<ContactItem> doInBackground(Void... params) {
                return loadContactDetails();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread. Note that an {@link android.app.Activity} context is required.
             *
             * @return List of ContactItem rows loaded from the contacts database
             */
            protected List<ContactItem> loadContactDetails() {
                ContentResolver cr = this.activity.getContentResolver();
                for (ContactItem dContact : contacts) {
                    String contactId = dContact.getLookupKey();
                    // Each item's lookup key is used as the contact _ID. A deleted contact returns
                    // no rows, and its item is then left unchanged.
                    Cursor cur_c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                            ContactsContract.Contacts._ID + " = ?", new String[] {contactId}, null);
                    PhoneNumberUtil.getInstance();
                    // A null cursor is treated as zero rows, so the detail queries are skipped for
                    // that item.
                    int cno = cur_c != null ? cur_c.getCount() : 0;
                    if (cno > 0) {
                        while (cur_c.moveToNext()) {
                            String id = cur_c.getString(cur_c.getColumnIndex(ContactsContract.Contacts._ID));
                            cur_c.getString(cur_c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String orderBy = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                            String mimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                            String[] mimeParams = new String[] {
                                    mimeType, id
                            };
                            // The generic Data table holds every kind of detail row. Filtering on
                            // MIMETYPE keeps only structured-name rows for this contact.
                            String selNameSripParams =
                                            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?" +
                                            " AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
                            Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, selNameSripParams, mimeParams, orderBy);
                            if (nameCur != null) {
                                // With several name rows, each row overwrites the fields set by
                                // the one before, so the last row in given-name order wins.
                                while (nameCur.moveToNext()) {
                                    String givenName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                    String middleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                                    String familyName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                    String prefix = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                                    String suffix = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                                    nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                                    dContact.setGivenName(givenName);
                                    dContact.setFamilyName(middleName);
                                    dContact.setMiddleName(familyName);
                                    dContact.setDisplayName(prefix);
                                    dContact.setOrganization(suffix);
                                }
                            }
                            if (nameCur != null)
                                nameCur.close();

                            // The list is created fresh for each contact, so duplicate numbers are
                            // caught only within one contact, not across the list.
                            List<String> phoneNumbers = new ArrayList<>();
                            // Get the phone number
                            if (cur_c.getInt(cur_c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{id}, null);
                                while (pCur.moveToNext()) {
                                    String contactNumberStr = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Duplicates are detected on the number without whitespace
                                    String strippedNumber = contactNumberStr.replaceAll("\\s+","");
                                    // For example, "555 0100" and "5550100" both reduce to
                                    // "5550100", so only the first is added. The PhoneEntry keeps
                                    // the number as originally written, spaces included.
                                    if (phoneNumbers.contains(strippedNumber))
                                        continue;
                                    phoneNumbers.add(strippedNumber);
                                    int contactNumberTypeInt = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                    String contactNumberLabel = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                    dContact.addPhone(new PhoneEntry(contactNumberTypeInt, contactNumberStr, contactNumberLabel));
                                }
                                pCur.close();
                            }
                            Cursor emCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (emCur != null) {
                                while (emCur.moveToNext()) {
                                    String email = emCur.getString(
                                            emCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    int emTypeInt = emCur.getInt(emCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                    String emLabel = emCur.getString(emCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                                    // Every email row is added. Unlike phones, emails are not
                                    // de-duplicated.
                                    dContact.addEmail(new EmailEntry(emTypeInt, email, emLabel));
                                }
                            }
                            if (emCur != null)
                                emCur.close();
                            Cursor addresCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (addresCur != null) {
                                while (addresCur.moveToNext()) {
                                    String street = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                    String city = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                    String state = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                                    String country = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                                    String postalCode = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                    String formattedAddress = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                                    int typeInt = addresCur.getInt(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                                    String label = addresCur.getString(
                                            addresCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                                    // Both the provider's formatted address and the separate
                                    // address parts are stored on the entry.
                                    dContact.addAddress(new PostalAddress(typeInt, formattedAddress, street, city, state, country, postalCode, label));
                                }
                            }
                            if (addresCur != null)
                                addresCur.close();
                            // Websites, events and the organization all come from the generic Data
                            // table, chosen by MIME type plus contact id. The same selection shape
                            // is reused for each, with only the MIME type argument changed.
                            String extraParams = ContactsContract.Data.MIMETYPE + " = ?"
                                                + " AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                            String extraType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
                            String[] extraParamArr = new String[] {extraType, id};
                            Cursor extraCur = cr.query(ContactsContract.Data.CONTENT_URI, null, extraParams, extraParamArr, null);
                            if (extraCur != null) {
                                while (extraCur.moveToNext()) {
                                    String website = extraCur.getString(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
                                    int typeInt = extraCur.getInt(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                                    String label = extraCur.getString(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                                    dContact.addExtra(new ContactExtra(typeInt, website, label));
                                }
                            }
                            if (extraCur != null)
                                extraCur.close();

                            extraParams = ContactsContract.Data.MIMETYPE + " = ?"
                                    + " AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                            extraType = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
                            extraParamArr = new String[] {extraType, id};
                            extraCur = cr.query(ContactsContract.Data.CONTENT_URI, null, extraParams, extraParamArr, null);
                            if (extraCur != null) {
                                while (extraCur.moveToNext()) {
                                    String eventInfo = extraCur.getString(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                    int typeInt = extraCur.getInt(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                                    String label = extraCur.getString(
                                            extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                                    dContact.addEvent(new ContactEvent(typeInt, eventInfo, label));
                                }
                            }
                            if (extraCur != null)
                                extraCur.close();

                            extraParams = ContactsContract.Data.MIMETYPE + " = ?"
                                    + " AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                            extraType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
                            extraParamArr = new String[] {extraType, id};
                            extraCur = cr.query(ContactsContract.Data.CONTENT_URI, null, extraParams, extraParamArr, null);
                            // Only the first organization row is used. When there is none,
                            // moveToFirst returns false and the company stays unset.
                            if (extraCur != null && extraCur.moveToFirst()) {
                                String orgName = extraCur.getString(extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                String title = extraCur.getString(extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                                int type = extraCur.getInt(extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                                String label = extraCur.getString(extraCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
                                CompanyEntry company = new CompanyEntry(type, orgName, title, label);                           Log.d("!!!", "custom organization label: " + label);
                                dContact.setCompany(company);
                            }
                            if (extraCur != null)
                                extraCur.close();
                        }
                    }
                    if (cur_c != null)
                        cur_c.close();
                }
                // Returns the input list itself, whose items were changed in place.
                return contacts;
            }

            @Override
            protected void onPostExecute(List<ContactItem> contacts) {
                deliverDetails(contacts);
            }
            protected void deliverDetails(List<ContactItem> dContacts) {
                callback2.onContactDetailsLoaded(dContacts);
            }
        }
        static class FirstContactTask extends
                AsyncTask<Void, Void, UserAccount> {
            private Activity activity;
            private FirstContactCallback callback;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context an Activity context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private FirstContactTask(Activity context, FirstContactCallback callback) {
                this.activity = context;
                this.callback = callback;
            }

            @Override
            protected UserAccount doInBackground(Void... params) {
                return loadFirstContact();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread. Note that an {@link android.app.Activity} context is required.
             *
             * @return the most recently updated contact, or null if it has no phone number
             */
            protected UserAccount loadFirstContact() {
                // Run query
                final String id = ContactsContract.Contacts._ID;
                final String name = ContactsContract.Contacts.DISPLAY_NAME;
                final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                String[] projection = new String[] {
                        id,
                        name,
                        HAS_PHONE_NUMBER
                };
                String selection = null;
                String[] selectionArgs = null;
                // Sorting by descending last-update time puts the most recently changed contact in
                // the first row.
                String sortOrder = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " Desc";
                ContentResolver cr = this.activity.getContentResolver();
                Cursor cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                UserAccount contact = null;
                // Only that first row is examined. If it has no phone, the result is null even
                // when older contacts do have phones.
                if (cur.moveToNext()) {
                    String contactId = cur.getString(cur.getColumnIndex(id));
                    String contactNumber = "";
                    String contactName = cur.getString(cur.getColumnIndex(name));
                    Integer hasPhoneInt = cur.getInt(cur.getColumnIndex(HAS_PHONE_NUMBER));
                    if (hasPhoneInt > 0) {
                        String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                        selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                        selectionArgs = new String[] {contactId};
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
                                selection, selectionArgs, null);
                        // The break below means only the first phone row is used. If the phone
                        // query returns no rows, contact stays null.
                        while (pCur.moveToNext()) {
                            contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            PhoneNumberUtil phUtil = PhoneNumberUtil.getInstance();
                            String phCountryCode = "TR";
                            String normalizedNumber = null;
                            try {
                                // Same normalization as queryPhoneNameMap. On a parse failure
                                // normalizedNumber stays null, and the UserAccount is still
                                // returned with a null phone.
                                normalizedNumber = phUtil.format(phUtil.parse(contactNumber, phCountryCode), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
                            } catch (NumberParseException e) {
                                Log.d("!!!", "NumberParseException was thrown: " + e.toString());
                            }
                            // The provider's display name is used for both the contact name and
                            // the display name.
                            contact= new UserAccount();
                            contact.setContactName(contactName);
                            contact.setDisplayName(contactName);
                            contact.setPhone(normalizedNumber);
                            Log.i("!!!", "id: " + contactId);
                            Log.i("!!!", "Name: " + contactName);
                            Log.i("!!!", "Phone Number: " + contactNumber);
                            Log.i("!!!", "normalized Phone Number: " + normalizedNumber);
                            Log.i("!!!", "\n");
                            break;
                        }
                        pCur.close();
                    }
                    else {
                        cur.close();
                        Log.e("!!!", "Contact ID: " + contactId);
                        Log.e("!!!", "Person Name: " + contactName);
                    }
                }
                return contact;
            }
            @Override
            protected void onPostExecute(UserAccount contact) {
                deliverContact(contact);
            }
            protected void deliverContact(UserAccount dContact) {
                callback.onContactFound(dContact);
            }
        }
        static class ContactPhoneMapTask extends
                AsyncTask<Void, Void, Map<String,String>> {
            private Activity activity;
            private String sinceTimestamp;
            private PhoneMapCallback callback;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context an Activity context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private ContactPhoneMapTask(Activity context, String sinceTimestamp, PhoneMapCallback callback) {
                this.activity = context;
                this.sinceTimestamp = sinceTimestamp;
                this.callback = callback;
            }

            @Override
            protected Map<String,String> doInBackground(Void... params) {
                return loadPhoneMap();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread. Note that an {@link android.app.Activity} context is required.
             *
             * @return map of normalized phone numbers to contact names
             */
            protected Map<String,String> loadPhoneMap() {
                // Run query
                final String id = ContactsContract.Contacts._ID;
                final String name = ContactsContract.Contacts.DISPLAY_NAME;
                final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                String[] projection = new String[] {
                        id,
                        name,
                        HAS_PHONE_NUMBER
                };
                // The timestamp is passed as a bound selection argument, not concatenated into the
                // SQL.
                String selection = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + ">=?";
                String[] selectionArgs = new String[] {sinceTimestamp};
                String sortOrder = null;
                ContentResolver cr = this.activity.getContentResolver();
                Cursor cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                Map<String,String> result = new HashMap<>();
                String contactName;
                String contactNumber;
                // Every contact updated since the timestamp is visited. Unlike FirstContactTask,
                // this path maps all matching contacts, not just the newest.
                while (cur.moveToNext()) {
                    String contactId = cur.getString(cur.getColumnIndex(id));
                    contactNumber = "";
                    contactName = cur.getString(cur.getColumnIndex(name));
                    Integer hasPhoneInt = cur.getInt(cur.getColumnIndex(HAS_PHONE_NUMBER));
                    if (hasPhoneInt > 0) {
                        String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                        selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                        selectionArgs = new String[] {contactId};
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
                                selection, selectionArgs, null);
                        // The break below limits this to the first phone row of each contact. A
                        // contact's other numbers never reach the map.
                        while (pCur.moveToNext()) {
                            contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            PhoneNumberUtil phUtil = PhoneNumberUtil.getInstance();
                            String normalizedNumber;
                            try {
                                normalizedNumber = phUtil.format(phUtil.parse(contactNumber, "TR"), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
                            } catch (NumberParseException e) {
                                Log.d("!!!", "NumberParseException was thrown: " + e.toString());
                                normalizedNumber = null;
                            }
                            // If an earlier contact already has this number, its entry is replaced
                            // with this contact's name.
                            result.put(normalizedNumber, contactName);
                            Log.i("!!!", "id: " + contactId);
                            Log.i("!!!", "Name: " + contactName);
                            Log.i("!!!", "Phone Number: " + contactNumber);
                            Log.i("!!!", "normalized Phone Number: " + normalizedNumber);
                            Log.i("!!!", "\n");
                            break;
                        }
                        pCur.close();
                    }
                }
                cur.close();
                return result;
            }
            @Override
            protected void onPostExecute(Map<String,String> contact) {
                deliverPhoneMap(contact);
            }
            protected void deliverPhoneMap(Map<String,String> dContact) {
                callback.onPhoneMapLoaded(dContact);
            }
        }
        static class DisplayNameTask extends
                AsyncTask<Void, Void, String> {
            private Context context;
            private String phoneNumber;
            private NameCallback callback;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context a context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private DisplayNameTask(Context context, String phoneNumber, NameCallback callback) {
                this.context = context;
                this.phoneNumber =  phoneNumber;
                this.callback = callback;
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadDisplayName();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread.
             *
             * @return the display name for the phone number, or an empty string if none was found
             */
            protected String loadDisplayName() {
                String contactName = "";
                // Uri.encode escapes characters such as '+' or '#', so the number stays a single
                // path segment and is not read as URI syntax.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    // The first matching row wins. With no match, contactName keeps its initial
                    // empty string.
                    if (cursor.moveToFirst()) {
                        // Column 0 is DISPLAY_NAME, the only column in the projection.
                        contactName = cursor.getString(0);
                    }
                    cursor.close();
                }
                return contactName;
            }

            @Override
            protected void onPostExecute(String name) {
                deliverName(name);
            }
            protected void deliverName(String dName) {
                callback.onNameLoaded(dName);
            }
        }
        /**
         * Background task to load the phone number to name map from the database,
         * and then call back into the calling activity when the
         * operation completes.
         */
        static class PhoneNameMapTask extends
                AsyncTask<Void, Void, Map<String,String>> {
            private Activity activity;
            private ValueCallback2<Map<String,String>> callback;
            boolean forceRefresh;

            /**
             * Initialize the task for asynchronous contacts query.
             *
             * @param context an Activity context to use as the source of
             *                a (shared) content provider cursor
             * @param callback an object to call when the task is complete
             */
            private PhoneNameMapTask(Activity context, ValueCallback2<Map<String,String>> callback, boolean forceRefresh) {
                this.activity = context;
                this.callback = callback;
                this.forceRefresh = forceRefresh;
            }

            @Override
            protected Map<String,String> doInBackground(Void... params) {
                return loadPhoneNameMap();
            }

            /**
             * Query the contacts database. This query runs on a background
             * thread. Note that an {@link android.app.Activity} context is required.
             *
             * @return map of normalized phone numbers to contact names
             */
            protected Map<String,String> loadPhoneNameMap() {
                // Delegates to queryPhoneNameMap, so the same normalization and last-row-wins
                // rules apply.
                return queryPhoneNameMap(this.activity);
            }

            @Override
            protected void onPostExecute(Map<String,String> contacts) {
                deliverPhoneNameMap(contacts);
            }

            protected void deliverPhoneNameMap(Map<String,String> contacts) {
                // Called from onPostExecute, so the callback receives the map on the main thread.
                callback.onResult(contacts);
            }
        }
    }
}
