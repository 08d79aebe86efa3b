package net.valrofen;

import java.util.ArrayList;
import java.util.List;

/**
 * The credit shop list read from shop.dat: one item per line, "itemId price" separated by a
 * single space, in display order. Blank lines and lines starting with # are skipped.
 */
public class ShopItems {

	private final List<int[]> items = new ArrayList<int[]>();

	public ShopItems(String content) {
		for (String line : content.split("\n")) {
			String s = line.trim();
			if (s.length() > 0 && !s.startsWith("#")) {
				String[] values = s.split(" ");
				items.add(new int[] { Integer.parseInt(values[0]), Integer.parseInt(values[1]) });
			}
		}
	}

	public int getNumOfItem() {
		return items.size();
	}

	public int getId(int idx) {
		return items.get(idx)[0];
	}

	public int getPrice(int idx) {
		return items.get(idx)[1];
	}
}
