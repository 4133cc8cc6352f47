package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Column order of the Cursor constructor and the Parcel order must stay in step with each other.
 */
public class Preset implements Parcelable {

    private int id;
    private String label;
    private String code;
    private int rank;
    private Double lowValue;
    private Double highValue;
    private String note;
    private Boolean enabled;

    public Preset(int id, String label, int rank, Double lowValue, Double highValue, String note, String code, boolean enabled) {
        // A null highValue falls back to lowValue, so a single value gives a point range.
        this.update(id, label, rank, lowValue, highValue, note, code, enabled);
    }

    /**
     * Expects columns in this order: id, label, code, note, rank, low, high, enabled.
     */
    public Preset(Cursor c) {
        this.id = c.getInt(0);
        this.label = c.getString(1);
        this.code = c.getString(2);
        this.note = c.getString(3);
        this.rank = c.getInt(4);
        this.lowValue = c.getDouble(5);
        this.highValue = c.getDouble(6);
        this.enabled = AppUtils.intToBoolean(c.getInt(7));
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; reorder both or neither.
     */
    public Preset(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        this.code = in.readString();
        this.note = in.readString();
        this.rank = in.readInt();
        this.lowValue = in.readDouble();
        this.highValue = in.readDouble();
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

    public String getLabel() {
        return label;
    }

    public void update(int id, String label, int rank, Double lowValue, Double highValue, String note, String code, boolean enabled) {
        this.id = id;
        this.label = label;
        this.rank = rank;
        this.lowValue = lowValue;
        this.highValue = highValue != null ? highValue : lowValue;
        this.note = note;
        this.code = code;
        this.enabled = enabled;
    }

    public Double getLowValue() {
        return lowValue;
    }

    public Double getHighValue() {
        return highValue;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
        dest.writeString(this.code);
        dest.writeString(this.note);
        dest.writeInt(this.rank);
        dest.writeDouble(this.lowValue);
        dest.writeDouble(this.highValue);
        dest.writeInt(AppUtils.booleanToInt(this.enabled));
    }
}
