/*
 * Small export panel with two text lines, one filled by setTextHDD and one by setTextJour,
 * inflated from layout_panel_hdd.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.R;

public class ExporterHDDPanel extends ConstraintLayout {
    private TextView textHdd;
    private TextView textJour;

    public ExporterHDDPanel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterHDDPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterHDDPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * attrs is unused. Both lookups must come after the inflation that attaches the layout to this
     * panel, or the fields stay null and the setters throw.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_panel_hdd, this, true);

        textHdd = findViewById(R.id.text_panel_hdd);
        textJour = findViewById(R.id.text_panel_jours);

        isInEditMode();
    }

    public void setTextJour(String text) {
        textJour.setText(text);
    }

    public void setTextHDD(String text) {
        textHdd.setText(text);
    }
}
