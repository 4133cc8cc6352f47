package eu.dallevo.android.mpv.view.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;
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
		}
	}
}
