/*
 * Base64 encoder and decoder with two alphabets: the standard one ending in "+/" and a URL-safe
 * one ending in "-_". Encoders turn bytes into a char[], byte[] or String, with an optional CRLF
 * after every 76 output characters. Decoders accept a char[], byte[] or String and skip any
 * character outside the alphabet. They return null when the number of valid characters is not a
 * multiple of four. The static blocks build 256-entry lookup tables that map each alphabet
 * character to its 6-bit value and every other character to -1.
 */
package com.brivador.app;

import java.util.Arrays;

/**
 * Base64编码
 * 
 *
 */
public class Base64En {

	/**
	 * 编码数组
	 */
	private static final char[] ENCODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * 解码数组
	 */
	private static final int[] DECODE_TABLE = new int[256];

	static {
		Arrays.fill(DECODE_TABLE, -1);
		for (int i = 0, iS = ENCODE_CHARS.length; i < iS; i++) {
			DECODE_TABLE[ENCODE_CHARS[i]] = i;
		}
		// '=' maps to 0, so it counts as a valid character in the length check and adds zero bits.
		// The decoders find padding separately with a backward scan.
		DECODE_TABLE['='] = 0;
	}

	/**
	 * URL safe
	 */
	private static final char[] ENCODE_CHARS_WEB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
			.toCharArray();

	/**
	 * URL safe
	 */
	private static final int[] DECODE_TABLE_WEB = new int[256];

	static {
		Arrays.fill(DECODE_TABLE_WEB, -1);
		for (int i = 0, iS = ENCODE_CHARS_WEB.length; i < iS; i++) {
			DECODE_TABLE_WEB[ENCODE_CHARS_WEB[i]] = i;
		}
		DECODE_TABLE_WEB['='] = 0;
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @return
	 */
	public final static char[] encodeToChar(byte[] input, boolean lineSep) {
		return encodeToCharEx(input, lineSep, false);
	}

	public final static char[] encodeToCharWeb(byte[] input, boolean lineSep) {
		return encodeToCharEx(input, lineSep, true);
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @param isWeb
	 *            是否url安全
	 * @return
	 */
	public final static char[] encodeToCharEx(byte[] input, boolean lineSep, boolean isWeb) {
		char[] chars;
		if (isWeb) {
			chars = ENCODE_CHARS_WEB;
		} else {
			chars = ENCODE_CHARS;
		}

		int len = (input != null ? input.length : 0);
		if (len == 0) {
			return new char[0];
		}
		int len2 = ((len / 3) * 3);
		// Four characters per started 3-byte group. For example, len 5 gives len2 3 and olen
		// ((4/3)+1)<<2 = 8: one full group plus a padded tail.
		int olen = (((len - 1) / 3) + 1) << 2;
		// One CRLF per full 76-character line except the last. For example, 57 bytes give 76
		// characters and (75/76)<<1 = 0 extra. 58 bytes give olen 80 plus (79/76)<<1 = 2, so 82 in
		// total.
		olen += lineSep ? ((olen - 1) / 76 << 1) : 0;
		char[] out = new char[olen];

		int i0 = 0, oi0 = 0;
		while (i0 < len2) {
			int b1 = input[i0++] & 0xff;
			int b2 = input[i0++] & 0xff;
			int b3 = input[i0++] & 0xff;
			int b0 = b1 << 16 | b2 << 8 | b3; // 24位数据合并为一个整数
			out[oi0++] = chars[b0 >>> 18 & 0x3F]; // 6位一组读取，读取18-23位
			out[oi0++] = chars[b0 >>> 12 & 0x3F]; // 6位一组读取，读取12-17位
			out[oi0++] = chars[b0 >>> 6 & 0x3F]; // 6位一组读取，读取6-11位
			out[oi0++] = chars[b0 & 0x3F]; // 6位一组读取，读取0-5位

			// 每76个字节添加一个换行符
			if (lineSep && ((i0 / 3) % 19) == 0 && oi0 < olen - 2) {
				out[oi0++] = '\r';
				out[oi0++] = '\n';
			}
		}
		int odd = len - len2;
		if (0 < odd) {
			// The one or two leftover bytes are shifted left by 10 and 2 so that three 6-bit
			// fields line up. For a single byte 0xFF, b0 is 0x3FC00: b0 >> 12 gives 63 ('/'), the
			// middle field gives 48 ('w'), and the result is "/w==".
			int b0 = (input[len2] & 0xff) << 10
					| (odd == 2 ? ((input[len - 1] & 0xff) << 2) : 0);
			out[olen - 4] = chars[b0 >> 12];
			out[olen - 3] = chars[b0 >>> 6 & 0x3f];
			out[olen - 2] = (odd == 2) ? chars[b0 & 0x3f] : '=';
			out[olen - 1] = '=';
		}
		return out;
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @return
	 */
	public final static byte[] encodeToByte(byte[] input, boolean lineSep) {
		return encodeToByteEx(input, lineSep, false);
	}

	public final static byte[] encodeToByteWeb(byte[] input, boolean lineSep) {
		return encodeToByteEx(input, lineSep, true);
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @param isWeb
	 *            是否url安全
	 * @return
	 */
	public final static byte[] encodeToByteEx(byte[] input, boolean lineSep, boolean isWeb) {
		// Same layout and arithmetic as encodeToCharEx. Every alphabet character is ASCII, so
		// narrowing each one to a byte keeps its value.
		char[] chars = isWeb ? ENCODE_CHARS_WEB : ENCODE_CHARS;

		int len = (input != null ? input.length : 0);
		if (len == 0) {
			return new byte[0];
		}
		int len2 = ((len / 3) * 3);
		int olen = (((len - 1) / 3) + 1) << 2;
		olen += lineSep ? ((olen - 1) / 76 << 1) : 0;
		byte[] out = new byte[olen];

		int i0 = 0, oi0 = 0;
		while (i0 < len2) {
			int b1 = input[i0++] & 0xff;
			int b2 = input[i0++] & 0xff;
			int b3 = input[i0++] & 0xff;
			int b0 = b1 << 16 | b2 << 8 | b3; // 24位数据合并为一个整数
			out[oi0++] = (byte) chars[b0 >>> 18 & 0x3F]; // 6位一组读取，读取18-23位
			out[oi0++] = (byte) chars[b0 >>> 12 & 0x3F]; // 6位一组读取，读取12-17位
			out[oi0++] = (byte) chars[b0 >>> 6 & 0x3F]; // 6位一组读取，读取6-11位
			out[oi0++] = (byte) chars[b0 & 0x3F]; // 6位一组读取，读取0-5位

			// 每76个字节添加一个换行符
			if (lineSep && ((i0 / 3) % 19) == 0 && oi0 < olen - 2) {
				out[oi0++] = '\r';
				out[oi0++] = '\n';
			}
		}
		int odd = len - len2;
		if (0 < odd) {
			int b0 = (input[len2] & 0xff) << 10
					| (odd == 2 ? ((input[len - 1] & 0xff) << 2) : 0);
			out[olen - 4] = (byte) chars[b0 >> 12];
			out[olen - 3] = (byte) chars[b0 >>> 6 & 0x3f];
			out[olen - 2] = (byte) ((odd == 2) ? chars[b0 & 0x3f] : '=');
			out[olen - 1] = '=';
		}
		return out;
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @return
	 */
	public final static String encodeToString(byte[] input, boolean lineSep) {
		return new String(encodeToChar(input, lineSep));
	}

	/**
	 * Base64编码, URL safe
	 * 
	 * @param input
	 *            要编码的数组
	 * @param lineSep
	 *            是否用回车换行符分隔
	 * @return
	 */
	public final static String encodeToStringWeb(byte[] input, boolean lineSep) {
		return new String(encodeToCharWeb(input, lineSep));
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decode(char[] input) {
		return decodeEx(input, false);
	}

	/**
	 * Base64解码, URL safe
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeWeb(char[] input) {
		return decodeEx(input, true);
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @param isWeb
	 *            是否url安全
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeEx(char[] input, boolean isWeb) {
		// Input characters must be below 256, because they index the 256-entry table directly.
		int[] decodes = isWeb ? DECODE_TABLE_WEB : DECODE_TABLE;

		int decLen = (input != null ? input.length : 0);
		if (decLen == 0) {
			return new byte[0];
		}

		// Counts characters that map to -1, such as CR and LF, so they can be left out of the
		// length check and skipped while decoding.
		int len = 0; // 无效字符数
		for (int i = 0; i < decLen; i++) {
			if (decodes[input[i]] < 0) {
				len++;
			}
		}

		// 除去无效字符之后，字符长度必须是4的倍数
		if ((decLen - len) % 4 != 0) {
			return null;
		}

		// 末尾= 或者 合法的其他字符
		int pad = 0;
		// Walks back from the end over characters that map to 0 or less and counts the '=' signs,
		// stopping at the first character with a positive value. In "QQ==\r\n", LF and CR are
		// skipped, two '=' are counted, and 'Q' (16) stops the scan, so pad is 2.
		for (int i = decLen; i > 1 && decodes[input[--i]] <= 0;) {
			if (input[i] == '=') {
				pad++;
			}
		}

		// Valid characters times 6 bits, divided by 8, minus padding. "QQ==" gives (4*6>>3) - 2 =
		// 1 byte.
		int olen = ((decLen - len) * 6 >> 3) - pad;
		byte[] out = new byte[olen];

		// 每次读取4个有效字符，还原为3个字节
		for (int i = 0, index = 0, outIndex = 0; outIndex < olen; i = 0) {
			int number = 0; // 24 bits

			// 跳过无效字符
			for (int j = 0; j < 4; j++) {
				int digit = decodes[input[index++]];
				if (digit >= 0) {
					number |= digit << (18 - (6 * i++));
				} else {
					j -= 1;
				}
			}

			int c0 = number >> 16;
			out[outIndex++] = (byte) c0;
			if (outIndex < olen) {
				int c1 = number >> 8;
				out[outIndex++] = (byte) c1;
				if (outIndex < olen) {
					int c2 = number;
					out[outIndex++] = (byte) c2;
				}
			}
		}
		return out;
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decode(byte[] input) {
		return decodeEx(input, false);
	}

	/**
	 * Base64解码, URL safe
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeWeb(byte[] input) {
		return decodeEx(input, true);
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @param isWeb
	 *            是否url安全
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeEx(byte[] input, boolean isWeb) {
		int[] decodes = isWeb ? DECODE_TABLE_WEB : DECODE_TABLE;

		// input must not be null; an empty array passes the length check with olen 0 and returns
		// an empty array.
		int decLen = input.length;

		int len = 0; // 无效字符数
		for (int i = 0; i < decLen; i++) {
			// Masking with 0xff maps negative bytes to indexes 128 to 255, so every byte indexes
			// the table.
			if (decodes[input[i] & 0xff] < 0) {
				len++;
			}
		}

		// 除去无效字符之后，字符长度必须是4的倍数
		if ((decLen - len) % 4 != 0) {
			return null;
		}

		// 末尾= 或者 合法的其他字符
		int pad = 0;
		for (int i = decLen; i > 1 && decodes[input[--i] & 0xff] <= 0;) {
			if (input[i] == '=') {
				pad++;
			}
		}

		int olen = ((decLen - len) * 6 >> 3) - pad;
		byte[] out = new byte[olen];

		// 每次读取4个有效字符，还原为3个字节
		for (int i = 0, index = 0, outIndex = 0; outIndex < olen; i = 0) {
			int number = 0; // 24 bits

			// 跳过无效字符
			for (int j = 0; j < 4; j++) {
				int digit = decodes[input[index++] & 0xff];
				if (digit >= 0) {
					number |= digit << (18 - (6 * i++));
				} else {
					j -= 1;
				}
			}

			int c0 = number >> 16;
			out[outIndex++] = (byte) c0;
			if (outIndex < olen) {
				int c1 = number >> 8;
				out[outIndex++] = (byte) c1;
				if (outIndex < olen) {
					int c2 = number;
					out[outIndex++] = (byte) c2;
				}
			}
		}
		return out;
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decode(String input) {
		return decodeEx(input, false);
	}

	/**
	 * Base64解码, URL safe
	 * 
	 * @param input
	 *            要解码的数组
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeWeb(String input) {
		return decodeEx(input, true);
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            要解码的数组
	 * @param isWeb
	 *            是否url安全
	 * @return 如果解码失败返回空
	 */
	public final static byte[] decodeEx(String input, boolean isWeb) {
		// Follows the char[] variant step for step, with a null or empty String returning an empty
		// array.
		int[] decodes = isWeb ? DECODE_TABLE_WEB : DECODE_TABLE;

		int decLen = (input != null ? input.length() : 0);
		if (decLen == 0) {
			return new byte[0];
		}

		int len = 0; // 无效字符数
		for (int i = 0; i < decLen; i++) {
			// As in the char[] variant, each charAt value must be below 256 to index the table.
			if (decodes[input.charAt(i)] < 0) {
				len++;
			}
		}

		// 除去无效字符之后，字符长度必须是4的倍数
		if ((decLen - len) % 4 != 0) {
			return null;
		}

		// 末尾= 或者 合法的其他字符
		int pad = 0;
		for (int i = decLen; i > 1 && DECODE_TABLE[input.charAt(--i)] <= 0;) {
			if (input.charAt(i) == '=') {
				pad++;
			}
		}

		int olen = ((decLen - len) * 6 >> 3) - pad;
		byte[] out = new byte[olen];

		// 每次读取4个有效字符，还原为3个字节
		for (int i = 0, index = 0, outIndex = 0; outIndex < olen; i = 0) {
			int number = 0; // 24 bits

			// 跳过无效字符
			for (int j = 0; j < 4; j++) {
				int digit = decodes[input.charAt(index++)];
				if (digit >= 0) {
					number |= digit << (18 - (6 * i++));
				} else {
					j -= 1;
				}
			}

			int c0 = number >> 16;
			out[outIndex++] = (byte) c0;
			if (outIndex < olen) {
				int c1 = number >> 8;
				out[outIndex++] = (byte) c1;
				if (outIndex < olen) {
					int c2 = number;
					out[outIndex++] = (byte) c2;
				}
			}
		}
		return out;
	}
}
