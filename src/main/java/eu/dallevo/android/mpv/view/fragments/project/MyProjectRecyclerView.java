/*
 * Shows a project as one flat, reorderable list in which each zone (LevelItem) is followed by its
 * cameras (Annotation), held by the inner ItemAdapter. setProject must be called first with a real
 * project id, because it creates the DAOs, layout manager, adapter and ItemTouchHelper that
 * loadItems, addCamera, addZone and the adapter callbacks rely on. loadItems reads zones and
 * cameras on a pool thread, fills each camera's comment, label and style, and hands the list to
 * the adapter. A drag moves rows in memory only, and saveOrder writes zone and camera order back
 * in the background when the drag ends. A swipe removes a row at once and shows an undo snackbar;
 * only when that snackbar is dismissed without undo does the row's camera or zone get deleted,
 * through this view's listener methods.
 */
package eu.dallevo.android.mpv.view.fragments.project;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import eu.dallevo.android.mpv.R;
import unnamed.Annotation;
import unnamed.AnnotationStyle;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.CamConfigDao;
import unnamed.CameraDao;
import unnamed.CameraSuggestionDao;
import unnamed.ItemClearListener;
import unnamed.ItemTouchHelperCallback;
import unnamed.LevelItem;
import unnamed.MediaSelectionListener;
import unnamed.ObjectiveSuggestionDao;
import unnamed.Preset;
import unnamed.ProfileViewHolder;
import unnamed.ProjectDetailFragment;
import unnamed.ProjectHelper;
import unnamed.Resolution;
import unnamed.Resolution2;
import unnamed.SwipeMoveListener;
import unnamed.ZoneDao;

public class MyProjectRecyclerView extends RecyclerView implements MediaSelectionListener, ItemClearListener {

    private final int maxItems = 500000;
    private CameraDao cameraDao;
    private CameraSuggestionDao cameraTypeStore;
    private ObjectiveSuggestionDao lensStore;
    private ZoneDao zoneRepository;
    private CamConfigDao cameraConfigDao;
    /**
     * Set by setProject; with -1 no DAOs, adapter or touch helper are created.
     */
    private int projectId;
    private ItemAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Picks the subtitle in onBindViewHolder: true shows the camera's style summary, false shows
     * its comment.
     */
    private boolean showDetails = false;
    private ProjectDetailFragment host;
    /**
     * Undo snackbar from the latest swipe; it is cleared in onDismissed only while it is still the
     * current one.
     */
    private Snackbar snackbar;

    public MyProjectRecyclerView(Context context) {
        super(context);
    }

    public MyProjectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProjectRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Persists the list order on an AsyncTask thread. It works on a copy of the list passed to
     * execute, so later edits to the adapter's list do not change what is written. If the first
     * row is a camera with no zone above it, a new zone is created for it and inserted at the top
     * of the adapter in onPostExecute.
     */
    private void saveOrder(List<Object> items) {
        AppUtils.logDebug(" ======> sauvegarder_ordre");
        final Context appContext = getContext();
        new AsyncTask<List<Object>, Void, LevelItem>() {

            // First camera met during the walk; its display name becomes the host's header image,
            // set once per task.
            private Annotation primaryCamera;

            @Override
            protected LevelItem doInBackground(List<Object>... params) {
                return restructure(params);
            }

            @Override
            protected void onPostExecute(LevelItem result) {
                onZoneCreated(result);
            }

            // Walks the rows with three counters: zone order rises by one per zone; cameras are
            // moved to the id of the last zone seen; camera order restarts at 0 after each zone.
            // Example [ZoneA, Cam1, Cam2, ZoneB, Cam3]: ZoneA gets order 0, Cam1 goes to (A, 0),
            // Cam2 to (A, 1), ZoneB gets order 1, Cam3 goes to (B, 0). Any exception is logged and
            // the method returns null, so no zone is inserted.
            private LevelItem restructure(List<Object>[] params) {
                final List<Object> model = params[0];
                LevelItem createdZone = null;
                // on restructure les données
                //FIXME: faire mettre à jour tous en bdd seulement si il y a une différence de position

                try {
                    if (model != null) {
                        int ordreZone = 0;
                        int ordreCam = 0;
                        int idZone = 0;
                        AppUtils.logDebug("Début restructuration ");

                        for (int i = 0; i < model.size(); i++) {
                            // The first row is handled apart because a camera there has no zone
                            // above it, so a zone with order 0 is created to hold it and following
                            // cameras.
                            if (i == 0) {
                                if (model.get(i) instanceof Annotation) {
                                    createdZone = ProjectHelper.ProjectManager.createZone(appContext, projectId, ordreZone++);
                                    idZone = createdZone.getId();
                                    // Assigne l'id de cette zone par défaut pour les caméras suivantes
                                    AppUtils.logDebug(" => Ligne " + i + "  " + model.get(i).getClass() + " ");
                                    AppUtils.logDebug("création de la zone '" + createdZone.getLabel() + "'");
                                    final Annotation camera = (Annotation) model.get(i);
                                    if (primaryCamera == null) {
                                        primaryCamera = camera;
                                        // This code runs off the main thread, so the header change
                                        // is posted to the UI thread; host must already be set by
                                        // setProject.
                                        MyProjectRecyclerView.this.host.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyProjectRecyclerView.this.host.setHeaderImage(primaryCamera.getDisplayName());
                                            }
                                        });
                                    }
                                    ProjectHelper.ProjectManager.moveCamera(appContext, camera, idZone, ordreCam);
                                    AppUtils.logDebug("modifier la zone de la cam '" + camera.getText() + "'  par " + idZone + "  ordre " + ordreCam);
                                    ordreCam++;
                                } else if (model.get(i) instanceof LevelItem) {
                                    LevelItem levelItem = (LevelItem) model.get(i);
                                    idZone = levelItem.getId();
                                    AppUtils.logDebug(" => Ligne " + i + "  " + model.get(i).getClass() + " '" + levelItem.getLabel() + "'");
                                    ProjectHelper.ProjectManager.updateZoneOrder(appContext, levelItem, ordreZone);
                                    AppUtils.logDebug("modifier ordre de la zone '" + levelItem.getLabel() + "'  par " + ordreZone);
                                    ordreZone++;
                                }
                            } else if (i > 0) {
                                if (model.get(i) instanceof Annotation) {
                                    final Annotation camera = (Annotation) model.get(i);
                                    if (primaryCamera == null) {
                                        primaryCamera = camera;
                                        MyProjectRecyclerView.this.host.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyProjectRecyclerView.this.host.setHeaderImage(primaryCamera.getDisplayName());
                                            }
                                        });
                                    }
                                    // rempli la zone actuelle
                                    AppUtils.logDebug(" => Ligne " + i + "  " + model.get(i).getClass() + " '" + camera.getText() + "'");
                                    ProjectHelper.ProjectManager.moveCamera(appContext, camera, idZone, ordreCam);
                                    AppUtils.logDebug("modifier la zone de la cam '" + camera.getText() + "'  par " + idZone + "  ordre " + ordreCam);
                                    ordreCam++;
                                } else if (model.get(i) instanceof LevelItem) {
                                    LevelItem levelItem = (LevelItem) model.get(i);
                                    idZone = levelItem.getId();
                                    AppUtils.logDebug(" => Ligne " + i + "  " + model.get(i).getClass() + " '" + levelItem.getLabel() + "'      (Nouvelle ZONE)");
                                    ProjectHelper.ProjectManager.updateZoneOrder(appContext, levelItem, ordreZone);
                                    AppUtils.logDebug("modifier ordre de la zone '" + levelItem.getLabel() + "'  par " + ordreZone);
                                    ordreZone++;
                                    // Each new zone starts its cameras again at order 0.
                                    ordreCam = 0;
                                }
                            }
                            AppUtils.logDebug("fin boucle :  index_zone : " + idZone + "   ordreZone = " + ordreZone + "   ordreCam = " + ordreCam);
                        }
                        // Non-null only when the first row was a camera and a zone was created for
                        // it.
                        return createdZone;
                    } else
                        AppUtils.logDebug("store == null");
                } catch (Exception e) {
                    AppUtils.logError("ca a planté ", e);
                }
                return null;
            }

            // Runs on the UI thread through onPostExecute, and waits 250 ms before inserting the
            // created zone at index 0 of the adapter's list.
            protected void onZoneCreated(final LevelItem createdZone) {
                if (createdZone != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // intègre la zone créée en tête de liste
                            adapter.getItems().add(0, createdZone);
                            adapter.notifyItemInserted(0);
                        }
                    }, 250);

                }
            }
        }.execute(new ArrayList<Object>(items));
        AppUtils.logDebug(" |-> run thread ");
    }

    /**
     * Dismissing fires the snackbar's onDismissed with a non-action event, so the swiped item is
     * deleted rather than restored.
     */
    public void dismissSnackbar() {
        if (this.hasSnackbar())
            this.snackbar.dismiss();
    }

    /**
     * With projectId -1 only the id and host are stored, and the adapter and touch helper stay
     * null. Nested scrolling is turned off whatever the id.
     */
    public void setProject(int projectId, ProjectDetailFragment host) {
        this.projectId = projectId;
        this.host = host;
        this.setNestedScrollingEnabled(false);
        if (projectId != -1) {
            this.cameraDao = ProjectHelper.DatabaseProvider.getCameraDao(getContext());
            this.cameraTypeStore = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext());
            this.lensStore = ProjectHelper.DatabaseProvider.getObjectifDao(getContext());
            this.zoneRepository = ProjectHelper.DatabaseProvider.getZoneDao(getContext());
            this.cameraConfigDao = ProjectHelper.DatabaseProvider.getCameraConfigDao(getContext());
            // initialise le gestionnaire de la liste
            this.setLayoutManager(new LinearLayoutManager(getContext()));
            // initialise l'adapter
            this.adapter = new ItemAdapter(this, this);
            this.setAdapter(adapter);
            // initialise le touchHelper
            ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(this);
        }
    }

    /**
     * Appends at the end and notifies that last index; needs the adapter created by setProject.
     */
    public void addCamera(Annotation camera) {
        adapter.getItems().add(camera);
        adapter.notifyItemInserted(adapter.getItems().size() - 1);
    }

    @Override
    public void onMediaSelected(Annotation clickedCamera, final int position, final boolean wasPoped) {
        ProjectHelper.ProjectManager.deleteCamera(this.getContext(), clickedCamera, new Callback<Void>() {

            @Override
            public void onSuccess(Void result) {
                if (wasPoped)
                    AppUtils.sendLocalBroadcast(MyProjectRecyclerView.this.getContext(), null, "ACTION_ACTUALISER_PROJET");
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    @Override
    public void onMediaToggled(Annotation clickedCamera, boolean isLongClick) {
        // émet un broadcast avec la caméra cliquée
        Bundle data = new Bundle();
        data.putParcelable("model_cam", clickedCamera);
        data.putBoolean("editDistance", isLongClick);
        AppUtils.sendLocalBroadcast(this.getContext(), data, "ACTION_SELECT_CAMERA_IN_MYPROJECT");
    }

    public void addZone(LevelItem item) {
        this.adapter.getItems().add(item);
        this.adapter.notifyItemInserted(adapter.getItems().size() - 1);
    }

    @Override
    public void onPageSelected(LevelItem item, final int position, final boolean wasPoped) {
        final LevelItem createdZone = ProjectHelper.ProjectManager.deleteZone(getContext(), item, new Callback<Void>() {

            @Override
            public void onSuccess(Void data) {
                // Rien du tout
            }

            @Override
            public void onError(String error) {
            }
        });
        if (createdZone != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // intègre la zone créée en tête de liste
                    adapter.getItems().add(0, createdZone);
                    adapter.notifyItemInserted(0);
                    saveOrder(adapter.getItems());
                }
            }, 200);

        }
    }

    /**
     * Rebinds every row so each subtitle switches between the detail summary and the comment.
     */
    public void setShowDetails(boolean isChecked) {
        showDetails = isChecked;
        this.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemCleared(ViewHolder item) {
        touchHelper.startDrag(item);
    }

    /**
     * Uses THREAD_POOL_EXECUTOR instead of the serial executor that execute() uses, so the load
     * does not queue behind a saveOrder task. The result replaces the adapter's whole list on the
     * UI thread.
     */
    public void loadItems() {
        new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                return loadRows(params);
            }

            @Override
            protected void onPostExecute(List<Object> orderedLevelItems) {
                adapter.setItems(orderedLevelItems);
            }

            // Builds rows as each zone followed by its cameras, with zones in the order
            // getAllByProjet returns them. Capacity is sized from the project's camera count plus
            // the zone count, so only cameras returned by getAllByZone for a listed zone appear.
            private List<Object> loadRows(Void[] params) {
                List<LevelItem> zones = zoneRepository.getAllByProjet(projectId);
                List<Annotation> cameras;
                int cameraCount = cameraDao.countByProjet(projectId);

                List<Object> orderedLevelItems = new ArrayList<>(cameraCount + zones.size());

                for (int i = 0; i < zones.size(); i++) {
                    // la zone
                    LevelItem zone = zones.get(i);
                    orderedLevelItems.add(zone);
                    // get the associated cameras
                    cameras = cameraDao.getAllByZone(zone.getId());
                    for (Annotation camera : cameras) {
                        // maintenant on actualise la description et l'image de la camera si besoin
                        String cameraDescription = "";
                        String savedDrawable = null;
                        // -1 means no model is linked: the comment is cleared and the label set to
                        // null, since savedDrawable is still null there.
                        if (camera.getDocumentIndex() != -1) {
                            Resolution resolution = cameraTypeStore.findById(camera.getDocumentIndex());
                            cameraDescription = resolution.getName();
                            // The lens is appended only for models where isModularLens() is true and
                            // when the lens is found, e.g. "ModelName + LensLabel".
                            if (resolution.isModularLens() && camera.getColorIndex() != null) {
                                Preset optic = lensStore.findById(camera.getColorIndex());
                                if (optic != null)
                                    cameraDescription = cameraDescription + " + " + optic.getRef();
                            }
                            camera.setComment(cameraDescription);
                            // The label is replaced by the model's URL only when that URL is
                            // non-empty; otherwise the camera keeps its stored label.
                            savedDrawable = resolution.getUrl();
                            if (savedDrawable != null && !savedDrawable.isEmpty())
                                camera.setLabel(savedDrawable);
                        } else {
                            AppUtils.logMessage("Adapter", "actualiserDonnees cameraNorthwind  -1");
                            camera.setComment("");
                            camera.setLabel(savedDrawable);
                        }
                        // May be null; onBindViewHolder then shows the "config_non_definie" text
                        // in details mode.
                        AnnotationStyle style = cameraConfigDao.findById(camera.getId());
                        camera.setStyle(style);
                        orderedLevelItems.add(camera);
                    }
                }
                return orderedLevelItems;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public boolean hasSnackbar() {
        return snackbar != null;
    }

    /**
     * Owns the flat row list and uses the single ProfileViewHolder layout for both kinds of row.
     * The holder's visible flag, set to true for cameras and false for zones during binding, is
     * what onItemSwiped uses to pick the delete path.
     */
    public class ItemAdapter extends RecyclerView.Adapter implements SwipeMoveListener {

        /**
         * Replaced wholesale by setItems and returned as-is by getItems, so the outer class edits
         * this list directly and sends its own notify calls.
         */
        private List<Object> items;
        private final MediaSelectionListener listener;
        private final ItemClearListener dragStarter;

        public ItemAdapter(MediaSelectionListener listener, ItemClearListener dragStartListener) {
            items = new ArrayList<Object>();
            this.listener = listener;
            this.dragStarter = dragStartListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_layout, viewGroup, false);
            return new ProfileViewHolder(view);
        }

        @Override
        public void onItemSwiped(final int position, final RecyclerView.ViewHolder holder) {
            if (holder instanceof ProfileViewHolder) {
                final ProfileViewHolder profile = (ProfileViewHolder) holder;
                // Captured before removal so the undo action and the dismiss callback still hold
                // the object.
                final Object removed = items.get(position);
                snackbar = Snackbar.make(MyProjectRecyclerView.this, R.string.message_suppression_camera, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.abandon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        items.add(position, removed);
                        adapter.notifyItemInserted(position);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // A newer swipe may already have stored its own snackbar, so the field is
                        // cleared only when it still points at this one.
                        if (snackbar == transientBottomBar) snackbar = null;
                        if (event != DISMISS_EVENT_ACTION) {
                            if (event == DISMISS_EVENT_CONSECUTIVE) {
                                // The casts assume the visible flag set during binding matches the
                                // object's type.
                                if (profile.visible)
                                    listener.onMediaSelected((Annotation) removed, position, false);
                                else
                                    listener.onPageSelected((LevelItem) removed, position, false);
                            } else {
                                if (profile.visible)
                                    listener.onMediaSelected((Annotation) removed, position, true);
                                else
                                    listener.onPageSelected((LevelItem) removed, position, true);
                            }
                        }
                    }
                });
                snackbar.show();
                // Animation de la suppression
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ProfileViewHolder) {
                final ProfileViewHolder profileHolder = (ProfileViewHolder) viewHolder;
                profileHolder.reset();
                if (items.get(position) instanceof LevelItem) {
                    final LevelItem zone = (LevelItem) items.get(position);
                    // Affiche le nom de la zone
                    profileHolder.showMessage(zone.getLabel());
                    profileHolder.count = zone.getId();
                    profileHolder.visible = false;
                } else if (items.get(position) instanceof Annotation) {
                    final Annotation camera = (Annotation) items.get(position);
                    // Affiche le nom et le type
                    profileHolder.visible = true;
                    profileHolder.count = camera.getId();
                    // The secondary avatar comes from the display name, and it is hidden in
                    // details mode.
                    AppUtils.loadImage(getResources(), camera.getDisplayName(), profileHolder.secondAvatar, getResources().getDimensionPixelSize(R.dimen.avatarChildSize), null, null);
                    String pictureName = camera.getLabel();
                    // A null or empty label falls back to the "vide" drawable instead of loading
                    // an image.
                    if (pictureName == null || pictureName.isEmpty())
                        profileHolder.avatar.setImageResource(R.drawable.vide);
                    else
                        AppUtils.loadImage(getResources(), pictureName, profileHolder.avatar, getResources().getDimensionPixelSize(R.dimen.avatarSize), null, null);
                    profileHolder.showTitle(camera.getText());
                    if (showDetails) {
                        profileHolder.secondAvatar.setVisibility(View.GONE);
                        AnnotationStyle style = camera.getStyle();
                        String detail;
                        if (style == null)
                            detail = getContext().getString(R.string.config_non_definie);
                        else {
                            // Builds the details line; for example, 2.0 megapixels, ips 25, debit
                            // 4 and recording time 12 give "2 MP, 25 <iso unit>, 4 <distance
                            // unit>, 12h/24h". A recording time of -1 drops the last part.
                            Resolution2 image = Resolution2.valueOf(style.getResolution());
                            pictureName = image.megapixels + " MP, ";
                            detail = pictureName.replace(".0", "");
                            detail += style.getIps() + " " + getResources().getString(R.string.unite_iso) + ", ";
                            detail += style.getDebit() + " " + getResources().getString(R.string.unite_distance);
                            detail += style.getRecordingTime() == -1 ? "" : ", " + style.getRecordingTime() + "h/24h";
                        }
                        profileHolder.subtitle.setText(detail);
                    } else {
                        profileHolder.secondAvatar.setVisibility(View.VISIBLE);
                        profileHolder.subtitle.setText(camera.getComment());
                    }
                    profileHolder.container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onMediaToggled(camera, false);
                        }
                    });
                }
                // On ACTION_DOWN the drag starts immediately; returning false leaves the touch
                // event unconsumed.
                profileHolder.icon.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragStarter.onItemCleared(viewHolder);
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Adopts the given list itself, not a copy, and redraws every row.
         */
        public void setItems(List<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMoved(int fromPosition, int toPosition, RecyclerView.ViewHolder viewHolderFrom, RecyclerView.ViewHolder viewHolderTo) {
            AppUtils.logDebug("onItemMove from " + fromPosition + " to " + toPosition);
            Object item = items.get(fromPosition);
            items.remove(fromPosition);
            items.add(toPosition, item);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onDragFinished() {
            AppUtils.logDebug("onMoveFinished");
            saveOrder(items);
        }

        public List<Object> getItems() {
            return items;
        }

    }
}
