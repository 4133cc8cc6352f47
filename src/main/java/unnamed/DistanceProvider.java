package unnamed;

/**
 * Fournit la distance estimée.
 */
public interface DistanceProvider {
    /**
     * Retourne la distance calculée.
     */
    Double getDistance();
}
