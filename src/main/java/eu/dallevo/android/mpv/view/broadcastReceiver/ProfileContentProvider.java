/*
 * Exposes the user profile kept in the default shared preferences as one read-only row. onCreate
 * obtains the preferences. Every query returns a single row of eleven string columns named after
 * the preference keys, whatever the URI, projection, selection or sort order. Insert, update and
 * delete change nothing and return null or zero.
 */
package eu.dallevo.android.mpv.view.broadcastReceiver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

public class ProfileContentProvider extends ContentProvider
{
	public final static Uri    CONTENT_URI = Uri.parse("content://eu.dallevo.android.mpv.view.broadcastReceiver.ProfileContentProvider");
	private SharedPreferences  preferences;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public String getType(Uri uri)
	{
		// The same MIME type is returned for every URI, since the provider only serves one profile
		// item.
		return "vnd.android.cursor.item/vnd.eu.dallevo.android.provider.profile";
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public boolean onCreate()
	{
		// The platform calls onCreate before any query, so preferences is set by the time query
		// reads it.
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// An unset key gives an empty string, so no cell of the row is ever null.
		String nomProfil = preferences.getString("id_profil_nom", "");
		
		String prenomProfil = preferences.getString("id_profil_prenom", "");
		String emailProfil  = preferences.getString("id_profil_email", "");
		
		String adresseProfil1 = preferences.getString("id_profil_adr1", "");
		String adresseProfil2 = preferences.getString("id_profil_adr2", "");
		String cpProfil       = preferences.getString("id_profil_cp", "");
		String villeProfil    = preferences.getString("id_profil_ville", "");
		String paysProfil     = preferences.getString("id_profile_pays", "");
		String siretProfil    = preferences.getString("id_profil_siret", "");
		String telProfil      = preferences.getString("id_profil_tel", "");
		
		String logoUrlProfil = preferences.getString("id_profil_logo", "");
		
		// Column names equal the preference keys, including id_profile_pays with its different
		// spelling. Their order must match rowValues below, because addRow fills cells by
		// position.
		String[] resultColumns = new String[] {
				"id_profil_nom",
				"id_profil_prenom",
				"id_profil_email",
				"id_profil_adr1",
				"id_profil_adr2",
				"id_profil_cp",
				"id_profil_ville",
				"id_profile_pays",
				"id_profil_siret",
				"id_profil_tel",
				"id_profil_logo"
		};
		
		// Initial capacity of 1, since exactly one row is added.
		MatrixCursor result = new MatrixCursor(resultColumns, 1);
		
		Object[] rowValues = new Object[] {
				nomProfil, prenomProfil, emailProfil,
				adresseProfil1, adresseProfil2, cpProfil, villeProfil, paysProfil,
				siretProfil, telProfil, logoUrlProfil
		};
		
		result.addRow(rowValues);
		
		return result;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
