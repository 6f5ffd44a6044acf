/*
 * Screens early-warning event messages before they are passed on, keeping a table of recent events
 * keyed by origin time. filtAdd drives the flow: it drops table entries older than expiredTime,
 * applies fixed station-count, mpd and lat/lon limits, then calls feed. feed asks statusClient
 * which stations currently have waveforms and compares them with the reporting stations, using
 * coordinates that init loads from EWDetector.par. findMsg then matches the message to an earlier
 * one to carry its count forward, and a message is returned only once that count reaches
 * minWeaveCount.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.rts.ewarn.EWarnMessage.StationMsg;
import cn.org.ralrivel.seis.BasicStation;
import cn.org.ralrivel.sss.client.SSSClient;
import cn.org.ralrivel.util.PropsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 根据地理位置、台站、历史信息等对事件消息进行过滤
 *
 */
public class EWarnMessageFilter {

	static Logger logger = Logger.getLogger(EWarnMessageFilter.class);

	/**地震消息表*/
	ConcurrentHashMap<Double, EWarnMessage> ewarnMsgTbl = new ConcurrentHashMap<Double, EWarnMessage>(32);

	// 过滤停止速报的台站数
	private int minStn=5;

	// 过滤停止速报的mpd
	private double minMag=2.0;

	// 地理坐标范围: 最小纬度
	private double minLat=-90.0;

	// 地理坐标范围: 最大纬度
	private double maxLat=90;

	// 地理坐标范围: 最小经度
	private double minLon=-180;

	// 地理坐标范围: 最大经度
	private double maxLon=180;

	// 速报过期时间(s)
	private double expiredTime=120.0;

	// 快报过滤个数
	private int minWeaveCount = 2;

	
	/**
	 * Must be set through setStatusClient before init; if none is set, every connect attempt
	 * throws, the exception is logged and feed accepts the message.
	 */
	private SSSClient statusClient;

	/**
	 * Set false after any failed call so that the next getStationStatus reconnects before
	 * querying.
	 */
	private boolean connectOK = false;
	
	/**
	 * Keyed "net/sta" with a slash, which is why feed rewrites message station names before
	 * looking them up.
	 */
	private Hashtable<String, BasicStation>  stnTbl = new Hashtable<String, BasicStation>();
	
	/**
	 * 初始化
	 */
	public void init(){		
		try {
			// A failed connect is not fatal: getStationStatus tries to connect again on each call.
			statusClient.connect();
			connectOK = true;
		} catch (Exception e) {
			connectOK = false;
			logger.warn(e.getMessage(), e);
		}
		try {
			// If the parameter file cannot be read, the previous (initially empty) table stays;
			// feed then finds fewer than 5 located stations and accepts every message.
			stnTbl = buildStations();
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);			
		}
	}

	/**
	 * Each non-# line is read as whitespace columns: net, sta, two ignored columns, then lat, lon
	 * and alt. Only adjacent lines with the same net/sta are collapsed; a repeat further down
	 * overwrites the earlier entry.
	 */
	private  Hashtable<String, BasicStation> buildStations() throws IOException{
		Hashtable<String, BasicStation> stations = new Hashtable<String, BasicStation>();		
		String preKey = "";
		String key = "";
		File path = PropsUtil.getPath("ewarn", "cfg");
		BufferedReader br = new BufferedReader(new FileReader(new File(path, "EWDetector.par")));
		try {
			String line = null;
			while( (line = br.readLine()) != null ) {
				if(line.startsWith("#")) continue;
				StringTokenizer st = new StringTokenizer(line);
				String net = st.nextToken();
				String sta = st.nextToken();
				// 跳过第3、4列
				st.nextToken();
				st.nextToken();
				double staLat = Double.parseDouble(st.nextToken());
				double staLon = Double.parseDouble(st.nextToken());
				double staAlt = Double.parseDouble(st.nextToken());
				key = net + "/" + sta;
				// 同一台站的多行只取第一行
				if(!preKey.equals(key)){
					BasicStation bs = new BasicStation();
					bs.setLat(staLat);
					bs.setLon(staLon);
					bs.setAlt(staAlt);
					bs.setNet(net);
					bs.setSta(sta);
					stations.put(key, bs);
					preKey = key;
				}
			}
		} finally {
			br.close();
		}
		logger.info("Total station: " + stations.values().size());
		return stations;
	}
	
	private Vector<String> getStationStatus(){
		Vector<String> haveData = new Vector<String>();
		Vector<String> noData = new Vector<String>();
		try {
			if(!connectOK){
				statusClient.connect();
				connectOK = true;
			}
			// Fills haveData with the stations that have data; only that list is returned.
			statusClient.getStationStatus(haveData, noData, 60, true);
		} catch (Exception e) {
			connectOK = false;
			// Reconnects and retries once; if the retry also fails it returns null, which makes
			// feed accept the message.
			try {
				statusClient.connect();
				connectOK = true;
				statusClient.getStationStatus(haveData, noData, 60, true);
			} catch (Exception e1) {
				connectOK = false;
				logger.warn(e1.getMessage(), e1);
				return null;
			}
		}
		return haveData;
	}

	/**
	 * 判断地震事件是否由噪音造成
	 * @param ewMsg 地震消息
	 * @return 不是噪音(或无法判断)时返回true
	 */
	public boolean feed(EWarnMessage ewMsg) {
		Vector<String> haveData = getStationStatus();
		// No station status, so no decision is possible and the message is passed.
		if(haveData == null) {
			return true;
		}
		
		double delta[] = new double[ewMsg.stationMsg.length];
		int idx = 0;
		for(StationMsg sm : ewMsg.stationMsg){
			String netSta = sm.sta.replace(".", "/");
			// Reporting stations count as having data even when the status server does not list
			// them.
			if(!haveData.contains(netSta)){
				haveData.add(netSta);
			}
			if(sm.delta > 180){
				// sm.delta 是初步定位估算的，可能造成偏差
				// 根据震中和台站的坐标重新计算
				BasicStation bs = stnTbl.get(netSta);
				// A station with an unusable delta and no known coordinates is left out of the
				// median, so idx can end below the array length.
				if(bs == null) {
					continue;
				}
				double dist = SphereUtil.distOnSphere(ewMsg.elat, ewMsg.elon, bs.getLat(), bs.getLon());
				sm.delta = dist;
			}
			delta[idx++] = sm.delta;
		}

		Arrays.sort(delta, 0, idx);
		// Takes the upper middle value: with idx=6 the sorted delta[3] is used, and with idx=7
		// also delta[3].
		double medDel = delta[ idx / 2];		
		Hashtable<String, Double> delTbl = new Hashtable<String, Double>();
		for(int i=0; i<haveData.size(); i++){
			String netSta = haveData.get(i);
			BasicStation bs = stnTbl.get(netSta);
			// Only stations with known coordinates enter delTbl, so Nall counts located stations
			// only.
			if(bs != null){
				double dist = SphereUtil.distOnSphere(ewMsg.elat, ewMsg.elon, bs.getLat(), bs.getLon());
				delTbl.put(netSta, dist);
			}
		}
		
		// With fewer than 5 located stations the ratio test is meaningless, so the message is
		// accepted.
		if(delTbl.values().size() < 5){
			return true;
		}
		
		double depFac = 1.0;
		if(ewMsg.edep < 50 ){
			depFac = 1.0;
		}else{
			// At 50 km depth or deeper every ratio threshold is raised by 10%.
			depFac = 1.1;
		}
		
		// 半径因子, 距离中值0.2 ~ 1.2倍 
		double radiusFac[] = {0.2, 0.33, 0.5, 0.66, 1.0, 1.2};
		// Npha(半径内速报台站数)/Nall(半径内有波形的台站数) 阈值
		double minTrig[] = {0.6,   0.6,  0.6, 0.6,  0.5, 0.4};
		int npha = 0;
		int nstn = 0;
		
		// 考察一系列的半径,是否存在局部阵触发条件
		for(int i=0; i<radiusFac.length;i++){
			// Example: medDel=100 and i=0 give radius 20; with 4 reporting and 5 live stations
			// inside it, 4/5=0.8 > 0.6 passes. The same counts pass at depth too, since the
			// threshold there is 0.66.
			double radius = medDel * radiusFac[i];
			npha = 0;
			for(StationMsg sm : ewMsg.stationMsg){
				if(sm.delta < radius){
					npha++; 
				}
			}
			nstn = 0;
			for(Double dist : delTbl.values()){
				if(dist < radius){
					nstn++;
				}
			}
			logger.info(String.format("npha=%d, nstn=%d, r=%.1f", npha, nstn, radius));
			if(nstn >= 5 ){ 
				if(((double)npha/ nstn > minTrig[i] * depFac)){
					return true;
				}
				// At the widest radius, a message with more than 50 reporting stations needs only
				// half the threshold, for example 0.2 for a shallow event.
				if(i == 5 && npha > 50 && ((double)npha/nstn > minTrig[i] * depFac/2)){
					return true;
				}
			}
		}
		logger.info("npha/nstn ratio too low.");
		// No radius held at least 5 live stations with a high enough reporting share, so the event
		// is treated as noise.
		return false;		
	}

	public void setStatusClient(SSSClient statusClient) {
		this.statusClient = statusClient;
	}

	/**
	 * 判断当前事件是否已经在列表中， 并设置地震事件的快报计数
	 * @param ewMsg 新消息
	 * @return 如果存在，应返回已经存在的事件在老表中的key,否则，返回null
	 * 标准: 与老事件有相同台站且P波到时相同
	 */
	private Double findMsg(EWarnMessage ewMsg){
		Double found=null;
		for( Map.Entry<Double, EWarnMessage> entry : ewarnMsgTbl.entrySet()){
			for(StationMsg storedSm : entry.getValue().stationMsg){
				for(StationMsg newSm : ewMsg.stationMsg){
					if(storedSm.sta.equals(newSm.sta)){
						if(storedSm.parrival == newSm.parrival){
							// More stations than the stored event means a new location, so the
							// count goes up by one. An equal number keeps the stored count, and
							// fewer leaves the message's own count unchanged.
							if(ewMsg.stationMsg.length > entry.getValue().stationMsg.length){
								ewMsg.count = entry.getValue().count+1;
							}else if(ewMsg.stationMsg.length == entry.getValue().stationMsg.length){
								ewMsg.count = entry.getValue().count;
							}							
							found = entry.getKey();
							return found;
						}
					}
				}
			}		
		}
		return found;
	}

	/**
	 * 过滤消息，并将消息加入消息表
	 * @param ewMsg 新消息
	 * @return 合格的消息，如果不合格，返回null
	 */
	public EWarnMessage filtAdd(EWarnMessage ewMsg){
		// Table keys are origin times compared with the wall clock in seconds. Removing while
		// iterating is allowed because ConcurrentHashMap iterators do not throw on concurrent
		// change.
		double now = System.currentTimeMillis()/1000.0;
		Double oldKey;
		// 删除老消息		
		for(Double key : ewarnMsgTbl.keySet()){
			if( (now - key) > expiredTime  ){
				EWarnMessage removed = ewarnMsgTbl.get(key);
				ewarnMsgTbl.remove(key);
				logger.info("Removed " + removed);
			}
		}

		if(ewMsg.nsta < minStn){
			logger.info(String.format("Not enough stations: %d", ewMsg.nsta));
			return null;
		}
		if(ewMsg.mpd < minMag){
			logger.info(String.format("Mpd too low: %.1f", ewMsg.mpd));
			return null;
		}
		if(ewMsg.elat < minLat || ewMsg.elat > maxLat){
			logger.info(String.format("Latitude out of range: %.2f", ewMsg.elat));
			return null;
		}
		if(ewMsg.elon < minLon || ewMsg.elon > maxLon){
			logger.info(String.format("Longitude out of range: %.2f", ewMsg.elon));
			return null;
		}

		// 利用地理信息过滤噪音
		if(!feed(ewMsg)){
			// feed has judged the event to be noise, so it is rejected without entering the table.
			return null;
		}

		// 判断之前是否有同样的事件
		oldKey = findMsg(ewMsg);
		if(oldKey != null){
			// The matched older event is replaced so that only the latest location is kept for it.
			ewarnMsgTbl.remove(oldKey);
		}
		// Stored before the count check, so a rejected message still supplies the count for later
		// locations of the same event.
		ewarnMsgTbl.put(ewMsg.origin, ewMsg);

		// Example: with minWeaveCount=2, a message whose count is below 2 is kept in the table but
		// withheld; a later match with more stations raises the count by one and can then be
		// returned.
		if(ewMsg.count < minWeaveCount ){
			// 快报次数不足时不提交
			logger.info(String.format("Location count too small: %d", ewMsg.count));
			return null;
		}
		return ewMsg;
	}

	public int getMinStn() {
		return minStn;
	}

	public void setMinStn(int minStn) {
		this.minStn = minStn;
	}

	public double getMinMag() {
		return minMag;
	}

	public void setMinMag(double minMag) {
		this.minMag = minMag;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMinLon() {
		return minLon;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	public double getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(double expiredTime) {
		this.expiredTime = expiredTime;
	}

	public int getMinWeaveCount() {
		return minWeaveCount;
	}

	public void setMinWeaveCount(int minWeaveCount) {
		this.minWeaveCount = minWeaveCount;
	}




}
