/*
 * Static camera and recording formulas. ratio and angleOfView read a CableSize's height or
 * diagonal. attenuation builds on ratio, and dailyVolume turns bitrate and recording figures into
 * a rounded volume.
 */
package unnamed;

public class NetworkCalc {

	/**
	 * Rounds to two decimals; e.g. distance 10, focal 2 and _1_3 (height 3.6) give
	 * 18.0.
	 */
	public static double ratio(double distance, double focal, CableSize cableSize) {
		return (double) Math.round((distance * cableSize.height / focal) * 100) / 100.0;
	}

	/**
	 * Full angle in degrees, rounded to one decimal; a focal of 0 gives 180.0.
	 */
	public static double angleOfView(double focal, CableSize cableSize) {
		return (double) Math.round(Math.toDegrees(2 * Math.atan(cableSize.diagonal / (2 * focal))) * 10) / 10.0;
	}

	public static double dailyVolume(int nbJours, int nbCameras, int debit, int enregistrementJournalier) {
		AppUtils.logDebug("nbrJours " + nbJours + "   debit=" + debit + "   enregistrement_journalier="
				+ enregistrementJournalier);
		// The 24.0 factor and divisor cancel. Example: 1 day, 1 camera, debit 1024 and 24 give
		// 1024 × 3600 × 24 / 1048576 / 8 = 10.546875 before AppUtils.round.
		double nb = nbJours * ((double) debit * nbCameras * 3600.0 * 24.0 * enregistrementJournalier / 24.0
				/ 1048576.0 / 8.0);
		return AppUtils.round(nb, 1);
	}

	public static double attenuation(double distance, double focal, CableSize cableSize) {
		double ratioExp = -0.95;
		// ratio is already rounded to two decimals before the power is taken.
		double r1 = Math.pow(ratio(distance, focal, cableSize), ratioExp);
		// Below 7 the curve is linear; from 7 up it is logarithmic. Example: distance 10, focal 2
		// and _1_3 give ratio 18.0, a1 ≈ 8.915 and r1 ≈ 0.0642, so about 0.57.
		double a1 = (distance < 7 ? (0.6659 * distance + 1.0978) : (9.4936 * Math.log(distance) - 12.945));
		return a1 * r1;
	}

	public enum CableSize {
		/**
		 * ratio uses only height and angleOfView uses only diagonal.
		 */
		_1_4(3.6, 2.7, 4.5), _1_3(4.8, 3.6, 6.0), _1_2(6.4, 4.8, 8.0), _2_3(8.8, 6.6, 10.991), _1_1(12.7, 9.525, 15.875);

		public double width;
		public double height;
		public double diagonal;

		CableSize(double width, double height, double diagonal) {
			this.width = width;
			this.height = height;
			this.diagonal = diagonal;
		}
	}
}
