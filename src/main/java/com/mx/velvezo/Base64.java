package com.mx.velvezo;

/**
 * Base64 of the saved users and of the request bodies, handed on to java.util.Base64. Decoding
 * skips line breaks and other characters outside the alphabet.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
