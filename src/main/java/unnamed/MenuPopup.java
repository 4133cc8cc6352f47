/*
 * Abstract base for popup menus that supplies shared static helpers and default MenuPresenter
 * behaviour to subclasses. measureContentWidth sizes the popup to its widest item, capped by a
 * caller limit; hasVisibleIcons tells whether any shown item has an icon. Item clicks go through
 * onItemClick, which unwraps the list adapter with asMenuAdapter and hands the clicked item to the
 * owning MenuBuilder. Subclasses supply anchoring, offsets, gravity, the dismiss listener and the
 * menu itself through the abstract setters.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.ShowableListMenu;

/**
 Presents menu content in a popup window.
 */
abstract class MenuPopup implements ShowableListMenu, MenuPresenter, AdapterView.OnItemClickListener {
    /**
     * Stored only through setBounds and returned by getBounds; nothing in this class reads it.
     */
    private Rect bounds;

    /**
     * Measures each item with unspecified specs and returns the largest width, or maxAllowed once
     * any item reaches it. An empty adapter returns 0.
     */
    protected static int measureContentWidth(ListAdapter adapter, ViewGroup parent, Context context, int maxAllowed) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup tempParent = parent;
        int maxWidth = 0;
        View itemView = null;
        int lastType = 0;
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            int type = adapter.getItemViewType(i);
            // A view can only be reused for items of the same view type, so the recycled view is
            // dropped whenever the type changes.
            if (type != lastType) {
                itemView = null;
                lastType = type;
            }

            // Adapters may need a parent to inflate into, so a temporary FrameLayout is created
            // once when the caller passes none.
            if (tempParent == null) {
                tempParent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, tempParent);
            itemView.measure(widthSpec, heightSpec);
            int width = itemView.getMeasuredWidth();
            // Stops early: with maxAllowed 250 and widths 120 then 300, the loop returns 250 at
            // the second item without measuring the rest.
            if (width >= maxAllowed) {
                return maxAllowed;
            }

            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * List views wrap adapters in HeaderViewListAdapter when headers or footers are added, so the
     * wrapper is unwrapped first. Any other adapter must be a MenuAdapter, or the cast throws.
     */
    protected static MenuAdapter asMenuAdapter(ListAdapter adapter) {
        return adapter instanceof HeaderViewListAdapter ? (MenuAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter() : (MenuAdapter) adapter;
    }

    /**
     * Returns true at the first item that is both visible and has an icon; hidden items with icons
     * do not count, and an empty menu gives false.
     */
    protected static boolean hasVisibleIcons(MenuBuilder menu) {
        int size = menu.size();
        for (int index = 0; index < size; ++index) {
            MenuItem item = menu.getItem(index);
            if (item.isVisible() && item.getIcon() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * No-op presenter defaults: nothing to initialise, action views are never expanded or
     * collapsed, and the id is 0.
     */
    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    /**
     Sets the anchor view for this popup.

     @param anchor anchor view
     */
    public abstract void setAnchorView(View anchor);

    /**
     Sets whether icons should be forced to show.
     */
    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setDropDownGravity(int gravity);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setVerticalOffset(int offset);

    /**
     Sets the listener that will be notified when this {@code MenuPopup} is dismissed.
     */
    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    public abstract void setTouchable(boolean touchable);

    /**
     * Subclasses override this to change the flag that onItemClick passes to performItemAction.
     */
    protected boolean closeMenuOnSubMenuOpened() {
        return true;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public abstract void setMenu(MenuBuilder menu);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = (ListAdapter) parent.getAdapter();
        // The item comes from the outer adapter, whose positions include any headers, while the
        // menu comes from the unwrapped MenuAdapter. The flag is 0 when closeMenuOnSubMenuOpened
        // returns true and 4 otherwise.
        asMenuAdapter(adapter).getAdapterMenu().performItemAction((MenuItem) adapter.getItem(position), this, closeMenuOnSubMenuOpened() ? 0 : 4);
    }
}
