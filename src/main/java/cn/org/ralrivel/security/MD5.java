/*
 * Returns the 16-byte MD5 digest of a byte array; a runtime without MD5 throws
 * IllegalStateException.
 */
package cn.org.ralrivel.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
