/*
 * Converts between bytes and standard Base64 text (A–Z, a–z, 0–9, '+', '/' with '=' padding), plus
 * Bitmap helpers that go through PNG bytes. encode copies the input into a buffer two bytes longer
 * so each 3-byte group can read past the end as zeros, packs 6-bit values, maps them to
 * characters, then overwrites the trailing slots with '='. decode and decodeBytes reverse this:
 * they count trailing '=', map characters back to 6-bit values in place, and unpack 4 characters
 * into 3 bytes, with a tail step for the last one or two bytes.
 */
package com.lantetix.systeminfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class ImageBase64 {
	private ImageBase64() {
		
	}

	/**
	 * Compresses the bitmap to PNG in memory, then Base64-encodes the resulting bytes.
	 */
	private static String encodeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] buffer = stream.toByteArray();

		return encode(buffer);
	}

	public static final String encode(byte[] src) {
		if (src == null)
			return null;

		byte[] tmp;
		int i;

		tmp = new byte[src.length + 2];
		System.arraycopy(src, 0, tmp, 0, src.length);

		// Output is 4 characters per started 3-byte group: 1, 2 or 3 input bytes give tmp 3, 4 or
		// 5 slots, and each gives 4 characters; empty input gives an empty string.
		byte[] rv = new byte[(tmp.length / 3) << 2];

		for (i = 0; i < src.length; i += 3) {
			// Worked example: "A" (0x41) gives the values 16, 16, 0, 0. Shifting a sign-extended
			// byte with >>> is harmless here because each result is masked to its own bits.
			rv[i / 3 * 4] = (byte) ((tmp[i] >>> 2) & 0x3f);
			rv[i / 3 * 4 + 1] = (byte) (((tmp[i] << 4) & 0x3f) | ((tmp[i + 1] >>> 4) & 0xf));
			rv[i / 3 * 4 + 2] = (byte) (((tmp[i + 1] << 2) & 0x3f)
					| ((tmp[i + 2] >>> 6) & 0x3));
			rv[i / 3 * 4 + 3] = (byte) ((tmp[i + 2]) & 0x3f);
		}

		for (i = 0; i < rv.length; i++) {
			if (rv[i] < 26) {
				rv[i] += 'A';
			} else if (rv[i] < 52) {
				rv[i] = (byte) (rv[i] + 'a' - 26);
			} else if (rv[i] < 62) {
				rv[i] = (byte) (rv[i] + '0' - 52);
			} else if (rv[i] < 63) {
				rv[i] = '+';
			} else
				rv[i] = '/';
		}

		// Slots past the last one that carries input bits become '='. For 1 input byte the bound
		// is 4/3 = 1, so slots 3 and 2 are padded, and 16, 16 becomes "QQ==".
		for (i = rv.length - 1; i > (src.length << 2) / 3; i--) {
			rv[i] = '=';
		}
		return new String(rv);
	}

	public static final byte[] decode(String base64) {
		if (base64 == null)
			return null;

		byte[] src = base64.getBytes();
		int morePaddingLength = 0;
		int i = src.length;
		// The trailing '=' count shrinks the output: "QQ==" has 4 characters, so the length is 4 -
		// 1 - 2 = 1.
		while (src[--i] == '=')
			morePaddingLength++;
		byte[] rv = new byte[src.length - src.length / 4 - morePaddingLength];

		// Characters are replaced by their 6-bit values in this same array; '=' becomes 0, so the
		// tail steps read zeros.
		for (i = 0; i < src.length; i++) {
			if (src[i] == '=')
				src[i] = 0;
			else if (src[i] == '/')
				src[i] = 63;
			else if (src[i] == '+')
				src[i] = 62;
			else if (src[i] >= '0' && src[i] <= '9')
				src[i] += 4;
			else if (src[i] >= 'a' && src[i] <= 'z')
				src[i] -= 71;
			else if (src[i] >= 'A' && src[i] <= 'Z')
				src[i] -= 65;
		}

		i = 0;
		int x = 0;
		// Full groups run while three output bytes remain, and the one or two leftover bytes come
		// from the partial group below. For "QQ==", 'Q' maps to 16, and (16 << 2) | (16 >>> 4)
		// gives 65, the byte 'A'.
		while(i < rv.length - 2) {
			rv[i] = (byte) (((src[x] << 2) & 0xff) | (src[x+1] >>> 4  & 0x03));
			rv[i+1] = (byte)(((src[x+1] << 4) & 0xff) | (src[x+2] >>> 2 & 0x0f));
			rv[i+2] = (byte)(((src[x+2] << 6) & 0xff) | src[x+3] & 0x3f);
			x = x + 4;
			i = i + 3;
		}
		if (i < rv.length)
			rv[i] = (byte) (((src[x] << 2) & 0xff) | (src[x+1] >>> 4 & 0x03));
		if (i + 1 < rv.length)
			rv[i + 1] = (byte) (((src[x + 1] << 4) & 0xff) | (src[x + 2] >>> 2 & 0x0f));

		return rv;
	}

	public static Bitmap decodeBitmap(String base64) {
		byte[] b = decode(base64);

		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Same algorithm as decode, but it works on the caller's array, so the caller's bytes are
	 * overwritten with 6-bit values.
	 */
	private static byte[] decodeBytes(byte[] src) {
		int morePaddingLength = 0;
		int i = src.length;
		while (src[--i] == '=')
			morePaddingLength++;
		byte[] rv = new byte[src.length - src.length / 4 - morePaddingLength];

		for (i = 0; i < src.length; i++) {
			if (src[i] == '=')
				src[i] = 0;
			else if (src[i] == '/')
				src[i] = 63;
			else if (src[i] == '+')
				src[i] = 62;
			else if (src[i] >= '0' && src[i] <= '9')
				src[i] += 4;
			else if (src[i] >= 'a' && src[i] <= 'z')
				src[i] -= 71;
			else if (src[i] >= 'A' && src[i] <= 'Z')
				src[i] -= 65;
		}

		i = 0;
		int x = 0;
		while (i < rv.length - 2) {
			rv[i] = (byte) (((src[x] << 2) & 0xff) | (src[x + 1] >>> 4 & 0x03));
			rv[i+1] = (byte) (((src[x+1] << 4) & 0xff) | (src[x+2] >>> 2 & 0x0f));
			rv[i+2] = (byte) (((src[x+2] << 6) & 0xff) | src[x+3] & 0x3f);
			x = x + 4;
			i = i + 3;
		}
		if (i < rv.length)
			rv[i] = (byte) (((src[x] << 2) & 0xff) | (src[x + 1] >>> 4 & 0x03));
		if (i + 1 < rv.length)
			rv[i + 1] = (byte) (((src[x + 1] << 4) & 0xff) | (src[x + 2] >>> 2 & 0x0f));

		return rv;
	}

	private static String encodeString(String src) {
		return encode(src.getBytes());
	}
}
