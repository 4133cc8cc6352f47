/*
 * Groups static device checks that adapt the app to the hardware: the screen size class and
 * orientation, the presence of a camera, motion sensors, back and front lenses, and the Camera2
 * support level. Lens lookups take one of two paths by API level, CameraManager from Lollipop on
 * and the older Camera class before it. The returned id is therefore a String on the first path
 * and an Integer index on the second. isCameraFacingAvailable chains an id lookup with
 * isCamera2Supported, so it can succeed only on the Camera2 path. configureScreenOrientation also
 * stores the detected device type in the default shared preferences.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import eu.dallevo.android.mpv.view.activities.PhotoActivity;

public class DeviceHelper {

	/**
	 * Classifies the screen by its smallest width in dp, requests a fixed orientation on the
	 * activity and saves the class name under Type_Device.
	 */
	public static void configureScreenOrientation(Activity activity) {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float largeurEcranEnPixel = displayMetrics.widthPixels;
		float hauteurEcranEnPixel = displayMetrics.heightPixels;

		// Dividing pixels by density gives dp, and taking the smaller side makes the result the
		// same in either orientation. For example, 1080 x 1920 px at density 3.0 gives min(360,
		// 640) = 360 dp, a smartphone. 1200 x 1920 at 2.0 gives 600 dp, a 7 inch tablet, and 1600
		// x 2560 at 2.0 gives 800 dp, a 10 inch tablet.
		float smallestWidth = Math.min(largeurEcranEnPixel / displayMetrics.density, hauteurEcranEnPixel / displayMetrics.density);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		// Thresholds are tested from largest down: 720 dp and up is TABLETTE_10, 550 up to below
		// 720 is TABLETTE_7, and anything below 550 is SMARTPHONE, which is locked to portrait
		// instead of landscape.
		if(smallestWidth >= 720) {
			// 10 pouces
			edit.putString("Type_Device", DeviceType.TABLETTE_10.name());
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppUtils.logDebug("Tablette 10 pouces");
		}else if (smallestWidth >= 550) {
			// 7 pouces
			edit.putString("Type_Device", DeviceType.TABLETTE_7.name());
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppUtils.logDebug("Tablette 7 pouces");
		} else {
			// smartphone 
			edit.putString("Type_Device", DeviceType.SMARTPHONE.name());
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppUtils.logDebug("SMARTPHONE");
		}
		AppUtils.logDebug("smallestWidth = " + smallestWidth);
		// commit saves synchronously; its boolean result is only logged, and the method returns
		// nothing.
		AppUtils.logDebug((edit.commit() ? "Préférences sauvegardés" : "Préférences erreur de sauvegarde"));
	}

	/**
	 * Returns the package manager's answer for FEATURE_CAMERA; the if/else only copies that
	 * boolean.
	 */
	public static boolean hasCameraFeature(Context _context){
		// Verifier que l'appareil a bien un APN de camera
		boolean camera = false;
		if (_context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			camera = true;

		} else {
			// no camera on this device
			camera = false;
		}
		return camera;
	}

	/**
	 * Returns true only on API 21 and up, when a lens of the requested facing exists and its
	 * Camera2 level is LIMITED, FULL or LEVEL_3. Below API 21 the result is always false, and a
	 * facing other than Back or Front falls through to false.
	 */
	public static boolean isCameraFacingAvailable(Context context, PhotoActivity.CameraFacing cameraFacing) {
         if (cameraFacing == PhotoActivity.CameraFacing.Back) {
            // The id comes back as an Object; the String cast below is reached only after the API
            // 21 check, and on that path getBackCameraId returns a String.
            Object backCameraId = getBackCameraId(context);
            //  Vérifier si les fonctionnalités camera 2 sont supportées
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && backCameraId != null && isCamera2Supported((String) backCameraId, context)) {
                return true;
            }
        } else if (cameraFacing == PhotoActivity.CameraFacing.Front) {
            // récupération de la camera avant
            Object frontCameraId = getFrontCameraId(context);
            // vérifier si les fonctionnalités camera 2 sont supportées
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && frontCameraId != null && isCamera2Supported((String) frontCameraId, context)) {
                return true;
            }
                   }
                return false;
            }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isCamera2Supported(String cameraId, Context context) {
		// Reads one camera's hardware level and accepts only LIMITED, FULL and LEVEL_3; LEGACY and
		// unknown levels are logged and give false.
		final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		Boolean camera2Supported = false;
		try {
			CameraCharacteristics characs = manager.getCameraCharacteristics(cameraId);
			// The Integer from the characteristics is unboxed into an int here.
			int hardwareSupportLevel = characs.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			if(hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
			{
				AppUtils.logDebug("Camera " + cameraId + " has LEGACY Camera2 support");
			}
			else if(hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
			{
				AppUtils.logDebug("Camera " + cameraId + " has LIMITED Camera2 support");
			}
			else if(hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
			{
				AppUtils.logDebug("Camera " + cameraId + " has FULL Camera2 support");
			}
			else if(hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
				AppUtils.logDebug("Camera " + cameraId + " has Hardware level3 Camera2 support");
			}
			else
			{
				AppUtils.logDebug("Camera " + cameraId + " has unknown Camera2 support?! " + hardwareSupportLevel);
			}
			camera2Supported = (hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
					|| (hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
					|| (hardwareSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
		} catch (CameraAccessException e) {
			// On CameraAccessException the flag keeps its initial false, so a camera that cannot
			// be queried counts as unsupported.
			e.printStackTrace();
			AppUtils.logError("Erreur ", e);
		}

		return camera2Supported;
	}

	/**
	 * Needs both an accelerometer and a magnetic field sensor; if either default sensor is
	 * missing, the result is false.
	 */
	public static boolean hasMotionSensors(Context context) {

		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		return gravity != null && magneticField != null;
	}

	public static boolean hasBackCamera(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Any exception thrown during the Camera2 scan is swallowed, and the method falls
			// through to false.
			try {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				for (String cameraId : cameraManager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
					if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						return true;
					}
				}
			} catch (Exception e) {

			}
		} else {

			// Before API 21 a single CameraInfo is reused, and getCameraInfo overwrites it for
			// each index.
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * The return type is Object because the id kind depends on the API level. On API 21+ it is a
	 * Camera2 String id. On older versions it is the Integer index of the first back camera. Null means
	 * none was found or the scan threw.
	 */
	public static Object getBackCameraId(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			try {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				// Returns the first back lens in the order given by getCameraIdList.
				for (String cameraId : cameraManager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
					if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						return cameraId;
					}
				}
			} catch (Exception e) {

			}
		} else {

			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					// The int index is autoboxed to Integer, and the first back camera found wins.
					return i;
				}
			}

		}

		// Reached when no lens matched, when there are no cameras, or when the Camera2 scan threw.
		return null;
	}

	/**
	 * Same scan as hasBackCamera, matching LENS_FACING_FRONT on API 21 and up and
	 * CAMERA_FACING_FRONT before that.
	 */
	public static boolean hasFrontCamera(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			try {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				for (String cameraId : cameraManager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
					if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						return true;
					}
				}
			} catch (Exception e) {

			}
		} else {

			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Mirrors getBackCameraId for the front lens. Before API 21 it returns the Integer index of the
	 * first front camera. Otherwise it returns null.
	 */
	public static Object getFrontCameraId(Context context) {

		// From API 21 on, this returns the String id of the first front lens in getCameraIdList,
		// the same way getBackCameraId does for the back lens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			try {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				for (String cameraId : cameraManager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
					if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						return cameraId;
					}
				}
			} catch (Exception e) {

			}
		} else {

			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return i;
				}
			}

		}

		// Null covers three cases: no front lens, no cameras, and a Camera2 scan that threw.
		return null;
	}
}
