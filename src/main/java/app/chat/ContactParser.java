/*
 * Converts contact lists to and from a JSON array string, and builds small JSON strings for
 * settings and locations. contactsToJson writes one object per contact: a name object, arrays of
 * phones, emails, addresses, websites and birthdays, and a company object. contactsFromJson reads
 * the same keys back and maps each label to an int type through VCardTypeMapper. Several keys
 * carry a differently named field (for example "displayname" holds getAccountId()), and the reader
 * stores each value back into that same field, so a round trip keeps the data. settingsToJson and
 * settingsFromJson pair up the same way over four keys.
 */
package app.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactParser {
    /**
     * Writes one object per contact with "name", "phones", "emails", "addresses", "websites",
     * "birthdays" and "company", and the reader requires all of them. Only JSONException is
     * caught, which gives null. Other runtime exceptions, such as from a null list or a null
     * getCompany(), reach the caller. An empty list gives "[]".
     */
    static public String contactsToJson(List<ContactItem> contacts) {
        try {
            JSONArray jsonModelList = new JSONArray();
            // Every list accessor (phones, emails, addresses, extras, events) is iterated, so none
            // of them may return null.
            for (ContactItem item : contacts) {
                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonName = new JSONObject();
                JSONArray jsonPhones = new JSONArray();


                // Key-to-field pairs are displayname/accountId, prefix/displayName,
                // given/givenName, additional/familyName, surname/middleName and
                // suffix/organization, and contactsFromJson reads them back into the same fields;
                // changing only one side moves values into the wrong fields.
                jsonName.put("displayname", item.getAccountId());
                jsonName.put("prefix", item.getDisplayName());
                jsonName.put("given", item.getGivenName());
                jsonName.put("additional", item.getFamilyName());
                jsonName.put("surname", item.getMiddleName());
                jsonName.put("suffix", item.getOrganization());

                jsonRoot.put("name", jsonName);

                //phones
                for (PhoneEntry phone : item.getPhones()) {
                    JSONObject jsonPhone = new JSONObject();
                    jsonPhone.put("tel", phone.getNumber());
                    jsonPhone.put("type", phone.getTypeName());
                    jsonPhones.put(jsonPhone);
                }
                // Each array is written even when empty, because the reader calls getJSONArray for
                // it and fails on a missing key.
                jsonRoot.put("phones", jsonPhones);


                //emails
                JSONArray jsonEmails = new JSONArray();
                for (EmailEntry email : item.getEmails()) {
                    JSONObject jsonEmail = new JSONObject();
                    jsonEmail.put("mail", email.getAddress());
                    jsonEmail.put("type", email.getTypeName());
                    jsonEmails.put(jsonEmail);
                }
                jsonRoot.put("emails", jsonEmails);


                JSONArray jsonAddresses = new JSONArray();
                for (PostalAddress address : item.getAddresses()) {
                    JSONObject jsonAddress = new JSONObject();
                    // The reader passes these six values to the PostalAddress constructor
                    // positionally in the order fulladdress, street, city, state, country,
                    // postcode, so this key set and that argument order must stay in step.
                    jsonAddress.put("fulladdress", address.getStreet());
                    jsonAddress.put("street", address.getCity());
                    jsonAddress.put("city", address.getRegion());
                    jsonAddress.put("state", address.getPostalCode());
                    jsonAddress.put("country", address.getCountry());
                    jsonAddress.put("postcode", address.getPoBox());
                    jsonAddress.put("type", address.getTypeName());
                    jsonAddresses.put(jsonAddress);
                }
                jsonRoot.put("addresses", jsonAddresses);


                JSONArray jsonWebsites = new JSONArray();
                // Extras are written under "websites" with an "url" key, and events further down
                // under "birthdays" with a "date" key; the reader uses these same names.
                for (ContactExtra extra : item.getExtras()) {
                    JSONObject jsonWebsite = new JSONObject();
                    jsonWebsite.put("url", extra.getValue());
                    jsonWebsite.put("type", extra.getTypeName());
                    jsonWebsites.put(jsonWebsite);
                }
                jsonRoot.put("websites", jsonWebsites);


                JSONArray jsonBirthdays = new JSONArray();
                for (ContactEvent extra : item.getEvents()) {
                    JSONObject jsonWebsite = new JSONObject();
                    jsonWebsite.put("date", extra.getDate());
                    jsonWebsite.put("type", extra.getTypeName());
                    jsonBirthdays.put(jsonWebsite);
                }
                jsonRoot.put("birthdays", jsonBirthdays);


                // The company fields come from getCompany(), and the reader stores them back with
                // setCompany().
                JSONObject jsonCompany = new JSONObject();
                jsonCompany.put("companyname", item.getCompany().getCompany());
                jsonCompany.put("companytitle", item.getCompany().getTitle());
                jsonCompany.put("type", item.getCompany().getLabel());
                jsonRoot.put("company", jsonCompany);


                //add root obj to list
                jsonModelList.put(jsonRoot);
            }
            return jsonModelList.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("!!!", "ContactModelListToJSON JSONParse hatasi");
            return null;
        }
    }

    /**
     * Missing string keys become "" through optString, but a missing "name" or "company" object,
     * or any missing array, throws inside the loop. The catch then returns the contacts finished
     * so far, dropping the current one and all after it. Text that is not a JSON array gives an
     * empty list.
     */
    static public List<ContactItem> contactsFromJson(String jsonData) {
        List<ContactItem> modelList = new ArrayList<>();
        try {
            JSONArray jsonModelList = new JSONArray(jsonData);
            // Each element must be a JSON object; any other element throws and ends parsing at
            // that index.
            for (int i = 0; i < jsonModelList.length(); ++i) {
                ContactItem item = new ContactItem();
                JSONObject object = new JSONObject();
                JSONArray iArray = new JSONArray();
                JSONObject iObject = new JSONObject();

                //root
                object = jsonModelList.getJSONObject(i);
                //name
                JSONObject jsonName = object.getJSONObject("name");

                String accountid = jsonName.optString("displayname");
                String displayname = jsonName.optString("prefix");
                String given = jsonName.optString("given");
                String family = jsonName.optString("additional");
                String middlename = jsonName.optString("surname");
                String organization = jsonName.optString("suffix");

                item.setGivenName(given);
                item.setFamilyName(family);
                item.setMiddleName(middlename);
                item.setAccountId(accountid);
                item.setDisplayName(displayname);
                item.setOrganization(organization);


                //phone
                PhoneEntry phone = new PhoneEntry();
                iArray = object.getJSONArray("phones");
                for (int j = 0; j < iArray.length(); ++j) {
                    JSONObject iiObject = iArray.getJSONObject(j);
                    String number = iiObject.optString("tel");
                    String type = iiObject.optString("type");

                    // The entry keeps the label text as given and also its int type from the
                    // mapper, so both travel with the phone.
                    int typeint = VCardTypeMapper.phoneLabelToType(type);
                    // A new entry is built for each element, so the entries added to the contact
                    // are distinct objects.
                    phone = new PhoneEntry(typeint, number, type);
                    item.addPhone(phone);
                }

                //email
                EmailEntry email = new EmailEntry();
                iArray = object.getJSONArray("emails");
                for (int j = 0; j < iArray.length(); ++j) {
                    JSONObject iiObject = iArray.getJSONObject(j);
                    String mail = iiObject.optString("mail");
                    String type = iiObject.optString("type");

                    int typeint = VCardTypeMapper.emailLabelToType(type);
                    email = new EmailEntry(typeint, mail, type);
                    item.addEmail(email);
                }


                //address
                PostalAddress address = new PostalAddress();
                iArray = object.getJSONArray("addresses");
                for (int j = 0; j < iArray.length(); ++j) {
                    JSONObject iiObject = iArray.getJSONObject(j);
                    String fulladdres = iiObject.optString("fulladdress");
                    String street = iiObject.optString("street");
                    String city = iiObject.optString("city");
                    String state = iiObject.optString("state");
                    String country = iiObject.optString("country");
                    String postcode = iiObject.optString("postcode");
                    String type = iiObject.optString("type");

                    int typeint = VCardTypeMapper.addressLabelToType(type);
                    address = new PostalAddress(typeint, fulladdres, street, city, state, country, postcode, type);
                    item.addAddress(address);
                }


                //website
                ContactExtra extra = new ContactExtra();
                iArray = object.getJSONArray("websites");
                for (int j = 0; j < iArray.length(); ++j) {
                    JSONObject iiObject = iArray.getJSONObject(j);
                    String website = iiObject.optString("url");
                    String type = iiObject.optString("type");

                    int typeint = VCardTypeMapper.urlLabelToType(type);
                    extra = new ContactExtra(typeint, website, type);
                    item.addExtra(extra);
                }

                //birthday
                ContactEvent event = new ContactEvent();
                iArray = object.getJSONArray("birthdays");
                for (int j = 0; j < iArray.length(); ++j) {
                    JSONObject iiObject = iArray.getJSONObject(j);
                    String date = iiObject.optString("date");
                    String type = iiObject.optString("type");

                    int typeint = VCardTypeMapper.eventLabelToType(type);
                    event = new ContactEvent(typeint, date, type);
                    item.addEvent(event);
                }

                //company
                CompanyEntry company = new CompanyEntry();
                iObject = object.getJSONObject("company");

                String companyname = iObject.optString("companyname");
                String companytitle = iObject.optString("companytitle");
                String type = iObject.optString("type");
                // The company label is mapped with extraLabelToType, and the result, the name, the
                // title and the label go into one CompanyEntry.
                int typeint = VCardTypeMapper.extraLabelToType(type);
                company = new CompanyEntry(typeint, companyname, companytitle, type);
                item.setCompany(company);

                // A contact is added only after all of its sections parsed, so one that fails part
                // way never appears in the result.
                modelList.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }

    /**
     * All four getString calls run before any setter, so a single missing key leaves the returned
     * GlobalSettings with none of these fields set; the exception is only printed. Each key goes
     * back into the field that settingsToJson read it from, for example "fontsize" into
     * setReadReceipts.
     */
    public static GlobalSettings settingsFromJson(String json) {
        GlobalSettings settings = new GlobalSettings();
        try {
            JSONObject jsonRoot = new JSONObject(json);

            // Extract fields
            String fontSize = jsonRoot.getString("fontsize");
            String notificationSound = jsonRoot.getString("notificationsound");
            String theme = jsonRoot.getString("theme");
            String autoDownload = jsonRoot.getString("autodownload");

            // Map to GlobalSettings
            settings.setReadReceipts(fontSize);
            settings.setLastSeenVisibility(notificationSound);
            settings.setVisibilityMode(theme);
            settings.setEnabled(autoDownload);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * Returns "" if building the object fails; settingsFromJson treats "" as unparsable and
     * returns default settings.
     */
    public static String settingsToJson(GlobalSettings settings) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("fontsize", settings.getReadReceipts());
            jsonRoot.put("notificationsound", settings.getLastSeenVisibility());
            jsonRoot.put("theme", settings.getVisibilityMode());
            jsonRoot.put("autodownload", settings.getEnabled());
            return jsonRoot.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The coordinates are stored as the given strings with no numeric check;
     * LocationHelper.extractInfo reads the "info" key back. Returns "" if building fails.
     */
    public static String locationToJson(String latitude,String longitude,String info) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("latitude", latitude);
            jsonRoot.put("longitude", longitude);
            jsonRoot.put("info",info);
            return jsonRoot.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
