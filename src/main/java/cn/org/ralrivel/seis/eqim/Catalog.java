package cn.org.ralrivel.seis.eqim;

import java.util.Date;

/** The source of an EQIM location: hypocentre (degrees, km), preferred magnitude and the network magnitudes. */
public class Catalog {

	public static class Mag {
		public String Type;
		public double Val;
		public int Nst;
	}

	public String Event_id;
	public String Cata_id;
	public Date O_Time;
	public double Lat;
	public double Lon;
	public double Depth;
	public double M;
	public String M_source;
	public String Location_cname;
	public int Used_pha;
	public double Rms;
	public double Gap;
	public double Erh;
	public double Erz;
	public Date Save_time;
	public String Operator;
	public Mag[] Mags;

	public void setLocationCname(String locationCname) {
		Location_cname = locationCname;
	}
}
