/*
 * Builds a table with one line per channel stream, from either an event file or a dataless SEED
 * volume, and writes it to cfg/gen_network.par. Both generate methods fill the shared chans map,
 * keyed by net+sta+loc+stream. Calling both on one instance therefore merges their entries, and a
 * later entry replaces an earlier one with the same key. saveNetworkParFile then sorts what was
 * collected and writes a header followed by one row per entry, so it is called after the generate
 * calls.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.jopens.entity.seed.Blockette058;
import cn.org.ralrivel.jopens.entity.seed.Channel;
import cn.org.ralrivel.jopens.entity.seed.Dataless;
import cn.org.ralrivel.jopens.entity.seed.Response;
import cn.org.ralrivel.jopens.entity.seed.Station;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * generate network file from dataless or evt data.
 */
public class NetworkFileGenerator {
	/**
	 * One output row; stream holds only the first two characters of the channel code, so the
	 * components of one stream share a row.
	 */
	static class ChanInfo implements Comparable<ChanInfo> {
		public String net, sta, loc, stream;
		public double lat, lon, elev;
		public String type;
		public double gain;
		public String rspFile;

		@Override
		public int compareTo(ChanInfo o) {
			// Compares the concatenation of the four codes, the same text used as the map key, so
			// saved rows come out in that key's string order.
			return (net + sta + loc + stream).
					compareTo(o.net + o.sta + o.loc + o.stream);
		}
		@Override
		public int hashCode() {
			return (net + sta + loc + stream).hashCode();
		}

		@Override
		public String toString() {
			// Column order and widths here must match the header written in saveNetworkParFile. A
			// blank location is written "__", as GMSiteMgr reads it.
			return String.format("%2s\t%5s\t%2s\t%2s\t%8.4f\t%9.4f\t%6.1f\t%s\t%e\t%s", 
					net, sta, loc.trim().isEmpty() ? "__" : loc, stream, lat, lon, elev, type, gain, rspFile);
		}
	}

	static Logger logger = Logger.getLogger(NetworkFileGenerator.class);
	static final String chFile = "cfg/gen_network.par";

	final String type = "V"; // 全部速度通道
	final String rspFile = "cfg/SAC_BBVS120.pz";

	/**
	 * Keyed by net+sta+loc+stream; since BHZ, BHN and BHE all reduce to stream BH, only the last
	 * of them put stays in the map.
	 */
	private Hashtable<String, ChanInfo> chans = new Hashtable<>(512);


	/**
	 * Reads the event's getTCN() channels by index, pairing each locator with the station location
	 * and calibration factor at the same index.
	 */
	public void generate(EvtData evt) throws IOException {
		int tcn = evt.getTCN();
		for (int n = 0; n < tcn; n++) {
			ChanInfo ci = new ChanInfo();
			ChannelLocator cl = evt.getChannelLocator(n);
			ci.net = cl.getNetCode();
			ci.sta = cl.getStationCode();
			ci.loc = cl.getLocID();
			ci.stream = cl.getChanCode().substring(0, 2);
			Location sl = evt.getStationLocation(n);
			ci.lat = sl.getLatitude();
			ci.lon = sl.getLongtitude();
			ci.elev = sl.getAltitude() * 1000;		// to meter

			ci.type = type;
			ci.gain = evt.getCalibFactor(n);

			ci.rspFile = rspFile;

			String key = ci.net + ci.sta + ci.loc + ci.stream;
			chans.put(key, ci);
		}
	}

	/**
	 * Walks every channel of every station in the volume; a channel lacking a stage 0 response or
	 * its Blockette058 is reported on stdout and skipped, so it gets no row.
	 */
	public void generate(Dataless dl) throws IOException {
		for (Station stn : dl.getSeedConfig().getStation()) {
			for (Channel c : stn.getChannel()) {
				String net = stn.getBlockette050().getNetworkCode();
				String sta = stn.getBlockette050().getStation();
				String loc = c.getBlockette052().getLocation();
				String chan = c.getBlockette052().getChannel();
				String stream = chan.substring(0, 2);
				// 获取增益系数,即第一级响应的Blockette058 的sensitivity
				String cl = new ChannelLocator(net, sta, loc, chan).toString();
				Response rsp = c.findResponse(0);
				if (rsp == null) {
					System.out.println("Response stage 0 should not be null, check database for " + cl);
					continue;
				}
				Blockette058 b058 = rsp.getBlockette058();
				if (b058 == null) {
					System.out.println("Response stage 0 Blockette058 should not be null, check database for " + cl);
					continue;
				}
				double gain = b058.getSensitivity();
				// 台站Latitude、Longitude、Elevation参数
				double lat = c.getBlockette052().getLatitude(), lon = c.getBlockette052().getLongitude(), alt = c
						.getBlockette052().getElevation();
				// Channel coordinates with both latitude and longitude below 0.001 are taken as
				// unset and replaced by the station's; e.g. lat 0, lon 0 falls back, while lat
				// -33.9, lon 151.2 keeps the channel values because lon fails the test.
				if (lat < 0.001 && lon < 0.001) {
					lat = stn.getBlockette050().getLatitude();
					lon = stn.getBlockette050().getLongitude();
					alt = stn.getBlockette050().getElevation();
				}

				ChanInfo ci = new ChanInfo();
				ci.net = net;
				ci.sta = sta;
				ci.loc = loc;
				ci.stream = stream;
				ci.lat = lat;
				ci.lon = lon;
				ci.elev = alt;
				ci.type = type;
				ci.gain = gain;
				ci.rspFile = rspFile;

				String key = ci.net + ci.sta + ci.loc + ci.stream;
				chans.put(key, ci);
			}
		}
	}

	/**
	 * Sorts a copy of the map's values and overwrites the file on each call; the newline sits
	 * inside the last header label, so the header ends its own line.
	 */
	public void saveNetworkParFile() throws IOException {
		Vector<ChanInfo> chanVec = new Vector<>(512);
		chanVec.addAll(chans.values());
		Collections.sort(chanVec);

		PrintWriter pw = new PrintWriter(new FileWriter(chFile));
		pw.printf("%2s\t%5s\t%2s\t%2s\t%8s\t%9s\t%6s\t%s\t%12s\t%s", 
				"#N", "S", "L", "C", "Lat", "Lon", "Alt", "T", "GAIN", "RESP_File\n");
		for (ChanInfo ci : chanVec) {
			pw.println(ci.toString());
		}
		pw.close();
	}


	/**
	 * Expects exactly a flag and a path; a flag other than -evt or -dl reads nothing and still
	 * writes a file holding only the header.
	 */
	public static void main(String[] args) throws Exception {
		NetworkFileGenerator nfg = new NetworkFileGenerator();

		if (args.length != 2) {
			System.err.println("Usage: NetworkFileUtil2 [-dl|-evt] File");
			System.exit(-1);
		}

		int n = 0;
		if (args[n].equals("-evt")) {
			EvtData evt = EvtData.readEvtData(args[n + 1]);
			nfg.generate(evt);
		}
		else if (args[n].equals("-dl")) {
			Dataless dl = new Dataless();
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream( 
					new FileInputStream(args[n+1]), 8192), 4096);
			dl.readSeedVolumeDataless(in);
			nfg.generate(dl);
		}

		nfg.saveNetworkParFile();
	}

}
