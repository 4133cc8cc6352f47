/*
 * Shows a live preview from the camera2 API on a texture view and captures full-size JPEGs for the
 * hosting activity. onResume starts a handler thread and opens the camera once the texture exists.
 * setUpCameraOutputs picks the camera, the JPEG reader and the preview size, and
 * configureTransform rotates the view. The device callback then builds a session over both the
 * texture and reader surfaces, with a repeating preview request. prendrePhoto sends one still
 * request to the reader, whose listener copies the bytes and posts them to the main thread.
 * onPause closes session, device and reader under the semaphore, then stops the thread.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import eu.dallevo.android.mpv.view.widgets.AutoFitTextureView;

/**
 * Camera screen on the camera2 API (used by PhotoActivity when the requested facing has at least
 * LIMITED Camera2 support). The preview runs on an AutoFitTextureView sized to the preview ratio; a
 * shot is a still capture into a JPEG ImageReader whose bytes go to the activity's
 * PhotoCaptureListener.onPhotoTaken on the main thread. The camera is opened in onResume and
 * closed in onPause; its callbacks run on a background thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Fragment extends Fragment {

    /**
     * Largest preview the camera2 guarantees for a TextureView next to a full-size JPEG output.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * startPreview and createCameraPreviewSession do nothing while this is null.
     */
    private AutoFitTextureView textureView;
    /**
     * Set by setUpCameraOutputs only after all its outputs are ready.
     */
    private String cameraId;
    /**
     * Set in onOpened and cleared by closeCamera or a disconnect or error; prendrePhoto and the
     * session callback use it to tell whether the camera is still open.
     */
    private CameraDevice cameraDevice;
    /**
     * Set in onConfigured; closeCamera closes it first.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    /**
     * Preview buffer size in the sensor's orientation, chosen by chooseOptimalSize;
     * configureTransform and the texture's default buffer size read it.
     */
    private Size previewSize;
    /**
     * Degrees from SENSOR_ORIENTATION, 0 when absent; used for preview sizing and for the JPEG
     * orientation.
     */
    private int sensorOrientation;
    private boolean frontFacing;
    /**
     * Camera callbacks, the reader listener and capture requests run on this thread. It is created
     * in onResume and ended in onPause, so thread and handler are null while paused.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Brings the captured bytes back to the main thread, where the activity's callback runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the fragment from leaving (onPause) while the camera is being opened.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Facing asked by the activity; null until switchCamera, then the activity's getMode() is used.
     */
    private PhotoActivity.CameraFacing cameraFacing;

    public static Camera2Fragment newInstance() {
        Bundle args = new Bundle();
        Camera2Fragment fragment = new Camera2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Installed by startPreview when the texture is not ready yet: availability opens the camera
     * and a size change redoes the transform.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice device) {
            // Kept before the release, so a closeCamera waiting on the lock sees and closes it.
            cameraDevice = device;
            cameraOpenCloseLock.release();
            // Runs on the background thread and builds the session with the device just stored.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // The permit is given back on every outcome of the open, so a waiting closeCamera can
            // go on.
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
            AppUtils.logWarning("Camera2 erreur " + error + " sur la caméra " + device.getId());
        }
    };

    /**
     * Copies the JPEG of a shot out of the reader (on the background thread) and hands it to the
     * activity on the main thread.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each image is closed right after copying, because the reader holds at most two at a
            // time.
            Image image = reader.acquireNextImage();
            if (image == null) return;
            final byte[] bytes;
            try {
                // A JPEG image has one plane holding the compressed bytes; they are copied because
                // the buffer is no longer valid once the image is closed.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            } finally {
                image.close();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // getActivity is read when the post runs; after detachment it is null and the
                    // shot is dropped.
                    Activity activity = getActivity();
                    if (activity instanceof PhotoCaptureListener) {
                        ((PhotoCaptureListener) activity).onPhotoTaken(bytes);
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The texture view is centred in a black frame; setAspectRatio makes it keep the preview's
        // ratio inside the frame.
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(0xFF000000);
        textureView = new AutoFitTextureView(getActivity());
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread must exist before startPreview, since openCamera passes its handler to the
        // camera and the reader.
        startBackgroundThread();
        startPreview();
    }

    @Override
    public void onPause() {
        // The camera is closed before its thread quits, so the callbacks of the closing camera
        // still have a thread to run on.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Called by PhotoActivity after each facing change. Before the fragment is resumed the facing
     * is only kept, and onResume opens it; afterwards the open camera is closed and the one of the
     * new facing opened on the same texture. The view (the switch button, may be null) is not used.
     */
    public void switchCamera(View view, PhotoActivity.CameraFacing facing) {
        AppUtils.logDebug(getClass().getSimpleName() + " switchCamera " + facing);
        cameraFacing = facing;
        // While not resumed, the facing waits in cameraFacing for onResume's startPreview.
        if (isResumed()) {
            // Closing clears cameraDevice, which openCamera would otherwise treat as already open.
            closeCamera();
            startPreview();
        }
    }

    /**
     * Takes a still JPEG; its bytes reach PhotoActivity.onPhotoTaken through the ImageReader. The
     * button's state is handled by PhotoActivity, so the view is not used. Without an open preview
     * session nothing happens.
     */
    public void prendrePhoto(View view) {
        // All three are set only once a session has been configured.
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            AppUtils.logWarning(getClass().getSimpleName() + " prendrePhoto: pas de session camera");
            return;
        }
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader surface is a target, so the still frame goes to the JPEG reader and
            // not to the preview texture.
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            // No capture callback is passed; the result arrives through the reader's listener.
            captureSession.capture(captureBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            AppUtils.logError("Camera2 capture", e);
        }
    }

    private void startPreview() {
        if (textureView == null) return;
        // When the texture already exists, no availability callback will come, so the camera opens
        // at once.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * A facing set by switchCamera wins over the activity's mode; the result is null when neither
     * is available.
     */
    private PhotoActivity.CameraFacing currentFacing() {
        PhotoActivity.CameraFacing facing = cameraFacing;
        if (facing == null && getActivity() instanceof PhotoCaptureListener) {
            facing = ((PhotoCaptureListener) getActivity()).getMode();
        }
        return facing;
    }

    /**
     * Picks the camera of the current facing, the largest JPEG size and the preview size matching
     * its ratio, then sizes the texture view.
     */
    private boolean setUpCameraOutputs(int width, int height) {
        Activity activity = getActivity();
        // DeviceHelper returns an Object; anything but a String id is treated as no camera for
        // that facing.
        Object id = currentFacing() == PhotoActivity.CameraFacing.Front
                ? DeviceHelper.getFrontCameraId(activity) : DeviceHelper.getBackCameraId(activity);
        if (!(id instanceof String)) {
            AppUtils.logWarning(getClass().getSimpleName() + " aucune caméra pour " + currentFacing());
            return false;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics((String) id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a stream map no sizes can be chosen, so false keeps openCamera from opening.
            if (map == null) return false;

            // The largest JPEG size by pixel count is used for the reader, and it also sets the
            // ratio the preview must match.
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            // backgroundHandler exists here because onResume started the thread before
            // startPreview.
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Kept for getJpegOrientation, which turns the device orientation the other way for a
            // front lens.
            frontFacing = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;

            // The preview buffers are in the sensor's orientation; when the screen is turned
            // against it, the view's width and height are swapped to compare with them.
            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean swappedDimensions = false;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    swappedDimensions = sensorOrientation == 90 || sensorOrientation == 270;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    swappedDimensions = sensorOrientation == 0 || sensorOrientation == 180;
                    break;
            }
            // Example: portrait (ROTATION_0) with sensor 90 on a 1080x1920 view gives 1920x1080,
            // to compare with the landscape buffers.
            int rotatedWidth = swappedDimensions ? height : width;
            int rotatedHeight = swappedDimensions ? width : height;
            Point displaySize = AppUtils.getScreenSize(activity);
            // The screen also bounds the preview, then the 1920x1080 limit: a 1080x2340 screen
            // with swapped dimensions gives a maximum of 1920x1080.
            int maxPreviewWidth = Math.min(swappedDimensions ? displaySize.y : displaySize.x, MAX_PREVIEW_WIDTH);
            int maxPreviewHeight = Math.min(swappedDimensions ? displaySize.x : displaySize.y, MAX_PREVIEW_HEIGHT);
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedWidth, rotatedHeight, maxPreviewWidth, maxPreviewHeight, largest);

            // In portrait the view takes the buffer's ratio turned, e.g. 1440x1080 becomes 1080
            // wide by 1440 high.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            cameraId = (String) id;
            return true;
        } catch (CameraAccessException e) {
            AppUtils.logError("Camera2 caractéristiques", e);
            return false;
        }
    }

    private void openCamera(int width, int height) {
        // Returns early when a device is already open or the fragment is detached.
        if (cameraDevice != null || getActivity() == null) return;
        if (!setUpCameraOutputs(width, height)) return;
        // The transform needs previewSize, which setUpCameraOutputs has just set.
        configureTransform(width, height);
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 s for a close in progress. The permit taken here is given back by
            // the device callback once the open ends.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                AppUtils.logWarning("Camera2: délai dépassé à l'ouverture de la caméra");
                return;
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // openCamera threw, so no device callback will come to give the permit back.
            cameraOpenCloseLock.release();
            AppUtils.logError("Camera2 ouverture " + cameraId, e);
        } catch (InterruptedException e) {
            // The permit was not taken, so nothing is released; the interrupt flag is restored for
            // the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void closeCamera() {
        try {
            // Blocks until a pending open has reached its callback, so a device stored in onOpened
            // is closed here rather than left open.
            cameraOpenCloseLock.acquire();
            // The session is closed before its device, and the reader last, after nothing can
            // write to it.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread == null) return;
        // quitSafely lets messages already queued, such as a pending image, run before the looper
        // stops; join waits for that.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Repeating preview request on the texture; the session also holds the JPEG reader's surface
     * for the shots.
     */
    private void createCameraPreviewSession() {
        // The field is read once, so the session callback can compare it with cameraDevice and
        // spot a close or reopen in the meantime.
        final CameraDevice device = cameraDevice;
        if (device == null || textureView == null || imageReader == null) return;
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null) return;
        try {
            // The buffers take the chosen preview size; the view's transform and aspect ratio do
            // the fitting.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);

            // Both surfaces are declared up front, because a request can only target surfaces of
            // its session; this is what lets prendrePhoto target the reader.
            device.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            if (cameraDevice != device) return; // closed meanwhile
                            captureSession = session;
                            try {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_ON);
                                // Repeats until the session is closed; no result callback is
                                // needed for the preview.
                                session.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                AppUtils.logError("Camera2 aperçu", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            AppUtils.logWarning("Camera2: échec de configuration de la session");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // IllegalStateException: the camera was closed meanwhile.
            AppUtils.logError("Camera2 session", e);
        }
    }

    /**
     * Rotates the texture's content to the screen rotation when the screen is in landscape (the
     * TextureView shows the buffers unrotated).
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        if (textureView == null || previewSize == null || activity == null) return;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, giving the preview's shape once turned by 90 degrees.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the preview cover the whole view, cropping what overflows.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) gives 90 * (1 - 2) = -90 degrees; ROTATION_270 (3) gives 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            // Upside-down needs only a half turn around the centre, with no scaling.
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * JPEG_ORIENTATION for the device held as the screen is (a screen rotation of 90 degrees is a
     * device orientation of 270); the front camera turns the other way.
     */
    private int getJpegOrientation() {
        int degrees;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        // Example: a back sensor of 90 in portrait (0) gives 90; a front sensor of 270 at screen
        // 90 gives device -270 and (270 - 270 + 360) % 360 = 0.
        int deviceOrientation = (360 - degrees) % 360;
        if (frontFacing) deviceOrientation = -deviceOrientation;
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    /**
     * Smallest size with the JPEG's ratio that covers the view and fits the maximum; else the
     * largest such size below the view; else the first size offered.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight,
                                          int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // The ratio is compared by cross-multiplying in long, so 1440x1080 matches 4000x3000
            // (1080 * 4000 = 1440 * 3000) with no rounding or overflow.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight
                    && (long) option.getHeight() * w == (long) option.getWidth() * h) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        // Example: with the view at 1920x1080 and the maximum at 1920x1080, 1440x1080 is not big
        // enough, so it comes from the second list as its largest entry.
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (!notBigEnough.isEmpty()) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        }
        AppUtils.logWarning("Camera2: aucune taille d'aperçu au ratio " + w + "x" + h);
        // No size has the ratio within the bounds, so the first size offered is used whatever its
        // ratio.
        return choices[0];
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed in long and reduced with signum, so large products overflow
            // neither the multiplication nor the int result.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
