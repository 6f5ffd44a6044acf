/*
 * Loads a whitespace-separated station file into one static list shared by every caller and
 * answers channel lookups against it. loadSites expands each record into three channel entries,
 * appends them and then sorts the list, which the exact lookup relies on for its binary search.
 * The station-wide lookup scans linearly and needs no order. Nothing here clears the list, so
 * loading a file twice keeps both copies.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.seis.ChannelLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * 从台站文件加载所有通道（台站信息），并按通道查找台站。
 * <pre>
 * 每行格式：net sta loc stream lat lon elev instType gain rspFile
 * 以 "#" 开头的行为注释
 * </pre>
 *
 */
public class GMSiteMgr {
	public static class Site implements Comparable<Site> {
		public ChannelLocator cl;
		public double lat;
		public double lon;
		public double elev;

		public String instType;
		public double gain;
		public String rspFile;
		public String name;

		/**
		 * Ordering uses only the channel locator, so two entries for the same channel compare
		 * equal.
		 */
		public int compareTo(Site o) {
			return this.cl.compareTo(o.cl);
		}
	}
	static Logger logger = Logger.getLogger(GMSiteMgr.class);
	final static ArrayList<Site> siteList = new ArrayList<Site>(1024);

	private GMSiteMgr() {}

	public static Site findSite(String sta, String comp, String net, String loc) {
		Site key = new Site();
		key.cl = new ChannelLocator(net, sta, loc, comp);
		// A negative result means no match and gives null; if a channel appears more than once,
		// any one of the matching entries may be returned.
		int nkey = Collections.binarySearch(siteList, key);
		if (nkey >= 0) {
			return siteList.get(nkey);
		} else
			return null;
	}

	public static List<Site> findSite(String sta, String net) {
		List<Site> list = new LinkedList<Site>();
		for (Site s : siteList) {
			ChannelLocator cl = s.cl;
			if (cl.getStationCode().equals(sta) && cl.getNetCode().equals(net)) {
				list.add(s);
			}
		}
		return list;
	}

	public static void loadSites(File siteFile) throws IOException {
		Scanner sc = new Scanner(siteFile);
		try {
			final String[] chans = {"Z", "N", "E"};

			while (sc.hasNext()) {
				String key = sc.next();
				// skip comment lines
				if (key.startsWith("#")) {
					sc.skip(".*");
					continue;
				}

				String net = key;
				String sta = sc.next();
				String loc = sc.next();
				String stream = sc.next();
				double lat = sc.nextDouble();
				double lon = sc.nextDouble();
				if (loc.equals("__"))
					loc = "  "; // "__" stands for a blank location code
				double elev = sc.nextDouble();
				String instType = sc.next();
				double gain = sc.nextDouble();
				String rspFile = sc.next();

				// A stream of BH yields channels BHZ, BHN and BHE, all with identical coordinates
				// and response data; name is never set here and stays null.
				for (String ch: chans) {
					Site s = new Site();
					s.cl = new ChannelLocator(net, sta, loc, stream + ch);
					s.lat = lat;
					s.lon = lon;
					s.elev = elev;
					s.instType = instType;
					s.gain = gain;
					s.rspFile = rspFile;

					siteList.add(s);
				}
			}
		} finally {
			sc.close();
		}

		Collections.sort(siteList);
		logger.info("Total channels: " + siteList.size());
	}
}
