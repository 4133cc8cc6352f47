/*
 * Shows one Annotation in a CanvasCameraView preview and lets a DiscreteSeekBar change its focal
 * value. The data arrives through onDataAvailable, is kept in cameraModel and is pushed to the
 * view and to the distance text. Each user move of the bar goes through setFocale, which
 * recomputes the model's threshold and ratio with NetworkCalc, may reset the zoom and then
 * redraws. Releasing the bar commits the position. onResume and onPause start and release the
 * view's frame, and onDestroyView recycles its bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.view.fragments.preview.CanvasCameraView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FocaleFragment extends BaseFragment implements DiscreteSeekBar.OnProgressChangeListener {
    private CanvasCameraView cameraView;
    private Annotation cameraModel;
    private TextView distanceText;
    private int cameraId;
    private ImageView previewImage;
    private ConstraintLayout root;
    /**
     * Kept only until onViewCreated hands it to the view, so it must be set before the view is
     * created; setting it later does not reach the view.
     */
    private CanvasCameraView.FocaleListener updateListener;


    public static FocaleFragment newInstance(int idCam)
    {
        Bundle args = new Bundle();
        args.putInt("idCam",idCam);
        FocaleFragment fragment = new FocaleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_distance, container, false);
    }


    /**
     * cameraModel must be set by onDataAvailable first. The start value is stored before the
     * attenuation is computed, because the ratio reads getStartValue back from the model. The
     * threshold and the ratio both use cable size _1_3.
     */
    protected void setFocale(double focale,boolean withZoomReset) {

        cameraModel.setStartValue(focale);

        cameraModel.setThreshold(NetworkCalc.angleOfView(focale, NetworkCalc.CableSize._1_3));
        double z = NetworkCalc.attenuation(cameraModel.getScale(), cameraModel.getStartValue(), NetworkCalc.CableSize._1_3);
        cameraModel.setRatio(z);
        AppUtils.logDebug("modifierFocale      focale = " + focale + "     z=" + z);

        if(withZoomReset)
            resetZoom();

        cameraView.redraw();
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        root = (ConstraintLayout) view;
        // Read from the arguments written by newInstance; it is 0 if the key is absent.
        cameraId = getArguments().getInt("idCam");
        cameraView = view.findViewById(R.id.fragment_preview_view);
        distanceText = view.findViewById(R.id.fragment_preview_distance_text);

        distanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle(); //Déclaration du bundle qui contiendra les paramètres
                        bundle.putInt("buttonID", v.getId()); //Ajout de l'id du bouton
                        MPVApplication.analytics.logEvent("Texte_distance", bundle); //Envoi d'un log comprenant le nom de l'évènement et l'id du bouton

            }
        });

        previewImage = view.findViewById(R.id.fragment_preview_imageview);
        if (previewImage != null) {
            cameraView.setImageChargeListener(new CanvasCameraView.ImageChargeListener() {
                @Override
                public void onImageLoaded(Bitmap bmp, boolean immediate) {
                    if (immediate && bmp != null) {
                        // The blur scale depends on width: a 200 px wide bitmap uses 1f, and a 400
                        // px wide one is downscaled by 0.5f. The radius is 30 in both cases. Only
                        // immediate, non-null loads update the background.
                        Bitmap blurred = AppUtils.blurBitmap(bmp, bmp.getWidth() < 250 ? 1f : 0.5f, 30);
                        previewImage.setImageBitmap(blurred);
                    }
                }
            });
        }

        cameraView.setUpdateFocaleListener(updateListener);

    }

    /**
     * Needs the view to exist, because refreshCamera and updateDistanceText both use cameraView or
     * distanceText.
     */
    public void onDataAvailable(Annotation data) {


        AppUtils.logDebug(getClass().getName() + " onDataDispo");

        cameraModel = data;
        refreshCamera();
        updateDistanceText();

    }

    public void setUpdateListener(CanvasCameraView.FocaleListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
        // Progress is in tenths, so a progress of 35 gives a focal value of 3.5. Changes that do
        // not come from the user are ignored, so setting the progress in code does not trigger
        // setFocale.
        if (fromUser) setFocale((double) progress / 10d,true);
    }

    public void setPreviewEnabled(boolean arg) {
        // The argument is passed to reinitPosition and a redraw follows at once.
        cameraView.reinitPosition(arg);
        cameraView.redraw();
    }

    public void updateDistanceText() {
        // getResources needs an attached fragment, so a detached fragment returns early.
        if (!isAdded())
            return;

        // The scale is cast to int, which truncates it; 12.9 is shown as 12.
        String text = String.format(getResources().getString(R.string.fragment_layout_distance_text), (int) cameraModel.getScale());
        distanceText.setText(text);
    }

    public void resetZoom() {
        cameraView.layoutPicture();

    }

    /**
     * Only the view receives this camera. The cameraModel field is left as it is, so setFocale and
     * updateDistanceText keep using the model from onDataAvailable.
     */
    public void setCameraModel(Annotation camera) {

        cameraView.setModel_Cam(camera);

        updateDistanceText();

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Releasing the seek bar commits the preview position with isTouched set to true.
        applyCameraUpdate(true);
    }

    public void applyCameraUpdate(boolean isTouched) {
        // The null check lets callers use this before the view exists.
        if (cameraView != null)
            cameraView.commitPosition(isTouched);
    }

    public void refreshCamera() {
        setCameraModel(cameraModel);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView, once the fragment's view is gone.
        cameraView.recycleBitmap();
    }


    @Override
    public void onResume() {
        super.onResume();
        cameraView.onSaveStart();
    }



    @Override
    public void onPause() {
        // The frame is released before the superclass pauses.
        cameraView.releaseFrame();
        super.onPause();
    }

}
