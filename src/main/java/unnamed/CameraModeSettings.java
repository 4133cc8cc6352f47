/*
 * Camera model whose divers text also lists its supported modes. loadModes runs from the
 * constructor after super(...) and parses that text into a map from mode id to Resolution2.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraModeSettings extends ObjectifBase {

    private  final static List<ObjectifBase> instances = new ArrayList<>();

    private HashMap<Integer, Resolution2> modes;

    public CameraModeSettings(int id, int idProd, String ref, String description, int diskCount, int inputCount, String url, boolean wd1Compatible, int maxBitrate, boolean hd, boolean active, String divers, boolean externalStorage, boolean networkStorage, double maxResolution, int maxDiskCapacity, boolean h264, boolean h265) {
        // wd1Compatible and hd are fixed to false and true here whatever the caller passes;
        // 3 is passed as given to ObjectifBase.
        super(id, idProd, ref, description, diskCount, inputCount, url, false, maxBitrate, true, active, divers, 3, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
        loadModes();
    }

    /**
     * A null or empty divers leaves the map empty. Otherwise divers is split on ";" and each entry
     * on "x": for "1x2;2x0.3", "1x2" maps id 1 to HD_1080 and "2x0.3" maps id 2 to VGA. An entry
     * that fails to parse, such as "3x1,3" or "5" with no "x", is logged and skipped, and the
     * remaining entries still load.
     */
    private void loadModes() {
        modes = new HashMap<>();
        if (divers != null && !divers.isEmpty()) {
            for (String string : divers.split(";")) {
                try {
                    String[] modealMeg = string.split("x");
                    int id = Integer.parseInt(modealMeg[0]);
                    Resolution2 resolution = Resolution2.fromMegapixels(Double.parseDouble(modealMeg[1]));
                    modes.put(id, resolution);
                    AppUtils.logDebug("modes.put      " + id + ":" + resolution.name());
                } catch (Exception e) {
                    AppUtils.logError("Erreur splitage", e);
                }
            }
        }

    }

}
