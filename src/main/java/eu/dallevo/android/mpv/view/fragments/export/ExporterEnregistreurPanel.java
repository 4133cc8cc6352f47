/*
 * Panel for a recorder in an export. It inflates layout_panel_nvr into itself and offers setters
 * for the recorder's name, an HTML description and a picture.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.R;
import unnamed.AppUtils;

public class ExporterEnregistreurPanel extends ConstraintLayout {
    private TextView textDescNvr, textNomNvr;
    private AppCompatImageView imageNvr;

    public ExporterEnregistreurPanel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterEnregistreurPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterEnregistreurPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * attrs is not read. The system LayoutInflater attaches the inflated views to this panel, so
     * the lookups below search them.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_panel_nvr, this, true);

        textNomNvr = findViewById(R.id.text_nom_nvr);
        textDescNvr = findViewById(R.id.text_desc_nvr);
        imageNvr = findViewById(R.id.image_nvr);

        isInEditMode();
    }

    /**
     * The description is parsed as HTML. API 24 and later use the form that takes flags, here
     * compact mode, which separates block elements with single line breaks. Older versions only
     * have the one-argument form.
     */
    public void setDescNVR(String html){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textDescNvr.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textDescNvr.setText(Html.fromHtml(html));
        }
    }

    /**
     * A null url clears the picture with resource id 0. Otherwise AppUtils loads it with a first
     * size of 50 dp in pixels and the second left null.
     */
    public void setImageNVR(@Nullable String url){
        if (url == null){
            imageNvr.setImageResource(0);
        } else {
            AppUtils.loadImage(this.getResources(), url, imageNvr, AppUtils.dpToPx(this.getContext(), 50), null, null);
        }

    }

    public void setNomNVR(String nom){
        textNomNvr.setText(nom);
    }
}
