package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputEditText;

import eu.dallevo.android.mpv.MPVApplication;

import java.io.File;
import java.lang.reflect.Field;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Un fragment pour éditer les informations clientes.
 * <p>
 */
public class ProfileInfoFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // les composants graphiques
    private TextInputEditText distributorNameField, distributorEmailField;
    private TextInputEditText lastNameField, firstNameField, companyNameField, siretField;
    private TextInputEditText addressLine1Field, addressLine2Field, postalCodeField, cityField, countryField;
    private TextInputEditText phoneField, emailField;
    private AppCompatImageView logoView;
    private Button menuButton;

    /**
     * Permet d'afficher l'image dans l'ImageView.
     *
     * @param prefs     l'objet qui gère les préférences
     * @param imageView une vue pour afficher le logo choisi par le client
     */
    private void updateLogoView(SharedPreferences prefs, ImageView imageView) {
        // Without a stored path the default logo is shown.
        AppUtils.logDebug("actualiseImageView " + imageView.getTag());
        final String imagePath = prefs.getString("id_profil_logo", null);
        // on charge une image par défaut si il y a pas de logo choisi
        if (imagePath == null) imageView.setImageResource(R.drawable.default_logo);
        else {
            // taille d'affichage : 100 dp
            final int size = AppUtils.dpToPx(getContext(), 100);
            // The display size is converted from 100 dp to pixels, so it scales with screen
            // density.
            AppUtils.loadImage(getResources(), imagePath, imageView, size, null, null);
        }
    }

    /**
     * Change la valeur de la vue par une autre si c'est le même id les shared préférences.
     *
     * @param prefs    un accé aux préférences
     * @param textView une vue pour afficher les infos utilisateur (Nom, prenom, etc..)
     * @param def      une valeur par défaut
     */
    private void updateEditText(SharedPreferences prefs, TextInputEditText textView, String def) {
        AppUtils.logDebug("actualiseEditText " + textView.getTag());
        // The tag holds the preference key set by bindPreferenceField. A field that was never
        // bound has a null tag and reads the key "null".
        textView.setText(prefs.getString(String.valueOf(textView.getTag()), def));
    }

    /**
     * Changer la valeur des préférences lorsque le froms ont perds le focus.
     *
     * @param field une vue pour afficher les infos utilisateur (Nom, prenom, etc..)
     * @param key   une cledu champ passé en paramètre
     */
    private void bindPreferenceField(TextInputEditText field, String key) {
        // The tag is both the preference key and the handle onSharedPreferenceChanged uses to find
        // this field with findViewWithTag.
        field.setTag(key);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            String lastStringValue;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is remembered on focus gain and saved on focus loss only if it changed,
                // so leaving a field without editing writes nothing.
                if (hasFocus)
                    lastStringValue = ((TextInputEditText) v).getText().toString();
                else {
                    final TextInputEditText editText = ((TextInputEditText) v);
                    final String currentStringValue = editText.getText().toString();
                    if (!currentStringValue.equals(lastStringValue)) {
                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                        editor.putString(String.valueOf(v.getTag()), editText.getText().toString());
                        // The write triggers onSharedPreferenceChanged, which sets the same text
                        // back into this field.
                        editor.commit();
                    }
                }
            }
        });
    }

    /**
     * Poster un event dans l'analyser.
     *
     * @param eventName   le nom de l'event
     * @param buttonId    l'id du bouton cliqué, ou null
     * @param action      l'action effectuée, ou null
     */
    private void sendTrackingEvent(String eventName, Integer buttonId, String action) {
        final Bundle bundle = new Bundle();
        if (buttonId != null) bundle.putInt("buttonID", buttonId);
        if (action != null) bundle.putString("action", action);
        MPVApplication.analytics.logEvent(eventName, bundle);
    }

    /**
     * Méthode pour ouvrir la galerie mobile afin d'afficher les photos.
     */
    private void pickLogo() {
        sendTrackingEvent("Modifier_logo", null, null);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picker starts only if some activity can handle the intent. Otherwise the click does
        // nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // this will open all images in the Galery
            getActivity().startActivityForResult(intent, 12);
        }
    }

    private void removeLogo() {
        sendTrackingEvent("Supprimer_logo", null, null);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        final String logoPath = sharedPrefs.getString("id_profil_logo", null);
        // supprimer l'image du disque
        if (logoPath != null) ProjectHelper.FileHelper.deleteRecursively(new File(logoPath));
        // ...supprimer la clef de sharedPrefs
        sharedPrefs.edit().remove("id_profil_logo").commit();
    }

    /**
     * Crée une nouvelle instance.
     *
     * @return le fragment créé
     */
    public static ProfileInfoFragment newInstance() {
        Bundle args = new Bundle();
        ProfileInfoFragment fragment = new ProfileInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_info_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both this receiver and the preference listener are unregistered in onDestroy().
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(profileUpdateReceiver, new IntentFilter("ACTION_ACTUALISER_AFFICHAGE_PROFIL"));
        // ajout d'un écouteur sur les préférences
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's root view must be a NestedScrollView, or this cast throws
        // ClassCastException.
        NestedScrollView scrollView = (NestedScrollView) view;

        final Button trouverDistributeurBouton = view.findViewById(R.id.btn_become_distributor2);
        trouverDistributeurBouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTrackingEvent("Trouver_distributeur", view.getId(), "onglet_information");
                navigator.openFragment("INDEX_PROFIL", DistributorRequestFragment.newInstance(), true, true);
            }
        });

        // binding la vue aux objet java
        distributorNameField = view.findViewById(R.id.et_distributor_company_name2);
        distributorEmailField = view.findViewById(R.id.et_distributor_email2);

        lastNameField = view.findViewById(R.id.et_last_name2);
        firstNameField = view.findViewById(R.id.et_first_name2);
        companyNameField = view.findViewById(R.id.et_company_name2);
        siretField = view.findViewById(R.id.et_siret2);

        addressLine1Field = view.findViewById(R.id.et_address_line1);
        addressLine2Field = view.findViewById(R.id.et_address_line2);
        postalCodeField = view.findViewById(R.id.et_postal_code);
        cityField = view.findViewById(R.id.et_city);
        countryField = view.findViewById(R.id.et_country2);
        phoneField = view.findViewById(R.id.et_phone2);
        emailField = view.findViewById(R.id.et_email2);

        logoView = view.findViewById(R.id.logo_icon);
        menuButton = view.findViewById(R.id.change_logo_button);

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(getContext(), menuButton);
                popup.getMenuInflater().inflate(R.menu.profile_photo_edit_menu, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int id = item.getItemId();
                        if (id == R.id.select_logo_icon) pickLogo();
                        else if (id == R.id.remove_logo_icon) removeLogo();
                        return true;
                    }
                });

                try {
                    // This relies on the popup's field "mPopup" holding an object with
                    // setForceShowIcon(boolean). Any reflection failure is caught, and the popup
                    // still opens.
                    Field field = PopupMenu.class.getDeclaredField("mPopup");
                    field.setAccessible(true);
                    final Object menuHelper = field.get(popup);
                    final Class<?>[] argTypes = new Class[]{boolean.class};
                    menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
                } catch (Exception e) {
                    // les icônes du menu ne seront pas affichées
                }

                popup.show();
            }
        });

        // preparer les text entrées
        bindPreferenceField(distributorNameField, "id_profil_distributeur_nom");
        bindPreferenceField(distributorEmailField, "id_profil_distributeur_email");
        bindPreferenceField(lastNameField, "id_profil_nom");
        bindPreferenceField(firstNameField, "id_profil_prenom");
        bindPreferenceField(companyNameField, "id_profil_nomets");
        bindPreferenceField(siretField, "id_profil_siret");
        bindPreferenceField(addressLine1Field, "id_profil_adr1");
        bindPreferenceField(addressLine2Field, "id_profil_adr2");
        bindPreferenceField(postalCodeField, "id_profil_cp");
        bindPreferenceField(cityField, "id_profil_ville");
        bindPreferenceField(countryField, "id_profile_pays");
        bindPreferenceField(phoneField, "id_profil_tel");
        bindPreferenceField(emailField, "id_profil_email");

        // With this tag, onSharedPreferenceChanged finds the logo view when "id_profil_logo"
        // changes.
        logoView.setTag("id_profil_logo");


    }

    /**
     * Recharger les valeurs des champs de saisie du formulaire.
     */
    public void loadAllFields() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // A null default empties each field whose key was never saved.
        updateEditText(sharedPrefs, distributorNameField, null);
        updateEditText(sharedPrefs, distributorEmailField, null);
        updateEditText(sharedPrefs, lastNameField, null);
        updateEditText(sharedPrefs, firstNameField, null);
        updateEditText(sharedPrefs, companyNameField, null);
        updateEditText(sharedPrefs, siretField, null);
        updateEditText(sharedPrefs, addressLine1Field, null);
        updateEditText(sharedPrefs, addressLine2Field, null);
        updateEditText(sharedPrefs, postalCodeField, null);
        updateEditText(sharedPrefs, cityField, null);
        updateEditText(sharedPrefs, countryField, null);
        updateEditText(sharedPrefs, phoneField, null);
        updateEditText(sharedPrefs, emailField, null);

        updateLogoView(sharedPrefs, logoView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadAllFields needs every field bound and tagged, so it must run after the view setup.
        loadAllFields();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppUtils.logDebug("MAJ détecté key = " + key);
        // A null key, which newer Android versions send when preferences are cleared, is ignored.
        if (key == null) return;

        // Only the view whose tag equals the changed key is refreshed. Keys with no tagged view,
        // such as the login credentials, are ignored.
        final View view = getView().findViewWithTag(key);
        if (view != null) {
            if (view instanceof TextInputEditText) updateEditText(sharedPreferences, (TextInputEditText) view, null);
            else if (view instanceof ImageView) updateLogoView(sharedPreferences, (ImageView) view);
        }
    }

    @Override
    public void onDestroy() {
        // This undoes the preference listener registration. The receiver is unregistered right
        // after.
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(profileUpdateReceiver);
    }

    /**
     * Écouteur de la mise à jour du profil utilisateur.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("ACTION_ACTUALISER_AFFICHAGE_PROFIL")) {
                // on recharge les paramètres du profil du client
                loadAllFields();
            }
        }
    };


}
