/*
 * A product record that Android can pass between components as a Parcelable. fromCursor builds it
 * from a database row and chooses a subclass from the hd and kind columns. The Parcel constructor
 * and writeToParcel must keep the same nineteen fields in the same order. isEligible checks
 * whether a product can serve a camera count, resolution and bitrate. For ParsedAnnotation it uses
 * the per-resolution capacities that getDiversMap parses from divers and caches.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ObjectifBase implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an object from the values writeToParcel wrote.
     * newArray only allocates an array of nulls.
     */
    public static final Creator<ObjectifBase> CREATOR = new Creator<ObjectifBase>() {
        @Override
        public ObjectifBase createFromParcel(Parcel in) {
            return new ObjectifBase(in);
        }

        @Override
        public ObjectifBase[] newArray(int size) {
            return new ObjectifBase[size];
        }
    };
    protected int id;
    protected int idProd;
    protected String ref;
    protected String description;
    protected int diskCount;
    protected int inputCount;
    protected String url;
    protected boolean hd;
    protected boolean active;
    protected boolean wd1Compatible;
    protected int maxBitrate;
    protected boolean h264;
    protected boolean h265;
    protected String divers;
    protected boolean externalStorage;
    protected boolean networkStorage;
    protected double maxResolution;
    protected int maxDiskCapacity;
    /**
     * fromCursor reads this only for HD rows, and only the values 1, 2 and 3 produce an object.
     */
    protected int kind;
    /**
     * Neither parcelled nor read from the cursor; rebuilt lazily from divers.
     */
    protected HashMap<Double, Integer> diversMap;


    /**
     * diversMap is not set here, so the first call to getDiversMap parses divers.
     */
    protected ObjectifBase(int id, int idProd, String ref, String description, int diskCount, int inputCount, String url, boolean wd1Compatible, int maxBitrate, boolean hd, boolean active, String divers, int kind, boolean externalStorage, boolean networkStorage, double maxResolution, int maxDiskCapacity, boolean h264, boolean h265) {
        this.id = id;
        this.idProd = idProd;
        this.ref = ref;
        this.description = description;
        this.diskCount = diskCount;
        this.inputCount = inputCount;
        this.url = url;
        this.wd1Compatible = wd1Compatible;
        this.maxBitrate = maxBitrate;
        this.hd = hd;
        this.active = active;
        this.divers = divers;
        this.kind = kind;
        this.externalStorage = externalStorage;
        this.networkStorage = networkStorage;
        this.maxResolution = maxResolution;
        this.h264 = h264;
        this.h265 = h265;
        this.maxDiskCapacity = maxDiskCapacity;
    }

    /**
     * Reads in exactly the order writeToParcel writes, with booleans sent as ints. Moving one read
     * without its matching write shifts every later field.
     */
    protected ObjectifBase(Parcel in) {
        this.id = in.readInt();
        this.idProd = in.readInt();
        this.ref = in.readString();
        this.description = in.readString();
        this.diskCount = in.readInt();
        this.inputCount = in.readInt();
        this.url = in.readString();
        this.wd1Compatible = AppUtils.intToBoolean(in.readInt());
        this.maxBitrate = in.readInt();
        this.hd = AppUtils.intToBoolean(in.readInt());
        this.active = AppUtils.intToBoolean(in.readInt());
        this.divers = in.readString();
        this.kind = in.readInt();
        this.externalStorage = AppUtils.intToBoolean(in.readInt());
        this.networkStorage = AppUtils.intToBoolean(in.readInt());
        this.maxResolution = in.readDouble();
        this.maxDiskCapacity = in.readInt();
        this.h264 = AppUtils.intToBoolean(in.readInt());
        this.h265 = AppUtils.intToBoolean(in.readInt());
    }

    /**
     * Expects columns 0 to 18 in this fixed order. Rows that are not HD always become
     * LegacyAnnotation whatever their kind; HD rows map kind 1, 2 or 3 to a subclass, and any
     * other kind returns null.
     */
    public static ObjectifBase fromCursor(Cursor c) {
        // The cursor must be on a valid row. Each value is read by fixed column position, not by
        // name.
        int id = c.getInt(0);
        int idProd = c.getInt(1);
        String ref = c.getString(2);
        String description = c.getString(3);
        int diskCount = c.getInt(4);
        int inputCount = c.getInt(5);
        String url = c.getString(6);
        boolean wd1Compatible = AppUtils.intToBoolean(c.getInt(7));
        int maxBitrate = c.getInt(8);
        boolean hd = AppUtils.intToBoolean(c.getInt(9));
        boolean active = AppUtils.intToBoolean(c.getInt(10));
        String divers = c.getString(11);
        int kind = c.getInt(12);
        boolean externalStorage = AppUtils.intToBoolean(c.getInt(13));
        boolean networkStorage = AppUtils.intToBoolean(c.getInt(14));
        double maxResolution = c.getDouble(15);
        int maxDiskCapacity = c.getInt(16);
        boolean h264 = AppUtils.intToBoolean(c.getInt(17));
        boolean h265 = AppUtils.intToBoolean(c.getInt(18));
        if (hd) {
            if (kind == 1) {
                // ExtendedAnnotation takes diskCount before ref and is not given wd1Compatible, hd or
                // divers.
                return new ExtendedAnnotation(id, idProd, diskCount, ref, description, url, maxBitrate, inputCount, active, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
            } else if (kind == 2) {
                return new ParsedAnnotation(id, idProd, ref, description, diskCount, inputCount, url, wd1Compatible, maxBitrate, hd, active, divers, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
            } else if (kind == 3) {
                return new CameraModeSettings(id, idProd, ref, description, diskCount, inputCount, url, wd1Compatible, maxBitrate, hd, active, divers, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
            }
            return null;
        }
        // Only nine values reach LegacyAnnotation. maxBitrate, divers, the storage and codec
        // flags, maxResolution and maxDiskCapacity are not passed.
        return new LegacyAnnotation(id, idProd, diskCount, ref, description, url, inputCount, wd1Compatible, active);
    }

    public int getId() {
        return id;
    }

    /**
     * A ParsedAnnotation qualifies when any divers entry covers both cameraCount and megapixels;
     * other types compare inputCount, maxResolution and maxBitrate directly. In both cases bitrate
     * must not exceed maxBitrate.
     */
    public boolean isEligible(int cameraCount, Resolution2 resolution, int bitrate) {
        // The instanceof test chooses the rule. Subclasses other than ParsedAnnotation use the
        // direct comparison below.
        if (this instanceof ParsedAnnotation) {
            Map<Double, Integer> diversMap = this.getDiversMap();
            // A grid that is null, empty or can't be read has no entry that covers the request.
            if (diversMap == null) {
                return false;
            }
            // Example: divers "16x2.0;8x4.0" gives {2.0 → 16, 4.0 → 8}. For 10 cameras at 3 MP,
            // 2.0 is too small and 4.0 has only 8 inputs, so the result is false. For 8 cameras it
            // is true if the bitrate fits. Map order does not matter because any matching entry is
            // enough.
            for (Double mpix : diversMap.keySet()) {
                if ((diversMap.get(mpix)) >= cameraCount &&
                        mpix >= resolution.megapixels
                        && this.getMaxBitrate() >= bitrate) {
                    return true;
                }
            }

        } else {
            // All three limits are inclusive, so a request equal to the maximum still qualifies.
            if (this.getInputCount() >= cameraCount && this.getMaxResolution() >= resolution.megapixels && this.getMaxBitrate() >= bitrate) {
                return true;
            }
        }
        return false;
    }

    public int getInputCount() {
        return inputCount;
    }

    public boolean isWd1Compatible() {
        return wd1Compatible;
    }

    public boolean isHd() {
        return hd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the same nineteen values the Parcel constructor reads, booleans through
        // AppUtils.booleanToInt.
        dest.writeInt(this.id);
        dest.writeInt(this.idProd);
        dest.writeString(this.ref);
        dest.writeString(this.description);
        dest.writeInt(this.diskCount);
        dest.writeInt(this.inputCount);
        dest.writeString(this.url);
        dest.writeInt(AppUtils.booleanToInt(this.wd1Compatible));
        dest.writeInt(this.maxBitrate);
        dest.writeInt(AppUtils.booleanToInt(this.hd));
        dest.writeInt(AppUtils.booleanToInt(this.active));
        dest.writeString(this.divers);
        dest.writeInt(this.kind);
        dest.writeInt(AppUtils.booleanToInt(this.externalStorage));
        dest.writeInt(AppUtils.booleanToInt(this.networkStorage));
        dest.writeDouble(this.maxResolution);
        dest.writeInt(this.maxDiskCapacity);
        dest.writeInt(AppUtils.booleanToInt(this.h264));
        dest.writeInt(AppUtils.booleanToInt(this.h265));
    }

    public boolean isActive() {
        return active;
    }

    public int getIdProd() {
        return idProd;
    }

    public int getDiskCount() {
        return diskCount;
    }

    public String getRef() {
        return ref;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public String getDivers() {
        return divers;
    }

    public int getKind() {
        return kind;
    }

    public boolean isExternalStorage() {
        return externalStorage;
    }

    public boolean isNetworkStorage() {
        return networkStorage;
    }

    public boolean isH264() {
        return h264;
    }

    public boolean isH265() {
        return h265;
    }

    public double getMaxResolution() {
        return maxResolution;
    }

    public int getMaxDiskCapacity() {
        return maxDiskCapacity;
    }

    /**
     * After a successful parse the map is reused, and later changes to divers are not seen.
     */
    public Map<Double, Integer> getDiversMap() {
        if (diversMap == null) {
            try {
                diversMap = new HashMap<>();
                // Each rule has the form "count x megapixels", for example "16x2.0" → 2.0 → 16.
                // Where two rules share a megapixel value, the later one wins. A null divers, a
                // rule without "x" or a value that is not a number lands in the catch.
                String[] rules = getDivers().split(";");
                for (String rule : rules) {
                    String[] temp = rule.split("x");
                    int size = Integer.parseInt(temp[0]);
                    double mp = Double.parseDouble(temp[1]);
                    diversMap.put(mp, size);
                }
            } catch (Exception e) {
                AppUtils.logError("Erreur, divers ", e);
                // The entries read before the failure are not kept, so the next call fails the same way.
                diversMap = null;
                return null;
            }
        }
        // A map left empty stays cached but is reported as null on every call, matching the
        // failure case for isEligible.
        if (diversMap.isEmpty()) {
            return null;
        }
        return diversMap;
    }
}
