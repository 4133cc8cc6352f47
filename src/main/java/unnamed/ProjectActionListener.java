/*
 * Package-private callbacks reporting an action on a Recording row, or its checked toggle.
 */
package unnamed;

import android.view.View;

interface ProjectActionListener {

    void onProjectAction(PhotoViewHolder viewHolder, View view, Recording item, String msg);

    void onProjectToggled(Recording item, boolean checked);
}
