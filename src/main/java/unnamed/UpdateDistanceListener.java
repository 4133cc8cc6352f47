package unnamed;

/**
 * DistanceFragment adds each received value to its seek bar progress.
 */
public interface UpdateDistanceListener {

    /**
     * Receives a change to apply to the current distance.
     *
     * @param newDistance the distance to add to the current one.
     */
    void onDistanceUpdate(int newDistance);
}
