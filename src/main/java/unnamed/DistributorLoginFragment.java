/*
 * Shows a login form whose single button either logs the customer profile in or logs it out,
 * depending on whether ProjectHelper.ProjectCalculations reports a configured profile. Login runs
 * asynchronously behind a non-cancelable loading dialog. Both the success and the error callback
 * refresh the form through updateLoginState, which reads the stored identifier from default shared
 * preferences and decrypts the stored password. Each click is also reported as an analytics event
 * through sendTrackingEvent. Views are bound in onCreateView, and onActivityCreated calls
 * updateLoginState afterwards, so the fields it touches already exist.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import eu.dallevo.android.mpv.MPVApplication;
import androidx.appcompat.app.AlertDialog;

/**
 * Un fragment du profil client permettant de se connecter.
 * <p>
 */
public class DistributorLoginFragment extends BaseFragment {

    // les composants graphiques
    private TextInputEditText identifierField, passwordField;
    /**
     * Kept as a field because updateLoginState rewrites its label after each login or logout.
     */
    private Button loginButton;

    /**
     * Poster un event dans l'analyser.
     * @param eventName le nom de l'event
     * @param buttonId l'id du bouton cliqué, ou null
     * @param action l'action effectuée, ou null
     */
    private void sendTrackingEvent(String eventName, Integer buttonId, String action)
    {
        final Bundle bundle = new Bundle();
        // A null argument is left out of the bundle, so a call such as (name, null, null) logs the
        // event with an empty bundle.
        if (buttonId != null) bundle.putInt("buttonID", buttonId);
        if (action != null)  bundle.putString("action", action);
        MPVApplication.analytics.logEvent(eventName, bundle);
    }


    /**
     * Crée une nouvelle instance.
     *
     * @return le fragment créé
     */
    public static DistributorLoginFragment newInstance() {
        // The arguments bundle is empty; the fragment is created the same way every time.
        Bundle args = new Bundle();
        DistributorLoginFragment fragment = new DistributorLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.distributor_login_fragment, container, false);

        // initialize the layout
        identifierField = rootView.findViewById(R.id.et_username);
        passwordField = rootView.findViewById(R.id.et_password);

        loginButton = rootView.findViewById(R.id.btn_connect);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The same button serves both states: with a configured profile a click logs out
                // and refreshes at once, otherwise it starts a login.
                if (ProjectHelper.ProjectCalculations.isProfileConfigured(getContext())) {
                    sendTrackingEvent("Deconnexion",view.getId(),null);
                    ProjectHelper.ProjectCalculations.logout(getContext());
                    updateLoginState();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.loading);
                    // Non-cancelable so the user cannot close it while the login call is pending;
                    // each callback dismisses it.
                    builder.setCancelable(false);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Credentials are passed exactly as typed, with no trimming and no empty
                    // check.
                    ProjectHelper.ProjectCalculations.login(getContext(), identifierField.getText().toString(), passwordField.getText().toString(), new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // The action value separates outcomes ("reussie" here, "echoue" on
                            // error), and the form is refreshed before the dialog closes.
                            sendTrackingEvent("Connexion",view.getId(),"reussie");
                            updateLoginState();
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(String error) {
                            sendTrackingEvent("Connexion",view.getId(),"echoue");
                            // Refreshing on failure too makes the fields re-read the stored
                            // identifier and password.
                            updateLoginState();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        final Button trouverDistributeurBouton = rootView.findViewById(R.id.btn_become_distributor);
        trouverDistributeurBouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTrackingEvent("Trouver_distributeur",view.getId(),"onglet_compte");
                navigator.openFragment("INDEX_PROFIL", DistributorRequestFragment.newInstance(), true, true);
            }
        });


        return rootView;
    }

    public void prepareFields() {
    }

    /**
     * Maj pour la connexion.
     */
    public void updateLoginState() {
        boolean editable = false;
        // Fields are editable only while logged out; a configured profile locks them and the
        // button label becomes the disconnect text.
        if (ProjectHelper.ProjectCalculations.isProfileConfigured(getContext())) {
            editable = false;
            loginButton.setText(getResources().getString(R.string.disconnect));
        } else {
            editable = true;
            loginButton.setText(getResources().getString(R.string.login));
        }
        identifierField.setEnabled(editable);
        passwordField.setEnabled(editable);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // The identifier is reloaded on every refresh, so a missing stored value clears the field.
        identifierField.setText(sharedPrefs.getString("id_profil_identifiant", null));
        try {
            String pass = sharedPrefs.getString("id_profil_mdp", null);
            // The AES key is the bytes of the string that AppUtils.digest2 returns for a fixed
            // input and the "MD5" algorithm name; it is recomputed on each refresh.
            String secret = AppUtils.digest2("ENCRYPTION_KEY_PLACEHOLDER", "MD5");
            if (pass == null) {
                passwordField.setText(null);
            } else {
                pass = AppUtils.decryptAes(secret.getBytes(), pass);
                passwordField.setText(pass);
            }
        } catch (Exception e) {
            // Any failure while digesting or decrypting leaves the password field empty instead of
            // showing the stored value.
            passwordField.setText(null);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareFields();
        updateLoginState();
    }

}
