package cn.org.ralrivel.convert;

public class CStringToJava {

	private CStringToJava() {
	}

	/** s cut or padded with padChar to exactly len characters, as a fixed C char field. */
	public static String pad(String s, int len, char padChar) {
		StringBuilder b = new StringBuilder(s == null ? "" : s);
		b.setLength(Math.min(b.length(), len));
		while (b.length() < len)
			b.append(padChar);
		return b.toString();
	}
}
