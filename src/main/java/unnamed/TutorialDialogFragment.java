/*
 * Full-screen tutorial dialog that pages through GIFs with a title and a subtitle, picked by the
 * type in its arguments: 0 general with three pages, 1 profile with two, 2 distance with one. The
 * page indicator's listener switches the bottom button between next and ok on the last page. The
 * button dismisses at any time, and on the last page dragging the window left past a third of the
 * screen width slides it off and dismisses; both paths log an analytics event. Every dismissal
 * reaches onDismiss, which calls the listener registered by the caller.
 */
package unnamed;

import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import eu.dallevo.android.mpv.MPVApplication;
import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.widgets.CustomViewPager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TutorialDialogFragment extends BaseDialogFragment {
    private Button nextButton;
    /**
     * Read from the arguments in onCreateView; it picks the adapter there and the analytics label
     * in trackTutorial.
     */
    private int tutorialType = 0;
    private DismissListener dismissListener;
    private CustomViewPager viewPager;

    /**
     * Two pages; positions 0 and 1 each pair a GIF with a title and a subtitle string.
     */
    private FragmentStatePagerAdapter createProfileAdapter(FragmentManager fragmentHost){

        return new FragmentStatePagerAdapter(fragmentHost) {
            // Must match the positions handled in getItem. getCount() returns it, and the last-page
            // checks compare against getCount() - 1.
            private int pageCount = 2;
            @Override
            public Fragment getItem(int pos) {
                int gifRes;
                int titleRes;
                int subtitleRes;
                switch (pos) {
                    case 0:
                        titleRes = R.string.tuto_profile_1;
                        subtitleRes = R.string.tuto_profile_depth_1;
                        gifRes = R.drawable.altitude;
                        break;
                    case 1:
                        gifRes = R.drawable.reglage;
                        titleRes = R.string.tuto_profile_2;
                        subtitleRes = R.string.tuto_profile_depth_2;
                        break;
                    default:
                        // Positions beyond the last page fall back to the empty-text strings;
                        // getCount keeps the pager from asking for them.
                        gifRes = 2131558400;
                        titleRes = R.string.tuto_empty_text;
                        subtitleRes = R.string.tuto_empty_text;
                        break;
                }

                return GifInfoFragment.newInstance(gifRes, titleRes,subtitleRes);

            }

            @Override
            public int getCount() {
                return pageCount;
            }

        };
    }
    /**
     * One page, so it is already the last one; the button is set to ok up front, because
     * onPageSelected does not fire for the first page. Must run after nextButton has been found.
     */
    private FragmentStatePagerAdapter createDistanceAdapter(FragmentManager fragmentHost) {

        // Distance adapter
        nextButton.setText(getString(R.string.tuto_ok));
        nextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTransparency));
        return new FragmentStatePagerAdapter(fragmentHost) {
            private int pageCount = 1;

            @Override
            public Fragment getItem(int pos) {
                int gifRes;
                int titleRes;
                int subtitleRes;
                switch (pos) {
                    case 0:
                        titleRes = R.string.tuto_distance_1;
                        subtitleRes = R.string.tuto_distance_depth_1;
                        gifRes = R.drawable.distance;
                        break;

                    default:
                        gifRes = 2131558400;
                        titleRes = R.string.tuto_empty_text;
                        subtitleRes = R.string.tuto_empty_text;
                        break;
                }
                return GifInfoFragment.newInstance(gifRes, titleRes,subtitleRes);
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        };
    }

    /**
     * Three pages, shown when the type is 0, which is also the default when the arguments carry no
     * type.
     */
    private FragmentStatePagerAdapter createGeneralAdapter(FragmentManager fragmentHost) {

            // General adapter
            return new FragmentStatePagerAdapter(fragmentHost) {
                private int pageCount = 3;

                @Override
                public Fragment getItem(int pos) {
                    int gifRes;
                    int titleRes;
                    int subtitleRes;
                    switch (pos) {
                        case 0:
                            titleRes = R.string.tuto_general_1;
                            subtitleRes = R.string.tuto_general_depth_1;
                            gifRes = R.drawable.plongee;
                            break;
                        case 1:
                            gifRes = R.drawable.profil;
                            titleRes = R.string.tuto_general_2;
                            subtitleRes = R.string.tuto_general_depth_2;
                            break;
                        case 2:
                            gifRes = R.drawable.altitude;
                            titleRes = R.string.tuto_general_3;
                            subtitleRes = R.string.tuto_general_depth_3;
                            break;
                        default:
                            gifRes = 2131558400;
                            titleRes = R.string.tuto_empty_text;
                            subtitleRes = R.string.tuto_empty_text;
                            break;
                    }
                    return GifInfoFragment.newInstance(gifRes, titleRes,subtitleRes);
                }

                @Override
                public int getCount() {
                    return pageCount;
                }
            };
    }
    public static TutorialDialogFragment newInstance(int tutorialType) {
        Bundle args = new Bundle();
        args.putInt("type", tutorialType);
        TutorialDialogFragment fragment = new TutorialDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Logs which button ended the tutorial, its text, and the tutorial type; types other than 0, 1
     * and 2 get no type entry.
     */
    private void trackTutorial(View view,boolean isSwipe) {
        Bundle bundle = new Bundle();
       bundle.putInt("buttonID",view.getId());
        String buttonText = nextButton.getText().toString();
        bundle.putString("buttonText",buttonText);
        if(tutorialType==0){
            bundle.putString("typeTutorial","GENERAL");
        }else  if(tutorialType==1){
            bundle.putString("typeTutorial","PROFIL");
        }else  if(tutorialType==2){
            bundle.putString("typeTutorial","DISTANCE");
        }
        String eventId = "tutorial";
        // The event id depends on the button's current text: "ok" gives "tutorial_complete", or
        // "tutorial_complete_swipe:" when swiped, and any other text, such as next, gives
        // "tutorial_passe".
        if(buttonText.equalsIgnoreCase("ok")){
            eventId +="_complete";
            if(isSwipe){
                eventId +="_swipe:";
            }
        }else{
            eventId+="_passe";
        }
        MPVApplication.analytics.logEvent(eventId,bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read here, before the adapter is chosen further down.
        tutorialType = getArguments().getInt("type", 0);
        // A transparent window background lets the layout's own background show around the pages.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        View rootView = inflater.inflate(R.layout.dialog_fragment_tutorial, container, false);
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.vp);
        viewPager.setEnd_lock(true);

        int screenWidth = AppUtils.getScreenSize(getActivity()).x;
        viewPager.setScreen_width(screenWidth);
        // The pager reports a final swipe, which closes the dialog the same way the button does.
        viewPager.setOnFinalSwipeListener(new CustomViewPager.OnFinalSwipeListener() {
            @Override
            public void onFinalSwipe() {
                dismiss();
            }
        }) ;
        CirclePageIndicator mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracked before dismissing, while the button still shows the text that ends the
                // tutorial.
                trackTutorial(view,false);
                dismiss();
            }
        });
        // Adapters are built on the child fragment manager, so the page fragments belong to this
        // dialog.
        switch (tutorialType) {
            case 0:
                viewPager.setAdapter(createGeneralAdapter(getChildFragmentManager()));

                break;
            case 1:

                viewPager.setAdapter(createProfileAdapter(getChildFragmentManager()));
                break;
            case 2:

                viewPager.setAdapter(createDistanceAdapter(getChildFragmentManager()));
                break;
        }

        // Page changes are followed through the indicator, which is the listener attached to the
        // pager here.
        mIndicator.setClickable(false);
        mIndicator.setViewPager(viewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // On the last position, such as 2 of 3 in the general tutorial, the button becomes ok;
            // going back a page turns it into next again.
            @Override
            public void onPageSelected(int position) {
                // Pager listener over indicator
                if (position == viewPager.getAdapter().getCount() - 1) {
                    nextButton.setText(R.string.tuto_ok);
                    nextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTransparency));
                } else {
                    nextButton.setText(R.string.tuto_next);
                    nextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // DepthPageTransformer animates the page change; true draws the pages in reverse order.
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Must be set in onCreate, before the dialog is built, for the tutorial theme to apply.
       setStyle(STYLE_NORMAL, R.style.TutorialTheme);
    }

    /**
     * Call it before the dialog is shown; the listener is not kept in the arguments, so it is lost
     * if the fragment is recreated.
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Set on each resume so that the dialog fills the screen.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);

        }
    }


    public interface DismissListener {
        void onDismissed(TutorialDialogFragment dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Button, final swipe and swipe-away all end here, so the listener runs once for each
        // dismissal.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    //Gérer le swipe par le listener sur le dialogFragment
    @Override
    public void onStart() {
        super.onStart();
        // Touches reach the window's decor view, so a drag moves the whole dialog.
        getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            // These fields live with the listener; ACTION_DOWN starts each gesture's offset at 0.
            public float startX;
            public float endX;
            public float translationX=0;
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                Log.d("OnTouchListener","Window touch");
                // Only the last page handles the drag; on other pages the listener returns false
                // and the pager swipes as usual.
                if(viewPager.getCurrentItem()==viewPager.getAdapter().getCount()-1){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("OnTouchListener", "CanvasCameraView singleTouch ACTION_DOWN");
                        // Each gesture starts again at zero, so an earlier drag does not carry
                        // over.
                        startX = event.getX();
                        translationX = 0;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("OnTouchListener", "CanvasCameraView singleTouch ACTION_MOVE");
                        endX = event.getX();
                         translationX = endX - startX;
                        // A leftward drag, with translationX at zero or below, moves the window; a
                        // rightward drag goes to the pager so that the user can still go back a
                        // page.
                        if(translationX<=0){
                            v.setTranslationX(translationX);
                        }else{
                            viewPager.onTouchEvent(event);
                        }
                        AppUtils.logDebug("startX ="+startX+"    endX="+endX+"    translation X = "+translationX);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.d("OnTouchListener", "CanvasCameraView singleTouch ACTION_CANCEL");
                        // A cancelled gesture slides the window back into place over 150 ms.
                        v.animate().setDuration(150).translationX(0).start();
                        break;

                    case MotionEvent.ACTION_UP:

                        Log.d("OnTouchListener", "CanvasCameraView singleTouch ACTION_CANCEL");
                        int width = AppUtils.getScreenSize(getActivity()).x;
                       // The threshold is a third of the screen width: on a 1080 px screen a drag
                       // past -360 px slides the window fully off to -1080 and closes it.
                       if( translationX<-width/3.0) {
                           v.animate().setDuration(150).translationX(-width).setListener(new Animator.AnimatorListener() {
                               @Override
                               public void onAnimationStart(Animator animator) {

                               }

                               @Override
                               public void onAnimationEnd(Animator animator) {
                                   // Runs only once the slide-off animation ends, so the event and
                                   // the dismissal follow the animation.
                                   trackTutorial(v,true);
                                   dismiss();
                               }

                               @Override
                               public void onAnimationCancel(Animator animator) {

                               }

                               @Override
                               public void onAnimationRepeat(Animator animator) {

                               }
                           }).start();
                       }else{
                           // A shorter drag snaps back to zero.
                           v.animate().setDuration(150).translationX(0).start();
                       }


                        break;

                }
                    return true;
                }else{
                    return false;
                }
            }
        });


    }
}
