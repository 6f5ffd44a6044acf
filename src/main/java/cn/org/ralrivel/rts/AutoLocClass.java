/*
 * Starts and wires up automatic location. main picks a mode from its single argument, optionally
 * starts picking, retries a DB.xml context until one loads, then builds the full Spring context
 * and starts the autoLocClass bean. start may show a status window, calls init and then starts the
 * JMS listener container. init starts the handler threads, builds the station table from the seed
 * volume and passes the stations and beams to the location engine. buildStations lists each
 * station's nearest neighbours by epicentral distance.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.util.Log4jConfig;
import cn.org.ralrivel.util.PropsUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.log4j.Logger;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class AutoLocClass {
	private static enum Mode {
		PICK, LOC, PICK_AND_LOC
	};

	static Logger logger = Logger.getLogger(AutoLocClass.class);
	public static final String version="JOPENS-6.0/AutoLoc";
	/**
	 * Static so main, start (to look up the listener) and the shutdown hook all use the same
	 * context.
	 */
	static AbstractXmlApplicationContext ctx;
	private SeedVolume seedVolumeSSS = null;
	private AutoLocationHandler autoLocationHandler;

	private boolean enableGui = false;

	public AutoLocClass() {
		this(false);
	}

	public AutoLocClass(boolean bGUI) {
		enableGui = bGUI;
	}

	/**
	 * Builds one AutoLocStation per "net/sta" key from the channel list, then gives each station
	 * up to 50 of its nearest other stations, ordered by distance.
	 */
	public static Hashtable<String, AutoLocStation> buildStations(EvtData evt) {
		Hashtable<String, AutoLocStation> stations = new Hashtable<String, AutoLocStation>();
		int TCH = evt.getTCN();
		String preKey = "";
		String key = "";
		for (int i = 0; i < TCH; i++) {
			String net = evt.getChannelLocator(i).getNetCode();
			String stn = evt.getChannelLocator(i).getStationCode();
			key = net + "/" + stn;
			// Only the previous key is compared, so channels of one station are merged only when
			// they are adjacent. A repeat that is not adjacent builds a new object, and put
			// replaces the earlier entry under the same key.
			if (preKey.equals(key))
				continue;
			else {
				AutoLocStation bs = new AutoLocStation();
				Location sl = evt.getStationLocation(i);
				bs.setLat(sl.getLatitude());
				bs.setLon(sl.getLongtitude());
				bs.setAlt(sl.getAltitude());
				bs.setNet(net);
				bs.setSta(stn);
				stations.put(key, bs);
				preKey = key;
			}
		}
		// Copied into a Vector for indexed access. The order follows Hashtable iteration, which is
		// arbitrary but fixed within this call.
		Vector<AutoLocStation> vec = new Vector<AutoLocStation>(stations.size());
		vec.addAll(stations.values());
		int n = vec.size();
		// Neighbour count: all other stations when there are fewer than 51, otherwise 50. For
		// example, n=10 gives 9 and n=80 gives 50; n=1 gives 0 and n=0 gives -1, so the selection
		// loop does nothing.
		int MAX_STN = (n < 51) ? n - 1 : 50;
		double[] delstn = new double[n];
		double[] az = new double[n];
		double delmin = 0;
		int jj = 0;
		// 通过台站间的位置关系来确定自动定位时的激活台站
		for (int i = 0; i < n; i++) {
			AutoLocStation si = vec.get(i);
			// 计算台i到其余台站的震中距delstn[j]和方位角az[j]
			for (int j = 0; j < n; j++) {
				AutoLocStation sj = vec.get(j);
				SphereUtil.DELTAI di = SphereUtil.deltai(si.lat, si.lon, sj.lat, sj.lon);
				delstn[j] = di.delta;
				az[j] = di.az1;
			}
			// 将各台离台i离得最近的台找出来
			for (int k = 0; k < MAX_STN; k++) {
				delmin = 999.0;
				for (int j = 0; j < n; j++) {
					if (j == i)
						continue;
					// Only a strictly larger distance is skipped, so when distances tie, the later
					// index wins.
					if (delmin < delstn[j])
						continue; // 找到小于delmin的最小距离
					delmin = delstn[j];
					jj = j;
				}
				AutoLocStation.DIST_STN ds = new AutoLocStation.DIST_STN();
				AutoLocStation sjj = vec.get(jj);
				ds.net = sjj.net;
				ds.sta = sjj.sta;
				ds.dist = (float) delstn[jj];
				ds.az = (float) az[jj];
				// minDist comes from the first (closest) pick and maxDist from the last of the
				// MAX_STN picks.
				if (k == 0)
					si.minDist = ds.dist;
				if (k == MAX_STN - 1)
					si.maxDist = ds.dist;
				si.nearSta.add(ds);
				delstn[jj] = 999;
			}
			// 将各台站按照台站标识排序
			for (AutoLocStation.DIST_STN ds : si.nearSta) {
				si.sortedSta.add(ds.net + "/" + ds.sta);
			}
			Collections.sort(si.sortedSta);
		}
		return stations;
	}

	public void stop() {
		autoLocationHandler.shutdown();
	}

	/**
	 * Order matters: the handler threads start before stations exist, then the stations go to both
	 * the AutoLocation and its Locsat, then the beams. The beams are read from beams.txt in the
	 * rts cfg path, and any failure there ends the process with -1. The pools may be null, as
	 * start passes them.
	 */
	public void init(ThreadFactory tf, ExecutorService trialPool, ExecutorService beamPool) {
		logger.info("starting AutoLoc");
		autoLocationHandler.init(tf);
		// seedVolumeSSS must already be set, usually by the Spring setter, or buildStations fails
		// on a null volume.
		Hashtable<String, AutoLocStation> stations = buildStations(seedVolumeSSS);
		autoLocationHandler.getAutoLocation().setStnList(stations, trialPool);
		autoLocationHandler.getAutoLocation().getLocsat().setStations(stations);
		try {
			List<LocationBeam> buildBeams = LocationBeam.buildBeams(stations,
					new File(PropsUtil.getPath("rts", "cfg"), "beams.txt"));
			autoLocationHandler.getAutoLocation().setBeamList(buildBeams, beamPool);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			System.exit(-1);
		}
		logger.info("Ready to AutoLoc.");
	}

	private void start() {
		if (enableGui) {
			try {
				UIManager.setLookAndFeel(new MetalLookAndFeel());
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
			class AutoLocFrame extends JFrame {
				public AutoLocFrame() {
					super("autoloc");
					enableEvents(AWTEvent.WINDOW_EVENT_MASK);
					getContentPane().setLayout(new BorderLayout());
					getContentPane().add(new JLabel("Autoloc is running..."), BorderLayout.CENTER);
				}

				protected void processWindowEvent(WindowEvent e) {
					// Closing the window exits the JVM. Other window events are not passed on to
					// the superclass.
					if (e.getID() == WindowEvent.WINDOW_CLOSING)
						System.exit(0);
				}
			}
			AutoLocFrame frame = new AutoLocFrame();
			frame.pack();
			frame.setVisible(true);
		}

		// init runs before the listener container starts, so the first arriving picks find the
		// threads and stations ready.
		init(null, null, null);
		DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx.getBean("listenerContainer");
		container.start();
	}

	public boolean isEnableGui() {
		return enableGui;
	}

	public void setEnableGui(boolean enableGui) {
		this.enableGui = enableGui;
	}

	public SeedVolume getSeedVolumeSSS() {
		return seedVolumeSSS;
	}

	public void setSeedVolumeSSS(SeedVolume seedVolumeSSS) {
		this.seedVolumeSSS = seedVolumeSSS;
	}

	public AutoLocationHandler getAutoLocationHandler() {
		return autoLocationHandler;
	}

	public void setAutoLocationHandler(AutoLocationHandler autoLocationHandler) {
		this.autoLocationHandler = autoLocationHandler;
	}
	
	public static void main(String[] args) {
		Log4jConfig.loadForMain("AutoLocClass.properties");
		System.out.println("Rts Version: "+AutoLocClass.version);
		logger.info("Rts Version: "+AutoLocClass.version);
		logger.info("Start ...");
		Mode mode = Mode.PICK_AND_LOC;
		// The argument is read only when there is exactly one; any other count keeps PICK_AND_LOC.
		if (args.length == 1 && args[0].equalsIgnoreCase("onlyPick"))
			mode = Mode.PICK;
		if (args.length == 1 && args[0].equalsIgnoreCase("onlyLoc"))
			mode = Mode.LOC;
		logger.info("AutoLoc mode is " + mode);
		if (mode == Mode.PICK || mode == Mode.PICK_AND_LOC) {
			// Picking starts before the location context loads. In PICK mode main returns right
			// after it.
			AutoPickClass.main(null);
		}
		if (mode == Mode.PICK)
			return;

		// Retries every 30 seconds until DB.xml can be loaded. That context only tests the
		// connection and is closed at once.
		while (true) {
			try {
				ctx = new FileSystemXmlApplicationContext("DB.xml");
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException ex1) {
				}
				continue;
			}
			ctx.close();
			if (mode == Mode.LOC)
				ctx = new FileSystemXmlApplicationContext("AutoLoc.xml", "DB.xml", "message.xml");
			else
				ctx = new FileSystemXmlApplicationContext("AutoLoc.xml", "AutoPick.xml", "DB.xml", "message.xml", "rtsBuffer.xml");
			final AutoLocClass autoLocClass = (AutoLocClass) ctx.getBean("autoLocClass");
			autoLocClass.start();
			// On JVM exit the hook closes the shared context, stopping its beans.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					ctx.close();
				}
			});
			break;
		}
	}
}
