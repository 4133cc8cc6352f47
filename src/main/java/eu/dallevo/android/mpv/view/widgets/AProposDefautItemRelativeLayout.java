/*
 * A compound view that shows a title and a description, taken either from XML attributes or set
 * later in code. Each constructor runs init, which inflates the item layout into this view, keeps
 * the two text views and fills them from the styled attributes. The one-argument constructor
 * passes null, so no attributes are read.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dallevo.android.mpv.R;


public class AProposDefautItemRelativeLayout extends RelativeLayout {

    private TextView titleView;
    private TextView descriptionView;

    public AProposDefautItemRelativeLayout(Context context) {
        super(context);
        init(null);
    }

    public AProposDefautItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AProposDefautItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);

    }

    private void init(AttributeSet attrs) {


        LayoutInflater layoutInflater = (LayoutInflater)this.getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated children part of this layout, which is why
        // findViewById on this finds them just below.
        layoutInflater.inflate(R.layout.item_aproposdefaut, this, true);


        this.titleView = this.findViewById(R.id.titleTextView);
        this.descriptionView = this.findViewById(R.id.descriptionTextView);


        // In the layout editor the texts keep whatever the item layout holds; attributes are only
        // read at runtime.
        if (isInEditMode())
            return;
        if (attrs != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.AProposDefautItemRelativeLayout);

            try {
                String titleString = a.getString(R.styleable.AProposDefautItemRelativeLayout_apropos_titre);
                // A missing attribute gives an empty text, replacing any text set in the item
                // layout.
                this.titleView.setText(titleString != null ? titleString : "");

                String descriptionString = a.getString(R.styleable.AProposDefautItemRelativeLayout_apropos_description);
                this.descriptionView.setText(descriptionString != null ? descriptionString : "");



            } catch (Exception e) {
                // Erreur de lecture des attributs ignorée
            } finally {
                // The TypedArray is recycled on every path, including after a caught exception.
                a.recycle();
            }
        }

    }



    /**
     * The int overload takes a string resource id and shows that string, not the number itself.
     */
    public void setDescription(int strRes) {
        descriptionView.setText(strRes);
    }
    public void setDescription(String str) {
        descriptionView.setText(str);
    }



    public void setTitre(int strRes) {
        titleView.setText(strRes);
    }
    public void setTitre(String str) {
        titleView.setText(str);
    }

}
