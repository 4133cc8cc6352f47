/*
 * Carries a folder record across a Parcel. The Parcel constructor is the only constructor, so
 * instances come from a parcel, usually through CREATOR. Booleans are stored as ints through
 * AppUtils, and only id and name have getters.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class Folder implements Parcelable {

    private int id;
    private String name;
    private int order;
    private String tag;
    private String packageName;
    private int count;
    private boolean starred;
    private boolean pinned;
    private boolean archived;

    /**
     * Reads the nine values in the order writeToParcel writes them; changing either method alone
     * shifts every later field.
     */
    public Folder(Parcel in) {
        id = in.readInt();
        name = in.readString();
        order = in.readInt();
        tag = in.readString();
        packageName = in.readString();
        count = in.readInt();
        starred = AppUtils.intToBoolean(in.readInt());
        pinned = AppUtils.intToBoolean(in.readInt());
        archived = AppUtils.intToBoolean(in.readInt());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(order);
        out.writeString(tag);
        out.writeString(packageName);
        out.writeInt(count);
        out.writeInt(AppUtils.booleanToInt(starred));
        out.writeInt(AppUtils.booleanToInt(pinned));
        out.writeInt(AppUtils.booleanToInt(archived));
    }

    /**
     * Android looks up this field by name when unparceling Folder objects.
     */
    public static final Parcelable.Creator<Folder> CREATOR
            = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel parcel) {
            return new Folder(parcel);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
