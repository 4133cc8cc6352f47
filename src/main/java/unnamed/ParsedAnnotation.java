/*
 * ObjectifBase subclass that passes its divers text and the constant 2 to the base, with false and
 * true in place of wd1Compatible and hd. The constructor then parses divers into a map from
 * quantity to the Resolution2 chosen for a megapixel value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParsedAnnotation extends ObjectifBase {
    private static final List<ObjectifBase> sharedItems = new ArrayList<>();

    private HashMap<Integer, Resolution2> parsedRules;

    public ParsedAnnotation(int id, int idProd, String ref, String description, int diskCount, int inputCount, String url, boolean wd1Compatible, int maxBitrate, boolean hd, boolean active, String divers, boolean externalStorage, boolean networkStorage, double maxResolution, int maxDiskCapacity, boolean h264, boolean h265) {
        super(id, idProd, ref, description, diskCount, inputCount, url, false, maxBitrate, true, active, divers, 2, externalStorage, networkStorage, maxResolution, maxDiskCapacity, h264, h265);
        // Runs only after super returns, because it reads the inherited divers.
        parseRules();
    }

    // Parses "quantityxvalue;quantityxvalue" entries into the rules map
    private void parseRules() {
        // Each entry is parsed in its own try block. "4x2;8x5" maps 4 to fromMegapixels(2.0) and 8
        // to fromMegapixels(5.0). A repeated quantity keeps the later entry, and null or empty
        // divers leaves the map empty.
        parsedRules = new HashMap<>();

        if (!(divers == null || divers.isEmpty())) {
            for (String pair : divers.split(";")) {
                String[] parts;
                // A malformed entry such as "4" (no second part) or "ax2" (not a number) throws,
                // is logged and skipped, and the other entries are still added.
                try {
                    parts = pair.split("x");
                    int quantity = Integer.parseInt(parts[0]);

                    double megapixels = Double.parseDouble(parts[1]);
                    Resolution2 type = Resolution2.fromMegapixels(megapixels);
                    parsedRules.put(quantity, type);
                } catch (Exception ex) {
                    AppUtils.logError("Erreur splitage", ex);
                }
            }
        }
    }
}
