/*
 * Checks Base64En against java.util.Base64 in the standard, MIME-lined and URL-safe alphabets,
 * then checks empty and malformed input. Byte arrays filled from a fixed-seed Random are encoded
 * each way and compared with the JDK output. Each encoding is then decoded back from its String,
 * char[] and byte[] forms.
 */
package com.brivador.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64EnTest {
	@Test
	public void encodesAndDecodesLikeJavaBase64() {
		Random random = new Random(7);
		// The lengths 1, 2 and 3 cover each padding remainder. A 76-character MIME line holds 57
		// bytes, so 56, 57, 58, 114 and 200 fall below, on and across line breaks.
		for (int len : new int[] { 1, 2, 3, 56, 57, 58, 114, 200 }) {
			byte[] b = new byte[len];
			random.nextBytes(b);
			String std = Base64.getEncoder().encodeToString(b);
			String lines = Base64.getMimeEncoder().encodeToString(b);
			String web = Base64.getUrlEncoder().encodeToString(b);
			// java.util.Base64 has no lined URL-safe encoder, so the expected lined web form is
			// the MIME output with + and / swapped for - and _.
			String webLines = lines.replace('+', '-').replace('/', '_');
			assertEquals(std, Base64En.encodeToString(b, false));
			assertEquals(lines, Base64En.encodeToString(b, true));
			assertEquals(web, Base64En.encodeToStringWeb(b, false));
			assertEquals(webLines, Base64En.encodeToStringWeb(b, true));
			assertEquals(lines, new String(Base64En.encodeToByte(b, true), StandardCharsets.US_ASCII));
			assertEquals(web, new String(Base64En.encodeToByteWeb(b, false), StandardCharsets.US_ASCII));
			for (String s : new String[] { std, lines }) {
				assertArrayEquals(b, Base64En.decode(s));
				assertArrayEquals(b, Base64En.decode(s.toCharArray()));
				assertArrayEquals(b, Base64En.decode(s.getBytes(StandardCharsets.US_ASCII)));
			}
			for (String s : new String[] { web, webLines }) {
				assertArrayEquals(b, Base64En.decodeWeb(s));
				assertArrayEquals(b, Base64En.decodeWeb(s.toCharArray()));
				assertArrayEquals(b, Base64En.decodeWeb(s.getBytes(StandardCharsets.US_ASCII)));
			}
		}
	}

	@Test
	public void emptyAndMalformedInput() {
		assertEquals("", Base64En.encodeToString(new byte[0], true));
		assertArrayEquals(new byte[0], Base64En.decode(""));
		// A lined input whose last group has only two characters and no padding must give null
		// rather than a partial array. Lengths of 3 and 5 below must also give null.
		assertNull(Base64En.decode("QUJD\r\nQQ"));
		assertNull(Base64En.decodeWeb("QUJ".toCharArray()));
		assertNull(Base64En.decode("QUJDR".getBytes(StandardCharsets.US_ASCII)));
	}
}
