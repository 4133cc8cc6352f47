/*
 * Inflates button_panel_seek and reports currentIndex as its distance. Its seek-bar and
 * distance-update callbacks have empty bodies, so the reported value stays -1.0 unless
 * currentIndex is changed elsewhere.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SeekBarFragment extends SupportBaseFragment implements DistanceProvider, UpdateDistanceListener, DiscreteSeekBar.OnProgressChangeListener {

    public static SeekBarFragment newInstance() {
        Bundle args = new Bundle();
        SeekBarFragment fragment = new SeekBarFragment();
        fragment.setArguments(args);
        return fragment;
    }
    protected Float selectedValue = null;
    protected final float defaultHeight = 3.5F;

    /**
     * -1 is the starting value returned through getDistance.
     */
    private int currentIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(uno.prod.mpv.R.layout.button_panel_seek, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Double getDistance() {
        // Widens the int index to a boxed Double, e.g. -1 becomes -1.0.
        return Double.valueOf(this.currentIndex);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onDistanceUpdate(int distance) {

    }
}
