package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.util.Log4jConfig;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the early-warning beans of EWDetector.xml: EWDetector, feeding its Pickers from the stream
 * port, and EWarnMessageFilter; their init methods set them going.
 */
public class EWDetectorClass {

	public static void main(String[] args) {
		Log4jConfig.loadForMain("EWDetector.properties");
		final FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("EWDetector.xml");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				ctx.close();
			}
		});
	}
}
