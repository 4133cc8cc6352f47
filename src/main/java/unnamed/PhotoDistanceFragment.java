/*
 * Shows the stored person height and a distance computed as height divided by cos(roll), and draws
 * both in a DynamicDistanceView. onViewCreated binds the views, clones two constraint sets,
 * creates the OrientationSensorHelper and loads the "hauteur_personne" preference, so it must run
 * before onStart starts the helper. The helper then calls onOrientationChanged, onPitchChanged and
 * showAzimuth, each of which writes to the views. A negative distance is displayed as "#".
 * applyLargeLayout and applyDefaultLayout animate between the two constraint sets and switch the
 * text sizes.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import eu.dallevo.android.mpv.view.widgets.DynamicDistanceView;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

/**
 * Shows the distance computed from the person height and the device roll.
 */
public class PhotoDistanceFragment extends SupportBaseFragment implements DistanceProvider, OrientationListener {

    // View references
    private TextView titleView, angleView, distanceTextView, heightView;
    private ImageView personIcon;
    private LinearLayout arrowLayout;
    private FrameLayout panelContainer;
    private ConstraintLayout rootLayout;
    private DynamicDistanceView distanceView;
    /**
     * Both sets are filled in onViewCreated, the large one from button_panel2_large and the
     * default one from the inflated root, so the layout methods need the view to be created first.
     */
    private ConstraintSet largeConstraintSet, defaultConstraintSet;

    // Sensor and measurement data
    private OrientationSensorHelper sensorHelper;
    /**
     * Set from preferences in onViewCreated; while it is still 0, every computed distance is 0.
     */
    private double heightMeters = 0.0D;
    private final double minHeight = 0.1D;
    /**
     * angle keeps the last roll in degrees; distance is the last computed value, and it is
     * negative past 90° of roll or in front camera mode.
     */
    private double angle, distance;

    public PhotoDistanceFragment() {
        distance = 0.0D;
        angle = 0.0D;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of button_panel2 must be a ConstraintLayout, because onViewCreated casts the
        // view to one.
        return inflater.inflate(uno.prod.mpv.R.layout.button_panel2, container, false);
    }

    /**
     * Updates the display texts with formatted values
     */
    public void updateTexts() {
        // The height goes through the meters string resource, e.g. heightMeters 1.7 is passed as
        // the text returned by AppUtils.round(1.7, 1).
        String formattedHeight = String.format(getResources().getString(uno.prod.mpv.R.string.commun_measurement_unit_meters),
                AppUtils.round(heightMeters, 1) + "");
        this.distanceTextView.setText(formattedHeight);

        if (this.angleView != null) {
            // A negative distance comes from cos(roll) < 0 (roll beyond ±90°) or from the front
            // camera sign flip, and it is shown as "#" instead of a number.
            if (this.distance < 0D) {
                this.angleView.setText(getResources().getString(uno.prod.mpv.R.string.commun_measurement_unit_meters, "#"));
            } else {
                String formattedDistance = getResources().getString(uno.prod.mpv.R.string.commun_measurement_unit_meters,
                        AppUtils.round(distance, 1) + "");
                this.angleView.setText(formattedDistance);
            }
        }

        // Redraws the distance view with the values that onOrientationChanged just set on it.
        distanceView.invalidate();
    }

    /**
     * Handles orientation changes from sensor
     */
    @Override
    public void onOrientationChanged(double roll) {
        // Roll arrives in degrees, e.g. roll 60 gives cos 0.5 and, with a height of 1.7, a
        // distance of 3.4. Near ±90 the cosine approaches 0 and the distance grows without bound,
        // and past 90 it turns negative.
        double cosValue = Math.cos(Math.toRadians(roll));
        distance = heightMeters / cosValue;

        // In front camera mode the sign is inverted, so a normally positive distance becomes
        // negative and is displayed as "#".
        if (getActivity() != null && getActivity() instanceof PhotoCaptureListener &&
                ((PhotoCaptureListener) getActivity()).getMode() == PhotoActivity.CameraFacing.Front) {
            distance *= (-1D);
        }

        // The view is updated before updateTexts invalidates it, so the redraw uses the new
        // distance and angle.
        distanceView.setDistance(distance);
        distanceView.setAngle(roll);
        updateTexts();
        angle = roll;
    }

    /**
     * Animates to the large constraint set with bigger texts
     */
    public void applyLargeLayout(float touchX, float touchY) {
        // Called before applyTo so that the transition records the starting bounds and animates
        // the change in constraints.
        TransitionManager.beginDelayedTransition(this.rootLayout);
        largeConstraintSet.applyTo(rootLayout);
        // These sizes follow the user's font scale.
        this.distanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
        this.heightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0F);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast fails with ClassCastException if the layout root is not a ConstraintLayout.
        this.rootLayout = (ConstraintLayout) view;
        this.largeConstraintSet = new ConstraintSet();
        // Only constraints are taken from the large layout; they apply to the views in rootLayout
        // that have matching ids.
        this.largeConstraintSet.clone(getContext(), uno.prod.mpv.R.layout.button_panel2_large);
        this.defaultConstraintSet = new ConstraintSet();
        // Cloned before any set is applied, so it keeps the inflated constraints that
        // applyDefaultLayout restores.
        this.defaultConstraintSet.clone(rootLayout);

        // Initialize views
        titleView = (TextView) view.findViewById(uno.prod.mpv.R.id.titreTextView);
        // Each of these ids must exist in button_panel2, because the sensor callbacks and the
        // layout methods use the fields without null checks.
        panelContainer = (FrameLayout) view.findViewById(uno.prod.mpv.R.id.arrowContainer);
        arrowLayout = (LinearLayout) view.findViewById(uno.prod.mpv.R.id.arrowLayout);
        angleView = (TextView) view.findViewById(uno.prod.mpv.R.id.angleTextView);
        distanceTextView = (TextView) view.findViewById(uno.prod.mpv.R.id.distanceTextView);
        heightView = (TextView) view.findViewById(uno.prod.mpv.R.id.personHeight);
        distanceView = (DynamicDistanceView) view.findViewById(uno.prod.mpv.R.id.distanceView);
        personIcon = (ImageView) view.findViewById(uno.prod.mpv.R.id.person);

        // Initialize sensor helper
        this.sensorHelper = new OrientationSensorHelper(this, getContext());

        // Get stored height preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Shared key with PhotoHeightFragment, which writes it when the height is adjusted; the
        // default is 1.7 m if nothing is stored yet.
        this.heightMeters = prefs.getFloat("hauteur_personne", 1.7F);
        this.distanceView.setHauteur(heightMeters);

        // The first display shows the height and a distance of 0 until the first roll update
        // arrives.
        updateTexts();
    }

    @Override
    public Double getDistance() {
        // Boxes the last distance, which stays 0 before any roll update and may be negative.
        return this.distance;
    }

    /**
     * Handles device tilt changes
     */
    @Override
    public void onPitchChanged(double tiltAngle) {
        // tiltAngle is the pitch in degrees. Above 45 the arrow turns to 90°, below -45 it turns
        // to -90°, and the bounds themselves fall into the vertical branch.
        if (tiltAngle > 45D) {
            // Device tilted forward
            panelContainer.setVisibility(View.VISIBLE);
            arrowLayout.animate()
                    .setDuration(300L)
                    .rotation(90F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else if (tiltAngle < -45D) {
            // Device tilted backward
            panelContainer.setVisibility(View.VISIBLE);
            arrowLayout.animate()
                    .setDuration(300L)
                    .rotation(-90F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            // Device held vertically
            panelContainer.setVisibility(View.GONE);
            // Resets the arrow at once without animating, because its container is hidden.
            arrowLayout.setRotation(0F);
        }
    }

    /**
     * Invalidates the distance view for redraw
     */
    public void invalidateDistanceView(float dx, float dy) {
        distanceView.invalidate();
    }

    @Override
    public void showAzimuth(String azimuthLog) {
        // Shows the readout built by OrientationSensorHelper (azimuth, pitch, roll, rotation,
        // cosine and distance) in the title view.
        titleView.setText(azimuthLog);
    }

    /**
     * Animates back to the default constraint set with smaller texts
     */
    public void applyDefaultLayout() {
        // Restores the constraints cloned in onViewCreated and the smaller text sizes, undoing
        // applyLargeLayout.
        TransitionManager.beginDelayedTransition(rootLayout);
        defaultConstraintSet.applyTo(rootLayout);
        // These are the sizes that applyLargeLayout raises to 30 sp and 26 sp.
        this.distanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        this.heightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved: the height comes back from preferences and the distance from the
        // next sensor update.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // sensorHelper exists only after onViewCreated. Once registered, it calls back at most
        // once every 250 ms.
        sensorHelper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering stops sensor callbacks from writing to the views while the fragment is
        // stopped.
        sensorHelper.stop();
    }
}
