/*
 * Dialog that edits the number of days of a recording with a circular picker. The recording comes
 * in through the arguments as a Parcelable; onViewCreated reads it and fills the picker, and
 * confirm writes the picked value through ProjectHelper, broadcasts a refresh action and closes.
 * Cancel only closes, leaving the recording unchanged.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.widgets.CircledPicker;

public class ProjectEditDialog extends BaseDialogFragment {

    private Recording project;
    private CircledPicker picker;

    public ProjectEditDialog() {
        // Required empty public constructor
    }

    public static ProjectEditDialog newInstance(Recording project) {
        Bundle args = new Bundle();
        // Passed as a Parcelable, so the dialog edits its own copy read back from the arguments.
        args.putParcelable("projet", project);
        ProjectEditDialog fragment = new ProjectEditDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateProject() {

        // The (int) cast drops any fractional part of the picker value.
        ProjectHelper.ProjectUpdater.updateProjectDays(getContext(), project, (int) picker.getValue());


        // Sent after the write so that receivers of this action reload the updated days.
        AppUtils.sendLocalBroadcast(getContext(), null, "ACTION_ACTUALISER_PROJET");

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_project, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        picker = (CircledPicker)view.findViewById(R.id.picker);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button btnUpdate = (Button) view.findViewById(R.id.btn_confirm);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProject();
            }
        });

        // readArguments must come before loadValue, which reads project's days.
        readArguments();
        loadValue();
    }

    public void readArguments(){
        project = getArguments().getParcelable("projet");
    }

    public void loadValue(){
        picker.setValue(project.getDays());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Fixed at 340 by 450 dp, converted to pixels for the current density; applied on each
            // resume.
            int width = AppUtils.dpToPx(getContext(), 340);
            int height = AppUtils.dpToPx(getContext(), 450);
            Window window = dialog.getWindow();
            window.setLayout(width, height);
        }
    }
}
