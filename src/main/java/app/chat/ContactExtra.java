/*
 * Wraps a type code, value and label, but only getValue and getTypeName read them; getTypeLabel
 * always returns an empty string.
 */
package app.chat;

import android.content.res.Resources;

public class ContactExtra {

    private int type;
    private String label;

    private String value;

    public ContactExtra(){

    }

    public ContactExtra(int type, String value, String label) {

        this.type = type;
        this.value = value;
        this.label = label;
    }


    public String getValue() { return StringUtils.isNotEmpty(value) ? value : ""; }


    public String getTypeLabel(Resources res)
    {
        return "";
    }

    public String getTypeName()
    {
        // Only type 7 gets a name, and "other" maps back through VCardTypeMapper.extraLabelToType
        // to Organization.TYPE_OTHER.
        if (this.type != 7) {
            return "";
        }
        return "other";
    }

}
