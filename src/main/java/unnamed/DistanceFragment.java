/*
 * Lets the user set a camera's viewing distance in metres with a discrete seek bar over the
 * camera's photo, and saves it back to the camera record. onViewCreated wires the views, loads the
 * camera by the id passed in the arguments, and then starts a background task that reads the
 * photo's EXIF focal length and decodes a small thumbnail. The seek bar, drags on the canvas
 * overlay (through onDistanceUpdate) and the end of the photo task all funnel into
 * onProgressChanged, which redraws the overlay and the label. Saving writes the seek bar value as
 * the camera's scale and leaves the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.fragments.distance.CanvasOverlayDistance;
import eu.dallevo.android.mpv.view.widgets.MyRatioImageView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DistanceFragment extends BaseFragment implements UpdateDistanceListener, DiscreteSeekBar.OnProgressChangeListener {
    private CanvasOverlayDistance overlay;
    private MyRatioImageView photoPreview;
    /**
     * Loaded by id in loadCamera; its title is used as the photo path and its scale as the
     * distance, so it must be loaded before restoreSeekBar runs.
     */
    private Annotation camera;
    private DiscreteSeekBar seekBar;
    private int cameraId;
    private TextView distanceLabel;
    private Bitmap bitmap;
    private ImageView photoView;
    /**
     * Used by onProgressChanged whenever focalLength is still null, that is before the EXIF read
     * finishes or when the photo gives no readable focal length.
     */
    protected final float defaultFocalLength = 3.5f;
    /**
     * Written on a background thread by readFocalLength and read on the main thread; stays null
     * unless parsing succeeds.
     */
    protected Float focalLength = null;
    public DistanceFragment() {
    }

    /**
     * Stores the current seek bar value as the camera's scale, keeps the title as the photo name,
     * then pops back.
     */
    private void saveDistance(){
        ProjectHelper.ProjectManager.updateCameraPhoto(getContext(), camera,seekBar.getProgress(), camera.getTitle());
        getActivity().onBackPressed();
    }


    private void loadPhoto(String nomPhoto) {
        // Taken here on the main thread: the fragment may be gone when the decode needs it.
        final Activity activity = getActivity();
        // Its onPostExecute runs on the main thread, so showThumbnail may touch views;
        // doInBackground must not depend on them being ready.
        AsyncTask thumbnailAsyncTask = new AsyncTask(){
            public int width;
            public int height;
            public double ratio;


            @Override
            protected Object doInBackground(Object[] objects) {
                return decodeThumbnail((String[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Left before the decode ended (back, or save), the screen has nothing to show.
                if (isAdded()) showThumbnail((Bitmap) o);
            }
            protected Bitmap decodeThumbnail(String ... args) {


                // Read before decoding so that focalLength is set by the time showThumbnail forces
                // an overlay refresh.
                readFocalLength(args[0]);

                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only the size is read and no pixels are
                    // allocated.
                    BitmapFactory.decodeFile(args[0], options);
                    height = options.outHeight;
                    width = options.outWidth;
                    // A 4000 by 3000 photo gives 3000 / 4000 = 0.75.
                    ratio = (double)height / (double)width;

                    bitmap = AppUtils.decodeSampledFile(args[0], 320, 180);

                    options.inJustDecodeBounds = false;
                    // The full photo goes to ImageLoader for the preview view, sized by the screen
                    // width taken from the activity captured before the task started.
                    new ImageLoader(photoPreview, args[0], AppUtils.getScreenSize(activity).x, null);
                } catch (OutOfMemoryError error) {
                    AppUtils.logVerbose("OutOfMemoryError");
                }

                return bitmap;
            }
            protected void showThumbnail(Bitmap thumbnail) {


                bitmap =  thumbnail;
                // Re-runs the progress handler with the saved scale so that the overlay is redrawn
                // with the focal length that has just been read.
                onProgressChanged(seekBar, (int) camera.getScale(), false);
                if (photoView != null && thumbnail != null) {
                    float blurFactor = 1f;
                    int blurRadius = 30;
                    photoView.setImageBitmap(AppUtils.blurBitmap(thumbnail, blurFactor, blurRadius));
                }
            }
        };
        // Runs on the thread pool, not the serial default executor, so the decode does not wait
        // behind other AsyncTasks.
        thumbnailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nomPhoto});

    }

    /**
     * Any failure leaves focalLength as it was, so the default of 3.5 stays in use.
     */
    private void readFocalLength(String photoPath) {
        try {

            ExifInterface exif = new ExifInterface(photoPath);
            // Two more tags are logged only on Android N (API 24) and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppUtils.logDebug("TAG_FOCAL_LENGTH_IN_35MM_FILM : " + exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM));
                AppUtils.logDebug("TAG_F_NUMBER : " + exif.getAttribute(ExifInterface.TAG_F_NUMBER));

            }
            String focale = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            AppUtils.logDebug("TAG_FOCAL_LENGTH : " + focale);
            AppUtils.logDebug("TAG_MODEL : " + exif.getAttribute(ExifInterface.TAG_MODEL));
            if (focale != null) {
                // EXIF stores the focal length as a rational such as "35/10", which parses to 35 /
                // 10 = 3.5; spaces are stripped first.
                String[] parts = focale.split("/");
                double ratio = Double.parseDouble(parts[0].replace(" ", "")) / Double.parseDouble(parts[1].replace(" ", ""));
                AppUtils.logDebug("ma focale caulculé " + ratio);
                focalLength = (float) ratio;
            }
        } catch (Exception e) {
            AppUtils.logDebug("oups");
        }
    }

    /**
     * The id travels in the arguments, so it survives the fragment being recreated.
     */
    public static DistanceFragment newInstance(int id_cam) {
        Bundle args = new Bundle();
        args.putInt("id_cam", id_cam);

        DistanceFragment fragment = new DistanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_distance, container, false);


        return rootView;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be read before loadCamera, which looks the camera up by this id.
        cameraId = getArguments().getInt("id_cam");

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_distance_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        FloatingActionButton saveFAB = (FloatingActionButton) view.findViewById(R.id.save_distance_fab);
        saveFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDistance();
            }
        });
        overlay = (CanvasOverlayDistance) view.findViewById(R.id.distance_canvas_overlay);
        // Registers this fragment so that drags on the overlay arrive as onDistanceUpdate deltas.
        overlay.setCentre(false);

        overlay.setUpdateDistanceListener(this);

        photoPreview = (MyRatioImageView) view.findViewById(R.id.distance_preview_view);
        distanceLabel = (TextView) view.findViewById(R.id.distance_label);
        seekBar = (DiscreteSeekBar) view.findViewById(R.id.distance_seekbar);
        // The bubble shows the raw value with a metre suffix, for example 12 becomes "12 m".
        seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {


            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            @Override
            public String transformToString(int i) {
                return i + " m";
            }
        });
        // Set before restoreSeekBar so that its setProgress call already updates the overlay and
        // the label.
        seekBar.setOnProgressChangeListener(this);

        // loadCamera has to come first, because restoreSeekBar reads the camera's title and scale.
        loadCamera();
        restoreSeekBar();
        // Set after the photo task starts, but the task's main-thread callback cannot run before
        // onViewCreated returns, so the view is found by then.
        photoView = (ImageView) view.findViewById(R.id.photo_view);

        // Load Distance tutorial
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // The tutorial shows until it is dismissed once, since the flag is written only in the
        // dismiss callback.
        boolean doneOnce = preferences.getBoolean("MPV2_tutorial_distance", false);
        if (!doneOnce) {
            TutorialDialogFragment tutorial = TutorialDialogFragment.newInstance(2);
            tutorial.setDismissListener(new TutorialDialogFragment.DismissListener() {
                @Override
                public void onDismissed(TutorialDialogFragment dialog) {
                    preferences.edit().putBoolean("MPV2_tutorial_distance", true).commit();
                }
            });
            tutorial.show(getFragmentManager(), "TutorialDialogFragment");
        }
    }



    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        // Hides the label. onStopTrackingTouch fades it back in.
        distanceLabel.animate().alpha(0).start();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // The overlay gets the distance together with the EXIF focal length, or 3.5 while none is
        // known.
        this.overlay.setDistance(value, focalLength == null ? defaultFocalLength : focalLength);

        String label = String.format(getResources().getString(R.string.camera_message_distance_profondeur), value);
        distanceLabel.setText(label);

    }

    public void  restoreSeekBar(){

       // The camera's title is used as the file path of its photo.
       loadPhoto(camera.getTitle());
        seekBar.setProgress((int) camera.getScale());
        seekBar.setActivated(true);

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        overlay.rememberPosition(false);
        distanceLabel.animate().alpha(1).start();
    }

    public void loadCamera() {
        camera = ProjectHelper.DatabaseProvider.getCameraDao(getContext()).getById(cameraId);
    }

    @Override
    public void onDistanceUpdate(int newDistance) {
        // The overlay sends a change, not an absolute value: progress 10 and a change of -2 set 8,
        // which fires onProgressChanged.
        seekBar.setProgress(seekBar.getProgress() + newDistance);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the thumbnail field is recycled; it is null if the task has not finished or the
        // decode failed.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
