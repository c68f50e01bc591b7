/*
 * Holds one structured postal address: a ContactsContract StructuredPostal type code, a custom
 * label and six text parts. Each part getter falls back to an empty string when
 * StringUtils.isNotEmpty rejects the field. getFormattedAddress builds on those getters rather
 * than on the raw fields. The type is shown either as a localized Android label or as a fixed
 * lowercase name.
 */
package app.chat;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class PostalAddress {

    private int type;
    private String label;

    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String country;
    private String poBox;

    public PostalAddress(){

    }

    public PostalAddress(int type, String street, String city, String region, String postalCode, String country, String poBox, String label) {

        this.type = type;
        this.street = street;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
        this.poBox = poBox;
        this.label = label;
    }

    public String getStreet() {
        return StringUtils.isNotEmpty(street) ? street : "";
    }

    public String getCity() {
        return StringUtils.isNotEmpty(city) ? city : "";
    }


    public String getRegion() {
        return StringUtils.isNotEmpty(region) ? region : "";
    }

    public String getPostalCode() {
        return StringUtils.isNotEmpty(postalCode) ? postalCode : "";
    }


    public String getCountry() {
        return StringUtils.isNotEmpty(country) ? country : "";
    }

    public String getPoBox() {
        return StringUtils.isNotEmpty(poBox) ? poBox : "";
    }

    /**
     * The non-empty parts joined with ", ": street, PO box, postal code, city, region, country.
     */
    public String getFormattedAddress() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{getStreet(), getPoBox(), getPostalCode(), getCity(), getRegion(), getCountry()}) {
            // Skipping empty parts before the separator is added keeps commas only between present
            // parts: street "S" and city "C" with nothing else give "S, C", not "S, , , C, , ".
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(part);
        }
        return sb.toString();
    }

    public String getLabel() {
        return StringUtils.isNotEmpty(label) ? label : "";
    }

    public String getTypeLabel(Resources res)
    {
        // TYPE_CUSTOM returns the raw label field, which can be null, unlike getLabel().
        if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
            return this.label;
        return ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(res, type, "").toString();
    }

    public String getTypeName()
    {
        // The no-argument constructor leaves type at 0, which is TYPE_CUSTOM, so such an address
        // reports its label, or "" when none is set.
        switch(this.type){
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                return this.getLabel();
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                return "other";
            default:
                return "";
        }
    }

}
