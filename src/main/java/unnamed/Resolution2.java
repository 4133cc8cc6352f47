/*
 * A fixed table of camera resolutions, each with a display label, a pixel size and a nominal
 * megapixel figure, plus a reverse lookup from that figure.
 */
package unnamed;

public enum Resolution2 {
    VGA("VGA", 640, 480, 0.3),
    QUATRE_CIF("4CIF", 704, 576, 0.4),
    HD_720("1 MP", 1280, 720, 1),
    SXGA_960("1,3 MP", 1280, 960, 1.3),
    HD_1080("2 MP", 1920, 1080, 2),
    QXGA("3 MP", 2048, 1536, 3),
    WQHD("3.7 MP", 2560, 1440, 3.7),
    QUARTE_MP("4 MP", 2688, 1520, 4),
    QSXGA_1920("5 MP", 2560, 1920, 5),
    FISHEYE_6MP("6 MP", 3072, 2048, 6),
    QUATRE_K("8 MP", 4096, 2060, 8),
    HXGA("12 MP", 4000, 3000, 12);

    public final String label;
    public final int width;
    public final int height;
    /**
     * A rounded nominal value, not width times height: HD_720 has 921600 pixels but is listed as
     * 1, and QUATRE_K has 8437760 pixels but is listed as 8.
     */
    public final double megapixels;

    Resolution2(String label, int width, int height, double megapixels) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.megapixels = megapixels;
    }

    /**
     * Uses exact double equality, so only the listed figures match. A parsed "3.7" equals WQHD's
     * 3.7 because both come from the same decimal literal, while 3.69 or 2.1 returns null. Each
     * figure in the table is distinct, so at most one constant matches.
     */
    public static Resolution2 fromMegapixels(double megapixels) {
        if (megapixels == VGA.megapixels) {
            return VGA;
        }
        if (megapixels == QUATRE_CIF.megapixels) {
            return QUATRE_CIF;
        }
        if (megapixels == HD_720.megapixels) {
            return HD_720;
        }
        if (megapixels == SXGA_960.megapixels) {
            return SXGA_960;
        }
        if (megapixels == HD_1080.megapixels) {
            return HD_1080;
        }
        if (megapixels == QXGA.megapixels) {
            return Resolution2.QXGA;
        }
        if (megapixels == WQHD.megapixels) {
            return Resolution2.WQHD;
        }
        if (megapixels == QUARTE_MP.megapixels) {
            return Resolution2.QUARTE_MP;
        }
        if (megapixels == QSXGA_1920.megapixels) {
            return Resolution2.QSXGA_1920;
        }
        if (megapixels == FISHEYE_6MP.megapixels) {
            return Resolution2.FISHEYE_6MP;
        }
        if (megapixels == QUATRE_K.megapixels) {
            return Resolution2.QUATRE_K;
        }
        if (megapixels == HXGA.megapixels) {
            return Resolution2.HXGA;
        }
        return null;
    }


}
