/*
 * Holds one email address with a ContactsContract Email type code and custom label, and turns the
 * type into a localized Android label or a fixed lowercase name.
 */
package app.chat;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class EmailEntry {

    private int type;
    private String label;

    private String address;

    public EmailEntry(){

    }

    public EmailEntry(int type, String address, String label) {

        this.type = type;
        this.address = address;
        this.label = label;
    }


    public String getAddress() { return StringUtils.isNotEmpty(address) ? address : ""; }

    public String getLabel() {
        return StringUtils.isNotEmpty(label) ? label : "";
    }

    public String getTypeLabel(Resources res)
    {
        // For TYPE_CUSTOM the raw label field is returned, which may be null; other types get the
        // resource string for the code, with an empty fallback label.
        if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
            return this.label;
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(res, type, "").toString();
    }

    public String getTypeName()
    {
        // Of these names, "mobile" maps back to TYPE_MOBILE through
        // VCardTypeMapper.emailLabelToType, and "other" reaches TYPE_OTHER through its fallback;
        // unknown codes give "".
        switch(this.type){
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                return this.getLabel();
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return "other";
            default:
                return "";
        }
    }

}
