/*
 * Builds a TransitionSet for shared element transitions that animates bounds, view transforms and
 * image matrix changes at once, each running for 300 ms.
 */
package eu.dallevo.android.mpv.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)

public class SharedTransition extends TransitionSet {


    private final int transitionDuration = 300;

    public SharedTransition(){
        setupTransitions();
    }

    /**
     * Inflation constructor, used when the set is declared in XML. The three child transitions are
     * still added in code, after super has read any XML attributes.
     */
    public SharedTransition(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupTransitions();

    }

    private void setupTransitions() {

        // Together ordering starts all three at once instead of one after another.
        setOrdering(ORDERING_TOGETHER);

        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setDuration(transitionDuration);
        addTransition(changeBounds);

        ChangeTransform changeTransform = new ChangeTransform();
        changeTransform.setDuration(transitionDuration);
        addTransition(changeTransform);

        ChangeImageTransform changeImageTransform = new ChangeImageTransform();
        changeImageTransform.setDuration(transitionDuration);
        addTransition(changeImageTransform);



    }

}
