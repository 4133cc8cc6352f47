package eu.dallevo.android.mpv.view.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.MainActivityTablet;

import unnamed.AppUtils;
import unnamed.DeviceType;
import unnamed.ProjectDetailFragment;

public class OuvrirProjetReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppUtils.logDebug(getClass() + " onReceive");
		if (intent.getAction().equals("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET"))
		{
			// Missing keys read as 0 for the project id and null for the name and image URL.
			ProjectDetailFragment.newInstance(intent.getExtras().getInt("projet_id"),
					intent.getExtras().getString("projet_name"),
					intent.getExtras().getString("url_image"), "");

			// The fragment can only be shown by the main activity, so it is started with the
			// shortcut action and the same extras; it then opens this project on its project tab.
			boolean phone = DeviceType.SMARTPHONE.name().equals(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("Type_Device", DeviceType.SMARTPHONE.name()));
			Intent openIntent = new Intent(context, phone ? MainActivity.class : MainActivityTablet.class);
			openIntent.setAction(phone ? "eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET" : "eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET_TABLETTE");
			openIntent.putExtras(intent.getExtras());
			// A receiver's context has no activity task.
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openIntent);
		}
	}
}
