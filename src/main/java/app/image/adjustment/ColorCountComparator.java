/*
 * Orders colour-count entries by count from highest to lowest, by comparing the second entry's
 * value with the first's, so the most frequent colour sorts first.
 */
package app.image.adjustment;

import java.util.Comparator;
import java.util.Map;

class ColorCountComparator implements Comparator<Map.Entry<String, Integer>>{
	
	final ReplaceColorAdjustment owner;
	
	ColorCountComparator(ReplaceColorAdjustment owner) {
		this.owner = owner;
	}
	
	@Override
	public int compare(Map.Entry<String, Integer> el1, Map.Entry<String, Integer> el2) {
		 return el2.getValue().compareTo(el1.getValue());
	}

}
