/*
 * Six drive sizes, each with a capacity, a price and a code. Helpers return a fresh list of them
 * either largest-first or in declaration order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DriveModel {

	DD1000(1024, 11794, "DD1TO"),
	DD2000(2048, 17127, "DD2TO"),
	DD3000(3072, 20966, "DD3TO"),
	DD4000(4096, 23091, "DD4TO"),
	DD6000(6144, 25584, "DD6TO"),
	DD8000(8192, 25585, "DD8TO");
	public int capacityGb;
	public int price;
	public String code;


	DriveModel(int capacityGb, int price, String code) {
		this.capacityGb = capacityGb;
		this.price = price;
		this.code = code;
	}

	/**
	 * The list is built by hand from the largest capacity to the smallest, and the caller may
	 * modify it.
	 */
	public static List<DriveModel> descending() {
		List<DriveModel> models = new ArrayList<>();
		models.add(DD8000);
		models.add(DD6000);
		models.add(DD4000);
		models.add(DD3000);
		models.add(DD2000);
		models.add(DD1000);
		return models;
	}

	public static List<DriveModel> all() {
		// The list is a copy in declaration order, which is ascending capacity.
		return new ArrayList<>(Arrays.asList(DriveModel.values()));
	}
}
