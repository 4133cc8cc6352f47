package eu.dallevo.android.mpv.view.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import unnamed.AppUtils;

/**
 * Preview for an android.hardware.Camera given through setCamera. It resizes itself to the
 * picture's aspect ratio within the screen.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    // Permet de savoir si la preview est en cours d'exécution
    private boolean previewing = false;

    // Calcul de la taille de l'écran
    int screenWidth = AppUtils.getScreenSize(
      (Activity) getContext()).x;
    /**
     * Evaluated during construction. The context must be an Activity or the cast throws
     * ClassCastException.
     */
    int screenHeight = AppUtils.getScreenSize(
      (Activity) getContext()).y;


    // Camera
    private float focalLength;

    private SurfaceHolder holder;
    private Camera camera;

    public CameraSurfaceView (Context context) {
        super(context);

        // On définit un holder qui va contrôler la Surface de prévisualisation
        holder = getHolder();
        // On définit notre classe comme étant un callback pour le holder
        holder.addCallback(this);
        // On spécifie que la surface sera poussée
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Permet de récupérer la taille de preview adéquate à partir d'un ratio
     *
     * @param rapport : rapport demandé
     * @return Size : largeur et hauteur
     */
    private Size getBestPreviewSize (double rapport) {
        // On récupère la liste des tailles de prévisualisation disponibles dans le matériel
        List<Size> mSizes = camera.getParameters().getSupportedPreviewSizes();
        // On choisit la plus grande taille disponible ayant le rapport demandé
        Size maxSize = null;
        // Ratios pass through AppUtils.round(r, 1) before the exact == comparison with rapport.
        // The first matching size seeds maxSize; later matches replace it only when their area is
        // larger.
        for (Size size : mSizes) {
            double r = (double) size.width / size.height;
            r = AppUtils.round(r, 1);
            AppUtils.logDebug(
              "     Liste PreviewSize  width=" + size.width + "   height=" + size.height + "   r=" +
                r);
            if (maxSize == null)  {
                if(r == rapport)
                    maxSize = size;
            } else {
                int areaMaxSize = maxSize.width * maxSize.height;
                int areaSize = size.width * size.height;

                if (areaSize > areaMaxSize && r == rapport)
                    maxSize = size;
            }
        }
        // No size has that ratio: the camera's current preview size is kept.
        if (maxSize == null)
            maxSize = camera.getParameters().getPreviewSize();
        AppUtils.logDebug(
          "BestPreviewSize  width=" + maxSize.width + "   height=" + maxSize.height + "   rapport=" +
            rapport);
        return maxSize;
    }

    /**
     * Permet de récupérer la taille de picture adéquate
     *
     * @return Size : largeur et hauteur
     */
    private Size getBestPictureSize () {
        // On récupère la liste des tailles de photo disponibles dans le matériel
        List<Size> mSizes = camera.getParameters().getSupportedPictureSizes();
        // On choisit la plus grande taille disponible (rapport d'au moins 1.3)
        Size maxSize = null;
        // The first listed size is taken whatever its ratio. Later sizes with a rounded ratio of
        // at least 1.3 replace it when larger in area, or when its own ratio is below 1.3.
        for (Size size : mSizes) {
            double r = (double) size.width / size.height;
            r = AppUtils.round(r, 1);
            AppUtils.logDebug(
              "     Liste PictureSize  width=" + size.width + "   height=" + size.height + "   r=" +
                r);
            if (maxSize == null) {
                maxSize = size;
            } else {
                int areaMaxSize = maxSize.width * maxSize.height;
                int areaSize = size.width * size.height;
                double rMax = AppUtils.round((double) maxSize.width / maxSize.height, 1);

                if (r >= 1.3 && (areaSize > areaMaxSize || rMax < 1.3)) {
                    maxSize = size;
                }
            }
        }
        AppUtils.logDebug(
          "BestPictureSize  width=" + maxSize.width + "   height=" + maxSize.height);
        return maxSize;
    }

    public void initSizeAndStart () {
        AppUtils.logDebug("initSizeAndStart");
        if (camera == null) {
            return;
        }

        if (holder.getSurface() == null) {
            return; // preview surface does not exist
        }

        // Arrêt de la prévisualisation
        try {
            // The flag is cleared before stopPreview, so it stays false if stopping throws. Any
            // failure here is swallowed so the restart goes on.
            previewing = false;
            camera.stopPreview();
        } catch (Exception e) {
            // Erreur lors de l'arrêt de la caméra - l'appareil n'existe pas
        }

        try {
            // Récupération des paramètres
            Camera.Parameters parameters = camera.getParameters();

            // Récupération de la longueur focale
            focalLength = parameters.getFocalLength();

            Size pictureSize = getBestPictureSize();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            double ratioPicture;
            ratioPicture = (double) pictureSize.width / (double) pictureSize.height;
            // The preview size is chosen with the picture's rounded ratio.
            Size previewSize = getBestPreviewSize(AppUtils.round(ratioPicture, 1));
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            double ratioScreen = (double) screenWidth / screenHeight;
            // Uses the picture size, not previewSize; both share the rounded ratio.
            double ratioPreview = (double) pictureSize.width / pictureSize.height;

            AppUtils.logDebug("ecran   w=" + screenWidth + " h=" + screenHeight);
            AppUtils.logDebug(
              "ratio ecran = " + ratioScreen + "     ratio preview = " + ratioPreview);

            String msgRatio;
            // Fits the view inside the screen. For a 1080x1920 screen (0.5625) and a 4000x3000
            // picture (1.333): full width and h = 1080 / 1.333 = 810.
            if (ratioPreview >= ratioScreen) {
                int h = (int) (screenWidth / ratioPreview);
                getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                getLayoutParams().height = h;
                msgRatio = "1       w = " + getLayoutParams().width + "     h = " +
                  getLayoutParams().height;
            } else if (ratioPreview < ratioScreen) {
                int w = (int) (screenHeight * ratioPreview);
                getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                getLayoutParams().width = w;
                msgRatio = "2       w = " + getLayoutParams().width + "     h = " +
                  getLayoutParams().height;
            } else {
                getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                msgRatio = "3       w = " + getLayoutParams().width + "     h = " +
                  getLayoutParams().height;
            }
            AppUtils.logDebug(msgRatio);
            // Applies the changed LayoutParams. getLayoutParams needs the view to have a parent.
            requestLayout();

            // Only IOException is caught below, so a RuntimeException from setParameters or
            // startPreview reaches the caller.
            camera.setParameters(parameters);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            AppUtils.logVerbose("Error setting camera preview: " + e.getMessage());
        }
    }

    public boolean isPreviewing () {
        return previewing;
    }

    /**
     * The preview starts only at the next initSizeAndStart call or surfaceChanged.
     */
    public void setCamera (Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int wSurface, int hSurface) {
        AppUtils.logDebug("----------------------------------------------");
        AppUtils.logDebug(
          "surfaceChanged mCamera == null ? " + (camera == null) + "      wSurface=" + wSurface +
            "    hSurface=" + hSurface);

        // Every size or format change restarts the preview with recomputed sizes. Nothing happens
        // while no camera is set.
        initSizeAndStart();

    }

    @Override
    public void surfaceCreated (SurfaceHolder holder) {
        AppUtils.logDebug("surfaceCreated  mCamera == null ? " + (camera == null));
        if (camera == null)
            return;
    }

    @Override
    public void surfaceDestroyed (SurfaceHolder holder) {
        AppUtils.logDebug("surfaceDestroyed mCamera == null ? " + (camera == null));
        if (camera == null)
            return;

        camera = null;
        previewing = false;

    }



}
