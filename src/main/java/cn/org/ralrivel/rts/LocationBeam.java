/*
 * Detects events by beam forming over picks for one fixed trial hypocentre, the beam point given
 * by lat, lon and depth. buildBeams reads one beam per line from a file, and setup computes for
 * every station the iasp91 first-arrival travel time, slowness, distance and azimuth from that
 * point. feed turns each incoming pick into an implied origin time by subtracting its station's
 * travel time, keeps picks sorted by that time in pickList, and looks for at least six picks whose
 * implied times agree within an azimuth- and slowness-dependent tolerance. A group yields an
 * RtsOrigin at the beam point; truncate and removeAssociatedPhase prune pickList, and
 * configMaxDist narrows the range over which a pick may trigger a search.
 */
package cn.org.ralrivel.rts;

import JSci.maths.ArrayMath;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.BasicStation;
import cn.org.ralrivel.seis.location.LocationMath;
import cn.org.ralrivel.util.PropsUtil;

import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauP_Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 波束定位方法
 */
public class LocationBeam {
	/**
	 * A pick paired with its implied origin time in seconds; ordering uses only that time.
	 */
	private static class BeamPick implements Comparable<BeamPick> {

		public BeamPick() {
		}

		public BeamPick(double otime, RtsPick td) {
			this.otime = otime;
			this.td = td;
		}

		public double otime;

		public RtsPick td;

		public int compareTo(BeamPick o) {
			if (otime < o.otime)
				return -1;
			if (otime > o.otime)
				return 1;
			return 0;
		}
	}

	static Logger logger = Logger.getLogger(LocationBeam.class);
	private float lat;
	private float lon;
	private float depth = 33;
	private float diam = 7;
	/**
	 * Picks from farther stations are still stored but never start a group search.
	 */
	private float maxDist = 180; // 最大有效范围
	/**
	 * Set together with maxDist by setMaxDist, and restored by configMaxDist when no smaller range
	 * qualifies.
	 */
	private float cfgMaxDist = 180; // 波束文件所给的最大有效范围
	/**
	 * A search is skipped when fewer than this many picks lie in the time window, before any other
	 * filter.
	 */
	private int nmin = 8;
	private static String[] firstPhaseNames = { "Pg", "Pn", "P", "p", "Pdiff", "PKiKP", "PKIKP" };

	/**
	 * Keyed "net/sta"; filled once by setup.
	 */
	private Hashtable<String, BeamInfo> beamInfos = new Hashtable<String, BeamInfo>(3072);

	/**
	 * Kept in ascending implied origin time by insert, so windows can be found by bisect.
	 */
	private LinkedList<BeamPick> pickList = new LinkedList<BeamPick>();

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		fmt.format("lat: %1$7.3f lon: %2$8.3f depth: %3$5.1f diam: %4$4.2f nmin: %5$d maxDist: %6$5.1f", lat, lon,
				depth, diam, nmin, maxDist);
		fmt.close();
		return sb.substring(0);
	}

	/**
	 * 由波束配置文件，构建LocationBeam列表
	 * 
	 * @param stnList
	 *            测站设置信息
	 * @param beamsFile
	 *            File
	 * @return List<LocationBeam>
	 * @throws Exception
	 */
	public static List<LocationBeam> buildBeams(Hashtable<String, AutoLocStation> stnList, File beamsFile)
			throws Exception {
		logger.info("Build Beams...");
		List<LocationBeam> listBeams = new LinkedList<LocationBeam>();
		// Each line needs six whitespace-separated values: lat, lon, depth, diam, maxDist, nmin; a
		// shorter or blank line throws and stops the build.
		BufferedReader br = new BufferedReader(new FileReader(beamsFile));
		String line = null;
		StringTokenizer st = null;
		while ((line = br.readLine()) != null) {
			st = new StringTokenizer(line);
			LocationBeam beam = new LocationBeam();
			beam.setLat(Float.parseFloat(st.nextToken()));
			beam.setLon(Float.parseFloat(st.nextToken()));
			beam.setDepth(Float.parseFloat(st.nextToken()));
			beam.setDiam(Float.parseFloat(st.nextToken()));
			beam.setMaxDist(Float.parseFloat(st.nextToken()));
			beam.setNmin(Integer.parseInt(st.nextToken()));
			listBeams.add(beam);
		}
		br.close();
		// One TauP_Time instance is reused for every beam and station.
		TauP_Time tauTk = new TauP_Time("iasp91");
		tauTk.setPhaseNames(firstPhaseNames);
		for (LocationBeam b : listBeams) {
			b.setup(stnList, tauTk);
		}
		logger
				.info("Finished to build Beams, total number of LocationBeam is: " + listBeams.size());
		return listBeams;
	}

	/**
	 * 计算各个测站的走时等相关信息
	 * 
	 * @param stns
	 *            Hashtable<String, AutoLocStation>
	 * @param tauTk
	 *            TauP_Time
	 * @throws Exception
	 */
	public void setup(Hashtable<String, AutoLocStation> stns, TauP_Time tauTk) throws Exception {
		for (BasicStation s : stns.values()) {
			BeamInfo bi = new BeamInfo();
			String key = s.getNet() + "/" + s.getSta();
			beamInfos.put(key, bi);
			// Looked up by "net/sta", so stns must be keyed that way for the station to be found.
			bi.setStation(stns.get(key));
			SphereUtil.DELTAI dt = SphereUtil.deltai(lat, lon, s.getLat(), s.getLon());
			bi.setDist((float) dt.delta);
			bi.setAzi((float) dt.az1);
			bi.setBaz((float) dt.az2);
			double d = dt.delta;
			tauTk.depthCorrect(depth);
			tauTk.calculate(d);
			List<Arrival> arvls = tauTk.getArrivals();
			int sz = arvls.size();
			if (sz == 0) {
				bi.setTtim(-1);
				bi.setSlow(-1);
				continue;
			}
			int idx = 0;
			// Beyond 110 degrees a leading Pdiff is skipped for the next arrival; with no other
			// arrival the station is marked unusable by a travel time of -1, which feed rejects.
			if (d >= 110.0 && arvls.get(0).getName().equals("Pdiff")) {
				if (sz >= 2) {
					idx = 1;
				} else {
					bi.setTtim(-1);
					bi.setSlow(-1);
					continue;
				}
			}
			bi.setTtim((float) arvls.get(idx).getTime());
			// The ray parameter in s/rad times pi/180 gives slowness in s/deg.
			bi.setSlow((float) (arvls.get(idx).getRayParam() * Math.PI / 180.0));
			bi.setPhaseName(arvls.get(idx).getName());
		}
		configMaxDist();
	}

	/**
	 * 配置有效范围：取在线台站数超过MAX_STA的最小震中距；没有这样的距离时取波束文件所给的范围
	 */
	private void configMaxDist() {
		int MAX_STA = 50;
		int delta = 10;
		int d;
		// Scans distances 10 to 180 degrees and takes the first at which more than 50 online
		// stations lie closer; if none does, d ends at 181 and the configured range is used.
		for (d = delta; d <= 180; d++) {
			int nstn = 0;
			for (BeamInfo b : beamInfos.values()) {
				if (b.getStation().online)
					if (b.dist < d)
						nstn++;
			}
			if (nstn > MAX_STA) {
				delta = d;
				break;
			}
		}
		maxDist = d <= 180 ? delta : cfgMaxDist;
	}

	/**
	 * 配置有效范围：有效范围内的台站发生变化时，重新计算有效范围
	 * 
	 * @param ns
	 *            台网/台站
	 */
	public void configMaxDist(String ns) {
		BeamInfo bi = beamInfos.get(ns);
		if (bi == null) {
			return;
		}
		// Only a station inside the current range can change the result, so others cause no
		// recount.
		if (bi.dist < maxDist)
			configMaxDist();
	}

	/**
	 * 清除无效的PICK
	 * 
	 * @param now
	 *            long
	 * @param timeout
	 *            long
	 */
	public void truncate(long now, long timeout) {
		RtsPick td;
		for (Iterator<BeamPick> itr = pickList.iterator(); itr.hasNext();) {
			td = itr.next().td;
			// on is in milliseconds, as is timeout.
			if (now - td.on > timeout) {
				itr.remove();
			}
		}
	}

	/**
	 * 获取目前的波束PICK的数量
	 * 
	 * @return int
	 */
	public int getPickListSize() {
		return pickList.size();
	}

	/**
	 * Root-mean-square spread of the implied origin times around their median, in seconds.
	 */
	public double residuals(List<BeamPick> bpList) {
		double t0[] = new double[bpList.size()];
		int i = 0;
		for (BeamPick bp : bpList) {
			t0[i++] = bp.otime;
		}
		double t0_ = LocationMath.median(t0.length, t0);
		double sum = 0;
		for (i = 0; i < t0.length; i++)
			sum += (t0[i] - t0_) * (t0[i] - t0_);
		return Math.sqrt(sum / t0.length);
	}

	/**
	 * 从pickList中去除已经关联进某震源的RtsPick
	 * 
	 * @param org
	 *            RtsOrigin
	 * @param npcks
	 *            int
	 * @param maxConTimeErr
	 *            double
	 */
	public void removeAssociatedPhase(RtsOrigin org, int npcks, double maxConTimeErr) {
		final int MAX_RESI = 5;
		// Nothing is removed unless the origin has at least 60 phases, a confidence semi-major
		// axis of at most 35 and a time error of at most 4.5.
		if (org.arr.size() < 60 || org.confreg_semmaj > 35 || org.confreg_timerr > 4.5)
			return;
		for (Iterator<BeamPick> it = pickList.iterator(); it.hasNext();) {
			BeamPick bp = it.next();
			// 在震源的震相中查找[on - 5s, on]时间段内同一台站的震相
			RtsPhase minPh = new RtsPhase();
			minPh.setPhaseTime(new Date(bp.td.on - MAX_RESI * 1000));
			RtsPhase maxPh = new RtsPhase();
			maxPh.setPhaseTime(new Date(bp.td.on + 1));
			// binarySearch needs org.arr sorted in the order RtsPhase compares; a miss gives the
			// insertion point, turned back into an index by -i - 1.
			int imin = Collections.binarySearch(org.arr, minPh);
			if (imin < 0)
				imin = -imin - 1;
			int imax = Collections.binarySearch(org.arr, maxPh);
			if (imax < 0)
				imax = -imax - 1;
			for (int i = imin; i < imax; i++) {
				RtsPhase ph = org.arr.get(i);
				if (bp.td.getChannelLocator().getStationCode().equals(ph.getStationCode())
						&& bp.td.getChannelLocator().getNetCode().equals(ph.getNetCode())) {
					it.remove();
					break;
				}
			}
		}
		RtsPick.PickIdComparator cmp = new RtsPick.PickIdComparator();
		for (Iterator<BeamPick> it = pickList.iterator(); it.hasNext();) {
			BeamPick bp = it.next();
			// Requires org.associations sorted by PickIdComparator; this loop removes at most one
			// pick, the first whose id is found.
			int idx = Collections.binarySearch(org.associations, bp.td, cmp);
			if (idx >= 0) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * 
	 * @param td
	 *            RtsPick
	 * @return RtsOrigin
	 */
	public RtsOrigin feed(RtsPick td, boolean addOnly) {
		Double period_mb = td.peri_mb;
		if (period_mb == null)
			return null;
		if (period_mb < 0)
			return null;
		BeamInfo bi = beamInfos.get(td.getChannelLocator().getNetCode() + "/"
				+ td.getChannelLocator().getStationCode());
		if (bi == null)
			return null;
		float tt = bi.getTtim();
		if (tt < 0) // 过滤无效的台站
			return null;
		BeamPick bp = new BeamPick();
		// Implied origin time in seconds: pick onset minus travel time from the beam point, e.g.
		// onset 1000.0 s with a 120.0 s travel time gives 880.0 s.
		bp.otime = td.on / 1000.0 - tt;
		bp.td = td;
		float distance = bi.getDist();
		double w0 = 1.0;
		boolean use_pick = true;
		// Short-period picks are dropped at long distance: periods under 0.60 s beyond 35 degrees
		// and under 0.70 s beyond 65 degrees.
		if ((distance > 35) && (0.0 < period_mb) && (period_mb < 0.60)) {
			use_pick = false;
		}
		if ((distance > 65) && (0.0 < period_mb) && (period_mb < 0.70)) {
			use_pick = false;
		}
		if (!use_pick)
			return null;

		// The pick is stored before the range checks, so a pick that cannot start a search can
		// still join a group started by another pick.
		insert(pickList, bp);
		if (maxDist < distance)
			return null;

		// Stations between 114.5 and 125 degrees never start a search.
		if ((114.5 < distance) && (distance < 125))
			return null;

		if (addOnly)
			return null;

		float snrTh[] = { 0.0f, 8.0f, 16.0f, 32.0f, 64.0f, 128.0f, 256.0f, 512.0f };
		PickGroup pkgGrp = null;
		// Thresholds are tried from 512 down to 0, so the group built from the highest SNR level
		// that still forms one is used.
		for (int i = snrTh.length - 1; i >= 0; i--) {
			pkgGrp = findPickGroup(w0, bp, 60,
					4,
					snrTh[i]);
			if (pkgGrp != null)
				break;
		}
		if (pkgGrp == null)
			return null;
		// 计算残差
		RtsOrigin rtsOrigin = new RtsOrigin();
		rtsOrigin.setLat(lat);
		// Longitudes of 180 or more are shifted to the negative range, e.g. 200 becomes -160.
		rtsOrigin.setLon(lon < 180 ? lon : lon - 360);
		rtsOrigin.setDepth(depth);
		rtsOrigin.setOriginTime(new Date((long) (pkgGrp.otime * 1000)));
		rtsOrigin.pcks = pkgGrp.pcks;
		double sum = 0;
		int n = pkgGrp.pcks.size();
		for (RtsPick tr : pkgGrp.pcks) {
			bi = beamInfos.get(tr.getChannelLocator().getNetCode() + "/" + tr.getChannelLocator().getStationCode());
			tt = bi.getTtim();
			// Each station's misfit is its onset residual scaled by 5 over its slowness; the RMS
			// over n picks is stored as rms_res.
			double dt = (rtsOrigin.getOriginTime().getTime() / 1000.0 + tt - tr.on / 1000.0) * 5 / bi.getSlow();
			sum += dt * dt / n;
		}
		rtsOrigin.setRms_res((float) Math.sqrt(sum));
		if (logger.isDebugEnabled())
			logger.debug("Using beam, found Origin: " + rtsOrigin + ", maxDist=" + maxDist);
		return rtsOrigin;
	}

	/**
	 * 成员变量定义
	 */
	List<BeamPick> _lst = new ArrayList<BeamPick>(2048);

	/**
	 * 
	 * @param w0
	 * @param bp
	 * @param dt
	 * @param dt0
	 *            double
	 * @param snrTh
	 *            double
	 * @return PickGroup
	 */
	private PickGroup findPickGroup(double w0, BeamPick bp, float dt, // sec,输入
			float dt0, float snrTh) {
		// dt: 60 sec,输入
		// dt0: 4,输入
		// snrTh:0.0,8.0,16.0,32.0,64.0,128.0,256.0,512.0
		//
		// 列出某时间[tim-dt, tim+dt]段范围内满足以下条件的所有震相：
		// 1、震相必须为USABLE
		// 2、震相信噪比必须大于snrTh
		// 3、与当前震相的时间差小于按方位角差和慢度计算的最大值
		BeamPick min_bp = new BeamPick(bp.otime - dt, null);
		BeamPick max_bp = new BeamPick(bp.otime + dt, null);
		// bisect returns the index after equal times, so imin..imax covers picks with implied time
		// in [otime - dt, otime + dt).
		int imin = bisect(pickList, min_bp, 0, pickList.size());
		int imax = bisect(pickList, max_bp, 0, pickList.size());
		if (imax - imin < nmin)
			return null;
		_lst.clear();
		for (int i = imin; i < imax; i++) {
			BeamPick pick = pickList.get(i);
			if (pick.td.used && !(pick.td.snr < snrTh)) {
				_lst.add(pick);
			}
		}
		// The triggering pick itself must pass the used and SNR filters, otherwise no group is
		// formed.
		int ipck = _lst.indexOf(bp);
		if (ipck == -1)
			return null;
		int lx = _lst.size();
		int _cnt[] = new int[lx];
		int _flg[] = new int[lx];
		BeamPick pck_k = _lst.get(ipck);
		String key = pck_k.td.getChannelLocator().getNetCode() + "/" + pck_k.td.getChannelLocator().getStationCode();
		BeamInfo bi = beamInfos.get(key);
		double azi_k = bi.getAzi();
		double slo_k = bi.getSlow();
		double t_k = pck_k.otime;
		double dtmax;
		for (int i = 0; i < lx; i++) {
			BeamPick pck_i = _lst.get(i);
			key = pck_i.td.getChannelLocator().getNetCode() + "/" + pck_i.td.getChannelLocator().getStationCode();
			bi = beamInfos.get(key);
			double azi_i = bi.getAzi();
			double slo_i = bi.getSlow();
			double t_i = pck_i.otime;
			// Azimuth difference folded into 0..180 degrees, e.g. azimuths 350 and 10 give 20.
			double azi_diff = Math.abs(((azi_k - azi_i + 540) % 360) - 180);
			// The tolerance grows with aperture, slowness and azimuth difference: diam 7,
			// slownesses 6 and 6 s/deg and a 45 degree difference give 0.5*7*12*0.5 + 4 = 25 s.
			dtmax = 0.5 * diam * (slo_i + slo_k) * azi_diff / 90 + dt0;
			if (Math.abs(t_i - t_k) < dtmax) {
				_cnt[i] = _cnt[i] + 1;
				_flg[i] = 1;
			}
		}
		// The count is of agreeing picks before duplicate stations are merged.
		if (ArrayMath.mass(_flg) < 6) // 至少6个震相
			return null;
		int xmx = 0;
		double tmx = bp.otime;
		List<RtsPick> trList = new LinkedList<RtsPick>();
		// 相同的一个震相组的台站会出现3分量的情况,记得set的灵活使用
		// 只取一个就可以了,这样避免了震相数量统计出现虚胖
		Set<String> nsSet = new HashSet<String>(64);
		for (int i = 0; i < lx; i++) {
			if (_flg[i] != 0) {
				BeamPick _bp = _lst.get(i);
				String ns = _bp.td.getChannelLocator().getStationCode() + "."
						+ _bp.td.getChannelLocator().getNetCode();
				// Only the first agreeing pick of each station enters the group.
				if (!nsSet.contains(ns)) {
					nsSet.add(ns);
					trList.add(_bp.td);
					if (_cnt[i] > xmx) {
						xmx = _cnt[i];
					}
				}
			}
		}
		PickGroup pg = new PickGroup();
		// The group's origin time is the triggering pick's implied time.
		pg.otime = tmx;
		pg.pcks = trList;
		return pg;
	}

	/**
	 * 二分法查找插入位置
	 * 
	 * @param a
	 *            List<BeamPick>
	 * @param x
	 *            BeamPick
	 * @param lo
	 *            int
	 * @param hi
	 *            int
	 * @return int
	 */
	private static int bisect(List<BeamPick> a, BeamPick x, int lo, int hi) {
		// Upper-bound binary search: returns the first index whose element compares greater than
		// x, or hi.
		int mid = 0;
		while (lo < hi) {
			mid = (lo + hi) / 2;
			if (x.compareTo(a.get(mid)) < 0) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		return lo;
	}

	/**
	 * 二分法有序插入
	 * 
	 * @param a
	 *            List<BeamPick>
	 * @param x
	 *            BeamPick
	 */
	private static void insert(List<BeamPick> a, BeamPick x) {
		int idx = bisect(a, x, 0, a.size());
		// Equal times are placed after existing ones, keeping insertion order among ties.
		a.add(idx, x);
	}

	public static class PickGroup {
		public double otime;
		public List<RtsPick> pcks;
	}

	private static class BeamInfo {
		// 注意：
		// 这里假设了台站基本信息不变，即使变化，也可以对其描述进行忽略。
		private AutoLocStation station;
		// 与波束点的延迟时间
		private float ttim;
		// 与波束点的慢度值
		private float slow;
		// 与波束点的震中距
		private float dist;
		// 与波束点的方位角
		private float azi;
		// 与波束点的反方位角
		private float baz;
		private String phaseName;

		public float getAzi() {
			return azi;
		}

		public void setAzi(float azi) {
			this.azi = azi;
		}

		public float getBaz() {
			return baz;
		}

		public void setBaz(float baz) {
			this.baz = baz;
		}

		public float getDist() {
			return dist;
		}

		public void setDist(float dist) {
			this.dist = dist;
		}

		public float getSlow() {
			return slow;
		}

		public void setSlow(float slow) {
			this.slow = slow;
		}

		public float getTtim() {
			return ttim;
		}

		public void setTtim(float ttim) {
			this.ttim = ttim;
		}

		public AutoLocStation getStation() {
			return station;
		}

		public void setStation(AutoLocStation station) {
			this.station = station;
		}

		public String getPhaseName() {
			return phaseName;
		}

		public void setPhaseName(String phaseName) {
			this.phaseName = phaseName;
		}
	}

	public float getDepth() {
		return depth;
	}

	public void setDepth(float depth) {
		this.depth = depth;
	}

	public float getDiam() {
		return diam;
	}

	public void setDiam(float diam) {
		this.diam = diam;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public float getMaxDist() {
		return maxDist;
	}

	public void setMaxDist(float maxDist) {
		this.maxDist = maxDist;
		this.cfgMaxDist = maxDist;
	}

	public int getNmin() {
		return nmin;
	}

	public void setNmin(int nmin) {
		this.nmin = nmin;
	}

	public static void main(String[] args) throws Exception {
		Hashtable<String, AutoLocStation> stnList = new Hashtable<String, AutoLocStation>();
		AutoLocStation sta1 = new AutoLocStation("IA", "PCI", -5.0, 0.0, 100.0);
		for (int i = 0; i < 512; i++) {
			sta1 = new AutoLocStation("IA", "PCI" + i, -8.0, 120.0, 100.0);
			stnList.put("IA/PCI" + i, sta1);
		}
		Date now = new Date();
		List<LocationBeam> buildBeams = LocationBeam.buildBeams(stnList, new File(PropsUtil.getPath("rts", "cfg"),
				"beams.txt"));
		System.out.println("build " + buildBeams.size() + " beams times(ms): " + (new Date().getTime() - now.getTime()));
	}
}
