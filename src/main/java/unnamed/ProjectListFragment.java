/*
 * Shows the user's projects in a RecyclerView and lets them open, delete, search and create
 * projects. refreshData reads the DAOs on a background AsyncTask and hands the list to
 * ProjectAdapter on the main thread. When not searching, the list holds recent projects, then a
 * header string, then the rest; while the search action view is expanded, it holds the matches for
 * the query. Swiping a project removes it at once behind an undo snackbar, and the project is
 * deleted only when that snackbar is dismissed by anything other than its action. An empty list
 * shows an empty view and a pulsing button. New projects come from the add button or from a local
 * broadcast whose JSON extras describe cameras. On API 25 and up, each non-search refresh also
 * rebuilds the launcher's dynamic shortcuts from the recent projects.
 */
package unnamed;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;
import eu.dallevo.android.mpv.view.widgets.Chips;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ProjectActionListener so the adapter's delete and open callbacks come back to this
 * fragment.
 */
public class ProjectListFragment extends BaseFragment implements ProjectActionListener {
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView scrollView;
    private Handler handler;
    private ProjectAdapter adapter;
    private Chips chips;
    private FloatingActionButton addButton, pulsingButton;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    /**
     * Null until the first scroll. On smartphones it holds the NestedScrollView's scrollY;
     * otherwise it holds the RecyclerView offset computed when scrolling goes idle. It is restored
     * after every list update.
     */
    private Integer scrollOffset;
    /**
     * Null when search is collapsed and "" right after it expands; otherwise it holds the latest
     * query text. A search load with a null query yields an empty list.
     */
    private String searchQuery;
    private MenuItem searchMenuItem;
    /**
     * Passed into each background load when refreshData starts, and read again in displayItems
     * when the result is posted, so the two reads can differ.
     */
    private boolean searching = false;
    private ViewPropertyAnimator pulseAnimator;
    /**
     * Alternates between 9 and 8 inside the pulse listener and starts at 9. A hidden button keeps
     * whatever value was last set, so the next show grows to that scale.
     */
    private int pulseScale = 9;
    /**
     * Posted through handler, so it may run after the fragment has detached; the guard turns those
     * late runs into no-ops.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && isAdded())
                refreshData();
        }
    };
    private ItemTouchHelper itemTouchHelper;
    private DeviceType type;
    /**
     * Static, so every instance shares it; it is written with the bound position when a project
     * row is clicked.
     */
    public static int selectedPosition = 0;
    /**
     * Non-null while a swipe-delete's undo bar is showing; onDismissed clears it. Pull-to-refresh
     * uses it to decide between dismissing and refreshing.
     */
    private Snackbar snackbar;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it tracks the fragment's life
     * rather than its view's.
     */
    private final BroadcastReceiver newProjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logDebug("onReceive " + intent.getAction());
            if (intent.getAction().equals("ACTION_NOUVEAU_PROJET")) {
                Bundle extras = intent.getExtras();
                createNewProject(extras);
            }
        }
    };

    /**
     * Builds a round shortcut icon from the camera's image. It decodes the image sampled to the
     * shortcut size and draws it into a transparent square bitmap clipped to a circle. It returns
     * null when the fragment is detached or the camera is null.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Icon createShortcutIcon(Annotation camera) {
        if (!isAdded()) return null;
        final int SHORTCUT_SIZE = getResources().getDimensionPixelSize(R.dimen.shortcut_size);
        final int cx = SHORTCUT_SIZE / 2;

        if (camera != null) {
            Bitmap result = Bitmap.createBitmap(SHORTCUT_SIZE, SHORTCUT_SIZE, Bitmap.Config.ARGB_8888);
            Bitmap photo = AppUtils.decodeSampledFile(camera.getDisplayName(), SHORTCUT_SIZE, null);
            // Width over height; for example, a 4:3 landscape photo gives 1.333 and a 3:4 portrait
            // gives 0.75.
            double ratio = photo.getWidth() / (double) photo.getHeight();

            Canvas tempCanvas = new Canvas(result);
            final Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            // round icon
            final Path circle = new Path();
            // Centre and radius are both half the side, so the circle touches all four edges of
            // the square.
            circle.addCircle((float) cx, (float) cx, (float) cx, Path.Direction.CW);

            // Clipping must come before drawing so the corners outside the circle stay
            // transparent.
            tempCanvas.clipPath(circle);

            // This rect is the destination for drawBitmap. The side that overflows the square is
            // centred and spills past it, and the clip trims it. With a size of 96 and ratio
            // 1.333, the check 96 > 72 picks the first branch: x runs from -16 to 112 over y
            // 0..96. With ratio 0.75, 96 > 128 fails, so y runs from -16 to 112 over x 0..96.
            Rect src;
            if (result.getWidth() > (int) (result.getWidth() / ratio))
                src = new Rect((int) ((result.getWidth() / 2.) - ((result.getWidth() * ratio) / 2.)), 0, (int) ((result.getWidth() / 2.) + ((result.getWidth() * ratio) / 2.)), result.getWidth());
            else
                src = new Rect(0, (int) ((result.getHeight() / 2.) - ((result.getHeight() / ratio) / 2.)), result.getWidth(), (int) ((result.getHeight() / 2.) + ((result.getHeight() / ratio) / 2.)));

            tempCanvas.drawBitmap(photo, null, src, paint);
            return Icon.createWithBitmap(result);
        } else return null;
    }

    /**
     * Runs on the AsyncTask's background thread, called from loadItems with the recent projects,
     * and replaces every dynamic shortcut with one per project in list order.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void updateAppShortcuts(final List<Recording> projects) {
        AppUtils.logDebug(getClass().getSimpleName() + "  actualiserAppShortcuts");
        try {
            if (getActivity() == null || !isAdded()) return;
            ShortcutManager mgr = getActivity().getSystemService(ShortcutManager.class);

            // disable pinned shortcuts whose project no longer exists
            for (ShortcutInfo shortcutInfo : mgr.getPinnedShortcuts()) {
                // Pinned shortcuts that are also dynamic carry a project id as their id (set
                // below). When that project is gone, the shortcut is disabled so the launcher
                // shows the disabled message instead of opening it.
                if (shortcutInfo.isDynamic()) {
                    if (!ProjectHelper.DatabaseProvider.getProjectDao(getContext()).existsById(Integer.parseInt(shortcutInfo.getId())))
                        mgr.disableShortcuts(Arrays.asList(shortcutInfo.getId()));
                }
            }

            // Every dynamic shortcut is dropped before the loop re-adds the current ones, so
            // projects that left the recent list lose their shortcut.
            mgr.removeAllDynamicShortcuts();

            for (Recording p : projects) {
                Icon shortcutIcon;
                String url_image_camera = null;

                Annotation firstCamera = ProjectHelper.DatabaseProvider.getCameraDao(getContext()).getFirstByProjet(p.getId());

                // A project without cameras gets the generic camera resource icon; otherwise it
                // gets the round photo, which may be null if the fragment detached meanwhile.
                if (firstCamera == null)
                    shortcutIcon = Icon.createWithResource(getContext(), R.mipmap
                            .ic_photo_camera_white_24dp);
                else {
                    url_image_camera = firstCamera.getDisplayName();
                    shortcutIcon = createShortcutIcon(firstCamera);
                }

                // The intent action depends on the stored device type. The extras carry the
                // project id, its name and the first camera's image path, which is null when there
                // is no camera.
                Intent shortcutIntent = new Intent(type == DeviceType.SMARTPHONE ? "eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET" : "eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET_TABLETTE");
                shortcutIntent.putExtra("projet_id", p.getId());
                shortcutIntent.putExtra("projet_name", p.getName());
                shortcutIntent.putExtra("url_image", url_image_camera);

                // The shortcut id is the project id as a string, which is what the parseInt check
                // above reads back on later refreshes.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getContext(), String.valueOf(p.getId() + "")).setShortLabel(p.getName()).setLongLabel(p.getName())
                        .setDisabledMessage(getString(R.string.message_no_shortcut))
                        .setIcon(shortcutIcon)
                        .setIntent(shortcutIntent)
                        .build();

                mgr.addDynamicShortcuts(Arrays.asList(shortcutInfo));
            }
        } catch (Exception e) {
            AppUtils.logError("pas de shortcut ", e);
        }
    }

    /**
     * With show true, it works only if the button is INVISIBLE: it grows the button to pulseScale
     * over 800 ms, then loops between scales 9 and 8 every 3000 ms until cancelled. With show
     * false, it works only if the button is VISIBLE: it cancels the pulse, shrinks to 1 in 150 ms,
     * hides, then runs doAfter. In any other state it does nothing, and doAfter is not run.
     */
    private void animateFab(final boolean show, final Runnable doAfter) {
        ViewPropertyAnimator animation;
        if (show) {
            if (pulsingButton.getVisibility() != View.INVISIBLE)
                return;
            pulsingButton.show();
            pulseAnimator = pulsingButton.animate()
                    .scaleY(pulseScale)
                    .scaleX(pulseScale)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        // Per-listener flag. The same listener is re-attached to every pulse leg,
                        // so onAnimationStart resets it for each new leg.
                        boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animation) {
                            AppUtils.logDebug("onAnimationStart");
                            cancelled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AppUtils.logDebug("onAnimationEnd");
                            // Cancelling an animator also fires onAnimationEnd; without this check
                            // the loop would start a new leg right after the hide branch cancelled
                            // it.
                            if (cancelled) return;
                            // pulse between the two scales
                            if (pulseScale == 9) {
                                pulseScale = 8;
                            } else {
                                pulseScale = 9;
                                AppUtils.showRipple(pulsingButton);
                            }
                            pulseAnimator = pulsingButton.animate()
                                    .scaleY(pulseScale)
                                    .scaleX(pulseScale)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setDuration(3000)
                                    .setListener(this);
                            pulseAnimator.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            AppUtils.logDebug("onAnimationCancel");
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            AppUtils.logDebug("onAnimationRepeat");
                        }
                    });
            animation = pulseAnimator;
        } else {
            if (pulsingButton.getVisibility() != View.VISIBLE)
                return;
            // Cancelling first stops the pulse listener from scheduling another leg over the
            // shrink animation.
            if (pulseAnimator != null)
                pulseAnimator.cancel();
            animation = pulsingButton.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            pulsingButton.hide();
                            if (doAfter != null)
                                doAfter.run();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
        animation.start();
    }

    public static ProjectListFragment newInstance() {
        return new ProjectListFragment();
    }

    /**
     * Extras are null for the add button and the broadcast's extras for the remote path. If no
     * last-update time is stored (the default -1), it starts SplashScreenActivity and finishes
     * this activity instead. Otherwise, the creation task runs after the pulsing button has shrunk
     * if it is visible, or right away. Search mode is switched off in both cases.
     */
    private void createNewProject(final Bundle extras) {
        AppUtils.logDebug("action_nouveau_projet " + extras);
        final Context context = getContext();
        if (isAdded() && context != null) {
            long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong("date_derniere_maj", -1);
            if (lastUpdateTime == -1) {
                Intent intent = new Intent(getContext(), SplashScreenActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                return;
            }

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = getContext();
                        // When run as the button's doAfter, this executes 150 ms later, so the
                        // fragment may have detached by then.
                        if (!isAdded() || context == null) return;

                        // The project is created first with a placeholder name so it has an id;
                        // the remote path renames it using that id.
                        Recording recording = ProjectHelper.ProjectManager.createProject(context, getResources().getString(R.string.fragment_project_name_new) + "...");

                        // fill the project from the data sent by the remote app
                        if (extras != null) {
                            String app_name = extras.getString("app_name");
                            String version_name = extras.getString("version_name");
                            int versionCode = extras.getInt("version_code");
                            JSONObject object = new JSONObject(extras.getString("json"));

                            MPVApplication.analytics.logEvent("creation_projet_depuis_calico", new Bundle());

                            AppUtils.logDebug("appName " + app_name);

                            // The name is the resource text, then the remote app name in quotes,
                            // then "n°" and the project id.
                            ProjectHelper.ProjectManager.updateProjectName(getContext(), recording, getResources().getString(R.string
                                    .remote_app_shortcut_project_name) + " '" + app_name + "' n°" + recording.getId());

                            // One zone holds every camera created for this project.
                            LevelItem zone = ProjectHelper.ProjectManager.createZone(getContext(), recording.getId(), null);
                            // The grey camera drawable is JPEG-encoded once, and the bytes are
                            // written as a separate image file for each camera below.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_grey_600_48dp);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();


                            CameraSuggestionDao camDao = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext());
                            File directory = ProjectHelper.FileHelper.getProjectDirectory("projet_" + recording.getId());

                            JSONArray cams = object.getJSONArray("mesCams");

                            int nbrDays = object.getInt("nbrJour");

                            // Each "mesCams" entry yields nbrCam cameras that share that entry's
                            // settings; for example, entries with nbrCam 3 and 1 create four
                            // cameras.
                            for (int i = 0; i < cams.length(); i++) {
                                JSONObject cam = cams.getJSONObject(i);
                                int idProd = cam.getInt("idProd");
                                int nbrCam = cam.getInt("nbrCam");
                                int ips = cam.getInt("ips");
                                int debit = cam.getInt("debit");
                                int duree = cam.getInt("duree");
                                double resolution = cam.getDouble("resolution");

                                for (int y = 0; y < nbrCam; y++) {
                                    File file = ProjectHelper.FileHelper.writeFile(directory, byteArray, "ma_photo_.jpg", false);
                                    Annotation annotation = ProjectHelper.ProjectManager.createCamera(getContext(), zone.getId(), recording.getId(), file.getPath(), 0.5, 0.5, 0.5, 10);
                                    // When idProd has no match, the camera keeps its defaults but
                                    // still gets the style below.
                                    Resolution camSuggestion = camDao.findByIdProd(idProd);
                                    if (camSuggestion != null) {
                                        ProjectHelper.ProjectCalculations.modifyCamera(getContext(), annotation, camSuggestion, true);

                                        // Modular-lens models are saved first and then given a 2.8
                                        // objective. Others take the model's minimum focal as the
                                        // start value before saving. Both are then locked at the
                                        // model's minimum focal.
                                        if (camSuggestion.isModularLens()) {
                                            ProjectHelper.ProjectManager.saveCamera(getContext()
                                                    .getApplicationContext(), annotation);
                                            ProjectHelper.ProjectCalculations.modifyObjectif(getContext(), annotation, 2.8);
                                        } else {
                                            annotation.setStartValue(camSuggestion.getMinFocal());
                                            ProjectHelper.ProjectManager.saveCamera(getContext().getApplicationContext(), annotation);
                                        }
                                        ProjectHelper.ProjectCalculations.modifyLock(getContext(), annotation, true, camSuggestion.getMinFocal());
                                    }

                                    // Resolution is converted from megapixels to an enum name;
                                    // ips, debit and duree come from the entry as given, and the
                                    // codec is stored as the H264 ordinal.
                                    AnnotationStyle camStyle = new AnnotationStyle(annotation.getId(), true, ips, null, Resolution2.fromMegapixels(resolution).name(), debit, duree, VideoCodec.H264.ordinal());
                                    ProjectHelper.ProjectCalculations.saveCameraConfig(getContext(), annotation, camStyle);
                                    // Runs once per camera with the same nbrJour value.
                                    ProjectHelper.ProjectUpdater.updateProjectDays(getContext(), recording, nbrDays);

                                    AppUtils.logDebug("ajout cam id " + annotation.getId() + " idProd=" + idProd + "  => " + (camSuggestion != null ? camSuggestion.getName() : null));
                                }
                            }
                        }

                        // On Lollipop and up, the shared-element variant is used with empty view
                        // and name arrays, so no element is shared.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            navigator.openFragmentWithSharedElements("INDEX_PROJET", ProjectDetailFragment.newInstance(recording.getId(), recording.getName(), null, ""), true, true, new View[0], new String[0]);
                        else
                            navigator.openFragment("INDEX_PROJET", ProjectDetailFragment.newInstance(recording.getId(), recording.getName(), null, ""), true, true);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            if (pulsingButton.getVisibility() == View.VISIBLE)
                animateFab(false, task);
            else task.run();

            setSearching(false);
        }
    }

    /**
     * The device type pref defaults to SMARTPHONE, and an unknown stored name makes valueOf throw.
     * The device type decides how scrolling is tracked and how thumbnails and shortcuts are sized.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logWarning(getClass().getSimpleName() + " onCreateView");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String typeDevice = preferences.getString("Type_Device", DeviceType.SMARTPHONE.name());
        type = DeviceType.valueOf(typeDevice);

        View view = inflater.inflate(R.layout.fragment_project_list, container, false);

        setHasOptionsMenu(true);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        adapter = new ProjectAdapter(this);
        recyclerView.setAdapter(adapter);

        // remember the scroll position to restore it after a refresh
        if (type == DeviceType.SMARTPHONE) {
            // Assumes the smartphone layout wraps the RecyclerView in a NestedScrollView; the cast
            // fails otherwise.
            scrollView = (NestedScrollView) recyclerView.getParent();
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollOffset = scrollY;
                }
            });
        } else {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Sampling only on idle stores the final resting offset rather than every
                        // intermediate scroll step.
                        scrollOffset = recyclerView.computeVerticalScrollOffset();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header string takes 3 spans and a project takes 1.
                    return adapter.getItems().get(position) instanceof String ? 3 : 1;
                }
            });
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // While an undo bar is pending, the refresh dismisses it instead of reloading. A plain
        // reload would bring back the swiped project, which is not yet deleted in the database.
        // The dismissal commits the delete, which then posts a refresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searching = false;
                if (snackbar != null)
                    snackbar.dismiss();
                else
                    refreshData();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.prim), ContextCompat.getColor(getContext(), R.color.prim_lett), ContextCompat.getColor(getContext(), R.color.suppr), ContextCompat.getColor(getContext(), R.color.yes_no));

        // Header rows cannot be moved or swiped; project rows swipe in either horizontal
        // direction, and dragging is off for both.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof LabelViewHolder)
                    return makeMovementFlags(0, 0);
                else return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }
        };
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Bundle params = new Bundle();
                params.putInt("item_id", v.getId());
                MPVApplication.analytics.logEvent("FAB_nouveau_projet", params);

                // Null extras create a blank project without the remote camera setup.
                createNewProject(null);
            }
        });

        pulsingButton = (FloatingActionButton) view.findViewById(R.id.pulsingButton);
        pulsingButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_pulse)));
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The no-argument Handler binds to the calling main thread's looper, so posted runnables run
     * on the UI thread.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        AppUtils.logWarning(getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);
        handler = new Handler();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(newProjectReceiver, new IntentFilter("ACTION_NOUVEAU_PROJET"));
    }

    /**
     * The menu is cleared first so only this fragment's items show. The search item is hidden when
     * the adapter currently has no items; displayItems later keeps its visibility in sync.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_project_list, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        if (adapter != null)
            searchMenuItem.setVisible(!adapter.getItems().isEmpty());

        SearchView searchView = ((SearchView) searchMenuItem.getActionView());
        // Both callbacks store the latest text and post expandRunnable, which reads query only
        // when it runs. Several quick posts therefore all load the newest text, and only while the
        // action view is still expanded.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            String query;
            private Runnable expandRunnable = new Runnable() {
                @Override
                public void run() {
                    if (searchMenuItem.isActionViewExpanded()) {
                        setSearching(true);
                        searchQuery = query;
                        refreshData();
                    }
                }
            };

            @Override
            public boolean onQueryTextSubmit(String queryText) {
                query = queryText;
                handler.post(expandRunnable);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                handler.post(expandRunnable);
                return true;
            }
        });
        // Expanding enters search with an empty query; collapsing leaves search with a null query.
        // Both post a refresh so the list switches between search results and the normal list.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppUtils.logDebug("onMenuItemActionExpand");
                setSearching(true);
                searchQuery = "";
                handler.post(refreshRunnable);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppUtils.logDebug("onMenuItemActionCollapse  ");
                setSearching(false);
                searchQuery = null;
                handler.post(refreshRunnable);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The delete-hint chips show until their animation has ended once; the end handler stores a
     * flag that hides them on later views.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        AppUtils.logVerbose(getClass().getSimpleName() + " onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        boolean chipsHidden = preferences.getBoolean("mpv2_tutorial_chips_suppr_projet", false);

        chips = (Chips) view.findViewById(R.id.deleteChips);
        chips.setVisibility(chipsHidden ? View.GONE : View.VISIBLE);
        final View tutorialTarget = view.findViewById(R.id.tutoTarget);
        chips.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Bundle params = new Bundle();
                params.putInt("chipsID", R.id.deleteChips);
                MPVApplication.analytics.logEvent("aide_suppr_projet", params);

                AppUtils.pressRipple(tutorialTarget, 1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // commit writes synchronously, so the flag is stored before the callback returns.
                preferences.edit().putBoolean("mpv2_tutorial_chips_suppr_projet", true).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Always deletes the project. Selected is false when a newer swipe replaced this undo bar, in
     * which case no refresh is posted because the newer delete is still pending.
     */
    @Override
    public void onProjectToggled(final Recording recording, boolean selected) {
        Bundle p = new Bundle();
        MPVApplication.analytics.logEvent("suppr_projet", p);

        ProjectHelper.ProjectManager.deleteProject(getActivity(), recording, null);
        if (selected)
            handler.post(refreshRunnable);
    }

    /**
     * On Lollipop and up, and only when the stored device type is SMARTPHONE, the thumbnail gets a
     * transition name and is shared with the detail fragment. A missing preference here counts as
     * not a smartphone, unlike in onCreateView.
     */
    @Override
    public void onProjectAction(PhotoViewHolder holder, View view, final Recording recording, String url_image_camera) {
        if (!isAdded()) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DeviceType.SMARTPHONE.name().equals(preferences.getString("Type_Device", ""))) {
            // Same key format that onBindViewHolder sets, so the detail fragment receives the name
            // of the view being shared.
            String transitionKey = recording.getId() + "_transition_photo_principale";
            holder.thumbnailView.setTransitionName(transitionKey);
            navigator.openFragmentWithSharedElements("INDEX_PROJET", ProjectDetailFragment.newInstance(recording.getId(), recording.getName(), url_image_camera, transitionKey), true, true, new View[]{holder.thumbnailView}, new String[]{transitionKey});
        } else
            navigator.openFragment("INDEX_PROJET", ProjectDetailFragment.newInstance(recording.getId(), recording.getName(), url_image_camera, ""), true, true);
    }

    /**
     * Pull-to-refresh is disabled while searching. This needs the view, so it must only be called
     * after onCreateView.
     */
    public void setSearching(boolean searching) {
        this.searching = searching;
        swipeRefreshLayout.setEnabled(!searching);
    }

    /**
     * Returns true for every item. For search, it only logs an analytics event, since expanding is
     * handled by the action view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Bundle params = new Bundle();
            params.putInt("menuItemID", item.getItemId());
            MPVApplication.analytics.logEvent("search", params);

            AppUtils.logDebug("Je lance une recherche");

        }
        return true;
    }

    /**
     * Captures searching and searchQuery at call time as task parameters. It loads on the shared
     * thread pool and displays on the main thread. Several refreshes can overlap and finish in any
     * order, and the last one to post sets the list.
     */
    public void refreshData() {
        AppUtils.logVerbose(getClass().getSimpleName() + " actualiserDonnees");
        if (getActivity() == null || !isAdded()) return;
        // Read on the main thread before starting the task, since getString needs an attached
        // fragment.
        final String headerTitle = getString(R.string.header_title);

        final CameraDao cameraDao = ProjectHelper.DatabaseProvider.getCameraDao(getContext().getApplicationContext());
        final ProjetDao projectDao = ProjectHelper.DatabaseProvider.getProjectDao(getContext().getApplicationContext());

        new AsyncTask<Object, Object, List<Object>>() {

            @Override
            protected List<Object> doInBackground(Object[] objects) {
                return loadItems(objects);
            }

            @Override
            protected void onPostExecute(List<Object> objects) {
                displayItems(objects);
            }

            protected List<Object> loadItems(Object... objects) {
                // Returning null makes displayItems do nothing, which also leaves the refresh
                // spinner running.
                if (getActivity() == null || !isAdded()) return null;

                try {
                    boolean searching = (boolean) objects[0];
                    String searchQuery = (String) objects[1];

                    List<Object> displayItems = new ArrayList<Object>();
                    List<Recording> recordings;

                    if (searching) {
                        if (searchQuery != null) {
                            recordings = projectDao.searchByName(searchQuery);
                            displayItems.addAll(recordings);
                        }
                    } else {
                        // Shortcuts are rebuilt only on non-search loads and only from the recent
                        // projects.
                        int numberOfProjects = projectDao.count();
                        List<Recording> recentProjects = projectDao.getRecent();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                            updateAppShortcuts(recentProjects);

                        // With more than three projects, for example five with three recent, the
                        // list becomes r1, r2, r3, header, p4, p5. With three or fewer, it is just
                        // all projects, with no header.
                        if (numberOfProjects > 3) {

                            recordings = projectDao.getAllExceptRecent();

                            displayItems.addAll(recentProjects);
                            if (!recordings.isEmpty()) {
                                displayItems.add(displayItems.size(), headerTitle);
                                displayItems.addAll(recordings);
                            }
                        } else {
                            recordings = projectDao.getAll();
                            if (!recordings.isEmpty())
                                displayItems.addAll(recordings);
                        }
                    }

                    // each project shows the image of its first camera
                    for (Object item : displayItems) {
                        if (item instanceof Recording) {
                            Recording recording = (Recording) item;
                            Annotation firstCamera = cameraDao.getFirstByProjet(recording.getId());
                            String url_image_camera = firstCamera != null ? firstCamera.getDisplayName() : null;
                            recording.setComment(url_image_camera);
                        }
                    }

                    return displayItems;
                } catch (Exception e) {
                    AppUtils.logError("erreur Actualiser donnees isAdded:" + isAdded(), e);
                }
                return null;
            }

            // Reads the searching field as it is now, not the value captured for the load.
            protected void displayItems(List<Object> displayItems) {
                if (displayItems == null) return;

                adapter.setItems(displayItems);
                swipeRefreshLayout.setRefreshing(false);

                if (!searching) {
                    // An empty normal list hides the chips and list, shows the empty view, starts
                    // the pulsing button and hides search. A non-empty list or a search result
                    // does the reverse. If the button was visible, its hide animation then runs
                    // refreshRunnable once more.
                    if (displayItems.isEmpty()) {
                        chips.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.INVISIBLE);
                        animateFab(true, refreshRunnable);

                        if (searchMenuItem != null)
                            searchMenuItem.setVisible(false);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        animateFab(false, refreshRunnable);

                        if (searchMenuItem != null)
                            searchMenuItem.setVisible(true);
                    }
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    animateFab(false, refreshRunnable);

                    if (searchMenuItem != null)
                        searchMenuItem.setVisible(true);
                }

                // Posted so the scroll runs after the adapter change has been laid out.
                // Smartphones scroll absolutely; otherwise scrollBy moves by the gap, so a saved
                // 400 with the current offset at 0 scrolls by 400.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollOffset != null) {
                            if (type == DeviceType.SMARTPHONE)
                                scrollView.scrollTo(0, scrollOffset);
                            else
                                recyclerView.scrollBy(0, scrollOffset - recyclerView.computeVerticalScrollOffset());
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searching, searchQuery);
    }

    /**
     * First load, once both the view and the activity exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        AppUtils.logVerbose(getClass().getSimpleName() + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (isAdded())
            refreshData();
    }

    @Override
    public void onDestroyView() {
        AppUtils.logWarning(getClass().getSimpleName() + " onDestroyView");
        // Cancelling stops the pulse listener from starting new legs on a view that is being
        // destroyed.
        if (pulseAnimator != null) pulseAnimator.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppUtils.logWarning(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
        // Drops refreshes still queued on the handler so none runs after destruction.
        handler.removeCallbacks(refreshRunnable);
        searching = false;
        searchQuery = null;

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(newProjectReceiver);
    }

    /**
     * Items mix String headers with Recording projects. setItems keeps the caller's list as-is,
     * and swipe and undo edit that same list in place.
     */
    class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeMoveListener {
        private final ProjectActionListener callback;
        private List<Object> items = new ArrayList<Object>();
        /**
         * These defaults are overwritten in the constructor. Smartphones use the shortcut size by
         * 23 dp; other devices use 150 dp square. getResources in the constructor requires an
         * attached fragment.
         */
        private int thumbnailWidth = 100;
        private int thumbnailHeight = 100;

        /**
         * Shared formatter instances, used only from onBindViewHolder on the main thread.
         */
        public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("E HH:mm", Locale.getDefault());

        public ProjectAdapter(ProjectActionListener callback) {
            this.callback = callback;
            thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.shortcut_size);
            thumbnailHeight = AppUtils.dpToPx(getContext(), 23);
            if (type != DeviceType.SMARTPHONE) {
                thumbnailWidth = thumbnailHeight = AppUtils.dpToPx(getContext(), 150);
            }
        }

        private void setPlaceholderImage(ImageView thumbnail) {
            thumbnail.setImageResource(R.drawable.ic_camera_grey_600_48dp);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // 0: section header, 1: project
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            return item instanceof String ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_project_header, parent, false);
                return new LabelViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_project_real, parent, false);
                return new PhotoViewHolder(view);
            }
        }

        /**
         * The row is removed at once and an undo bar is shown; the database delete happens in
         * onDismissed. Undo sends DISMISS_EVENT_ACTION and reinserts at the old position with no
         * delete. A timeout or swipe-away deletes and refreshes. A second swipe before timeout
         * sends CONSECUTIVE, which deletes without a refresh.
         */
        @Override
        public void onItemSwiped(final int position, RecyclerView.ViewHolder holder) {
            Recording recording = (Recording) items.get(position);
            int id = recording.getId();

            snackbar = Snackbar
                    .make(recyclerView, R.string.msg_projet_suppr, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.action_undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle p = new Bundle();
                    MPVApplication.analytics.logEvent("suppr_projet_annule", p);

                    items.add(position, recording);
                    notifyItemInserted(position);
                }
            });
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Cleared first so pull-to-refresh can tell whether a delete is still pending;
                    // a newer snackbar already in the field is kept.
                    if (snackbar == transientBottomBar) snackbar = null;

                    switch (event) {
                        case DISMISS_EVENT_ACTION:
                            // do nothing
                            break;
                        case DISMISS_EVENT_CONSECUTIVE:
                            callback.onProjectToggled(recording, false);
                            break;
                        default:
                            callback.onProjectToggled(recording, true);
                            break;
                    }
                }
            });
            snackbar.show();
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Returning false refuses every move; drag is also disabled by the movement flags.
         */
        @Override
        public boolean onItemMoved(int oldPosition, int newPosition, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder holder1) {
            return false;
        }

        @Override
        public void onDragFinished() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only binds projects while attached, since getResources needs the fragment attached.
            if (holder instanceof PhotoViewHolder && isAdded()) {
                final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                final Recording recording = (Recording) items.get(position);

                Resources res = getResources();
                final String comment = recording.getComment();
                photoHolder.setName(recording.getName());

                // the first three projects show their last change, the others their creation date
                String subtitle;
                // Applies only when more than three items are shown, to positions 0 to 2, in
                // search results too. An end date at most 600000 ms (10 min) ago shows the "now"
                // text, at most 86400000 ms (24 h) ago shows HH:mm, and older shows weekday and
                // time. For example, an end date 2 hours ago shows its HH:mm. Other rows show the
                // creation date. The calendar's time zone does not change getTimeInMillis, so the
                // comparison uses absolute time.
                if (items.size() > 3 && position < 3) {
                    Calendar calendar = new GregorianCalendar(AppUtils.getParisTimeZone());
                    if ((calendar.getTimeInMillis() - recording.getEndDate().getTime()) <= 600000) {
                        subtitle = res.getString(R.string.fragment_project_duration_title) + " " + res.getString(R.string.fragment_project_duration_now);
                    } else {
                        if ((calendar.getTimeInMillis() - recording.getEndDate().getTime()) <= 86400000)
                            subtitle = res.getString(R.string.fragment_project_duration_title) + " " + timeFormat.format(recording.getEndDate());
                        else
                            subtitle = res.getString(R.string.fragment_project_duration_title) + " " + dateTimeFormat.format(recording.getEndDate());
                    }
                } else
                    subtitle = res.getString(R.string.project_date_creation) + " " + SimpleDateFormat.getDateInstance().format(recording.getStartDate());

                photoHolder.setDetail(subtitle);

                // A null comment means the project has no camera, so the grey placeholder is
                // shown.
                if (comment == null)
                    setPlaceholderImage(photoHolder.thumbnailView);
                else {
                    AppUtils.loadImage(res, comment, photoHolder.thumbnailView, thumbnailWidth, thumbnailHeight, photoHolder.thumbnail);
                }
                // Matches the name onProjectAction passes to the detail fragment, so the
                // shared-element transition can find this view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    photoHolder.thumbnailView.setTransitionName(recording.getId() + "_transition_photo_principale");

                photoHolder.overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position saved is the one at bind time, so a row that moved without
                        // being rebound reports its old position.
                        selectedPosition = position;
                        callback.onProjectAction(photoHolder, v, recording, comment);
                    }
                });

            } else if (holder instanceof LabelViewHolder) {
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                String item = (String) items.get(position);
                labelHolder.label.setText(item);
            }
        }

        /**
         * Stores the given list itself and rebinds every row.
         */
        public void setItems(List<Object> projects) {
            items = projects;
            this.notifyDataSetChanged();
        }

        public List<Object> getItems() {
            return items;
        }
    }
}
