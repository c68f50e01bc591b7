/*
 * Translates ez-vcard phone, email and address types into ContactsContract type codes, along with
 * free-text labels for phones, emails, addresses, websites, events and organization extras. Each
 * kind has an unmodifiable lookup map built once in the static block. The type methods walk a
 * property's types and return the first with a mapping, while the label methods look up a string.
 * Phone, email and address labels must match exactly, website labels are lowercased first, and
 * event and extra labels match when they contain a key. Unknown input falls back to TYPE_CUSTOM
 * for addresses and websites and to TYPE_OTHER for the rest.
 */
package app.chat;

import android.provider.ContactsContract;

import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VCardTypeMapper {

    /**
     * The type maps are keyed on ez-vcard parameter objects; the label maps are keyed on the
     * library's value string for the same types, plus extra plain keys such as "mobile".
     */
    private static final Map<TelephoneType, Integer> phoneTypes;
    private static final Map<String, Integer> phoneLabels;

    private static final Map<EmailType, Integer> emailTypes;
    private static final Map<String, Integer> emailLabels;

    private static final Map<AddressType, Integer> addressTypes;
    private static final Map<String, Integer> addressLabels;

    private static final Map<String, Integer> urlLabels;

    private static final Map<String, Integer> eventLabels;

    private static final Map<String, Integer> extraLabels;

    static {
        Map<TelephoneType, Integer> typeMap = new HashMap<>();
        typeMap.put(TelephoneType.BBS, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        typeMap.put(TelephoneType.CELL, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        typeMap.put(TelephoneType.HOME, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        typeMap.put(TelephoneType.WORK, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        typeMap.put(TelephoneType.VOICE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        // Wrapping in unmodifiableMap keeps the shared static tables from being changed after
        // class initialization.
        phoneTypes = Collections.unmodifiableMap(typeMap);

        Map<String, Integer> labelMap = new HashMap<>();
        labelMap.put(TelephoneType.BBS.getValue(), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        labelMap.put(TelephoneType.CELL.getValue(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        labelMap.put(TelephoneType.HOME.getValue(), ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        labelMap.put(TelephoneType.WORK.getValue(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        labelMap.put(TelephoneType.VOICE.getValue(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        // The plain label "mobile" is added beside CELL's value, so it also gives TYPE_MOBILE.
        labelMap.put("mobile", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        phoneLabels = Collections.unmodifiableMap(labelMap);

        Map<EmailType, Integer> typeEmailMap = new HashMap<>();
        typeEmailMap.put(EmailType.HOME, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        typeEmailMap.put(EmailType.WORK, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        emailTypes = Collections.unmodifiableMap(typeEmailMap);

        Map<String, Integer> labelEmailMap = new HashMap<>();
        labelEmailMap.put(EmailType.HOME.getValue(), ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        labelEmailMap.put(EmailType.WORK.getValue(), ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        // No ez-vcard email type is mapped to TYPE_MOBILE, so only the label "mobile" produces it.
        labelEmailMap.put("mobile", ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
        emailLabels = Collections.unmodifiableMap(labelEmailMap);

        Map<AddressType, Integer> typeAddressMap = new HashMap<>();
        typeAddressMap.put(AddressType.HOME, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        // Both "business" and WORK map to TYPE_WORK, so either vCard type yields a work address.
        typeAddressMap.put(AddressType.get("business"), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        typeAddressMap.put(AddressType.WORK, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        typeAddressMap.put(AddressType.get("other"), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        addressTypes = Collections.unmodifiableMap(typeAddressMap);

        Map<String, Integer> labelAddressMap = new HashMap<>();
        labelAddressMap.put(AddressType.HOME.getValue(), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        labelAddressMap.put(AddressType.get("business").getValue(), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        labelAddressMap.put(AddressType.WORK.getValue(), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        labelAddressMap.put(AddressType.get("other").getValue(), ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        addressLabels = Collections.unmodifiableMap(labelAddressMap);

        Map<String, Integer> labelUrlMap = new HashMap<>();
        labelUrlMap.put("home", ContactsContract.CommonDataKinds.Website.TYPE_HOME);
        labelUrlMap.put("work", ContactsContract.CommonDataKinds.Website.TYPE_WORK);
        labelUrlMap.put("homepage", ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
        labelUrlMap.put("profile", ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
        urlLabels = Collections.unmodifiableMap(labelUrlMap);

        Map<String, Integer> labelEvnetMap = new HashMap<>();
        labelEvnetMap.put("anniversary", ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
        labelEvnetMap.put("other", ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
        labelEvnetMap.put("birthday", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        eventLabels = Collections.unmodifiableMap(labelEvnetMap);

        Map<String, Integer> labelExtraMap = new HashMap<>();
        labelExtraMap.put("work", ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
        labelExtraMap.put("other", ContactsContract.CommonDataKinds.Organization.TYPE_OTHER);
        extraLabels = Collections.unmodifiableMap(labelExtraMap);
    }

    public static int phoneLabelToType(String label) {
        // The lookup is exact and case-sensitive: null, or a label differing from a key only in
        // case, misses and gives TYPE_OTHER.
        Integer type = phoneLabels.get(label);
        if(type != null) return type;
        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    public static int phoneToType(Telephone phone) {
        // The first of the phone's types that has a mapping wins, in the order getTypes() returns
        // them; a number typed only as FAX gets TYPE_OTHER.
        for (TelephoneType type : phone.getTypes()) {
            Integer typeValue = phoneTypes.get(type);
            if(typeValue != null) return typeValue;
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    /**
     * The lookup is exact and case-sensitive. Null and unmatched labels return TYPE_OTHER.
     */
    public static int emailLabelToType(String label) {
        Integer type = emailLabels.get(label);
        if(type != null) return type;
        return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }

    /**
     * Only HOME and WORK are mapped, so an email typed only as INTERNET gets TYPE_OTHER.
     */
    public static int emailToType(Email email) {
        for (EmailType type : email.getTypes()) {
            Integer typeValue = emailTypes.get(type);
            if(typeValue != null) return typeValue;
        }
        return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }

    /**
     * Unlike phones and emails, an unmatched or null address label gives TYPE_CUSTOM.
     */
    public static int addressLabelToType(String label) {
        Integer type = addressLabels.get(label);
        if(type != null) return type;
        return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
    }

    public static int addressToType(Address address) {
        // An address typed both HOME and WORK gets whichever of the two getTypes() lists first.
        for (AddressType type : address.getTypes()) {
            Integer typeValue = addressTypes.get(type);
            if(typeValue != null) return typeValue;
        }
        return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
    }

    public static int urlLabelToType(String label) {
        // A null label returns early because toLowerCase would fail on it.
        if(label == null) return ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
        // Lowercasing makes "HOME" match "home", but the match is otherwise exact, so "home page"
        // gives TYPE_CUSTOM.
        label = label.toLowerCase();
        Integer type = urlLabels.get(label);
        if(type != null) return type;
        return ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
    }

    public static int eventLabelToType(String label) {
        if(label == null) return ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        label = label.toLowerCase();
        // A label matches if it contains a key anywhere: "Wedding Anniversary" becomes "wedding
        // anniversary" and gives TYPE_ANNIVERSARY. HashMap iteration order is unspecified, so a
        // label containing two keys may give either type.
        for(Map.Entry<String,Integer> e : eventLabels.entrySet()) {
            if(label.contains(e.getKey())) return e.getValue();
        }
        return ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
    }

    public static int extraLabelToType(String label) {
        if(label == null) return ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
        label = label.toLowerCase();
        // Substring matching also catches words that merely include a key, so "homework" gives
        // TYPE_WORK; "Other work" contains both keys and gets whichever the HashMap yields first.
        for(Map.Entry<String,Integer> e : extraLabels.entrySet()) {
            if(label.contains(e.getKey())) return e.getValue();
        }
        return ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
    }
}
