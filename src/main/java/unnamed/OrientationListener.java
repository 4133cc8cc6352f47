/*
 * Callbacks through which OrientationSensorHelper pushes roll and pitch in degrees and a text
 * readout.
 */
package unnamed;

public interface OrientationListener {
    void onOrientationChanged(double angle);

    void onPitchChanged(double pitch);

    void showAzimuth(String text);
}
