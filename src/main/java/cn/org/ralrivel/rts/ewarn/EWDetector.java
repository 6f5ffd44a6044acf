/*
 * Routes incoming miniSEED records to per-channel Picker objects configured from a station
 * parameter file. init loads EWDetector.par into a table keyed by network.station.location.channel
 * and then registers with the SSSPort, so setSssPort must come first. Each record event finds its
 * channel's Picker and feeds it double samples stamped with the record start in epoch seconds.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener;
import cn.org.ralrivel.util.PropsUtil;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class EWDetector implements MiniSeedPortEventListener {
	static Logger logger = Logger.getLogger(EWDetector.class);
	
	private SSSPort sssPort = null;
	
	/**
	 * One Picker per configured channel; a later file line with the same channel key replaces the
	 * earlier Picker.
	 */
	private Hashtable<String,Picker> pckTbl = new Hashtable<String,Picker>(64);
	
	/**
	 * Low corner handed to a Picker only when its sample rate is first set, so setLowFreq affects
	 * only Pickers not yet configured.
	 */
	private double lowFreq = .075; 
	
	
	public void init(){
		try {
			File path = PropsUtil.getPath("ewarn", "cfg");
			this.readEWDetector(new File(path,"EWDetector.par")
					.getAbsolutePath());
		} catch (IOException e) {
			// An unreadable file is only logged and registration still happens, so channels not
			// loaded have their records dropped.
			logger.warn(e.getMessage(), e);
		}
		this.sssPort.addMiniSeedPortEventListener(this);
	}
	
	private void readEWDetector(String fname) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fname));
		try {
			String line = null;
			while((line=br.readLine()) != null){
				if(line.startsWith("#")){
					continue;
				}
				// Each non-comment line needs at least ten tokens: net, sta, loc, chan, lat, lon,
				// alt, an ignored column, gain, trigger level; fewer makes nextToken throw.
				StringTokenizer st = new StringTokenizer(line);
				String net = st.nextToken(); 
				String sta = st.nextToken();
				String loc = st.nextToken(); 
				String chan = st.nextToken();
				ChannelLocator cl = new ChannelLocator(net, sta, loc, chan);
				double staLat = Double.parseDouble(st.nextToken());
				double staLon = Double.parseDouble(st.nextToken());
				double staAlt = Double.parseDouble(st.nextToken());
				// unused column
				st.nextToken();
				double gain = Double.parseDouble(st.nextToken());
				double trigLevel = Double.parseDouble(st.nextToken());
				Picker picker = new Picker(cl, gain, staLat, staLon, staAlt);
				picker.setTrigLevel(trigLevel);
				String key = cl.toString(".");
				pckTbl.put(key, picker);
			}
		} finally {
			br.close();
		}
	}
	
	
	@Override
	public void miniSeedEvent(MiniSeedPortEvent mspe) {
		GenericMiniSeedRecord g = mspe.getGenericMiniSeedRecord();
		String net = g.getNetwork();
		String sta = g.getStation();
		String loc = g.getLocID().trim();
		String chan = g.getChannel();
		// The location code is trimmed so header blank padding stays out of the key; records whose
		// key is not in pckTbl are ignored.
		String key = net + "." + sta + "." + loc + "." + chan;
		Picker picker = pckTbl.get(key);
		if(picker == null){
			return;
		}
		int[] samps = g.getUData();
		double[] smps = new double[samps.length];
		for (int i = 0; i < smps.length; i++) {
			smps[i] = samps[i];
		}
		double sec = g.getStartTime().getTime()/1000.;
		// Truncated toward zero, e.g. 19.99 becomes 19; a rate of -1 marks an unconfigured Picker,
		// so only a channel's first record sets its rate.
		int srate = (int) g.getSampleRate();
		if(picker.getSampleRate() == -1 ){
			picker.setSampleRate(srate, lowFreq, 0);
		}
		picker.feed(sec, smps);
	}


	/**
	 * @return the sssPort
	 */
	public SSSPort getSssPort() {
		return sssPort;
	}


	/**
	 * @param sssPort the sssPort to set
	 */
	public void setSssPort(SSSPort sssPort) {
		this.sssPort = sssPort;
	}


	/**
	 * @param lowFreq the lowFreq to set
	 */
	public void setLowFreq(double lowFreq) {
		this.lowFreq = lowFreq;
	}

}
