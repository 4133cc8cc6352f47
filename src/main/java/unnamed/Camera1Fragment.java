/*
 * Shows a live preview from the legacy camera API and takes still JPEGs for the hosting activity.
 * onCreateView builds the preview view. onResume opens the camera of the requested facing, sets
 * its display orientation and continuous focus, and hands it to the preview; onPause stops and
 * releases it. switchCamera repeats that release and open while resumed. prendrePhoto sets the
 * JPEG rotation before the shot, restarts the preview in the callback and passes the bytes to the
 * activity. The camera, cameraId and takingPicture are the state these calls share.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import eu.dallevo.android.mpv.view.widgets.CameraSurfaceView;

/**
 * Camera screen on the android.hardware.Camera API (used when the requested facing has no
 * Camera2 support). The preview runs on a CameraSurfaceView created here; the camera is opened in
 * onResume and released in onPause, and the JPEG bytes of a shot go to the activity's
 * PhotoCaptureListener.onPhotoTaken.
 */
@SuppressWarnings("deprecation")
public class Camera1Fragment extends Fragment {

    private CameraSurfaceView preview;
    private Camera camera;
    /**
     * Stays -1 until a camera has been opened; getDisplayOrientation and getJpegRotation read the
     * info of this id, so they are only meaningful after an open.
     */
    private int cameraId = -1;
    /**
     * Facing asked by the activity; null until switchCamera, then the activity's getMode() is used.
     */
    private PhotoActivity.CameraFacing cameraFacing;
    /**
     * Set while a picture is being taken, so a second shot waits for the first one.
     */
    private boolean takingPicture = false;

    public static Camera1Fragment newInstance() {
        Bundle args = new Bundle();
        Camera1Fragment fragment = new Camera1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CameraSurfaceView has only a Context constructor (and reads the screen size from the
        // Activity), so it is built here inside a black frame that centres it.
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(0xFF000000);
        preview = new CameraSurfaceView(getActivity());
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view exists by the time onResume runs, so openCamera has a preview to attach the
        // camera to.
        openCamera();
    }

    @Override
    public void onPause() {
        // Released before super.onPause, so the device is free while the fragment is paused; the
        // next onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // With preview null, openCamera returns early, so no camera is opened between
        // onDestroyView and a new view.
        preview = null;
        super.onDestroyView();
    }

    /**
     * Called by PhotoActivity after each facing change. Before the fragment is resumed the facing
     * is only kept, and onResume opens it; afterwards the open camera is closed and the one of the
     * new facing opened on the same preview. The view (the switch button, may be null) is not used.
     */
    public void switchCamera(View view, PhotoActivity.CameraFacing facing) {
        AppUtils.logDebug(getClass().getSimpleName() + " switchCamera " + facing);
        cameraFacing = facing;
        // Before onResume, or after onPause, only the facing is stored; the next onResume reads it
        // through openCamera.
        if (isResumed()) {
            releaseCamera();
            openCamera();
        }
    }

    /**
     * Takes a JPEG with the open camera; its bytes are handed to PhotoActivity.onPhotoTaken on the
     * main thread. The button's state is handled by PhotoActivity, so the view is not used. With no
     * open camera nothing happens.
     */
    public void prendrePhoto(View view) {
        // A shot still in progress also returns here, so only one takePicture runs at a time.
        if (camera == null || takingPicture) {
            AppUtils.logWarning(getClass().getSimpleName() + " prendrePhoto: pas de caméra ouverte");
            return;
        }
        try {
            // The JPEG is rotated to match the screen orientation of the shot.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(getJpegRotation());
            camera.setParameters(parameters);

            // Set just before takePicture; cleared in its callback, in the catch below, or by
            // releaseCamera.
            takingPicture = true;
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera shotCamera) {
                    takingPicture = false;
                    // takePicture stops the preview; it is restarted so the screen stays usable
                    // when the activity does not close after the shot.
                    try {
                        // Uses the field, not shotCamera: if releaseCamera ran in between, the
                        // field is null and the restart is skipped.
                        if (camera != null) camera.startPreview();
                    } catch (RuntimeException e) {
                        AppUtils.logError("Camera1 startPreview", e);
                    }
                    Activity activity = getActivity();
                    // An activity without the listener receives nothing and the bytes are dropped.
                    if (activity instanceof PhotoCaptureListener) {
                        ((PhotoCaptureListener) activity).onPhotoTaken(data);
                    }
                }
            });
        } catch (RuntimeException e) {
            takingPicture = false;
            AppUtils.logError("Camera1 takePicture", e);
        }
    }

    private void openCamera() {
        // Already open, or no view yet: there is nothing to attach the camera to.
        if (camera != null || preview == null) return;
        PhotoActivity.CameraFacing facing = cameraFacing;
        if (facing == null && getActivity() instanceof PhotoCaptureListener) {
            facing = ((PhotoCaptureListener) getActivity()).getMode();
        }
        // Example: Front asked on a device with only a back camera gives id 0, so the back camera
        // opens.
        int id = findCameraId(facing);
        if (id < 0) {
            AppUtils.logWarning(getClass().getSimpleName() + " aucune caméra disponible");
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // In use by another application, or disabled.
            AppUtils.logError("Camera1 open " + id, e);
            camera = null;
            return;
        }
        // Stored before getDisplayOrientation, which looks up the info of cameraId.
        cameraId = id;
        camera.setDisplayOrientation(getDisplayOrientation());

        Camera.Parameters parameters = camera.getParameters();
        // Continuous picture focus is set only where the camera lists it; otherwise the camera
        // keeps its default mode.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }

        // The preview starts now if its surface exists, otherwise at the surface's surfaceChanged.
        preview.setCamera(camera);
        preview.initSizeAndStart();
    }

    private void releaseCamera() {
        // Clearing the flag lets the next opened camera take pictures even if a shot was cut short
        // by the release.
        takingPicture = false;
        // The preview drops its camera before the camera is released.
        if (preview != null) preview.setCamera(null);
        if (camera != null) {
            try {
                // stopPreview can throw when the preview is not running; that is ignored so
                // release still runs.
                camera.stopPreview();
            } catch (RuntimeException e) {
                // already stopped
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * First camera of the requested facing; if there is none (or no facing is given), the first
     * camera of the device; -1 when the device has no camera.
     */
    private static int findCameraId(PhotoActivity.CameraFacing facing) {
        int count = Camera.getNumberOfCameras();
        // -1 makes openCamera log a warning and leave camera null.
        if (count == 0) return -1;
        // A null facing yields BACK here, but the loop below is skipped and 0 is returned.
        int wanted = facing == PhotoActivity.CameraFacing.Front
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (facing != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) return i;
            }
        }
        return 0;
    }

    private int getScreenRotationDegrees() {
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Preview rotation from the sensor orientation and the screen rotation (the formula of
     * Camera.setDisplayOrientation); the front camera is mirrored.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getScreenRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270, screen 0 gives (360 - 270 % 360) % 360 = 90; subtracting
            // from 360 undoes the front camera's mirror.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back example: sensor 90 with the screen at 90 (landscape) gives (90 - 90 + 360) % 360 =
        // 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * JPEG rotation (Camera.Parameters.setRotation) for the device held as the screen is: a screen
     * rotation of 90 degrees is a device orientation of 270.
     */
    private int getJpegRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Screen 90 gives device 270; screen 0 gives (360 - 0) % 360 = 0.
        int deviceOrientation = (360 - getScreenRotationDegrees()) % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270, device 270 gives (270 - 270 + 360) % 360 = 0; back sensor
            // 90, device 270 gives (90 + 270) % 360 = 0.
            return (info.orientation - deviceOrientation + 360) % 360;
        }
        return (info.orientation + deviceOrientation) % 360;
    }
}
