/*
 * Maps each AppBarLayout offset to EXPANDED at 0, to COLLAPSED once its magnitude reaches the
 * total scroll range, or to IDLE in between. It calls onStateChanged only when that state differs
 * from the one stored on the previous call.
 */
package unnamed;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateListener
        implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Starting at IDLE means a first offset partway up reports nothing. With a range of 300,
     * offset -120 stays IDLE and -300 fires COLLAPSED.
     */
    private State state = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        State tempState;

        if (verticalOffset == 0) {
            if (state != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED);
            }
            tempState = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }
            tempState = State.COLLAPSED;
        } else {
            if (state != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE);
            }
            tempState = State.IDLE;
        }
        state = tempState;
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }
}
