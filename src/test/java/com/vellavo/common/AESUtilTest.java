/*
 * Checks that AESUtil encrypts UTF-8 text with AES/CBC/PKCS5Padding, using the key bytes as both
 * key and IV, and returns standard Base64 of the ciphertext. It also checks that decrypt restores
 * the text, and that both calls return null once the key is too short for AES.
 */
package com.vellavo.common;

import static org.junit.Assert.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESUtilTest {

	@Test
	public void encryptMatchesAesCbcWithTheKeyAsIvAndDecryptsBack() throws Exception {
		AESUtil aes = AESUtil.getInstance();
		aes.SetAesKey("0123456789abcdef");
		String secret = aes.encrypt("olá, vellavo");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
				new IvParameterSpec("0123456789abcdef".getBytes()));
		assertEquals(java.util.Base64.getEncoder().encodeToString(cipher.doFinal("olá, vellavo".getBytes("utf-8"))), secret);
		assertEquals("olá, vellavo", aes.decrypt(secret));
		aes.SetAesKey("short");
		assertNull(aes.encrypt("x"));
		assertNull(aes.decrypt(secret));
	}
}
