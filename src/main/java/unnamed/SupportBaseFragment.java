package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Base of the support fragments PhotoActivity places beside its camera view.
 */
public class SupportBaseFragment extends Fragment {
}
