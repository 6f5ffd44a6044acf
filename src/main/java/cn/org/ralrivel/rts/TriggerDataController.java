/*
 * Serializable holder for an origin time, latitude, longitude and a string-keyed table of picks.
 */
package cn.org.ralrivel.rts;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class TriggerDataController implements Serializable{

	public Date otime;
	public double lat;
	public double lon;
	public Hashtable<String, RtsPick> pckLst;
}
