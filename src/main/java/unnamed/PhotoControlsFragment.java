/*
 * Runs the control layer of the photo screen: back, help, camera switch and timer buttons, plus a
 * two page tutorial pager that opens and closes with a circular reveal. Views are bound in
 * onViewCreated. Then, 250 ms after onActivityCreated, a posted check shows the tutorial if it has
 * not been seen and refreshes the buttons. Button state comes from two default preference flags,
 * retardateur_actif for the timer and MPV2_tutorial_photo for the tutorial, plus the helpEnabled
 * field and the camera facing reported by a host implementing PhotoCaptureListener. hideControls,
 * showControls and updateControls touch bound views, so they work only after onViewCreated.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

public class PhotoControlsFragment extends Fragment {
	
	/**
	 * Defaults to true and may be set before the view exists; onViewCreated and updateControls
	 * apply it to the help button.
	 */
	private boolean helpEnabled = true;
	private ImageButton helpButton, cameraSwitchButton, timerButton, backButton;

	private ViewPager viewPager;
	// Calque affiché pendant le tutoriel, un clic le referme
	private View helpOverlay;
	private View topBar;


	private OnClickListener helpClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showHelp();
		}
	};

	/**
	 * Closes the tutorial with a shrinking circular reveal. The center sits at 85% of the pager's
	 * width and 90% of its height. The start radius is the distance from there to the top left
	 * corner, the farthest one, so the circle first covers the whole pager. For example, a 1000 x
	 * 2000 px pager gives center (850, 1800) and a radius of about 1990.6.
	 */
	private OnClickListener revealClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

				int centerX = (int) (viewPager.getWidth() * 0.85);
				int centerY = (int) (viewPager.getHeight() * 0.9);
				float radius = (float) Math.hypot(centerX, centerY);
				Animator reveal = ViewAnimationUtils.createCircularReveal(viewPager, centerX, centerY, radius, 0);
				reveal.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						// Visibility changes wait for the animation end so the shrink stays
						// visible; the overlay becomes GONE so it stops catching clicks.
						viewPager.setVisibility(View.INVISIBLE);
						helpOverlay.setVisibility(View.GONE);
					}
				});
				reveal.start();
			} else {
				// Below API 21 there is no circular reveal, so both views are hidden at once.
				viewPager.setVisibility(View.INVISIBLE);
				helpOverlay.setVisibility(View.GONE);
			}
		}
	};

	// ///////////////////////////////////////////////////////////
	//
	// Actions
	//
	// ///////////////////////////////////////////////////////////

	public static PhotoControlsFragment newInstance() {

		// An empty arguments bundle is attached; nothing in this class reads arguments.
		Bundle arguments = new Bundle();

		PhotoControlsFragment instance = new PhotoControlsFragment();
		instance.setArguments(arguments);
		return instance;
	}

	private void logEvent(String eventName, Integer buttonId, String action) {
		Bundle params = new Bundle();
		// Only non-null extras are put into the bundle.
		if(buttonId != null) params.putInt("buttonID", buttonId);
		if(action != null) params.putString("action", action);

		MPVApplication.analytics.logEvent(eventName, params);
	}

	private void toggleTimer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		// The flag defaults to false; the logged action names the state being switched to,
		// desactiver when the timer is on now and activer otherwise.
		boolean retardateurActif = prefs.getBoolean("retardateur_actif", false);
		logEvent("PHOTO_retardateur", null, retardateurActif ? "desactiver" : "activer");
		// commit saves synchronously, so updateControls below already reads the new value.
		prefs.edit().putBoolean("retardateur_actif", !retardateurActif).commit();
		updateControls();
	}

	/**
	 * If getActivity() does not implement PhotoCaptureListener, the click is only logged.
	 */
	private void switchCamera() {
		logEvent("PHOTO_basculerCamera", null, null);
		// The camera switch and the icon refresh happen only when the host implements
		// PhotoCaptureListener; changerCamera is passed null.
		if (getActivity() instanceof PhotoCaptureListener) {
			((PhotoCaptureListener)getActivity()).changerCamera(null);
			updateControls();
		}
	}

	/**
	 * The tutorial is marked as seen before it is shown, so the delayed check in onActivityCreated(...) never
	 * shows it again. The overlay is made visible first so a click on it can close the tutorial.
	 */
	private void showHelp() {
		logEvent("PHOTO_aide", null, null);
		PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("MPV2_tutorial_photo",
				true).commit();
		helpOverlay.setVisibility(View.VISIBLE);
		// Animates only on API 21+ and when isAdded() holds. Otherwise the pager just appears.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP  && isAdded()) {
			viewPager.measure(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			int centerX = (int) (viewPager.getWidth() * 0.85);
			int centerY = (int) (viewPager.getHeight() * 0.9);
			// Uses the same geometry as the closing reveal but grows from 0 to the radius; the
			// pager is made visible before start so the animation has content to draw.
			float radius = (float) Math.hypot(centerX, centerY);
			if (!isAdded()) return;
			Animator reveal = ViewAnimationUtils.createCircularReveal(viewPager, centerX, centerY, 0, radius);
			viewPager.setVisibility(View.VISIBLE);
			reveal.start();
		} else {
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	// ///////////////////////////////////////////////////////////
	//
	// Life cycle
	//
	// ///////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout; all view lookups wait for onViewCreated.
		View v = inflater.inflate(
				R.layout.fragment_gallery_camera_layout_controles, container,
				false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		topBar = view.findViewById(R.id.top_bar);
		helpOverlay = view.findViewById(R.id.over_tutorial);
		// A click on the overlay runs the closing reveal.
		helpOverlay.setOnClickListener(revealClickListener);

		helpButton = (ImageButton) view
				.findViewById(R.id.controles_bouton_aide);
		helpButton.setOnClickListener(helpClickListener);
		backButton = (ImageButton) view.findViewById(R.id.photo_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to the host activity's back handling.
				getActivity().onBackPressed();
			}
		});
		cameraSwitchButton = (ImageButton) view
				.findViewById(R.id.controles_bouton_changer_camera);
		cameraSwitchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		timerButton = (ImageButton) view
				.findViewById(R.id.controles_bouton_retardateur);
		timerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleTimer();
			}
		});
		
		viewPager = (ViewPager) view.findViewById(R.id.tutorial_viewpager);
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		// Serves two GifInfoFragment pages built from image, title and description resources;
		// using getChildFragmentManager keeps the page fragments owned by this fragment.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				int imageRes, titleRes, descriptionRes;
				switch (position) {
				case 0:
					imageRes = R.drawable.mpv_application_screenshot_3;
					titleRes = R.string.photo_help_title_1;
					descriptionRes = R.string.photo_help_description_1;
					break;

				case 1:
					imageRes = R.drawable.mpv_application_screenshot_5;
					titleRes = R.string.photo_help_title_2;
					descriptionRes = R.string.photo_help_description_2;
					break;

				default:
					// FragmentPagerAdapter asks only for positions below getCount, which is 2, so
					// this branch is not reached.
					imageRes = R.drawable.gabarit;
					titleRes = R.string.couleur;
					descriptionRes = R.string.couleur;
					break;
				}

				fragment = GifInfoFragment.newInstance(imageRes, titleRes,
						descriptionRes);

				return fragment;
			}
		};
		
		viewPager.setAdapter(adapter);
		
		indicator.setClickable(true);
		// The indicator is bound only after the adapter is set, since it reads the page count from
		// the pager's adapter.
		indicator.setViewPager(viewPager);
		
		// Applies a helpEnabled value that may have been set before the view existed.
		helpButton.setVisibility(helpEnabled ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Nothing is posted if the fragment is already detached.
		if (!isAdded()) return;
		
		// isAdded() is checked again inside the runnable because it may change during the 250 ms delay.
		// The tutorial opens automatically only while help is enabled and "MPV2_tutorial_photo" is
		// false.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isAdded())
					return;
				boolean shouldShowHelp = false;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()); 
				shouldShowHelp = helpEnabled && !prefs.getBoolean("MPV2_tutorial_photo", false);
				if (shouldShowHelp)
					showHelp();
				
				// Runs whether or not the tutorial opened, so the timer and switch icons always
				// match the saved state after start.
				updateControls();
			}
		}, 250);
	}
	
	// ///////////////////////////////////////////////////////////
	//
	// Autres Méthodes
	//
	// ///////////////////////////////////////////////////////////

	public void updateControls() {

		ColorStateList colorStateList = null;

		// The timer flag picks both the tint color and the icon.
		if (PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("retardateur_actif",
				false)) {
			// A ColorStateList with one empty state set matches every state, so the button gets a
			// single color whether it is pressed, focused or idle.
			colorStateList = new ColorStateList(
					new int[][] { new int[0] },
					new int[] { ContextCompat.getColor(getContext(), R.color.setting) });
			timerButton.setImageResource(R.drawable.camera_timer_activated);
		} else {
			colorStateList = new ColorStateList(
					new int[][] { new int[0] },
					new int[] { ContextCompat.getColor(getContext(), R.color.param_bouton) });
			timerButton.setImageResource(R.drawable.camera_timer_desactivated);
		}

		AppUtils.tintImage(timerButton, colorStateList);
		
		// The switch icon shows on for the front camera and off otherwise; without a
		// PhotoCaptureListener host it is left as it was.
		if (getActivity() != null && getActivity() instanceof PhotoCaptureListener) {
			if (((PhotoCaptureListener)getActivity()).getMode() == PhotoActivity.CameraFacing.Front)
				cameraSwitchButton.setImageResource(R.drawable.camera_toggle_on);
			else
				cameraSwitchButton.setImageResource(R.drawable.camera_toggle_off);
		}
		if (helpEnabled)
			helpButton.setVisibility(View.VISIBLE);
		else
			helpButton.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Stores the value first so it takes effect when the view is bound; before onViewCreated
	 * helpButton is null and only the field changes.
	 */
	public void setHelpEnabled(boolean enabled) {
		helpEnabled = enabled;
		if (helpButton == null)
			return;
		helpButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	public void onOffsetChanged(float xOffset, float yOffset) {
	}

	public void hideControls(float xOffset, float yOffset) {
		// Hides the top bar and all four buttons; onViewCreated must already have bound them.
		topBar.setVisibility(View.INVISIBLE);
		helpButton.setVisibility(View.INVISIBLE);
		cameraSwitchButton.setVisibility(View.INVISIBLE);
		timerButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);
	}

	public void showControls() {
		topBar.setVisibility(View.VISIBLE);
		// Restores every control, but shows the help button only while helpEnabled holds.
		helpButton.setVisibility(helpEnabled ? View.VISIBLE : View.INVISIBLE);
		cameraSwitchButton.setVisibility(View.VISIBLE);
		timerButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
	}

}
