/*
 * Deprecated ObjectifBase subclass whose constructors forward identity, counts, url, wd1Compatible
 * and active, and fill every other base argument with fixed values: 0 bitrate, false hd, empty
 * divers, 1, then false or 0 for storage, resolution, capacity and codecs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class LegacyAnnotation extends ObjectifBase {

    private static final List<ObjectifBase> primaryItems = new ArrayList<>();
    private static final List<ObjectifBase> secondaryItems = new ArrayList<>();

    public LegacyAnnotation(int id, int idProd, int diskCount, String ref, String description, String url, int inputCount, boolean wd1Compatible, boolean active) {
        // ref and description are moved ahead of diskCount, matching the base argument order.
        super(id, idProd, ref, description, diskCount, inputCount, url, wd1Compatible, 0, false, active, "", 1, false, false, 0, 0, false, false);
    }

    /**
     * maxBitrate and hd are not forwarded. super receives 0 and false in their places,
     * the same arguments as the other constructor.
     */
    public LegacyAnnotation(int id, int idProd, String ref, String description, int diskCount, int inputCount, String url, boolean wd1Compatible, int maxBitrate, boolean hd, boolean active) {
        super(id, idProd, ref, description, diskCount, inputCount, url, wd1Compatible, 0, false, active, "", 1, false, false, 0, 0, false, false);
    }

}
