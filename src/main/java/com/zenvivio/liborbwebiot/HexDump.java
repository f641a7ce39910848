package com.zenvivio.liborbwebiot;

public class HexDump {
// Return a protocol hex encoded string for a byte array.
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String dump(String tag, byte[] ary) {
		return dump(tag, ary, 0, ary.length);
	}

	public static String dump(String tag, byte[] ary, int offset, int len) {
		StringBuffer out = new StringBuffer();
		out.append(len + "b");

		if (tag != null) {
			out.append(" (" + tag + ")");
		}

		out.append(':');

		// Start by aligning all output to the next tab stop
		int offsetSize = (out.toString().length() + 8) & ~7;
		out.append('\t');
		int itemsPerLine = (80 - offsetSize) / 3;

		for (int i = 0; i < len; i++) {
			// Line wrap as required
			if ((i != 0) && ((i % itemsPerLine) == 0)) {
				out.append('\n');

				// Offset to where we want it
				for (int offs = 0; offs < (offsetSize / 8); offs++) {
					out.append('\t');
				}
			}

			// Masks to 0-255 so negative bytes print as two hex digits.
			int b = 0xFF & ary[i + offset];
			out.append(HEX_DIGITS[b >> 4]);
			out.append(HEX_DIGITS[b & 0xF]);
			out.append(' ');
		}

		out.append('\n');
		return out.toString();
	}
}
