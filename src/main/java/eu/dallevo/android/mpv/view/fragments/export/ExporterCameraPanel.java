/*
 * Panel for one camera in an export. It inflates layout_panel_camera into itself, keeps references
 * to its text and image views, and exposes setters that the caller fills one by one. Three feature
 * icons are dimmed rather than hidden when switched off. The two pictures are either cleared or
 * loaded through AppUtils at a fixed size.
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

public class ExporterCameraPanel extends ConstraintLayout {
    private TextView textNomCameraDallevo;
    private TextView textNomCamera;
    private TextView textDesc;
    private TextView textIconDesc;
    private TextView textDistance;
    private AppCompatImageView imageCamera;
    private AppCompatImageView imagePhoto;
    private AppCompatImageView imageReco;
    private AppCompatImageView imagePlaque;
    private AppCompatImageView imageIdent;

    public ExporterCameraPanel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterCameraPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterCameraPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * Every constructor ends here, and attrs is accepted but never read. Inflating with
     * attachToRoot true makes the layout's views children of this panel, which is why findViewById
     * on this panel finds them and the setters can use the fields.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_panel_camera, this, true);
        textNomCameraDallevo = findViewById(R.id.text_camera_numero);
        textNomCamera = findViewById(R.id.text_camera_nom);
        textDesc = findViewById(R.id.text_camera_description);
        textIconDesc = findViewById(R.id.text_camera_icone_description);
        textDistance = findViewById(R.id.text_camera_distance);
        imageCamera = findViewById(R.id.image_camera);
        imagePhoto = findViewById(R.id.image_camera_apercu);
        imageReco = findViewById(R.id.image_camera_reco);
        imagePlaque = findViewById(R.id.image_camera_plaque);
        imageIdent = findViewById(R.id.image_camera_ident);
    }

    /**
     * Alpha 77 out of 255 leaves the icon at about 30% opacity, so an absent feature still shows
     * as a faded icon instead of disappearing, and 255 restores it fully. The two setters below
     * follow the same rule.
     */
    public void setIdentVisible(boolean visible) {
        imageIdent.setImageAlpha(visible ? 255 : 77);
    }
    public void setPlaqueVisible(boolean visible) {
        imagePlaque.setImageAlpha(visible ? 255 : 77);
    }
    public void setRecoVisible(boolean visible) {
        imageReco.setImageAlpha(visible ? 255 : 77);
    }
    /**
     * A null url clears the preview, because resource id 0 sets no drawable. Otherwise AppUtils
     * loads it with 160 dp and 90 dp, converted to pixels for this screen, as its two size
     * arguments.
     */
    public void setImagePhoto(@Nullable String url) {
        if (url == null){
            imagePhoto.setImageResource(0);
        } else {
            AppUtils.loadImage(this.getResources(), url, imagePhoto, AppUtils.dpToPx(this.getContext(), 160), AppUtils.dpToPx(this.getContext(), 90), null);
        }
    }
    /**
     * This works like the photo setter, but only the first size argument is given, 45 dp in
     * pixels, and the second is left null.
     */
    public void setImageCamera(@Nullable String url) {

        if (url == null){
            imageCamera.setImageResource(0);
        } else {
            AppUtils.loadImage(this.getResources(), url, imageCamera, AppUtils.dpToPx(this.getContext(), 45), null, null);
        }
    }
    public void setTextDistance(String text){
        textDistance.setText(text);
    }
    public void setTextDesc(String text){
        textDesc.setText(text);
    }
    public void setTextIconDesc(String text){
        textIconDesc.setText(text);
    }
    public void setTextNomCamera(String text){
        textNomCamera.setText(text);
    }
    public void setTextNomCameraDallevo(String text){
        textNomCameraDallevo.setText(text);
    }
}
