/*
 * Stores a model's focal range, size, flags and a text mapping spec, and derives values from them
 * on demand. isInRange checks a focal against the stored range, and getLens formats that range as
 * text. getIpsByResolution parses mappingSpec lazily into a map that getMaxResolution relies on.
 * The Cursor columns and the parcel slots use the same field order, so loadFromCursor, the Parcel
 * constructor and writeToParcel must change together.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Camera model loaded from a Cursor, a Parcel or the full constructor. The was* flags
 * and the cached ipsByResolution map live only in memory and are not parceled.
 */
public class Resolution implements Parcelable {

    private int id;
    private Boolean active;
    private Boolean locked;
    private int idProd;
    private String name;
    private String url;
    private Boolean indoor;
    private Boolean outdoor;
    private String description;
    private Double minFocal;
    private Double maxFocal;
    private double width;
    private double height;
    private boolean modularLens;
    private boolean wasEdited = false;
    private boolean wasMoved = false;
    private boolean wasSelected = false;
    private boolean wasSaved;
    private String mappingSpec;
    /**
     * Null until the first getIpsByResolution call, and set back to null when parsing fails.
     */
    private Map<Double, Integer> ipsByResolution;

    public Resolution(int id, String name, int idProd, Double minFocal, Double maxFocal, boolean indoor, boolean outdoor, String url, String description, boolean active, boolean locked, double width, double height, boolean modularLens, String mappingSpec) {
        this.id = id;
        this.name = name;
        this.idProd = idProd;
        this.minFocal = minFocal;
        // A null maxFocal collapses the range to the single value minFocal.
        this.maxFocal = maxFocal != null ? maxFocal : minFocal;
        this.indoor = indoor;
        this.outdoor = outdoor;
        this.url = url;
        this.description = description;
        this.active = active;
        this.locked = locked;
        this.width = width;
        this.height = height;
        this.modularLens = modularLens;
        this.mappingSpec = mappingSpec;
    }

    /**
     * Leaves every field unset, so getLens returns null and getIpsByResolution fails on the null
     * mappingSpec and returns null.
     */
    public Resolution() {
    }

    public Resolution(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Columns 0 to 14 are read by position and must match the query projection order. getDouble
     * returns a primitive, so minFocal and maxFocal are never null after a load.
     */
    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        description = cursor.getString(2);
        url = cursor.getString(3);
        idProd = cursor.getInt(4);
        minFocal = cursor.getDouble(5);
        maxFocal = cursor.getDouble(6);
        indoor = AppUtils.intToBoolean(cursor.getInt(7));
        outdoor = AppUtils.intToBoolean(cursor.getInt(8));
        active = AppUtils.intToBoolean(cursor.getInt(9));
        locked = AppUtils.intToBoolean(cursor.getInt(10));
        width = cursor.getDouble(11);
        height = cursor.getDouble(12);
        modularLens = AppUtils.intToBoolean(cursor.getInt(13));
        mappingSpec = cursor.getString(14);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, which is also the Cursor column
     * order.
     */
    public Resolution(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        url = in.readString();
        idProd = in.readInt();
        minFocal = in.readDouble();
        maxFocal = in.readDouble();
        indoor = AppUtils.intToBoolean(in.readInt());
        outdoor = AppUtils.intToBoolean(in.readInt());
        active = AppUtils.intToBoolean(in.readInt());
        locked = AppUtils.intToBoolean(in.readInt());
        width = in.readDouble();
        height = in.readDouble();
        modularLens = AppUtils.intToBoolean(in.readInt());
        mappingSpec = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setWasEdited(boolean value) {
        wasEdited = value;
    }

    /**
     * Inclusive at both ends: with range 2.8 to 12, 12 is in range and 12.1 is not. Both bounds
     * are unboxed, so they must be non-null.
     */
    public boolean isInRange(double focal) {
        return focal >= getMinFocal() && focal <= getMaxFocal();
    }

    public Double getMinFocal() {
        return minFocal;
    }

    public void setWasMoved(boolean value) {
        wasMoved = value;
    }

    public Double getMaxFocal() {
        return maxFocal;
    }

    public void setWasSelected(boolean value) {
        wasSelected = value;
    }

    public Boolean isIndoor() {
        return indoor;
    }

    public void setWasSaved(boolean value) {
        wasSaved = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean isOutdoor() {
        return outdoor;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public Boolean isActive() {
        return active;
    }

    public Boolean isLocked() {
        return locked;
    }

    public int getIdProd() {
        return idProd;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean isModularLens() {
        return modularLens;
    }

    public String getMappingSpec() {
        return mappingSpec;
    }

    // Parses the "key:value;key:value" spec once and caches the result
    public Map<Double, Integer> getIpsByResolution() {
        // "2:30;4:15" becomes {2.0=30, 4.0=15}, and a repeated key keeps the later value. A null
        // spec throws inside the try and is logged like any parse error.
        if (ipsByResolution == null) {
            try {
                ipsByResolution = new HashMap<>();
                String[] blocks = getMappingSpec().split(";");
                for (String block : blocks) {
                    String[] parts = block.split(":");
                    double key = Double.parseDouble(parts[0]);
                    int value = Integer.parseInt(parts[1]);
                    ipsByResolution.put(key, value);
                }
            } catch (Exception ex) {
                AppUtils.logError("Erreur, resolutionIPS ", ex);
                // The blocks read before the failure are not kept, so the next call fails the same way.
                ipsByResolution = null;
                return null;
            }
        }
        // An empty map stays cached but is reported as null. A spec of ";" splits into no blocks,
        // so every call returns null without parsing again.
        return ipsByResolution.isEmpty() ? null : ipsByResolution;
    }

    public double getMaxResolution() {
        Map<Double, Integer> map = getIpsByResolution();
        // Returns -1 when there is no usable map. For keys 2.0 and 4.0 it returns 4.0; the map is
        // never empty here, so Collections.max does not throw.
        return map == null ? -1 : Collections.max(map.keySet());
    }

    /**
     * Built-in lens as a focal range, e.g. "2.8-12 mm", or "4 mm" for a fixed focal. A model
     * with a modular lens (objectif_modulaire) has none and returns null.
     */
    public String getLens() {
        if (modularLens || minFocal == null) {
            return null;
        }
        String lens = "" + AppUtils.round(minFocal, 1);
        // The upper bound is added only when it exceeds the lower one, so equal bounds print as
        // one value.
        if (maxFocal != null && maxFocal > minFocal) {
            lens += "-" + AppUtils.round(maxFocal, 1);
        }
        // Every ".0" in the text is removed; if the rounded bounds print as 3.0 and 10.5,
        // "3.0-10.5 mm" becomes "3-10.5 mm".
        return (lens + " mm").replace(".0", "");
    }

    public boolean isWasEdited() {
        return wasEdited;
    }

    public boolean isWasMoved() {
        return wasMoved;
    }

    public boolean isWasSelected() {
        return wasSelected;
    }

    public boolean isWasSaved() {
        return wasSaved;
    }

    /**
     * Android finds this field by name to rebuild Resolution objects through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Resolution> CREATOR
            = new Creator<Resolution>() {
        @Override
        public Resolution createFromParcel(Parcel parcel) {
            return new Resolution(parcel);
        }

        @Override
        public Resolution[] newArray(int size) {
            return new Resolution[size];
        }
    };

    /**
     * Order must match the Parcel constructor. minFocal and maxFocal are unboxed here, so both
     * must be non-null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(description);
        out.writeString(url);
        out.writeInt(idProd);
        out.writeDouble(minFocal);
        out.writeDouble(maxFocal);
        out.writeInt(AppUtils.booleanToInt(indoor));
        out.writeInt(AppUtils.booleanToInt(outdoor));
        out.writeInt(AppUtils.booleanToInt(active));
        out.writeInt(AppUtils.booleanToInt(locked));
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeInt(AppUtils.booleanToInt(modularLens));
        out.writeString(mappingSpec);
    }
}
