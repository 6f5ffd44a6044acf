package cn.org.ralrivel.util;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/** Configures log4j for a program from its properties file, looked up as given, then in the home. */
public class Log4jConfig {

	private Log4jConfig() {
	}

	public static void loadForMain(String name) {
		File f = new File(name);
		if (!f.isFile())
			f = new File(PropsUtil.JOPENS_HOME, name);
		if (f.isFile()) {
			PropertyConfigurator.configure(f.getPath());
		} else {
			System.err.println("log4j file " + name + " not found, logging to the console");
			BasicConfigurator.configure();
		}
	}
}
