/*
 * Splits both names into runs of digits and runs of non-digits and compares them run by run. Digit
 * runs are compared as numbers and other runs ignore case. When one name runs out first, the name
 * with more characters left sorts later.
 */
package com.velveza.ui.localhelper;

import java.util.Comparator;

/** Orders names the way people read them: "img2" before "img10"; numbers by value, "2" before "002" (the alphanum algorithm, case ignored). */
public class AlphanumComparator implements Comparator<LocalFilesItem> {

	private static String getChunk(String s, int start) {
		boolean digit = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
			end++;
		}
		return s.substring(start, end);
	}

	private static String stripZeros(String number) {
		int i = 0;
		while (i < number.length() - 1 && number.charAt(i) == '0') {
			i++;
		}
		return number.substring(i);
	}

	@Override
	public int compare(LocalFilesItem o1, LocalFilesItem o2) {
		String s1 = o1.getName();
		String s2 = o2.getName();
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			String c1 = getChunk(s1, i1);
			String c2 = getChunk(s2, i2);
			i1 += c1.length();
			i2 += c2.length();
			int result;
			if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))) {
				String n1 = stripZeros(c1);
				String n2 = stripZeros(c2);
				// Numbers are compared as text, never parsed, so runs of any length cannot
				// overflow. Example: "12" against "9" has lengths 2 and 1, a positive result, so
				// "9" sorts first.
				result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (result == 0) {
					result = c1.length() - c2.length();
				}
			} else {
				result = c1.compareToIgnoreCase(c2);
			}
			if (result != 0) {
				return result;
			}
		}
		return (s1.length() - i1) - (s2.length() - i2);
	}
}
