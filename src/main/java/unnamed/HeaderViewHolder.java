/*
 * Holds the label view of one section header row, found once when the holder is created, so each
 * bind only sets its text.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView headerText;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        headerText = itemView.findViewById(R.id.list_header_text);
    }
}
