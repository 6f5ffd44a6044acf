/*
 * Loads a binary SAC file through seisFile's SacTimeSeries and copies the header values it needs,
 * and the samples, into public fields named after the SAC header variables; the fields hold
 * nothing until readBinarySAC has run.
 */
package cn.org.ralrivel.seis.evtformat.sac;

import edu.sc.seis.seisFile.sac.SacHeader;
import edu.sc.seis.seisFile.sac.SacTimeSeries;

import java.io.File;
import java.io.IOException;

/** A binary SAC file (either byte order), read by seisFile: header fields under their SAC names. */
public class SAC {
	public int NPTS;
	public int NZYEAR, NZJDAY, NZHOUR, NZMIN, NZSEC, NZMSEC;
	public float DELTA;
	public float STLA, STLO, STEL;
	public String KSTNM, KNETWK, KCMPNM;
	public float[] data1;

	public void readBinarySAC(File f) throws IOException {
		SacTimeSeries sac = SacTimeSeries.read(f);
		SacHeader h = sac.getHeader();
		NPTS = h.getNpts();
		NZYEAR = h.getNzyear();
		NZJDAY = h.getNzjday();
		NZHOUR = h.getNzhour();
		NZMIN = h.getNzmin();
		NZSEC = h.getNzsec();
		NZMSEC = h.getNzmsec();
		DELTA = h.getDelta();
		STLA = h.getStla();
		STLO = h.getStlo();
		STEL = h.getStel();
		// Character header fields are trimmed, so the station, network and component codes carry
		// no padding blanks.
		KSTNM = h.getKstnm().trim();
		KNETWK = h.getKnetwk().trim();
		KCMPNM = h.getKcmpnm().trim();
		data1 = sac.getY();
	}
}
