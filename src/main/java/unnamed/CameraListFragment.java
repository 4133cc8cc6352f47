/*
 * Lets the user choose the camera model for one stored camera record, with a list of candidate
 * models, a slider for focal length or scale, a lock switch, a child preview fragment and a bottom
 * sheet that shows product or info details. loadData() runs the main data path: on a worker thread
 * it reloads the record, sends it to the preview, queries models under the current filters,
 * settles and stores the current model, and flags and orders every candidate; the UI thread then
 * hands the list to the adapter. User actions such as checking a row, toggling the lock, releasing
 * the slider or changing filters write through ProjectHelper and then call loadData() again.
 * camera, filterIds, listReady, needsRefresh and savedScrollY are shared across these steps, and
 * the slider and switch listeners are attached only after the first load has finished.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import eu.dallevo.android.mpv.view.fragments.preview.CanvasCameraView;
import eu.dallevo.android.mpv.view.widgets.Chips;
import eu.dallevo.android.mpv.view.widgets.MyNestedScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class CameraListFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, NestedScrollView.OnScrollChangeListener, CameraItemCallback, CanvasCameraView.FocaleListener, DiscreteSeekBar.OnProgressChangeListener {

    /**
     * Argument key for the record id. newInstance writes it and onViewCreated reads it back.
     */
    private static String cameraIdKey = "idCam";
    /**
     * Argument key for the distance-mode flag. onActivityCreated rewrites it to false once it has
     * been used.
     */
    private static String editDistanceKey = "editer_distance";
    private SwitchCompat lockSwitch;
    private AppCompatImageView sliderIcon;
    private DiscreteSeekBar distanceSeekBar;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private View footerView;
    private RecyclerView cameraList;

    /**
     * Read from the default preferences key "Type_Device" in onViewCreated and used to pick the
     * scroll handler; DeviceType.valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    private DeviceType deviceType;
    /**
     * Id of the record that loadData fetches; FocaleFragment and DistanceFragment receive the same
     * id.
     */
    private int cameraId;
    private boolean distanceMode;
    private CameraAdapter adapter;
    /**
     * Holder bound to the fixed item_camera card outside the list; bindViewHolder fills it with
     * the same data as row 0.
     */
    private ProductViewHolder infoHolder;
    private FrameLayout topPanel;
    private FrameLayout bottomSheet;
    private BottomSheetBehavior<View> sheetBehavior;
    private FocaleFragment previewFragment;
    private TextView minValueView;
    private TextView maxValueView;
    private TextView singleValueView;
    private View scrimView;
    /**
     * The record being edited. It is null until the first doInBackground finishes, and every load
     * replaces it from the worker thread.
     */
    private Annotation camera;
    /**
     * Stays null below API level 23; the sheet callback uses that null to decide whether to swap
     * static arrow icons.
     */
    private LottieDrawable navIconDrawable;
    /**
     * One-shot flag. When it is true, the next list fill applies savedScrollY and then clears the
     * flag.
     */
    private boolean needsRefresh;
    private FrameLayout contentContainer;
    /**
     * Created in onViewCreated. The filter popup and the loadData worker both read and change this
     * same list instance.
     */
    private List<Integer> filterIds;
    private MyNestedScrollView scrollView;
    private View hintView;
    private boolean hideFooter = false;
    /**
     * Tells whether the slider and switch listeners have been attached for the current view.
     */
    private boolean listReady = false;
    /**
     * Title that the sheet callback writes into the toolbar text once the sheet is more than three
     * quarters open.
     */
    private String selectedCameraName;
    /**
     * Scroll offset to restore after a reload: 0 after an activity result, or the value captured
     * in onDestroyView when the view is rebuilt. Null means no restore.
     */
    private Integer savedScrollY = null;

    /**
     * Any local broadcast with this action triggers a full reload. The filter registered in
     * onCreate lets only this action through.
     */
    private final BroadcastReceiver cameraRefreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ACTUALISER_CAMERA"))
                loadData();
        }
    };

    /**
     * Cherche une camera compatible avec le cadrage actuel
     */
    private Resolution findCompatibleCamera(List<Resolution> cameras) {

        if (!isAdded()) return null;

        // Returns the first non-normal camera whose range contains this camera's start value.
        // Normal cameras, and the one named "CD110HD", are only a fallback: the first of them is
        // returned when no ranged camera fits. The result is null for an empty list, for no match,
        // or when isAdded() is false.
        List<Resolution> listNormal = new ArrayList<>();

        // The same start value that loadData passes to isInRange, so a camera picked here is also
        // marked compatible in the list.
        double lastScale = camera.getStartValue();
        for (int i = 0; i < cameras.size(); i++) {
            Resolution cam = cameras.get(i);
            // Order in the list decides the result. For example, with [normal A, ranged B whose
            // range holds the value, ranged C], A is kept as a fallback and B is returned.
            if (cam.isModularLens() || cam.getName().equals("CD110HD")) {
                listNormal.add(cam);
            } else if (cam.isInRange(lastScale)) {
                AppUtils.logDebug("action_chercherUneCameraCompatible => " + cam.getName());
                return cam;
            }
        }

        if (listNormal.size() > 0) {
            Resolution cam = listNormal.get(0);
            AppUtils.logDebug("action_chercherUneCameraCompatible => " + cam.getName());
            return cam;
        }

        return null;
    }

    /**
     * With distanceMode true, onActivityCreated(Bundle) opens DistanceFragment once instead of loading the list.
     */
    public static CameraListFragment newInstance(int id, boolean distanceMode) {

        // Stored as fragment arguments, so both values survive when the fragment is recreated.
        Bundle arguments = new Bundle();
        arguments.putInt(cameraIdKey, id);
        arguments.putBoolean(editDistanceKey, distanceMode);
        CameraListFragment fragment = new CameraListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private void logEvent(String eventName, Integer buttonId, String label) {
        // A null buttonId or label is left out of the bundle; for example, logEvent("Icon_info",
        // null, null) sends an empty bundle.
        Bundle log = new Bundle();
        if (buttonId != null)
            log.putInt("buttonID", buttonId);
        if (label != null)
            log.putString("action", label);
        MPVApplication.analytics.logEvent(eventName, log);
    }

    private void setupNavigationIcon() {

        // On API level 23 and above the navigation icon is an animated Lottie drawable whose
        // progress the sheet callback later drives. Older versions get a static back arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            navIconDrawable = new LottieDrawable();
            // The composition loads asynchronously. Until onResult runs the drawable has no
            // composition, and setMaxProgress(1.0f) allows the full animation range.
            LottieCompositionFactory.fromAsset(getContext(), "fleche_croix.json").addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition composition) {
                    navIconDrawable.setComposition(composition);
                    navIconDrawable.setMaxProgress(1.0f);
                }
            });

            // Posted so it runs after the drawable has been set on the toolbar. It moves the
            // progress off 0 and asks the toolbar for a new layout pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    navIconDrawable.setProgress(0.01f);
                    toolbar.requestLayout();
                }
            });
            toolbar.setNavigationIcon(navIconDrawable);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
        }
    }

    private void updateSliderPanel() {

        AppUtils.logWarning(getClass().getSimpleName() + " actualiserAffichagePanelSlider");

        // The model is looked up by the record's document index; when there is no such model the
        // whole panel update is skipped.
        Resolution currentCam = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext()).findById(camera.getDocumentIndex());
        if (currentCam != null) {

            // Slider progress is kept in tenths: a progress of 350 means 35.0.
            int distance = this.distanceSeekBar.getProgress();
            double userFocal = distance / 10.0;

            // The slider is zeroed before its bounds change. The value read above is applied again
            // at the end, if it still fits.
            this.distanceSeekBar.setProgress(0);
            // A visible record (lock on) gets the scale slider with the model's range; otherwise
            // the slider covers the fixed focal range.
            if (camera.isVisible()) {

                // Le slider d'échelle
                this.sliderIcon.setImageResource(R.drawable.ic_scale_white);

                double minFocal = 1;
                double maxFocal = 1;
                // Normal cameras take their range from the camera's preset, or 1..1 when there is
                // none. Other cameras use their own min and max scale.
                if (currentCam.isModularLens()) {
                    if (camera.getColorIndex() == null) {
                        minFocal = 1;
                        maxFocal = 1;
                    } else {
                        Preset preset = ProjectHelper.DatabaseProvider.getObjectifDao(getContext().getApplicationContext()).findById(camera.getColorIndex());
                        minFocal = preset.getMinFocal();
                        maxFocal = preset.getMaxFocal();
                    }

                } else {
                    minFocal = currentCam.getMinFocal();
                    maxFocal = currentCam.getMaxFocal();
                }

                // A single-value range disables the slider and pins it there, and only the middle
                // label shows. For example, 2.0 gives min = max = 20 and the label "2".
                if (minFocal == (maxFocal)) {

                    this.minValueView.setText("");
                    this.maxValueView.setText("");
                    this.singleValueView.setText(String.valueOf(minFocal).replace(".0", ""));

                    this.distanceSeekBar.setEnabled(false);
                    this.distanceSeekBar.setAlpha(0.5f);
                    this.distanceSeekBar.setMin((int) (minFocal * 10));
                    this.distanceSeekBar.setMax((int) (minFocal * 10));

                } else {

                    // replace(".0", "") drops a trailing zero decimal, so 10.0 shows as "10" while
                    // 2.5 stays "2.5".
                    this.minValueView.setText(String.valueOf(minFocal).replace(".0", ""));
                    this.maxValueView.setText(String.valueOf(maxFocal).replace(".0", ""));
                    this.singleValueView.setText("");
                    this.distanceSeekBar.setEnabled(true);
                    this.distanceSeekBar.setAlpha(1);

                    this.distanceSeekBar.setMin((int) (minFocal * 10));
                    this.distanceSeekBar.setMax((int) (maxFocal * 10));

                }

                // The previous value is kept if it lies inside the new range. Otherwise the slider
                // jumps to the maximum and the preview is told as if the user had moved it.
                // Example: range 2.8..12 with a previous value of 15.0 sets progress to 120.
                if (userFocal >= minFocal && userFocal <= maxFocal) {
                    this.distanceSeekBar.setProgress(distance);
                } else {
                    this.distanceSeekBar.setProgress((int) Math.abs(maxFocal * 10));
                    previewFragment.onProgressChanged(this.distanceSeekBar, (int) (maxFocal * 10), true);
                }

            } else {

                // Le slider d'objectif
                this.sliderIcon.setImageResource(R.drawable.ic_camera_focal_white);

                this.distanceSeekBar.setEnabled(true);
                this.distanceSeekBar.setAlpha(1);
                this.minValueView.setText("");
                this.maxValueView.setText("");
                this.singleValueView.setText("");
                // 28..1200 in tenths gives a displayed range of 2.8 to 120, the same bounds the
                // check below uses.
                this.distanceSeekBar.setMin(28);
                this.distanceSeekBar.setMax(1200);

                if (userFocal >= 2.8 && userFocal <= 120) {
                    this.distanceSeekBar.setProgress(distance);
                } else {
                    this.distanceSeekBar.setProgress(1200);
                    previewFragment.onProgressChanged(this.distanceSeekBar, 1200, true);
                }
            }

            // The preview is updated only after the slider has its final bounds and value.
            previewFragment.applyCameraUpdate(true);
            this.distanceSeekBar.invalidate();
        }
    }

    private void showFilterMenu() {
        // The popup opens with the filters currently selected.
        FilterPopup filtersMenu = new FilterPopup(getContext(), filterIds);
        filtersMenu.setOnFiltersChangedListener(new FilterPopup.OnFiltersChangedListener() {
            @Override
            public void onFiltersChanged(Set<Integer> selectedFilters) {

                // The popup can call back after the fragment has been detached; in that case
                // nothing is written.
                if (!isAdded()) return;

                // The contents are replaced in place because loadData reads this same list
                // instance.
                filterIds.clear();
                filterIds.addAll(selectedFilters);
                // 213 is checked first, so a selection holding both 213 and 214 writes the indoor
                // slot.
                if (selectedFilters.contains(213)) {
                    ProjectHelper.ProjectCalculations.modifyCameraSlot(getContext(), camera, Annotation.indoorPlace);
                } else if (selectedFilters.contains(214)) {
                    ProjectHelper.ProjectCalculations.modifyCameraSlot(getContext(), camera, Annotation.outdoorPlace);
                }
                loadData();
            }
        });
        filtersMenu.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    private void handleSmartphoneScroll(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // The thresholds differ: the FAB hides on a step of more than 4 px down and shows on more
        // than 5 px up, so smaller steps leave it as it is.
        if (scrollY > oldScrollY) {

            int dy = scrollY - oldScrollY;

            if (dy > 4) {
                if (fab.isShown()) {
                    fab.hide();
                }
            }
        } else if (scrollY < oldScrollY) {

            int dy = oldScrollY - scrollY;

            if (dy > 5) {
                if (!fab.isShown()) {
                    fab.show();
                }
            }
        }

        // Back near the top after a scroll, the footer slides in and the camera title returns. Any
        // other position sets the scale title and pushes the footer down by its height unless
        // hideFooter is set. Comparing the title first stops the animation from restarting on
        // every scroll event.
        if (scrollY <= 1 && oldScrollY > 0) {

            if (!toolbar.getTitle().equals(getResources().getString(R.string.title_camera))) {
                footerView.animate().translationY(0).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
                toolbar.setTitle(R.string.title_camera);
            }

        } else {

            if (!toolbar.getTitle().equals(getResources().getString(R.string.title_echelle))) {

                if (!hideFooter) {
                    footerView.animate().translationY(footerView.getHeight()).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                }
                toolbar.setTitle(R.string.title_echelle);
            }

        }

        // The preview's view is null until the child fragment has created it, so the scrim and
        // elevation wait for it.
        if (previewFragment.getView() != null) {

            // The list card gets 4 dp elevation at the top. Once the scroll passes the preview's
            // height the scrim shows and the elevation drops to 0.
            if (scrollY < 2 && oldScrollY > 0) {
                scrimView.setVisibility(View.GONE);
                ViewCompat.setElevation(this.scrollView, (float) AppUtils.dpToPx(getContext(), 4));
            } else {
                if (scrollY >= previewFragment.getView().getHeight()) {
                    scrimView.setVisibility(View.VISIBLE);
                } else {
                    scrimView.setVisibility(View.GONE);
                }
                ViewCompat.setElevation(this.scrollView, 0);
            }
        }
    }

    private void handleTablet7Scroll(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // Same FAB thresholds as on a smartphone, but here the footer hides and shows together
        // with the FAB.
        if (scrollY > oldScrollY) {

            int dy = scrollY - oldScrollY;

            if (dy > 4) {
                if (fab.isShown()) {
                    fab.hide();
                    footerView.animate().translationY(footerView.getHeight()).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                }

            }
        } else if (scrollY < oldScrollY) {

            int dy = oldScrollY - scrollY;

            if (dy > 5) {
                if (!fab.isShown()) {
                    fab.show();
                    footerView.animate().translationY(0).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
                }
            }
        }

        if (previewFragment.getView() != null) {

            // The scrim hides only when a scroll ends near the top; every other change, including
            // one where both offsets are 0, shows it.
            if (scrollY < 2 && oldScrollY > 0) {
                scrimView.setVisibility(View.GONE);
            } else {
                scrimView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleTablet10Scroll(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // Same FAB thresholds as the other handlers; on this device type the footer and title are
        // left untouched.
        if (scrollY > oldScrollY) {

            int dy = scrollY - oldScrollY;

            if (dy > 4) {
                if (fab.isShown()) {
                    fab.hide();
                }
            }
        } else if (scrollY < oldScrollY) {

            int dy = oldScrollY - scrollY;

            if (dy > 5) {
                if (!fab.isShown()) {
                    fab.show();
                }
            }
        }

        if (previewFragment.getView() != null) {

            if (scrollY < 2 && oldScrollY > 0) {
                scrimView.setVisibility(View.GONE);
            } else {
                scrimView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppUtils.logWarning(getClass().getSimpleName() + " onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_list_camera, container, false);
    }

    @Override
    public void onFocaleChanged(double focale) {

        if (!isAdded()) return;

        int min = distanceSeekBar.getMin();
        int max = distanceSeekBar.getMax();
        // The focal value is turned into tenths and clamped to the slider's bounds. Example: 150.0
        // gives 1500, which is clamped to a max of 1200, so the preview receives 120.0.
        int i = (int) (focale * 10);
        if (i < min) {
            i = min;
        }
        if (i > max) {
            i = max;
        }
        distanceSeekBar.setProgress(i);

        previewFragment.setFocale(i / 10.0, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logWarning(getClass().getSimpleName() + " onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // 13 answers the photo-shoot request and 14 the picker request, both sent from
        // onOptionsItemSelected(MenuItem).
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {

            // A new photo resets the saved scroll to the top and arms the one-shot restore for the
            // next list fill.
            savedScrollY = 0;
            needsRefresh = true;
            loadData();

        } else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {

            savedScrollY = 0;
            needsRefresh = true;

            // The chosen content URI is resolved to a file path first. A null path is handled only
            // for the two providers the resolver recognises; for any other null path newPath stays
            // null and an error toast shows.
            Uri uri = data.getData();
            int projectId = camera.getChapter();
            try {
                AppUtils.logDebug("URI : " + uri.getPath());
                String path = ProjectHelper.UriPathResolver.getPathFromUri(getContext(), uri);
                AppUtils.logDebug("path : " + path);

                String newPath = null;

                if (path == null) {
                    // Photos importées depuis Google Photos ou Google Drive
                    if (ProjectHelper.UriPathResolver.isGooglePhotosContentProvider(uri) || ProjectHelper.UriPathResolver.isGoogleDriveUri(uri)) {
                        newPath = ProjectHelper.UriPathResolver.saveUriAsPhoto(getContext(), uri, projectId);
                        AppUtils.logDebug("path2 : " + newPath);
                    }
                } else {
                    // A resolvable path is copied into the project. In both branches a non-null
                    // newPath is the stored copy.
                    newPath = ProjectHelper.ProjectManager.copyPhoto(getContext(), projectId, path);
                }

                if (newPath == null) {

                    Toast.makeText(getContext(), getResources().getString(R.string.error_sauverPhoto), Toast.LENGTH_LONG).show();
                } else {

                    AppUtils.logDebug("newPath " + newPath);

                    // The camera photo is updated together with its current scale. On success
                    // DistanceFragment opens after 250 ms; if updateCameraPhoto returns false, a
                    // short error toast shows.
                    if (ProjectHelper.ProjectManager.updateCameraPhoto(getContext().getApplicationContext(), camera, camera.getScale(), newPath)) {

                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                navigator.openFragment("INDEX_PROJET", DistanceFragment.newInstance(cameraId), true, true);
                            }
                        }, 250);

                    } else {

                        Toast.makeText(getContext(), R.string.error_sauverPhoto, Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (NullPointerException e) {

            }
        }
        // Any result that is not OK, for any request code, also resets the scroll to the top and
        // reloads. OK results for 13 and 14 are already handled above.
        if (resultCode != Activity.RESULT_OK) {

            savedScrollY = 0;
            needsRefresh = true;

            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppUtils.logWarning(getClass().getSimpleName() + " onCreate");

        super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy() with the same instance; keep the
        // two calls paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cameraRefreshReceiver, new IntentFilter("ACTION_ACTUALISER_CAMERA"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items already added to it are not shown twice.
        menu.clear();
        inflater.inflate(R.menu.menu_cam_dist_et_phot, menu);
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.menu_filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.logWarning(getClass().getSimpleName() + " onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Arms the scroll restore for the first list fill on this view.
        needsRefresh = true;

        // Assumes the arguments were set by newInstance; without them getArguments() returns null
        // here.
        this.cameraId = getArguments().getInt(cameraIdKey);
        this.distanceMode = getArguments().getBoolean(editDistanceKey);
        this.deviceType = DeviceType.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("Type_Device", DeviceType.SMARTPHONE.name()));

        setHasOptionsMenu(true);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow takes the same activity back path as the FAB and the back
                // key.
                getActivity().onBackPressed();
            }
        });
        setupNavigationIcon();

        // The first TextView inside the toolbar. The sheet callback moves it and changes its text
        // directly.
        final TextView toolbarTextView = AppUtils.findFirstTextView(toolbar);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("FAB_valider", view.getId(), "valide_camera");
                getActivity().onBackPressed();
            }
        });

        footerView = view.findViewById(R.id.layout_footer);

        distanceSeekBar = (DiscreteSeekBar) view.findViewById(R.id.slider_distance);
        // Progress values pass through unchanged. Only the bubble label is converted from tenths,
        // e.g. 285 gives "28.5 mm" and 280 gives "28 mm".
        distanceSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public String transformToString(int value) {
                double d = (value) / 10.0;
                return (AppUtils.round(d, 1) + " mm").replace(".0", "");
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });

        lockSwitch = (SwitchCompat) view.findViewById(R.id.switch_lock);
        sliderIcon = (AppCompatImageView) view.findViewById(R.id.img_icon_slider);
        minValueView = (TextView) view.findViewById(R.id.txt_min_value);
        maxValueView = (TextView) view.findViewById(R.id.txt_max_value);
        singleValueView = (TextView) view.findViewById(R.id.txt_single_value);
        cameraList = (RecyclerView) view.findViewById(R.id.liste_camera);
        // Row taps and checks are reported back to this fragment through CameraItemCallback.
        adapter = new CameraAdapter(this);
        cameraList.setAdapter(adapter);
        cameraList.setHasFixedSize(true);

        scrollView = (MyNestedScrollView) view.findViewById(R.id.scrollview);
        scrollView.setOnScrollChangeListener(this);

        // The preview is added as a child fragment to focale_container, and this fragment is
        // registered as its listener.
        previewFragment = FocaleFragment.newInstance(cameraId);
        contentContainer = (FrameLayout) view.findViewById(R.id.focale_container);
        getChildFragmentManager().beginTransaction().add(R.id.focale_container, previewFragment).commit();
        previewFragment.setUpdateListener(this);
        scrimView = view.findViewById(R.id.shadow);

        // Built on the fixed card outside the RecyclerView; bindViewHolder keeps it in step with
        // row 0.
        infoHolder = new ProductViewHolder(view.findViewById(R.id.item_camera));
        hintView = view.findViewById(R.id.view_hint_camera);

        topPanel = (FrameLayout) view.findViewById(R.id.top_panel);
        bottomSheet = (FrameLayout) view.findViewById(R.id.bottom_sheet);

        TypedValue actionBarTypedValue = new TypedValue();
        int actionbarHeight = 0;
        // The height stays 0 if the theme does not resolve actionBarSize.
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarTypedValue, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(actionBarTypedValue.data, getResources().getDisplayMetrics());
        }

        boolean encoche = false;
        // On API level 28 and above, a cutout with a top safe inset counts as a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            final DisplayCutout displayCutout = getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                if (displayCutout.getSafeInsetTop() > 0) {
                    encoche = true;
                }
            }
        }

        AppUtils.logDebug("encoche  ? " + encoche);
        AppUtils.logDebug("Outils.getStatusBarHeight(getResources())  ? " + AppUtils.getStatusBarHeight(getResources()));
        AppUtils.logDebug("actionbarHeight  ? " + actionbarHeight);

        // Space left above the sheet. Portrait with a notch uses 2 action bars, portrait without
        // one adds the status bar, and landscape uses 2 status bars plus 1 action bar. Example
        // with status 24 and bar 56: 136 in portrait without a notch, 104 in landscape.
        int pad = 0;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (encoche) {
                pad = (actionbarHeight * 2);
            } else {
                pad = AppUtils.getStatusBarHeight(getResources()) + (actionbarHeight * 2);
            }

        } else {

            pad = AppUtils.getStatusBarHeight(getResources()) * 2 + actionbarHeight;
        }

        AppUtils.logDebug("pad  ? " + pad);

        CoordinatorLayout.LayoutParams topPanelParams = (CoordinatorLayout.LayoutParams) topPanel.getLayoutParams();
        // The top panel starts just below the status bar and action bar.
        topPanelParams.setMargins(0, AppUtils.getStatusBarHeight(getResources()) + actionbarHeight, 0, 0);

        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
        // The sheet's height is the screen height minus the space above. Example: 1920 − 136 =
        // 1784.
        layoutParams.height = (AppUtils.getScreenSize(getActivity()).y - pad);

        bottomSheet.setLayoutParams(layoutParams);

        if (deviceType != DeviceType.SMARTPHONE) {
            // On tablets the top panel and sheet take the preview container's width once it has
            // been laid out.
            contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(

                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // The listener removes itself first, so the width copy runs only on
                            // the first layout pass.
                            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //synchronise la largeur du fragment de la camera avec le frag de preview de l'echelle
                            CoordinatorLayout.LayoutParams topParams = (CoordinatorLayout.LayoutParams) topPanel.getLayoutParams();
                            topParams.width = contentContainer.getWidth();
                            topPanel.setLayoutParams(topParams);

                            //synchronise la largeur de la fiche produit avec le frag de preview de l'echelle
                            CoordinatorLayout.LayoutParams bottomParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                            bottomParams.width = contentContainer.getWidth();
                            bottomSheet.setLayoutParams(bottomParams);

                        }
                    });
        }

        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Hideable with collapsing skipped, so the sheet moves only between hidden and expanded.
        sheetBehavior.setHideable(true);
        sheetBehavior.setSkipCollapsed(true);
        // Copied into a final local so the anonymous callback can read it.
        final int basePad = pad;
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            // Footer and header are looked up lazily on the first slide, since getView() can be
            // null when the callback fires.
            private View footer;
            private View header;
            ColorDrawable background = new ColorDrawable();
            DecelerateInterpolator interpolator = new DecelerateInterpolator();

            // Tracks which side of the 0.75 offset the sheet was on, so the title and icon change
            // only when that line is crossed.
            boolean wasExpanded = false;

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

                if (getView() == null) return;

                if (footer == null) {
                    // Looks up the view with id menu_filter in the fragment's view; a null result
                    // is allowed and just skips its translation.
                    footer = getView().findViewById(R.id.menu_filter);
                }

                if (header == null) {
                    header = getView().findViewById(R.id.header);
                }

                background.setColor(ContextCompat.getColor(getContext(), R.color.material_gray_900));
                // The top panel darkens as the sheet opens: at offset 0.5 the alpha is 100 of 255,
                // at 1.0 it is 200.
                background.setAlpha((int) (200 * slideOffset));
                topPanel.setBackground(background);

                float translationTopPanel = 0;
                float translationContent = 0;

                // The translation is piecewise, traced with basePad 136. At 0.7 both values are
                // −(136 × 0.2 × 2) = −54.4. At exactly 0.90 the middle branch gives −108.8. At
                // 0.95 the top is 136 − 136 × 0.05 × 10 = 68 and the content is −136. At 1.0 the
                // top is 0. At 0.5 or below both stay 0.
                if (slideOffset > 0.90) {
                    translationTopPanel = basePad - (basePad * (slideOffset - 0.90f)) * 10;
                    translationContent = -basePad;
                } else if (slideOffset > 0.50) {
                    translationTopPanel = -(basePad * (slideOffset - 0.5f) * 2);
                    translationContent = translationTopPanel;
                }

                toolbarTextView.setTranslationY(translationTopPanel);
                if (footer != null) {
                    footer.setTranslationY(translationContent);
                }

                if (header != null) {
                    header.setTranslationY(translationContent);
                }

                // Past 0.75 the toolbar shows the selected camera name; back below it shows the
                // title for the current scroll position.
                if (slideOffset > 0.75) {

                    if (!wasExpanded) {

                        wasExpanded = true;

                        // The static forward and back arrows are used only when there is no Lottie
                        // drawable to animate.
                        if (navIconDrawable == null) {
                            toolbar.setNavigationIcon(R.drawable.ic_arrow_forward_white_24);
                        }

                        toolbarTextView.setText(selectedCameraName);
                    }

                } else {

                    if (wasExpanded) {

                        wasExpanded = false;

                        if (navIconDrawable == null) {
                            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
                        }

                        toolbarTextView.setText(scrollView.getScrollY() == 0 ? R.string.title_camera : R.string.title_echelle);
                    }
                }

                if (navIconDrawable != null) {
                    // The animated icon follows the sheet: progress 0 when hidden, 1 when fully
                    // open.
                    navIconDrawable.setProgress(slideOffset);
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });

        // A new view starts with an empty filter list, which the next loadData seeds again from
        // the record's group.
        filterIds = new ArrayList<>();

        final Context appContext = getContext().getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The chips tutorial shows until its animation has finished once. The hint starts
        // INVISIBLE and becomes visible when the animation starts.
        final boolean chipsHidden = prefs.getBoolean("mpv2_tutorial_chips_filtrer_cam", false);

        final Chips chips = (Chips) view.findViewById(R.id.chips);
        final View chipsHint = view.findViewById(R.id.jauge_indicateur);

        chips.setVisibility(chipsHidden ? View.GONE : View.VISIBLE);
        chipsHint.setVisibility(chipsHidden ? View.GONE : View.INVISIBLE);

        chips.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                Bundle log = new Bundle();
                log.putInt("chipsID", R.id.chips);
                MPVApplication.analytics.logEvent("aide_filtrer", log);

                chipsHint.setVisibility(View.VISIBLE);

                // The ripple plays 500 ms into the animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showRipple(chips.getViewAnimated());
                    }
                }, 500);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // commit() writes synchronously, so the flag is already stored before the hint
                // hides.
                prefs.edit().putBoolean("mpv2_tutorial_chips_filtrer_cam", true).commit();
                chipsHint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        if (!isAdded()) return;

        // With no child the scroll is ignored. Device types other than the three listed are also
        // ignored.
        View view = v.getChildAt(v.getChildCount() - 1);
        if (view != null) {

            if (deviceType == DeviceType.SMARTPHONE) {

                handleSmartphoneScroll(v, scrollX, scrollY, oldScrollX, oldScrollY);

            } else if (deviceType == DeviceType.TABLETTE_7) {

                handleTablet7Scroll(v, scrollX, scrollY, oldScrollX, oldScrollY);

            } else if (deviceType == DeviceType.TABLETTE_10) {

                handleTablet10Scroll(v, scrollX, scrollY, oldScrollX, oldScrollY);
            }
        }
    }

    @Override
    public void onProductSelected(Resolution camera, ProductViewHolder holder) {

        logEvent("Fiche_produit", null, camera.getName());
        selectedCameraName = camera.getName();

        // The fragment currently shown in the sheet container, if there is one.
        Fragment currentDetail = getChildFragmentManager().findFragmentById(R.id.bottom_sheet);
        // The condition amounts to "empty, or already a ProductDetailFragment": an existing
        // product sheet is updated in place, and any other fragment there gets a new product
        // fragment added.
        if (currentDetail == null || currentDetail != null && currentDetail instanceof ProductDetailFragment) {

            ProductDetailFragment fragment = (ProductDetailFragment) currentDetail;
            if (fragment != null) {

                fragment.setProduct(camera);

                // On a smartphone the title is set instead by the sheet callback once it passes
                // 0.75.
                if (deviceType != DeviceType.SMARTPHONE) {
                    toolbar.setTitle(selectedCameraName);
                }

            } else {

                fragment = ProductDetailFragment.newInstance(camera, true);
                // The sheet container is passed to the new fragment as its touch parent.
                fragment.setTouchParent(bottomSheet);
                getChildFragmentManager().beginTransaction().add(R.id.bottom_sheet, fragment).commit();

            }

        } else {

            ProductDetailFragment fragment = ProductDetailFragment.newInstance(camera, true);
            fragment.setTouchParent(bottomSheet);
            getChildFragmentManager().beginTransaction().add(R.id.bottom_sheet, fragment).commit();
        }

        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void setItemChecked(Resolution model, boolean isChecked) {
        AppUtils.logDebug(getClass().getSimpleName() + " onCameraCheck");

        // Unchecking does nothing here; only a newly checked model is written to the camera.
        if (isChecked) {

            if (!isAdded()) return;

            if (deviceType == DeviceType.SMARTPHONE) {

                // On a smartphone the list scrolls to the top over 350 ms, the same delay used for
                // the lock call below.
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{0});
                anim.setDuration(350);
                anim.start();
            }

            // Stores the chosen model on the record before the lock is applied.
            ProjectHelper.ProjectCalculations.modifyCamera(getContext(), camera, model, true);

            // Calls the switch handler directly, so the lock is written as on and the list
            // reloads. The switch itself is updated later, when refreshDisplay reads
            // camera.isVisible().
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCheckedChanged(lockSwitch, true);
                }
            }, 350);

        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        if (!isAdded()) return;
        // Every change is forwarded, including those made by setProgress calls in this fragment
        // once the listener is attached.
        previewFragment.onProgressChanged(seekBar, value, fromUser);
    }

    @Override
    public boolean handleBackPress() {

        // Back first closes an expanded sheet. Otherwise it is consumed while the chosen camera
        // cannot use this camera's start value. A normal camera always passes; a missing camera
        // never does.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        // Example: a model ranged 2.8 to 12 with a start value of 15.0 is incompatible, so a
        // dialog shows.
        double focal = camera.getStartValue();
        Resolution model = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext().getApplicationContext()).findById(camera.getDocumentIndex());
        boolean cameraFocalCompatible = false;
        if (model != null) {
            cameraFocalCompatible = model.isModularLens() ? true : focal >= model.getMinFocal() && focal <= model.getMaxFocal();
        }
        if (!cameraFocalCompatible) {

            // Afficher un dialogue demandant à l'utilisateur de
            // sélectionner une nouvelle caméra
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.title_avertissement_camera);
            builder.setNegativeButton(R.string.btn_pas_maintenant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // The offer to switch shows only when findCompatibleCamera finds a candidate in the
            // adapter's current items.
            final Resolution compatibleCamera = findCompatibleCamera(adapter.getItems());
            if (compatibleCamera != null) {
                builder.setPositiveButton(getString(R.string.btn_utiliser_cam) + " " + compatibleCamera.getName(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        setItemChecked(compatibleCamera, true);
                        // Posted so that the next back press runs after the dialog dismissal and
                        // the check have been handled. By then the chosen model is stored, so
                        // handleBackPress tests it again.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) getActivity().onBackPressed();
                            }
                        });
                    }
                });
            }

            builder.create().show();
            // Returns true whenever the dialog is shown, so this back press does not leave the
            // screen.
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppUtils.logDebug("item clicked " + item.getTitle() + "  ID " + item.getItemId());

        switch (item.getItemId()) {

            case R.id.menu_change_distance: {
                logEvent("MenuItem_ChangerDistance", item.getItemId(), null);
                navigator.openFragment("INDEX_PROJET", DistanceFragment.newInstance(cameraId), true, true);
                break;
            }

            case R.id.menu_reprendre_photo: {
                logEvent("MenuItem_ReprendrePhoto", item.getItemId(), null);
                Intent shootPhotoIntent = new Intent(getContext(), PhotoActivity.class);
                shootPhotoIntent.putExtra("id_projet", camera.getChapter());
                shootPhotoIntent.putExtra("id_zone", camera.getPage());
                shootPhotoIntent.putExtra("id_cam", camera.getId());
                // Request code 13 here and 14 below are the codes that onActivityResult tests.
                getActivity().startActivityForResult(shootPhotoIntent, 13);
                break;
            }

            case R.id.menu_reimporter_photo: {
                logEvent("MenuItem_ReimporterPhoto", item.getItemId(), null);
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                // If no app can handle the picker intent, the item does nothing.
                if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivityForResult(photoPickerIntent, 14);
                }
                break;
            }

            case R.id.menu_recentrer: {
                logEvent("MenuItem_Recentrer", item.getItemId(), null);
                previewFragment.setPreviewEnabled(true);
                break;
            }

            case R.id.menu_filter: {
                logEvent("MenuItem_Filtrer", item.getItemId(), null);
                showFilterMenu();
                break;
            }
        }
        // Returns true for every item id, including ones not listed in the switch.
        return true;
    }

    public void refreshDisplay() {

        AppUtils.logWarning(getClass().getSimpleName() + " actualiserAffichage");

        if (!isAdded()) return;

        // Skipped until the first load has set camera. Example: a start value of 3.5 sets progress
        // 35.
        if (this.camera != null) {
            this.distanceSeekBar.setProgress((int) (this.camera.getStartValue() * 10));
            // Before listReady is set no listeners are attached, so these two calls only move the
            // widgets.
            this.lockSwitch.setChecked(this.camera.isVisible());
        }
    }

    @Override
    public void onInfoSelected(Resolution camera, ProductViewHolder holder) {

        logEvent("Icon_info", null, null);
        // The sheet title here is a fixed string, not the camera name.
        selectedCameraName = getResources().getString(R.string.entete_compare);

        Fragment currentDetail = getChildFragmentManager().findFragmentById(R.id.bottom_sheet);
        // Mirrors onProductSelected: an existing info fragment is updated in place; otherwise a
        // new one is added to the sheet container.
        if (currentDetail == null || currentDetail != null && currentDetail instanceof CameraInfoFragment) {

            CameraInfoFragment fragment = (CameraInfoFragment) currentDetail;
            if (fragment != null) {
                fragment.setCamera(camera);
                if (deviceType != DeviceType.SMARTPHONE) {
                    toolbar.setTitle(selectedCameraName);
                }
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.bottom_sheet, CameraInfoFragment.newInstance(camera)).commit();
            }

        } else {

            CameraInfoFragment fragment = CameraInfoFragment.newInstance(camera);
            getChildFragmentManager().beginTransaction().add(R.id.bottom_sheet, fragment).commit();
        }

        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

        previewFragment.onStopTrackingTouch(seekBar);
        // The list reloads here because row compatibility and photo flags depend on the camera's
        // start value.
        loadData();
    }

    public void loadData() {

        AppUtils.logDebug(getClass().getSimpleName() + " actualiserDonnees");

        // The start time, used below to keep the list from appearing less than 200 ms after the
        // load began.
        final long curTime = System.currentTimeMillis();

        if (!isAdded()) return;

        // Runs on the thread pool, so loads started close together can overlap, and each one
        // updates camera and filterIds.
        new AsyncTask<Integer, Annotation, List<Resolution>>() {

            @Override
            protected List<Resolution> doInBackground(Integer... integers) {

                // Returns null when detached, and onPostExecute then does nothing.
                if (!isAdded()) return null;

                Context appContext = getContext();

                // camera is replaced here on the worker thread. It reaches the UI thread through
                // publishProgress before the list is built.
                camera = ProjectHelper.DatabaseProvider.getCameraDao(appContext).getById(cameraId);
                publishProgress(camera);

                CameraSuggestionDao cameraModels = ProjectHelper.DatabaseProvider.getCameraModelDao(appContext);
                // The record's model id; -1 is handled below.
                int currentCameraID = camera.getDocumentIndex();

                List<Resolution> cameras;
                if (camera.getGroupId() != null) {
                    // Filters are seeded from the camera's group only when the list is empty, so
                    // a set chosen in showFilterMenu survives later reloads. 213 pairs with
                    // Annotation.indoorPlace and 214 with outdoorPlace, the same pairing
                    // showFilterMenu writes back.
                    if (filterIds.isEmpty()) {
                        if (camera.getGroupId() == Annotation.indoorPlace) {
                            filterIds.add(213);
                        } else if (camera.getGroupId() == Annotation.outdoorPlace) {
                            filterIds.add(214);
                        }
                    }
                    // A grouped record is listed with filters, while one without a group gets
                    // every active model except its current one.
                    cameras = cameraModels.findSuggestionsExcluding(currentCameraID, filterIds);
                } else {
                    cameras = cameraModels.findActiveExcept(currentCameraID);
                }

                Resolution currentCam;

                // -1 marks a camera with no model yet; modifyCameraAuto then picks one and
                // stores it.
                if (currentCameraID != -1) {

                    currentCam = cameraModels.findById(currentCameraID);
                    // A hidden current camera with a scale map stays listed only in three cases:
                    // no 213/214 filter is set, it is scrollable under 214, or it is zoomable
                    // under 213. Otherwise it is replaced by findCompatibleCamera's pick, and that
                    // pick is stored on the camera; with no pick it stays listed.
                    if (currentCam.isActive() && currentCam.getIpsByResolution() != null) {
                        if (!filterIds.contains(214) && !filterIds.contains(213)
                                || currentCam.isOutdoor() && filterIds.contains(214)
                                || currentCam.isIndoor() && filterIds.contains(213)) {
                            cameras.add(0, currentCam);
                        } else {
                            Resolution compatibleCam = findCompatibleCamera(cameras);
                            if (compatibleCam != null) {
                                currentCam = compatibleCam;
                                ProjectHelper.ProjectCalculations.modifyCamera(appContext, camera, currentCam, false);
                            } else {
                                cameras.add(0, currentCam);
                            }
                        }
                    } else {
                        // Reached when the current model fails the active-and-map test; a model is
                        // then picked automatically.
                        currentCam = ProjectHelper.ProjectCalculations.modifyCameraAuto(appContext, camera);
                    }
                } else {
                    // Sélectionne une caméra automatiquement
                    currentCam = ProjectHelper.ProjectCalculations.modifyCameraAuto(appContext, camera);
                }
                // A modular-lens model also gets its lens set from the start value.
                if (currentCam.isModularLens()) {
                    ProjectHelper.ProjectCalculations.modifyObjectif(appContext, camera, camera.getStartValue());
                }

                // Compatible models and the current one go in the first bucket; incompatible ones
                // go in the second, which is appended after it.
                List<Resolution> withSavedImage = new ArrayList<>(cameras.size());
                List<Resolution> withoutImage = new ArrayList<>(cameras.size());
                double lastScale = camera.getStartValue();

                for (int i = 0; i < cameras.size(); i++) {
                    Resolution cam = cameras.get(i);

                    Resolution2 resolution = Resolution2.fromMegapixels(cam.getMaxResolution());

                    // Pixels per metre for this model at the record's scale and start value. The
                    // three MissionType levels below are tested against it.
                    double photoTaille = ProjectHelper.ProjectCalculations.computePixelsPerMetre(cam.getWidth(), camera.getScale(), camera.getStartValue(), resolution.width);
                    // bindViewHolder enables iconFirst from edited, iconSecond from selected and
                    // iconThird from moved.
                    cam.setWasEdited(MissionType.isAtLeast(MissionType.RECONNAISSANCE, photoTaille));
                    cam.setWasMoved(MissionType.isAtLeast(MissionType.IDENTIFICATION, photoTaille));
                    cam.setWasSelected(MissionType.isAtLeast(MissionType.LECTURE_PLAQUE, photoTaille));

                    // Any other model is compatible if it is modular or its range holds the start
                    // value.
                    if (currentCam.getId() != cam.getId()) {
                        if (cam.isModularLens() || cam.isInRange(lastScale)) {

                            if (currentCam.getId() == cam.getId()) {
                                withSavedImage.add(0, cam);
                            } else {
                                withSavedImage.add(cam);
                            }
                            // A saved flag hides the row's overlay when it is bound.
                            cam.setWasSaved(true);

                        } else {
                            // Si l'objectif est incompatible au projet actuel, il est déplacé à la fin de la liste
                            withoutImage.add(cam);
                            cam.setWasSaved(false);
                            cam.setWasEdited(false);
                            cam.setWasMoved(false);
                            cam.setWasSelected(false);
                        }
                    } else {
                        // The current model always goes to the front. If it is incompatible it
                        // stays there, but its flags are cleared so its overlay shows.
                        withSavedImage.add(0, cam);
                        cam.setWasSaved(true);
                        if (currentCam.getId() == cam.getId() && (!cam.isModularLens() && !cam.isInRange(lastScale))) {
                            cam.setWasSaved(false);
                            cam.setWasEdited(false);
                            cam.setWasMoved(false);
                            cam.setWasSelected(false);
                        }
                    }
                }

                // The list is rebuilt in place. Example: [A ok, B bad, current C] becomes [C, A,
                // B].
                cameras.clear();
                cameras.addAll(withSavedImage);
                cameras.addAll(withoutImage);

                return cameras;
            }

            @Override
            protected void onProgressUpdate(Annotation... progressCameras) {
                AppUtils.logDebug(getClass().getSimpleName() + " onProgressUpdate");

                if (!isAdded()) return;

                Annotation progressCamera = progressCameras[0];
                if (progressCamera != null) {

                    // The preview gets the new record before the model list is built.
                    previewFragment.onDataAvailable(progressCamera);

                    // A camera without a group opens the filter menu on every load. Picking 213
                    // or 214 there writes the slot and reloads.
                    if (progressCamera.getGroupId() == null) showFilterMenu();
                }
            }

            @Override
            protected void onPostExecute(final List<Resolution> cameras) {
                AppUtils.logDebug(getClass().getSimpleName() + " onPostExecute");
                // Null means the fragment was detached during the background step.
                if (cameras != null) {

                    if (!isAdded()) return;

                    refreshDisplay();

                    // Listeners are attached only after the first refreshDisplay, so its
                    // setProgress and setChecked calls cannot reach onCheckedChanged, which writes
                    // the lock and calls loadData again. onDestroyView() clears listReady, so a rebuilt view
                    // attaches them once more.
                    if (!listReady) {
                        listReady = true;
                        updateSliderPanel();
                        distanceSeekBar.setOnProgressChangeListener(CameraListFragment.this);
                        lockSwitch.setOnCheckedChangeListener(CameraListFragment.this);
                    }

                    // Attendre au moins 200 ms depuis le début du chargement
                    long timePassed = System.currentTimeMillis() - curTime;
                    // Example: a load that took 150 ms waits 50 ms more, while a load over 200 ms
                    // waits 1 ms.
                    int timeLeft = 1;
                    if (timePassed <= 200) {
                        timeLeft = (int) ((200 - timePassed));
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter keeps this list instance, and later row checks reorder
                            // it directly.
                            adapter.setItems(cameras);
                            // Posted separately, so the scroll restore runs after setItems
                            // returns. savedScrollY is 0 after an activity result and holds the
                            // value saved in onDestroyView() after a view rebuild; needsRefresh makes the
                            // restore apply once.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (needsRefresh) {
                                        needsRefresh = false;
                                        if (savedScrollY != null && isAdded()) {
                                            scrollView.scrollTo(0, savedScrollY);
                                            AppUtils.logDebug("scrollTo = " + savedScrollY);
                                        }
                                    }
                                }
                            });
                        }
                    }, timeLeft);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppUtils.logWarning(getClass().getSimpleName() + " onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // The flag is cleared in both the field and the arguments, so a recreated fragment loads
        // the list instead of opening DistanceFragment again.
        if (this.distanceMode) {
            this.distanceMode = false;
            getArguments().putBoolean(editDistanceKey, false);
            navigator.openFragment("INDEX_PROJET", DistanceFragment.newInstance(cameraId), true, true);
        } else {
            // Posted, so the first load starts after the current lifecycle step. refreshDisplay
            // here finds camera still null on a first start and does nothing.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    if (!isAdded()) return;

                    loadData();
                    refreshDisplay();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {

        // Saved so that the next list fill on a rebuilt view can scroll back, and listReady is
        // reset so the listeners are attached again.
        savedScrollY = scrollView.getScrollY();
        listReady = false;

        AppUtils.logWarning(getClass().getSimpleName() + " onDestroyView " + " save_scrollY=" + savedScrollY);

        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        AppUtils.logDebug(getClass().getSimpleName() + " onCheckedChanged");

        // Only the lock switch counts, and only once a record has been loaded. setItemChecked
        // calls this directly with the switch.
        if (compoundButton.equals(this.lockSwitch) && this.camera != null) {

            if (!isAdded()) return;

            // Each direction shows its help toast once, the first time; the stored flag is written
            // synchronously with commit().
            if (checked) {
                Context context = getContext().getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean tutoLock = prefs.getBoolean("MPV2_tutorial_verrouillage", false);
                if (!tutoLock) {
                    prefs.edit().putBoolean("MPV2_tutorial_verrouillage", true).commit();
                    Toast.makeText(getContext(), R.string.help_verrouillage, Toast.LENGTH_SHORT).show();
                }
            } else {
                Context context = getContext().getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean tutoUnlock = prefs.getBoolean("MPV2_tutorial_deverrouillage", false);
                if (!tutoUnlock) {
                    prefs.edit().putBoolean("MPV2_tutorial_deverrouillage", true).commit();
                    Toast.makeText(getContext(), R.string.help_deverrouillage, Toast.LENGTH_SHORT).show();
                }
            }

            // The lock stores the slider's value in display units (progress / 10). The slider is
            // then reset from the camera's stored start value, which the write may have changed.
            ProjectHelper.ProjectCalculations.modifyLock(getContext(), camera, checked, this.distanceSeekBar.getProgress() / 10.0);
            this.distanceSeekBar.setProgress((int) (this.camera.getStartValue() * 10));

            // The panel is rebuilt for the new lock state, then the list is reloaded.
            updateSliderPanel();
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.logWarning(getClass().getSimpleName() + " onDestroy");

        super.onDestroy();
        // Unregisters the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraRefreshReceiver);
    }

    /**
     * Adapter over the model list from loadData. It reports taps to the callback and moves a newly
     * checked row to the top itself.
     */
    class CameraAdapter extends RecyclerView.Adapter {

        private final CameraItemCallback listener;
        private List<Resolution> items = new ArrayList<>();
        /**
         * The list holder last bound at position 0; a later radio check clears its highlight.
         */
        private ProductViewHolder selectedHolder;

        CameraAdapter(CameraItemCallback listener) {

            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // The int argument is the view type, which is always the default here because
            // getItemViewType is not overridden, so every row uses the same layout.
            return createProductViewHolder(parent, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ProductViewHolder) holder, position);
        }

        public void bindViewHolder(final ProductViewHolder holder, final int position) {
            final Resolution camera = items.get(position);

            // Binding row 0 also binds the fixed card with item 0. The inner call does not repeat
            // itself because it passes infoHolder, which fails the equals check.
            if (position == 0 && infoHolder != null && !holder.equals(infoHolder)) {
                bindViewHolder(infoHolder, 0);
                selectedHolder = holder;
            }
            holder.setPosition(position);

            // Only row 0 is highlighted, and only while camera.isVisible() is true.
            if (position == 0 && CameraListFragment.this.camera.isVisible()) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.select_camera_blue));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
            }

            holder.nameText.setText(camera.getName());

            // Example: 12.0 megapixels shows as "12" followed by the unit string.
            holder.subtitleText.setText((camera.getMaxResolution() + " " + getResources().getString(R.string.camera_megapixels)).replace(".0", ""));

            // The radio is checked when this model's id matches the record's document index.
            holder.selectRadio.setChecked(camera.getId() == CameraListFragment.this.camera.getDocumentIndex());

            if (camera.isWasSaved()) {
                holder.overlay.setVisibility(View.INVISIBLE);
            } else {
                holder.overlay.setVisibility(View.VISIBLE);
            }

            holder.iconThird.setEnabled(camera.isWasMoved());
            holder.iconSecond.setEnabled(camera.isWasSelected());
            holder.iconFirst.setEnabled(camera.isWasEdited());

            // With a non-empty URL the image loads at camera_photo_size with the holder's
            // placeholder bitmap; otherwise a placeholder drawable is shown.
            if (camera.getUrl() != null && !camera.getUrl().isEmpty()) {

                String url = camera.getUrl(); // warning : it's an url

                AppUtils.loadImage(
                        getResources(), url, holder.photo,
                        getResources().getDimensionPixelSize(R.dimen.camera_photo_size),
                        null,
                        holder.placeholderBitmap);
            } else {
                holder.photo.setImageResource(R.drawable.bg_placeholder);
            }

            // A tap on the inner container opens the info sheet, while a tap anywhere else on the
            // row opens the product sheet.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onInfoSelected(camera, holder);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onProductSelected(camera, holder);
                }
            });

            holder.selectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The radio's state just after the click.
                    boolean isChecked = ((RadioButton) v).isChecked();
                    // The row's camera, where it is now: an earlier check may have moved it without a rebind.
                    final Resolution cam = camera;
                    final int from = items.indexOf(cam);
                    if (isChecked) {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.select_camera_blue));
                        holder.overlay.setVisibility(View.INVISIBLE);
                        ViewCompat.setElevation(holder.itemView, (float) AppUtils.dpToPx(getContext(), 2));

                        // The old top row loses its highlight and check only if it is still bound
                        // at position 0.
                        if (selectedHolder != null) {
                            int selectedPosition = selectedHolder.getBoundPosition();
                            if (selectedPosition == 0) {

                                selectedHolder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
                                selectedHolder.overlay.setVisibility(View.INVISIBLE);
                                selectedHolder.selectRadio.setChecked(false);
                            }
                        }

                        // The row moves to the top without a full rebind. Example: [X, Y, Z, cam]
                        // with from 3 becomes [cam, X, Y, Z].
                        items.remove(from);
                        items.add(0, cam);
                        notifyItemMoved(from, 0);
                    }
                    // Reported for both states, but setItemChecked acts only when isChecked is
                    // true.
                    listener.setItemChecked(cam, isChecked);
                }
            });
        }

        public void setItems(List<Resolution> items) {
            // The list is stored by reference, so the caller's list and this adapter share one
            // instance.
            this.items = items;
            notifyDataSetChanged();
        }

        public ProductViewHolder createProductViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_mkt_product_camera, parent, false);
            return new ProductViewHolder(view);
        }

        /**
         * Returns the live list, which findCompatibleCamera scans in its current order.
         */
        public List<Resolution> getItems() {
            return items;
        }
    }
}
