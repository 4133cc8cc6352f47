package unnamed;

/**
 * menu vue
 *
 */
public interface bd {

    void a(av menu);

    /**
     * menu vue item
     */
    interface a {


        void a(ax itemInfo, int separeInfo);

        boolean a();

        /**
         * collecter le menuitem
         * @return itemimp
         */
        ax getItemData();

    }
}
