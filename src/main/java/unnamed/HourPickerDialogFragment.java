/*
 * Asks for a number of daily recording hours on a circular picker with a maximum of 24. The
 * initial value comes from the arguments and defaults to 1. Apply passes the picker value to the
 * listener as an int and dismisses; cancel only dismisses. The window has a fixed size of 340 ×
 * 450 dp.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.dallevo.android.mpv.view.widgets.CircledPicker;

public class HourPickerDialogFragment extends BaseDialogFragment {

    private TextView titleText;
    private CircledPicker hourPicker;
    private OnHourSelectedListener listener;

    /**
     * The cast drops any fraction of the picker value. Without a listener, the dialog just closes.
     */
    private void confirmSelection() {
        if (listener != null)
            listener.onHourSelected((int) hourPicker.getValue());
        dismiss();
    }

    public static HourPickerDialogFragment newInstance(int hours) {
        Bundle args = new Bundle();
        // The hour count is stored under the key "projet", and restoreHours reads that same key
        // back.
        args.putInt("projet", hours);
        HourPickerDialogFragment fragment = new HourPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_picker_hour, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own title.
        setStyle(STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Light);
    }

    @Override
    public void onViewCreated(View vue, Bundle savedInstanceState) {
        super.onViewCreated(vue, savedInstanceState);

        titleText = vue.findViewById(R.id.dialogue_jours_enr_title);

        titleText.setText(R.string.camera_infobulle_enr);

        hourPicker = vue.findViewById(R.id.dialog_picker_hour);
        hourPicker.setMaxValue(24);
        hourPicker.setUnits(getString(R.string.heures));

        Button cancelButton = vue.findViewById(R.id.dialog_picker_hour_cancel),
                applyButton = vue.findViewById(R.id.dialog_picker_hour_apply);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });

        onPickerRefresh();
        // The initial hours are applied after the picker's maximum and units are configured.
        restoreHours();
    }

    public void setListener(OnHourSelectedListener listener) {
        this.listener = listener;
    }

    public void onPickerRefresh() {
    }

    public void restoreHours() {
        // Falls back to 1 when the arguments lack the key.
        hourPicker.setValue(getArguments().getInt("projet", 1));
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

            // Unlike the copy dialog, this size does not depend on the device type.
            int dialogWidth = AppUtils.dpToPx(getContext(), 340);
            int dialogHeight = AppUtils.dpToPx(getContext(), 450);

            dialog.getWindow().setLayout(
                    dialogWidth,
                    dialogHeight
            );
        }
    }

    public interface OnHourSelectedListener {
        void onHourSelected(int hours);
    }
}
