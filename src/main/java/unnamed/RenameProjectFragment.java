/*
 * Edits the name of a Recording and the labels of its levels and photos on one screen.
 * onViewCreated reads the project id, wires listeners, then calls loadProject before populateList,
 * which lists each level row followed by that level's photo rows. Edits in the name field or in
 * any row clear saved. saveAndClose writes the name and every row through
 * ProjectHelper.ProjectManager before going back. Text typed into rows is copied to itemNames in
 * onDestroyView and put back the next time populateList runs.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import eu.dallevo.android.mpv.view.fragments.project.RenameProjectItemView;

import java.util.ArrayList;
import java.util.regex.Pattern;
import androidx.appcompat.app.AlertDialog;

/**
 * Screen for renaming a project, its levels and their photos. Nothing is written until
 * saveAndClose. While saved is false, handleBackPress() asks before leaving.
 */
public class RenameProjectFragment extends BaseFragment {

    public static String TAG = "RenameProjectFragment";

    // ////////////////////////////////////////
    // Variables
    // ////////////////////////////////////////

    /**
     * identifiant projet
     */
    private int projectId;

    /**
     * projet courant
     */
    private Recording project;

    /**
     * layout container
     */
    private LinearLayout listContainer;

    /**
     * field name edittext
     */
    private TextInputEditText nameField;

    /**
     * fab button add
     */
    private FloatingActionButton addButton;

    /**
     * aucune modification non enregistree
     */
    private boolean saved = true;

    /**
     * array list strings
     */
    private ArrayList<String> itemNames;

    /**
     * handler
     */
    private Handler handler;


    // ////////////////////////////////////////
    // Constructeurs
    // ////////////////////////////////////////

    /**
     * constructeur statique
     *
     * @param projectId id projet
     * @return fragment
     */
    public static RenameProjectFragment newInstance(int projectId) {
        Bundle args = new Bundle();
        // The key "id_projet" must match the key read back in onViewCreated(View, Bundle).
        args.putInt("id_projet", projectId);
        RenameProjectFragment fragment = new RenameProjectFragment();
        fragment.setArguments(args);
        return fragment;
    }


    // ////////////////////////////////////////
    // Surcharges FRAGMENT
    // ////////////////////////////////////////

    /**
     * @param layoutInflater        layoutInflateur
     * @param viewGroup             viewgroup
     * @param savedInstanceState    bundle
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                  ViewGroup viewGroup,
                  Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment manager adds it to viewGroup
        // itself.
        return layoutInflater.inflate(R.layout.my_fragment_add_project,
                viewGroup,
                false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the menu already holds before delegating, so items added by the activity
        // or other fragments do not show on this screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * @param savedInstanceState    bundle
     * @param view              view
     */
    @Override
    public void onViewCreated(View view,
                  Bundle savedInstanceState) {
        super.onViewCreated(view,
                savedInstanceState);

        // This needs arguments set by newInstance; Bundle.getInt gives 0 when the key is missing.
        projectId = getArguments().getInt("id_projet");

        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Sends the toolbar's navigation click into the activity's back handling, the same call
        // used after saving and after the dialog's no choice.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        getArguments();

        nameField = (TextInputEditText) view.findViewById(R.id.input_name);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Compiled once per listener from the default_project_name string. matches() needs the
            // whole text to be that string followed by one or more digits.
            Pattern pattern = Pattern.compile("^" + getResources().getString(
                    R.string.default_project_name) + "[0-9]+");

            @Override
            public void onFocusChange(View v,
                                      boolean hasFocus) {
                String text = nameField.getText().toString();
                // On focus, an unchanged default-style name is fully selected so typing replaces
                // it; any other text gets the cursor at its end.
                if (hasFocus) {
                    if (pattern.matcher(text)
                            .matches()) {
                        nameField.selectAll();
                    } else {
                        nameField.setSelection(nameField.getText()
                                .length());
                    }
                } else {
                    // On focus loss, any difference from the stored name marks the screen unsaved;
                    // focus alone never sets saved back to true.
                    if (!project.getName()
                            .equals(text)) {
                        saved = false;
                    }
                }
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // This also fires for the setText in populateList, where the text equals
                // project.getName(), so saved stays true. Typing the text back to the stored name
                // does not restore saved.
                if (!project.getName()
                        .equals(editable.toString())) {
                    saved = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence,
                                          int i,
                                          int i2,
                                          int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int i,
                                      int i2,
                                      int i3) {
            }
        });
        listContainer = (LinearLayout) view.findViewById(R.id.list_container);
        addButton = (FloatingActionButton) view.findViewById(R.id.add_button);

        // The add button and the fab both save and close.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // The fab starts at scale 0 and stays hidden until the app bar listener below scales it
        // in.
        fab.setScaleX(0);
        fab.setScaleY(0);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });
        // Created in onViewCreated on the main thread, so runnables posted to it run there;
        // onDestroyView removes rippleRunnable from it.
        handler = new Handler();

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // These fields belong to this one listener. scrollRange is cached after the first
            // non-zero read, and fabShown stops the same animation from restarting on every offset
            // callback.
            private int scrollRange;
            private boolean fabShown;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout,
                                        int verticalOffset) {

                try {
                    if (scrollRange == 0) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }

                    // This is the integer percentage of the app bar scrolled away. With a range of
                    // 200, offset -130 gives 65 and shows the fab, and -128 gives 64 and hides it.
                    // While scrollRange is still 0 the division throws ArithmeticException, which
                    // is caught below.
                    int percentage = (Math.abs(verticalOffset)) * 100 / scrollRange;

                    // The two checks share the 65 threshold, one per direction, so each animation
                    // starts once per crossing.
                    if (percentage >= 65 && !fabShown) {
                        fabShown = true;
                        fab.animate()
                                .scaleY(1)
                                .scaleX(1)
                                .setDuration(150)
                                .start();
                    }

                    if (percentage < 65 && fabShown) {
                        fabShown = false;
                        fab.animate()
                                .scaleY(0)
                                .scaleX(0)
                                .setDuration(150)
                                .start();
                    }
                } catch (Exception e) {
                    // plage de defilement nulle : ignore
                }
            }
        });
        // Order matters: populateList reads project, and its setText triggers the name listeners,
        // which read it too.
        loadProject();
        populateList();
    }

    @Override
    public boolean handleBackPress() {
        // With nothing unsaved, handleBackPress() defers to the base class. Otherwise it shows the confirm
        // dialog and returns true.
        if (saved) {
            return super.handleBackPress();
        }


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.are_you_sure);
        alertBuilder.setMessage(R.string.save_changes);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                saveAndClose();
            }
        });
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // The flag is set before onBackPressed so a later call to handleBackPress() takes the super path
                // instead of showing this dialog again.
                saved = true;
                getActivity().onBackPressed();
            }
        });
        alertBuilder.create()
                .show();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only action_save is handled here; every other item goes to the base class.
        if (menuItem.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(menuItem);
        }
        saveAndClose();
        return true;
    }

    /**
     * close project
     */
    private void saveAndClose() {
        // The project name is written even when it has not changed.
        ProjectHelper.ProjectManager.updateProjectName(getContext(),
                project,
                nameField.getText()
                        .toString());

        // Every row is written, changed or not. Children that are not RenameProjectItemView are
        // skipped, and a row whose model is neither LevelItem nor Annotation is left alone.
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            if (listContainer.getChildAt(i) instanceof RenameProjectItemView) {
                RenameProjectItemView item = (RenameProjectItemView) listContainer.getChildAt(i);

                if (item.getModel() instanceof LevelItem) {
                    LevelItem zone = (LevelItem) item.getModel();
                    ProjectHelper.ProjectManager.updateZoneName(getContext(), zone, item.getText());
                } else if (item.getModel() instanceof Annotation) {
                    Annotation camera = (Annotation) item.getModel();
                    ProjectHelper.ProjectManager.updateCameraName(getContext(), camera, item.getText());
                }
            }
        }

        // Cleared before onBackPressed for the same reason as in the "no" choice of handleBackPress().
        saved = true;
        getActivity().onBackPressed();
    }

    /**
     * ajouter element a la liste
     */
    public void populateList() {


        // Rows are appended without clearing listContainer, so this is meant to run once per
        // created view.
        nameField.setText(project.getName());

        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Levels are numbered from 1 in the order getAllByProjet returns them, with a zero padded
        // below 10. 3 gives the level string then 03, and 12 gives 12.
        int levelCounter = 1;
        for (LevelItem zone : ProjectHelper.DatabaseProvider.getZoneDao(getContext())
                .getAllByProjet(projectId)) {
            String levelName = getString(R.string.level) + " " + (levelCounter < 10 ? "0" : "")
                    + levelCounter;
            // Level rows are built with true and photo rows with false. Each row reports edits
            // through its listener, and only dirty true clears saved.
            RenameProjectItemView item = new RenameProjectItemView(getContext(),
                    true,
                    levelName,
                    zone,
                    zone.getLabel());

            item.setChangeTextDetectListener(new RenameProjectItemView.ChangeTextDetectListener() {
                @Override
                public void onDirtyChanged(boolean dirty) {
                    if (dirty) {
                        saved = false;
                    }
                }
            });
            listContainer.addView(item, layoutParams);
            // Photo rows are added right after their level, so the container reads level, its
            // photos, next level. itemNames depends on that order.
            for (Annotation camera : ProjectHelper.DatabaseProvider.getCameraDao(getContext())
                    .getAllByZone(zone.getId())) {
                item = new RenameProjectItemView(getContext(),
                        false,
                        getString(R.string.photo),
                        camera,
                        camera.getText());

                item.setChangeTextDetectListener(new RenameProjectItemView.ChangeTextDetectListener() {
                    @Override
                    public void onDirtyChanged(boolean dirty) {
                        if (dirty) {
                            saved = false;
                        }
                    }
                });
                // Photo rows also get an image from the annotation's display name.
                item.setImage(camera.getDisplayName());
                listContainer.addView(item, layoutParams);
            }
            levelCounter++;
        }

        // itemNames comes from onDestroyView(). Entry i is reapplied to child i, which lines up only while
        // rows are rebuilt in the same level and photo order. When there are now fewer children,
        // getChildAt returns null and the instanceof check skips it.
        if (itemNames != null) {
            for (int i = 0; i < itemNames.size(); i++) {
                View view = listContainer.getChildAt(i);
                if (view instanceof RenameProjectItemView) {
                    ((RenameProjectItemView) view).setText(itemNames.get(i));
                }
            }
        }
    }

    /**
     * charger projet
     */
    public void loadProject() {
        // Reads the project by projectId. It must run before populateList and before any text
        // change reaches the name listeners, which call project.getName().
        project = ProjectHelper.DatabaseProvider.getProjectDao(getContext())
                .getById(projectId);
    }

    /**
     * sauvegarder les noms saisis
     */
    @Override
    public void onDestroyView() {
        // A new list replaces any earlier snapshot, with one name per RenameProjectItemView in
        // child order.
        itemNames = new ArrayList<String>();
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View view = listContainer.getChildAt(i);
            if (view instanceof RenameProjectItemView) {
                RenameProjectItemView item = (RenameProjectItemView) view;
                itemNames.add(item.getText());
            }
        }
        super.onDestroyView();
        // rippleRunnable reposts itself, so removing it here ends the repeat.
        handler.removeCallbacks(rippleRunnable);
    }

    /**
     * evenement creation d'interaction utilisateur
     */
    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown only if the name field actually took focus; onPause hides it
        // again.
        if (nameField.requestFocus()) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameField,
                    0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Shows a ripple on addButton every 5000 ms for as long as isAdded() returns true. It stops
     * rescheduling itself as soon as isAdded() is false.
     */
    Runnable rippleRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                AppUtils.showRipple(addButton);
                handler.postDelayed(rippleRunnable, 5000);
            }
        }
    };
}
