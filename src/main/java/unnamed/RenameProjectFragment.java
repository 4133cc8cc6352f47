package unnamed;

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

/**
 * Screen for renaming a project, its levels and their photos. Nothing is written until
 * saveAndClose. While nameUnchanged is false, a() asks before leaving.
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
    private Project project;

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
    private boolean nameUnchanged = true;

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
        // The key "id_projet" must match the key read back in a(View, Bundle).
        args.putInt("id_projet", projectId);
        RenameProjectFragment fragment = new RenameProjectFragment();
        fragment.g(args);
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
    public View a(LayoutInflater layoutInflater,
                  ViewGroup viewGroup,
                  Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.my_fragment_add_project,
                viewGroup,
                false);
    }


    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu before the base class runs.
        menu.clear();
        super.a(menu, inflater);
    }

    /**
     * @param savedInstanceState    bundle
     * @param view              view
     */
    @Override
    public void a(View view,
                  Bundle savedInstanceState) {
        super.a(view,
                savedInstanceState);

        // projectId must be set before loadProject and populateList, which both query by it.
        projectId = k().getInt("id_projet");

        d(true);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) o()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                o().onBackPressed();
            }
        });

        k();

        nameField = (TextInputEditText) view.findViewById(R.id.input_name);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Built once per listener from the default project name followed by one or more
            // digits.
            Pattern pattern = Pattern.compile("^" + p().getString(
                    R.string.default_project_name) + "[0-9]+");

            @Override
            public void onFocusChange(View v,
                                      boolean hasFocus) {
                String text = nameField.getText().toString();
                // On focus, a generated name (default name plus digits) is fully selected so
                // typing replaces it. Any other name gets the cursor at its end.
                if (hasFocus) {
                    if (pattern.matcher(text)
                            .matches()) {
                        nameField.selectAll();
                    } else {
                        nameField.setSelection(nameField.getText()
                                .length());
                    }
                } else {
                    // The flag is only ever set back to true by saveAndClose or the "no" choice.
                    // Typing the original name back in leaves it false.
                    if (!project.getName()
                            .equals(text)) {
                        nameUnchanged = false;
                    }
                }
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText in populateList. That call writes
                // project.getName() itself, so it leaves the flag as it is.
                if (!project.getName()
                        .equals(editable.toString())) {
                    nameUnchanged = false;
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

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // The fab starts at zero scale and only appears once the app bar is at least 65%
        // collapsed.
        fab.setScaleX(0);
        fab.setScaleY(0);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });
        handler = new Handler();

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private int scrollRange;
            private boolean fabShown;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout,
                                        int verticalOffset) {

                try {
                    // The range is cached on the first callback. If it is still 0, the division
                    // below throws ArithmeticException, the catch swallows it, and the range is
                    // read again on the next call.
                    if (scrollRange == 0) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }

                    // Example: verticalOffset -130 with a range of 200 gives 130 * 100 / 200 = 65,
                    // which shows the fab.
                    int percentage = (Math.abs(verticalOffset)) * 100 / scrollRange;

                    // fabShown keeps the scale animation from restarting on every offset callback
                    // within the same side of 65%.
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
        // project must be loaded before populateList and before any listener above fires, since
        // they all call project.getName().
        loadProject();
        populateList();
    }

    @Override
    public boolean a() {
        // With nothing unsaved, a() defers to the base class. Otherwise it shows the confirm
        // dialog and returns true.
        if (nameUnchanged) {
            return super.a();
        }


        p.a alertBuilder = new p.a(m());
        alertBuilder.a(R.string.are_you_sure);
        alertBuilder.b(R.string.save_changes);
        alertBuilder.a(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                saveAndClose();
            }
        });
        alertBuilder.b(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // The flag is set before onBackPressed so a later call to a() takes the super path
                // instead of showing this dialog again.
                nameUnchanged = true;
                o().onBackPressed();
            }
        });
        alertBuilder.b()
                .show();
        return true;
    }

    @Override
    public boolean a(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.action_save) {
            return super.a(menuItem);
        }
        saveAndClose();
        return true;
    }

    /**
     * close project
     */
    private void saveAndClose() {
        // The project name is saved first. Then each row is saved according to its model type.
        // Rows whose model is neither LevelItem nor Annotation are skipped.
        ProjectHelper.ProjectManager.updateProjectName(m(),
                project,
                nameField.getText()
                        .toString());

        for (int i = 0; i < listContainer.getChildCount(); i++) {
            if (listContainer.getChildAt(i) instanceof RenameProjectItemView) {
                RenameProjectItemView item = (RenameProjectItemView) listContainer.getChildAt(i);

                if (item.getModel() instanceof LevelItem) {
                    LevelItem pageModel = (LevelItem) item.getModel();
                    ProjectHelper.ProjectManager.updateZoneName(m(), pageModel, item.getText());
                } else if (item.getModel() instanceof Annotation) {
                    Annotation flagModel = (Annotation) item.getModel();
                    ProjectHelper.ProjectManager.updateCameraName(m(), flagModel, item.getText());
                }
            }
        }

        // Cleared before onBackPressed for the same reason as in the "no" choice of a().
        nameUnchanged = true;
        o().onBackPressed();
    }

    /**
     * ajouter element a la liste
     */
    public void populateList() {


        // Resets the field to the stored name each time the list is built.
        nameField.setText(project.getName());

        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Levels are numbered from 1 and zero-padded below 10: 1 gives "01", 9 gives "09", 10
        // gives "10".
        int pageCounter = 1;
        for (LevelItem pageModel : ProjectHelper.ServiceLocator.getZoneDao(m())
                .getByProjectId(projectId)) {
            String pageName = a(R.string.level) + " " + (pageCounter < 10 ? "0" : "")
                    + pageCounter;
            RenameProjectItemView item = new RenameProjectItemView(m(),
                    true,
                    pageName,
                    pageModel,
                    pageModel.getLabel());

            item.setChangeTextDetectListener(new RenameProjectItemView.ChangeTextDetectListener() {
                @Override
                public void onDirtyChanged(boolean dirty) {
                    if (dirty) {
                        nameUnchanged = false;
                    }
                }
            });
            listContainer.addView(item, layoutParams);
            // Each level row is followed by its own photo rows, so the children run level, its
            // photos, the next level, and so on.
            for (Annotation flagModel : ProjectHelper.ServiceLocator.getCameraDao(m())
                    .getByZone(pageModel.getFlag())) {
                item = new RenameProjectItemView(m(),
                        false,
                        a(R.string.photo),
                        flagModel,
                        flagModel.getText());

                item.setChangeTextDetectListener(new RenameProjectItemView.ChangeTextDetectListener() {
                    @Override
                    public void onDirtyChanged(boolean dirty) {
                        if (dirty) {
                            nameUnchanged = false;
                        }
                    }
                });
                item.setImage(flagModel.getDisplayName());
                listContainer.addView(item, layoutParams);
            }
            pageCounter++;
        }

        // itemNames comes from h(). Entry i is reapplied to child i, which lines up only while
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
        project = ProjectHelper.ServiceLocator.getProjectDao(m())
                .getById(projectId);
    }

    /**
     * sauvegarder les noms saisis
     */
    @Override
    public void h() {
        // Captures the typed text of every row in child order so populateList can restore it when
        // the view is rebuilt.
        itemNames = new ArrayList<String>();
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View view = listContainer.getChildAt(i);
            if (view instanceof RenameProjectItemView) {
                RenameProjectItemView item = (RenameProjectItemView) view;
                itemNames.add(item.getText());
            }
        }
        super.h();
        // refreshRunnable reposts itself, so removing it here ends the repeat.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * evenement creation d'interaction utilisateur
     */
    @Override
    public void x() {
        super.x();
        // The keyboard is only requested when the field actually took focus.
        if (nameField.requestFocus()) {
            ((InputMethodManager) o().getSystemService("input_method")).showSoftInput(nameField,
                    0);
        }
    }

    @Override
    public void y() {
        super.y();
        AppUtils.hideKeyboard(o());
    }

    /**
     * Shows a ripple on addButton every 5000 ms for as long as t() returns true. It stops
     * rescheduling itself as soon as t() is false.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (t()) {
                AppUtils.showRipple(addButton);
                handler.postDelayed(refreshRunnable, 5000);
            }
        }
    };
}
