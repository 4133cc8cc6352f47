package unnamed;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class LegacyAnnotation extends ObjectifBase {

    private static final List<ObjectifBase> primaryItems = new ArrayList<>();
    private static final List<ObjectifBase> secondaryItems = new ArrayList<>();

    public LegacyAnnotation(int id, int customerId, int productId, String model, String description, String reference, int quantity, boolean paid, boolean printed) {
        super(id, customerId, model, description, productId, quantity, reference, paid, 0, false, printed, "", 1, false, false, 0, 0, false, false);
    }

    /**
     * shippingAddressId and flagged are not forwarded. super receives 0 and false in their places,
     * the same arguments as the other constructor.
     */
    public LegacyAnnotation(int id, int customerId, String model, String description, int productId, int quantity, String reference, boolean paid, int shippingAddressId, boolean flagged, boolean printed) {
        super(id, customerId, model, description, productId, quantity, reference, paid, 0, false, printed, "", 1, false, false, 0, 0, false, false);
    }

}
