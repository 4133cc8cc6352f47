/*
 * Hosts the app's three bottom-navigation tabs (project list, profile, about) in one activity,
 * swapping page fragments in and out of a single container. Each tab keeps its own stack of
 * fragments in backStacks, and currentTabKey chooses which stack openFragment, popFragment,
 * popToRoot, onBackPressed and onActivityResult act on. Selecting a tab shows the top of that
 * tab's stack, or builds the tab's root page if the stack is empty, and then recolours the status
 * bar, the navigation items and the root view. Shortcut intents and the ACTION_OUVRIR_PROJET local
 * broadcast go through selectTab and popToRoot before a project page is pushed or a new-project
 * broadcast is sent.
 */
package eu.dallevo.android.mpv.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.util.SharedTransition;

import java.util.HashMap;
import java.util.Stack;

import unnamed.AboutFragment;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.BaseFragment2;
import unnamed.DebugFlags;
import unnamed.DeviceHelper;
import unnamed.DeviceType;
import unnamed.LegacyToolbarHelper;
import unnamed.ProfileFragment;
import unnamed.ProjectDetailFragment;
import unnamed.ProjectHelper;
import unnamed.ProjectListFragment;
import unnamed.RequestManager;
import unnamed.TutorialDialogFragment;

/**
 * Principal Activité de l'application, elle efface et remplace dynamyquement les Frangments à l'interieur du FrameLayout appelé  @contentContainer ;}
 * possède 3 "onglets" et empile les fragments relatifs à chaque onglet sur une pile différente.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener
{
    /**
     * Runs once when the class is loaded, before any instance is created, so DebugFlags is already
     * enabled when onCreate starts logging.
     */
    static
    {
        DebugFlags.enable(true);
    }


    /**
     * contient les différent état de la view pour chaque item du menu (couleurs , CheckState)
     */

    protected ColorStateList projectColorList;
    protected ColorStateList profileColorList;
    protected ColorStateList aboutColorList;

    /**
     * Le container pour les Fragments Page.
     */
    protected FrameLayout contentContainer;
    /**
     * Navigation bas de page ;)
     */
    protected BottomNavigationView navigationView;
    /**
     * Time in milliseconds of the last back press made on a tab root, used by onBackPressed to
     * require a second press within 1000 ms before the activity finishes.
     */
    protected long                 lastBackPressTime;

    /**
     * Filled in onCreate with one stack for each of the keys INDEX_PROJET, INDEX_PROFIL and
     * INDEX_APROPOS. The bottom entry of a stack is the tab's root page and the top entry is the
     * page that tab shows, so switching tabs keeps each tab's position.
     */
    protected HashMap<String, Stack<BaseFragment2>> backStacks;
    /**
     * Key of the tab currently shown. It must name an existing stack before popToRoot, popFragment
     * or onBackPressed run, and it is first set by the selectTab call in onCreate.
     */
    protected String                                currentTabKey;

    /**
     * This field and the other three transitions are created in onCreate only on Lollipop and
     * later, and stay null below that.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected Transition sharedElementTransition;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected Transition fadeTransition;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected Transition explodeTransition;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected Transition slideTransition;

    /**
     * Parsed in onCreate from the stored "Type_Device" preference, with SMARTPHONE as the
     * fallback. It decides which shortcut intents this class and the tablet subclass act on.
     */
    protected DeviceType deviceType;

    /**
     * Created only below Lollipop, in place of the transitions above.
     */
    private LegacyToolbarHelper legacyToolbarHelper;


    /**
     * Selects the project tab and returns it to its root, then pushes the project detail onto the
     * project stack. An id of 0, which getInt also returns when the key is absent, or an unknown
     * project is refused with a toast.
     */
    private final BroadcastReceiver openProjectReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("ACTION_OUVRIR_PROJET"))
            {
                if (!"INDEX_PROJET".equals(currentTabKey))
                    selectTab(R.id.tab_liste_projets);
                // popToRoot works on currentTabKey, so it has to come after selectTab, which
                // switches the key to the project stack.
                popToRoot(); // retour a lindex

                int id = intent.getExtras().getInt("projet_id");
                String projectName = intent.getExtras().getString("projet_name");
                String imageUrl = intent.getExtras().getString("url_image");

                // With an id of 0 the && stops early, so the DAO is never queried for the absent
                // or zero id.
                if (id != 0 && ProjectHelper.DatabaseProvider.getProjectDao(MainActivity.this).existsById(id))
                {
                    // Pushed onto the project stack with the entry animation, so a back press pops
                    // it and returns to the list root.
                    openFragment("INDEX_PROJET", ProjectDetailFragment.newInstance(id, projectName, imageUrl, ""), true, true);
                } else
                {
                    Toast.makeText(getApplicationContext(), R.string.message_toast_ouverture_refusee, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Brings the project tab back to its list root and then hands the extras to whoever listens
     * for ACTION_NOUVEAU_PROJET. It is called both from onCreate and from onNewIntent.
     */
    protected void openNewProject(Bundle extras)
    {
        // The tab switch below commits fragment transactions, so nothing is done once the activity
        // is destroyed.
        if (isDestroyed()) return;

        if (currentTabKey != "INDEX_PROJET")
            selectTab(R.id.tab_liste_projets);

        popToRoot();// retour a lindex
        // The list registers for the broadcast when it is created; from onCreate its transaction
        // is still pending, so it runs now or the broadcast would find no receiver.
        getSupportFragmentManager().executePendingTransactions();

        AppUtils.sendLocalBroadcast(this, extras, "ACTION_NOUVEAU_PROJET");
    }


    /**
     * Méthode utilisée pour updaper les couleurs des elements selon l'onglet selectionné;
     *
     * @param selectedTabId l'id de l'onglet selectionné
     */
    protected void applyTabColors(Integer selectedTabId)
    {
        // Null means no tab to colour, so every view keeps its current colours.
        if (selectedTabId == null) return;

        // Window.setStatusBarColor exists only from Lollipop, so older devices keep the status bar
        // colour they already have.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int nativeColorId = getTabStatusBarColor(selectedTabId);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, nativeColorId));
        }

        ColorStateList tabColorList = getTabColorList(selectedTabId);
        navigationView.setItemTextColor(tabColorList);
        navigationView.setItemIconTintList(tabColorList);

        // Example: tab_profil gives a ui_green_dark status bar, green checked items over
        // unselectedTextColor from getTabColorList, and a profileContainerBG background on
        // root_view.
        int contentRootColor = 0;

        switch (selectedTabId)
        {
            case R.id.tab_a_propos:

                contentRootColor = R.color.aboutContainerBG;
                break;
            case R.id.tab_profil:
                contentRootColor = R.color.profileContainerBG;
                break;
            case R.id.tab_liste_projets:
                contentRootColor = R.color.projectContainerBG;
                break;
        }

        View rootView = findViewById(R.id.root_view);
        int color = ContextCompat.getColor(MainActivity.this, contentRootColor);
        rootView.setBackgroundColor(color);
    }


    /**
     * @param backStackKey la key de l'empireur (equivaut a l'ID de l'onglet)
     * @param fragment     le Fragment a empiler
     * @param animate      anime l'entrée du Fragment
     * @param addToStack   boolean à faux pour la navigation entre onglet
     */

    public void openFragment(@NonNull String backStackKey, BaseFragment2 fragment, boolean animate, boolean addToStack)
    {
        // addToStack is false when an existing top fragment is shown again on a tab switch, so the
        // same instance is not pushed twice.
        if (addToStack)
            backStacks.get(backStackKey).push(fragment);

        FragmentManager fragmentHost = getSupportFragmentManager();
        FragmentTransaction transactionBuilder = fragmentHost.beginTransaction();

        if (animate)
        {
            transactionBuilder.setCustomAnimations(R.anim.enter_animation, R.anim.reverse_exit_animation);
        }

        // A shared-element open sets a fade exit on the outgoing fragment; clearing it here keeps
        // that fade from playing on a plain replace.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BaseFragment2 current = (BaseFragment2) fragmentHost.findFragmentById(R.id.fragment_container);
            if (current != null)
            {

                current.setExitTransition(null);
            }
        }

        // replace only swaps what the container shows. The replaced fragment stays referenced in
        // backStacks and can be shown again later. commit is asynchronous, which is why
        // openNewProject flushes pending transactions.
        transactionBuilder.replace(R.id.fragment_container, fragment);
        transactionBuilder.commit();
    }


    /**
     * element and transitionName are parallel arrays: element[i] is matched with
     * transitionName[i], so transitionName needs at least element.length entries. The container
     * must already hold a fragment, because its exit transition is set without a null check.
     */
    public void openFragmentWithSharedElements(@NonNull String backStackKey, BaseFragment2 fragment, boolean animate, boolean addToStack,
                                               @NonNull View[] element, String[] transitionName)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (addToStack)
                backStacks.get(backStackKey).push(fragment);

            FragmentManager fragmentHost = getSupportFragmentManager();
            FragmentTransaction transactionBuilder = fragmentHost.beginTransaction();

            // The outgoing page fades out while the new page slides in and the shared views move
            // between them with sharedElementTransition.
            fragmentHost.findFragmentById(R.id.fragment_container).setExitTransition(fadeTransition);

            fragment.setSharedElementEnterTransition(sharedElementTransition);
            fragment.setSharedElementReturnTransition(sharedElementTransition);

            fragment.setEnterTransition(slideTransition);
            fragment.setExitTransition(fadeTransition);

            // Lets the fragment manager reorder and optimise the operations in this transaction,
            // which shared element transitions between fragments depend on.
            transactionBuilder.setReorderingAllowed(true);

            transactionBuilder.replace(R.id.fragment_container, fragment);


            AppUtils.logDebug("nbr shared element :" + element.length);


            for (int i = 0; i < element.length; i++)
            {
                View view = element[i];
                String name = transitionName[i];

                AppUtils.logDebug("addSharedElement" + view.getClass() + "   transitionName=" + name);
                transactionBuilder.addSharedElement(view, name);
            }

            transactionBuilder.commit();
        } else
        {
            // Below Lollipop the shared views are ignored and the page opens through the normal
            // path with its animation and stack handling.
            openFragment(backStackKey, fragment, animate, addToStack);
        }
    }

    /**
     * Handles three cases: a tab whose stack is empty gets its root page built and pushed;
     * reselecting the current tab pops it back to its root; and switching to another tab shows
     * that tab's top fragment without pushing it. Colours are updated in every case, and true is
     * returned so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int selectedTabId = item.getItemId();
        String selectedTabKey = null;
        switch (selectedTabId)
        {
            case R.id.tab_liste_projets:
                selectedTabKey = "INDEX_PROJET";
                break;
            case R.id.tab_a_propos:
                selectedTabKey = "INDEX_APROPOS";
                break;
            case R.id.tab_profil:
                selectedTabKey = "INDEX_PROFIL";
                break;
        }

        // mise a jour de la currentTabKey puis ajout de la page d'accueil dans le stack si vide.
        if (backStacks.get(selectedTabKey).size() == 0)
        {
            currentTabKey = selectedTabKey;

            switch (selectedTabId)
            {
                case R.id.tab_liste_projets:
                    openFragment(currentTabKey, ProjectListFragment.newInstance(), false, true);
                    break;
                case R.id.tab_a_propos:
                    openFragment(currentTabKey, AboutFragment.newInstance(), false, true);
                    break;
                case R.id.tab_profil:
                    openFragment(currentTabKey, ProfileFragment.newInstance(), false, true);
                    break;
            }

        } else
        {
            // Tapping the tab that is already open acts as "back to the top", which reduces its
            // stack to the root page.
            if (selectedTabKey.equals(currentTabKey))
            {
                currentTabKey = selectedTabKey;
                popToRoot();
            } else
            {
                currentTabKey = selectedTabKey;

                // The top of the stack is the page left open on that tab. For example, project
                // list plus one detail, then profile, then back to the project tab shows the
                // detail again.
                BaseFragment2 topFragment = backStacks.get(currentTabKey).lastElement();

                openFragment(currentTabKey, topFragment, false, false);
            }
        }

        applyTabColors(selectedTabId);

        return true;
    }

    /**
     * Marks the item as checked and then calls the selection handler directly, so the stack and
     * the colours follow a tab change made in code.
     */
    public void selectTab(int tabId)
    {
        MenuItem item = navigationView.getMenu().findItem(tabId);
        item.setChecked(true);
        onNavigationItemSelected(item);
    }


    // mis à jour des colors et couleur de la ui ;)///////////////////////////////////////

    protected int getTabStatusBarColor(int selectedTabId)
    {
        int nativeColorId = 0;
        switch (selectedTabId)
        {
            case R.id.tab_liste_projets:
                nativeColorId = R.color.colorPrimaryDark;
                break;
            case R.id.tab_a_propos:
                nativeColorId = R.color.ui_orange_dark;
                break;
            case R.id.tab_profil:
                nativeColorId = R.color.ui_green_dark;
                break;
        }


        return nativeColorId;
    }

    /**
     * Builds each tab's list the first time it is needed and then reuses the cached field. The
     * checked state comes before the empty state set, because the empty set matches every state
     * and the first matching entry wins; reversing them would paint checked items grey. An unknown
     * id returns null.
     */
    protected ColorStateList getTabColorList(int selectedTabId)
    {
        switch (selectedTabId)
        {
            case R.id.tab_profil:
                if (profileColorList == null)
                {
                    profileColorList = new ColorStateList(
                            new int[][]
                            {
                                    new int[]{android.R.attr.state_checked},
                                    new int[]{}
                            }
                            ,
                            new int[]
                            {
                                    ContextCompat.getColor(this, R.color.ui_green_normal),
                                    ContextCompat.getColor(this, R.color.unselectedTextColor)
                            }
                    );
                }
                return profileColorList;
            case R.id.tab_liste_projets:
                if (projectColorList == null)
                {
                    projectColorList = new ColorStateList(
                            new int[][]
                            {
                                    new int[]{android.R.attr.state_checked},
                                    new int[]{}
                            },
                            new int[]
                            {
                                    ContextCompat.getColor(this, R.color.ui_blue_normal),
                                    ContextCompat.getColor(this, R.color.unselectedTextColor)
                            }
                    );
                }
                return projectColorList;

            case R.id.tab_a_propos:
                if (aboutColorList == null)
                {
                    aboutColorList = new ColorStateList(
                            new int[][]
                            {
                                    new int[]{android.R.attr.state_checked},
                                    new int[]{}
                            },
                            new int[]
                            {
                                    ContextCompat.getColor(this, R.color.ui_orange_normal),
                                    ContextCompat.getColor(this, R.color.unselectedTextColor)
                            }
                    );
                }
                return aboutColorList;

        }


        return null;
    }


    /**
     * Called from onCreate and overridden by the tablet subclass, which registers a different
     * receiver under a different action.
     */
    protected void registerOpenProjectReceiver()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(openProjectReceiver, new IntentFilter("ACTION_OUVRIR_PROJET"));
    }

    /**
     * The counterpart called from onDestroy, so whichever receiver was registered gets removed.
     */
    protected void unregisterOpenProjectReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openProjectReceiver);
    }

    /**
     * Pops one page at a time until only the root is left, with each popFragment committing its
     * own transaction. A stack with zero or one entry is left untouched. Example: a stack of three
     * leads to two pops, and the root ends up shown.
     */
    public void popToRoot()
    {
        Stack<BaseFragment2> fragmentStack = backStacks.get(currentTabKey);
        while (fragmentStack.size() > 1)
        {
            popFragment();
        }
    }

    /**
     * Needs at least two entries on the current stack, because the page below the top is read
     * before popping. That page replaces the top in the container.
     */
    public void popFragment()
    {
        Stack<BaseFragment2> fragmentStack = backStacks.get(currentTabKey);
        // Read before the pop, because after pop() the index size() - 2 would point one entry
        // lower.
        final BaseFragment2 previousFragment = fragmentStack.elementAt(fragmentStack.size() - 2);
        fragmentStack.pop();
        FragmentManager fragmentHost = getSupportFragmentManager();
        FragmentTransaction transactionBuilder = fragmentHost.beginTransaction();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BaseFragment2 top = (BaseFragment2) fragmentHost.findFragmentById(R.id.fragment_container);
            // When the shown page still has a view, the revealed page fades in. Otherwise no
            // transition is set and only the exit animation is used.
            if (top != null && top.getView() != null)
            {
                previousFragment.setEnterTransition(fadeTransition);
            } else
            {
                if (previousFragment.getEnterTransition() != null)
                {
                    previousFragment.setEnterTransition(null);
                }
                // The 0 enter resource means no entry animation; only the leaving page plays
                // reverse_exit_animation.
                transactionBuilder.setCustomAnimations(0, R.anim.reverse_exit_animation);
            }
        } else
        {
            transactionBuilder.setCustomAnimations(0, R.anim.reverse_exit_animation);
        }

        transactionBuilder.replace(R.id.fragment_container, previousFragment);
        transactionBuilder.commit();

        // Posted so it runs after the current message. The transitions set above are cleared, so
        // they do not replay the next time this fragment is shown through openFragment.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (previousFragment != null)
                    {
                        previousFragment.setExitTransition(null);
                        previousFragment.setEnterTransition(null);
                    }
                }
            });
    }

    /**
     * Forwards every result to the top page of the current tab. An empty stack has no page to
     * receive it, so the result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppUtils.logDebug("onActivityResult request code = " + requestCode);

        int stackSize = backStacks.get(currentTabKey).size();

        if (stackSize == 0) return;

        BaseFragment2 fragment;

        AppUtils.logDebug("onActivityResult result Code = " + resultCode);

        fragment = backStacks.get(currentTabKey).lastElement();

        fragment.handleResult(requestCode, resultCode, data);
    }


    //gestion du systéme de boutton back (sur le terminal).////////////////////

    @Override
    public void onBackPressed()
    {
        // compte le nombre de Fragment empilé
        int stackSize = backStacks.get(currentTabKey).size();

        // On a tab root the back key only exits on a second press within 1000 ms. Example: presses
        // at 0 and 700 ms finish the activity; presses at 0 and 1500 ms show the toast again and
        // restart the timer.
        if (stackSize == 1)
        {
            if (System.currentTimeMillis() - lastBackPressTime > 1000)
            {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), R.string.message_toast_pression_back, Toast.LENGTH_SHORT).show();
            } else
            {
                finish();
            }
        } else
        {
            // The top page gets first refusal, for example to close something of its own. Only an
            // unhandled press pops the stack.
            boolean handled = ((BaseFragment) backStacks.get(currentTabKey).lastElement()).handleBackPress();
            if (!handled)
                popFragment();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: the device type is read first, the window feature is requested before
     * setContentView, the receiver is registered and the stacks are created before selectTab, and
     * the shortcut intent is handled last, once the project tab exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onCreate         savedInstanceState null?" + (savedInstanceState == null));
        super.onCreate(savedInstanceState);
        SharedPreferences preferencesGenerale = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String typeDevice = preferencesGenerale.getString("Type_Device", null);


        // When no device type is stored yet, DeviceHelper.configureScreenOrientation runs first
        // and the preference is read again, with SMARTPHONE as the fallback if it is still absent.
        if (typeDevice == null)
        {
            DeviceHelper.configureScreenOrientation(this);

            typeDevice = preferencesGenerale.getString("Type_Device", DeviceType.SMARTPHONE.name());
        }

        deviceType = DeviceType.valueOf(typeDevice);

        // requestFeature only works before content is added, so it has to precede setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        RequestManager.getInstance(getApplicationContext()).cancelAll();
        // Registered before the shortcut block below sends ACTION_OUVRIR_PROJET, so the broadcast
        // has a receiver.
        registerOpenProjectReceiver();
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            sharedElementTransition = new SharedTransition();

            fadeTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
            explodeTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
            slideTransition = TransitionInflater.from(this).inflateTransition(R.transition.animation_slide);
        } else
        {
            legacyToolbarHelper = new LegacyToolbarHelper(this);
            legacyToolbarHelper.setEnabled(true);
            legacyToolbarHelper.setRippleEnabled(true);
            legacyToolbarHelper.setDimAmount(0.4f);
        }

        contentContainer = findViewById(R.id.fragment_container);
        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(this);

        // The stacks must exist before selectTab, because onNavigationItemSelected reads the
        // selected tab's stack at once.
        backStacks = new HashMap<>();
        backStacks.put("INDEX_PROJET", new Stack<BaseFragment2>());
        backStacks.put("INDEX_PROFIL", new Stack<BaseFragment2>());
        backStacks.put("INDEX_APROPOS", new Stack<BaseFragment2>());

        // Builds the project list root. Its transaction is still pending when a shortcut calls
        // openNewProject later in this method.
        selectTab(R.id.tab_liste_projets);


        // verrification si le tutoriel a été lu.//////////////////////////////////////////

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean tutorialShown = preferences.getBoolean("MPV2_tutorial_general", false);


        // A value of -1 means the key is absent, and the tutorial is shown only once an update
        // date has been stored.
        long dateDerniereMAJ = preferencesGenerale.getLong("date_derniere_maj", -1);


        // commit() writes the flag synchronously, so the tutorial is shown once and not again on
        // the next launch.
        if (!tutorialShown && dateDerniereMAJ != -1)
        {
            TutorialDialogFragment tutorialDialogFragment = TutorialDialogFragment.newInstance(0);
            tutorialDialogFragment.show(getSupportFragmentManager(), "TutorialDialogFragment");
            preferences.edit().putBoolean("MPV2_tutorial_general", true).commit();
        }


        // gestion des shortcut: //////////////////////////////////////////////////////////

        if (getIntent().getAction() != null && deviceType == DeviceType.SMARTPHONE)
        {
            // Only the non-tablet shortcut actions are handled here, and only on smartphones; the
            // tablet subclass handles its own action names after this method returns.
            if (getIntent().getAction().equals("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET"))
            {

                AppUtils.logDebug(getClass() + " onCreate ");
                AppUtils.logDebug(getClass() + "  ACTION_NOUVEAU_PROJET  ");

                openNewProject(getIntent().getExtras());

            } else if (getIntent().getAction().equals("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET"))
            {
                AppUtils.sendLocalBroadcast(this, getIntent().getExtras(), "ACTION_OUVRIR_PROJET");
            }
        }

        AppUtils.logWarning(getClass().getSimpleName() + " fin de onCreate");
    }


    @Override
    public void onDestroy()
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onDestroy");

        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterOpenProjectReceiver();

        RequestManager.getInstance(getApplicationContext()).stopQueue();
        super.onDestroy();
    }

    /**
     * Handles the same two shortcut actions as onCreate when the activity receives a new intent,
     * but without the device-type check.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        AppUtils.logWarning(getClass().getSimpleName() + " onNewIntent " + intent);

        if (intent != null && intent.getAction() != null)
        {
            if (intent.getAction().equals("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET"))
            {
                AppUtils.sendLocalBroadcast(this, intent.getExtras(), "ACTION_OUVRIR_PROJET");
            } else if (intent.getAction().equals("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET"))
            {
                openNewProject(intent.getExtras());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onPause");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onSaveInstanceState");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStart()
    {
        AppUtils.logWarning(getClass().getSimpleName() + " onStart");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        // isChangingConfigurations shows whether this stop is part of a configuration change
        // rather than the user leaving.
        AppUtils.logWarning(getClass().getSimpleName() + " onStop   isChangingConfigurations=" + isChangingConfigurations());
        super.onStop();
    }
}
