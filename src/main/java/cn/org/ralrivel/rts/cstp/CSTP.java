/*
 * Assembles a CSTP node from one shared data port to the digitizer and one processing chain per
 * configured server connection. `init` loads the configuration and builds a single `WuPort` to the
 * DAS. For each connection it creates a `CSTPProcessor`, plus a status detector and an event
 * detector that both listen on that port and feed the processor. It then starts one thread per
 * processor and finally a single port-receiver thread. `main` loads the logging setup before
 * calling `init`.
 */
package cn.org.ralrivel.rts.cstp;

import cn.org.ralrivel.rts.NgDetectorParam;
import cn.org.ralrivel.sss.port.wu.WuClient;
import cn.org.ralrivel.sss.port.wu.WuPort;
import cn.org.ralrivel.util.Log4jConfig;

import org.apache.log4j.Logger;

/**
 * CSTP 传送设备实现类. 它是CSTP各个处理单元的组装处.
 */
public class CSTP {

	static Logger logger = Logger.getLogger(CSTP.class);

	/** 所有可调参数 */
	private CSTPConfig conf = new CSTPConfig();

	/**
	 * 初始化。加载配置，通过Wu通道(WuPort)连接到采集设备（DAS），为每个服务器连接创建CSTPProcessor、
	 * 状态信息检测器和事件检测器并注册为数据帧监听器，然后启动处理线程和端口接收线程。
	 */
	public void init() {
		conf.loadConfiguration();
		// The channel names are joined with colons, so chan {"BHZ","BHN","BHE"} gives
		// "BHZ:BHN:BHE"; this needs `loadConfiguration` to have filled `chan` with at least one
		// entry.
		String chanList = conf.chan[0];
		for (int i = 1; i < conf.chan.length; i++)
			chanList += ":" + conf.chan[i];
		// The result has the form chanKey=net/station/locId/channels, for example
		// "K=XX/STA/00/BHZ:BHN:BHE".
		String dis = String.format("%s=%s/%s/%s/%s", conf.chanKey,
				conf.net, conf.station, conf.locId, chanList);
		String[] cDis = { dis };

		WuClient client = new WuClient();
		client.setHost(conf.dasHost);
		client.setPort(conf.dasPort);
		WuPort csPort = new WuPort();
		csPort.setWuClient(client);
		csPort.setChannelDiscription(cDis);

		for (int i = 0; i < conf.nconn; i++) {
			CSTPProcessor cstpProcessor = new CSTPProcessor(i, conf);
			StatusInfoDetector siDetector = new StatusInfoDetector(conf.net,
					conf.station,conf.gain);
			siDetector.setCstpProcessor(cstpProcessor);

			// Only `triggerRatio` varies per connection here; every other detector argument is a
			// fixed literal.
			NgDetectorParam p = new NgDetectorParam(conf.net, conf.station, 1.0, 50.0, 50.0,
					conf.conn_par[i].triggerRatio, 1.0, 0, "BP", 1, 0.1, 10.0);
			CSTPEventDetector cstpEventDetector = new CSTPEventDetector(
					conf.net, conf.station, conf.nchan, conf.gain, p);
			cstpEventDetector.setCstpProcessor(cstpProcessor);
			
			// All connections register on the same port, so every data frame reaches the detectors
			// of every connection.
			csPort.addDataFrameEventListener(siDetector);
			csPort.addDataFrameEventListener(cstpEventDetector);
			
			PortReceiver portRcv = new PortReceiver();
			portRcv.setCstpProcessor(cstpProcessor);
			portRcv.setPort(csPort);
			// Each pass builds a receiver, but only the one from the last pass is started, so the
			// running receiver carries the last connection's processor and `maxCompressSamples`.
			portRcv.setMaxCompressSamples(conf.conn_par[i].maxCompressSamples);
			
			cstpProcessor.setCstpEventDetector(cstpEventDetector);
			
			Thread thr1 = new Thread(cstpProcessor);
			thr1.setName("cstpClient" + i);
			thr1.start();
			
			// 所有连接共用一个端口，只在最后一次循环时启动接收线程
			if (i == conf.nconn-1)
	        {	Thread thr2 = new Thread(portRcv);
	        	thr2.setName("portRcv");
	        	thr2.start();
	        }
		}
	}

	public static void main(String[] args) {
		Log4jConfig.loadForMain("CSTP.properties");
		CSTP cstp = new CSTP();
		cstp.init();
	}
}
