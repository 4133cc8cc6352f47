package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParsedAnnotation extends ObjectifBase {
    private static final List<ObjectifBase> sharedItems = new ArrayList<>();

    private HashMap<Integer, Resolution2> parsedRules;

    public ParsedAnnotation(int id, int customerId, String model, String title, int productId, int quantity, String reference, boolean created, int shippingAddressId, boolean flagged, boolean paid, String rawRules, boolean printed, boolean invoiced, double totalPrice, int paymentId, boolean archived, boolean urgent) {
        super(id, customerId, model, title, productId, quantity, reference, false, shippingAddressId, true, paid, rawRules, 2, printed, invoiced, totalPrice, paymentId, archived, urgent);
        // Runs only after super returns, because it reads the inherited priceGrid.
        parseRules();
    }

    // Parses "quantityxvalue;quantityxvalue" entries into the rules map
    private void parseRules() {
        parsedRules = new HashMap<>();

        if (!(priceGrid == null || priceGrid.isEmpty())) {
            // For example, "10x2.0;5x12" maps 10 and 5 to the types for 2.0 and 12.0 megapixels. A
            // malformed entry is logged and skipped without losing the others, and a repeated
            // quantity keeps its last type. A null or empty grid leaves the map empty.
            for (String pair : priceGrid.split(";")) {
                String[] parts;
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
