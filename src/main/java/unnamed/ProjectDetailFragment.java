/*
 * Drives one project's detail screen: a collapsing header image, a list of zones and cameras,
 * recorder and recording-time cards, and a floating add button with a pulsing photo hint. onCreate
 * registers two local broadcast receivers, onViewCreated wires the views and reads the arguments,
 * and onActivityCreated starts loadProject and loadHeader. loadProject reloads the list, then
 * queries the database on a pool thread, recomputes storage and passes an Object[] to bindData on
 * the main thread, which switches between the empty layout and the populated one. The background
 * task writes project, projectName and imageUrl, which the UI code then reads, and firstLoad
 * changes how the header and app bar behave on the first bind. Photo capture, image import and the
 * add popup create cameras and zones and push them into the list.
 */
package unnamed;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import eu.dallevo.android.mpv.view.fragments.project.MyProjectRecyclerView;
import eu.dallevo.android.mpv.view.widgets.Chips;

import java.util.List;

/**
 * The fragment is its own AddZonePopup listener: showAddMenu passes this, and the popup's actions
 * arrive in onAddZone, onImportPhoto and onTakePhoto.
 */
public class ProjectDetailFragment
        extends BaseFragment
        implements AddZonePopup.Listener {
    /**
     * Created in onCreate on the main thread; used for the delayed posts of the rename tutorial
     * ripple and of applyResult.
     */
    private Handler handler;
    private Toolbar toolbar;
    private View fabHolder;
    private View emptyView;

    /**
     * pulseFab is the view with id photoFab; it only serves as the pulsing hint started by
     * loadHeader when there is no header image.
     */
    private FloatingActionButton addFab, zoneFab, pulseFab;

    private MyProjectRecyclerView projectList;

    /**
     * Assigned on the background thread inside loadData and null until the first load has run;
     * bindData, actualiserCalcul and openTimeRecord all read it.
     */
    private Recording project;

    /**
     * Pixel values for 16 dp and 88 dp, set in onViewCreated; bindData uses the small one on every
     * side of the FAB in the empty layout and the large one as the right margin otherwise.
     */
    private int marginSmall, marginLarge;

    private RelativeLayout timeRecordLayout;

    private TextView statusText, dayCountText;

    private NestedScrollView scrollView;
    /**
     * Boxed so that null means no position was ever recorded; set by the scroll listener and in
     * onDestroyView, and restored 100 ms after each bind that is not the first.
     */
    private Integer scrollY;

    private AppBarLayout appBar;

    private RelativeLayout nvrLayout;

    private CircleImageView thumbnail;

    private LinearLayout dailyRecordLayout;

    private TextView cameraName, cameraDetails;

    private SwitchCompat editSwitch;
    private Chips reorderChips, renameChips, deleteChips;

    private ViewPropertyAnimator pulseAnimator;

    private CardView headerCard;

    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Only EXPANDED or COLLAPSED are ever stored, because the listener returns early on any other
     * state; it outlives the view and is used to restore the app bar when the view is rebuilt.
     */
    private AppBarStateListener.State appBarState;

    /**
     * Stays true until the first bindData posted by applyResult has run, so every check made
     * during that first bind still sees true.
     */
    private boolean firstLoad = true;

    /**
     * Alternates between 9 and 8 at the end of each pulse cycle in animatePhotoFab.
     */
    private int pulseScale = 9;
    private ImageView headerImage, backImage;
    /**
     * Selects which of the two header images setHeaderImage loads next; each non-null call flips
     * it, and loadHeader clears it on later loads.
     */
    private boolean frontShown = true;
    /**
     * Set in onActivityCreated and stays 0 until then; passed to AppUtils.loadImage as the target
     * width.
     */
    private int screenWidth;
    private TextView storageText;

    /**
     * The keys written here are read back in onCreateView and onViewCreated; idProjet is read with
     * a default of -1, and a null or empty transition_name skips the shared element setup.
     */
    public static ProjectDetailFragment newInstance(int idProjet,
                                                    String nomProjet,
                                                    String urlImage,
                                                    String transition_name) {
        Bundle args = new Bundle();
        args.putInt("idProjet", idProjet);
        args.putString("nomProjet", nomProjet);
        args.putString("urlImage", urlImage);

        args.putString("transition_name", transition_name);

        ProjectDetailFragment projectDetailFragment = new ProjectDetailFragment();
        projectDetailFragment.setArguments(args);

        return projectDetailFragment;
    }

    private int projectId;
    private String imageUrl;

    private String projectName;

    /**
     * Alive from onCreate to onDestroy. openDailyRecord sends this same action after saving, so a
     * change of recording time reloads the whole screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ACTUALISER_PROJET")) {
                loadProject();
            }
        }
    };

    /**
     * In edit mode a camera whose document index is -1 only gets an error dialog, and any other
     * camera opens its settings; outside edit mode the camera list opens with the camera id and
     * editDistance, which defaults to false.
     */
    private final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SELECT_CAMERA_IN_MYPROJECT")) {
                Bundle bundle = intent.getExtras();
                Annotation camera = bundle.getParcelable("model_cam");
                boolean editDistance = bundle.getBoolean("editDistance", false);

                if (isSelectionMode()) {
                    if (camera.getDocumentIndex() == -1) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_missing_photo)
                                .create()
                                .show();
                    } else {
                        // ouvrir l'edition
                        navigator.openFragment("INDEX_PROJET", CameraSettingsFragment.newInstance(camera), true, true);
                    }
                } else {
                    // ouvrir liste des caméras
                    navigator.openFragment("INDEX_PROJET", CameraListFragment.newInstance(camera.getId(), editDistance), true, true);
                }
            }
        }
    };

    /**
     * Only the two header images are bound here; every other view is looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onCreateView");
        View view = inflater.inflate(R.layout.fragment_project_detail, container, false);

        String transition = getArguments().getString("transition_name");

        headerImage = (ImageView) view.findViewById(R.id.headerImage);
        // setTransitionName exists from API 21 only, so older devices and a null or empty name get
        // no transition name.
        if (transition != null && !transition.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            headerImage.setTransitionName(transition);
            AppUtils.logWarning(this.getClass().getSimpleName() + " transition_name " + transition);
        }
        backImage = (ImageView) view.findViewById(R.id.backImage);
        return view;
    }

    /**
     * Code 10 comes back from PhotoActivity started in onTakePhoto, and code 11 from the image
     * picker started in onImportPhoto; other codes and results that are not RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onActivityResult");
        super.onActivityResult(requestCode, resultCode, result);

        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            AppUtils.logDebug("ACTION_PRISE_DE_VUE result = " + resultCode);

            // The Handler is created on the main thread, so the list update runs there after the
            // current result dispatch has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Annotation camera = result.getParcelableExtra("result_id_cam_create");

                    if (camera != null) {
                        projectList.addCamera(camera);

                        // A scale of 0 or below, for example 0, marks the camera for a photo
                        // refresh that passes 10 and its title; a scale of 1.5 skips the refresh,
                        // and onMediaToggled gets the same flag.
                        boolean needRefresh = camera.getScale() <= 0;

                        if (needRefresh) ProjectHelper.ProjectManager.updateCameraPhoto(getContext(), camera, 10, camera.getTitle());

                        projectList.onMediaToggled(camera, needRefresh);
                    }
                }
            });
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            AppUtils.logDebug("ACTION_IMPORTER_IMAGE result = " + resultCode);
            // A null URI throws on getPath, and the catch below shows the error toast.
            if (result != null) {
                final Uri uri = result.getData();

                try {
                    AppUtils.logDebug("URI : " + uri.getPath());

                    // A resolvable file path is copied into the project. Without a path, the
                    // stream is saved as a photo only for the two content-provider kinds tested
                    // below. Any other case leaves newPath null and ends in the error toast.
                    String path = ProjectHelper.UriPathResolver.getPathFromUri(getContext(), uri);
                    AppUtils.logDebug("path : " + path);

                    String newPath = null;
                    if (path == null) {
                        if (ProjectHelper.UriPathResolver.isGooglePhotosContentProvider(uri) || ProjectHelper.UriPathResolver.isGoogleDriveUri(uri)) {
                            newPath = ProjectHelper.UriPathResolver.saveUriAsPhoto(getContext(), uri, projectId);

                            AppUtils.logDebug("path2 : " + newPath);
                        }
                    } else {
                        newPath = ProjectHelper.ProjectManager.copyPhoto(getContext(), projectId, path);
                    }

                    if (newPath != null) {
                        AppUtils.logDebug("newPath " + newPath);

                        try {
                            // Uses the project's first zone, or creates one if the project has
                            // none, so an imported photo always belongs to a zone.
                            int idZone = getOrCreateZoneId();
                            AppUtils.logDebug("ma zone serai " + idZone);

                            // créer la caméra
                            Annotation camera = ProjectHelper.ProjectManager.createCamera(getContext(),
                                    idZone, projectId, newPath, 0.5, 0.5, 0.5, 10);
                            // The camera is added to the list before loadProject reloads counts
                            // and header, and it is then passed to onMediaToggled with a refresh.
                            projectList.addCamera(camera);
                            loadProject();
                            projectList.onMediaToggled(camera, true);

                        } catch (CreationRequestException e) {
                            e.printStackTrace();
                            AppUtils.logDebug("erreur import");
                        }

                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    /**
     * Registering here rather than with the view keeps both receivers active while the view is
     * destroyed and rebuilt, until onDestroy unregisters them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);

        handler = new Handler();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("ACTION_ACTUALISER_PROJET"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cameraReceiver, new IntentFilter("ACTION_SELECT_CAMERA_IN_MYPROJECT"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items left by the previous screen so that only this fragment's
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_project_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        marginSmall = AppUtils.dpToPx(getContext(), 16);
        marginLarge = AppUtils.dpToPx(getContext(), 88);

        // Falls back to -1 when the arguments carry no id.
        projectId = getArguments().getInt("idProjet", -1);
        imageUrl = getArguments().getString("urlImage");

        projectName = getArguments().getString("nomProjet");

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow sends a back press to the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbar);

        appBar = (AppBarLayout) view.findViewById(R.id.appBar);
        // Intermediate states return before the assignment, so appBarState keeps the last fully
        // expanded or collapsed state.
        appBar.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {
                    AppUtils.logDebug("app bar expanded");
                } else if (state == State.COLLAPSED) {
                    AppUtils.logDebug("app bar collapsed");
                } else {
                    return;
                }
                appBarState = state;
            }
        });

        // When the view is rebuilt, the app bar and scrim return to the saved state without
        // animation; a null appBarState falls into the collapsed branch.
        if (!firstLoad) {
            // test si appbar doit etre remise à zero
            if (appBarState == AppBarStateListener.State.EXPANDED) {
                collapsingToolbar.setScrimsShown(false, false);
                appBar.setExpanded(true, false);
            } else {
                appBar.setExpanded(false, false);
                collapsingToolbar.setScrimsShown(true, false);
            }
        }

        fabHolder = view.findViewById(R.id.fabHolder);

        addFab = (FloatingActionButton) view.findViewById(R.id.addFab);
        // Stops the photo pulse before the popup opens over the FAB area.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatePhotoFab(false);
                showAddMenu();
            }
        });

        zoneFab = (FloatingActionButton) view.findViewById(R.id.zoneFab);
        zoneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openZoneList();
            }
        });

        pulseFab = (FloatingActionButton) view.findViewById(R.id.photoFab);
        pulseFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));

        projectList = (MyProjectRecyclerView) view.findViewById(R.id.projectList);
        // Gives the list the project id and this fragment before any loadItems call in
        // loadProject.
        projectList.setProject(projectId, this);

        editSwitch = (SwitchCompat) view.findViewById(R.id.editSwitch);
        // Logs the toggle, then turns edit mode on or off; isSelectionMode reads this switch, so
        // the camera receiver, back handling and showAddMenu all depend on its state.
        editSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                trackAction("Reglages", R.id.editSwitch, selected ? "active" : "desactive");
                setEditMode(selected);
            }
        });

        dailyRecordLayout = (LinearLayout) view.findViewById(R.id.dailyRecordLayout);
        dailyRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDailyRecord();
            }
        });

        storageText = (TextView) view.findViewById(R.id.storageText);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        // The header card moves down by the scroll offset so it stays in place while the content
        // scrolls under it.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int y, int oldScrollX, int oldScrollY) {
                scrollY = y;
                if (headerCard != null) {
                    // maj position card
                    headerCard.setTranslationY(y);
                }
            }
        });

        // fix rendu carte reglages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CardView reglagesCard = (CardView) view.findViewById(R.id.reglagesCard);
            reglagesCard.setClipToOutline(false);
        }

        emptyView = view.findViewById(R.id.emptyView);

        nvrLayout = (RelativeLayout) view.findViewById(R.id.nvrLayout);

        nvrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNvrSettings();
            }
        });

        cameraName = (TextView) view.findViewById(R.id.cameraName);
        cameraDetails = (TextView) view.findViewById(R.id.cameraDetails);
        thumbnail = (CircleImageView) view.findViewById(R.id.thumbnail);

        timeRecordLayout = (RelativeLayout) view.findViewById(R.id.timeRecordLayout);
        timeRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimeRecord();
            }
        });

        statusText = (TextView) view.findViewById(R.id.statusText);
        dayCountText = (TextView) view.findViewById(R.id.dayCountText);

        headerCard = (CardView) view.findViewById(R.id.headerCard);

        // Each of the three tutorial chips shows only while its preference flag is false. Its
        // animation start logs an analytics event, and its end sets the flag with commit, a
        // synchronous write, so every chip plays until one animation has completed.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        // tutoriel reorganiser caméra
        boolean tutorialCamOk = prefs.getBoolean("mpv2_tutorial_chips_order_cam", false);
        reorderChips = (Chips) view.findViewById(R.id.reorderChips);
        reorderChips.setVisibility(tutorialCamOk ? View.GONE : View.VISIBLE);
        reorderChips.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Bundle bundle = new Bundle();
                bundle.putInt("chipsID", R.id.reorderChips);
                MPVApplication.analytics.logEvent("aide_reorganiser_cam", bundle);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prefs.edit().putBoolean("mpv2_tutorial_chips_order_cam", true).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // tutoriel renommer
        boolean tutorialRenameOk = prefs.getBoolean("mpv2_tutorial_chips_renommer", false);
        renameChips = (Chips) view.findViewById(R.id.renameChips);
        final View renameHint = view.findViewById(R.id.renameHint);
        renameChips.setVisibility(tutorialRenameOk ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the hint's layout space until the chip animation starts and shows it;
        // once the flag is set it is GONE.
        renameHint.setVisibility(tutorialRenameOk ? View.GONE : View.INVISIBLE);
        renameChips.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                renameHint.setVisibility(View.VISIBLE);

                // The ripple on the animated chip view starts 500 ms after the chip animation
                // begins.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showRipple(renameChips.getViewAnimated());
                    }
                }, 500);

                Bundle bundle = new Bundle();
                bundle.putInt("chipsID", R.id.renameChips);
                MPVApplication.analytics.logEvent("aide_renommer", bundle);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prefs.edit().putBoolean("mpv2_tutorial_chips_renommer", true).commit();
                renameHint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // tutoriel supprimer
        boolean tutorialDeleteOk = prefs.getBoolean("mpv2_tutorial_chips_suppr_cam", false);
        deleteChips = (Chips) view.findViewById(R.id.deleteChips);
        deleteChips.setVisibility(tutorialDeleteOk ? View.GONE : View.VISIBLE);
        deleteChips.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Bundle bundle = new Bundle();
                bundle.putInt("chipsID", R.id.deleteChips);
                MPVApplication.analytics.logEvent("aide_suppr_cam", bundle);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prefs.edit().putBoolean("mpv2_tutorial_chips_suppr_cam", true).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AppUtils.logVerbose(ProjectDetailFragment.this.getClass() + "  onViewCreated   ");
    }

    /**
     * In edit mode, back turns the switch off, whose listener leaves edit mode, and returns true
     * to consume the press; otherwise it returns false.
     */
    @Override
    public boolean handleBackPress() {
        if (isSelectionMode()) {
            editSwitch.setChecked(false);

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If a snackbar is showing, it is dismissed and the rename screen opens 300 ms later;
        // otherwise it opens at once. Every item still reaches super.
        if (id == R.id.action_rename) {
            trackAction("Renommer", item.getItemId(), null);

            if (projectList.hasSnackbar()) {
                projectList.dismissSnackbar();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigator.openFragment("INDEX_PROJET", RenameProjectFragment.newInstance(projectId), true, true);
                    }
                }, 300);
            } else {
                navigator.openFragment("INDEX_PROJET", RenameProjectFragment.newInstance(projectId), true, true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On the first load it sets the title. With an image URL it hides the empty view, loads the
     * image and returns, leaving the tutorial chips as the preferences set them. Without a URL it
     * clears both images, starts the pulse and hides the chips. Later calls clear frontShown so
     * the next setHeaderImage targets headerImage, and return early when a URL exists.
     */
    public void loadHeader() {
        if (firstLoad) {
            collapsingToolbar.setTitle(projectName);

            if (imageUrl != null) {
                emptyView.setVisibility(View.GONE);
                AppUtils.loadImage(getResources(), imageUrl, headerImage, screenWidth, null, null);
                return;
            } else {
                headerImage.setImageResource(0);
                backImage.setImageResource(0);

                animatePhotoFab(true);
            }
        }
        else {
            frontShown = false;
            if (imageUrl != null) return;
        }

        deleteChips.setVisibility(View.GONE);
        reorderChips.setVisibility(View.GONE);
        renameChips.setVisibility(View.GONE);
    }

    /**
     * Reads the switch, so it needs the view created by onViewCreated.
     */
    public boolean isSelectionMode() {
        return editSwitch.isChecked();
    }

    /**
     * Logs the action, then creates an unnamed zone, reloads the project and adds the zone to the
     * list. When a snackbar is showing, this waits 500 ms after dismissing it. A creation failure
     * is only printed.
     */
    @Override
    public void onAddZone(final View view) {
        trackAction("FAB_plus", view.getId(), "ajouter_zone");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LevelItem data = ProjectHelper.ProjectManager.createZone(getContext(), projectId, null);

                    loadProject();
                    projectList.addZone(data);

                } catch (CreationRequestException e) {
                    e.printStackTrace();
                }
            }
        };

        if (projectList.hasSnackbar()) {
            projectList.dismissSnackbar();
            new Handler().postDelayed(runnable, 500);
        } else {
            runnable.run();
        }
    }

    /**
     * Edit mode shows details in the list and the daily recording card; leaving it hides both.
     */
    private void setEditMode(boolean select) {
        projectList.setShowDetails(select);
        dailyRecordLayout.setVisibility(select ? View.VISIBLE : View.GONE);
    }

    /**
     * data holds, in order, the camera count and zone count as Integer, the recorder or null, and
     * the project config. It returns at once when the fragment is no longer added, which also
     * covers the null that loadData returns in that case.
     */
    private void bindData(final Object[] data) {
        if (!isAdded()) return;

        int nbCameras = (Integer) data[0];
        int nbZones = (Integer) data[1];

        ObjectifBase recorder = (ObjectifBase) data[2];
        AnnotationStyle config = (AnnotationStyle) data[3];

        // The project counts as empty only when it has neither cameras nor zones; zones without
        // cameras use the populated layout.
        boolean empty = nbCameras == 0 && nbZones == 0;

        double duration = config.getRecordingTime();
        // The quantity is the truncated duration, and ".0" is removed from the text: 4.0 shows "4"
        // with quantity 4, and 2.5 shows "2.5" with quantity 2.
        storageText.setText(getResources().getQuantityString(R.plurals.days_of_recording, (int) duration, (duration + "").replace(".0", "")));

        collapsingToolbar.setTitle(project.getName());

        // Empty layout: placeholder header, app bar collapsed with animation after 300 ms, FAB
        // with 16 dp on every side and the compat accent color, zone button hidden, list replaced
        // by the empty view.
        if (empty) {
            headerImage.setImageResource(R.drawable.img_header_empty);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    appBar.setExpanded(false, true);
                }
            }, 300);

            // fab position
            ((CoordinatorLayout.LayoutParams) addFab.getLayoutParams())
                    .setMargins(marginSmall, marginSmall, marginSmall, marginSmall);
            // holder position
            ((CoordinatorLayout.LayoutParams) fabHolder.getLayoutParams())
                    .setMargins(marginSmall, marginSmall, marginSmall, marginSmall);
            // fab color
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccentCompat)));

            zoneFab.hide();

            scrollView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            animatePhotoFab(false);

            // On the first bind with cameras, the bar expands without animation and keeps the
            // image loaded by loadHeader. In every other case the saved expanded state is
            // restored, or the bar collapses with animation after 300 ms, and setHeaderImage swaps
            // in the first camera's image.
            if (firstLoad && nbCameras > 0) {

                appBar.setExpanded(true, false);
            } else {


                if (appBarState == AppBarStateListener.State.EXPANDED) {
                    appBar.setExpanded(true, false);
                } else {
                    // animer pour rentrer la barre
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appBar.setExpanded(false, true);
                        }
                    }, 300);
                }
                setHeaderImage(imageUrl);
            }

            // fab position
            ((CoordinatorLayout.LayoutParams) addFab.getLayoutParams())
                    .setMargins(0, 0, marginLarge, marginSmall);
            // holder position
            ((CoordinatorLayout.LayoutParams) fabHolder.getLayoutParams())
                    .setMargins(0, 0, marginLarge, marginSmall);

            // fab color
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));

            zoneFab.show();

            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The recorder card is filled only when loadData found a recorder; otherwise it keeps
            // its previous text.
            if (recorder != null) {
                cameraName.setText(recorder.getRef());

                int channels = recorder.getInputCount();
                // Kind 2 always shows "2" as the second value. For other kinds a trailing ".0" is
                // removed from the price, so 4.0 shows as "4" and 12.05 stays "12.05".
                cameraDetails.setText(recorder.getKind() == 2 ?
                        (getResources().getString(R.string.camera_details, channels, "2")) :
                        (getResources().getString(R.string.camera_details, channels, (recorder.getMaxResolution() + "").replaceAll("\\.0$", ""))));

                new ImageLoader(thumbnail, recorder.getUrl(), getResources().getDimensionPixelSize(R.dimen.thumbnail_size), null);
            }

            statusText.setText(project.getValue() + getString(R.string.day));

            int days = project.getDays();
            // The suffix is "s" only for more than one day: 1 gives "", 3 gives "s".
            dayCountText.setText(String.format(getResources().getString(R.string.daily_record_details), days, days > 1 ? "s" : ""));
        }
    }

    /**
     * Runs on the loadData pool thread. It is skipped when getRecorderId is null or -1. Each camera
     * adds its daily volume only if it has its own config and the project is HD. A camera
     * duration of -1 means it uses the project duration. The sum is rounded to one decimal and
     * stored on the project.
     */
    private void actualiserCalcul() {
        AppUtils.logDebug(" ======> actualiserCalcul");

        if (project.getRecorderId() != null && project.getRecorderId() != -1) {
            // calcul stockage

            // recuperer la config du projet
            AnnotationStyle configProject = ProjectHelper.DatabaseProvider.getConfigDao(getContext()).findById(project.getId());

            double totalOctet = 0;

            // Without a project config the total stays 0, and 0 is still saved as the project's
            // storage.
            if (configProject != null) {
                // pour chaque camera
                List<Annotation> listCameras = ProjectHelper.DatabaseProvider.getCameraDao(getContext()).getAllByProjet(project.getId());
                for (Annotation camera : listCameras) {
                    // recupere la config de la camera
                    AnnotationStyle configCamera = ProjectHelper.DatabaseProvider.getCameraConfigDao(getContext()).findById(camera.getId());

                    // ajouter sa valeur au stockage total
                    totalOctet += (configCamera != null && project.isHd()) ?
                            NetworkCalc.dailyVolume(
                                    project.getDays(),
                                    1,
                                    configCamera.getDebit(),
                                    configCamera.getRecordingTime() == -1 ? configProject.getRecordingTime() : configCamera.getRecordingTime()
                            ) : 0;
                }

            }

            double totalGo = AppUtils.round(totalOctet, 1);

            // save in project
            AppUtils.logDebug("TOTAL = " + totalGo + " Go");
            ProjectHelper.ProjectUpdater.updateProjectStorage(getContext(), project, totalGo);
        } else {
            AppUtils.logDebug("Stockeur non defini");
        }
    }

    /**
     * A null URL clears the back image and shows the placeholder. Otherwise successive calls
     * alternate targets: the first loads into backImage as it fades to full opacity over 1 s, the
     * next fades backImage out and loads into headerImage, then frontShown flips.
     */
    public void setHeaderImage(String imageUrl) {
        if (!isAdded()) return;
        AppUtils.logDebug("changer image => " + imageUrl);

        if (imageUrl == null) {
            backImage.setImageResource(0);
            headerImage.setImageResource(R.drawable.img_header_empty);
        } else {
            if (frontShown) {
                backImage.animate().alpha(1f).setDuration(1000).start();
                AppUtils.loadImage(getResources(), imageUrl, backImage, screenWidth, null, null);
            } else {
                backImage.animate().alpha(0f).setDuration(1000).start();
                AppUtils.loadImage(getResources(), imageUrl, headerImage, screenWidth, null, null);
            }
            frontShown = !frontShown;
        }

    }

    /**
     * The list reloads on the calling thread first. The database work then runs on a pool thread
     * and its result is bound on the main thread.
     */
    public void loadProject() {
        projectList.loadItems();

        new AsyncTask<Integer, Integer, Object[]>() {
            // Runs on the pool thread but writes project, projectName and imageUrl, which the main
            // thread reads in bindData, setHeaderImage and showAddMenu.
            protected Object[] loadData(Integer... params) {
                if (!isAdded()) return null;

                int projectId = params[0];
                Context applicationContext = getContext();

                project = ProjectHelper.DatabaseProvider.getProjectDao(applicationContext).getById(projectId);

                projectName = project.getName();

                int nbCameras = ProjectHelper.DatabaseProvider.getCameraDao(applicationContext).countByProjet(projectId);
                int nbZones = ProjectHelper.DatabaseProvider.getZoneDao(applicationContext).countByProjet(projectId);

                // recup image de la premiere camera du projet pour affichage
                Annotation camera = ProjectHelper.DatabaseProvider.getCameraDao(applicationContext).getFirstByProjet(project.getId());
                // The header image URL comes from the first camera's display name, or null when
                // the project has no camera.
                imageUrl = camera != null ? camera.getDisplayName() : null;

                ObjectifBase recorder = ProjectHelper.ProjectCalculations.verifyProjectRecorder(applicationContext, project);

                AnnotationStyle projectConfig = ProjectHelper.DatabaseProvider.getConfigDao(applicationContext).findById(projectId);
                // When no config exists: a project with no HD flag is typed with true and its
                // config read again; a project with a flag gets its calculation rebuilt and the
                // config returned from that.
                if (projectConfig == null) {
                    if (project.isHd() == null) {
                        ProjectHelper.ProjectManager.updateProjectType(applicationContext, project, true);
                        projectConfig = ProjectHelper.DatabaseProvider.getConfigDao(applicationContext).findById(projectId);
                    } else {
                        projectConfig = ProjectHelper.ProjectCalculations.reinitProjectCalcul(applicationContext, project);
                    }
                }

                // recalculer le stockage
                actualiserCalcul();

                return new Object[]{
                        nbCameras,
                        nbZones,
                        recorder,
                        projectConfig
                };
            }

            @Override
            protected Object[] doInBackground(Integer... integers) {
                return loadData(integers);
            }

            @Override
            protected void onPostExecute(Object[] o) {
                applyResult(o);
            }

            // On the first load, binding is posted 1 ms later and firstLoad is cleared only after
            // it, so bindData sees true. Later loads bind at once and restore the saved scroll 100
            // ms later.
            protected void applyResult(final Object[] values) {
                if (firstLoad) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindData(values);
                            firstLoad = false;
                        }
                    }, 1);

                } else {
                    bindData(values);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollY != null) {
                                scrollView.scrollTo(0, scrollY);
                            }
                        }
                    }, 100);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId);

    }

    /**
     * Creates a zone and adds it to the list when the project has none; otherwise returns the
     * first zone from getAllByProjet. createZone's CreationRequestException is passed on to the
     * caller.
     */
    private int getOrCreateZoneId() throws CreationRequestException {
        ZoneDao zoneDao = ProjectHelper.DatabaseProvider.getZoneDao(getContext());

        LevelItem zone;
        if (zoneDao.countByProjet(projectId) == 0) {
            zone = ProjectHelper.ProjectManager.createZone(getContext(), projectId, null);
            projectList.addZone(zone);
        } else {
            zone = zoneDao.getAllByProjet(projectId).get(0);
        }

        return zone.getId();
    }

    /**
     * The picker starts only when an activity can handle ACTION_GET_CONTENT for images; the
     * activity starts it with request code 11.
     */
    @Override
    public void onImportPhoto(View view) {
        trackAction("FAB_plus", view.getId(), "importer_photo");

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(
                    intent,
                    11);
        }
    }

    /**
     * loadHeader runs right after loadProject is started or scheduled, so the header is set up
     * before the database result arrives.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        try {
            screenWidth = AppUtils.getScreenSize(getActivity()).x;

            // imageUrl still holds the argument value here, so a first load that has an image
            // waits 250 ms before loading; otherwise it loads at once.
            if (firstLoad && imageUrl != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadProject();
                    }
                }, 250);
            } else {
                loadProject();
            }
            loadHeader();
        } catch (Exception e) {
            AppUtils.logVerbose("onActivityCreated isAdded:" + isAdded());
        }
    }

    /**
     * If no zone can be found or created, zone id 0 is sent; camera id 0 is sent as well, and the
     * result comes back as request code 10.
     */
    @Override
    public void onTakePhoto(View view) {
        trackAction("FAB_plus", view.getId(), "prendre_photo");

        int idZone = 0;
        try {
            idZone = getOrCreateZoneId();
        } catch (CreationRequestException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getContext(), PhotoActivity.class);
        intent.putExtra("id_projet", projectId);
        intent.putExtra("id_zone", idZone);
        intent.putExtra("id_cam", 0);

        getActivity().startActivityForResult(intent, 10);
    }

    @Override
    public void onDestroyView() {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onDestroyView");
        // Saves the scroll offset for the next view and cancels the pulse, whose end listener sees
        // the cancel and does not schedule another cycle.
        scrollY = scrollView.getScrollY();

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppUtils.logWarning(this.getClass().getSimpleName() + " onDestroy");

        super.onDestroy();

        // Unregistering happens after super, and pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraReceiver);
    }

    /**
     * The action key is added only when action is not null; the button id is always sent.
     */
    private void trackAction(String eventName, int buttonId, String action) {
        Bundle bundle = new Bundle();
        bundle.putInt("buttonID", buttonId);
        if (action != null) {
            bundle.putString("action", action);
        }

        MPVApplication.analytics.logEvent(eventName, bundle);
    }

    /**
     * Reads the config on the main thread and seeds the hour picker with its recording time. A
     * picked hour is saved and ACTION_ACTUALISER_PROJET is broadcast, which refreshReceiver turns
     * into loadProject.
     */
    private void openDailyRecord() {
        final AnnotationStyle projectConfig = ProjectHelper.DatabaseProvider.getConfigDao(getContext().getApplicationContext()).findById(projectId);

        HourPickerDialogFragment hourPickerDialogFragment = HourPickerDialogFragment.newInstance(
                projectConfig.getRecordingTime());
        hourPickerDialogFragment.show(getFragmentManager(), "DailyRecordDialogFragment");

        hourPickerDialogFragment.setListener(new HourPickerDialogFragment.OnHourSelectedListener() {
            @Override
            public void onHourSelected(int hours) {
                // enregistrer nouvelles données
                projectConfig.setRecordingTime(hours);
                ProjectHelper.ProjectUpdater.saveProjectConfig(getContext().getApplicationContext(), project, projectConfig);

                // recalculer les projets
                AppUtils.sendLocalBroadcast(getContext(), null, "ACTION_ACTUALISER_PROJET");
            }
        });
    }

    /**
     * Dismisses any snackbar and leaves edit mode, then opens the popup at fabHolder, telling it
     * whether a header image exists. The add FAB is hidden while the popup is open and shown again
     * when it is dismissed.
     */
    private void showAddMenu() {
        if (projectList.hasSnackbar()) {
            projectList.dismissSnackbar();
        }

        editSwitch.setChecked(false);

        AddZonePopup addZonePopup = new AddZonePopup(getContext());
        addZonePopup.setListener(this);
        addZonePopup.show(fabHolder, imageUrl != null);
        addZonePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                addFab.show();
            }
        });

        addFab.hide();

        AppUtils.logDebug("rotation = " + getActivity().getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * Logs the tap with button id 0 and opens the product list for this project.
     */
    private void openNvrSettings() {
        trackAction("Modifier_NVR", 0, null);
        navigator.openFragment("INDEX_PROJET", ProductListFragment.newInstance(projectId), true, true);
    }

    /**
     * Opens the recording time dialog for the loaded project.
     */
    private void openTimeRecord() {
        trackAction("Modifier_tps_enreg", 0, null);

        ProjectEditDialog projectEditDialog = ProjectEditDialog.newInstance(project);
        projectEditDialog.show(getFragmentManager(), "TimeRecordDialogFragment");
    }

    /**
     * Dismisses any snackbar before opening the zone list.
     */
    private void openZoneList() {
        if (projectList.hasSnackbar()) {
            projectList.dismissSnackbar();
        }

        navigator.openFragment("INDEX_PROJET", ZoneListFragment.newInstance(projectId), true, true);
    }

    /**
     * Show acts only when the button is INVISIBLE: it scales to pulseScale over 800 ms, then keeps
     * cycling between 8 and 9 over 3000 ms. Hide acts only when the button is VISIBLE: it cancels
     * the pulse, scales back to 1 over 200 ms and then hides the button.
     */
    private void animatePhotoFab(boolean show) {
        ViewPropertyAnimator animator;

        if (show) {
            if (pulseFab.getVisibility() != View.INVISIBLE) return;

            pulseFab.show();

            pulseAnimator = pulseFab.animate().scaleY(pulseScale).scaleX(pulseScale).setDuration(800).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animator) {
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Android calls onAnimationEnd after onAnimationCancel as well, so this flag
                    // stops a cancelled pulse from scheduling another cycle.
                    if (cancelled) return;

                    // Starting at 9 the next cycle shrinks to 8; from 8 it grows back to 9 and
                    // plays a ripple, so a ripple marks every second cycle.
                    if (pulseScale == 9) {
                        pulseScale = 8;
                    } else {
                        pulseScale = 9;
                        AppUtils.showRipple(pulseFab);
                    }

                    // The same listener is reused for each new cycle, and pulseAnimator always
                    // holds the current cycle so it can be cancelled.
                    pulseAnimator = pulseFab.animate().scaleY(pulseScale).scaleX(pulseScale).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(3000).setListener(this);
                    pulseAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator = pulseAnimator;

        } else {
            if (pulseFab.getVisibility() != View.VISIBLE) return;

            if (pulseAnimator != null)
                pulseAnimator.cancel();

            // the hide animation is not stored in pulseAnimator
            animator = pulseFab.animate().scaleX(1).scaleY(1).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    pulseFab.hide();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }

        // Starts the pulse or the hide animation, whichever was set above.
        animator.start();
    }
}
