/*
 * Collects a distributor application form, prefilled from profile values in default shared
 * preferences, and posts it as JSON to the server. onViewCreated binds the toolbar, the submit
 * button and nine input fields, then fillFromPreferences copies the stored values in and shows the
 * date of the last submission if one is stored. submitRequest refuses a form whose fields are all
 * empty, stores the submission time, builds the JSON body, queues a POST through RequestManager
 * and triggers back navigation at once. The server's answer is reported later in a dialog, and the
 * stored time is what fillFromPreferences displays on the next visit.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import eu.dallevo.android.mpv.MPVApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un fragment qui apparait lorsqu'un client potentiel veut devenir un revendeur.
 * Il doit donc remplir un formulaire qui est envoyé au serveur.
 */
public class DistributorRequestFragment extends BaseFragment {

    // les composants graphiques
    private TextView lastRequestLabel;
    /**
     * Nine fields: submitRequest reads each of them and fillFromPreferences fills each of them, so
     * adding a field means updating both methods.
     */
    private TextInputEditText lastNameField, firstNameField, companyNameField, siretField, emailField;
    private TextInputEditText phoneField, departmentField, countryField, distributorNameField;

    // le device courant de l'utilisateur
    private DeviceType deviceType;

    /**
     * Poster un event dans l'analyser.
     * @param eventName le nom de l'event
     * @param buttonId l'id du bouton cliqué, ou null
     * @param action l'action effectuée, ou null
     */
    private void sendTrackingEvent(String eventName, Integer buttonId, String action)
    {
        final Bundle bundle = new Bundle();
        // A null argument is left out of the bundle, so the submit event below is logged with an
        // empty bundle.
        if (buttonId != null) bundle.putInt("buttonID", buttonId);
        if (action != null)  bundle.putString("action", action);
        MPVApplication.analytics.logEvent(eventName, bundle);
    }

    /**
     * Envoyer la demande de devenir Revendeur.
     */
    private void submitRequest() {
        // Sent before validation, so the event is logged even when the empty-form check below
        // stops the submission.
        sendTrackingEvent("Valider_FormulaireDitributeur",null,null);
        // puis on envoie la demande

        // l'URL où on envoie le formualire
        final String url = ServerUrls.inscriptionUrl(AppUtils.getDailyCode());

        // le formulaire en JSON
        JSONObject data = new JSONObject();

        // Raw field text with no trimming, so a field holding only spaces counts as filled.
        final String lastName = lastNameField.getText().toString();
        final String firstName = firstNameField.getText().toString();
        final String companyName = companyNameField.getText().toString();
        final String siret = siretField.getText().toString();
        final String email = emailField.getText().toString();
        final String phone = phoneField.getText().toString();
        final String department = departmentField.getText().toString();
        final String country = countryField.getText().toString();
        final String distributorName = distributorNameField.getText().toString();

        // Refused only when all nine fields are empty; a single filled field, for example just an
        // email, is enough to continue.
        if(lastName.isEmpty()&&firstName.isEmpty()&&companyName.isEmpty()&&siret.isEmpty()&&email.isEmpty()&&phone.isEmpty()&&department.isEmpty()&&country.isEmpty()&&distributorName.isEmpty())
        {
            new AlertDialog.Builder(getContext()).setCancelable(true).setTitle(R.string.app_name).setMessage(R.string.formIsEmpty).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            // Returning here skips both the stored timestamp and the network request.
            return;
        }

        // on enregistre dans les préférences la date d'envoi de la demande de distributeur
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Written with commit() before the JSON is built or sent, so the stored time marks the
        // attempt whatever the server answers.
        prefs.edit().putLong("date_derniere_demande_distributeur", System.currentTimeMillis()).commit();

        try {
            data.put("nom", lastName);
            data.put("prenom", firstName);
            data.put("ets", companyName);
            data.put("siret", siret);
            data.put("email", email);
            data.put("tel", phone);
            data.put("departement", department);
            data.put("pays", country);
            data.put("distributeur", distributorName);
            // The keys are fixed French names the endpoint receives, and isDistributeur is always
            // 0 from this form.
            data.put("isDistributeur", 0);

            // One builder is shared by both callbacks; only the success path sets a title, so the
            // error dialog shows a message alone.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // on envoie le formulaire
            RequestManager.addStringRequest(getContext(), url, Request.Method.POST, data.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Any response reaching this listener shows the success dialog; the body
                    // itself is only logged.
                    AppUtils.logDebug("response " + response);
                    builder.setTitle(R.string.successBecomeDistributor);
                    builder.setMessage(R.string.response_ok);
                    builder.create().show();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error is logged and a generic failure message is shown.
                    AppUtils.logDebug("error " + error);
                    builder.setMessage(R.string.response_ko);
                    builder.create().show();
                }
            });

            // Back navigation happens right after queuing, without waiting for the reply.
            getActivity().onBackPressed();
        } catch (JSONException e) {
            // Only JSON errors from put reach here; they are logged, back navigation is skipped
            // and the form stays open.
            e.printStackTrace();
            AppUtils.logError("Erreur", e);
        }

    }

    /**
     * Crée une nouvelle instance.
     *
     * @return le fragment créé
     */
    public static DistributorRequestFragment newInstance() {
        Bundle args = new Bundle();
        DistributorRequestFragment fragment = new DistributorRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; binding happens in onViewCreated once the view exists.
        View rootView = inflater.inflate(R.layout.distributor_request_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to SMARTPHONE when no type is stored; valueOf throws IllegalArgumentException
        // if the stored string matches no constant.
        deviceType = DeviceType.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("Type_Device", DeviceType.SMARTPHONE.name()));

        // The form's own toolbar becomes the activity's action bar, and its navigation icon acts
        // as back.
        final Toolbar toolbar = view.findViewById(R.id.request_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // gestion du bouton back
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton valid = view.findViewById(R.id.btn_submit);
        valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest();
            }
        });

        // Stays as the layout defines it unless a previous submission date is stored.
        lastRequestLabel = view.findViewById(R.id.tv_last_request);

        // binding the biew to java object
        lastNameField = view.findViewById(R.id.et_last_name);
        firstNameField = view.findViewById(R.id.et_first_name);
        companyNameField = view.findViewById(R.id.et_company_name);
        siretField = view.findViewById(R.id.et_siret);
        departmentField = view.findViewById(R.id.et_department);
        countryField = view.findViewById(R.id.et_country);
        phoneField = view.findViewById(R.id.et_phone);
        emailField = view.findViewById(R.id.et_email);
        distributorNameField = view.findViewById(R.id.et_distributor_company_name);

        // Runs last because it needs every field and the date label already bound.
        fillFromPreferences();
    }

    public void fillFromPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        // set the shared pref value into fields
        lastNameField.setText(sharedPrefs.getString("id_profil_nom", ""));
        firstNameField.setText(sharedPrefs.getString("id_profil_prenom", ""));
        companyNameField.setText(sharedPrefs.getString("id_profil_nomets", ""));
        siretField.setText(sharedPrefs.getString("id_profil_siret", ""));
        // The department field is filled from "id_profil_cp", the key the profile information tab
        // uses for its postal code.
        departmentField.setText(sharedPrefs.getString("id_profil_cp", ""));
        countryField.setText(sharedPrefs.getString("id_profile_pays", ""));
        phoneField.setText(sharedPrefs.getString("id_profil_tel", ""));
        emailField.setText(sharedPrefs.getString("id_profil_email", ""));
        distributorNameField.setText(sharedPrefs.getString("id_profil_distributeur_nom", ""));

        // update the last request date
        long lastRequestMillis = sharedPrefs.getLong("date_derniere_demande_distributeur", -1);
        if (lastRequestMillis != -1) {
            // Uses the default locale's date-only style, so a stored time is shown as a date
            // without the time of day.
            DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            lastRequestLabel.setVisibility(View.VISIBLE);
            lastRequestLabel.setText(getString(R.string.distributor_request_last_date, dateFormat.format(new Date(lastRequestMillis))));
        }
    }
}
