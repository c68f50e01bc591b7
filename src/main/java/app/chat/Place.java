/*
 * Holds one search or geocoding result: a comma-separated name, a marker icon resource,
 * coordinates, an optional type, a selection flag and an id. It moves between Android components
 * as a Parcelable, and the Parcel constructor reads back exactly what writeToParcel writes.
 * PlacesAdapter reads the name, type, selection and id to draw its rows.
 */
package app.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * json den döndürdügümuz place object'lerini temsil eden bir class'dir
 * place object'leri bu modele dönüstürülür
 *
 */
public class Place implements Parcelable {
    protected String name;
    private PlaceType type;
    protected int iconRes;
    protected double latitude;
    protected double longitude;
    /**
     * No constructor in this class sets flags; it is only copied through the parcel.
     */
    protected int flags;
    private boolean selected;
    private int placeId;

    public Place() {
    }

    /**
     * Boxes the primitive field, so an id that was never set reads as 0.
     */
    public Integer getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PlaceType getType() {
        return type;
    }

    /**
     *
     * @param name Şehir,İlçe,Mahalle,Yol gibi değerleri gösteren, virgülle ayrılmış bir String
     * @param iconRes İşaretçi olarak kullanılacak drawable kaynak id'si
     * @param latitude Enlem
     * @param longitude Boylam
     */
    public Place(String name, int iconRes, double latitude, double longitude, PlaceType type) {
        this.name = name;
        this.iconRes = iconRes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    /**
     * Leaves type null; ReverseGeocoder builds its places this way.
     */
    public Place(String name, int iconRes, double latitude, double longitude) {
        this.name = name;
        this.iconRes = iconRes;
        this.latitude = latitude;
        this.longitude = longitude;
    }


    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one side without
     * the other shifts every later value. type, selected and placeId are not in the parcel and
     * come back as null, false and 0.
     */
    public Place(Parcel in) {
        name = in.readString();
        iconRes = in.readInt();
        flags = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     *
     * @return Adres olarak ifade edilen String
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return Boylam degeri
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     *
     * @return Enlem degeri
     */
    public double getLatitude() {
        return latitude;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(iconRes);
        dest.writeInt(this.flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Two places are equal when the name and the exact coordinates match; icon, type, flags,
     * selection and id are ignored.
     */
    @Override
    public boolean equals(Object obj){
        if (!(obj instanceof Place))
            return false;
        Place p = (Place)obj;
        return (name.equals(p.name) && latitude==p.latitude && longitude==p.longitude);
    }
    
    /**
     * Android uses this to rebuild a Place from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
