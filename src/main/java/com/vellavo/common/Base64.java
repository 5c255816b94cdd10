/*
 * Wraps java.util.Base64's basic encoder and decoder as instance methods. decode throws
 * IllegalArgumentException on invalid input.
 */
package com.vellavo.common;

// 标准字母表，不换行
public class Base64 {

	public String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public byte[] decode(String str) {
		return java.util.Base64.getDecoder().decode(str);
	}
}
