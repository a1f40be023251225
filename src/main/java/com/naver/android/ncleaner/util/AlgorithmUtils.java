package com.naver.android.ncleaner.util;

public class AlgorithmUtils {

	/** Levenshtein distance: the fewest one-character inserts, deletes and replacements from a to b. */
	public static int getEditDistance(String a, String b) {
		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];

		for (int j = 0; j <= b.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int replace = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				cur[j] = Math.min(replace, Math.min(prev[j], cur[j - 1]) + 1);
			}
			int[] temp = prev;
			prev = cur;
			cur = temp;
		}
		return prev[b.length()];
	}
}
