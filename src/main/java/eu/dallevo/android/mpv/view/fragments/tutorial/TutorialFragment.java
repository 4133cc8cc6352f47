/*
 * Shows a three-page swipeable introduction, then hands off to MainActivity. onCreateView builds
 * everything: a pager whose adapter creates one GifInfoFragment per page from a drawable, a title
 * string and a detail string, plus a circle indicator that follows the pager and relays page
 * changes. A button's label and color change depending on whether the last page is showing. The
 * button starts MainActivity and closes the host activity whatever page is current.
 */
package eu.dallevo.android.mpv.view.fragments.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.MainActivity;

import unnamed.BaseFragment;
import unnamed.DepthPageTransformer;
import unnamed.GifInfoFragment;

public class TutorialFragment extends BaseFragment  {

    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tutorial,
                container, false);


        nextButton = rootView.findViewById(R.id.button_next);
        ViewPager mViewPager = rootView.findViewById(R.id.pager);
        CirclePageIndicator mIndicator = rootView.findViewById(R.id.indicator);

        // Every click launches MainActivity and finishes the host activity, so going back from
        // MainActivity does not return here. Only the button label differs on the last page, not
        // the action.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        // The child fragment manager nests the pages inside this fragment. The state adapter can
        // drop off-screen page fragments and rebuild them later through getItem.
        FragmentStatePagerAdapter mAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            private int pageCount = 3;

            @Override
            public Fragment getItem(int position) {
                int gifId;
                int titleId;
                int descriptionId;
                switch (position) {
                    case 0:
                        gifId = R.drawable.tutoinfo_notonly;
                        titleId = R.string.tuto_infos_notonly;
                        descriptionId = R.string.tuto_infos_notonly_detail;
                        break;
                    case 1:
                        gifId = R.drawable.tutoinfo_multimediafr;
                        titleId = R.string.tuto_infos_multimedia;
                        descriptionId = R.string.tuto_infos_multimedia_detail;
                        break;
                    case 2:
                        gifId = R.drawable.tutoinfo_human_or_humourfr;
                        titleId = R.string.tuto_infos_human_or_humour;
                        descriptionId = R.string.tuto_infos_human_or_humour_detail;
                        break;
                    // getCount returns 3, so the pager only asks for positions 0 to 2 and this
                    // branch is not reached.
                    default:
                        gifId = 2131558400;
                        titleId = 2131689596;
                        descriptionId = 2131689596;
                        break;
                }
                return GifInfoFragment.newInstance(gifId, titleId, descriptionId);
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        };

        mViewPager.setAdapter(mAdapter);
        mIndicator.setClickable(false);
        mIndicator.setViewPager(mViewPager);
        // Once setViewPager has run, the indicator acts as the pager's page listener and passes
        // events on. That is why this listener is set on the indicator rather than on the pager.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 2 is the last page, pageCount minus one, so changing pageCount means
                // changing this test. The first page's label comes from the layout, since no
                // selection event fires for the page shown at start.
                if (position == 2) {
                    nextButton.setText(R.string.tuto_info_start);
                    nextButton.setTextColor(getResources().getColor(R.color.tutoOrange));
                } else {
                    nextButton.setText(R.string.tuto_info_next);
                    nextButton.setTextColor(getResources().getColor(R.color.primary));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Passing true makes the pager draw its pages in reverse order while the transformer runs.
        mViewPager.setPageTransformer(true, new DepthPageTransformer());

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
