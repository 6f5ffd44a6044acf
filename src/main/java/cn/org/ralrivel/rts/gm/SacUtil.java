/*
 * Writes the four SAC files of one station component per call and collects them for each event.
 * Calls must come in order: initSACBuf sizes the shared float buffer and initSACSave makes the
 * event's temporary directory, then saveSACGMTraces copies each trace into buf and writes it, and
 * termSACSave moves the files out. Each header is a fresh SeisFile SacHeader, and write either
 * follows its bytes with the samples or prints it as text.
 */
package cn.org.ralrivel.rts.gm;

import edu.sc.seis.seisFile.sac.SacConstants;
import edu.sc.seis.seisFile.sac.SacHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Saves the traces GM analysed as SAC files: the demeaned counts ("raw") and the ground acceleration
 * ("acc", cm/s^2), velocity ("vel", cm/s) and displacement ("dis", cm), each with its peak as T0.
 * An event's files go to tempDir/eventId and move to sacOutDir/dir when the event ends. Names are
 * String.format patterns: saveDirFormat of (eventId, origin time as Date), saveNameFormat of
 * (net, sta, loc, chan, kind). binarySac: binary SAC (big-endian), else alphanumeric SAC.
 */
public class SacUtil {
	static Logger logger = Logger.getLogger(SacUtil.class);

	/**
	 * Parallel to IDEP and to the peak times in saveSACGMTraces, so index k names one trace kind
	 * in all three.
	 */
	private static final String[] KIND = { "raw", "acc", "vel", "dis" };
	private static final int[] IDEP = { SacConstants.IUNKN, SacConstants.IACC, SacConstants.IVEL, SacConstants.IDISP };

	/**
	 * Reused for every trace, so it must hold at least as many samples as the larger of nRaw and
	 * nProc.
	 */
	private float[] buf;
	private File evtDir;

	public void initSACBuf(int reqLen) {
		buf = new float[reqLen];
	}

	public void initSACSave(GMEvent pEvt, GMParams params) throws IOException {
		evtDir = new File(params.tempDir, pEvt.eventId);
		if (!evtDir.isDirectory() && !evtDir.mkdirs())
			throw new IOException("Cannot make " + evtDir);
	}

	public void saveSACGMTraces(GM.DATABUF pTrace, GM.STA pSta, GM.COMP3 pComp, GMEvent pEvt, GMParams pgmParams,
			SM_INFO pSMs) throws IOException {
		// Index 0 is a placeholder, because the raw trace gets no T0.
		double[] peakTime = { Double.NaN, pSMs.tpga, pSMs.tpgv, pSMs.tpgd };
		for (int k = 0; k < KIND.length; k++) {
			int n = k == 0 ? pTrace.nRaw : pTrace.nProc;
			double[] src = k == 0 ? pTrace.rawData : pTrace.procData;
			// procData holds acceleration, velocity and displacement back to back, each lenProc
			// long: with lenProc 1000, velocity starts at 1000 and displacement at 2000.
			int off = k == 0 ? 0 : (k - 1) * pTrace.lenProc;
			for (int i = 0; i < n; i++)
				buf[i] = (float) src[off + i];
			SacHeader h = SacHeader.createEmptyEvenSampledTimeSeriesHeader();
			h.setBigEndian();
			// starttime is in epoch seconds and is rounded to the millisecond for the reference
			// time.
			ZonedDateTime t = Instant.ofEpochMilli(Math.round(pTrace.starttime * 1000)).atZone(ZoneOffset.UTC);
			h.setNzyear(t.getYear());
			h.setNzjday(t.getDayOfYear());
			h.setNzhour(t.getHour());
			h.setNzmin(t.getMinute());
			h.setNzsec(t.getSecond());
			h.setNzmsec(t.getNano() / 1000000);
			// The reference time is the first sample, so B is 0 and the other marks are seconds
			// after starttime: with n 2000 and delta 0.01, E is 19.99.
			h.setIztype(SacConstants.IB);
			h.setNpts(n);
			h.setDelta((float) pTrace.delta);
			h.setB(0);
			h.setE((float) ((n - 1) * pTrace.delta));
			h.setO((float) (pEvt.origin_time - pTrace.starttime));
			if (k > 0) {
				h.setT0((float) (peakTime[k] - pTrace.starttime));
				h.setKt0("peak");
			}
			h.setIdep(IDEP[k]);
			h.setKstnm(pSta.sta);
			h.setKnetwk(pSta.net);
			h.setKcmpnm(pComp.name);
			h.setKhole(pComp.loc);
			h.setKevnm(pEvt.eventId);
			h.setStla((float) pSta.lat);
			h.setStlo((float) pSta.lon);
			h.setEvla((float) pEvt.lat);
			h.setEvlo((float) pEvt.lon);
			h.setEvdp((float) pEvt.depth);
			h.setMag((float) pEvt.mag);
			h.setDist((float) pSta.dist);
			// loc is trimmed only in the file name; khole keeps it as given.
			write(h, n, new File(evtDir, String.format(pgmParams.saveNameFormat, pSta.net, pSta.sta, pComp.loc.trim(),
					pComp.name, KIND[k])), pgmParams.binarySac);
		}
	}

	private void write(SacHeader h, int n, File f, boolean binary) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The header is serialized once: binary output copies these bytes, and text output reads
		// fields back from them by offset.
		h.writeHeader(new DataOutputStream(bo));
		byte[] hb = bo.toByteArray();
		if (binary) {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
				out.write(hb);
				for (int i = 0; i < n; i++)
					out.writeFloat(buf[i]);
			}
			return;
		}
		// alphanumeric: 70 floats, 40 ints 5 a line, the 192 characters 24 a line, then the data 5 a line
		ByteBuffer bb = ByteBuffer.wrap(hb);
		try (PrintWriter out = new PrintWriter(f, "US-ASCII")) {
			// Offsets follow the binary layout: 70 floats take bytes 0 to 279, 40 ints take 280 to
			// 439, and the 192 characters start at 440.
			for (int i = 0; i < 70; i++)
				out.print(String.format("%15.7g", bb.getFloat(4 * i)) + (i % 5 == 4 ? "\n" : ""));
			for (int i = 0; i < 40; i++)
				out.print(String.format("%10d", bb.getInt(280 + 4 * i)) + (i % 5 == 4 ? "\n" : ""));
			for (int i = 0; i < 8; i++)
				out.print(new String(hb, 440 + 24 * i, 24, StandardCharsets.US_ASCII) + "\n");
			// A last line with fewer than five values still ends with a newline.
			for (int i = 0; i < n; i++)
				out.print(String.format("%15.7g", buf[i]) + (i % 5 == 4 || i == n - 1 ? "\n" : ""));
		}
	}

	public void termSACSave(GMEvent pEvt, GMParams params) throws IOException {
		File dest = new File(params.sacOutDir,
				String.format(params.saveDirFormat, pEvt.eventId, new Date((long) (pEvt.origin_time * 1000))));
		if (!dest.isDirectory() && !dest.mkdirs())
			throw new IOException("Cannot make " + dest);
		// A file of the same name already in dest is overwritten.
		for (File f : evtDir.listFiles())
			Files.move(f.toPath(), new File(dest, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Once every file has moved out, the directory is empty and can be deleted.
		evtDir.delete();
		logger.info("SAC traces of " + pEvt.eventId + " in " + dest);
	}
}
