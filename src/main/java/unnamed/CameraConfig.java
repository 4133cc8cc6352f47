/*
 * Holds one camera's settings and moves them from a database cursor or a Parcel into fields, and
 * back out to a Parcel. The cursor constructor reads columns by position. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * The three flags travel as ints through AppUtils.intToBoolean and AppUtils.booleanToInt.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfig implements Parcelable {

    private int id;
    private String name;
    private int type;
    private String path;
    private String host;
    private int port;
    private boolean enabled;
    private boolean recording;
    private boolean motion;
    private int quality;
    private String notes;

    /**
     * Column indices 0 to 10 map to id, name, type, path, host, port, enabled, recording, motion,
     * quality and notes. A query with a different column order fills the wrong fields.
     */
    public CameraConfig(Cursor c) {
        id = c.getInt(0);
        name = c.getString(1);
        type = c.getInt(2);
        path = c.getString(3);
        host = c.getString(4);
        port = c.getInt(5);
        enabled = AppUtils.intToBoolean(c.getInt(6));
        recording = AppUtils.intToBoolean(c.getInt(7));
        motion = AppUtils.intToBoolean(c.getInt(8));
        quality = c.getInt(9);
        notes = c.getString(10);
    }

    /**
     * Must read the same sequence that writeToParcel writes; any mismatch shifts every later
     * field.
     */
    public CameraConfig(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        path = in.readString();
        host = in.readString();
        port = in.readInt();
        enabled = AppUtils.intToBoolean(in.readInt());
        recording = AppUtils.intToBoolean(in.readInt());
        motion = AppUtils.intToBoolean(in.readInt());
        quality = in.readInt();
        notes = in.readString();
    }

    public static final Creator<CameraConfig> CREATOR = new Creator<CameraConfig>() {
        @Override
        public CameraConfig createFromParcel(Parcel in) {
            return new CameraConfig(in);
        }

        @Override
        public CameraConfig[] newArray(int size) {
            return new CameraConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(AppUtils.booleanToInt(enabled));
        dest.writeInt(AppUtils.booleanToInt(recording));
        dest.writeInt(AppUtils.booleanToInt(motion));
        dest.writeInt(quality);
        dest.writeString(notes);
    }
}
