package cn.org.ralrivel.security;

public class Bytes {

	private Bytes() {
	}

	/** Lower-case hexadecimal, two digits a byte. */
	public static String toString(byte[] b) {
		StringBuilder s = new StringBuilder(b.length * 2);
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}
}
