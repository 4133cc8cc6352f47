/*
 * Full-screen viewer that shows a bitmap, passed as a byte array in the launching intent, inside a
 * zoomable view. On back it resets the zoom, may request an orientation that depends on the device
 * type, and then finishes with the shared element return transition on Lollipop and later.
 */
package eu.dallevo.android.mpv.view.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.widgets.TouchImageView;

import unnamed.DeviceType;

public class ImageViewerActivity extends Activity {

    private TouchImageView imageView;
    private DeviceType deviceType;


    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.resetZoom();
            imageView.resetZoom();
            // Before finishing, a smartphone in landscape requests portrait and any other device
            // type in portrait requests landscape. In the opposite orientations nothing is
            // requested.
            if (deviceType == DeviceType.SMARTPHONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if(deviceType != DeviceType.SMARTPHONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The device type comes from the stored Type_Device name and defaults to SMARTPHONE. A
        // stored string that matches no constant makes valueOf throw IllegalArgumentException.
        deviceType = DeviceType.valueOf( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Type_Device", DeviceType.SMARTPHONE.name()));

        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
        }

        setContentView(R.layout.activity_image_viewer);
        imageView = findViewById(R.id.touch_image_view);
        getIntent().getStringExtra("url");
        // The intent must carry a bmp byte array, which is decoded in full on the main thread
        // inside onCreate.
        byte[] bmp = getIntent().getByteArrayExtra("bmp");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        imageView.setImageBitmap(bitmap);


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }


}
