/*
 * A subclass of MainActivity that reuses its tabs, stacks and navigation but answers the tablet
 * variants of the shortcut and open-project actions. It overrides the register and unregister
 * hooks that the base onCreate and onDestroy call, so only the tablet receiver, filtered on
 * ACTION_OUVRIR_PROJET_TABLETTE, is active in this activity. onCreate lets the base class build
 * everything first and then handles tablet shortcut intents unless the stored device type is
 * SMARTPHONE. onNewIntent adds the tablet actions to those the base class already checks.
 */
package eu.dallevo.android.mpv.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.dallevo.android.mpv.R;

import unnamed.AppUtils;
import unnamed.DeviceType;
import unnamed.ProjectDetailFragment;
import unnamed.ProjectHelper;

public class MainActivityTablet extends MainActivity implements BottomNavigationView.OnNavigationItemSelectedListener
{
    /**
     * Same steps as the base receiver: the project tab selected and back to its root, then open
     * the detail if the id is non-zero and the project exists, otherwise a toast.
     */
    private final BroadcastReceiver tabletOpenProjectReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("ACTION_OUVRIR_PROJET_TABLETTE"))
            {
                // As in the base receiver, the tab is switched before popToRoot, which acts on
                // whichever stack currentTabKey names.
                if (!"INDEX_PROJET".equals(currentTabKey))
                    selectTab(R.id.tab_liste_projets);
                popToRoot(); // retour a lindex

                int id = intent.getExtras().getInt("projet_id");
                String projectName = intent.getExtras().getString("projet_name");
                String imageUrl = intent.getExtras().getString("url_image");

                if (id != 0 && ProjectHelper.DatabaseProvider.getProjectDao(MainActivityTablet.this).existsById(id))
                {
                    openFragment("INDEX_PROJET", ProjectDetailFragment.newInstance(id, projectName, imageUrl, ""), true, true);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.message_toast_ouverture_refusee, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The base onCreate calls this hook, so in this class only the tablet receiver is registered
     * and the base receiver is not.
     */
    @Override
    protected void registerOpenProjectReceiver()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(tabletOpenProjectReceiver, new IntentFilter ("ACTION_OUVRIR_PROJET_TABLETTE"));
    }

    @Override
    protected void unregisterOpenProjectReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabletOpenProjectReceiver);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppUtils.logVerbose(getClass().getSimpleName() + "  onCreate        , savedInstanceState null?" + (savedInstanceState == null));

        // Runs the base setup first, so deviceType, the stacks and the project tab exist before
        // the tablet shortcuts below use them.
        super.onCreate(savedInstanceState);
        // gestion des shortcut: //////////////////////////////////////////////////////////

        AppUtils.logDebug(getClass().getSimpleName() + "     je suis la " + deviceType);

        if (getIntent().getAction() != null)
        {
            // On a smartphone-typed device the tablet shortcuts are ignored; the base onCreate has
            // already handled the smartphone actions.
            if (deviceType == DeviceType.SMARTPHONE)
            {
                return;
            }

            if (getIntent().getAction().equals("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET_TABLETTE"))
            {
                openNewProject(getIntent().getExtras());
            } else if (getIntent().getAction().equals("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET_TABLETTE"))
            {
                AppUtils.logDebug(getClass().getSimpleName() + "  INTENT_ACTION_OUVRIR_PROJET_TABLETTE    je suis la ");
                AppUtils.sendLocalBroadcast(this, getIntent().getExtras(), "ACTION_OUVRIR_PROJET_TABLETTE");
            }
        }

    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The base method also checks the non-tablet action names, so both sets of actions are
        // handled for a new intent.
        super.onNewIntent(intent);

        if (intent != null && intent.getAction() != null)
        {
            if (intent.getAction().equals("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET_TABLETTE"))
            {
                AppUtils.sendLocalBroadcast(this, intent.getExtras(), "ACTION_OUVRIR_PROJET_TABLETTE");
            } else if (intent.getAction().equals("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET_TABLETTE"))
            {
                openNewProject(intent.getExtras());
            }
        }
    }
}
