/*
 * Gives the hosting activity a public way to deliver activity results to a fragment, passed
 * unchanged to the fragment's own onActivityResult.
 */
package unnamed;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Base of every fragment that MainActivity keeps on its tab stacks.
 */
public class BaseFragment2 extends Fragment {

    /**
     * MainActivity receives activity results itself and hands them to the top fragment of the
     * current tab through this method, which passes them on to onActivityResult.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
