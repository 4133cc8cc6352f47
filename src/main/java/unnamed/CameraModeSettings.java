package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lens entry whose modes string lists camera modes, parsed into a mode id to resolution map.
 */
public class CameraModeSettings extends ObjectifBase {

    private  final static List<ObjectifBase> instances = new ArrayList<>();

    private HashMap<Integer, Resolution2> modes;

    public CameraModeSettings(int id, int idProduit, String num, String lien, int numRef, int champMax, String unite, boolean slidable, int distanceId, boolean commercialise, boolean sudOuest, String modes, boolean suggestion, boolean favori, double poids, int distanceId2, boolean modulePTZ, boolean supprime) {
        // slidable and commercialise are fixed to false and true here whatever the caller passes;
        // 3 is passed as given to ObjectifBase.
        super(id, idProduit, num, lien, numRef, champMax, unite, false, distanceId, true, sudOuest, modes, 3, suggestion, favori, poids, distanceId2, modulePTZ, supprime);
        loadModes();
    }

    /**
     * Parses entries like "1x2;2x0.3" into {1: HD_1080, 2: VGA}. A bad entry is logged and
     * skipped; a repeated id keeps the last value.
     */
    private void loadModes() {
        modes = new HashMap<>();
        if (priceGrid != null && !priceGrid.isEmpty()) {
            for (String string : priceGrid.split(";")) {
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
