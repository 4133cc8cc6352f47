/*
 * Shows one product as a swipeable image pager with a dot indicator, above a panel holding its
 * HTML description. The product's main image URL always sits at index 0 of ImagePagerAdapter.
 * loadPhotos fetches the product's JSON from the server and replaces every page after that first
 * one. refreshDetailsPanel rebuilds the description panel. onViewCreated builds the pager,
 * onActivityCreated posts the first load and setProduct swaps in another product later. A double
 * tap on a loaded page opens ImageViewerActivity with the image URL and its JPEG bytes. If a
 * touchParent is set, it is kept from intercepting touches while pages move.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import eu.dallevo.android.mpv.view.activities.ImageViewerActivity;
import eu.dallevo.android.mpv.view.widgets.MyRatioImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Shows one product's image pager and HTML description. The product is kept in the arguments under
 * "produitDallevo", and "isCAMERA" decides whether it is cast to Resolution or ObjectifBase, so the
 * two keys must always agree.
 */
public class ProductDetailFragment extends BaseFragment {

    /**
     * Cleared and refilled with one description TextView each time a details panel is built.
     */
    private LinearLayout detailsPanel;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Read from shared preferences in onViewCreated; it picks between fixed page margins and
     * margins that centre the image.
     */
    private DeviceType deviceType;
    /**
     * Optional; it is set from outside and cleared in onDestroy.
     */
    private FrameLayout touchParent;

    /**
     * isCamera must match the product's class: true for a Resolution, false for an ObjectifBase.
     * Otherwise the casts in onViewCreated, loadPhotos and refreshDetailsPanel fail.
     */
    public static ProductDetailFragment newInstance(Parcelable product, boolean isCamera)
    {
        Bundle args = new Bundle();
        args.putParcelable("produitDallevo",product);
        args.putBoolean("isCAMERA",isCamera);
        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Remplit le panneau de détails avec la description du produit.
     */
    private void addDetailsPanel(ObjectifBase objectif) {

        AppUtils.logDebug("creerPanelDetails " + objectif.getIdProd());

        // Clearing first means repeated calls from setProduct and onActivityCreated do not stack
        // descriptions.
        detailsPanel.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        AppUtils.logDebug("total filtres =" + ProjectHelper.DatabaseProvider.getProductFilterDao(getContext()).selectByProduit(objectif.getIdProd()).size());

        // Text View
        TextView descriptionView = new TextView(getContext());
        // The description text, rendered as HTML.
        descriptionView.setText(AppUtils.fromHtml(objectif.getDescription()));
        detailsPanel.addView(descriptionView, layoutParams);

        detailsPanel.requestLayout();
    }

    /**
     * Same steps as addDetailsPanel, but it reads a Resolution.
     */
    private void addCameraDetailsPanel(Resolution camera) {

        AppUtils.logDebug("creerPanelDetails " + camera.getIdProd());

        detailsPanel.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        AppUtils.logDebug("total filtres =" + ProjectHelper.DatabaseProvider.getProductFilterDao(getContext()).selectByProduit(camera.getIdProd()).size());

        // Text View
        TextView descriptionView = new TextView(getContext());
        descriptionView.setText(AppUtils.fromHtml(camera.getDescription()));
        detailsPanel.addView(descriptionView, layoutParams);

        detailsPanel.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_produit, container, false);
    }


    /**
     * Only the product is replaced, not isCAMERA, so p must be the same kind the fragment was
     * created with. The pager must already exist, which means onViewCreated has run. If p is
     * neither type, the first page gets a null URL and shows no_image.
     */
    public void setProduct(Parcelable p) {

        getArguments().putParcelable("produitDallevo",p);

        String imagePrincipale = null;

        if(p instanceof Resolution){
            imagePrincipale = ((Resolution) p).getUrl();
        } else if(p instanceof ObjectifBase){
            imagePrincipale = ((ObjectifBase) p).getUrl();
        }

        // Must come before loadPhotos, because setImageUrls puts firstImage at index 0 of each new
        // list. Until loadPhotos answers, or when it sends nothing, the pager holds this image alone.
        pagerAdapter.setFirstImage(imagePrincipale);
        // The empty list becomes a one-entry list holding just the main image, so old photos
        // disappear before the new ones arrive.
        pagerAdapter.setImageUrls(new ArrayList<String>());
        loadPhotos();
        refreshDetailsPanel();
        // Returns the pager to the main image.
        viewPager.setCurrentItem(0);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Defaults to SMARTPHONE when no value is stored. valueOf throws IllegalArgumentException
        // if the stored string is not a DeviceType name.
        deviceType = DeviceType.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Type_Device", DeviceType.SMARTPHONE.name()));
        detailsPanel = (LinearLayout) view.findViewById(R.id.fragment_detailsProd_panelDetails);

        String imagePrincipale = null;
        Parcelable p = getArguments().getParcelable("produitDallevo");
        // With no product, the main image stays null and the first page shows no_image.
        if(p!=null){
            if (getArguments().getBoolean("isCAMERA")) {
                imagePrincipale = ((Resolution) p).getUrl();
            }else {
                imagePrincipale = ((ObjectifBase) p).getUrl();
            }
        }



        viewPager = view.findViewById(R.id.fragment_detailsProd_pager);

        if (deviceType == DeviceType.SMARTPHONE) {
            // On phones the gap between pages is a fixed 20 dp.
            final int totalMargin = AppUtils.dpToPx(getContext(), 20);
            viewPager.setPageMargin(totalMargin);
        } else {
            // centre l'image une fois la largeur de la vue connue
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself makes the centring run only once, on the first layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Worked example: a view 1200 px wide with a maximum image width of 800 px
                    // gives 200 px of margin and padding on each side. If the view is narrower
                    // than the maximum width, the margin is negative.
                    double margin = (view.getWidth() - getResources().getDimensionPixelSize(R.dimen.detail_image_max_width)) / 2d;
                    int totalMargin = (int) margin;
                    viewPager.setPageMargin(totalMargin);
                    viewPager.setPadding(totalMargin, 0, totalMargin, 0);
                }
            });
        }

        // With clipToPadding off, neighbouring pages are drawn inside the side padding.
        viewPager.setClipToPadding(false);

        pagerAdapter = new ImagePagerAdapter(imagePrincipale);
        viewPager.setAdapter(pagerAdapter);
        // The adapter holds only the main image here, so the limit is set to 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.fragment_detailsProd_indicator);
        indicator.setViewPager(viewPager);

        // Every page event asks touchParent not to intercept, so horizontal swipes stay with the
        // pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (touchParent != null) {
                    touchParent.requestDisallowInterceptTouchEvent(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (touchParent != null) {
                    touchParent.requestDisallowInterceptTouchEvent(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (touchParent != null) {
                    touchParent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        viewPager.setAdapter(pagerAdapter);
    }

    public void setTouchParent(FrameLayout touchParent) {
        this.touchParent = touchParent;
    }



    /**
     * Index 0 always holds firstImage, which may be null; the URLs from the last setImageUrls call
     * follow it.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private String firstImage;
        private List<String> imageUrls;

        public ImagePagerAdapter(String firstImage) {
            this.firstImage = firstImage;
            setImageUrls(new ArrayList<String>());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, so a
            // new list of URLs is always fully redrawn.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final Context context = getContext();

            final String url = imageUrls.get(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the page is added to the container with MATCH_PARENT
            // parameters at the end.
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.image_detail_produit, null, false);
            final View overlay = rl.findViewById(R.id.layous_imageDetail_overlay);
            final MyRatioImageView imageView = (MyRatioImageView) rl.findViewById(R.id.layous_imageDetail_imageView);
            // The drawing cache is what the double tap reads to send the shown bitmap to the
            // viewer.
            imageView.setDrawingCacheEnabled(true);

            final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener();
            final GestureDetector gesture = new GestureDetector(getContext(),
                    simpleOnGestureListener);
            // Single taps are not consumed; only a double tap on a loaded image opens the viewer.
            gesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    AppUtils.logDebug("onDoubleTapEvent ");
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    // image encore en cours de chargement
                    if (overlay.getVisibility() == View.VISIBLE)
                        return false;

                    Intent i = new Intent(getActivity(), ImageViewerActivity.class);
                    i.putExtra("url", url);
                    // The rendered image is compressed to JPEG at quality 100 and passed as "bmp"
                    // together with "url", so the viewer can show it at once.
                    Bitmap bmp = imageView.getDrawingCache();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    i.putExtra("bmp", byteArray);
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException e1) {
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The name "image_produit_dallevo" matches the transition name set on
                        // imageView below, which links the shared-element animation.
                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "image_produit_dallevo").toBundle();


                        getActivity().startActivity(i, bundle);


                    } else {
                        getActivity().startActivity(i);
                    }


                    return true;
                }
            });

            imageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.logDebug("onTouch ");
                    // Returning true consumes every touch, so the gesture detector sees the whole
                    // sequence it needs to recognise a double tap.
                    gesture.onTouchEvent(event);
                    return true;
                }
            });
            ViewCompat.setTransitionName(imageView,"image_produit_dallevo");
            // Three cases: an http URL is fetched through Volley, any other non-empty string is
            // loaded locally at screen width, and null or empty shows no_image.
            if (url != null) {
                if (url.startsWith("http")) {
                    AppUtils.logDebug("chargement de l'image de chargement");
                    // Page 0 hides its overlay at once, so the main image never shows the loading
                    // overlay. Other pages keep it until the response comes back.
                    if (position == 0) {
                        overlay.setVisibility(View.INVISIBLE);
                    }


                    RequestManager.getInstance(context).getImageLoader().get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            final Bitmap bitmap = imageContainer.getBitmap();
                            AppUtils.logDebug("is imediate " + isImmediate);
                            // Volley's ImageLoader can first call back immediately with a null
                            // bitmap when nothing is cached, so only a real bitmap replaces the
                            // image and hides the overlay.
                            if (bitmap != null) {


                                imageView.setImageBitmap(bitmap);
                                imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.background_white_grey));
                                AppUtils.logDebug("image chargé :" + url + "    poids = " + AppUtils.formatFileSize(bitmap.getByteCount()) + "    w=" + bitmap.getWidth() + "    h=" + bitmap.getHeight());
                                overlay.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the overlay is hidden and no_image is shown, so the page
                            // does not stay in its loading state.
                            overlay.setVisibility(View.INVISIBLE);
                            imageView.setImageResource(R.drawable.no_image);
                        }
                    });

                } else {
                    overlay.setVisibility(View.INVISIBLE);
                    AppUtils.logDebug("chargement de l'image local : " + url);


                    if (url != null && !url.isEmpty()) {
                        // The screen width is passed to loadImage as the target size.
                        int screenWidth = AppUtils.getScreenSize(getActivity()).x;
                        AppUtils.loadImage(getResources(), url, imageView, screenWidth, null, null);
                    } else {
                        imageView.setImageResource(R.drawable.no_image);
                    }

                }
            } else {
                imageView.setImageResource(R.drawable.no_image);
                AppUtils.logDebug("chargement de l'image no image");
            }

            container.addView(rl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return rl;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page root that instantiateItem added and returned.
            container.removeView((View) object);
        }

        public void setFirstImage(String firstImage) {
            this.firstImage = firstImage;
        }

        /**
         * Takes the caller's list and inserts firstImage at its front, so the list must be mutable
         * and n URLs give n + 1 pages. For example, 3 photos from the server make 4 pages.
         */
        public void setImageUrls(List<String> urls) {
            imageUrls = urls;
            imageUrls.add(0, firstImage);
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by the root layout that instantiateItem returns.
            return view == object;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }
    }

    /**
     * isCAMERA picks the cast and the panel builder, and no panel is built when there is no
     * product.
     */
    public void refreshDetailsPanel() {
        if (!isAdded())
            return;

        Parcelable p = getArguments().getParcelable("produitDallevo");
        if (p != null) {
            if (getArguments().getBoolean("isCAMERA")) {
                addCameraDetailsPanel((Resolution) p);
            }else {
                addDetailsPanel((ObjectifBase) p);
            }
        }
    }

    /**
     * A camera uses its name as the reference and any other product uses getRef. Nothing is
     * requested when the network is unavailable or the id is 0, and in that case the pager keeps
     * only the main image.
     */
    public void loadPhotos() {

        if (!isAdded())
            return;

        int p_id = 0;
        String p_Ref = null;
        Parcelable p = getArguments().getParcelable("produitDallevo");
        if (p != null) {

            if (getArguments().getBoolean("isCAMERA")) {
                Resolution r = ((Resolution) p);
                p_id=r.getIdProd();
                p_Ref=r.getName();
            }else {
                ObjectifBase obj = ((ObjectifBase) p);
                p_id=obj.getIdProd();
                p_Ref=obj.getRef();
            }

        }

        if (!isAdded())
            return;

        if (ProjectHelper.isNetworkAvailable(getContext()) && p_id!=0) {


            final String refProd = p_Ref;
            // A GET request whose URL carries the product id and the daily code; the answer is
            // handled as a JSON object.
            RequestManager.addJsonRequest(getContext(), ServerUrls.produitUrl(p_id, AppUtils.getDailyCode()),
                    Request.Method.GET,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {


                                // A missing "photo" array throws JSONException, which is only
                                // printed, so the pager stays unchanged.
                                JSONArray photos = response.getJSONArray("photo");

                                List<String> urls = new ArrayList<>(photos.length());
                                for (int i = 0; i < photos.length(); i++) {
                                    JSONObject jo = photos.getJSONObject(i);


                                    String fileName = jo.getString("nom");
                                    // ignore les miniatures et l'image principale déjà affichée
                                    if (!fileName.startsWith("MINI") && !fileName.equals(refProd + ".jpg")) {
                                        String url = ServerUrls.withServer("https://servlet.example/") + jo.getString("url");
                                        urls.add(url);
                                    }
                                }

                                // Replaces every page after the first; setImageUrls puts the main
                                // image back at index 0.
                                pagerAdapter.setImageUrls(urls);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The answer can come after the fragment is detached, and getResources
                            // and getContext need it attached.
                            if (!isAdded())
                                return;
                            Toast.makeText(getContext(), getResources().getString(R.string.error_chargement_image) + " " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            // On error the pager shrinks back to the main image alone.
                            pagerAdapter.setImageUrls(new ArrayList<String>());
                        }
                    });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler posts to the thread's looper, so the first load runs after this lifecycle
        // step returns. isAdded is checked again because the fragment may have been removed in the
        // meantime.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {


                if (!isAdded())
                    return;
                loadPhotos();
                refreshDetailsPanel();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the parent view once the fragment is destroyed.
        touchParent = null;
    }

}
