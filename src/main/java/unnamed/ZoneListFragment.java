/*
 * Builds a scrollable preview of a project's export and sends it by email. onViewCreated looks up
 * the views, rebuilds the recipient fields and wires the two copy checkboxes. onActivityCreated
 * schedules loadData, which reads zones, cameras, the recorder and the equipment rows on a thread
 * pool and then adds the preview panels on the main thread. On smartphones, scrolling the preview
 * drives a bottom sheet and the send button. The emails field carries the typed addresses across
 * view re-creation. sendProject joins the valid addresses, starts the export and pops the
 * fragment.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.view.fragments.export.ExporterCameraPanel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterEnregistreurPanel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterFooterPanel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterHDDPanel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterHeaderPanel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterListeMateriel;
import eu.dallevo.android.mpv.view.fragments.export.ExporterZonePanel;
import eu.dallevo.android.mpv.view.widgets.MyEmailEditTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import androidx.appcompat.app.AlertDialog;

/**
 * View fields are null until onViewCreated assigns them, so anything touching them must run after
 * that call and, for posted work, check isAdded() first.
 */
public class ZoneListFragment extends BaseFragment
{
    private TextView titre;
    private TextView sousTitre;
    private LinearLayout layoutForm;
    private NestedScrollView apercuProjetScrollView;
    private NestedScrollView bottomSheet;
    /**
     * Assigned only when deviceType is SMARTPHONE and left null otherwise, so every use sits
     * inside a SMARTPHONE branch.
     */
    private BottomSheetBehavior<NestedScrollView> bottomSheetBehavior;
    private FloatingActionButton sendFab;
    private LinearLayout boxMails;
    private CheckBox checkCopieDist, checkCopieDistriveo;

    /**
     * Read from the "ARG_IDPROJET" argument in onViewCreated; both loadData and sendProject query
     * the project by this id.
     */
    private int idProjet;
    /**
     * Null until onCreateOptionsMenu runs; the scroll listener and the posted refreshEmailFields
     * runnable set its title and visibility.
     */
    private MenuItem menuItemApercuProjet;

    /**
     * Null on the first view creation; onDestroyView fills it with the field texts in child order
     * so the next onViewCreated can rebuild the same fields.
     */
    private ArrayList<String> emails;
    /**
     * Parsed from the "Type_Device" preference with SMARTPHONE as the default; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    private DeviceType deviceType;

    /**
     * Each row is {quantity, reference, description}, built in this order: the equipment list from
     * buildEquipmentList, the recorder, a switch row, one row per disk model, then a fixed service
     * row. populateViews turns the description column from HTML to text. With two switches needed,
     * the row is {"2", "POE08", ...}.
     */
    private List<String[]> buildRows(Context ctx, Recording projet)
    {
        List<String[]> rows = new ArrayList<>(20);
        rows.addAll(ProjectHelper.ProjectCalculations.buildEquipmentList(ctx, projet));

        // Enregistreur
        ObjectifBase equip = ProjectHelper.DatabaseProvider.getRecorderDao(ctx.getApplicationContext()).findById(projet.getRecorderId());
        // The recorder row always has quantity "1"; the recorder is looked up by the project's
        // recorder id and used directly.
        rows.add(new String[]{"1", equip.getRef(), equip.getDescription()});

        // Switch POE
        int nbSwitch = ProjectHelper.ProjectCalculations.computePoeSwitches(ctx, projet);
        // No switch row is added when the computed count is zero or negative.
        if (nbSwitch > 0)
            rows.add(new String[]{"" + nbSwitch, "POE08", "Switch 8 cameras, 2 LAN"});

        // Disques durs
        Map<DriveModel, Integer> nbDisques = ProjectHelper.ProjectCalculations.computeDisksNeeded(ctx, projet);
        // Rows follow the map's keySet order. The long literals make the byte count a long: a 4 GB
        // model gives 4 * 1024 * 1024 * 1024 = 4294967296, which would overflow an int.
        for (DriveModel disque : nbDisques.keySet())
            rows.add(new String[]{"" + nbDisques.get(disque), disque.code,
                    "Disque dur de " + AppUtils.formatFileSize(disque.capacityGb * 1024L * 1024L * 1024L)});

        // Service
        rows.add(new String[]{"1", "VIP1", "Service Premium d'une heure"});
        // The initial capacity of 20 is only a sizing hint; the list grows past it as needed.
        return rows;
    }

    /**
     * Null arguments are left out of the bundle, so sendProject, which passes two nulls, logs the
     * event with an empty bundle.
     */
    private void trackEvent(String name, Integer id, String action)
    {
        Bundle params = new Bundle();
        if(id != null)
            params.putInt("buttonID", id);
        if(action != null)
            params.putString("action", action);

        MPVApplication.analytics.logEvent(name, params);
    }

    /**
     * Crée une nouvelle instance du fragment pour le projet indiqué.
     *
     */
    public static ZoneListFragment newInstance( int idProjet)
    {
        // onViewCreated reads the id back under this same key; a fragment created without these
        // arguments has null arguments there.
        Bundle b = new Bundle();
        b.putInt("ARG_IDPROJET",idProjet);
        ZoneListFragment f = new ZoneListFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_recapitulatif_projet,container,false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops any items already in the menu, so only this fragment's items show;
        // the preview item is then kept for later title and visibility changes.
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_recap_projet, menu);
        menuItemApercuProjet = menu.findItem(R.id.action_apercu_projet);

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);

        // Récupération de l'id du projet sélectionné
        Bundle b = getArguments();
        // Bundle.getInt returns 0 when the key is absent.
        idProjet = b.getInt("ARG_IDPROJET");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        deviceType = DeviceType.valueOf(prefs.getString("Type_Device", DeviceType.SMARTPHONE.name()));

        // active les options de menu
        setHasOptionsMenu(true);

        // Toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Making this toolbar the support action bar is what lets onCreateOptionsMenu inflate its
        // items into it.
        activity.setSupportActionBar(toolbar);

        // flèche de retour dans la toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The navigation arrow hands off to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        titre = (TextView) view.findViewById(R.id.titre);
        sousTitre = (TextView) view.findViewById(R.id.sousTitre);

        layoutForm = (LinearLayout) view.findViewById(R.id.layoutFormulaire);

        bottomSheet = (NestedScrollView) view.findViewById(R.id.bottomSheet);
        // Only smartphones get a bottom-sheet behaviour. It starts expanded, and its callback
        // shows the send button only in the expanded state and hides it in every other state.
        if(deviceType == DeviceType.SMARTPHONE) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if(deviceType == DeviceType.SMARTPHONE) {
                        if(newState == BottomSheetBehavior.STATE_EXPANDED)
                            sendFab.show();
                        else
                            sendFab.hide();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) { }
            });
        }

        boxMails = (LinearLayout) view.findViewById(R.id.boxMails);
        checkCopieDist = (CheckBox) view.findViewById(R.id.checkDis);
        checkCopieDistriveo = (CheckBox) view.findViewById(R.id.checkDistriveo);

        // The floating button is the only trigger for sendProject in this code.
        sendFab = (FloatingActionButton) view.findViewById(R.id.fabMail);
        sendFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProject();
            }
        });

        apercuProjetScrollView = (NestedScrollView) view.findViewById(R.id.scrollViewApercu);
        // The preview at the top (scrollY 0) shows the form shrunk to 0.85 and lifted by 6% of its
        // height; leaving the top restores full size. With a measured height of 1000 px the lift
        // is -60 px.
        apercuProjetScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                if(deviceType == DeviceType.SMARTPHONE) {
                    // Leaving the top: restore the form, hide the sheet and retitle the menu item
                    // with R.string.masquer; onOptionsItemSelected triggers this by scrolling to y
                    // = 10.
                    if(scrollY > 0 && oldScrollY == 0)  {
                        layoutForm.animate().scaleX(1.0f).scaleY(1.0f).translationY(0).setDuration(250).start();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        menuItemApercuProjet.setTitle(R.string.masquer);
                    } else  if(scrollY == 0 && oldScrollY > 0)  {
                        int translation = (int) (-layoutForm.getMeasuredHeight() * 0.06);
                        layoutForm.animate().scaleX(0.85f).scaleY(0.85f).translationY(translation).setDuration(250).start();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        menuItemApercuProjet.setTitle(R.string.afficher);
                    } else  {
                        // Between these states only large moves change the sheet: going 100 to 130
                        // gives dy = 30 and hides it, and going 130 to 105 gives dy = -25 and
                        // collapses it. Moves within plus or minus 20 px leave it unchanged.
                        int dy = scrollY - oldScrollY;

                        if(dy > 20)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        else  if(dy < -20)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                } else
                {
                    // Without a bottom sheet, only the form's scaling follows the scroll position.
                    if(scrollY > 0 && oldScrollY == 0)
                        layoutForm.animate().scaleX(1.0f).scaleY(1.0f).translationY(0).setDuration(250).start();
                    else  if(scrollY == 0 && oldScrollY > 0)  {
                        int translation = (int) (-layoutForm.getMeasuredHeight() * 0.06);
                        layoutForm.animate().scaleX(0.85f).scaleY(0.85f).translationY(translation).setDuration(250).start();
                    }
                }
            }
        });

        // emails is null on first creation. After onDestroyView() has run, it holds the field texts, which are
        // rebuilt here in the same order.
        if(emails == null) {
            // First creation starts with one empty field; each field added here gets a freshly
            // generated view id.
            MyEmailEditTextView field = createEmailField();
            boxMails.addView(field,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            field.setId(View.generateViewId());

            AppUtils.logDebug("id = "+field.getId()+"       savedInstanceState = "+savedInstanceState);
            // Ajout de l'email
            String emailProfil = prefs.getString("id_profil_email",null);

            // With a stored profile email, the first field is prefilled and a second empty field
            // is added for another recipient. With no stored email, refreshEmailFields is not
            // called at this point.
            if(emailProfil != null && !emailProfil.isEmpty()) {
                field.setText(emailProfil);

                MyEmailEditTextView field2 = createEmailField();
                field2.setId(View.generateViewId());
                boxMails.addView(field2,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                refreshEmailFields();
            }
        }  else  {
            // One field per saved text, in the saved order; an empty list leaves boxMails without
            // fields.
            for(String e : emails) {
                MyEmailEditTextView field = createEmailField();
                boxMails.addView(field,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                field.setId(View.generateViewId());
                field.setText(e);
            }

            refreshEmailFields();
        }

        // Gestion des boutons
        checkCopieDist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // The distributor address is read when the box is ticked, so profile edits apply
                // without reloading the fragment.
                String distributorEmail = prefs.getString("id_profil_distributeur_email",null);

                // Ticking with a missing or invalid distributor address opens the dialog. Any way
                // of closing it unticks the box through the dismiss listener, and that untick
                // calls this listener again with isChecked false, which does nothing.
                if(isChecked && (distributorEmail == null || distributorEmail.isEmpty() || !AppUtils.isValidEmail(distributorEmail))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.erreur);
                    builder.setMessage(R.string.indiquez_un_email_distributeur_dans_le_profil_);
                    builder.setPositiveButton(R.string.profil, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            // The positive button moves the user to the profile tab, where the
                            // address is edited.
                            navigator.selectTab(R.id.tab_profil);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            buttonView.setChecked(false);
                        }
                    });

                    builder.create().show();

                    // Event
                    trackEvent("Copie_distributeur", buttonView.getId(), "email_non_valide");
                } else if(isChecked) {
                    // Event
                    trackEvent("Copie_distributeur", buttonView.getId(), "email_valide");
                }
            }
        });

        // Gestion des boutons
        checkCopieDistriveo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // -1 is both the default and the "not connected" marker; any other stored value
                // counts as connected.
                int idCCli = prefs.getInt("id_numCCli",-1);

                // The flow matches the distributor box: any dismissal unticks the box, and the
                // positive button goes to the profile tab.
                if(isChecked && idCCli == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.veuillez_vous_connecter_a_l_espace_client_dans_le_profil_);
                    builder.setPositiveButton(R.string.se_connecter, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            navigator.selectTab(R.id.tab_profil);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            buttonView.setChecked(false);
                        }
                    });

                    builder.create().show();

                    // Event
                    trackEvent("Copie_distriveo", buttonView.getId(), "non_connecte");
                } else if(isChecked) {
                    // Event
                    trackEvent("Copie_distriveo", buttonView.getId(), "connecte");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The item toggles the preview by scrolling. From the top it scrolls to y = 10, firing the
        // scroll listener's leaving-top branch; otherwise it scrolls to 0, firing the return
        // branch.
        if(id == R.id.action_apercu_projet)  {
            if(apercuProjetScrollView.getScrollY() == 0)
            {
                trackEvent("Export_apercu", null, "afficher");

                apercuProjetScrollView.scrollTo(0,10);
            } else
            {
                trackEvent("Export_apercu", null, "masquer");
                apercuProjetScrollView.scrollTo(0,0);
            }
        }

        // Returning true for every item marks all of them as handled, including items this method
        // does not check.
        return true;
    }

    /**
     * Each field's callbacks reshape the list. onDone appends a new empty field and focuses it,
     * onButtonClick removes this field, and onNext only refreshes; each ends with
     * refreshEmailFields.
     */
    private MyEmailEditTextView createEmailField() {
        return new MyEmailEditTextView(getContext())
        {
            @Override
            public void onDone() {
                MyEmailEditTextView field = createEmailField();
                boxMails.addView(field,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                field.focusEmail();

                refreshEmailFields();
            }

            @Override
            public void onButtonClick() {
                boxMails.removeView(this);
                refreshEmailFields();
            }

            @Override
            public void onNext() {
                refreshEmailFields();
            }
        };
    }

    /**
     * The work is posted to a Handler on the calling thread's looper, so it runs after the current
     * add or remove has finished. Every child of boxMails is cast to MyEmailEditTextView, as
     * sendProject also does.
     */
    public void refreshEmailFields() {
        // Mise à jour des cases mails
        new Handler().post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!isAdded())
                            return;

                        // The remove buttons show only when there are two or more fields, so the
                        // last field cannot be removed.
                        boolean visible = boxMails.getChildCount() > 1;

                        for(int i = 0; i < boxMails.getChildCount(); i++) {
                            MyEmailEditTextView field = (MyEmailEditTextView) boxMails.getChildAt(i);

                            field.setButtonVisible(visible);
                            // The index is the field's current position and is renumbered after
                            // every add or remove.
                            field.setIndex(i);
                        }

                        // The preview menu item shows only on smartphones.
                        menuItemApercuProjet.setVisible(deviceType == DeviceType.SMARTPHONE);
                    }
                });
    }

    /**
     * The DAOs are fetched on the calling thread and queried in the background task; the method
     * returns at once if the fragment is no longer added.
     */
    public void loadData() {
        if(!isAdded())
            return;

        // Init
        ZoneDao zoneDao = ProjectHelper.DatabaseProvider.getZoneDao(getContext().getApplicationContext());
        CameraDao cameraDao = ProjectHelper.DatabaseProvider.getCameraDao(getContext().getApplicationContext());
        CameraSuggestionDao cameraModelDao = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext().getApplicationContext());
        CamConfigDao cameraConfigDao = ProjectHelper.DatabaseProvider.getCameraConfigDao(getContext().getApplicationContext());
        ProjetDao projectDao = ProjectHelper.DatabaseProvider.getProjectDao(getContext().getApplicationContext());
        RecorderDao recorderDao = ProjectHelper.DatabaseProvider.getRecorderDao(getContext().getApplicationContext());
        // The task runs on the thread-pool executor rather than AsyncTask's serial default. The
        // result array holds, in order: the mixed zone and camera list, the Recording, the
        // recorder, and the equipment rows.
        new AsyncTask<Void, Void, Object[]>()
        {
            protected void populateViews(Object[] objets) {
                if(!isAdded())
                    return;

            	// A null result means loadInBackground found the fragment detached and did no
            	// work.
            	if(objets != null) {
	    			List<Object> listeZoneCams = (List<Object>) objets[0];
                    // Génération des panels
                    LinearLayout.LayoutParams panLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The list keeps each zone directly before its cameras, so each zone panel
                    // heads its own cameras; items of other types are skipped.
                    for(Object o : listeZoneCams) {
                        if(o instanceof LevelItem) {
                            LevelItem z = (LevelItem) o;
                            ExporterZonePanel zonePan = new ExporterZonePanel(getContext());
                            zonePan.setText(z.getLabel());
                            layoutForm.addView(zonePan,panLayout);
                        } else if(o instanceof Camera2) {
                            Camera2 c = (Camera2) o;
                            ExporterCameraPanel camPan = new ExporterCameraPanel(getContext());
                            camPan.setTextNomCamera(c.getText());
                            camPan.setTextNomCameraDallevo(c.getDallevoName());
                            camPan.setTextDesc(c.getConfigDescription());
                            // The scale is truncated to an int before formatting, so 12.7 shows as
                            // 12.
                            camPan.setTextDistance(getString(R.string._m,(int) c.getScale()));
                            camPan.setImageCamera(c.getCameraImage());
                            camPan.setImagePhoto(c.getDisplayName());
                            camPan.setRecoVisible(c.isRecognition());
                            camPan.setPlaqueVisible(c.isPlateReading());
                            camPan.setIdentVisible(c.isIdentification());
                            camPan.setTextIconDesc(c.getAnalysisType());

                            layoutForm.addView(camPan,panLayout);
                        }
                    }

                    // Ajout du pied de page
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                    ExporterFooterPanel footerPan = new ExporterFooterPanel(getContext());
                    footerPan.setNomEts(prefs.getString("id_profil_nomets", ""));
                    footerPan.setNomPrenom(prefs.getString("id_profil_prenom", "") + " " + prefs.getString("id_profil_nom", ""));
                    footerPan.setAdr(prefs.getString("id_profil_adr1", ""));
                    footerPan.setCpVille(prefs.getString("id_profil_cp", "") + " " + prefs.getString("id_profil_ville", ""));
                    footerPan.setTel(prefs.getString("id_profil_tel", ""));
                    footerPan.setEmail(prefs.getString("id_profil_email", ""));
                    footerPan.setLogo(prefs.getString("id_profil_logo", null));
                    layoutForm.addView(footerPan, panLayout);

                    Recording projet = (Recording) objets[1];
                    String titreCRProjet = projet.getName();
                    // Header panels and the top title share this subtitle, built from the project
                    // suffix and the full app name.
                    String sousTitreCRProjet = "Projet n°"+projet.getSuffix()+", réalisé avec '"+getResources().getString(R.string.app_name_full)+"'";

                    ExporterHeaderPanel headerPan = new ExporterHeaderPanel(getContext(), titreCRProjet, sousTitreCRProjet);
                    layoutForm.addView(headerPan, panLayout);

                    ExporterZonePanel zonePan = new ExporterZonePanel(getContext());
                    zonePan.setText("Enregistrement");
                    zonePan.setIcone(R.drawable.ic_enr_blanc);
                    layoutForm.addView(zonePan,panLayout);

                    ObjectifBase enr = (ObjectifBase) objets[2];
                    ExporterEnregistreurPanel enrPan = new ExporterEnregistreurPanel(getContext());
                    enrPan.setNomNVR(enr.getRef());
                    enrPan.setDescNVR(enr.getDescription());
                    enrPan.setImageNVR(enr.getUrl());

                    layoutForm.addView(enrPan,panLayout);

                    ExporterHDDPanel hddPan = new ExporterHDDPanel(getContext());

                    // The disk summary comes from the project, followed by the
                    // R.string.a_ajouter_au_nvr text.
                    hddPan.setTextHDD(projet.getHddSummary() + " " + getResources().getString(R.string.a_ajouter_au_nvr));
                    // Plural only above one: 1 gives "Pour 1 jour de vidéo", 7 gives "Pour 7 jours
                    // de vidéo", and 0 stays singular.
                    hddPan.setTextJour("Pour " + (projet.getDays()) + " jour" + (projet.getDays() > 1 ? "s" : "") + " de vidéo");

                    layoutForm.addView(hddPan,panLayout);

                    // Ajout du pied de page
                    ExporterFooterPanel footerPan2 = new ExporterFooterPanel(getContext());
                    footerPan2.setNomEts(prefs.getString("id_profil_nomets", ""));
                    footerPan2.setNomPrenom(prefs.getString("id_profil_prenom", "") + " " + prefs.getString("id_profil_nom", ""));
                    footerPan2.setAdr(prefs.getString("id_profil_adr1", ""));
                    footerPan2.setCpVille(prefs.getString("id_profil_cp", "") + " " + prefs.getString("id_profil_ville", ""));
                    footerPan2.setTel(prefs.getString("id_profil_tel", ""));
                    footerPan2.setEmail(prefs.getString("id_profil_email", ""));
                    footerPan2.setLogo(prefs.getString("id_profil_logo", null));
                    layoutForm.addView(footerPan2, panLayout);


                    // Header
                    ExporterHeaderPanel headerPan2 = new ExporterHeaderPanel(getContext(), titreCRProjet, sousTitreCRProjet);
                    layoutForm.addView(headerPan2, panLayout);

                    ExporterZonePanel zonePan2 = new ExporterZonePanel(getContext());
                    zonePan2.setText("Liste matériels");
                    zonePan2.setIcone(R.drawable.ic_enr_blanc);
                    layoutForm.addView(zonePan2, panLayout);

                    ExporterListeMateriel listeMat = new ExporterListeMateriel(getContext());

                    List<String[]> rows = (List<String[]>) objets[3];

                    for(String[] parts : rows)
                    {
                        String quantity = parts[0];
                        String ref = parts[1];
                        // Descriptions may carry HTML, so they are reduced to plain text before
                        // becoming a table row.
                        String comment = AppUtils.fromHtml(parts[2]).toString();

                        listeMat.addRow(quantity, ref, comment);
                    }

                    // Only the equipment list gets its own layout params with side and top or
                    // bottom margins; the other panels share panLayout.
                    LinearLayout.LayoutParams panLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = getResources().getDimensionPixelOffset(R.dimen.margin_list_panel_x);
                    int margin2 =  getResources().getDimensionPixelOffset(R.dimen.margin_list_panel_top_bottom);
                    panLayout2.setMargins(margin,margin2,margin,margin2);
                    layoutForm.addView(listeMat, panLayout2);

                    // Ajout du pied de page
                    ExporterFooterPanel footerPan3 = new ExporterFooterPanel(getContext());
                    footerPan3.setNomEts(prefs.getString("id_profil_nomets", ""));
                    footerPan3.setNomPrenom(prefs.getString("id_profil_prenom", "") + " " + prefs.getString("id_profil_nom", ""));
                    footerPan3.setAdr(prefs.getString("id_profil_adr1", ""));
                    footerPan3.setCpVille(prefs.getString("id_profil_cp", "") + " " + prefs.getString("id_profil_ville", ""));
                    footerPan3.setTel(prefs.getString("id_profil_tel", ""));
                    footerPan3.setEmail(prefs.getString("id_profil_email", ""));
                    footerPan3.setLogo(prefs.getString("id_profil_logo", null));
                    layoutForm.addView(footerPan3, panLayout);

                    titre.setText(titreCRProjet);
                    sousTitre.setText(sousTitreCRProjet);

                    // After 150 ms, once the form has a height, it is lifted by 6% of that height,
                    // the same offset the scroll listener uses at the top, and faded to full
                    // opacity.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!isAdded())
                                return;

                            int translation = (int) (-layoutForm.getHeight() * 0.06);
                            layoutForm.setTranslationY(translation);
                            layoutForm.animate().alpha(1.0f).setDuration(150).start();
                        }
                    }, 150);
    			}
    		}


			// This runs on a background thread and flattens the data into a list where each zone
			// is followed by its cameras. Cameras with a model get naming, detection flags and a
			// config description. Cameras without a model (index -1) are kept with an empty name
			// and a null lens.
			protected Object[] loadInBackground(Void... params) {
                if(!isAdded())
                    return null;

                // Récupération de la liste des zones liées au projet sélectionné + ajout des caméras
                Context ctx = getContext();

                // Zones
                List<LevelItem> listeZones = zoneDao.getAllByProjet(idProjet);
                // The count covers all of the project's cameras, so the capacity can exceed the
                // final size when cameras are skipped below.
                int nbCamsTotal = cameraDao.countByProjet(idProjet);
                List<Object> listeZonesCams = new ArrayList<>(listeZones.size()+nbCamsTotal);
                for(int i = 0; i < listeZones.size(); i++) {
                    LevelItem z = listeZones.get(i);
                    listeZonesCams.add(z);

                    // Caméras associées à la zone en cour
                    List<Annotation> listeCams = cameraDao.getAllByZone(z.getId());

                    for(int j = 0; j < listeCams.size(); j++) {
                        Camera2 c = new Camera2(listeCams.get(j));

                        // Récup du modèle de caméra
                        if(c.getDocumentIndex() != -1)
                        {
                            Resolution camModel = cameraModelDao.findById(c.getDocumentIndex());
                            c.setDallevoName(camModel.getName());
                            c.setCameraImage(camModel.getUrl());
                            if (camModel.getLens() != null && !camModel.getLens().isEmpty())
                                c.setLens(camModel.getLens());

                            // Sans résolution, la caméra n'est pas ajoutée à l'aperçu
                            if (camModel.getIpsByResolution() == null)
                                continue;

                            // Pixels per metre come from the model width, the camera's scale and
                            // start value, and the pixel width of the model's top resolution. The
                            // recognition, identification and plate-reading flags each test that
                            // value against their mission level.
                            Resolution2 resolution = Resolution2.fromMegapixels(camModel.getMaxResolution());
                            double analysisRatio = ProjectHelper.ProjectCalculations.computePixelsPerMetre(camModel.getWidth(), c.getScale(), c.getStartValue(), resolution.width);

                            c.setRecognition(MissionType.isAtLeast(MissionType.RECONNAISSANCE, analysisRatio));
                            c.setIdentification(MissionType.isAtLeast(MissionType.IDENTIFICATION, analysisRatio));
                            c.setPlateReading(MissionType.isAtLeast(MissionType.LECTURE_PLAQUE, analysisRatio));

                            // Get analysis type
                            c.setAnalysisType(getString(ProjectHelper.ProjectCalculations.analysisLabel(analysisRatio)));

                            // Config de la caméra
                            AnnotationStyle config = cameraConfigDao.findById(c.getId());
                            // Trailing ".0" is stripped from the megapixel value, so 4.0 reads "4
                            // MP, 25" plus the fps unit, then the bitrate (debit) plus its unit.
                            // Without a config, the description is the empty string.
                            c.setConfigDescription(config != null ? ("" + Resolution2.valueOf(config.getResolution()).megapixels).replace(".0", "") + " MP, " + config.getIps() + getResources().getString(R.string.ips) + ", " + config.getDebit() + getResources().getString(R.string.m) : "");
                        } else
                        {
                            AppUtils.logMessage("Adapter", "actualiserDonnees cameraDallevo  -1");
                            c.setDallevoName("");
                            c.setLens(null);
                        }

                        // The style is set for every camera, including those without a model, and
                        // is null when no config exists.
                        c.setStyle(cameraConfigDao.findById(c.getId()));
                        listeZonesCams.add(c);
                    }
                }

                // The project loads after the zones; its recorder is fetched once inside buildRows
                // and again for the result array.
                Recording projet = projectDao.getById(idProjet);
                List<String[]> rows = buildRows(ctx, projet);

                return new Object[] {listeZonesCams, projet, recorderDao.findById(projet.getRecorderId()), rows};
            }

            @Override
            protected Object[] doInBackground(Void... params) {
                // The background step only delegates, so loadInBackground holds all of the reads.
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object[] objets) {
                // onPostExecute runs on the main thread, which is why populateViews can add views.
                populateViews(objets);
            }

    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data loads 100 ms later. loadData returns without work if isAdded() is false by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the default state is saved; email texts are kept instead in the emails field, which
        // lasts only as long as this fragment instance.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView(){
        // A new snapshot replaces any earlier one, taking only email-field children in their
        // display order.
        emails = new ArrayList<>();

        for(int i = 0; i < boxMails.getChildCount(); i++) {
            View child = boxMails.getChildAt(i);
            if(child instanceof  MyEmailEditTextView) {
                MyEmailEditTextView field = (MyEmailEditTextView) child;
                String email = field.getText();
                emails.add(email);
            }
        }

        super.onDestroyView();
    }

    private void sendProject()
    {
        trackEvent("Envoyer_projet", null, null);

        Context ctx = getContext().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String dest = "";

        for(int i = 0; i < boxMails.getChildCount(); i++) {
            MyEmailEditTextView field = (MyEmailEditTextView) boxMails.getChildAt(i);
            String email = field.getText();

            if(AppUtils.isValidEmail(email)) {
                if(!dest.isEmpty())
                    dest += ";";

                dest += email;
            }
        }

        // This copy option adds no address; it is passed to exportProject as a flag.
        boolean copieDistriveo = checkCopieDistriveo.isChecked();

        if(checkCopieDist.isChecked())
        {
            if(!dest.isEmpty())
                dest += ";";

            dest += prefs.getString("id_profil_distributeur_email", "");
        }

        // Without any address nothing is sent, even when the copy flag above is ticked; an error
        // dialog is shown instead.
        if(dest.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setTitle(R.string.erreur_envoi).setMessage(R.string.erreur_format_adresse_email);
            builder.create().show();
            return;
        }

        // The loading popup is centred over this fragment's view.
        final LoadingPopup loadingPopup = new LoadingPopup(getContext());
        loadingPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        Recording project = ProjectHelper.DatabaseProvider.getProjectDao(getContext().getApplicationContext()).getById(idProjet);
        // The result is not awaited: the host is notified right away, and the popup is closed only
        // by the timer below. A failure shows its dialog later, on this builder made while the
        // fragment is still attached.
        final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getContext());
        // onSuccess ignores its value; only onError reacts, using the builder created above.
        ProjectHelper.exportProject(getContext(), project, dest, copieDistriveo, null, new Callback<String>() {
            @Override
            public void onSuccess(String bestOffer) {
            }

            @Override
            public void onError(String msg) {
                errorBuilder.setTitle(R.string.erreur_envoi).setMessage(R.string.response_ko).setPositiveButton(R.string.ok, null);
                errorBuilder.create().show();
            }
        });

        // The fragment is popped right after the export starts, without waiting for the callback.
        navigator.popFragment();

        // Ferme le popup après 4 secondes
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The popup closes 4000 ms later if it is still showing, whatever the export's
                // state.
                if(loadingPopup != null && loadingPopup.isShowing())
                    loadingPopup.dismiss();
            }
        }, 4000);
    }
}
