/*
 * Camera screen that takes one photo for a project zone, saves it in the project's directory and
 * hands the created or updated Annotation back to the caller through setResult. onCreate reads the
 * project, zone and camera ids from the intent extras and installs a distance fragment and a
 * controls fragment. On API 23 and up it then asks for the camera permission; changerCamera
 * installs the first camera fragment once the permission is held. prendrePhoto starts a capture on
 * the Camera2 or Camera1 fragment, and onPhotoTaken writes the bytes on a background thread before
 * the database step runs on the main thread. The active flag, cleared in onDestroy, stops the
 * delayed capture callbacks and fragment installs after the activity is gone.
 */
package eu.dallevo.android.mpv.view.activities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;

import java.io.File;

import unnamed.Annotation;
import unnamed.Camera1Fragment;
import unnamed.Camera2Fragment;
import unnamed.CreationRequestException;
import unnamed.DeviceType;

public class PhotoActivity extends AppCompatActivity implements unnamed.PhotoCaptureListener {
    /**
     * Request code matched in onRequestPermissionsResult; it differs from the splash screen's
     * storage code, 1000.
     */
    private static final int REQUEST_ID_CAMERA_PERMISSIONS = 1001;
    /**
     * projectId and zoneId come from the launch extras and locate the photo folder and the new
     * camera record; camId 0 selects creation, any other value edits that camera.
     */
    private int projectId;
    private int zoneId;
    private int camId;
    /**
     * True while the system permission dialog is up. Both request paths set it before requesting,
     * because that dialog pauses the activity and onPause reads this flag.
     */
    private boolean permissionPending = false;

    /**
     * Read from the Type_Device preference in onCreate; onPause and onResume switch orientation
     * only when it is SMARTPHONE.
     */
    private DeviceType deviceType;
    /**
     * Gives the height saved with the photo. It is PhotoHeightFragment when motion sensors exist
     * and SeekBarFragment otherwise; onTouchEvent acts only when it is a PhotoDistanceFragment.
     */
    private unnamed.DistanceProvider sensorFragment;
    private unnamed.PhotoControlsFragment buttonFragment;
    private TextView countdownText;
    /**
     * Set once in onCreate; changerCamera uses them only to pick the first facing.
     */
    private boolean hasBackCamera;
    private boolean hasFrontCamera;
    private boolean active;

    /**
     * Whichever fragment matches the current facing's API sits in R.id.fl_camera. The other field
     * can still hold an earlier instance, so the availability test, not null checks, picks the
     * target.
     */
    private Camera1Fragment cameraApi1Fragment;
    private Camera2Fragment cameraApi2Fragment;
    /**
     * Null until changerCamera picks a facing, and it stays null when the device reports neither
     * camera.
     */
    private PhotoActivity.CameraFacing cameraFacing;

    public void requestCameraPermission(final Activity activity) {
        // With the permission already held, the first camera fragment is installed at once. The
        // explanation dialog appears only when the system says a rationale is due, that is after
        // an earlier denial.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {

                // The dialog cannot be cancelled or dismissed by an outside touch, so the user has
                // to choose between a new request and RESULT_CANCELED.
                AlertDialog dialog_acces_refuse = new AlertDialog.Builder(this).create();
                dialog_acces_refuse.setTitle(R.string.dialog_alert_title);
                dialog_acces_refuse.setCanceledOnTouchOutside(false);
                dialog_acces_refuse.setCancelable(false);
                dialog_acces_refuse.setMessage(getString(R.string.dialog_photo_explication_demande_permission_camera));
                dialog_acces_refuse.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_bouton_reessayer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        permissionPending = true;
                        ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_ID_CAMERA_PERMISSIONS);
                    }
                });

                dialog_acces_refuse.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_bouton_abandonner), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });

                dialog_acces_refuse.show();
            } else {
                // No explanation needed, we can request the permission.
                permissionPending = true;
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_ID_CAMERA_PERMISSIONS);
            }
        } else changerCamera(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_CAMERA_PERMISSIONS: {
                // A denial goes back through requestCameraPermission, whose dialog offers to
                // retry or abandon (RESULT_CANCELED); a denial that the system will not explain
                // again ("don't ask again") finishes with RESULT_CANCELED at once.
                permissionPending = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // cameraFacing is still null here, so changerCamera picks the back camera when
                    // there is one, otherwise the front.
                    changerCamera(null); // install du premier fragment
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Permission Denied
                    requestCameraPermission(this);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return;
            }
        }
    }

    /**
     * AsyncTask moves the file write off the main thread; onPostExecute then does the database
     * work, sets the result and finishes on the main thread.
     */
    @Override
    public void onPhotoTaken(final byte[] photoData) {
        new AsyncTask<byte[], Void, String>() {

            @Override
            protected String doInBackground(byte[]... params) {
                // For projectId 12 the photo goes to the "projet_12" directory under the name
                // "ma_photo_.jpg". The path is returned, or null when writeFile returns null.
                File file = unnamed.ProjectHelper.FileHelper.writeFile(unnamed.ProjectHelper.FileHelper.getProjectDirectory("projet_" + projectId), params[0], "ma_photo_.jpg", false);
                if (file != null) {
                    unnamed.AppUtils.logDebug("Nom de fichier = " + file.getName());
                    return file.getPath();
                } else return null;
            }

            @Override
            protected void onPostExecute(String nameFile) {

                Double hauteur = null;
                if (sensorFragment != null) {
                    hauteur = sensorFragment.getDistance();
                }
                // pas récup la hauteur, mettre une valeur par defaut
                if (hauteur == null) {
                    // Used when there is no sensor fragment or getDistance returns null, so the
                    // record always carries a height.
                    hauteur = 10.0;
                }
                // camId 0 creates a new camera at 0.5, 0.5, 0.5 with the height and returns it
                // under "result_id_cam_create". Any other id loads that camera, updates its photo
                // and height, and returns it under "result_id_cam_edit".
                if (camId == 0) {
                    try {
                        Annotation camera = unnamed.ProjectHelper.ProjectManager.createCamera(getApplicationContext(),
                                zoneId, projectId, nameFile, 0.5, 0.5, 0.5, hauteur);
                        // The launch intent is reused as the result data, so the caller gets its
                        // own extras back along with the annotation.
                        Intent intent = getIntent();
                        intent.putExtra("result_id_cam_create", camera);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        // Returning skips the toast. A CreationRequestException or a failed update
                        // falls through to the error toast and leaves the screen open for another
                        // try.
                        return;
                    } catch (CreationRequestException e) {
                       // do nothing
                    }
                } else {
                    Annotation camera = unnamed.ProjectHelper.DatabaseProvider.getCameraDao(getApplicationContext()).getById(camId);
                    if (unnamed.ProjectHelper.ProjectManager.updateCameraPhoto(getApplicationContext(), camera, hauteur, nameFile)) {
                        Intent data = getIntent();
                        data.putExtra("result_id_cam_edit", camera);
                        setResult(RESULT_OK, data);
                        finish();
                        return;
                    }
                }
                Toast.makeText(PhotoActivity.this, R.string.erreur_echec, Toast.LENGTH_SHORT).show();
            }
        }.execute(photoData);
    }

    /**
     * Facing cycle, traced: null with a back camera becomes Back, the next call gives Front, the
     * one after gives Back. With only a front camera, null becomes Front.
     */
    @Override
    public void changerCamera(View v) {
        try {
            if (cameraFacing == null) {
                if (hasBackCamera) {
                    cameraFacing = CameraFacing.Back;
                }
                if (cameraFacing == null && hasFrontCamera) {
                    cameraFacing = CameraFacing.Front;
                }
            } else if (cameraFacing == CameraFacing.Back) {
                cameraFacing = CameraFacing.Front;
            } else if (cameraFacing == CameraFacing.Front) {
                cameraFacing = CameraFacing.Back;
            }

            // Installs the fragment for the new facing's API first; the switch below then reaches
            // that fragment.
            installCameraFragment();
            if (!active) return;//activité morte
            // Same availability test as installCameraFragment, so the switch goes to the fragment
            // that was just installed or kept.
            if (unnamed.DeviceHelper.isCameraFacingAvailable(this, cameraFacing)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && cameraApi2Fragment != null) {
                    cameraApi2Fragment.switchCamera(v, cameraFacing);
                }
            } else if (cameraApi1Fragment != null) {
                cameraApi1Fragment.switchCamera(v, cameraFacing);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is logged and swallowed, so a failed switch leaves the activity
            // running on its current camera.
            MPVApplication.analytics.logEvent("bug_PhotoActivity_changerCamera", new Bundle());
        }
    }

    /**
     * Uses the platform FragmentManager for the camera container, unlike the support manager used
     * for the sensor and button fragments. A new fragment replaces the container only when it is
     * empty or holds the other API's fragment, so a facing change within one API keeps the same
     * fragment.
     */
    private void installCameraFragment() {
        if (!active) return;
        FragmentManager manager = getFragmentManager();
        if (manager == null) return;
        FragmentTransaction ft;
        if (unnamed.DeviceHelper.isCameraFacingAvailable(this, cameraFacing)) {
            if (manager.findFragmentById(R.id.fl_camera) == null || manager.findFragmentById(R.id.fl_camera) instanceof Camera1Fragment) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    cameraApi2Fragment = Camera2Fragment.newInstance();
                    ft = manager.beginTransaction();
                    ft.replace(R.id.fl_camera, cameraApi2Fragment);
                    ft.commit();
                    unnamed.AppUtils.logDebug("Utilisation de l'API camera 2");
                }
            }
        } else {
            if (manager.findFragmentById(R.id.fl_camera) == null || manager.findFragmentById(R.id.fl_camera) instanceof Camera2Fragment) {
                cameraApi1Fragment = Camera1Fragment.newInstance();
                ft = manager.beginTransaction();
                ft.replace(R.id.fl_camera, cameraApi1Fragment);
                ft.commit();
                unnamed.AppUtils.logDebug("Utilisation de l'API camera 1");
            }
        }
    }

    /**
     * Returns the current facing, or null before the first choice.
     */
    @Override
    public CameraFacing getMode() {
        return cameraFacing;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + "  onCreate");
        // Landscape is requested before super.onCreate so the layout is first inflated in that
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);

        // determiner le type d'appareil
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When Type_Device is missing, configureScreenOrientation runs and the value is read
        // again, falling back to the SMARTPHONE name. valueOf throws for a stored string that is
        // not a constant name.
        String type_appareil = prefs.getString("Type_Device", null);

        if (type_appareil == null) {
            unnamed.DeviceHelper.configureScreenOrientation(this);
            type_appareil = prefs.getString("Type_Device", DeviceType.SMARTPHONE.name());
        }

        deviceType = DeviceType.valueOf(type_appareil);

        // Set before the permission flow, because installCameraFragment and changerCamera do
        // nothing while active is false.
        active = true;
        setContentView(R.layout.activity_photo);


        if (!unnamed.DeviceHelper.hasCameraFeature(this)) {
            // no camera
            setResult(Activity.RESULT_CANCELED);
            finish();//destruction de l'activité
        }


        countdownText = findViewById(R.id.countdownText);


        // recup id projet
        projectId = getIntent().getExtras().getInt("id_projet");
        zoneId = getIntent().getExtras().getInt("id_zone");
        // getInt returns 0 for a missing key, so a launch without id_cam goes to creation mode.
        camId = getIntent().getExtras().getInt("id_cam");

        hasBackCamera = unnamed.DeviceHelper.hasBackCamera(this);
        hasFrontCamera = unnamed.DeviceHelper.hasFrontCamera(this);

        boolean hasAccelerometer = unnamed.DeviceHelper.hasMotionSensors(this);
        unnamed.AppUtils.logDebug("hasAccelerorMagneto = " + hasAccelerometer + "    ");

        if (hasAccelerometer) {
            sensorFragment = unnamed.PhotoHeightFragment.newInstance();
        } else {
            sensorFragment = unnamed.SeekBarFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.sensorContainer, (Fragment) sensorFragment, "ButtonPhotoFragment").commit();

        buttonFragment = unnamed.PhotoControlsFragment.newInstance();
        // The help control is enabled only when the height comes from motion sensors.
        buttonFragment.setHelpEnabled(hasAccelerometer);
        getSupportFragmentManager().beginTransaction().replace(R.id.buttonsContainer, buttonFragment, "ButtonPhotoFragment").commit();

        // Runtime permissions exist only from API 23; below that, the camera is usable once
        // installed, so the fragment is installed straight away.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestCameraPermission(this);
        } else changerCamera(null);//install du premier fragment

    }

    @Override
    public void onDestroy() {
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + "  onDestroy");
        // Cleared before super.onDestroy so pending handler runnables and changerCamera bail out.
        active = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + "  onPause  demandePermissionEnCour=" + permissionPending);

        // le retour de la recup de permission ne doit pas provoquer le changement de l'orientation
        if (!permissionPending) {
            // On API 27 and up, smartphones ask for portrait on each pause that is not caused by a
            // permission request, and onResume asks for landscape again.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                if (deviceType == DeviceType.SMARTPHONE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + " onResume");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            if (deviceType == DeviceType.SMARTPHONE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();

        // Hides the navigation and status bars in sticky immersive mode, reapplied on every
        // resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStart() {
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + " onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // isChangingConfigurations is true when this stop belongs to a recreation such as a
        // rotation.
        unnamed.AppUtils.logWarning(getClass().getSimpleName() + " onStop   isChangingConfigurations=" + isChangingConfigurations());
        super.onStop();
    }


    /**
     * Disables and fades the button, optionally runs a 3-2-1 countdown, then triggers the capture.
     * The button comes back 3 s after the capture call, so a self-timer tap frees it about 6 s
     * later.
     */
    @Override
    public void prendrePhoto(final View button) {
        button.setEnabled(false);
        button.setAlpha(0.5f);

        final Handler handler = new Handler();

        final Runnable demarragePrisePhoto = new Runnable() {
            @Override
            public void run() {
                // Each delayed runnable re-checks active because the handler can fire after
                // onDestroy.
                if (!active) return; // activité morte

                countdownText.setText("");
                final Runnable doInMainThread = new Runnable() {
                    @Override
                    public void run() {
                        if (!active) return; // activité morte
                        button.setEnabled(true);

                        if (!active) return; // activité morte
                        button.setAlpha(1);
                    }
                };

                // The facing's availability test routes the capture to the Camera2 fragment (API
                // 21 and up) or the Camera1 fragment.
                if (unnamed.DeviceHelper.isCameraFacingAvailable(PhotoActivity.this, cameraFacing)) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        cameraApi2Fragment.prendrePhoto(button);
                    } else return;
                } else cameraApi1Fragment.prendrePhoto(button);
                // Restores the button's state and opacity 3 s after the capture call.
                handler.postDelayed(doInMainThread, 3 * 1000);
            }
        };//demarragePrisePhoto

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "retardateur_actif" preference turns on the self-timer; it is off by default, so the
        // capture starts at once.
        boolean retardateur = prefs.getBoolean("retardateur_actif", false);

        if (retardateur) {
            // Timeline: "3" at 0 s, "2" at 1 s, "1" at 2 s, capture at 3 s, each step replaying
            // the same animation.
            countdownText.setText("3");
            final Animation cdt_anim = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.countdown_text);
            countdownText.startAnimation(cdt_anim);

            // retardateur
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!active) return; // activité morte

                    // retardateur
                    countdownText.setText("2");
                    countdownText.startAnimation(cdt_anim);

                    // retardateur
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!active) return; // activité morte

                            // retardateur
                            countdownText.setText("1");
                            countdownText.startAnimation(cdt_anim);

                            // retardateur
                            handler.postDelayed(demarragePrisePhoto, 1000);


                        }
                    }, 1000);

                }
            }, 1000);
        } else demarragePrisePhoto.run();//prise de la photo sans retard

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed only when the height comes from a PhotoDistanceFragment; otherwise
        // false lets the default handling run.
        if (sensorFragment instanceof unnamed.PhotoDistanceFragment) {
            unnamed.PhotoDistanceFragment photoDistanceFragment = (unnamed.PhotoDistanceFragment) sensorFragment;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();

                    buttonFragment.hideControls(touchStartX, touchStartY);
                    photoDistanceFragment.applyLargeLayout(touchStartX, touchStartY);
                    break;
                case MotionEvent.ACTION_UP:
                    buttonFragment.showControls();
                    photoDistanceFragment.applyDefaultLayout();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the press point: a press at x 100 dragged to x 130
                    // gives dx -30.
                    float dx = touchStartX - event.getX();
                    float dy = touchStartY - event.getY();
                    buttonFragment.onOffsetChanged(dx, dy);
                    photoDistanceFragment.invalidateDistanceView(dx, dy);
                    break;
            }


            // Returning true for the DOWN event keeps the MOVE and UP events of the same gesture
            // coming here.
            return true;
        } else return false;
    }

    /**
     * Press coordinates set on ACTION_DOWN and used as the origin for ACTION_MOVE offsets.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Declared order Back, Front; changerCamera toggles between the two.
     */
    public enum CameraFacing {
        Back, Front
    }

}
