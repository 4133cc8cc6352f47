/*
 * Shows the active products as a list grouped under section headers and opens a chosen product's
 * details, in a bottom sheet on smartphones or in a side pane on other device types. onViewCreated
 * reads the project id and device type, wires the toolbar, sizes the details sheet from the status
 * bar, action bar and any display cutout, and then calls loadItems. loadItems fetches the project
 * and its stats, keeps only products that pass isEligible and inserts a header string whenever the
 * section changes. The inner adapter renders strings as headers and products as rows. Row taps
 * come back through ItemListener to onItemClicked, and checking a row's radio button stores that
 * product on the project and goes back.
 */
package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import eu.dallevo.android.mpv.MPVApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.OnCompositionLoadedListener;

public class ProductListFragment extends BaseFragment implements ItemListener {

	/**
	 * Argument key under which newInstance stores the project id and onViewCreated reads it back.
	 */
	private static final String PROJECT_ID = "idprojet";

	/**
	 * SMARTPHONE selects the bottom-sheet layout; every other value selects the side-pane layout.
	 */
	private DeviceType mDeviceType;
	private int mProjectId;
	/**
	 * Loaded in loadItems; the adapter compares its recorder id with each row's id to pick the
	 * checked radio button, so loadItems must run before any row is bound.
	 */
	private Recording mProject;

	private Toolbar toolbar;
	/**
	 * Set only on API 23 and up; while set, it replaces the static navigation icons and its
	 * progress follows the sheet's slide offset.
	 */
	private LottieDrawable mCloseAnimation;
	private FrameLayout vDetailContainer;
	private FrameLayout bottomSheetFrame;
	private BottomSheetBehavior<View> bottomSheetBehavior;
	private RecyclerView mRecyclerView;

	/**
	 * Reference of the last clicked product, shown as the title once the sheet is more than 0.75
	 * open.
	 */
	private String mTitle;
	private ProductAdapter mAdapter;
	/**
	 * Result of computeProjectStats: indexes 0 and 1 are cast to Integer and index 4 to
	 * Resolution2, and they are passed to isEligible both when the list is built and when each row
	 * is bound.
	 */
	private Object[] filterParams;
	/**
	 * Set once the checked product's details have been opened during binding, so later rebinds of
	 * that row don't open them again.
	 */
	private boolean mDetailsOpened;

	/**
	 * Puts only the non-null values into the Bundle; onItemClicked passes no id and uses the
	 * product reference as the action.
	 */
	private void trackEvent(String event, Integer itemID, String action) {
		Bundle params = new Bundle();
		if (itemID != null) {
			params.putInt("buttonID", itemID);
		}
		if(action != null) {
			params.putString("action", action);
		}
		MPVApplication.analytics.logEvent(event, params);
	}

	public ProductListFragment() {
	}

	/**
	 * Needs toolbar to be assigned first. The Lottie composition loads from the asset through a
	 * callback, while the drawable is attached to the toolbar right away; below API 23 a static
	 * drawable is used instead.
	 */
	private void setupNavigationIcon() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mCloseAnimation = new LottieDrawable();
			LottieComposition.Factory.fromAssetFileName(getContext(), "fleche_croix.json",
					new OnCompositionLoadedListener() {
						@Override
						public void onCompositionLoaded(LottieComposition composition) {
							mCloseAnimation.setComposition(composition);
						}
					});

			// Runs on a later pass of this thread's message loop, after this method has returned,
			// to give the drawable a small nonzero progress and lay out the toolbar again.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mCloseAnimation.setProgress(0.01f);
					toolbar.requestLayout();
				}
			});

			toolbar.setNavigationIcon(mCloseAnimation);
		} else {
			toolbar.setNavigationIcon(R.drawable.ic_map);
		}
	}

	/**
	 * Use this factory rather than the bare constructor, because onViewCreated reads the project
	 * id from the arguments and getArguments() would be null otherwise.
	 */
	public static ProductListFragment newInstance(int projectId) {
		Bundle arguments = new Bundle();
		arguments.putInt(PROJECT_ID, projectId);
		ProductListFragment fragment = new ProductListFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_objectif_list, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items already in the menu, so only this fragment's menu is
		// shown.
		menu.clear();
		inflater.inflate(R.menu.menu_list_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mProjectId = getArguments().getInt(PROJECT_ID);
		// The stored name must match a DeviceType constant, since valueOf throws otherwise; when
		// nothing is stored, SMARTPHONE is used.
		mDeviceType = DeviceType.valueOf(PreferenceManager.getDefaultSharedPreferences(
				getContext().getApplicationContext()).getString("Type_Device",
				DeviceType.SMARTPHONE.name()));
		setHasOptionsMenu(true);

		toolbar = view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		// The navigation icon acts as the activity's back press instead of doing anything here.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		setupNavigationIcon();

		// Taken as the toolbar's title view; onSlide moves it and swaps its text.
		final TextView titleTextView = AppUtils.findFirstTextView(toolbar);

		mRecyclerView = view.findViewById(R.id.recycler_objectif);
		mAdapter = new ProductAdapter(this);
		mRecyclerView.setAdapter(mAdapter);

		bottomSheetFrame = view.findViewById(R.id.obj_list_details_frame);
		vDetailContainer = view.findViewById(R.id.obj_list_details_container);

		// Stays 0 when the theme does not resolve actionBarSize.
		int actionbarHeight = 0;
		TypedValue tv = new TypedValue();

		if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		boolean notch = false;
		// A cutout counts only on API 28 and up, and only when it reaches into the top edge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout cutout = getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (cutout != null && cutout.getSafeInsetTop() > 0) {
				notch = true;
			}
		}
		AppUtils.logDebug("encoche  ? " + notch);
		AppUtils.logDebug("Outils.getStatusBarHeight(getResources())  ? " + AppUtils.getStatusBarHeight(getResources()));
		AppUtils.logDebug("actionbarHeight  ? " + actionbarHeight);

		// space taken above the details sheet by the status bar and toolbars
		int pad = (getContext().getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT)
				? (notch ? actionbarHeight * 2 : AppUtils.getStatusBarHeight(getResources()) + actionbarHeight * 2)
				: actionbarHeight;

		// Worked example with a 24 px status bar and a 56 px action bar: in portrait without a
		// cutout, pad = 24 + 2 × 56 = 136; in portrait with a cutout it is 112; in landscape it is
		// 56.
		AppUtils.logDebug("pad  ? " + pad);

		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheetFrame.getLayoutParams();
		// The sheet frame starts below the status bar and one action bar, for example 24 + 56 = 80
		// px from the top.
		params.setMargins(0, AppUtils.getStatusBarHeight(getResources()) + actionbarHeight, 0, 0);

		params = (CoordinatorLayout.LayoutParams) vDetailContainer.getLayoutParams();
		// The sheet is the screen height minus pad, for example 1920 − 136 = 1784 px.
		params.height = AppUtils.getScreenSize(getActivity()).y - pad;
		vDetailContainer.setLayoutParams(params);

		// In the two-pane layout the sheet frame and its container take the right pane's width,
		// which is known only after layout; the listener removes itself so it runs just once.
		if (mDeviceType != DeviceType.SMARTPHONE) {
			final View rightPane = view.findViewById(R.id.details_container);
			rightPane.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							rightPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheetFrame.getLayoutParams();
							params.width = rightPane.getWidth();
							bottomSheetFrame.setLayoutParams(params);
							params = (CoordinatorLayout.LayoutParams) vDetailContainer.getLayoutParams();
							params.width = rightPane.getWidth();
							vDetailContainer.setLayoutParams(params);
						}
					});
		}

		// Hideable with collapsed skipped, so dragging down from expanded goes straight to hidden;
		// handleBackPress uses the same two states.
		bottomSheetBehavior = BottomSheetBehavior.from(vDetailContainer);
		bottomSheetBehavior.setHideable(true);
		bottomSheetBehavior.setSkipCollapsed(true);

		// Copied into a final local so the anonymous callback can read it.
		final int finalPad = pad;
		BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
			// The overlay view is looked up lazily and cached, one drawable is reused on every
			// slide, and expanded records which side of 0.75 the last offset fell on, so the icon
			// and title change only when that line is crossed.
			private View overlayView;
			private ColorDrawable overlayDrawable = new ColorDrawable();
			private boolean expanded = false;

			@Override
			public void onStateChanged(View bottomSheet, int newState) {

			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {

				// the fragment view may already be gone
				if (getView() == null) {
					return;
				}

				if (overlayView == null) {
					overlayView = getView().findViewById(R.id.obj_list_overlay);
				}

				// animate overlay frame color drawable
				int backgroundColor = ContextCompat.getColor(getContext(), R.color.md_black_1000);
				overlayDrawable.setColor(backgroundColor);
				// Alpha grows in step with the offset, up to 200 of 255 when fully open; an offset
				// of 0.5 gives 100.
				overlayDrawable.setAlpha((int) (200 * slideOffset));
				bottomSheetFrame.setBackground(overlayDrawable);

				//animate title and overlay position
				float titleTextTrans = 0f;
				float overlayPos = 0f;
				// Example with finalPad 136: at 0.7 the title and the overlay both move up by 136
				// × 0.4 ≈ 54 px; at 0.95 the overlay stays at −136 while the title sits at 136 −
				// 136 × 0.5 = 68; at or below 0.5 both stay at 0.
				if (slideOffset > 0.9) {
					titleTextTrans = finalPad - finalPad * (slideOffset - 0.9f) * 10;
					overlayPos = -finalPad;
				} else if (slideOffset > 0.5) {
					float pos = (slideOffset - 0.5f) * 2;
					titleTextTrans = -(finalPad * pos);
					overlayPos = titleTextTrans;

				}
				titleTextView.setTranslationY(titleTextTrans);
				if (overlayView != null) {
					overlayView.setTranslationY(overlayPos);
				}

				// Above 0.75 the title shows the product reference and, when there is no animated
				// icon, a close icon; at 0.75 or below the list title and the map icon come back.
				if (slideOffset > 0.75) {
					if (expanded == false) {
						expanded = true;
						if (mCloseAnimation == null) {
							toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
						}
						titleTextView.setText(mTitle);
					}
				} else if (expanded) {
					expanded = false;
					if (mCloseAnimation == null) {
						toolbar.setNavigationIcon(R.drawable.ic_map);
					}
					titleTextView.setText(R.string.titre_fragment_objectif_list);
				}

				// The animated icon's progress equals the offset, so its frame follows the drag.
				if (mCloseAnimation != null) {
					mCloseAnimation.setProgress(slideOffset);

				}
			}
		};

		bottomSheetBehavior.setBottomSheetCallback(callback);

		// Needs mAdapter, created above, because it ends by handing the built list to it.
		loadItems();

		onSetupComplete();

	}

	/**
	 * Only a check acts, never an uncheck: it saves the product's id on the project and then
	 * leaves through the activity's back press.
	 */
	public void onItemChecked(ObjectifBase objectif, boolean isChecked) {
		if (isChecked) {
			ProjectHelper.ProjectUpdater.updateProjectRecorder(getContext(), mProject, objectif.getId());
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onItemClicked(final ItemViewHolder holder, final ObjectifBase objectif) {
		trackEvent("Fiche_produit", null, objectif.getRef());
		mTitle = objectif.getRef();

		if (mDeviceType == DeviceType.SMARTPHONE) {
			Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.obj_list_details_container);
			if (currentFragment != null && (currentFragment == null || currentFragment instanceof ProductDetailFragment)) {
				((ProductDetailFragment) currentFragment).setProduct(objectif);
			} else {
				ProductDetailFragment newFragment = ProductDetailFragment.newInstance(objectif, false);
				newFragment.setTouchParent(vDetailContainer);
				getChildFragmentManager()
						.beginTransaction()
						.add(R.id.obj_list_details_container, newFragment)
						.commit();
			}
			// Expanding drives onSlide, which shows mTitle once the offset passes 0.75.
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		} else {
			Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.details_container);
			if (currentFragment != null && (currentFragment == null || currentFragment instanceof ProductDetailFragment)) {
				((ProductDetailFragment) currentFragment).setProduct(objectif);
			} else {
				ProductDetailFragment newFragment = ProductDetailFragment.newInstance(objectif, false);
				getChildFragmentManager()
						.beginTransaction()
						.add(R.id.details_container, newFragment)
						.commit();

			}
			toolbar.setTitle(mTitle);
		}
	}

	@Override
	public boolean handleBackPress() {
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty in this class; called at the end of onViewCreated, after loadItems.
	 */
	public void onSetupComplete() {

	}

	/**
	 * Keeps the products in query order and drops the ineligible ones, adding a header whenever an
	 * eligible product's section differs from the one before. If sections are interleaved in the
	 * query result, the same header appears more than once.
	 */
	public void loadItems() {

		mProject = ProjectHelper.DatabaseProvider.getProjectDao(getContext()).getById(mProjectId);
		filterParams = ProjectHelper.ProjectCalculations.computeProjectStats(getContext(), mProject);
		List<ObjectifBase> objectifList = ProjectHelper.DatabaseProvider.getRecorderDao(getContext()).findAllActive();

		// Distinct three-character prefixes, used only to size the list; a reference shorter than
		// three characters makes substring throw.
		Set<String> headers = new HashSet<>();
		for (ObjectifBase base : objectifList) {
			String ref = base.getRef();
			headers.add(ref.substring(0, 3));
		}

		List<Object> items = new ArrayList<>(objectifList.size() + headers.size());
		String currentHeader = null;
		for (int i = 0; i < objectifList.size(); i++) {
			ObjectifBase obj = objectifList.get(i);
			if (obj.isEligible((Integer) filterParams[0], (Resolution2) filterParams[4], (Integer) filterParams[1])) {
				AppUtils.logDebug("1 i= " + i + "   ref " + obj.getRef() + "    divers = " + obj.getDivers() + "    class " + obj.getClass().getName());
				// section header built from the third character of the reference
				int section = Integer.parseInt(obj.getRef().substring(2, 3) + "00");
				// A reference whose third character is 4 gives "4" + "00", which parses to 400 and
				// is formatted into the header; a non-digit third character makes parseInt throw.
				String header = getResources().getString(R.string.section_item6, section);
				// Consecutive products of the same section produce equal strings, so they share
				// one header.
				if (currentHeader == null || !currentHeader.equals(header)) {
					items.add(header);
					currentHeader = header;
				}
				items.add(obj);
			}
		}

		// Replaces the adapter's whole list and redraws every row.
		mAdapter.setItems(items);

	}

	/**
	 * Maps String entries to header rows (type 0) and ObjectifBase entries to product rows (type
	 * 1). Binding reads the fragment's mProject, filterParams and mDeviceType, so loadItems must
	 * have run first.
	 */
	class ProductAdapter extends RecyclerView.Adapter {

		private List<Object> items = new ArrayList<>();

		private final ItemListener listener;

		public ProductAdapter(ItemListener listener) {
			this.listener = listener;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (items.get(position) instanceof String) return 0;
			else return 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_objectif_header, parent, false);
				return new HeaderViewHolder(view);
			} else if (viewType == 1) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_objectif_product, parent, false);
				return new ItemViewHolder(view);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {
			// Holders are reused for other positions, so every bind refills all fields and
			// replaces both listeners.
			if (items.get(position) instanceof ObjectifBase) {
				final ObjectifBase item = (ObjectifBase) items.get(position);
				final ItemViewHolder holder = (ItemViewHolder) holderBase;

				// a recycled holder still carries the listener of its previous item
				holder.radioButton.setOnCheckedChangeListener(null);

				// The checked row is the item whose id equals the project count. On
				// non-smartphones its first bind also opens its details.
				if (mProject.getRecorderId() == item.getId()) {
					holder.radioButton.setChecked(true);
					if (mDeviceType != DeviceType.SMARTPHONE && !mDetailsOpened) {
						mDetailsOpened = true;
						ProductListFragment.this.onItemClicked(holder, item);
					}
				} else {
					holder.radioButton.setChecked(false);
				}

				holder.nameView.setText(item.getRef());
				// The list holds only products that passed the same isEligible check, so while
				// filterParams is unchanged the lock stays hidden.
				holder.lockOverlay.setVisibility(
						!item.isEligible((Integer) filterParams[0], (Resolution2) filterParams[4], (Integer) filterParams[1])
								? View.VISIBLE : View.INVISIBLE);

				int channels = item.getInputCount();

				// Kind 2 shows a literal "2". Otherwise the price is shown with a trailing ".0"
				// removed, so 12.0 becomes "12".
				if (item.getKind() == 2) {
					holder.detailView.setText(getResources().getString(R.string.infos_fragment_saisie_watts, channels, "2"));
				} else {
					// The pattern removes only a trailing ".0", so 12.5 stays "12.5" and 100.0
					// becomes "100".
					holder.detailView.setText(getResources()
							.getString(R.string.infos_fragment_saisie_watts, channels, (item.getMaxResolution() + "").replaceAll("\\.0$", "")));
				}

				AppUtils.logDebug("URL = " + item.getDescription());
				// A product without a URL shows a bundled image; otherwise the image loads into
				// the thumbnail with the holder's blank bitmap as placeholder.
				if (item.getUrl() == null || item.getUrl().isEmpty()) {
					holder.thumbnail.setImageResource(R.drawable.hors_objectifs);
				} else {
					AppUtils.loadImage(getResources(),
							item.getUrl(), holder.thumbnail,
							getResources().getDimensionPixelSize(R.dimen.icon_product_size),
							null,
							holder.placeholderBitmap);
				}

				// The listener is the fragment itself, so a row tap reaches onItemClicked.
				holder.clickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClicked(holder, item);
					}
				});

				// Attached after setChecked above, so setting the state while binding never calls
				// onItemChecked.
				holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onItemChecked(item, isChecked);
					}
				});

			} else if (items.get(position) instanceof String) {
				((HeaderViewHolder) holderBase).headerText.setText((String) items.get(position));
			}
		}

		/**
		 * Keeps the caller's list object itself, so later changes to that list show up in this
		 * adapter.
		 */
		public void setItems(List<Object> items) {
			this.items = items;
			notifyDataSetChanged();
		}
	}
}
