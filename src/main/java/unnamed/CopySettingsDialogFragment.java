/*
 * Lists a project's annotations as checkboxes so that a camera config can be copied to them. The
 * annotation the config belongs to is left out, and annotations whose model can't take the config
 * are shown disabled. The arguments carry the project id, the config and an earlier selection, and
 * the earlier selection re-checks matching enabled boxes. When the copy button closes the dialog,
 * onConfirm receives the checked enabled annotations with the config. Any other dismissal calls
 * onCancel.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class CopySettingsDialogFragment extends BaseDialogFragment {

    private int projectId;
    private AnnotationStyle cameraConfig;
    private ArrayList<Annotation> copyList;
    private List<CheckBox> checkBoxes;
    private OnCopyListener listener;
    /**
     * Only the copy button sets this. onDismiss reads it, so closing with back, an outside tap or
     * the cancel button all count as cancel.
     */
    private boolean confirmed = false;
    private TextView summaryText;
    private DeviceType deviceType;

    public static CopySettingsDialogFragment newInstance(int projectId, AnnotationStyle cameraConfig, ArrayList<Annotation> copieList) {
        Bundle args = new Bundle();
        args.putInt("projet", projectId);
        args.putParcelable("config", cameraConfig);
        args.putParcelableArrayList("copie", copieList);
        CopySettingsDialogFragment fragment = new CopySettingsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialogue_copie_parametres, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceType = DeviceType.valueOf(
                PreferenceManager.getDefaultSharedPreferences(getContext()
                ).getString("Type_Device", DeviceType.SMARTPHONE.name()));

        // Off smartphones the dialog has no title and
        // a light theme, and onStart sizes it to 420 x 550 dp; on smartphones it fills the screen.
        int style = STYLE_NORMAL;
        int theme = R.style.ThemeOverlay_AppCompat_Dialog_Alert;

        if (deviceType != DeviceType.SMARTPHONE) {
            style = STYLE_NO_TITLE;
            theme = R.style.ThemeOverlay_AppCompat_Light;
        }

        setStyle(style, theme);
    }

    @Override
    public void onViewCreated(View vue, Bundle savedInstanceState) {
        super.onViewCreated(vue, savedInstanceState);

        projectId = getArguments().getInt("projet");
        cameraConfig = getArguments().getParcelable("config");
        copyList = getArguments().getParcelableArrayList("copie");

        ProjectHelper.DatabaseProvider.getCameraConfigDao(getContext().getApplicationContext());
        CameraDao dao = ProjectHelper.DatabaseProvider.getCameraDao(getContext().getApplicationContext());
        CameraSuggestionDao cameraModelDao = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext().getApplicationContext());

        LinearLayout chapterList = vue.findViewById(R.id.fc_dialog_copie_parametres_details);

        // Every annotation of the project, in the order the DAO returns them. Each becomes one
        // checkbox, except the config's own camera.
        List<Annotation> liste = dao.getAllByProjet(projectId);
        checkBoxes = new ArrayList<>(liste.size());

        TextView dialogTitle = vue.findViewById(R.id.fc_dialog_copie_title);
        summaryText = vue.findViewById(R.id.fc_dialog_copie_parametres_summary);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < liste.size(); i++) {
            Annotation a = liste.get(i);

            // The config's id is the id of the camera it was built for, so that camera is not
            // offered as its own target. With a null config nothing is excluded.
            if (cameraConfig != null && a.getId() == cameraConfig.getId()) continue;

            Resolution res = cameraModelDao.findById(a.getDocumentIndex());

            CheckBox checkBox = new CheckBox(getContext());
            // The number comes from the position in the full list, including any skipped entry,
            // padded to two digits. For example, index 0 gives "01" and index 11 gives "12".
            String num = "";
            if (i + 1 < 10) num += "0";
            num += i + 1;
            checkBox.setText(getResources().getString(R.string.repere) + " " + num + " - \"" + a.getText() + "\"");
            checkBox.setTag(a);

            // A disabled box never becomes a target, even if it is somehow checked, because
            // onDismiss only collects enabled boxes.
            if (!ProjectHelper.ProjectCalculations.isCameraConfigValid(res, cameraConfig)) {
                checkBox.setEnabled(false);
            }

            // The earlier selection is matched by annotation id, and only enabled boxes are
            // re-checked.
            if (copyList != null) {
                for (Annotation tmpA : copyList) {
                    if (checkBox.isEnabled())
                        if (tmpA.getId() == a.getId()) {
                            checkBox.setChecked(true);
                            break;
                        }
                }
            }

            checkBoxes.add(checkBox);
            chapterList.addView(checkBox, layoutParams);
        }

        FloatingActionButton copyButton = vue.findViewById(R.id.copie_fab_apply);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                dismiss();
            }
        });

        AppCompatImageButton cancelButton = vue.findViewById(R.id.copie_fab_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (deviceType != DeviceType.SMARTPHONE) {
            RelativeLayout.LayoutParams btnPar = (RelativeLayout.LayoutParams) dialogTitle.getLayoutParams();
            btnPar.height = AppUtils.dpToPx(getContext(), 56);
            dialogTitle.setPadding(0, 0, 0, 0);
            dialogTitle.setLayoutParams(btnPar);

            btnPar = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
            btnPar.setMargins(0, 0, 0, 0);
            cancelButton.setLayoutParams(btnPar);

        }

        onCopyRefresh();
        updateSummary();
    }

    public void setListener(OnCopyListener listener) {
        this.listener = listener;
    }

    public void onCopyRefresh() {
    }

    public void updateSummary() {
        if (cameraConfig != null) {
            Resolution2 video = Resolution2.valueOf(cameraConfig.getResolution());
            // For example, a 2.0 MP config with 25 ips, a bitrate of 4 and 8 hours reads "2 MP, 25
            // …, 4 …, 8h/24h", with the unit strings filled in. A recording time of -1 omits the
            // hours part.
            String textCameraReglage = (video.megapixels + " MP, ").replace(".0", "") + cameraConfig.getIps() + " " + getResources().getString(R.string.secondes) + ", " + cameraConfig.getDebit() + " " + getResources().getString(R.string.camera_mbit) + (cameraConfig.getRecordingTime() == -1 ? "" : ", " + cameraConfig.getRecordingTime() + "h/24h");
            summaryText.setText(textCameraReglage);

        } else {
            summaryText.setText(R.string.dialogue_aucun_reglage_a_copier);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {

            int dialogWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            int dialogHeight = LinearLayout.LayoutParams.MATCH_PARENT;

            // Off smartphones the window is a fixed 420 × 550 dp; on smartphones it fills the
            // screen.
            if (deviceType != DeviceType.SMARTPHONE) {
                dialogWidth = AppUtils.dpToPx(getContext(), 420);
                dialogHeight = AppUtils.dpToPx(getContext(), 550);
            }

            dialog.getWindow().setLayout(
                    dialogWidth,
                    dialogHeight
            );
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (confirmed) {
            if (listener != null) {
                // The targets come from checked enabled boxes in list order. Each box's tag is the
                // Annotation it was built for.
                ArrayList<Annotation> targets = new ArrayList<>(checkBoxes.size());
                for (CheckBox cb : checkBoxes) {
                    if (cb.isEnabled())
                        if (cb.isChecked()) {
                            Annotation a = (Annotation) cb.getTag();
                            if (a != null) {
                                targets.add(a);
                            }
                        }
                }

                listener.onConfirm(targets, cameraConfig);
            }
        } else {
            if (listener != null) listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    public interface OnCopyListener {
        void onCancel();

        void onConfirm(ArrayList<Annotation> targets, AnnotationStyle annotationStyle);
    }
}
