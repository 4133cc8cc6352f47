/*
 * Export header that shows a title and a subtitle given at construction. It has no setters, so the
 * text is fixed once the panel is built.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.R;

public class ExporterHeaderPanel extends ConstraintLayout {
    private String title, subtitle;
    private TextView titleView, subtitleView;

    /**
     * The strings are stored before initViews runs because initViews copies them into the views
     * right after inflating.
     */
    public ExporterHeaderPanel(Context context, String title, String subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        initViews();
    }

    /**
     * When the panel is built from XML, title and subtitle stay null when initViews applies them.
     */
    public ExporterHeaderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExporterHeaderPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // In the layout editor preview nothing is inflated, and the view fields stay null.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_panel_header, this, true);

        titleView = findViewById(R.id.title_view);
        subtitleView = findViewById(R.id.subtitle_view);

        titleView.setText(title);
        subtitleView.setText(subtitle);
    }
}
