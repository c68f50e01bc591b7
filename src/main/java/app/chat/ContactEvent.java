/*
 * Holds one contact event as a ContactsContract Event type code, a date string and a custom label,
 * and turns the type into either a localized label from Android resources or a fixed lowercase
 * name.
 */
package app.chat;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class ContactEvent {
    private int type;
    private String date;
    private String label;

    public ContactEvent(){

    }

    public ContactEvent(int type, String date, String label) {

        this.type = type;

        this.date = date;
        this.label = label;
    }


    public String getDate() {
        return StringUtils.isNotEmpty(date) ? date : "";
    }

    public String getLabel() {
        return StringUtils.isNotEmpty(label) ? label : "";
    }

    public String getTypeLabel(Resources res)
    {
        // For TYPE_CUSTOM the raw label field is returned, so the result can be null here, unlike
        // getLabel().
        if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)
            return this.label;
        return ContactsContract.CommonDataKinds.Event.getTypeLabel(res, type, "").toString();
    }

    public String getTypeName()
    {
        // The names "anniversary", "other" and "birthday" are keys that
        // VCardTypeMapper.eventLabelToType matches, so each maps back to the same type; unknown
        // codes give "".
        switch(this.type){
            case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                return this.getLabel();
            case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                return "anniversary";
            case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                return "birthday";
            default:
                return "";
        }
    }
}
