/*
 * Declares callbacks taking captured bytes or a clicked View, plus getMode returning a
 * PhotoActivity.CameraFacing value.
 */
package unnamed;

import android.view.View;

import eu.dallevo.android.mpv.view.activities.PhotoActivity;

public interface PhotoCaptureListener {

    void onPhotoTaken(byte[] data);

    void changerCamera(View view);

    void prendrePhoto(View view);

    PhotoActivity.CameraFacing getMode();
}
