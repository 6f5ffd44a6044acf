/*
 * Converts a catalog entity into the flat EQIM holder types and writes them as pretty-printed XML
 * with dom4j. buildEqimLocation copies the source fields, each magnitude and each phase, including
 * channel codes, name, full time, distance, azimuth, residual and pick id. writeEqimLocation then
 * writes every field as an element, even when its value is null. Numbers get fixed decimals under
 * Locale.ROOT, and times go through timeFormat in UTC.
 */
package cn.org.ralrivel.seis.eqim;

import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.Mag;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Builds the EQIM location of a catalog and writes it as XML (UTF-8, times in UTC as TIME_FORMAT):
 * EQIM_Location / Network (Code, Cname), Source (the fields of {@link Catalog}, Mags/Mag),
 * Phases/Phase (the fields of {@link Phase}). seis.config.XmlLocation reads it back.
 */
public class EqimUtils {

	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private EqimUtils() {
	}

	/**
	 * Each call makes a new formatter, because SimpleDateFormat keeps mutable state, so no
	 * instance is shared between callers or threads.
	 */
	public static SimpleDateFormat timeFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/** operator: who made the solution; null takes the catalog's. */
	public static EqimLocation buildEqimLocation(String netCode, String netChineseName, String operator,
			cn.org.ralrivel.jopens.entity.Catalog c) {
		Catalog s = new Catalog();
		// Without event info the event id falls back to the catalog id, so Event_id and Cata_id
		// are then equal.
		s.Event_id = c.getEventInfo() != null ? c.getEventInfo().getEventId() : c.getId();
		s.Cata_id = c.getId();
		s.O_Time = c.getFullOriginTime();
		s.Lat = c.getLat();
		s.Lon = c.getLon();
		s.Depth = c.getDepth();
		s.M = c.getM();
		s.M_source = c.getMSource();
		s.Location_cname = c.getLocation();
		s.Used_pha = c.getLocPha();
		s.Rms = c.getRms();
		s.Gap = c.getGap();
		s.Erh = c.getErh();
		s.Erz = c.getErz();
		s.Save_time = c.getSaveTime();
		s.Operator = operator != null ? operator : c.getOperator();
		// Magnitudes are copied in list order; an empty list gives an empty Mags array, which
		// still writes an empty Mags element.
		List<Mag> mags = c.getMags();
		s.Mags = new Catalog.Mag[mags.size()];
		for (int i = 0; i < s.Mags.length; i++) {
			Catalog.Mag m = s.Mags[i] = new Catalog.Mag();
			m.Type = mags.get(i).getMagType().getId();
			m.Val = mags.get(i).getMagVal();
			m.Nst = mags.get(i).getMagStn();
		}
		List<cn.org.ralrivel.jopens.entity.Phase> phs = c.getPhases();
		Phase[] phases = new Phase[phs.size()];
		for (int i = 0; i < phases.length; i++) {
			cn.org.ralrivel.jopens.entity.Phase ph = phs.get(i);
			// Each phase must carry a channel locator, since its codes are read without a null
			// check.
			ChannelLocator cl = ph.getChannelLocator();
			Phase p = phases[i] = new Phase();
			p.Net = cl.getNetCode();
			p.Sta_code = cl.getStationCode();
			p.Loc_id = cl.getLocID();
			p.Chan_code = cl.getChanCode();
			p.Phase_name = ph.getPhaseName();
			p.Phase_time = ph.getFullPhaseTime();
			p.Distance = ph.getDistance();
			p.Azimuth = ph.getAzimuth();
			p.Residual = ph.getResidual();
			// A phase without a pick gets a null Pick_id, which the writer emits as an empty
			// element.
			p.Pick_id = ph.getPick() != null ? ph.getPick().getId() : null;
		}
		return new EqimLocation(netCode, netChineseName, s, phases);
	}

	/** Writes the XML; the stream is flushed, not closed. */
	public static void writeEqimLocation(OutputStream os, EqimLocation loc) throws IOException {
		SimpleDateFormat sdf = timeFormat();
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("EQIM_Location");
		Element net = root.addElement("Network");
		add(net, "Code", loc.getNetCode());
		add(net, "Cname", loc.getNetCname());
		Catalog s = loc.getCatalog();
		Element src = root.addElement("Source");
		add(src, "Event_id", s.Event_id);
		add(src, "Cata_id", s.Cata_id);
		// A null time becomes an empty element rather than being left out, and XmlLocation's
		// date() turns that empty text back into null.
		add(src, "O_Time", s.O_Time == null ? null : sdf.format(s.O_Time));
		// num rounds half-up to the fixed decimals, so a latitude of 31.23456 is written as
		// "31.2346" and a Gap of 123.6 as "124".
		add(src, "Lat", num(s.Lat, 4));
		add(src, "Lon", num(s.Lon, 4));
		add(src, "Depth", num(s.Depth, 1));
		add(src, "M", num(s.M, 1));
		add(src, "M_source", s.M_source);
		add(src, "Location_cname", s.Location_cname);
		add(src, "Used_pha", String.valueOf(s.Used_pha));
		add(src, "Rms", num(s.Rms, 2));
		add(src, "Gap", num(s.Gap, 0));
		add(src, "Erh", num(s.Erh, 1));
		add(src, "Erz", num(s.Erz, 1));
		add(src, "Save_time", s.Save_time == null ? null : sdf.format(s.Save_time));
		add(src, "Operator", s.Operator);
		Element mags = src.addElement("Mags");
		// Unlike the phases, Mags is not null-checked, so a Catalog built by hand must set it, at
		// least to an empty array.
		for (Catalog.Mag m : s.Mags) {
			Element e = mags.addElement("Mag");
			add(e, "Type", m.Type);
			add(e, "Val", num(m.Val, 1));
			add(e, "Nst", String.valueOf(m.Nst));
		}
		Element phases = root.addElement("Phases");
		// A null phase array writes an empty Phases element.
		if (loc.getPhase() != null) {
			for (Phase p : loc.getPhase()) {
				Element e = phases.addElement("Phase");
				add(e, "Net", p.Net);
				add(e, "Sta_code", p.Sta_code);
				add(e, "Loc_id", p.Loc_id);
				add(e, "Chan_code", p.Chan_code);
				add(e, "Phase_name", p.Phase_name);
				add(e, "Phase_time", p.Phase_time == null ? null : sdf.format(p.Phase_time));
				add(e, "Distance", num(p.Distance, 1));
				add(e, "Azimuth", num(p.Azimuth, 1));
				add(e, "Residual", num(p.Residual, 2));
				add(e, "Pick_id", p.Pick_id);
			}
		}
		XMLWriter w = new XMLWriter(os, OutputFormat.createPrettyPrint());
		w.write(doc);
		w.flush();
	}

	private static void add(Element parent, String name, String text) {
		parent.addElement(name).addText(text == null ? "" : text);
	}

	private static String num(double v, int decimals) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale, which
		// Double.parseDouble in XmlLocation relies on.
		return String.format(Locale.ROOT, "%." + decimals + "f", v);
	}
}
