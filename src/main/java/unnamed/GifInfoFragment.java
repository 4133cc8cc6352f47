package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

/**
 * GifInfoFragment creation
 */
public class GifInfoFragment extends Fragment {

    // ////////////////////////////////////////
    // Constructeur
    // ////////////////////////////////////////

    /**
     * ajouter un nouveau gif a un fragment
     *
     * @param id          id gif
     * @param id_title    titre id
     * @param id_desc     id description
     * @return fragment
     */

    public static GifInfoFragment newInstance(int id, int id_title, int id_desc) {
        GifInfoFragment fragment = new GifInfoFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView(LayoutInflater, ViewGroup, Bundle). All
        // three values are resource ids: one drawable and two strings.
        args.putInt("id_gif", id);
        args.putInt("id_titre", id_title);
        args.putInt("id_desc", id_desc);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * creer une nouvelle vue de fragment
     *
     * @param inflater  inflate
     * @param container container contenant tous les elements
     * @param savedInstanceState bundle
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_view_gif, container, false);

        ImageView imgTitle = (ImageView) view.findViewById(R.id.gif_title);
        TextView txtTitle = (TextView) view.findViewById(R.id.gif_text);
        TextView txtDescription = (TextView) view.findViewById(R.id.gif_desc);

        Bundle args = getArguments();

        // mettre les elements

        imgTitle.setImageResource(args.getInt("id_gif"));
        // setText(int) resolves a string resource. A key missing from the bundle reads as 0, which
        // is not a valid resource id.
        txtTitle.setText(args.getInt("id_titre"));
        txtDescription.setText(args.getInt("id_desc"));

        return view;
    }

    /**
     * cree le fragment
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
