/*
 * Table of equipment rows for an export. The container inflates layout_panel_liste_materiel, and
 * each addRow call appends one horizontal row of three text cells below it. The container is
 * painted black and each cell filled with the accent color, so the 1 dp margins left between cells
 * show as black grid lines.
 */
package eu.dallevo.android.mpv.view.fragments.export;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.dallevo.android.mpv.R;
import unnamed.AppUtils;

public class ExporterListeMateriel extends LinearLayout {
    private int firstColumnIndex = 0;
    private int secondColumnIndex = 1;

    /**
     * cellMargin is 1 dp in pixels, which is the width of the grid lines. rowHeight fixes every
     * row's height from a dimension resource.
     */
    private int cellMargin, rowHeight;

    public ExporterListeMateriel(Context context) {
        super(context);
        initViews(null);
    }

    public ExporterListeMateriel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public ExporterListeMateriel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_panel_liste_materiel, this, true);

        cellMargin = AppUtils.dpToPx(getContext(), 1);
        rowHeight = getResources().getDimensionPixelOffset(R.dimen.table_row_height);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

        isInEditMode();
    }

    /**
     * A width of 0 with a weight makes LinearLayout share the row's width in the ratio 1, 1 and 3.
     * Each column gets a bottom margin for the line under the row. The second column returns early
     * without side margins, because the first column's right margin and the third column's left
     * margin already draw its lines. For example, in a 500 px row with 2 px margins, the 8 px of
     * side margins come off first, and the remaining 492 px splits into 98.4, 98.4 and 295.2.
     */
    private LinearLayout.LayoutParams createColumnParams(int column) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

        if (column == firstColumnIndex) {
            params.weight = 1;
        } else if (column == secondColumnIndex) {
            params.weight = 1;
            params.setMargins(0, 0, 0, cellMargin);
            return params;
        } else {
            params.weight = 3;
        }

        params.setMargins(cellMargin, 0, cellMargin, cellMargin);
        return params;
    }

    /**
     * Each cell is a single line, centered, with an ellipsis at the end when the text is too long.
     * Its text size is read in pixels from a dimension resource.
     */
    private TextView createCell(String texte) {
        TextView cell = new TextView(getContext());
        cell.setText(texte);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_font_size_xsmall));
        cell.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accentPrimary));
        cell.setLines(1);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        return cell;
    }

    public void addRow(String ref, String nom, String desc) {
        TextView cellRef = createCell(ref);
        TextView cellNom = createCell(nom);
        TextView cellDesc = createCell(desc);

        // The description column is left-aligned and padded five cell margins, that is 5 dp, from
        // its left edge.
        cellDesc.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        cellDesc.setPadding(cellMargin * 5, 0, 0, 0);

        LinearLayout.LayoutParams cellRefParams = createColumnParams(0);
        LinearLayout.LayoutParams cellNomParams = createColumnParams(1);
        LinearLayout.LayoutParams cellDescParams = createColumnParams(2);

        cellRef.setLayoutParams(cellRefParams);
        cellNom.setLayoutParams(cellNomParams);
        cellDesc.setLayoutParams(cellDescParams);

        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        rowLayout.addView(cellRef);
        rowLayout.addView(cellNom);
        rowLayout.addView(cellDesc);

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        rowLayout.setLayoutParams(rowParams);

        addView(rowLayout);
        requestLayout();
        // The logged count includes the views inflated in initViews as well as the rows.
        AppUtils.logDebug("ajouterLigne " + getChildCount());
    }
}
