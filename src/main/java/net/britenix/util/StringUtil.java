package net.britenix.util;

public class StringUtil {

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * s padded on the left with c to size chars; a longer s keeps its last size chars.
	 */
	public static String fit2SizeOnLeft(String s, char c, int size) {
		if (s.length() >= size)
			return s.substring(s.length() - size);
		StringBuilder sb = new StringBuilder(size);
		for (int i = s.length(); i < size; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	/**
	 * s padded on the right with c to size chars; a longer s keeps its first size chars.
	 */
	public static String fit2SizeOnRight(String s, char c, int size) {
		if (s.length() >= size)
			return s.substring(0, size);
		StringBuilder sb = new StringBuilder(size).append(s);
		for (int i = s.length(); i < size; i++)
			sb.append(c);
		return sb.toString();
	}
}
