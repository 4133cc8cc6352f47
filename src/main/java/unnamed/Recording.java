/*
 * Holds one recording entry: id, name and code; ratio and value; start and end dates; an hd flag;
 * a recorder id; and days, height and storage with a unit and a suffix. It is filled from a cursor
 * by load, from a Parcel, or from a name, code, hd and value plus defaults, and setters can change
 * it afterwards. The cursor and the Parcel carry the same fourteen fields in the same order.
 * comment is in neither, so it is lost on both paths.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Recording implements Parcelable {

    private int id;
    private String name;
    private String comment;
    private String code;
    private double ratio;
    private double value;
    private Date startDate;
    private Date endDate;
    protected Boolean hd;
    protected Integer recorderId;
    protected int days;
    protected int height;
    protected double storage;
    protected String unit;
    protected String suffix;

    public Recording() {
    }

    public Recording(Cursor c){
        this.load(c);
    }

    /**
     * Reads fields in the order writeToParcel writes them. A recorderId that was written as -1 for
     * null comes back as -1, not null, and both dates are rebuilt from epoch milliseconds.
     */
    public Recording(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.code = in.readString();
        this.ratio = in.readDouble();
        this.value = in.readDouble();
        this.startDate = new Date(in.readLong());
        this.endDate = new Date(in.readLong());
        this.hd = AppUtils.intToBoolean(in.readInt());
        this.recorderId = in.readInt();
        this.days = in.readInt();
        this.height = in.readInt();
        this.storage = in.readDouble();
        this.unit = in.readString();
        this.suffix = in.readString();
    }

    /**
     * value is unboxed into a primitive double, so it must be non-null. Defaults: id 0, ratio 2,
     * both dates set to now, no recorder, zero days, height and storage, unit ESPACE by name, and
     * an empty suffix.
     */
    public Recording(String name, String code, Boolean hd, Double value) {
        this.id = 0;
        this.name = name;
        this.code = code;
        this.ratio = 2;
        this.value = value;
        this.startDate = new Date();
        this.endDate = new Date();
        this.hd = hd;
        this.recorderId = null;
        this.days = 0;
        this.height = 0;
        this.storage = 0;
        this.unit = MeasureMode.ESPACE.name();
        this.suffix = "";
    }

    public String getName() {
        return name;
    }

    public void setStorage(double storage) {
        this.storage = storage;
    }

    public void setDays(int days) {
        this.days = days;
    }

    /**
     * Column indices give id, name, code, ratio and value; then start and end dates as epoch
     * milliseconds; then hd as an int, recorderId, days, height, storage, unit and suffix.
     */
    public void load(Cursor c) {
        this.id = c.getInt(0);
        this.name = c.getString(1);
        this.code = c.getString(2);
        this.ratio = c.getDouble(3);
        this.value = c.getDouble(4);
        try {
            this.startDate = new Date(c.getLong(5));
            this.endDate = new Date(c.getLong(6));
        } catch (Exception e) {
            AppUtils.logVerbose("Mauvais parsage de date");
            this.startDate = new Date();
            this.endDate = new Date();
        }
        this.hd = AppUtils.intToBoolean(c.getInt(7));
        this.recorderId = c.getInt(8);
        this.days = c.getInt(9);
        this.height = c.getInt(10);
        this.storage = c.getDouble(11);
        this.unit = c.getString(12);
        this.suffix = c.getString(13);
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(Date date) {
        this.startDate = date;
    }

    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setRecorderId(Integer recorderId) {
        this.recorderId = recorderId;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public String getCode() {
        return code;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Double getRatio() {
        return ratio;
    }

    public Double getValue() {
        return value;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Integer getId() {
        return id;
    }

    public Boolean isHd() {
        return hd;
    }

    public Integer getRecorderId() {
        return recorderId;
    }

    public int getDays() {
        return days;
    }

    public int getHeight() {
        return height;
    }

    public double getStorage() {
        return storage;
    }

    public String getUnit() {
        return unit;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The computed storage (resultat, in GB) as a readable size, formatted by AppUtils.formatFileSize.
     */
    public String getHddSummary() {
        // The multiplication is done in double and then truncated to long: storage 1.5 gives
        // 1610612736 bytes before formatting.
        return AppUtils.formatFileSize((long) (storage * 1024L * 1024L * 1024L));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeDouble(this.ratio);
        dest.writeDouble(this.value);
        // Both dates must be non-null here. getTime gives epoch milliseconds, which the Parcel
        // constructor turns back into Date objects.
        dest.writeLong(this.startDate.getTime());
        dest.writeLong(this.endDate.getTime());
        dest.writeInt(AppUtils.booleanToInt(this.hd));
        // writeInt takes a primitive, so a null recorderId is written as -1.
        dest.writeInt(this.recorderId == null ? -1 : this.recorderId);
        dest.writeInt(this.days);
        dest.writeInt(this.height);
        dest.writeDouble(this.storage);
        dest.writeString(this.unit);
        dest.writeString(this.suffix);
    }

    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

}
