/*
 * Holds every tunable CSTP parameter and moves it between memory and cstp.properties in the
 * working directory. `loadConfiguration` first reads the station-wide keys. It then reads exactly
 * `nchan` channel names and gains, and finally one block of keys per connection, indexed 0 to
 * nconn-1. `saveConfiguration` writes the same keys back in formats the loader can parse again.
 * Both methods synchronize on the instance and share one `Properties` object, so a save also
 * rewrites any other keys that were loaded from the file.
 */
package cn.org.ralrivel.rts.cstp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * CSTP参数类. 该类管理CSTP节点行为的所有参数，并提供参数的加载和保存方法。
 *
 * 参数保存在 cstp.properties 中，格式见 {@link #loadConfiguration()}。
 *
 */
public class CSTPConfig {

	static Logger logger = Logger.getLogger(CSTPConfig.class);

	/**
	 * 与每个服务器连接的相关参数
	 */
	public static class CONN_PAR {
		/** 最大压缩样本数 */
		int maxCompressSamples = 100;
		/** 服务器地址 */
		String server;
		/** 服务器的端口号 ，默认为1973 */
		int port = 1973;
		/** 32字节密码 */
		String passwd32;
		/** 模式，默认为1 */
		short mode = 1;
		/** 安全级别，默认为0 */
		short security_level = 0;
		/** 地震触发阀值 */
		float triggerRatio = 3.0f;
		/** 发送队列最大字节数 */
		int rbfSize = 1048576;
	}

	/**
	 * This object is shared by load and save and is never cleared, so keys that exist only in the
	 * file survive a save.
	 */
	private Properties props = new Properties();

	//////////////////以下为配置参数//////////////////////////////
	/**
	 * 单台CSTP的节点连接数量，每个连接可以向不同的服务器进行连接，配置参数为nconn
	 */
	int nconn = 1;
	/** 台网代码 */
	String net;
	/** 台站代码 */
	String station;
	/** 通道数 */
	int nchan = 3;
	/** 地点码 */
	String locId;
	/** 通道名称，长度为nchan */
	String[] chan;
	/** 配置参数：chanKey，访问数据源的键 */
	String chanKey;
	/** 数字化仪（DAS）地址 */
	String dasHost;
	/** 数字化仪（DAS）端口 */
	int dasPort;
	/** 该台站的经度，六位小数 */
	double lon;
	/** 该台站的纬度，六位小数 */
	double lat;
	/** 该台站的高度，单位m */
	float alt;
	/** 各通道增益，长度为nchan */
	double[] gain;
	/** 与每个服务器连接的相关参数 */
	CONN_PAR[] conn_par;

	/**
	 * 读取配置文件cstp.properties以填充参数。使用的键为：
	 * cstp.nconn, cstp.net, cstp.station, cstp.locId, cstp.chanKey,
	 * cstp.dasHost, cstp.dasPort, cstp.nchan, cstp.chan（逗号分隔）,
	 * cstp.lat, cstp.lon, cstp.alt, cstp.gain（逗号分隔）；
	 * 以及每个连接 i 的 cstp.i.maxCompressSamples, cstp.i.server, cstp.i.port,
	 * cstp.i.password, cstp.i.mode, cstp.i.security_level,
	 * cstp.i.trigger.ratio, cstp.i.rbfSize（十六进制）。
	 */
	public synchronized void loadConfiguration() {
		try {
			// The path is relative to the working directory. If the file is missing, the
			// `IOException` is only logged, and every field keeps its default or null value.
			FileInputStream fis = new FileInputStream("cstp.properties");
			props.load(fis);
			// Only `IOException` is caught. A missing or malformed key makes
			// `parseInt`/`parseFloat` throw `NumberFormatException`, which propagates to the
			// caller.
			nconn = Integer.parseInt(props.getProperty("cstp.nconn"));
			net = props.getProperty("cstp.net");
			station = props.getProperty("cstp.station");
			locId = props.getProperty("cstp.locId");
			chanKey = props.getProperty("cstp.chanKey");
			dasHost = props.getProperty("cstp.dasHost");
			dasPort = Integer.parseInt(props.getProperty("cstp.dasPort"));
			nchan = Integer.parseInt(props.getProperty("cstp.nchan"));
			// Exactly `nchan` comma-separated tokens are read, and extra tokens are ignored. Fewer
			// tokens throw `NoSuchElementException`. Tokens are not trimmed, so "BHZ, BHN" yields
			// " BHN".
			chan = new String[nchan];
			Scanner sc = new Scanner(props.getProperty("cstp.chan"));
			sc.useDelimiter(",");
			for (int i = 0; i < nchan; i++)
				chan[i] = sc.next();
			sc.close();
			lat = Double.parseDouble(props.getProperty("cstp.lat"));
			lon = Double.parseDouble(props.getProperty("cstp.lon"));
			alt = Float.parseFloat(props.getProperty("cstp.alt"));
			gain = new double[nchan];
			sc = new Scanner(props.getProperty("cstp.gain"));
			sc.useDelimiter(",");
			for (int i = 0; i < nchan; i++)
				gain[i] = sc.nextDouble();
			sc.close();
			// A fresh array replaces any earlier one, so the `CONN_PAR` defaults are always
			// overwritten by the required per-connection keys.
			conn_par = new CONN_PAR[nconn];
			for (int i = 0; i < nconn; i++) {
				conn_par[i] = new CONN_PAR();
				conn_par[i].maxCompressSamples = Integer.parseInt(props
						.getProperty("cstp." + i + ".maxCompressSamples"));
				conn_par[i].server = props.getProperty("cstp." + i + ".server");
				conn_par[i].port = Integer.parseInt(props
						.getProperty("cstp." + i + ".port"));
				conn_par[i].passwd32 = props.getProperty("cstp." + i
						+ ".password");
				conn_par[i].mode = Short.parseShort(props
						.getProperty("cstp." + i + ".mode"));
				conn_par[i].security_level = Short.parseShort(props
						.getProperty("cstp." + i + ".security_level"));
				conn_par[i].triggerRatio = Float.parseFloat(props
						.getProperty("cstp." + i + ".trigger.ratio"));
				// The value is read in base 16, so "100000" gives 1048576.
				conn_par[i].rbfSize = Integer.parseInt(
						props.getProperty("cstp." + i + ".rbfSize"), 16);
			}
			fis.close();
		} catch (IOException io) {
			logger.warn(io.getMessage());
		}
	}

	/**
	 * 参数保存到cstp.properties中. 键与{@link #loadConfiguration()}中所描述的相同。
	 */
	public synchronized void saveConfiguration() {
		// `Properties.put` rejects null values, so every string field written here must be
		// non-null, for example after a successful load.
		props.put("cstp.nconn", nconn + "");
		props.put("cstp.net", net);
		props.put("cstp.station", station);
		props.put("cstp.locId", locId);
		props.put("cstp.chanKey", chanKey);
		props.put("cstp.nchan", nchan + "");
		// The names are joined with commas to match the loader's delimiter.
		String text = chan[0];
		for (int i = 1; i < chan.length; i++)
			text += "," + chan[i];
		props.put("cstp.chan", text);
		// Latitude and longitude keep six decimals, while altitude is rounded to whole metres, so
		// 123.6 is written as "124".
		props.put("cstp.lat", String.format("%.6f", lat));
		props.put("cstp.lon", String.format("%.6f", lon));
		props.put("cstp.alt", String.format("%.0f", alt));

		// Gains keep two decimals, so 1234.567 is saved as "1234.57" and the extra precision is
		// lost on reload. The loop runs to `chan.length`, so `gain` must be at least that long.
		text = String.format("%.2f", gain[0]);
		for (int i = 1; i < chan.length; i++)
			text += String.format(",%.2f", gain[i]);
		props.put("cstp.gain", text);
		for (int i = 0; i < nconn; i++) {
			props.put("cstp." + i + ".maxCompressSamples",
					conn_par[i].maxCompressSamples + "");
			props.put("cstp." + i + ".server", conn_par[i].server);
			props.put("cstp." + i + ".port", conn_par[i].port + "");
			props.put("cstp." + i + ".password", conn_par[i].passwd32);
			props.put("cstp." + i + ".mode", conn_par[i].mode + "");
			props.put("cstp." + i + ".security_level",
					conn_par[i].security_level + "");
			props.put("cstp." + i + ".trigger.ratio",
					String.format("%.2f", conn_par[i].triggerRatio));
			// The value is written as lowercase hex, so 1048576 becomes "100000", matching the
			// radix-16 parse on load.
			props.put("cstp." + i + ".rbfSize",
					Integer.toHexString(conn_par[i].rbfSize));
		}
		try {
			FileOutputStream fos = new FileOutputStream("cstp.properties");
			// `store` rewrites the whole file with a comment header and a timestamp line, and the
			// key order is not kept.
			props.store(fos, "CSTP configuration");
			fos.close();
		} catch (IOException io) {
			logger.warn(io.getMessage());
		}
	}

}
