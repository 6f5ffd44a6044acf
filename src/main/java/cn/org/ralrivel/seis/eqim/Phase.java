package cn.org.ralrivel.seis.eqim;

import java.util.Date;

/** One phase of an EQIM location; distance in km, azimuth in degrees, residual in s. */
public class Phase {

	public String Net;
	public String Sta_code;
	public String Loc_id;
	public String Chan_code;
	public String Phase_name;
	public Date Phase_time;
	public double Distance;
	public double Azimuth;
	public double Residual;
	public String Pick_id;
}
