/*
 * Turns the four status flags of one camera into three tinted icons, three labels and a coloured
 * title. onViewCreated finds the views and gives each icon a two-state tint, so that an enabled
 * icon is blue and a disabled one is grey. updateStatusViews reads the camera back from the
 * arguments every time and sets the icon states, label visibility and title. setCamera replaces
 * that argument and then refreshes, while onActivityCreated does the first refresh. Views are only
 * bound in onViewCreated, so updateStatusViews must not run before it.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

/**
 * Shows the saved, moved, selected and edited status of one camera, read from the "cameraDallevo"
 * argument.
 */
public class CameraInfoFragment extends Fragment {

    private ImageView iconR;
    private ImageView iconT;
    private ImageView iconS;
    private TextView title;

    private TextView labelR;
    private TextView labelS;
    private TextView labelT;

    /**
     * The arguments must come from here, because setCamera and updateStatusViews call
     * getArguments() directly and expect the camera under this key.
     */
    public static CameraInfoFragment newInstance(Resolution cam)
    {
        Bundle args = new Bundle();
        args.putParcelable("cameraDallevo",cam);
        CameraInfoFragment fragment = new CameraInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logDebug(getClass().getName() + " onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera_infos, container, false);
    }

    public void onDataChanged() {

    }

    @Override
    public void onAttach(Context context) {
        AppUtils.logDebug(getClass().getName() + " onAttach");
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.logDebug(getClass().getName() + " onViewCreated");




        iconR = (ImageView) view.findViewById(R.id.icon_cam_r);
        iconT = (ImageView) view.findViewById(R.id.icon_cam_t);
        iconS = (ImageView) view.findViewById(R.id.icon_cam_s);



        // ColorStateList uses the first state set that matches, and the empty set matches
        // everything, so it must come last. A disabled icon matches the first row and turns grey.
        // An enabled icon skips that row, matches the empty set and turns blue.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] {}                                // default
        };


        // disabled color first, default color second
        int[] colors = new int[] {
                ContextCompat.getColor(getContext(), R.color.grey_hidable),
                ContextCompat.getColor(getContext(), R.color.blue_icon_enabled)

        };
        ColorStateList myList = new ColorStateList(states, colors);

        // ImageView.setImageTintList exists only from Lollipop on, so older versions tint each
        // icon's drawable through DrawableCompat instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconR.setImageTintList(myList);
            iconT.setImageTintList(myList);
            iconS.setImageTintList(myList);
        } else {
            // The same wrap, tint, unwrap and set steps are repeated for each of the three icons.
            final Drawable wrappedDrawable_S = DrawableCompat.wrap(iconS.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_S, myList);
            Drawable drawable = DrawableCompat.unwrap(wrappedDrawable_S);
            iconS.setImageDrawable(drawable);


            final Drawable wrappedDrawable_T = DrawableCompat.wrap(iconT.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_T, myList);
            drawable = DrawableCompat.unwrap(wrappedDrawable_T);
            iconT.setImageDrawable(drawable);

            final Drawable wrappedDrawable_R = DrawableCompat.wrap(iconR.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_R, myList);
            drawable = DrawableCompat.unwrap(wrappedDrawable_R);
            iconR.setImageDrawable(drawable);
        }



        // These lookups run on every onViewCreated, so after the view is recreated the fields
        // point at the new views.
        title = (TextView) view.findViewById(R.id.resolution_camera_name);
        labelR = (TextView) view.findViewById(R.id.label_icon_cam_r);
        labelT = (TextView) view.findViewById(R.id.label_icon_cam_t);
        labelS = (TextView) view.findViewById(R.id.label_icon_cam_s);


    }

    /**
     * The arguments are the only source of the camera, so they must hold a non-null Resolution,
     * and the icon, label and title fields must already be bound.
     */
    public void updateStatusViews(){
        Resolution camera = getArguments().getParcelable("cameraDallevo");

        // The icons map as S to moved, T to selected and R to edited; setEnabled is what switches
        // the tint between blue and grey.
        iconS.setEnabled(camera.isWasMoved());
        iconT.setEnabled(camera.isWasSelected());
        iconR.setEnabled(camera.isWasEdited());

        // GONE rather than INVISIBLE, so a hidden label leaves no empty space.
        labelR.setVisibility(camera.isWasEdited() ? View.VISIBLE : View.GONE);
        labelT.setVisibility(camera.isWasSelected() ? View.VISIBLE : View.GONE);
        labelS.setVisibility(camera.isWasMoved() ? View.VISIBLE : View.GONE);


        // Three cases. If the camera is not saved, the title reads no_saved in blue. If it is
        // saved and any of edited, moved or selected is set, it reads saved_and_updated in orange.
        // If it is saved with none of them, it reads saved_no_update in blue. For example, saved
        // with moved true gives the orange title.
        if(camera.isWasSaved()){
            if(camera.isWasEdited() || camera.isWasMoved() || camera.isWasSelected()){
                title.setText(R.string.cameras_status_saved_and_updated);
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_updated));
            }else{
                title.setText(R.string.cameras_status_saved_no_update);
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_icon_enabled));
            }

        }else{
            title.setText(R.string.cameras_status_no_saved);
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_icon_enabled));
        }

        // Asks for a redraw of the whole fragment view after all the state changes.
        getView().invalidate();
    }

    /**
     * Writes into the existing arguments bundle, so later updateStatusViews calls and a recreated
     * fragment both see the new camera; the views must already exist.
     */
    public void setCamera(Resolution camera) {
        getArguments().putParcelable("cameraDallevo",camera);
        onDataChanged();
        updateStatusViews();
    }


    /**
     * Called after onViewCreated, so the view fields are bound when the first refresh runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppUtils.logDebug(getClass().getName() + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        updateStatusViews();
    }

}
