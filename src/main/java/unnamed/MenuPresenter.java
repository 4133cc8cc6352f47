package unnamed;

import android.content.Context;
import android.os.Parcelable;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

public interface MenuPresenter {
    boolean flagActionItems();

    boolean expandItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl);

    Parcelable onSaveInstanceState();

    void initForMenu(Context context, MenuBuilder menuBuilder);

    void onRestoreInstanceState(Parcelable state);

    boolean onSubMenuSelected(SubMenuBuilder subMenuBuilder);

    boolean collapseItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl);

    void updateMenuView(boolean value);

    void onCloseMenu(MenuBuilder menuBuilder, boolean value);

    void setCallback(MenuPresenter.Callback callback);

    int getId();

    /**
     * Receives the MenuBuilder involved when a menu closes or a submenu opens.
     */
    interface Callback {

        void onCloseMenu(MenuBuilder menuBuilder, boolean value);
        boolean onOpenSubMenu(MenuBuilder subMenu);
    }


}
