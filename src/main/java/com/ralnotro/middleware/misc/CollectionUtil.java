/*
 * Sorts the list in place by natural order, then returns true when no two elements are equal,
 * judged by equals and hashCode in the HashSet rather than by compareTo.
 */
package com.ralnotro.middleware.misc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtil {

	
	
	
	
	public static <T extends Comparable<? super T>> boolean sortAndCheckForDuplicates (List<T> list) {
		Collections.sort (list);
		Set<T> s = new HashSet<T>(list);       
		return 	s.size() == list.size();
	}

	
	
	
	
	
	public static <T extends Comparable<? super T>> boolean sortUnique (List<T> list) {
		return sortAndCheckForDuplicates(list);
	}
}
