/*
 * Holds one earthquake early-warning solution (origin time, epicenter, depth, magnitude and
 * peak-motion estimates) with per-station P-wave measurements, and converts it between forms.
 * toString writes a fixed-column text report that build(String) reads back by position, toBytes
 * writes a big-endian binary record that build(ByteBuffer) decodes in the same field order, and
 * toSMSMessage renders a Chinese short message with an S-wave arrival estimate for a site. Times
 * are epoch seconds held in doubles.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.convert.CStringToJava;
import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.location.TauPToolkit;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class EWarnMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int MAX_STA = 100;
	public double origin;
	public double elat;
	public double elon;
	public double edep;
	public double mpd;
	public double mtc;
	public double pgv;
	public double pga;
	public double pgd;
	public double averr;
	public double reportTime;
	public int nsta;
	/**
	 * Carried in the binary form but not read from the text report, where it stays 1.
	 */
	public int count = 1;
	public EWarnMessage.StationMsg[] stationMsg;
	/**
	 * NaN until calSArrival runs, then the absolute S arrival in epoch seconds or -1 when no
	 * future arrival is known.
	 */
	public double sarriv = Double.NaN;
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer(1024 * 8);

		Date p = new Date((long)(origin * 1000));
		sb.append(String.format("Reporting time         %1$tF %1$tT.%1$tL, cnt=%2$d\n"
				,new Date((long)(reportTime * 1000)), count));
		sb.append(String.format("Event origin time      %1$tF %1$tT.%1$tL \n", p));
		sb.append(String.format("Epicenter Lat.= %9.5f, Long.= %10.5f, Depth=%6.2f km, Mpd= %5.2f, Averaged travel residuals=%6.3f sec\n"
				, elat, elon, edep, mpd, averr));
		sb.append(String.format("Revised Mtc= %5.2f, Revised predicted averaged PGV= %10.3f cm/sec\n"
				, mtc, pgv));
		sb.append("Station Latitude Longitude   Parrival             Tc(sec)    Pd(cm)     Pv(cm/sec)     ReportTime          ReportTime-Parrival(sec)  Travel_Residuals\n");
		for (int i = 0; i < nsta; i++) {
			sb.append(stationMsg[i].toString());
		}
		return sb.substring(0);
	}
	
	
	public byte[] toBytes(){
		// Only the first MAX_STA stations are written, and this truncated count goes into the
		// header so the decoder reads exactly as many entries.
		int n = Math.min(nsta, MAX_STA);
		// Header is eleven doubles plus two ints, 96 bytes, and each station 72 bytes, so three
		// stations give 96 + 216 = 312 bytes.
		ByteBuffer bb = ByteBuffer.allocate(12*8 + n * 9 * 8);
		bb.putDouble(origin);
		bb.putDouble(elat);
		bb.putDouble(elon);
		bb.putDouble(edep);
		bb.putDouble(mpd);
		bb.putDouble(mtc);
		bb.putDouble(pgv);
		bb.putDouble(pga);
		bb.putDouble(pgd);
		bb.putDouble(averr);
		bb.putDouble(reportTime);
		bb.putInt(n);
		bb.putInt(count);
		for (int i = 0; i < n; i++) {
			bb.put(stationMsg[i].toBytes());
		}
		return bb.array();
	}
	
	
	public String toSMSMessage(String localSite,double localLat, double localLon){
		String fmt = "%1$tY年%1$tm月%1$td日%1$tH时%1$tM分%1$tS秒";
		StringBuffer sb = new StringBuffer(128);
		sb.append(String.format(fmt, new Date((long)(origin * 1000))));
		sb.append("在"+GeoRegionNetcdf.getPointName(elat, elon));
		String lat = "北纬";
		// Hemisphere comes from the sign and the value is printed with Math.abs, so -23.5 prints
		// as 南纬23.50.
		if(elat >= 0 ){
			lat = "北纬";
		}else{
			lat = "南纬";
		}
		
		sb.append(String.format("(%1$s%2$.2f",lat
				, Math.abs(elat)));
		String lon = "东经";
		if(elon >= 0){
			lon = "东经";
		}else{
			lon = "西经";
		}
		sb.append(String.format(",%1$s%2$.2f",lon
				, Math.abs(elon)));
		sb.append(String.format(")发生M%1$.1f级地震。" 
				, mpd));
		// 111.19 km is one degree of arc on a 6371 km sphere, so the printed figure is kilometres
		// when distOnSphere returns degrees.
		double distanceToEpi = SphereUtil.distOnSphere(elat, elon, localLat, localLon) * 111.19;
		sb.append(String.format("震中距离%s%.0f公里，",localSite, distanceToEpi));
		// Refreshes sarriv for this site; the arrival sentence appears only for a positive time,
		// so a passed or unknown arrival is left out.
		calSArrival(localLat, localLon);
		if(sarriv > 0){
			sb.append(String.format("最强地振动估计%1$tT到达%2$s。",
					new Date((long)(sarriv * 1000))
					,localSite
					));
		}
		sb.append(String.format("发送时间: %1$tT", new Date()));
		return sb.substring(0);
	}
	
	void calSArrival(double localLat, double localLon){
		// Seconds elapsed since origin; an origin still in the future gives -1.
		double sec = System.currentTimeMillis()/1000. - origin;
		if(sec < 0){
			sarriv = -1;
			return;
		}
		TauPToolkit tauTk = new TauPToolkit();
		tauTk.setTauModel("iasp91");
		double travelTime = Double.NaN;
		double[] Src = new double[]{elat,elon,edep};
		// Falls back from S to Sdiff to s, keeping the first phase that yields a number.
		travelTime = tauTk.calTravelTime(Src
				, new double[]{localLat,localLon}, "S");
		if(Double.isNaN(travelTime)){
			travelTime = tauTk.calTravelTime(Src
					, new double[]{localLat,localLon}, "Sdiff");
		}
		if(Double.isNaN(travelTime)){
			travelTime = tauTk.calTravelTime(Src
					, new double[]{localLat,localLon}, "s");			
		}
		// Only an arrival still ahead is kept: origin 100 s ago with a 130 s travel time gives
		// origin + 130, 30 s from now; an 80 s time has passed and yields -1.
		if(! Double.isNaN(travelTime) && travelTime - sec > 0){
			sarriv = origin + travelTime;
		}else{
			sarriv = -1;
		}
	}

	public static EWarnMessage build(ByteBuffer bb, boolean buildStation){
		EWarnMessage ewMsg = new EWarnMessage();
		ewMsg.origin = bb.getDouble();
		ewMsg.elat = bb.getDouble();
		ewMsg.elon = bb.getDouble();
		ewMsg.edep = bb.getDouble();
		ewMsg.mpd = bb.getDouble();
		ewMsg.mtc = bb.getDouble();
		ewMsg.pgv = bb.getDouble();
		ewMsg.pga = bb.getDouble();
		ewMsg.pgd = bb.getDouble();
		ewMsg.averr = bb.getDouble();
		ewMsg.reportTime = bb.getDouble();
		ewMsg.nsta = bb.getInt();
		ewMsg.count = bb.getInt();
		// With buildStation false only the header is consumed; stationMsg stays null while nsta
		// keeps the decoded count.
		if(buildStation){
			// Rejects a count outside 0..MAX_STA before allocating, so a bad header cannot size
			// the array.
			if(ewMsg.nsta < 0 || ewMsg.nsta > MAX_STA){
				throw new IllegalArgumentException("Invalid station count: " + ewMsg.nsta);
			}
			ewMsg.stationMsg = new StationMsg[ewMsg.nsta];
			for (int k = 0; k < ewMsg.nsta; k++) {
				ewMsg.stationMsg[k] = EWarnMessage.StationMsg.build(bb);
			}
		}
		return ewMsg;
	}


	public static EWarnMessage build(String fileName) throws IOException, ParseException {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		EWarnMessage ewMsg = new EWarnMessage();
		FileReader fs = new FileReader(fileName);
		BufferedReader ds = new BufferedReader(fs);
		String line = ds.readLine();
		// Splits on the space run after the label; SimpleDateFormat.parse reads the leading
		// timestamp and ignores the trailing cnt part.
		Date report_Time = simpleDate.parse(line.split("         ", 2)[1]);
		ewMsg.reportTime = report_Time.getTime()/1000.;
		line = ds.readLine();
		Date oTime = simpleDate.parse(line.split("      ", 2)[1]);
		ewMsg.origin = oTime.getTime()/1000.;
		line = ds.readLine();
		// The fixed substring lengths after each "=" are tied to the field widths in toString's
		// format strings, one more where a space follows the "=".
		int beginIndex = line.indexOf("=", 0);
		ewMsg.elat = Double.parseDouble(line.substring(beginIndex+1, beginIndex+11));
		beginIndex = line.indexOf("=", beginIndex+1);
		ewMsg.elon = Double.parseDouble(line.substring(beginIndex+1, beginIndex+12));
		beginIndex = line.indexOf("=", beginIndex+1);
		ewMsg.edep = Double.parseDouble(line.substring(beginIndex+1, beginIndex+7));
		beginIndex = line.indexOf("=", beginIndex+1);
		ewMsg.mpd = Double.parseDouble(line.substring(beginIndex+1, beginIndex+7));
		beginIndex = line.indexOf("=", beginIndex+1);
		ewMsg.averr = Double.parseDouble(line.substring(beginIndex+1, beginIndex+7));
		line = ds.readLine();
		beginIndex = line.indexOf("=", 0);
		ewMsg.mtc = Double.parseDouble(line.substring(beginIndex+1, beginIndex+7));
		beginIndex = line.indexOf("=", beginIndex+1);
		ewMsg.pgv = Double.parseDouble(line.substring(beginIndex+1, beginIndex+12));
		// Skips the column header; pga and pgd are absent from the text and stay 0.
		line = ds.readLine();
		Vector<StationMsg> vector = new Vector<StationMsg>();
		while( (line = ds.readLine())!=null){
			StringTokenizer st = new StringTokenizer(line);
			// A station line has twelve tokens because each date and time splits in two; other
			// lines, such as a name containing a space, are skipped.
			if(st.countTokens() != 12){
				continue;
			}
			StationMsg staMsg = new StationMsg();
			staMsg.sta = st.nextToken();
			staMsg.slat = Double.parseDouble(st.nextToken());
			staMsg.slon = Double.parseDouble(st.nextToken());
			Date parrivalTime = simpleDate.parse(st.nextToken()+" "+st.nextToken());
			staMsg.parrival = parrivalTime.getTime()/1000.; 
			staMsg.tc = Double.parseDouble(st.nextToken());
			staMsg.pd = Double.parseDouble(st.nextToken());
			staMsg.pv = Double.parseDouble(st.nextToken());
			Date reportTime = simpleDate.parse(st.nextToken()+" "+st.nextToken());
			staMsg.reportTime = reportTime.getTime()/1000.;
			// Drops the ReportTime-Parrival column, which toString recomputes.
			st.nextToken();
			staMsg.pperr = Double.parseDouble(st.nextToken());
			vector.add(staMsg);
		}
		StationMsg[] stationMsg = new StationMsg[vector.size()];
		vector.toArray(stationMsg);
		ewMsg.nsta = stationMsg.length;
		ewMsg.stationMsg = stationMsg;
		ds.close();
		fs.close();
		return ewMsg;
	}

	public static class StationMsg implements Serializable{
		private static final long serialVersionUID = 1L;
		public String sta;
		public double slat;
		public double slon;
		public double parrival;
		public double tc;
		public double pd;
		public double pv;
		public double pperr;
		public double reportTime;
		/**
		 * Carried by neither toBytes nor the text form, so decoded entries keep Double.MAX_VALUE.
		 */
		public double delta = Double.MAX_VALUE;
		
		public byte[] toBytes(){
			// 8 bytes of NUL-padded name plus eight doubles; a padded name encoding to over 8
			// bytes makes put throw BufferOverflowException.
			ByteBuffer bb = ByteBuffer.allocate(8 + 8*8);
			byte[] staBuf = CStringToJava.pad(sta,8,(char)0).getBytes();
			bb.put(staBuf);
			bb.putDouble(slat);
			bb.putDouble(slon);
			bb.putDouble(parrival);
			bb.putDouble(tc);
			bb.putDouble(pd);
			bb.putDouble(pv);
			bb.putDouble(pperr);
			bb.putDouble(reportTime);
			return bb.array();
		}
		public static StationMsg build(ByteBuffer bb){
			StationMsg staMsg = new StationMsg();
			byte[] staBuf = new byte[8];
			bb.get(staBuf);
			// trim removes the NUL padding too, since it strips every character up to U+0020.
			staMsg.sta = new String(staBuf).trim();
			staMsg.slat = bb.getDouble();
			staMsg.slon = bb.getDouble();
			staMsg.parrival = bb.getDouble();
			staMsg.tc = bb.getDouble();
			staMsg.pd = bb.getDouble();
			staMsg.pv = bb.getDouble();
			staMsg.pperr = bb.getDouble();
			staMsg.reportTime = bb.getDouble();
			return staMsg;
		}
		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer(1024 * 8);
			
			// Report delay in seconds, e.g. parrival 10.0 and reportTime 13.5 print 3.500.
			double tmp = reportTime- parrival;
			Date p = new Date((long)(parrival * 1000));
			sb.append(String.format("%s %9.5f %10.5f %tF %tT.%tL ", sta, slat,slon,p,p,p));
			p = new Date((long)(reportTime * 1000));
			sb.append(String.format("%7.4f %12.8f %12.8f %tF %tT.%tL %9.3f %7.4f\n"
					, tc,pd,pv,p,p,p,tmp,pperr ));
			return sb.substring(0);
		}
	}
}
