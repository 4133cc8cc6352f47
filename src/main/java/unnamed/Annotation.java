/*
 * Holds one annotation record that can be filled from a database row, from a Parcel or from
 * explicit values, and written back to a Parcel. The Cursor columns 0 to 28 and the parcel slots
 * follow the same field order, so loadFromCursor, the Parcel constructor and writeToParcel mirror
 * one another. The Cursor and Parcel loads end by copying startX and startY into offsetX and
 * offsetY and by computing ratio from scale and startValue with NetworkCalc.attenuation. Setters
 * change one field each and repeat neither step. label, style, highlighted, underlined, noted and
 * note are never read from a Cursor or Parcel nor written to one, so they exist only in memory.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Annotation implements Parcelable{

    public static int indoorPlace = 1;
    public static int outdoorPlace = 0;

    private int id;
    private int page;
    private int chapter;
    private int position;
    private String text;
    /**
     * The initial values here (25, 6, 85.9, 0, "", 0, false) survive only in objects made with the
     * no-argument constructor; the other three constructors assign every one of these fields.
     */
    private double startValue = 25;
    private double scale = 6;
    private String title;
    private double threshold = 85.9;
    private double minValue;
    private double maxValue;
    private double scaleFactor = 0;
    private int startX;
    private int startY;
    private String comment = "";
    private int kind = 0;
    private boolean enabled = false;

    protected int sortKey;
    private String anchor;
    private int documentIndex;
    private Boolean locked;
    protected Integer groupId;

    /**
     * Derived value that stays null until a constructor computes it or setRatio sets it; it is
     * never written to the Parcel and is rebuilt on each read.
     */
    private Double ratio = null;
    private int offsetX;
    private int offsetY;
    private String label;
    private AnnotationStyle style;
    protected boolean visible;
    private boolean highlighted;
    private boolean underlined;
    private boolean noted;
    private String note;

    /**
     * The legacy fields still round-trip through the Cursor (columns 21 to 25) and the Parcel, so
     * removing one means changing all three readers and writers together.
     */
    @Deprecated
    protected String legacyText;
    @Deprecated
    protected int legacyColumn;
    @Deprecated
    protected int legacyRows;
    @Deprecated
    protected int legacyDepth;
    @Deprecated
    protected int legacyFlag;

    protected Integer colorIndex;

    /**
     * Leaves id at 0, ratio null, offsets at 0 and the field defaults above in place.
     */
    public Annotation() {
    }

    /**
     * The row must list its columns in the order loadFromCursor reads them.
     */
    public Annotation(Cursor cursor) {
        ratio = null;
        loadFromCursor(cursor);
    }

    /**
     * The parameter order differs from the field order: startValue, minValue, maxValue and
     * scaleFactor come before scale, and position is second to last. id, sortKey and documentIndex
     * start at -1, while locked and colorIndex start null.
     */
    public Annotation(int page, int chapter, String text, String title, double startValue, double minValue, double maxValue, double scaleFactor, double scale, int position, Integer groupId) {
        id = -1;
        this.page = page;
        this.chapter = chapter;
        this.position = position;
        this.text = text;
        this.startValue = startValue;
        this.scale = scale;
        this.title = title;
        this.threshold = 85.9;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.scaleFactor = scaleFactor;
        this.startX = 0;
        this.startY = 0;
        this.comment = "Sans commentaire";
        this.kind = 0;
        this.enabled = false;
        this.sortKey = -1;
        this.anchor = "";
        this.documentIndex = -1;
        this.locked = null;
        this.legacyFlag = 0;
        this.legacyColumn = 0;
        this.legacyText = "";
        this.legacyDepth = 0;
        this.legacyRows = 0;
        this.colorIndex = null;
        this.visible = false;
        this.groupId = groupId;
        this.offsetX = 0;
        this.offsetY = 0;

        // Uses the scale and startValue passed in, with cable size _1_3, the same formula as the
        // Cursor and Parcel loads.
        ratio = NetworkCalc.attenuation(scale, startValue, NetworkCalc.CableSize._1_3);
    }

    /**
     * Reads the 29 values in exactly the order writeToParcel writes them; one slot out of place
     * shifts every later field.
     */
    public Annotation(Parcel in) {
        ratio = null;
        id = in.readInt();
        page = in.readInt();
        chapter = in.readInt();
        position = in.readInt();
        text = in.readString();
        startValue = in.readDouble();
        scale = in.readDouble();
        title = in.readString();
        threshold = in.readDouble();
        minValue = in.readDouble();
        maxValue = in.readDouble();
        scaleFactor = in.readDouble();
        startX = in.readInt();
        startY = in.readInt();
        comment = in.readString();
        kind = in.readInt();
        enabled = AppUtils.intToBoolean(in.readInt());
        sortKey = in.readInt();
        anchor = in.readString();
        documentIndex = in.readInt();
        locked = AppUtils.intToBoolean(in.readInt());
        legacyFlag = in.readInt();
        legacyColumn = in.readInt();
        legacyText = in.readString();
        legacyDepth = in.readInt();
        legacyRows = in.readInt();
        // The parcel uses -1 to mean null, so a stored colorIndex of -1 comes back as null;
        // groupId below follows the same rule.
        int cIndex = in.readInt();
        colorIndex = cIndex == -1 ? null : cIndex;
        visible = AppUtils.intToBoolean(in.readInt());
        int groupIdLocal = in.readInt();
        groupId = groupIdLocal == -1 ? null : groupIdLocal;
        // Offsets are not in the parcel, so after a round trip they restart at startX and startY,
        // and values set with setOffsetX or setOffsetY are lost.
        offsetX = startX;
        offsetY = startY;

        ratio = NetworkCalc.attenuation(scale, startValue, NetworkCalc.CableSize._1_3);
    }

    @Deprecated
    public int getLegacyRows() {
        return legacyRows;
    }

    public Double getRatio() {
        return ratio;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public Integer getColorIndex() {
        return colorIndex;
    }

    public String getLabel() {
        return label;
    }

    public AnnotationStyle getStyle() {
        return style;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isNoted() {
        return noted;
    }

    public String getNote() {
        return note;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    /**
     * Neither this setter nor setScale recomputes ratio; ratio keeps its last computed or set
     * value until setRatio is called.
     */
    public void setStartValue(double startValue) {
        this.startValue = startValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Public, so it can reload an existing object; it overwrites every persisted field by column
     * position but leaves label, style and the in-memory flags as they were.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        page = cursor.getInt(1);
        chapter = cursor.getInt(2);
        position = cursor.getInt(3);
        text = cursor.getString(4);
        startValue = cursor.getDouble(5);
        scale = cursor.getDouble(6);
        title = cursor.getString(7);
        threshold = cursor.getDouble(8);
        minValue = cursor.getDouble(9);
        maxValue = cursor.getDouble(10);
        scaleFactor = cursor.getDouble(11);
        startX = cursor.getInt(12);
        startY = cursor.getInt(13);
        comment = cursor.getString(14);
        kind = cursor.getInt(15);
        enabled = AppUtils.intToBoolean(cursor.getInt(16));
        sortKey = cursor.getInt(17);
        anchor = cursor.getString(18);
        documentIndex = cursor.getInt(19);
        locked = AppUtils.intToBoolean(cursor.getInt(20));
        legacyFlag = cursor.getInt(21);
        legacyColumn = cursor.getInt(22);
        legacyText = cursor.getString(23);
        legacyDepth = cursor.getInt(24);
        legacyRows = cursor.getInt(25);
        // isNull is checked first so a NULL column stays null instead of turning into a number.
        if (cursor.isNull(26)) {
            colorIndex = null;
        } else {
            colorIndex = cursor.getInt(26);
        }
        visible = AppUtils.intToBoolean(cursor.getInt(27));
        if (cursor.isNull(28)) {
            groupId = null;
        } else {
            groupId = cursor.getInt(28);
        }
        // As in the Parcel constructor, offsets restart at the start coordinates and ratio is
        // rebuilt from the freshly read scale and startValue.
        offsetX = startX;
        offsetY = startY;

        ratio = NetworkCalc.attenuation(scale, startValue, NetworkCalc.CableSize._1_3);
    }

    public void setStyle(AnnotationStyle style) {
        this.style = style;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public void setColorIndex(Integer colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getPage() {
        return page;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getChapter() {
        return chapter;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public int getPosition() {
        return position;
    }


    public void setStartY(int startY) {
        this.startY = startY;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public void setNoted(boolean noted) {
        this.noted = noted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public void setDocumentIndex(int documentIndex) {
        this.documentIndex = documentIndex;
    }

    @Deprecated
    public void setLegacyText(String legacyText) {
        this.legacyText = legacyText;
    }

    public double getStartValue() {
        return startValue;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getScale() {
        return scale;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTitle() {
        return title;
    }


    public double getThreshold() {
        return threshold;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public String getComment() {
        return comment;
    }

    public int getKind() {
        return kind;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSortKey() {
        return sortKey;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getDisplayName() {
        // Prefers a non-empty anchor. With anchor "" and title "A" it returns "A"; the value
        // constructor sets anchor to "", so such objects show their title.
        return (getAnchor() != null && !getAnchor().isEmpty()) ? getAnchor() : getTitle();
    }

    public int getDocumentIndex() {
        return documentIndex;
    }

    public Boolean getLocked() {
        return locked;
    }

    @Deprecated
    public int getLegacyFlag() {
        return legacyFlag;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(page);
        out.writeInt(chapter);
        out.writeInt(position);
        out.writeString(text);
        out.writeDouble(startValue);
        out.writeDouble(scale);
        out.writeString(title);
        out.writeDouble(threshold);
        out.writeDouble(minValue);
        out.writeDouble(maxValue);
        out.writeDouble(scaleFactor);
        out.writeInt(startX);
        out.writeInt(startY);
        out.writeString(comment);
        out.writeInt(kind);
        out.writeInt(AppUtils.booleanToInt(enabled));
        out.writeInt(sortKey);
        out.writeString(anchor);
        out.writeInt(documentIndex);
        out.writeInt(AppUtils.booleanToInt(locked));
        out.writeInt(legacyFlag);
        out.writeInt(legacyColumn);
        out.writeString(legacyText);
        out.writeInt(legacyDepth);
        out.writeInt(legacyRows);
        out.writeInt(colorIndex == null ? -1 : colorIndex);
        out.writeInt(AppUtils.booleanToInt(visible));
        out.writeInt(groupId != null ? groupId : -1);
    }

    /**
     * Android finds this static field by name to rebuild instances; createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<Annotation> CREATOR
            = new Creator<Annotation>() {
        @Override
        public Annotation createFromParcel(Parcel parcel) {
            return new Annotation(parcel);
        }

        @Override
        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }
    };

    @Deprecated
    public int getLegacyColumn() {
        return legacyColumn;
    }

    @Deprecated
    public String getLegacyText() {
        return legacyText;
    }

    @Deprecated
    public int getLegacyDepth() {
        return legacyDepth;
    }


}
