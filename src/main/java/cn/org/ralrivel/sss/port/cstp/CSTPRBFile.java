package cn.org.ralrivel.sss.port.cstp;

import cn.org.ralrivel.sss.port.RBFOut;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Ring buffer of packets in a file: one header block, then nBlocks slots of blockSize bytes. Every
 * added packet gets the next sequence number, stamped as an int at bytes 2-5, and the slot
 * seq % nBlocks, so the file keeps the newest nBlocks packets. process() hands the unsent ones to the
 * RBFOut in order; getInterval() and timeSpanProcess() send again the kept WC (MiniSEED) records of a
 * time span. The sequence numbers survive a restart in the header.
 */
public class CSTPRBFile {
	static Logger logger = Logger.getLogger(CSTPRBFile.class);

	private static final byte[] MAGIC = "CSTPRBF1".getBytes(StandardCharsets.US_ASCII);
	private static final int SCAN_SLOTS = 256;
	private static final int SPAN_BATCH = 50;

	private final RandomAccessFile raf;
	private final int blockSize;
	private final int nBlocks;
	/** sequence number of the next packet added */
	private int nextSeq = 1;
	/** last sequence number handed out */
	private int latestSent = 0;
	private RBFOut rbfOut;
	private List<Integer> span = new ArrayList<Integer>();
	private int spanPos = 0;

	public CSTPRBFile(File file, int blockSize, int nBlocks) throws IOException {
		this.blockSize = blockSize;
		this.nBlocks = nBlocks;
		file.getAbsoluteFile().getParentFile().mkdirs();
		raf = new RandomAccessFile(file, "rw");
		long size = (long) blockSize * (nBlocks + 1);
		ByteBuffer h = ByteBuffer.allocate(MAGIC.length + 16);
		if (raf.length() == size)
			raf.readFully(h.array());
		if (Arrays.equals(Arrays.copyOf(h.array(), MAGIC.length), MAGIC) && h.getInt(8) == blockSize
				&& h.getInt(12) == nBlocks) {
			nextSeq = h.getInt(16);
			latestSent = h.getInt(20);
			logger.info(file + ": packets up to " + (nextSeq - 1) + ", sent up to " + latestSent);
		} else {
			raf.setLength(0);
			raf.setLength(size);
			writeHeader();
		}
	}

	public void setRBFOut(RBFOut out) {
		rbfOut = out;
	}

	/** Keeps a copy of packet (at most blockSize bytes) under the next sequence number. */
	public synchronized void add(byte[] packet) {
		if (packet.length > blockSize) {
			logger.warn("Packet of " + packet.length + " bytes dropped, blocks hold " + blockSize);
			return;
		}
		byte[] b = Arrays.copyOf(packet, blockSize);
		ByteBuffer.wrap(b).putInt(2, nextSeq);
		try {
			raf.seek(slotPos(nextSeq));
			raf.write(b);
			nextSeq++;
			writeHeader();
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/** Hands the oldest unsent packet to the RBFOut; false if none is left or it was not taken. */
	public boolean process() throws IOException {
		int seq;
		byte[] b;
		synchronized (this) {
			seq = Math.max(latestSent + 1, oldest());
			if (seq >= nextSeq)
				return false;
			b = read(seq);
		}
		if (!rbfOut.out(b, blockSize))
			return false;
		synchronized (this) {
			latestSent = seq;
			writeHeader();
		}
		return true;
	}

	/** sn: the last packet the server got; sending goes on after it, or from the oldest one kept. */
	public synchronized void setLatestSentSeq(int sn) throws IOException {
		if (sn >= nextSeq)
			nextSeq = sn + 1;
		latestSent = sn;
		writeHeader();
	}

	/** Picks the kept WC records overlapping [startMs, endMs) for timeSpanProcess; false if none. */
	public synchronized boolean getInterval(long startMs, long endMs) throws IOException {
		span = new ArrayList<Integer>();
		spanPos = 0;
		byte[] chunk = new byte[blockSize * SCAN_SLOTS];
		ByteBuffer bb = ByteBuffer.wrap(chunk);
		for (int seq = oldest(); seq < nextSeq;) {
			int n = Math.min(SCAN_SLOTS, Math.min(nBlocks - seq % nBlocks, nextSeq - seq));
			raf.seek(slotPos(seq));
			raf.readFully(chunk, 0, n * blockSize);
			for (int p = 0; p < n * blockSize; p += blockSize, seq++) {
				if (chunk[p] == 'W' && chunk[p + 1] == 'C' && bb.getInt(p + 2) == seq
						&& overlaps(bb, p, startMs, endMs))
					span.add(seq);
			}
		}
		return !span.isEmpty();
	}

	/** Writes the next records picked by getInterval to out; true once all are written. */
	public boolean timeSpanProcess(OutputStream out) throws IOException {
		int end = Math.min(span.size(), spanPos + SPAN_BATCH);
		for (; spanPos < end; spanPos++) {
			int seq = span.get(spanPos);
			byte[] b = read(seq);
			if (ByteBuffer.wrap(b).getInt(2) == seq) // not overwritten since
				out.write(b);
		}
		out.flush();
		return spanPos == span.size();
	}

	public synchronized void close() throws IOException {
		if (!raf.getChannel().isOpen())
			return;
		writeHeader();
		raf.close();
	}

	private int oldest() {
		return Math.max(1, nextSeq - nBlocks);
	}

	private long slotPos(int seq) {
		return (long) blockSize * (1 + seq % nBlocks);
	}

	private synchronized byte[] read(int seq) throws IOException {
		byte[] b = new byte[blockSize];
		raf.seek(slotPos(seq));
		raf.readFully(b);
		return b;
	}

	private void writeHeader() throws IOException {
		ByteBuffer h = ByteBuffer.allocate(MAGIC.length + 16);
		h.put(MAGIC).putInt(blockSize).putInt(nBlocks).putInt(nextSeq).putInt(latestSent);
		raf.seek(0);
		raf.write(h.array());
	}

	/** Whether the MiniSEED record at p (big-endian header) overlaps [startMs, endMs). */
	private static boolean overlaps(ByteBuffer bb, int p, long startMs, long endMs) {
		long t = LocalDate.ofYearDay(bb.getShort(p + 20), bb.getShort(p + 22)).toEpochDay() * 86400000L
				+ ((bb.get(p + 24) * 60 + bb.get(p + 25)) * 60 + bb.get(p + 26)) * 1000L + bb.getShort(p + 28) / 10;
		int f = bb.getShort(p + 32);
		int m = bb.getShort(p + 34);
		double rate = f == 0 ? 0 : f > 0 ? f : -1.0 / f;
		rate = m > 0 ? rate * m : m < 0 ? -rate / m : rate;
		long e = t + (rate > 0 ? (long) (bb.getShort(p + 30) * 1000 / rate) : 0);
		return t < endMs && e > startMs;
	}
}
