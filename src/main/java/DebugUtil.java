import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public final class DebugUtil {
	private static StringBuffer logBuffer;
	private static boolean doEcho;
	private static String lastId;
	private static char sequence;
	private static char[] hexDigits;

	/**
	 * Turns echoing of log messages to the console off; the argument is
	 * ignored.
	 * 
	 * @param doEcho
	 *            Ignored
	 */
	public DebugUtil(boolean doEcho) {
		// Turns echoing off for everyone, since doEcho is static.
		DebugUtil.doEcho = false;
	}

	/**
	 * @param debugMsg
	 *            Message to output
	 */
	public static void log(String debugMsg) {
		// Every message is kept in memory until saveLog writes it; the buffer is never cleared.
		logBuffer.append(debugMsg);
		logBuffer.append("\n");
		if (doEcho) {
			System.out.println(debugMsg);
		}
	}

	/**
	 * Writes all logged messages to a file.
	 * 
	 * @param filename
	 *            Name/path of file to create
	 */
	public static void saveLog(String filename, boolean containsAscii) {
		// Converts with the platform default charset.
		byte[] buffer = logBuffer.toString().getBytes();
		BufferedOutputStream stream = null;
		try {
			FileOutputStream f = new FileOutputStream(filename);
			stream = new BufferedOutputStream(f);
			stream.write(buffer);
		} catch (IOException e) {
			// When the file cannot be written, the whole log goes to the console instead.
			System.out.println(e);
			System.out.println("");
			System.out.println(logBuffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @param str
	 *            String to convert to int
	 * @return 0 if input is invalid
	 */
	public static int parseInt(String str) {
		return parseIntQuiet(str, false);
	}

	/**
	 * Invalid input is logged and gives 0, so 0 cannot tell a parse failure from a real zero.
	 */
	private static int parseIntQuiet(String str, boolean containsAscii) {
		int ret = 0;

		try {
			ret = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			log(new StringBuffer("parseInt.1 illegal input number: ")
					.append(str).toString());
		}

		return ret;
	}

	/**
	 * @param str
	 *            String to convert to float
	 * @return defaultValue if input is invalid
	 */
	public static double parseFloatOr(String str, double defaultValue) {
		try {
			// Parses as a float first, so the result has float precision only.
			return Float.valueOf(str).doubleValue();
		} catch (NumberFormatException e) {
			log(new StringBuffer("parseFloat illegal input number: ")
					.append(str).toString());
			return defaultValue;
		}
	}

	/**
	 * Returns the header followed by the text of every non-null item whose
	 * trimmed text matches none of the given names.
	 * 
	 * @param items
	 *            The items to filter
	 * @param names
	 *            The names to leave out
	 * @param header
	 *            The first entry of the result
	 * @return The header and the unmatched items
	 */
	public static String[] prependUnmatched(Object[] items, String[] names,
			String header) {
		int[] matchCounts = new int[items.length];
		int unmatched = 0;

		int index;
		for (index = 0; index < items.length; ++index) {
			if (items[index] != null) {
				matchCounts[index] = 0;

				for (int j = 0; j < names.length; ++j) {
					// Compares the trimmed text against the names exactly; null items are marked
					// -1 and left out.
					if (items[index].toString().trim().equals(names[j])) {
						++matchCounts[index];
					}
				}

				if (matchCounts[index] == 0) {
					++unmatched;
				}
			} else {
				matchCounts[index] = -1;
			}
		}

		String[] result = new String[unmatched + 1];

		index = 0;
		// The header is always the first entry, even when no item is unmatched.
		result[index++] = header;

		for (int i = 0; i < items.length; ++i) {
			if (matchCounts[i] == 0) {
				result[index++] = items[i].toString();
			}
		}

		return result;
	}

	/**
	 * @param haystack
	 *            The array to search within
	 * @param needle
	 *            The array value to look for
	 * @return The element index of the needle, or -1 if not found
	 */
	public static int indexOf(String[] haystack, String needle) {
		if (needle == null) {
			return -1;
		} else {
			for (int i = 0; i < haystack.length; ++i) {
				if (haystack[i] != null && haystack[i].compareTo(needle) == 0) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * @param str1
	 *            Left hand
	 * @param str2
	 *            Right hand
	 * @return True if both strings are non-null and equal
	 */
	public static boolean equalsSafe(String str1, String str2) {
		return str1 != null && str2 != null && str1.equals(str2);
	}

	/**
	 * @param str
	 *            String to check
	 * @return True if str is not null and str.trim().length > 0
	 */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * @return A timestamp of the form yyyy.MM.dd HH:mm:ss.S
	 */
	public static String timestamp() {
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.S");
		format.setTimeZone(TimeZone.getDefault());
		return format.format(d);
	}

	/**
	 * @return An id made from the timestamp yyyyMMddHHmmss + '-' + a sequence
	 *         character that is advanced when the previous id would repeat
	 */
	public static String uniqueId() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getDefault());
		String f = format.format(date);

		String id;
		// The sequence character runs '0' to '9' then 'a' onwards within the same second, and goes
		// back to '0' on a new second.
		if ((id = f + "-" + sequence).equals(lastId)) {
			// Checks past '9' to jump to 'a'.
			if (++sequence > '9') {
				sequence = 'a';
			}

			lastId = f + "-" + sequence;
			return lastId;
		} else {
			sequence = '0';
			lastId = id = f + "-" + sequence;
		}

		return id;
	}

	private static String toHex(int val, boolean fourDigits) {
		StringBuffer sb = new StringBuffer();
		byte start;
		if (fourDigits) {
			// Four hex digits cover the low 16 bits (shifts 8 and 0); otherwise all 32 bits, eight
			// digits.
			start = 8;
		} else {
			start = 24;
		}

		for (int shift = start; shift >= 0; shift -= 8) {
			int b = val >> shift & 255;
			sb.append(hexDigits[b >> 4 & 15]);
			sb.append(hexDigits[b & 15]);
		}

		return sb.toString();
	}

	public static String intArrayToHex(int[] args, boolean flag) {
		StringBuffer sb = new StringBuffer();

		// An empty array throws, since the last element is read unconditionally.
		for (int i = 0; i < args.length - 1; ++i) {
			sb.append(new StringBuffer().append(toHex(args[i], true)).append(
					";").toString());
		}

		sb.append(toHex(args[args.length - 1], true));
		return sb.toString();
	}

	public static int[] hexStringToIntArray(String str) {
		// Separators are semicolons with any surrounding spaces or repeats, so "12ab ; ;ff" gives
		// two parts.
		String[] parts = str.split("\\s*;[;\\s]*");
		int[] values = new int[parts.length];

		try {
			for (int i = 0; i < parts.length; ++i) {
				// Keeps only the low 16 bits, sign-extended: "ffff" gives -1 and "7fff" gives
				// 32767.
				values[i] = (int) Long.parseLong(parts[i], 16) << 16;
				values[i] >>= 16;
			}

			return values;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Parses space-separated hex bytes (or pairs of hex nibbles, high nibble
	 * first) into signed 16-bit values whose high byte is the parsed byte
	 * offset by 128.
	 * 
	 * @param str
	 *            The space-separated hex text
	 * @param flag
	 *            Not used
	 * @param twoNibblesPerByte
	 *            True if every byte is given as two single-digit values
	 * @return The parsed values, or null if the input is invalid
	 */
	public static int[] parseHexBytes(String str, boolean flag,
			boolean twoNibblesPerByte) {
		String[] strs = str.split(" ");
		// With nibble pairs an odd trailing value is ignored.
		int[] ints = new int[strs.length / (twoNibblesPerByte ? 2 : 1)];

		ShruthiWaveGen.debug(new StringBuffer("hexByteStringToIntArray:\n")
				.append(Arrays.toString(strs)).toString());
		try {
			int ptr;
			if (twoNibblesPerByte) {
				ptr = 0;

				for (int i = 0; i < ints.length; ++i) {
					byte high = (byte) Integer.parseInt(strs[ptr++], 16);

					byte low = (byte) Integer.parseInt(strs[ptr++], 16);

					ints[i] = (byte) ((high << 4 & 0xf0) | (low & 0x0f));
					// Puts (byte - 128) in the high byte of a 16-bit value: 0x80 gives 0, 0xff
					// gives 32512 and 0x00 gives -32768.
					ints[i] = (ints[i] - 128) << 24;
					ints[i] >>= 16;
				}
			} else {
				for (int i = 0; i < strs.length; ++i) {
					ints[i] = (Integer.parseInt(strs[i], 16) - 128) << 24;
					ints[i] >>= 16;
				}
			}
		} catch (NumberFormatException e) {
			ints = null;
		}

		ShruthiWaveGen.debug(new StringBuffer("hexByteStringToIntArray:\n")
				.append(Arrays.toString(ints)).toString());
		return ints;
	}

	public static byte[] replaceByte(byte[] haystack, byte searchByte,
			byte replaceByte) {
		if (haystack == null) {
			return null;
		} else {
			byte[] newStr = new byte[haystack.length];

			for (int i = 0; i < haystack.length; ++i) {
				newStr[i] = haystack[i] == searchByte ? replaceByte
						: haystack[i];
			}

			return newStr;
		}
	}

	public static int copyRange(byte[] source, int startIndex, int numBytes,
			byte[] destination, int destIndex) {
		int last = source.length - 1;
		if (startIndex < 0) {
			startIndex = 0;
		} else if (startIndex > last) {
			startIndex = last;
		}

		// The numBytes argument is unused; copying runs to the end of the source or destination,
		// and the next free destination index is returned.
		for (int i = startIndex; i <= last && destIndex < destination.length; ++destIndex) {
			destination[destIndex] = source[i];
			++i;
		}

		return destIndex;
	}

	public static int sumRange(byte[] source, int startIndex, int endIndex) {
		// An out-of-range end means up to the last byte; bytes add as signed values, so 0xff
		// counts as -1.
		if (endIndex < 0 || endIndex >= source.length) {
			endIndex = source.length - 1;
		}

		if (startIndex < 0) {
			startIndex = 0;
		} else if (startIndex > endIndex) {
			startIndex = endIndex;
		}

		int total = 0;

		for (int i = startIndex; i <= endIndex; ++i) {
			total += source[i];
		}

		return total;
	}

	/**
	 * @param path
	 *            The path of the file to read
	 * @return A byte array of the file's contents
	 */
	public static byte[] readFile(String path) {
		try {
			File file = new File(path);
			try (FileInputStream stream = new FileInputStream(file.getAbsoluteFile())) {
				byte[] buf = new byte[(int) file.length()];

				int off;
				// Reads whatever is available until the buffer is full; a read of -1 before that
				// would step the offset back.
				for (off = 0; off < buf.length; off += stream.read(buf, off, stream
						.available())) {
					;
				}

				return buf;
			}
		} catch (Exception e) {
			log(e.getMessage());
			return null;
		}
	}

	public static int askOption(String title, final String message,
			String answer1) {
		// Only one button is offered; the result is 0 for it or -1 when the dialog is closed.
		Object[] options = new String[] { answer1 };
		return JOptionPane.showOptionDialog(ShruthiWaveGen.mainFrame, message,
				title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, answer1);
	}

	static {
		doEcho = true;
		lastId = "";
		sequence = '0';
		hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
	}

	static {
		logBuffer = new StringBuffer();
	}

}
