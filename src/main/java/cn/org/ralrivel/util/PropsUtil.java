package cn.org.ralrivel.util;

import java.io.File;

/**
 * Where the programs find their files. The home is the system property JOPENS_HOME, else the
 * environment variable of that name, else the working directory; a module's files of one kind
 * lie in home/kind (getPath("rts", "cfg") is home/cfg).
 */
public class PropsUtil {

	public static final String JOPENS_HOME = home();

	private PropsUtil() {
	}

	private static String home() {
		String h = System.getProperty("JOPENS_HOME", System.getenv("JOPENS_HOME"));
		return new File(h == null ? "." : h).getAbsolutePath();
	}

	public static File getPath(String module, String kind) {
		return new File(JOPENS_HOME, kind);
	}
}
