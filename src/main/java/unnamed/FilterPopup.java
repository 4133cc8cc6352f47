/*
 * Builds a scrolling card of check boxes from the filtre table and keeps a working copy of the
 * selection, which each box edits in place. The opening selection is compared with the working
 * copy only in dismiss, so every way of closing goes through one report. The listener must be set
 * before the window closes to receive it. Set equality ignores the order and any duplicates of the
 * given id list.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Window that lists the visible camera filters of the catalogue (table filtre, in their order) as
 * check boxes, the given ones checked. When it closes (OK button or a touch outside) and the
 * selection differs from the one it opened with, the listener receives the new set of filter ids.
 * Ids selected on opening that are not in the list stay selected.
 */
public class FilterPopup extends PopupWindow {

    public interface OnFiltersChangedListener {
        void onFiltersChanged(Set<Integer> selectedFilters);
    }

    /**
     * Snapshot taken at construction and never changed, used only for the comparison in dismiss.
     */
    private final Set<Integer> initialSelection;
    /**
     * Edited live by the check boxes; it starts as a separate copy so edits cannot alter the
     * snapshot.
     */
    private final Set<Integer> selection;
    private OnFiltersChangedListener onFiltersChangedListener;

    public FilterPopup(Context context, List<Integer> selectedFilterIds) {
        super(context);

        initialSelection = new HashSet<>();
        // A null list is treated as an empty selection.
        if (selectedFilterIds != null) initialSelection.addAll(selectedFilterIds);
        selection = new HashSet<>(initialSelection);

        int padding = AppUtils.dpToPx(context, 16);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding / 2);
        addFilterRows(context, list);

        Button okButton = new Button(context);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        list.addView(okButton, okParams);

        // The list is wrapped in a ScrollView so a long catalogue scrolls instead of overflowing
        // the window.
        ScrollView content = new ScrollView(context);
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(AppUtils.dpToPx(context, 8));
        content.setBackground(card);
        content.addView(list);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside to dismiss the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(AppUtils.dpToPx(context, 8));
        }
        // Focusable lets the back key close the window, and outside touches close it as well, both
        // through dismiss.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Closes the window (OK, a touch outside or back) and reports a changed selection.
     */
    @Override
    public void dismiss() {
        // Read before super.dismiss, because a second call, or a call while not shown, must not
        // report again.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && onFiltersChangedListener != null && !selection.equals(initialSelection)) {
            // The listener gets a copy, so changes it makes cannot reach the working set.
            onFiltersChangedListener.onFiltersChanged(new HashSet<>(selection));
        }
    }

    public void setOnFiltersChangedListener(OnFiltersChangedListener listener) {
        this.onFiltersChangedListener = listener;
    }

    /**
     * One check box per visible filter, named by its nom.
     */
    private void addFilterRows(Context context, LinearLayout list) {
        // The application context is used, so the DAO holds no reference to the window's context.
        FiltreDao filtreDao = new FiltreDao(context.getApplicationContext());
        SQLiteDatabase db = filtreDao.openDatabase();
        Cursor cursor = null;
        try {
            // Only rows with visible = 1 are listed, ordered by ordre, with ties broken by id.
            cursor = db.query("filtre", new String[]{"id", "nom"}, "visible = ?", new String[]{"1"},
                    null, null, "ordre, id");
            while (cursor.moveToNext()) {
                // Final so the listener below can capture it; each box only adds or removes its
                // own id, which is why ids missing from the list are never dropped.
                final int filterId = cursor.getInt(0);
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(cursor.getString(1));
                checkBox.setChecked(selection.contains(filterId));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selection.add(filterId);
                        } else {
                            selection.remove(filterId);
                        }
                    }
                });
                list.addView(checkBox);
            }
        } finally {
            // The finally block closes the cursor and the database even if the query or row
            // building throws.
            if (cursor != null) cursor.close();
            filtreDao.closeDatabase();
        }
    }
}
