package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Aide à la gestion des capteurs d'orientation, accéléromètre et magnétomètre.
 * <p>
 * Cette classe :
 * <ul>
 *     <li>Enregistre et désenregistre les écouteurs de capteurs.</li>
 *     <li>Traite les mesures en temps réel pour extraire l’azimut, le tangage (pitch) et le roulis (roll).</li>
 *     <li>Utilise un mécanisme de throttling pour limiter la fréquence de notifications.</li>
 *     <li>Prend en compte la rotation de l’écran pour ajuster les axes.</li>
 * </ul>
 * <p>
 * Utilisation :
 * <pre>
 *     OrientationSensorHelper helper = new OrientationSensorHelper(listener, context);
 *     // Dans onStart() du Fragment
 *     helper.start();
 *     // Dans onStop()
 *     helper.stop();
 * </pre>
 */
public class OrientationSensorHelper implements SensorEventListener {

    /**
     * Starts at construction time, so the first notification comes at least 250 ms after the
     * helper is created.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Latest reading of each sensor; angles are computed only once both have arrived.
     */
    private float[] magnetometerValues, accelerometerValues;

    // Valeurs brutes d’orientation
    private Float azimuth;
    private Float pitch;
    private Float roll;

    // Intervalle minimal (ms) pour notifier l’écouteur
    private final int minIntervalMs = 250;

    private final Context context;
    private final OrientationListener listener;

    private SensorManager sensorManager;
    private Sensor magnetometer;   // Capteur magnétique (champ magnétique terrestre)
    private Sensor accelerometer;  // Capteur d’accélération (gravité)
    private Sensor orientationSensor; // Capteur de repli, jamais initialisé

    public OrientationSensorHelper(OrientationListener listener, Context context) {
        this.context = context;
        this.listener = listener;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Récupération des capteurs nécessaires
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        AppUtils.logDebug("accelero = " + accelerometer);
        AppUtils.logDebug("magneto = " + magnetometer);
        AppUtils.logDebug("orientation = " + orientationSensor);
    }

    /**
     * À appeler pour commencer l’écoute des capteurs.
     * Doit être couplé à {@link #stop()} pour éviter la surcharge inutile.
     */
    public void start() {
        // Each available sensor is registered separately at SENSOR_DELAY_NORMAL. With neither
        // present, nothing is registered and the listener is never called.
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magnetometer == null && accelerometer == null && orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * À appeler lorsqu’on ne souhaite plus écouter les capteurs (ex. onStop()).
     */
    public void stop() {
        if (magnetometer != null || accelerometer != null || orientationSensor != null) {
            // One call removes every registration of this listener, covering both sensors.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Mémorisation des mesures accéléromètre et magnétomètre
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values;
        }

        // Cas de repli (TYPE_ORIENTATION)
        if (orientationSensor != null && event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            azimuth = event.values[0];
            pitch   = event.values[1];
            roll    = event.values[2];

            if (azimuth != null) {
                if (System.currentTimeMillis() - lastUpdateTime < minIntervalMs) {
                    return;
                }
                lastUpdateTime = System.currentTimeMillis();

                listener.onOrientationChanged(roll);
                listener.onPitchChanged(pitch);
            }
        }

        // Calcul des angles via les données accéléromètre + magnétomètre
        if ((accelerometerValues != null) && (magnetometerValues != null)) {
            int ORIENTATION_PORTRAIT = 0; // 0 = rotation nulle de l’écran
            float R[] = new float[9];    // Matrice de rotation
            float I[] = new float[9];    // Matrice d’inclinaison

            // The context must be a FragmentActivity or this cast throws ClassCastException. It
            // runs on every event, before the throttle check.
            int rotation = ((FragmentActivity) context).getWindowManager().getDefaultDisplay().getRotation();

            // Returns false when the readings cannot form a matrix, for example near free fall.
            // The previous angles are then kept and may still be notified.
            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues);

            if (success) {
                float orientation[] = new float[3];
                float outR[] = new float[9];

                // Ajustement si l’écran n’est pas tourné
                if (rotation == ORIENTATION_PORTRAIT) {
                    // Only display rotation 0 remaps the axes (AXIS_Y, AXIS_MINUS_X); any other
                    // rotation extracts angles from R as is.
                    SensorManager.remapCoordinateSystem(R,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X,
                            outR);
                } else {
                    // Écran tourné : la matrice de rotation n’est pas modifiée ici.
                    outR = R;
                }

                SensorManager.getOrientation(outR, orientation);
                azimuth = orientation[0]; // en radians
                pitch   = orientation[1]; // en radians
                roll    = orientation[2]; // en radians
            }

            // azimuth stays null until a rotation matrix has succeeded once. Events arriving less
            // than 250 ms after the last notification update the stored readings but notify
            // nothing. lastUpdateTime moves only when a notification goes out.
            if (azimuth != null) {
                int orientationMode = ((FragmentActivity) context).getResources().getConfiguration().orientation;

                // Vérifie l’écart minimal de temps pour la notification
                if (System.currentTimeMillis() - lastUpdateTime < minIntervalMs) {
                    return;
                }
                // Angles become degrees, negated in portrait: a roll of 0.5236 rad is 30 degrees,
                // sent as -30.
                lastUpdateTime = System.currentTimeMillis();

                // Conversion en degrés, ajustement du signe selon rotation
                double rollDeg    = Math.toDegrees(roll)    * (rotation == ORIENTATION_PORTRAIT ? -1 : 1);

                // Calcul de la distance, en supposant une hauteur de 1.7 m et l’angle de vue
                double alpha = Math.cos(roll);
                // Used only for the diagnostic text, with a fixed 1.7 m rather than the stored
                // height. The cosine takes the unflipped radians, and since cosine is even the
                // sign would not matter. A 60 degree roll gives cos 0.5 and 3.4.
                double distance = 1.7 / alpha;

                double pitchDeg   = Math.toDegrees(pitch)   * (rotation == ORIENTATION_PORTRAIT ? -1 : 1);

                String azimutLog = "azimut = " + AppUtils.round(Math.toDegrees(azimuth), 1)
                        + "  pitch= " + AppUtils.round(pitchDeg, 1)
                        + "   roll= " + AppUtils.round(rollDeg, 1)
                        + "    rotation=" + rotation
                        + "   orientation=" + orientationMode;

                azimutLog += "  cos_alpha =" + AppUtils.round(alpha,1) + "    distance=" + AppUtils.round(distance,1);

                // Diagnostic text goes first, then roll, then pitch, so fragments update their
                // distance before their arrow panel.
                listener.showAzimuth(azimutLog);
                listener.onOrientationChanged(rollDeg);
                listener.onPitchChanged(pitchDeg);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Pas de traitement particulier
    }
}
