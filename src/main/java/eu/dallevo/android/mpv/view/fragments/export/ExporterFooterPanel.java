/*
 * Footer panel for an export, inflated from layout_panel_footer. It shows an establishment name, a
 * person's name, address and postal lines, phone, email and a logo. Each setter writes straight to
 * one view that initViews found once.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import eu.dallevo.android.mpv.R;
import unnamed.AppUtils;

public class ExporterFooterPanel extends ConstraintLayout {
    private TextView nomEts, nomPrenom, adr, cpVille, tel, email;
    private AppCompatImageView imageLogo;

    public ExporterFooterPanel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterFooterPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * attrs is ignored. The layout is attached to this panel before the lookups, so they find its
     * views, and every setter depends on these fields.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_panel_footer, this, true);

        nomEts = findViewById(R.id.footer_nom_ets);
        nomPrenom = findViewById(R.id.footer_nom_prenom);
        adr = findViewById(R.id.footer_adr);
        cpVille = findViewById(R.id.footer_cp);
        tel = findViewById(R.id.footer_tel);
        email = findViewById(R.id.footer_email);
        imageLogo = findViewById(R.id.footer_logo);

        isInEditMode();
    }

    public void setAdr(String text) {
        adr.setText(text);
    }

    public void setCpVille(String text) {
        cpVille.setText(text);
    }

    public void setEmail(String text) {
        email.setText(text);
    }

    /**
     * A null url clears the logo through resource id 0. Unlike the other panels, this call leaves
     * the first size argument null and sets only the second, to 30 dp converted to pixels.
     */
    public void setLogo(@Nullable String url) {
        if (url == null){
            imageLogo.setImageResource(0);
        } else {
            AppUtils.loadImage(getResources(), url, imageLogo, null, AppUtils.dpToPx(this.getContext(), 30), null);
        }
    }

    public void setNomEts(String text) {
        nomEts.setText(text);
    }

    public void setNomPrenom(String text){
        nomPrenom.setText(text);
    }

    public void setTel(String text) {
        tel.setText(text);
    }
}
