/*
 * Holds one contact phone number with its Android Phone type and custom label, and turns the type
 * into either a localized display label or a short type name.
 */
package app.chat;

import android.content.res.Resources;
import android.provider.ContactsContract;

/**
 * Holds one phone number. type is a Phone TYPE_* constant, and label is used for TYPE_CUSTOM.
 */
public class PhoneEntry {

    private int type;
    private String label;

    private String number;

    /**
     * Leaves every field at its default; the getters then return "" for the unset number and
     * label.
     */
    public PhoneEntry(){

    }

    public PhoneEntry(int type, String number, String label) {

        this.type = type;
        this.number = number;
        this.label = label;
    }

    public String getNumber() { return StringUtils.isNotEmpty(number) ? number : ""; }

    public String getLabel() {
        return StringUtils.isNotEmpty(label) ? label : "";
    }

    public String getTypeLabel(Resources res)
    {
        // A custom type shows the stored label as is, without going through resources.
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            return this.label;
        // Other types get the platform's localized label for that constant.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
    }

    /**
     * "home", "work", "mobile" and "voice" map back through VCardTypeMapper.phoneLabelToType.
     */
    public String getTypeName()
    {
        // TYPE_OTHER gives "voice", not "other"; any type not listed, such as a fax type, gives
        // "".
        switch(this.type){
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return this.getLabel();
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "voice";
            default:
                return "";
        }
    }
}
