/*
 * Edits the recording settings of one camera (resolution, images per second, bitrate and daily
 * recording hours), saves them, and can copy them to other annotations of the same project.
 * onActivityCreated first runs initCameraSettings, which loads the camera's model record and fills
 * the pickers with its resolutions and ips range. It then runs refreshDisplay, which replaces
 * those defaults with any stored config the model accepts. The picker listeners are attached 500
 * ms later and keep the bitrate in step with resolution and ips through BitrateTable. Apply builds
 * an AnnotationStyle from the pickers and dailyHours, saves it, then either opens
 * CopySettingsDialogFragment or leaves the screen.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.dallevo.android.mpv.view.fragments.config.ConfigCamDefautItemRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraSettingsFragment extends BaseFragment {

    /**
     * Hours of recording per day, where -1 means automatic. updateDailyText then shows the
     * parametre_auto string and hides the reset button, and buildCameraConfig stores the -1 as it
     * is.
     */
    private double dailyHours = -1;
    /**
     * Pulses a ripple on the apply button and reposts itself every 5000 ms, so it repeats until
     * the fragment is no longer added. onDestroyView and applyCopy remove pending posts. It reads
     * handler at run time, and handler is assigned in onViewCreated before the first post.
     */
    Runnable rippleRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                AppUtils.showRipple(applyFab);
                handler.postDelayed(rippleRunnable, 5000);
            }
        }
    };
    private Handler handler;
    private Annotation cameraModel;
    private Resolution cameraRecord;
    /**
     * Maps megapixels to the highest ips allowed at that resolution. Keys are boxed doubles, so a
     * lookup only hits with the exact value the resolution picker holds.
     */
    private Map<Double, Integer> ipsByResolution;
    private TextView dailyRecordText;
    private AppCompatImageView resetRecordButton, infoButton;
    private ConfigCamDefautItemRelativeLayout resolutionPicker, ipsPicker, debitPicker;
    private Button copyButton;
    private FloatingActionButton applyFab;
    private CheckBox copyCheckBox;
    private ArrayList<Annotation> copyTargets;
    private DeviceType deviceType;
    private ImageView photoView;
    /**
     * On a resolution change, the bitrate is derived before updateIpsList resets the ips, so it
     * uses the ips that was selected before the change. For example, with 10 ips selected, picking
     * a new resolution sets the bitrate for that resolution at 10 ips. The ips list is then
     * rebuilt from the new maximum down to 1, with the maximum selected.
     */
    private AdapterView.OnItemSelectedListener resolutionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            AppUtils.logDebug("reso : " + resolutionPicker.getValueDouble());
            AppUtils.logDebug("ResolutionHD : " + Resolution2.fromMegapixels(resolutionPicker.getValueDouble()));
            AppUtils.logDebug("ips : " + ipsPicker.getValueInt());
            int debit = BitrateTable.bitrateFor(
                    Resolution2.fromMegapixels(resolutionPicker.getValueDouble()), ipsPicker.getValueInt()
            );

            AppUtils.logDebug("debit : " + debit);
            debitPicker.setValue(debit);
            updateIpsList(resolutionPicker.getValueDouble());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * An ips change only recomputes the bitrate, for the current resolution and the newly chosen
     * ips. The resolution and the ips list are left as they are.
     */
    private AdapterView.OnItemSelectedListener ipsListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            int debit = BitrateTable.bitrateFor(
                    Resolution2.fromMegapixels(resolutionPicker.getValueDouble()), ipsPicker.getValueInt()
            );
            debitPicker.setValue(debit);
            AppUtils.logDebug("------ IPS  reso : " + resolutionPicker.getValueDouble());
            AppUtils.logDebug("------ IPS  ResolutionHD : " + Resolution2.fromMegapixels(resolutionPicker.getValueDouble()));
            AppUtils.logDebug("------ IPS  ips : " + ipsPicker.getValueInt());
            AppUtils.logDebug("------ IPS  debit : " + debit);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * The camera annotation travels in the arguments under "modelCam", and initCameraSettings
     * reads it back from there.
     */
    public static CameraSettingsFragment newInstance(Annotation cam) {
        Bundle args = new Bundle();
        args.putParcelable("modelCam", cam);
        CameraSettingsFragment fragment = new CameraSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whole hours lose their ".0": 8.0 becomes "8 heures". Auto mode hides the reset button
     * because there is nothing to reset.
     */
    private void updateDailyText() {
        if (dailyHours == -1) {
            dailyRecordText.setText(R.string.parametre_auto);
            resetRecordButton.setVisibility(View.INVISIBLE);
        } else {
            dailyRecordText.setText((dailyHours + " heures").replace(".0", ""));
            resetRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the config for this camera first. The save result only decides whether to leave the
     * screen when the copy box is unchecked. When the box is checked, the ripple stops and the
     * copy dialog opens with copyTargets preselected. Both cancel and confirm then leave the
     * screen, and this camera's save stands either way.
     */
    private void applyCopy() {
        AnnotationStyle annotationStyle = buildCameraConfig();
        boolean success = ProjectHelper.ProjectCalculations.saveCameraConfig(getContext(), cameraModel, annotationStyle);
        if (copyCheckBox.isChecked()) {
            handler.removeCallbacks(rippleRunnable);
            CopySettingsDialogFragment dialog = CopySettingsDialogFragment.newInstance(cameraModel.getChapter(), annotationStyle, copyTargets);
            dialog.setListener(new CopySettingsDialogFragment.OnCopyListener() {
                @Override
                public void onCancel() {
                    getActivity().onBackPressed();
                }

                @Override
                public void onConfirm(ArrayList<Annotation> targets, AnnotationStyle annotationStyle) {
                    copyTargets = targets;

                    if (copyTargets != null) {

                        CameraSuggestionDao cameraModelDao = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext());

                        // Each target is checked against its own model record with
                        // isCameraConfigValid, so a target whose model can't take the resolution
                        // or ips is skipped rather than saved.
                        for (Annotation ann : copyTargets) {
                            Resolution record = cameraModelDao.findById(ann.getDocumentIndex());
                            if (ann != null && ProjectHelper.ProjectCalculations.isCameraConfigValid(record, annotationStyle)) {
                                // The single AnnotationStyle instance is reused: its id is
                                // switched to each target before saving, so each save is keyed to
                                // that target.
                                annotationStyle.setId(ann.getId());
                                ProjectHelper.ProjectCalculations.saveCameraConfig(getContext(), ann, annotationStyle);
                            }
                        }
                    }
                    getActivity().onBackPressed();
                }
            });
            dialog.show(getFragmentManager(), "CopierReglageDialogFragment");
        } else if (success) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Only records the chosen targets in copyTargets for a later applyCopy, and nothing is saved
     * here. Cancelling keeps the previous selection.
     */
    private void openCopyDialog() {
        AnnotationStyle annotationStyle = buildCameraConfig();
        CopySettingsDialogFragment dialog = CopySettingsDialogFragment.newInstance(cameraModel.getChapter(), annotationStyle, copyTargets);
        dialog.setListener(new CopySettingsDialogFragment.OnCopyListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(ArrayList<Annotation> targets, AnnotationStyle annotationStyle) {
                copyTargets = targets;
            }
        });
        dialog.show(getFragmentManager(), "CopierReglageDialogFragment");
    }

    /**
     * The resolution is stored by enum name, which refreshDisplay reads back with
     * Resolution2.valueOf. The codec is always H264, stored as its ordinal.
     */
    private AnnotationStyle buildCameraConfig() {
        // The (int) cast drops any fraction of dailyHours, and -1 passes through unchanged to mean
        // automatic.
        return new AnnotationStyle(cameraModel.getId(), true, ipsPicker.getValueInt(), null, Resolution2.fromMegapixels(resolutionPicker.getValueDouble()).name(), debitPicker.getValueInt(), (int) dailyHours, VideoCodec.H264.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.en_tete_parametres, container, false);
    }

    /**
     * megapixels must be a key of ipsByResolution; otherwise the null lookup fails when it is
     * unboxed to int. The list runs from maxIps down to 1 and selects maxIps, so any earlier ips
     * choice is discarded. For example, maxIps 3 gives the entries "3", "2", "1" with 3 selected.
     */
    public void updateIpsList(double megapixels) {
        int maxIps = ipsByResolution.get(megapixels);

        List<Integer> items = new ArrayList<>(25);
        List<String> keys = new ArrayList<>(25);

        // ordre descendant
        for (int i = maxIps; i > 0; i--) {
            items.add(i);
            keys.add(String.valueOf(i));
        }
        ipsPicker.setListe(keys, items);
        ipsPicker.setValue(maxIps);
    }

    @Override
    public void onViewCreated(View vue, Bundle savedInstanceState) {
        super.onViewCreated(vue, savedInstanceState);

        // The device type comes from the "Type_Device" default preference and falls back to
        // SMARTPHONE. valueOf throws if the stored name is not a DeviceType constant.
        deviceType = DeviceType.valueOf(
                PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext()
                ).getString("Type_Device", DeviceType.SMARTPHONE.name()));

        AppBarLayout appBarLayout = vue.findViewById(R.id.appbar);
        final Toolbar toolbar = vue.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        applyFab = vue.findViewById(R.id.btn_fab_apply);
        applyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCopy();
            }
        });


        resolutionPicker = vue.findViewById(R.id.camera_config_reso);
        resolutionPicker.setTextAide(R.string.camera_resolution, R.string.tooltip_camera_resolution);

        ipsPicker = vue.findViewById(R.id.camera_config_ips);
        ipsPicker.setTextAide(R.string.camera_img_sec, R.string.tooltip_camera_ips);

        debitPicker = vue.findViewById(R.id.camera_config_debit);
        debitPicker.setTextAide(R.string.camera_debit, R.string.tooltip_camera_debit);

        dailyRecordText = vue.findViewById(R.id.camera_config_record);
        dailyRecordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In automatic mode (-1), the picker opens at the project's configured recording
                // time, looked up by the camera's chapter id. Otherwise it opens at the current
                // hours.
                int hour = (int) dailyHours;

                if (hour == -1) {
                    hour = ProjectHelper.DatabaseProvider.getConfigDao(getContext().getApplicationContext()).findById(cameraModel.getChapter()).getRecordingTime();
                }

                HourPickerDialogFragment dialog = HourPickerDialogFragment.newInstance(hour);
                dialog.show(getFragmentManager(), "DailyRecordDialogFragment");
                // The listener is set after show(). The dialog only calls it when its apply button
                // is clicked, which needs the dialog's view to exist.
                dialog.setListener(new HourPickerDialogFragment.OnHourSelectedListener() {
                    @Override
                    public void onHourSelected(int hour) {
                        dailyHours = hour;
                        updateDailyText();
                    }
                });

            }
        });

        resetRecordButton = vue.findViewById(R.id.camera_config_record_reset);
        resetRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to -1 switches back to automatic hours, which also hides this button
                // again.
                dailyHours = -1;
                updateDailyText();
            }
        });

        infoButton = vue.findViewById(R.id.camera_config_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final AlertDialog dialog = builder.create();

                dialog.setTitle(R.string.camera_infobulle_enr);
                dialog.setMessage(getString(R.string.camera_tooltip_enregistrement));
                dialog.setCancelable(true);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.gotit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        copyButton = vue.findViewById(R.id.camera_config_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCopyDialog();
            }
        });

        copyCheckBox = vue.findViewById(R.id.camera_config_appliquer_tout_chapitre);

        // The no-argument Handler binds to the current thread's looper, which here is the UI
        // thread. The first ripple comes 5 s after the view is created.
        handler = new Handler();
        handler.postDelayed(rippleRunnable, 5000);

        // Only off smartphones does scrolling drive the toolbar look and a photo preview exist. On
        // smartphones photoView stays null, so refreshDisplay skips loading the image.
        if (deviceType != DeviceType.SMARTPHONE) {
            NestedScrollView sv = vue.findViewById(R.id.content_parametres_scroll_view);

            sv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                // Records whether the toolbar is in its resting look, so each transition starts
                // once per direction instead of on every scroll event.
                boolean atRest = true;

                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    AppUtils.logDebug("scrolly = " + scrollY + "     oldY = " + oldScrollY + "   toolbar " + toolbar.getScrollY());

                    // The toolbar counts as at the top while scrollY is at most 10. Scrolling from
                    // 0 to 40 starts the forward background transition and raises the bar to 8 dp
                    // once; later scroll events return early until scrollY falls back to 10 or
                    // less, which reverses both changes.
                    if (!(scrollY <= 10 && oldScrollY >= 0)) {
                        if (atRest) {
                            atRest = false;
                            ((TransitionDrawable) toolbar.getBackground()).startTransition(350);
                            // translationZ is only available from Lollipop, so older versions only
                            // get the background transition.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
                            appBarLayout.animate()
                                    .translationZ(AppUtils.dpToPx(getContext(), 8))
                                    .setDuration(350)
                                    .start();

                        } else {
                            return;
                        }

                    } else if (!atRest) {
                        atRest = true;
                        ((TransitionDrawable) toolbar.getBackground()).reverseTransition(350);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
                        appBarLayout.animate()
                                .translationZ(0)
                                .setDuration(350)
                                .start();
                    } else {
                        return;
                    }
                }
            });
            // Only found on non-smartphone layouts.
            photoView = vue.findViewById(R.id.content_parametres_photo_preview);

        }
    }

    /**
     * With a stored config that the camera's model takes, the ips list is rebuilt before the
     * stored ips is set. Otherwise updateIpsList would overwrite it with the maximum. With no
     * stored config, or one the model can't take, only the bitrate is derived, from the largest
     * resolution and its maximum ips, and the pickers keep the defaults from initCameraSettings.
     */
    public void refreshDisplay() {
        AppUtils.logDebug(getClass().getName() + " actualiserAffichage");

        if (photoView != null) {
            AppUtils.loadImage(getResources(), cameraModel.getDisplayName(), photoView, 500, 500, null);
        }

        AnnotationStyle config = ProjectHelper.DatabaseProvider.getCameraConfigDao(getContext().getApplicationContext()).findById(cameraModel.getId());
        AppUtils.logDebug("configCam = " + config);

        if (ProjectHelper.ProjectCalculations.isCameraConfigValid(cameraRecord, config)) {
            Resolution2 res = Resolution2.valueOf(config.getResolution());
            resolutionPicker.setValue(res.megapixels);
            updateIpsList(res.megapixels);
            ipsPicker.setValue(config.getIps());
            debitPicker.setValue(config.getDebit());
            // A stored recording time of -1 restores automatic mode.
            dailyHours = config.getRecordingTime();
        } else if (cameraRecord != null && cameraRecord.getIpsByResolution() != null) {
            final int debit = BitrateTable.bitrateFor(
                    Resolution2.fromMegapixels(cameraRecord.getMaxResolution()),
                    cameraRecord.getIpsByResolution().get(cameraRecord.getMaxResolution())
            );
            debitPicker.setValue(debit);
        }

        // Runs in both branches, so without a stored config dailyHours keeps -1 and the text shows
        // automatic.
        updateDailyText();
    }

    /**
     * Two error dialogs end setup early, and dismissing either one leaves the screen. The first is
     * for a camera with document index -1, the second for a missing model record or a record
     * without an ips map. Otherwise the resolution picker lists the record's resolutions, largest
     * first, with the maximum selected. The ips picker runs from that resolution's maximum down to
     * 1, and the bitrate picker lists every BitrateTable value.
     */
    public void initCameraSettings() {
        cameraModel = getArguments().getParcelable("modelCam");

        if (cameraModel.getDocumentIndex() == -1) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.erreur_info)
                    .setMessage(R.string.parametres_fiche_introuvable)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getActivity().onBackPressed();
                        }
                    })
                    .create().show();
            return;
        }

        cameraRecord = ProjectHelper.DatabaseProvider.getCameraModelDao(getContext().getApplicationContext()).findById(cameraModel.getDocumentIndex());

        if (cameraRecord == null || cameraRecord.getIpsByResolution() == null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.erreur_info)
                    .setMessage(R.string.parametres_fiche_manquante)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getActivity().onBackPressed();
                        }
                    })
                    .create().show();
            return;
        }

        ipsByResolution = cameraRecord.getIpsByResolution();
        if (ipsByResolution == null) {
            applyFab.setEnabled(false);
            return;
        }

        Set<Double> megapixelSet = ipsByResolution.keySet();
        List<Double> megapixels = new ArrayList<>();
        megapixels.addAll(megapixelSet);

        // highest resolution first
        Collections.sort(megapixels, new Comparator<Double>() {
            public int compare(Double e1, Double e2) {
                return compareDescending(e1, e2);
            }

            public int compareDescending(Double e1, Double e2) {
                return Double.compare(e2, e1);
            }
        });

        List<String> keyList = new ArrayList<>();
        for (double key : megapixels) {
            // The label drops a whole value's ".0": 2.0 becomes "2 " followed by the megapixel
            // unit, while 1.3 keeps its decimal.
            keyList.add((key + " " + getString(R.string.camera_option_megapixel)).replace(".0 ", " "));
        }

        resolutionPicker.setListe(keyList, megapixels);
        // The record's maximum resolution must be a key of the map, or the lookup on the next line
        // fails when it is unboxed.
        resolutionPicker.setValue(cameraRecord.getMaxResolution());

        int maxIps = ipsByResolution.get(cameraRecord.getMaxResolution());

        List<Integer> items = new ArrayList<>(25);
        List<String> keys = new ArrayList<>(25);

        // ordre descendant
        for (int i = maxIps; i > 0; i--) {
            items.add(i);
            keys.add(String.valueOf(i));
        }
        ipsPicker.setListe(keys, items);
        ipsPicker.setValue(maxIps);

        List<Integer> debits = BitrateTable.allBitrates();
        List<String> debitLabels = new ArrayList(debits.size());
        final String mbit = getResources().getString(R.string.camera_mbit);
        for (int debit : debits) {
            debitLabels.add(debit + " " + mbit);
        }
        debitPicker.setListe(debitLabels, debits);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initCameraSettings();
        refreshDisplay();

        // The listeners are attached only after this delay. That way the values set in code above
        // are in place before a selection change can recompute the bitrate or rebuild the ips
        // list.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                resolutionPicker.setOnItemClickListener(resolutionListener);
                ipsPicker.setOnItemClickListener(ipsListener);
            }
        }, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ripple chain. handler is non-null here because onViewCreated created it.
        handler.removeCallbacks(rippleRunnable);
    }
}
