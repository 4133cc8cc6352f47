/*
 * Export panel that pairs a label with a zone icon, inflated from exporter_zone_panel. The caller
 * sets the text and passes a drawable resource id for the icon.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.R;

public class ExporterZonePanel extends ConstraintLayout {
    private TextView textLabel;
    private AppCompatImageView iconZone;

    public ExporterZonePanel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterZonePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterZonePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * attrs is not read. Inflation attaches the layout to this panel before the two views are
     * looked up.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.exporter_zone_panel, this, true);

        textLabel = findViewById(R.id.label);
        iconZone = findViewById(R.id.exporter_zone_icon);

        isInEditMode();
    }

    /**
     * resId must be a drawable resource id, and 0 clears the icon.
     */
    public void setIcone(int resId) {
        iconZone.setImageResource(resId);
    }

    public void setText(String text) {
        textLabel.setText(text);
    }

}
