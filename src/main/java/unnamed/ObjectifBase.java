package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Objective data shared by the annotation subclasses; fromCursor picks the subclass, and the
 * Parcel form mirrors writeToParcel.
 */
public class ObjectifBase implements Parcelable {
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
    protected String url;
    protected int minValue;
    protected int size;
    protected String description;
    protected boolean open;
    protected boolean locked;
    protected boolean active;
    protected int maxCount;
    protected boolean paired;
    protected boolean isDefault;
    protected String priceGrid;
    protected boolean flagged;
    protected boolean pending;
    protected double price;
    protected int priority;
    protected int kind;
    /**
     * Neither parcelled nor read from the cursor; rebuilt lazily from priceGrid.
     */
    protected HashMap<Double, Integer> priceMap;


    protected ObjectifBase(int id, int idProd, String ref, String url, int minValue, int size, String description, boolean active, int maxCount, boolean open, boolean locked, String prices, int kind, boolean flagged, boolean pending, double price, int priority, boolean paired, boolean isDefault) {
        this.id = id;
        this.idProd = idProd;
        this.ref = ref;
        this.url = url;
        this.minValue = minValue;
        this.size = size;
        this.description = description;
        this.active = active;
        this.maxCount = maxCount;
        this.open = open;
        this.locked = locked;
        this.priceGrid = prices;
        this.kind = kind;
        this.flagged = flagged;
        this.pending = pending;
        this.price = price;
        this.paired = paired;
        this.isDefault = isDefault;
        this.priority = priority;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans carried as ints.
     * Changing one side without the other shifts every later field.
     */
    protected ObjectifBase(Parcel in) {
        this.id = in.readInt();
        this.idProd = in.readInt();
        this.ref = in.readString();
        this.url = in.readString();
        this.minValue = in.readInt();
        this.size = in.readInt();
        this.description = in.readString();
        this.active = AppUtils.intToBoolean(in.readInt());
        this.maxCount = in.readInt();
        this.open = AppUtils.intToBoolean(in.readInt());
        this.locked = AppUtils.intToBoolean(in.readInt());
        this.priceGrid = in.readString();
        this.kind = in.readInt();
        this.flagged = AppUtils.intToBoolean(in.readInt());
        this.pending = AppUtils.intToBoolean(in.readInt());
        this.price = in.readDouble();
        this.priority = in.readInt();
        this.paired = AppUtils.intToBoolean(in.readInt());
        this.isDefault = AppUtils.intToBoolean(in.readInt());
    }

    /**
     * Expects columns 0 to 18 in this fixed order. Rows that are not open always become
     * LegacyAnnotation whatever their kind; open rows map kind 1, 2 or 3 to a subclass, and any
     * other kind returns null.
     */
    public static ObjectifBase fromCursor(Cursor c) {
        int id = c.getInt(0);
        int idProd = c.getInt(1);
        String ref = c.getString(2);
        String url = c.getString(3);
        int minValue = c.getInt(4);
        int size = c.getInt(5);
        String description = c.getString(6);
        boolean active = AppUtils.intToBoolean(c.getInt(7));
        int maxCount = c.getInt(8);
        boolean open = AppUtils.intToBoolean(c.getInt(9));
        boolean locked = AppUtils.intToBoolean(c.getInt(10));
        String prices = c.getString(11);
        int kind = c.getInt(12);
        boolean flagged = AppUtils.intToBoolean(c.getInt(13));
        boolean pending = AppUtils.intToBoolean(c.getInt(14));
        double price = c.getDouble(15);
        int priority = c.getInt(16);
        boolean paired = AppUtils.intToBoolean(c.getInt(17));
        boolean isDefault = AppUtils.intToBoolean(c.getInt(18));
        if (open) {
            if (kind == 1) {
                // ExtendedAnnotation takes minValue before ref and is not given active, open or
                // prices.
                return new ExtendedAnnotation(id, idProd, minValue, ref, url, description, maxCount, size, locked, flagged, pending, price, priority, paired, isDefault);
            } else if (kind == 2) {
                return new ParsedAnnotation(id, idProd, ref, url, minValue, size, description, active, maxCount, open, locked, prices, flagged, pending, price, priority, paired, isDefault);
            } else if (kind == 3) {
                return new CameraModeSettings(id, idProd, ref, url, minValue, size, description, active, maxCount, open, locked, prices, flagged, pending, price, priority, paired, isDefault);
            }
            return null;
        }
        // LegacyAnnotation receives only these nine values.
        return new LegacyAnnotation(id, idProd, minValue, ref, url, description, size, active, locked);
    }

    public int getId() {
        return id;
    }

    /**
     * A ParsedAnnotation qualifies when any price-grid entry covers both size and megapixels;
     * other types compare size, price and maxCount directly. In both cases count must not exceed
     * maxCount.
     */
    public boolean isEligible(int size, Resolution2 resolution, int count) {
        if (this instanceof ParsedAnnotation) {
            Map<Double, Integer> priceMap = this.getPriceMap();
            // A grid that is null, empty or can't be read has no entry that covers the request.
            if (priceMap == null) {
                return false;
            }
            for (Double mpix : priceMap.keySet()) {
                if ((priceMap.get(mpix)) >= size &&
                        mpix >= resolution.megapixels
                        && this.getMaxCount() >= count) {
                    return true;
                }
            }

        } else {
            if (this.getSize() >= size && this.getPrice() >= resolution.megapixels && this.getMaxCount() >= count) {
                return true;
            }
        }
        return false;
    }

    public int getSize() {
        return size;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.idProd);
        dest.writeString(this.ref);
        dest.writeString(this.url);
        dest.writeInt(this.minValue);
        dest.writeInt(this.size);
        dest.writeString(this.description);
        dest.writeInt(AppUtils.booleanToInt(this.active));
        dest.writeInt(this.maxCount);
        dest.writeInt(AppUtils.booleanToInt(this.open));
        dest.writeInt(AppUtils.booleanToInt(this.locked));
        dest.writeString(this.priceGrid);
        dest.writeInt(this.kind);
        dest.writeInt(AppUtils.booleanToInt(this.flagged));
        dest.writeInt(AppUtils.booleanToInt(this.pending));
        dest.writeDouble(this.price);
        dest.writeInt(this.priority);
        dest.writeInt(AppUtils.booleanToInt(this.paired));
        dest.writeInt(AppUtils.booleanToInt(this.isDefault));
    }

    public boolean isLocked() {
        return locked;
    }

    public int getIdProd() {
        return idProd;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getRef() {
        return ref;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String getPriceGrid() {
        return priceGrid;
    }

    public int getKind() {
        return kind;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public double getPrice() {
        return price;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Grid entries are "size x megapixels" without spaces, joined by ";", e.g. "8x2.0;16x4.0"
     * gives {2.0=8, 4.0=16}. A repeated megapixel value keeps the last size. Returns null for an
     * empty map or when parsing fails, including a null grid.
     */
    public Map<Double, Integer> getPriceMap() {
        if (priceMap == null) {
            try {
                priceMap = new HashMap<>();
                String[] rules = getPriceGrid().split(";");
                for (String rule : rules) {
                    String[] temp = rule.split("x");
                    int size = Integer.parseInt(temp[0]);
                    double mp = Double.parseDouble(temp[1]);
                    priceMap.put(mp, size);
                }
            } catch (Exception e) {
                AppUtils.logError("Erreur, divers ", e);
                // The entries read before the failure are not kept, so the next call fails the same way.
                priceMap = null;
                return null;
            }
        }
        if (priceMap.isEmpty()) {
            return null;
        }
        return priceMap;
    }
}
