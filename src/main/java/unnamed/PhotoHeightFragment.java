/*
 * Lets the user set the person height with two buttons and shows a distance computed as height
 * divided by cos(roll) from sensor updates. adjustHeight handles the clicks: it clamps the height
 * to at least 0.1 m, commits "hauteur_personne" and logs an analytics event per click. Roll
 * updates from OrientationSensorHelper go through onOrientationChanged. Both paths end in
 * updateHeightDisplay, which writes the texts and chooses the left or right person marker from the
 * camera facing and the last roll. Pitch beyond ±45° shows a rotated arrow, and the helper is
 * created in onViewCreated and started or stopped with onStart and onStop.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.view.activities.PhotoActivity;

/**
 * Handles the photo measurement mode with height input controls
 */
public class PhotoHeightFragment extends SupportBaseFragment implements DistanceProvider, OrientationListener {

    // UI elements
    private TextView titleView, angleView, distanceTextView;
    private ImageButton plusButton, minusButton;
    private ImageView personIcon;
    private LinearLayout arrowLayout;
    private FrameLayout arrowContainer;

    // Sensor and measurement data
    private OrientationSensorHelper sensorHelper;
    /**
     * Loaded from preferences in onViewCreated and then changed only through adjustHeight.
     */
    private double heightMeters = 0.0D;
    /**
     * Lower bound applied by adjustHeight after each step.
     */
    private final double minHeight = 0.1D;
    /**
     * angle is the last roll in degrees and decides which person marker is shown; distance is the
     * last computed value, and a negative value is shown as "#".
     */
    private double angle, distance;

    /**
     * Attaches an empty arguments bundle before returning the fragment.
     */
    public static PhotoHeightFragment newInstance() {
        Bundle args = new Bundle();
        PhotoHeightFragment fragment = new PhotoHeightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoHeightFragment() {
        distance = 0.0D;
        angle = 0.0D;
    }

    /**
     * Tracks analytics events for UI interactions
     */
    private void trackEvent(String category, Integer buttonId, String eventAction) {
        // A key is added only for each non-null value, so "buttonID" or "action" may be missing
        // from the event. The category is used as the event name.
        Bundle eventParams = new Bundle();
        if (buttonId != null) {
            eventParams.putInt("buttonID", buttonId);
        }
        if (eventAction != null) {
            eventParams.putString("action", eventAction);
        }
        MPVApplication.analytics.logEvent(category, eventParams);
    }

    /**
     * Adjusts the height value and updates UI
     */
    private void adjustHeight(double difference) {
        // Example: from 0.1, a step of -0.1 gives 0.0, which is below 0.1 and is clamped back to
        // 0.1. Repeated 0.1 steps build up binary error (0.1+0.1+0.1 = 0.30000000000000004), so
        // the display rounds the value.
        heightMeters += difference;
        if (heightMeters < minHeight) {
            heightMeters = minHeight;
        }
        // commit() writes synchronously. The value is narrowed to float, and PhotoDistanceFragment
        // reads it under the same key.
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .edit()
                .putFloat("hauteur_personne", (float) heightMeters)
                .commit();
        // The distance is not recomputed here; the new height takes effect at the next roll
        // update.
        updateHeightDisplay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain every id looked up in onViewCreated.
        return inflater.inflate(uno.prod.mpv.R.layout.button_panel, container, false);
    }

    /**
     * Handles orientation changes from sensor
     */
    @Override
    public void onOrientationChanged(double roll) {
        // Roll is in degrees, e.g. roll -30 gives cos ≈ 0.866, which turns a height of 1.7 into
        // about 1.96. Beyond ±90° the cosine, and so the distance, is negative.
        double cosValue = Math.cos(Math.toRadians(roll));
        distance = heightMeters / cosValue;

        // In front camera mode the sign is inverted, so a distance that was positive is displayed
        // as "#".
        if (getActivity() != null && getActivity() instanceof PhotoCaptureListener &&
                ((PhotoCaptureListener) getActivity()).getMode() == PhotoActivity.CameraFacing.Front) {
            distance *= (-1D);
        }

        // The display runs before angle is updated, so the marker is chosen from the previous
        // roll; the new roll counts from the next update or click.
        updateHeightDisplay();
        angle = roll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize UI components
        this.titleView = (TextView) view.findViewById(uno.prod.mpv.R.id.titreTextView);
        this.arrowContainer = (FrameLayout) view.findViewById(uno.prod.mpv.R.id.arrowContainer);
        this.arrowLayout = (LinearLayout) view.findViewById(uno.prod.mpv.R.id.arrowLayout);
        this.angleView = (TextView) view.findViewById(uno.prod.mpv.R.id.angleTextView);
        this.distanceTextView = (TextView) view.findViewById(uno.prod.mpv.R.id.distanceTextView);

        // Configure plus button
        this.plusButton = (ImageButton) view.findViewById(uno.prod.mpv.R.id.less_button);
        this.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the click with the clicked view's id and the action "plus", then raises the
                // height by 0.1 m.
                trackEvent("PHOTO_modifierHauteur", Integer.valueOf(v.getId()), "plus");
                adjustHeight(0.1D);
            }
        });

        // Configure minus button
        this.minusButton = (ImageButton) view.findViewById(uno.prod.mpv.R.id.more_button);
        this.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the action "moins", then lowers the height by 0.1 m, never going under
                // minHeight.
                trackEvent("PHOTO_modifierHauteur", Integer.valueOf(v.getId()), "moins");
                adjustHeight(-0.1D);
            }
        });

        this.personIcon = (ImageView) view.findViewById(uno.prod.mpv.R.id.person);

        // Initialize sensor helper
        this.sensorHelper = new OrientationSensorHelper(this, getContext());

        // Load stored height preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Same key that PhotoDistanceFragment reads; 1.7 m is used until a first adjustment is
        // stored.
        this.heightMeters = prefs.getFloat("hauteur_personne", 1.7F);

        // Shows the loaded height and a distance of 0 until sensor updates arrive.
        updateHeightDisplay();
    }

    @Override
    public Double getDistance() {
        // Boxes the last distance, which is 0 before any roll update and may be negative.
        return this.distance;
    }

    @Override
    public void onPitchChanged(double tiltAngle) {
        // tiltAngle is the pitch in degrees. Above 45 the arrow turns to 90°, below -45 it turns
        // to -90°, and ±45 exactly counts as vertical.
        if (tiltAngle > 45D) {
            // Device tilted forward
            arrowContainer.setVisibility(View.VISIBLE);
            arrowLayout.animate()
                    .setDuration(300L)
                    .rotation(90F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else if (tiltAngle < -45D) {
            // Device tilted backward
            arrowContainer.setVisibility(View.VISIBLE);
            arrowLayout.animate()
                    .setDuration(300L)
                    .rotation(-90F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            // Device held vertically
            arrowContainer.setVisibility(View.GONE);
            arrowLayout.setRotation(0F);
        }
    }

    /**
     * Updates the height display and adjust icon
     */
    public void updateHeightDisplay() {
        // The height uses commun_measurement_unit_meters and the distance uses commun_meters. Both
        // receive the text returned by AppUtils.round(value, 1).
        String formattedHeight = String.format(getResources().getString(uno.prod.mpv.R.string.commun_measurement_unit_meters), AppUtils.round(heightMeters, 1) + "");
        this.distanceTextView.setText(formattedHeight);

        if (this.angleView != null) {
            // Negative distances (roll past ±90° or front camera) are shown as "#".
            if (this.distance < 0D) {
                this.angleView.setText(getResources().getString(uno.prod.mpv.R.string.commun_meters, "#"));
            } else {
                String formattedDistance = getResources().getString(uno.prod.mpv.R.string.commun_meters, AppUtils.round(distance, 1) + "");
                this.angleView.setText(formattedDistance);
            }
        }

        // Adjust person icon based on camera mode and angle
        if (getActivity() != null && getActivity() instanceof PhotoCaptureListener) {
            // The marker is changed only when the host activity is a PhotoCaptureListener.
            boolean shouldFlip = false;
            PhotoActivity.CameraFacing mode = ((PhotoCaptureListener) getActivity()).getMode();

            if (mode == PhotoActivity.CameraFacing.Front) {
                // Front camera: the marker flips for rolls strictly between -180 and -90. Back
                // camera: it flips for rolls strictly between -90 and 0, e.g. -45 flips, while 45
                // or exactly -90 does not.
                shouldFlip = (angle < -90D && angle > -180D);
            } else {
                shouldFlip = (angle < 0D && angle > -90D);
            }

            personIcon.setImageResource(shouldFlip ? uno.prod.mpv.R.drawable.ic_marker_person_left :
                    uno.prod.mpv.R.drawable.ic_marker_person);
        }
    }

    @Override
    public void showAzimuth(String azimuthLog) {
        // Puts OrientationSensorHelper's diagnostic readout in the title view.
        titleView.setText(azimuthLog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the height is reloaded from preferences in onViewCreated.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires the sensorHelper that onViewCreated creates; the callbacks then arrive at most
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
