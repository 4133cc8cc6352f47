package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Column order of the Cursor constructor and the Parcel order must stay in step.
 */
public class LevelItem implements Parcelable {

    private int flag;
    private int position;
    private String label;
    private int level;

    public LevelItem(int position, String label, int level) {
        // Items built in code always start with flag 0; only the cursor and parcel paths carry a
        // stored flag.
        this.flag = 0;
        this.position = position;
        this.label = label;
        this.level = level;
    }

    /**
     * Expects columns in this order: flag, position, label, level.
     */
    public LevelItem(Cursor c) {
        this.flag = c.getInt(0);
        this.position = c.getInt(1);
        this.label = c.getString(2);
        this.level = c.getInt(3);
    }

    public LevelItem(Parcel in) {
        this.flag = in.readInt();
        this.position = in.readInt();
        this.label = in.readString();
        this.level = in.readInt();

    }

    public static final Creator<LevelItem> CREATOR = new Creator<LevelItem>() {
        @Override
        public LevelItem createFromParcel(Parcel in) {
            return new LevelItem(in);
        }

        @Override
        public LevelItem[] newArray(int size) {
            return new LevelItem[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFlag(int flag){
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setLevel(int level){
        this.level = level;
    }

    public int getPosition(){
        return position;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getFlag());
        dest.writeInt(this.getPosition());
        dest.writeString(this.getLabel());
        dest.writeInt(this.getLevel());
    }

}
