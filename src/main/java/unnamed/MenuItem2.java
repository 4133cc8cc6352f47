/*
 * A menu entry with an id, an order and a title. It can be built from a cursor (columns 0 to 2 in
 * that order) or passed through a Parcel, and only the title has a getter.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MenuItem2 implements Parcelable {

    private int id;
    private int order;
    private String title;

    public MenuItem2(Cursor c) {
        this.id = c.getInt(0);
        this.order = c.getInt(1);
        this.title = c.getString(2);
    }

    /**
     * Reads id, order and title in the order writeToParcel writes them, so both must change
     * together.
     */
    public MenuItem2(Parcel in) {
        this.id = in.readInt();
        this.order = in.readInt();
        this.title = in.readString();
    }

    public static final Creator<MenuItem2> CREATOR = new Creator<MenuItem2>() {
        @Override
        public MenuItem2 createFromParcel(Parcel in) {
            return new MenuItem2(in);
        }

        @Override
        public MenuItem2[] newArray(int size) {
            return new MenuItem2[size];
        }
    };

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order);
        dest.writeString(this.title);
    }
}
