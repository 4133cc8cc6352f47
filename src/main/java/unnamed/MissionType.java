/*
 * Mission categories with French labels, ranked by declaration order from the lowest value band to
 * the highest.
 */
package unnamed;

public enum MissionType {
    GENERAL("Générale"),
    RECONNAISSANCE("Reconnaissance"),
    LECTURE_PLAQUE("Lecture de plaque"),
    IDENTIFICATION("Identification"),
    EXPERTISE("Expertise");

    public String label;

    MissionType(String label) {
        this.label = label;
    }

    /**
     * The bands are half-open: for example 200 falls in [150, 250) and gives LECTURE_PLAQUE. Only
     * NaN fails every test and returns null.
     */
    public static MissionType fromValue(double value) {
        if (value < 125) {
            return GENERAL;
        } else if (value >= 125 && value < 150) {
            return RECONNAISSANCE;
        } else if (value >= 150 && value < 250) {
            return LECTURE_PLAQUE;
        } else if (value >= 250 && value < 999) {
            return IDENTIFICATION;
        } else if (value >= 999) {
            return EXPERTISE;
        }
        return null;
    }

    /**
     * Compares ordinals, so isAtLeast(RECONNAISSANCE, 200) is true because LECTURE_PLAQUE ranks
     * higher.
     */
    public static boolean isAtLeast(MissionType typeMission, double distanceCalcule) {
        return MissionType.fromValue(distanceCalcule).ordinal() >= typeMission.ordinal();
    }
}
