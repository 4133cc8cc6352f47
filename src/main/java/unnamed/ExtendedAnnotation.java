package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAnnotation extends ObjectifBase {

    private static final List<ObjectifBase> primaryItems = new ArrayList<>();
    private static final List<ObjectifBase> secondaryItems = new ArrayList<>();

    public ExtendedAnnotation(int id, int customerId, int productId, String model, String resolutionSpec, String reference, int shippingAddressId, int quantity, boolean paid, boolean printed, boolean invoiced, double totalPrice, int paymentId, boolean archived, boolean urgent) {
        // resolutionSpec goes in the slot where the other constructor passes title.
        super(id, customerId, model, resolutionSpec, productId, quantity, reference, false, shippingAddressId, true, paid, "", 1, printed, invoiced, totalPrice, paymentId, archived, urgent);
    }

    public ExtendedAnnotation(int id, int customerId, String model, String title, int productId, int quantity, String reference, boolean created, int shippingAddressId, boolean flagged, boolean paid, boolean printed, boolean invoiced, double totalPrice, int paymentId, boolean archived, boolean urgent) {
        // created and flagged are not forwarded. super receives false and true in their places, as
        // in the other constructor.
        super(id, customerId, model, title, productId, quantity, reference, false, shippingAddressId, true, paid, "", 1, printed, invoiced, totalPrice, paymentId, archived, urgent);
    }

}
