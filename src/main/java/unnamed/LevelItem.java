/*
 * Stores a labelled level tied to a project id. It can be created in code, from a database cursor
 * or from a Parcel. label, level and id can change afterwards; projectId cannot.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class LevelItem implements Parcelable {

    private int id;
    private int projectId;
    private String label;
    private int level;

    public LevelItem(int projectId, String label, int level) {
        // Items built in code always start with id 0; only the cursor and parcel paths carry a
        // stored id.
        this.id = 0;
        this.projectId = projectId;
        this.label = label;
        this.level = level;
    }

    /**
     * Expects columns in this order: id, projectId, label, level.
     */
    public LevelItem(Cursor c) {
        this.id = c.getInt(0);
        this.projectId = c.getInt(1);
        this.label = c.getString(2);
        this.level = c.getInt(3);
    }

    /**
     * Reads id, projectId, label and level, the exact order writeToParcel writes them. The two
     * must change together or every later field shifts.
     */
    public LevelItem(Parcel in) {
        this.id = in.readInt();
        this.projectId = in.readInt();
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

    /**
     * This is the only way to give an item built by the three-argument constructor an id other
     * than 0.
     */
    public void setId(int id){
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setLevel(int level){
        this.level = level;
    }

    public int getProjectId(){
        return projectId;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeInt(this.getProjectId());
        dest.writeString(this.getLabel());
        dest.writeInt(this.getLevel());
    }

}
