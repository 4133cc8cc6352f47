/*
 * Builds ObjectifBase entries that always hand the base an empty divers string and the constant 1,
 * along with storage, resolution and codec values. Both constructors pass false and true where the
 * second constructor's wd1Compatible and hd parameters would go.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAnnotation extends ObjectifBase {

    private static final List<ObjectifBase> primaryItems = new ArrayList<>();
    private static final List<ObjectifBase> secondaryItems = new ArrayList<>();

    public ExtendedAnnotation(int id, int idProd, int diskCount, String ref, String description, String url, int maxBitrate, int inputCount, boolean active, boolean externalStorage, boolean networkStorage, double maxResolution, int maxDiskCapacity, boolean h264, boolean h265) {
        // Reorders the arguments for super: ref and description go ahead of diskCount, and url
        // ahead of maxBitrate and inputCount.
        super(id, idProd, ref, description, diskCount, inputCount, url, false, maxBitrate, true, active, "", 1, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
    }

    public ExtendedAnnotation(int id, int idProd, String ref, String description, int diskCount, int inputCount, String url, boolean wd1Compatible, int maxBitrate, boolean hd, boolean active, boolean externalStorage, boolean networkStorage, double maxResolution, int maxDiskCapacity, boolean h264, boolean h265) {
        // wd1Compatible and hd are not forwarded. super receives false and true in their places, as
        // in the other constructor.
        super(id, idProd, ref, description, diskCount, inputCount, url, false, maxBitrate, true, active, "", 1, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
    }

}
