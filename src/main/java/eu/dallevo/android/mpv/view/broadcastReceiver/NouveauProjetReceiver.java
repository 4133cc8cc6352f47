/*
 * Forwards the new-project broadcast to the main activity. It picks the tablet or phone activity
 * from the type_appareil extra, copies every extra and sets a matching shortcut action.
 */
package eu.dallevo.android.mpv.view.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.MainActivityTablet;

import unnamed.AppUtils;

public class NouveauProjetReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("eu.dallevo.android.mpv.action.NOUVEAU_PROJET"))
		{
			AppUtils.logDebug("Action correspond");
			
			Intent dialogIntent = null;
			String action       = null;
			
			// Any positive type_appareil selects the tablet activity; a missing extra reads as 0,
			// so the phone activity is used.
			if (intent.getIntExtra("type_appareil", 0) > 0){
				dialogIntent = new Intent(context, MainActivityTablet.class);
				action       = "eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET_TABLETTE";
				dialogIntent.putExtras(intent);
			}else{
				dialogIntent = new Intent(context, MainActivity.class);
				action       = "eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET";
				dialogIntent.putExtras(intent);
			}
			dialogIntent.setAction(action);
			// A broadcast receiver's context is not an activity, so the activity must be started
			// in a new task.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialogIntent);
			
			
		}	
	}
}
