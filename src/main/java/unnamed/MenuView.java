package unnamed;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

/**
 * menu vue
 *
 */
public interface MenuView {

    void initialize(MenuBuilder menu);

    /**
     * menu vue item
     */
    interface ItemView {


        void initialize(MenuItemImpl itemInfo, int separeInfo);

        boolean prefersCondensedTitle();

        /**
         * collecter le menuitem
         * @return itemimp
         */
        MenuItemImpl getItemData();

    }
}
