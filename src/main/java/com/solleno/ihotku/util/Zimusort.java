/*
 * Orders strings letter by letter ignoring case, then bubble-sorts an array in place with that
 * order.
 */
package com.solleno.ihotku.util;

public class Zimusort {
	public static int compare(String s1, String s2) {
		char[] arr1 = s1.toCharArray();
		char[] arr2 = s2.toCharArray();
		char c1, c2;
		char cc1, cc2;
		int len1 = arr1.length;
		int len2 = arr2.length;
		int len = len1 < len2 ? len1 : len2;
		for (int i = 0; i < len; i++) {
			c1 = arr1[i];
			c2 = arr2[i];
			// Any char at or above 'a' is shifted down by 32, mapping lowercase ASCII letters onto
			// uppercase.
			cc1 = c1 >= 'a' ? (char) (c1 - 32) : c1;
			cc2 = c2 >= 'a' ? (char) (c2 - 32) : c2;
			if (cc1 == cc2) {
				// On a case-only tie the raw chars decide: 'a' - 'A' is 32, so "A" sorts before
				// "a".
				if (c1 != c2) {
					return c1 - c2;
				} else {
					continue;
				}
			} else {
				return cc1 - cc2;
			}
		}

		// With an equal prefix the longer string's next char gives the sign, so "ab" sorts after
		// "a".
		if (len1 == len2) {
			return 0;
		} else if (len1 > len2) {
			return arr1[len];
		} else {
			return -arr2[len];
		}
	}

	public static void sort(String[] src) {
		for (int i = 0; i < src.length - 1; i++) {
			for (int j = 0; j < src.length - i - 1; j++) {
				if (compare(src[j], src[j + 1]) > 0) {
					String t = src[j];
					src[j] = src[j + 1];
					src[j + 1] = t;
				}
			}
		}
	}


}
