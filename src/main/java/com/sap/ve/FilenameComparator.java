/*
 * Orders strings ignoring case, ascending or reversed. With DESCENDING, "b" sorts before "A".
 */
package com.sap.ve;

import java.util.Comparator;

public class FilenameComparator implements Comparator<String> {
	
	private SortOrder sortOrder;	
	public enum SortOrder {
		ASCENDING,
		DESCENDING
	}
	
	public FilenameComparator(SortOrder sortOrder){
		this.sortOrder = sortOrder;
	}
	public int compare(String s1, String s2) {
		int nCompare = s1.compareToIgnoreCase(s2);
		// Any value other than ASCENDING, including null, flips the sign.
		if(sortOrder != SortOrder.ASCENDING){
			nCompare = -nCompare;
		}
		return nCompare;
	}
}
