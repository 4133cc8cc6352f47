/*
 * Builds the about screen by inflating the layout, making its toolbar the host's action bar,
 * showing a fixed version label and the last data update date, and wiring five rows to actions.
 * Each action first records an analytics event through logEvent. It then starts an activity,
 * resets tutorial flags in the default shared preferences, or opens an external intent. The update
 * date and the tutorial flags live in those default preferences, and PhotoControlsFragment reads
 * the same MPV2_tutorial_photo flag that resetTutorial clears.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;
import eu.dallevo.android.mpv.view.widgets.AProposDefautItemRelativeLayout;

import java.util.Date;

/**
 * Fragment qui indique la page d'a props de l'application
 *
 */
public class AboutFragment extends BaseFragment {

	private Toolbar toolbar;

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppUtils.logDebug("onCreateView");
		View v = inflater.inflate(R.layout.fragment_a_propos, container, false);
		// Without this call the fragment never receives onCreateOptionsMenu, so the menu clearing
		// below would not run.
		setHasOptionsMenu(true);

		// The cast below assumes the host is an AppCompatActivity; the toolbar from this layout
		// then replaces the host's action bar.
		toolbar = v.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		// Version de l'application
		TextView versionTV = (TextView) v.findViewById(R.id.version);
		versionTV.setText("2.1.6");

		// Each row is looked up by id and cast; if the layout lacks one of these ids, the
		// setOnClickListener calls below get a null view.
		AProposDefautItemRelativeLayout miseAJour = (AProposDefautItemRelativeLayout) v.findViewById(R.id.maj_data);
		AProposDefautItemRelativeLayout tuto = (AProposDefautItemRelativeLayout) v.findViewById(R.id.tutoriel);
		AProposDefautItemRelativeLayout apps = (AProposDefautItemRelativeLayout) v.findViewById(R.id.autre_apps);
		AProposDefautItemRelativeLayout question = (AProposDefautItemRelativeLayout) v.findViewById(R.id.poser_question);
		AProposDefautItemRelativeLayout privacy = (AProposDefautItemRelativeLayout) v.findViewById(R.id.privacyPolicy);

		// Récupération du timestamp de la date de dernière mise à jour
		long date = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getLong("date_derniere_maj", 0);
		// The stored value is read as milliseconds since the epoch by new Date and defaults to 0,
		// so before any update has been recorded the row shows the epoch date in
		// slashDateTimeFormat.
		miseAJour.setDescription(getString(R.string.date_derniere_maj) + " " + AppUtils.slashDateTimeFormat.format(new Date(date)));

		miseAJour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateData();
			}
		});

		tuto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetTutorial();
			}
		});

		apps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeveloperStore();
			}
		});

		question.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSupportEmail();
			}
		});

		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing before the super call removes items already added to the shared menu, so this
		// screen shows only its own toolbar.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	// //////////////////////////////////////////////////////////
	//
	// Actions
	//
	// //////////////////////////////////////////////////////////

	/**
	 * Lancement de l'activité qui va mettre a jour les données
	 */
	private void updateData() {
		logEvent("APropos_MAJ_donnees", null, null);
		// Starts SplashScreenActivity on top of the current one; this method does nothing else to
		// refresh the data itself.
		startActivity(new Intent(getContext(), SplashScreenActivity.class));
	}

	/**
	 * Suppression des préférences des tutoriels
	 */
	private void resetTutorial() {
		logEvent("APropos_relancer_tuto", null, null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Setting a flag to false marks that tutorial as unseen; PhotoControlsFragment, for one,
		// opens its tutorial automatically when MPV2_tutorial_photo is false. Ten keys are reset,
		// and their mixed casing must match the readers exactly because preference keys are case
		// sensitive.
		editor.putBoolean("MPV2_tutorial_profile", false);
		editor.putBoolean("MPV2_tutorial_photo", false);
		editor.putBoolean("MPV2_tutorial_distance", false);
		editor.putBoolean("mpv2_tutorial_chips_suppr_projet", false);
		editor.putBoolean("mpv2_tutorial_chips_suppr_cam", false);
		editor.putBoolean("mpv2_tutorial_chips_order_cam", false);
		editor.putBoolean("mpv2_tutorial_chips_renommer", false);
		editor.putBoolean("mpv2_tutorial_chips_filtrer_cam", false);
		editor.putBoolean("MPV2_tutorial_verrouillage", false);
		editor.putBoolean("MPV2_tutorial_deverrouillage", false);

		// commit writes synchronously, so the flags are already false when the dialog below opens.
		editor.commit();
		// Opens the tutorial dialog at index 0 right away, without waiting for any screen to read
		// the reset flags.
		TutorialDialogFragment.newInstance(0).show(getFragmentManager(), "TutorialDialogFragment");
	}

	/**
	 * Démarre une intention qui ouvre la page des autres applications du développeur
	 */
	private void openDeveloperStore() {
		logEvent("APropos_autres_apps", null, null);
		// ACTION_VIEW on an https URI lets the system choose which installed app opens the
		// developer's store page.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
		startActivity(intent);
	}

	private void sendSupportEmail() {
		logEvent("APropos_poser_question", null, null);
		// ACTION_SENDTO with a mailto URI limits the handlers to apps that send email.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String email = "contact@company.example";
		intent.setData(Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_EMAIL, email);
		try {
			// The subject reads MPV, then the versionName, then v and the versionCode in
			// parentheses, then Android and the OS release; the package info is looked up twice,
			// once for each field.
			intent.putExtra(Intent.EXTRA_SUBJECT, "MPV " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
				0).versionName + "  (v" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
					0).versionCode + ")   Android " + Build.VERSION.RELEASE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the subject falls back to a string resource, so the
			// mail can still be composed.
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.default_title_subject_email));
		}
		// createChooser always shows a picker titled from a string resource instead of opening a
		// default app.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_title_send_email_intend)));
	}

	private void openPrivacyPolicy() {
		logEvent("APropos_CGU", null, null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.company.example/privacy_policy/index.html"));
		startActivity(intent);
	}

	// //////////////////////////////////////////////////////////
	//
	// Autres Méthodes
	//
	// //////////////////////////////////////////////////////////

	private void logEvent(String id, Integer buttonID, String action) {
		// Only non-null extras go into the bundle; every call in this class passes null for both,
		// so each event is sent with an empty bundle.
		Bundle bundle = new Bundle();
		if(buttonID != null) {
			bundle.putInt("buttonID", buttonID);
		}
		if(action != null) {
			bundle.putString("action", action);
		}

		// MPVApplication.analytics is a static field and must already be set when any row is
		// clicked.
		MPVApplication.analytics.logEvent(id, bundle);
	}

}
