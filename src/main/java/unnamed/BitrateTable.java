/*
 * Maps a resolution and a frame rate to a bitrate. levelIndex sorts the frame rate into one of
 * seven bands. Its result indexes the seven-entry row that the static block stores for each
 * resolution. bitrateFor reads one cell, and allBitrates gathers the distinct values of all rows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BitrateTable {
	/**
	 * The resolution must be a key put in the static block, or get returns null and indexing it
	 * fails. Example: HD_720 at 10 fps gives band 3, so the result is 1100.
	 */
	public static Integer bitrateFor(Resolution2 resolution, int fps) {
        return table.get(resolution)[levelIndex(fps)];
    }

	public static List<Integer> allBitrates() {
		// The set drops repeated values, so 12000, which ends many rows, appears once in the
		// result.
		Set<Integer> set = new HashSet<>();
		for(Resolution2 suggestionImage : table.keySet()){
			set.addAll(Arrays.asList(table.get(suggestionImage)));
		}
		List<Integer> list = new ArrayList<>(set.size());
		list.addAll(set);
		Collections.sort(list, new Comparator<Integer>() {
			@Override public int compare(Integer integer, Integer integer2) {
				// The arguments are swapped to sort in descending order, so 12000 comes first and
				// 0 comes last.
				return Integer.compare(integer2, integer);
			}
		});
		return list;
	}

	private static int levelIndex(int fps) {
		// The bands are 0 → 0, 1–2 → 1, 3–7 → 2, 8–12 → 3, 13–17 → 4 and 18–22 → 5. Every other
		// value, 23 and above included, falls to 6.
		switch (fps){
			case 0: return 0;
			case 1:
			case 2: return 1;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: return 2;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: return 3;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: return 4;
			case 18:
			case 19:
			case 20:
			case 21:
			case 22: return 5;
			default: return 6;

		}
	}

	/**
	 * Each row has exactly seven entries, one per band from levelIndex. Each row starts at 0 and
	 * never decreases from left to right. The last four rows are identical.
	 */
	public static final Map<Resolution2, Integer[]> table;
    static {
    	table = new HashMap<Resolution2, Integer[]>();
    	table.put(Resolution2.VGA, 			new Integer[]{0, 80, 370, 510, 600, 770, 850});
		table.put(Resolution2.QUATRE_CIF, 	new Integer[]{0, 100, 520, 730, 870, 1160, 1300});
		table.put(Resolution2.HD_720, 		new Integer[]{0, 150, 600, 1100, 1550, 2000, 2400});
		table.put(Resolution2.SXGA_960, 		new Integer[]{0, 200, 900, 1600, 2150, 2770, 3250});
		table.put(Resolution2.HD_1080, 		new Integer[]{0, 250, 1200, 2100, 2800, 3400, 4400});
		table.put(Resolution2.QXGA, 			new Integer[]{0, 350, 1600, 2400, 3500, 4200, 5200});
		table.put(Resolution2.WQHD, 			new Integer[]{0, 450, 2200, 3400, 4400, 5100, 12000});
		table.put(Resolution2.QUARTE_MP, 		new Integer[]{0, 480, 2400, 4000, 5500, 7000, 12000});
		table.put(Resolution2.QSXGA_1920, 	new Integer[]{0, 1200, 5200, 8000, 12000, 12000, 12000});
		table.put(Resolution2.FISHEYE_6MP, 	new Integer[]{0, 1200, 5200, 8000, 12000, 12000, 12000});
		table.put(Resolution2.QUATRE_K,		new Integer[]{0, 1200, 5200, 8000, 12000, 12000, 12000});
		table.put(Resolution2.HXGA,			new Integer[]{0, 1200, 5200, 8000, 12000, 12000, 12000});
    }
}
