/*
 * Startup screen: it initialises the database, asks for storage access on API 23 and up, runs a
 * chain of server synchronisations, then opens the main screen. After starting the cameras sync,
 * runStartupChecks chains the objectifs, recorders and filters syncs through their success
 * callbacks and stores the time of the update in "date_derniere_maj". An error at any step still
 * goes to launchNextScreen. launchNextScreen picks a phone or tablet main activity from the stored
 * device type and waits while the tutorial dialog is open; that dialog's dismissal resumes the
 * launch through readyToLaunch. Without a network and without any earlier update, a blocking
 * dialog finishes the activity instead.
 */
package eu.dallevo.android.mpv.view.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;

import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.DeviceType;
import unnamed.TutorialDialogFragment;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Storage request code, distinct from the camera screen's 1001.
     */
    private static final int REQUEST_ID_STORAGE_PERMISSIONS = 1000;
    /**
     * Cleared in onDestroy; the sync callbacks and the delayed launch check it before acting.
     */
    private boolean active;
    /**
     * Set by launchNextScreen so a tutorial opened before the checks end can restart the launch
     * when it is dismissed.
     */
    private boolean readyToLaunch = false;
    private Button tutorialButton;
    private TextView statusText;

    /**
     * Records "MPV2_tutorial_general" as true as soon as the tutorial is shown, not when it is
     * closed.
     */
    private void showTutorial() {
        TutorialDialogFragment dialog = TutorialDialogFragment.newInstance(0);
        dialog.setDismissListener(new TutorialDialogFragment.DismissListener() {
            @Override
            public void onDismissed(TutorialDialogFragment dialog) {
                // When the checks have already finished, the launch deferred while the dialog was
                // open runs now.
                if (readyToLaunch) {
                    launchNextScreen();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "TutorialDialogFragment");
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean("MPV2_tutorial_general", true).commit();

    }

    private void runStartupChecks() {
        // verifier si une mise à jour est necessaire
        if (unnamed.ProjectHelper.isNetworkAvailable(this)) {
            if (active) {
                // deligation des actions
                // 1> verifier new cameras
                unnamed.ProjectHelper.syncCameras(this, null, statusText, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // do nothing
                    }

                    @Override
                    public void onError(String error) {
                        // do nothing here
                    }
                });
                // 2> verifier si new projets a synchroniser
                unnamed.ProjectHelper.syncObjectifs(this, null, statusText, new unnamed.Callback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // When the activity is gone, the chain stops here without launching.
                        if (active) {

                            // 3 > new appareils a synchroniser
                            unnamed.ProjectHelper.syncRecorders(SplashScreenActivity.this, null, statusText, new unnamed.Callback<Void>() {
                                @Override
                                public void onSuccess(Void param) {
                                    if (active) {
                                        // 4 > new zones a synchoniser
                                        unnamed.ProjectHelper.syncFilters(SplashScreenActivity.this, null, statusText, new unnamed.Callback<Void>() {

                                            @Override
                                            public void onSuccess(Void param) {
                                                if (active) {
                                                    // 5 >> date_derniere_maj
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                    // -1 means no full sync has ever finished, so
                                                    // updateProjectDates runs only after the first one.
                                                    long date = prefs.getLong("date_derniere_maj", -1);
                                                    if (date == -1) {
                                                        unnamed.ProjectHelper.updateProjectDates(SplashScreenActivity.this, statusText);
                                                    }
                                                    // Saved before launchNextScreen, which reads this
                                                    // key: once it is no longer -1 the main screen opens
                                                    // instead of the first-run dialog.
                                                    prefs.edit().putLong("date_derniere_maj", System.currentTimeMillis()).commit();
                                                    launchNextScreen();
                                                }


                                            }

                                            @Override
                                            public void onError(String error) {
                                                // A failed step still launches; on a first run with
                                                // no stored date, launchNextScreen then shows the
                                                // first-run dialog.
                                                launchNextScreen();
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onError(String error) {
                                    launchNextScreen();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        launchNextScreen();
                    }

                });
            }
        } else {
            if (active) {
                // pas de réseaux
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long date = prefs.getLong("date_derniere_maj", -1);
                if (date == -1) {

                    showFirstRunDialog();
                } else {
                    launchNextScreen();
                }
            }
        }
    }


    /**
     * The dialog cannot be cancelled; its only button finishes the splash screen without opening
     * any other screen.
     */
    private void showFirstRunDialog() {
        // affichage du message de premier lancement
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
        builder.setTitle(R.string.erreur_echec);
        builder.setMessage(R.string.dialog_splashscreen_premier_lancement);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_alert_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SplashScreenActivity.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same flow as the camera permission: a denial re-enters this method while the system offers
     * to explain the request, and only abandon finishes.
     */
    public void requestStoragePermission(Context context, final Activity activity) {
        // With the permission already held, the checks start at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog dialog_acces_refuse = new AlertDialog.Builder(this).create();
                dialog_acces_refuse.setTitle(R.string.dialog_alert_title);
                dialog_acces_refuse.setCanceledOnTouchOutside(false);
                dialog_acces_refuse.setCancelable(false);
                dialog_acces_refuse.setMessage(getString(R.string.intro_fragment_explication_demande_permission_ecriture) +
                        " " + getResources().getString(R.string.intro_fragment_explication_demande_permission_ecriture_requis_Si));
                dialog_acces_refuse.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_bouton_reessayer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The result comes back through onRequestPermissionsResult with
                        // REQUEST_ID_STORAGE_PERMISSIONS.
                        ActivityCompat.requestPermissions(
                                SplashScreenActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_ID_STORAGE_PERMISSIONS
                        );
                    }
                });

                dialog_acces_refuse.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_bouton_abandonner), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Abandoning finishes without running the checks, so no sync or launch
                        // happens.
                        finish();
                    }
                });

                dialog_acces_refuse.show();
            } else {

                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ID_STORAGE_PERMISSIONS
                );
            }

        } else {
            runStartupChecks();
        }

    }

    // ------------------------- Activity Lifecycle --------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logDebug(getClass().getName() + " onCreate");

        active = true; //activité en vie
        // Configuration de l'ecran
        unnamed.DeviceHelper.configureScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // Bouton tutoriel
        tutorialButton = findViewById(R.id.tutorial_button);
        tutorialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("buttonID", view.getId());
                MPVApplication.analytics.logEvent("VOIR_TUTORIAL", bundle);
                showTutorial();
            }
        });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long date = prefs.getLong("date_derniere_maj", -1);
        // The tutorial button is hidden once any full sync has completed.
        if (date != -1) {
            tutorialButton.setVisibility(View.INVISIBLE);
        }

        statusText = findViewById(R.id.statusText);


        // initialisation BDD
        unnamed.ProjectHelper.DatabaseProvider.initDatabase(getApplicationContext());

        // Start Checking
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23; earlier versions go straight to the
            // checks.
            requestStoragePermission(SplashScreenActivity.this, SplashScreenActivity.this);
        } else {
            runStartupChecks();
        }


    }

    /**
     * Posting with a 1 ms delay runs the launch after the current callback returns, on the looper
     * of the thread that called this method.
     */
    public void launchNextScreen() {
        readyToLaunch = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The launch is skipped when the activity is gone or when the tutorial is open;
                // the tutorial's dismiss listener calls this method again.
                if (active) {

                    // si le tutoriel est affiché, il gere le passage à la suite
                    if (getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment") == null) {

                        // si la premiere synchro n'a pas été faite
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        long date = prefs.getLong("date_derniere_maj", -1);
                        if (date == -1) {
                            showFirstRunDialog();
                        } else {//déploiement du main screen
                            String type_appareil = prefs.getString("Type_Device", DeviceType.SMARTPHONE.name());
                            DeviceType deviceType = DeviceType.valueOf(type_appareil);
                            Intent intent;
                            // Only the first declared DeviceType constant, ordinal 0, opens
                            // MainActivity; every other type opens MainActivityTablet. A missing
                            // preference falls back to SMARTPHONE.
                            if (deviceType.ordinal() < 1) {
                                intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            } else {
                                intent = new Intent(SplashScreenActivity.this, MainActivityTablet.class);
                            }
                            startActivity(intent);
                            // Finishing removes the splash screen from the back stack.
                            finish();
                        }
                    }// si tuto Dialog existe
                }// act vivante
            }
        }, 1);// fin delai

    }


    @Override
    public void onDestroy() {

        // Cleared before super.onDestroy so late sync callbacks and the delayed launch do nothing.
        active = false; //activité morte
        super.onDestroy();
        AppUtils.logDebug(getClass().getName() + " onDestroy");
    }

    @Override
    public void onPause() {
        AppUtils.logDebug(getClass().getSimpleName() + "  onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppUtils.logDebug(getClass().getSimpleName() + "  onResume");
        super.onResume();
        // Sticky immersive mode hides only the navigation bar here; the status bar stays visible.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denial asks again while the system offers to explain the request. A denial it
            // won't ask again (refused for good, or refused by the system itself on newer
            // versions) continues without storage access rather than asking in a loop.
            case REQUEST_ID_STORAGE_PERMISSIONS: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With the permission granted, the sync and launch chain starts.
                    runStartupChecks();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission Denied
                    requestStoragePermission(SplashScreenActivity.this, SplashScreenActivity.this);
                } else {
                    runStartupChecks();
                }
                return;
            }
        }

    }

}
