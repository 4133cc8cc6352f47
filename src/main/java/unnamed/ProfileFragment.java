/*
 * Hosts the profile screen: a toolbar above a two-tab ViewPager whose first tab is the login
 * fragment and second the profile information fragment. On first display it shows a one-time
 * tutorial dialog guarded by a preference flag, and it opens the information tab directly when a
 * profile is already configured. onActivityResult handles request code 12, the code
 * ProfileInfoFragment uses when picking a logo: the image is saved as a resized file or a decoded
 * bitmap through ProjectHelper.FileHelper, and the resulting path is stored in preferences. A
 * local broadcast receiver registered in onCreate and unregistered in onDestroy switches to the
 * information tab when a profile refresh action arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Un fragment de profil avec deux onglets : compte et informations.
 * <p>
 */
public class ProfileFragment extends BaseFragment {

    // les composants graphiques
    private Toolbar toolbar;
    /**
     * Kept as a field because the broadcast receiver switches its page.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.profileoptions_fragment, container, false);

        // Indiquer que ce fragment possède des menus dans la toolbar
        setHasOptionsMenu(true);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.profil));
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two tabs.
        final ProfileTabsAdapter mViewPagerAdapter = new ProfileTabsAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = rootView.findViewById(R.id.view_pager);
        // Child fragment manager, so the tab fragments belong to this fragment rather than to the
        // activity.
        viewPager.setAdapter(mViewPagerAdapter);

        TabLayout tabsLayout = rootView.findViewById(R.id.tabs);
        // Builds one tab per adapter page, titled by getPageTitle.
        tabsLayout.setupWithViewPager(viewPager);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // affichage du dialogue à la premiere visite
        if (!sharedPrefs.getBoolean("MPV2_tutorial_profile", false)) {
            TutorialDialogFragment.newInstance(1).show(getFragmentManager(), "TutorialDialogFragment");
            sharedPrefs.edit().putBoolean("MPV2_tutorial_profile", true).commit();
        }

        // Index 1 is the information tab; a configured profile skips the login tab.
        if (ProjectHelper.ProjectCalculations.isProfileConfigured(getContext())) viewPager.setCurrentItem(1);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.logDebug("je suis la result Code=" + resultCode);
        // 12 : choix d'une image
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.logDebug("je suis la 1");
                if (data != null) {
                    AppUtils.logDebug("je suis la 2");
                    // this is the image selected by the user
                    final Uri imageUri = data.getData();

                    try {
                        AppUtils.logDebug("URI : " + imageUri.getPath());
                        String newPath = null;
                        // on recupere le vrai path
                        String imagePath = ProjectHelper.UriPathResolver.getPathFromUri(getContext(), imageUri);

                        // A resolved file path is resized and saved; otherwise only Uris accepted
                        // by one of the two helper checks and carrying an authority are read as a
                        // stream. Any other unresolved Uri leaves newPath null.
                        if (imagePath == null) {
                            if (ProjectHelper.UriPathResolver.isGooglePhotosContentProvider(imageUri) || ProjectHelper.UriPathResolver.isGoogleDriveUri(imageUri)) {
                                if (imageUri.getAuthority() != null) {
                                    try {
                                        InputStream is = getContext().getContentResolver().openInputStream(imageUri);
                                        // The stream is decoded into a bitmap and saved through
                                        // saveLogo, whose result becomes the stored path.
                                        newPath = ProjectHelper.FileHelper.saveLogo(BitmapFactory.decodeStream(is));
                                        is.close();
                                    } catch (Exception e) {
                                        AppUtils.logError("Exception ", e);
                                    }
                                }
                            }

                        } else {
                            // ... on recupere l'image enregistre
                            newPath = ProjectHelper.FileHelper.saveResizedImage(imagePath);
                        }

                        // Null means no copy was saved: the user sees the generic failure message
                        // and the stored logo path is left unchanged.
                        if (newPath == null) {
                            Toast.makeText(getContext(), getResources().getString(R.string.response_ko), Toast.LENGTH_LONG).show();
                            return;
                        }

                        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

                        // Removing the key in its own commit first guarantees a change
                        // notification for "id_profil_logo" even when the new path equals the old
                        // one; ProfileInfoFragment reloads its logo view on such notifications.
                        sharedPrefs.edit().remove("id_profil_logo").commit();
                        sharedPrefs.edit().putString("id_profil_logo", newPath).commit();

                        AppUtils.logDebug("newPath " + newPath);
                    } catch (Exception e) {
                        AppUtils.logError("Exception ", e);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is undone in onDestroy(), which uses the same receiver instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(profileUpdateReceiver, new IntentFilter("ACTION_ACTUALISER_AFFICHAGE_PROFIL"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes items other fragments put in the shared toolbar; this fragment adds none of its
        // own.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(profileUpdateReceiver);
    }

    /**
     * Page positions are fixed, 0 for login and 1 for information; FragmentPagerAdapter calls
     * getItem only when a page's fragment is not already held by the child fragment manager.
     */
    public class ProfileTabsAdapter extends FragmentPagerAdapter {

        public ProfileTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; any other position returns null
            // from both.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DistributorLoginFragment.newInstance();
                case 1:
                    return ProfileInfoFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.my_account);
                case 1:
                    return getResources().getString(R.string.profile_informations);
                default:
                    return null;
            }
        }
    }

    public static ProfileFragment newInstance() {
        // The arguments bundle is empty; the fragment is created the same way every time.
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initialised when the fragment is constructed, so it is non-null by the time onCreate
     * registers it.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again before acting, then moves to page 1 with smooth scrolling.
            if (intent.getAction() != null && intent.getAction().equals("ACTION_ACTUALISER_AFFICHAGE_PROFIL")) {
                // on affiche l'onglet des informations du profil
                viewPager.setCurrentItem(1, true);
            }
        }
    };
}
