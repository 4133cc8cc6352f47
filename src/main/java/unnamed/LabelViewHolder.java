/*
 * Holds the TextView with id label, looked up once in the constructor so binding code can set its
 * text without searching the row again.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    public TextView label;

    // ////////////////////////////////////////
    // CONSTRUCTEURS
    // ////////////////////////////////////////

    /**
     * constructeur
     *
     * @param view     view
     */
    public LabelViewHolder(View view) {
        super(view);
        bindViews(view);
    }

    // ////////////////////////////////////////
    // METHODES PRIVEES
    // ////////////////////////////////////////

    /**
     * initialiser vues associées
     *
     * @param view view
     */
    private void bindViews(View view) {
        label = (TextView) view.findViewById(R.id.label);
    }
}
