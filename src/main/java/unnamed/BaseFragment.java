/*
 * Holds a typed reference to the hosting MainActivity while the fragment is attached, so
 * subclasses can navigate tabs through it. It also gives MainActivity a back-press hook that
 * declines by default.
 */
package unnamed;

import android.content.Context;

import eu.dallevo.android.mpv.view.activities.MainActivity;

/**
 * Base of the page fragments shown in MainActivity's tabs.
 */
public class BaseFragment extends BaseFragment2 {

    /**
     * The MainActivity (or MainActivityTablet) this fragment is attached to, which opens fragments
     * on a tab's stack (openFragment, openFragmentWithSharedElements), pops them (popFragment) and
     * switches tabs (selectTab). Null while the fragment is detached or hosted by another activity.
     */
    protected MainActivity navigator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave navigator null, so subclasses must check it before navigating.
        if (context instanceof MainActivity) {
            navigator = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so no navigation call reaches an activity the fragment
        // has left.
        navigator = null;
        super.onDetach();
    }

    /**
     * Called by MainActivity when back is pressed while this fragment is on top of a stack deeper
     * than its root. Returns true when the fragment consumed the press; false lets MainActivity pop
     * it.
     */
    public boolean handleBackPress() {
        return false;
    }
}
