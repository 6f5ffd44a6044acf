/*
 * Parses an EQIM location XML with dom4j into three public holder types: the network code; the
 * source's id, times, hypocentre, magnitude and phase count; and each phase's channel codes, name
 * and time. Times are read with the UTC formatter from EqimUtils. Results stay in the instance
 * until a later successful parseLocation replaces them, and before any such call the getters
 * return null. Elements the writer adds beyond these, such as Cname, Cata_id, Mags and each
 * phase's Distance, Azimuth, Residual and Pick_id, are not read.
 */
package cn.org.ralrivel.seis.config;

import cn.org.ralrivel.seis.eqim.EqimUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** Reads an EQIM location XML, as {@link EqimUtils#writeEqimLocation} writes it. */
public class XmlLocation {

	public static class Network {
		public String Code;
	}

	public static class Source {
		public String Event_id;
		public Date O_Time;
		public Date Save_time;
		public String Location_cname;
		public double Lat;
		public double Lon;
		public double Depth;
		public double Rms;
		public double M;
		public int Used_pha;
	}

	public static class Phase {
		public String Net;
		public String Sta_code;
		public String Loc_id;
		public String Chan_code;
		public String Phase_name;
		public Date Phase_time;
	}

	private Network network;
	private Source source;
	private Vector<Phase> phases;

	/** False if the document is not an EQIM location; a malformed one throws. */
	public boolean parseLocation(InputStream in) throws DocumentException, ParseException {
		Document doc = new SAXReader().read(in);
		Element root = doc.getRootElement();
		Element net = root.element("Network"), src = root.element("Source");
		// The check comes before any field is touched, so a false return leaves the results of an
		// earlier call in place.
		if (!root.getName().equals("EQIM_Location") || net == null || src == null)
			return false;
		SimpleDateFormat sdf = EqimUtils.timeFormat();
		network = new Network();
		network.Code = net.elementTextTrim("Code");
		source = new Source();
		source.Event_id = src.elementTextTrim("Event_id");
		source.O_Time = date(sdf, src, "O_Time");
		source.Save_time = date(sdf, src, "Save_time");
		source.Location_cname = src.elementTextTrim("Location_cname");
		// A missing element yields null text, on which parseDouble throws NullPointerException and
		// parseInt NumberFormatException; bad text throws NumberFormatException too, after network
		// and part of the source have already been replaced.
		source.Lat = Double.parseDouble(src.elementTextTrim("Lat"));
		source.Lon = Double.parseDouble(src.elementTextTrim("Lon"));
		source.Depth = Double.parseDouble(src.elementTextTrim("Depth"));
		source.Rms = Double.parseDouble(src.elementTextTrim("Rms"));
		source.M = Double.parseDouble(src.elementTextTrim("M"));
		source.Used_pha = Integer.parseInt(src.elementTextTrim("Used_pha"));
		phases = new Vector<Phase>();
		// Without a Phases element the phase list is empty, not null.
		Element phs = root.element("Phases");
		if (phs != null) {
			for (Object o : phs.elements("Phase")) {
				Element e = (Element) o;
				Phase p = new Phase();
				p.Net = e.elementTextTrim("Net");
				p.Sta_code = e.elementTextTrim("Sta_code");
				p.Loc_id = e.elementTextTrim("Loc_id");
				p.Chan_code = e.elementTextTrim("Chan_code");
				p.Phase_name = e.elementTextTrim("Phase_name");
				p.Phase_time = date(sdf, e, "Phase_time");
				phases.add(p);
			}
		}
		return true;
	}

	private static Date date(SimpleDateFormat sdf, Element parent, String name) throws ParseException {
		String s = parent.elementTextTrim(name);
		// Absent or blank elements give null instead of a parse error; other text is parsed from
		// its start with TIME_FORMAT in UTC, and a ParseException propagates.
		return s == null || s.isEmpty() ? null : sdf.parse(s);
	}

	public Network getNetwork() {
		return network;
	}

	public Source getSource() {
		return source;
	}

	public Vector<Phase> getPhases() {
		return phases;
	}
}
