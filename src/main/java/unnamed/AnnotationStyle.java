/*
 * Holds one row of stream settings, built from explicit values, from a Cursor row in a fixed
 * column order, or from a Parcel. The Parcel constructor and writeToParcel must list the fields in
 * the same order and types, because the Parcel carries no field names. A missing quality is
 * written as -1 both in the database and in the Parcel and comes back as null. Only id and
 * recordingTime can change after construction.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stream configuration of a camera (table config_cam, id = idCam) or the default one of a project
 * (table config_defaut, id = idProjet). Both tables share the column order read by the Cursor
 * constructor; the Parcel order must stay in step with writeToParcel.
 */
public class AnnotationStyle implements Parcelable {

    private int id;
    /**
     * HD stream flag of the legacy camera columns; the config tables have no column for it, so
     * rows read back from them are HD.
     */
    private boolean hd;
    private int ips;
    /**
     * An Integer rather than an int so that "no quality" can be null; -1 stands for it in storage.
     */
    private Integer quality;
    /**
     * Name of a Resolution2 constant, e.g. "HD_1080".
     */
    private String resolution;
    /**
     * Bitrate in kbit/s.
     */
    private int debit;
    /**
     * Hours of recording per day; -1 means the project's default applies.
     */
    private int recordingTime;
    /**
     * Ordinal of the VideoCodec, 0 = H264.
     */
    private int encoding;

    public AnnotationStyle(int id, boolean hd, int ips, Integer quality, String resolution, int debit, int recordingTime, int encoding) {
        this.id = id;
        this.hd = hd;
        this.ips = ips;
        this.quality = quality;
        this.resolution = resolution;
        this.debit = debit;
        this.recordingTime = recordingTime;
        this.encoding = encoding;
    }

    /**
     * Expects columns in this order: id, ips, qualite, resolution, debit, heureEnregistrement,
     * encodage. A quality stored as -1 (or NULL) comes back as null.
     */
    public AnnotationStyle(Cursor c) {
        this.id = c.getInt(0);
        this.hd = true;
        this.ips = c.getInt(1);
        // NULL is checked before the number is read, so a missing value is not turned into an
        // ordinary quality.
        this.quality = (c.isNull(2) || c.getInt(2) == -1) ? null : c.getInt(2);
        this.resolution = c.getString(3);
        this.debit = c.getInt(4);
        this.recordingTime = c.getInt(5);
        this.encoding = c.getInt(6);
    }

    /**
     * Reads in the order writeToParcel writes; a null quality travels as -1.
     */
    public AnnotationStyle(Parcel in) {
        this.id = in.readInt();
        // hd travels as an int through AppUtils.booleanToInt, so 1 or 0 here.
        this.hd = AppUtils.intToBoolean(in.readInt());
        this.ips = in.readInt();
        int q = in.readInt();
        // Mirrors writeToParcel: -1 comes back as null, so an actual quality of -1 cannot travel.
        this.quality = q == -1 ? null : q;
        this.resolution = in.readString();
        this.debit = in.readInt();
        this.recordingTime = in.readInt();
        this.encoding = in.readInt();
    }

    /**
     * Parcelable requires this public static CREATOR field; Android finds it by name to rebuild
     * objects from a Parcel.
     */
    public static final Creator<AnnotationStyle> CREATOR = new Creator<AnnotationStyle>() {
        @Override
        public AnnotationStyle createFromParcel(Parcel in) {
            return new AnnotationStyle(in);
        }

        @Override
        public AnnotationStyle[] newArray(int size) {
            return new AnnotationStyle[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIps() {
        return ips;
    }

    public Integer getQuality() {
        return quality;
    }

    public String getResolution() {
        return resolution;
    }

    public int getDebit() {
        return debit;
    }

    public int getRecordingTime() {
        return recordingTime;
    }

    public void setRecordingTime(int recordingTime) {
        this.recordingTime = recordingTime;
    }

    public int getEncoding() {
        return encoding;
    }

    @Override
    public int describeContents() {
        // 0: the object carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(AppUtils.booleanToInt(this.hd));
        dest.writeInt(this.ips);
        // Null is written as -1, the value the Parcel constructor turns back into null.
        dest.writeInt(this.quality == null ? -1 : this.quality);
        dest.writeString(this.resolution);
        dest.writeInt(this.debit);
        dest.writeInt(this.recordingTime);
        dest.writeInt(this.encoding);
    }

    @Override
    public String toString() {
        // hd is left out of the text.
        return "AnnotationStyle{id=" + id + ", ips=" + ips + ", quality=" + quality + ", resolution=" + resolution
                + ", debit=" + debit + ", recordingTime=" + recordingTime + ", encoding=" + encoding + "}";
    }
}
