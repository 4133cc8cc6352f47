/*
 * Describes a product preset: a reference, a description, a url, a product id, a focal range and
 * an enabled flag. It can be built from arguments, from a cursor or from a Parcel. Apart from
 * update, which resets every field from arguments, the class offers only getters.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Preset implements Parcelable {

    private int id;
    private String ref;
    private String description;
    private int idProd;
    private Double minFocal;
    private Double maxFocal;
    private String url;
    private Boolean enabled;

    public Preset(int id, String ref, int idProd, Double minFocal, Double maxFocal, String url, String description, boolean enabled) {
        // A null maxFocal falls back to minFocal, so a single value gives a point range.
        this.update(id, ref, idProd, minFocal, maxFocal, url, description, enabled);
    }

    /**
     * Expects columns in this order: id, ref, description, url, idProd, minFocal, maxFocal, enabled.
     */
    public Preset(Cursor c) {
        this.id = c.getInt(0);
        this.ref = c.getString(1);
        this.description = c.getString(2);
        this.url = c.getString(3);
        this.idProd = c.getInt(4);
        // getDouble's result is autoboxed, so a preset read from a cursor always has non-null
        // focal values.
        this.minFocal = c.getDouble(5);
        this.maxFocal = c.getDouble(6);
        this.enabled = AppUtils.intToBoolean(c.getInt(7));
    }

    /**
     * Reads fields in cursor column order, matching writeToParcel, not in the order of the
     * constructor's parameters.
     */
    public Preset(Parcel in) {
        this.id = in.readInt();
        this.ref = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.idProd = in.readInt();
        this.minFocal = in.readDouble();
        this.maxFocal = in.readDouble();
        this.enabled = AppUtils.intToBoolean(in.readInt());

    }

    public static final Creator<Preset> CREATOR = new Creator<Preset>() {
        @Override
        public Preset createFromParcel(Parcel in) {
            return new Preset(in);
        }

        @Override
        public Preset[] newArray(int size) {
            return new Preset[size];
        }
    };

    public String getRef() {
        return ref;
    }

    /**
     * Assigns all eight fields. The constructor delegates here, so a new preset and a reused one
     * get the same maxFocal fallback: minFocal 2.8 with maxFocal null stores 2.8 for both.
     */
    public void update(int id, String ref, int idProd, Double minFocal, Double maxFocal, String url, String description, boolean enabled) {
        this.id = id;
        this.ref = ref;
        this.idProd = idProd;
        this.minFocal = minFocal;
        this.maxFocal = maxFocal != null ? maxFocal : minFocal;
        this.url = url;
        this.description = description;
        this.enabled = enabled;
    }

    public Double getMinFocal() {
        return minFocal;
    }

    public Double getMaxFocal() {
        return maxFocal;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public int getIdProd() {
        return idProd;
    }

    /**
     * writeDouble takes a primitive, so minFocal and maxFocal must be non-null when parcelling.
     * enabled goes through AppUtils.booleanToInt as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.ref);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeInt(this.idProd);
        dest.writeDouble(this.minFocal);
        dest.writeDouble(this.maxFocal);
        dest.writeInt(AppUtils.booleanToInt(this.enabled));
    }
}
