package unnamed;

/**
 * interface de grid view
 */
public interface MediaSelectionListener {

    /**
     * evenement deployer page
     * @param pageModel padgemodel
     * @param colorPosition couleur
     * @param dispParentCam disp cam
     */
    void onPageSelected(LevelItem pageModel, int colorPosition, boolean dispParentCam);

    /**
     * evenement selection image
     * @param flag annotation
     * @param colorPosition couleur
     * @param dispParentCam disp
     */
    void onMediaSelected(Annotation flag, int colorPosition, boolean dispParentCam);

    /**
     * evenement basculer l'evenement
     * @param flag annotation
     * @param dispParentCam disp
     */
    void onMediaToggled(Annotation flag, boolean dispParentCam);
}
