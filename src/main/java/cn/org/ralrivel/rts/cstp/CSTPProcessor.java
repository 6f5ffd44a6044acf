/*
 * Keeps one station's registered connection to a CSTP server and feeds it data from a ring-buffer
 * file. connect() sends a RegPacket and checks the 64-byte reply. run() then loops: it answers any
 * complete 64-byte control command, otherwise it drains the ring buffer through out0() and serves
 * a requested time span. Other threads call add() to append packets under lock, and the notify
 * wakes run() from its 10 ms wait. conf must be set before initRBF() runs, and the event detector
 * must be set before a trigger command arrives.
 */
package cn.org.ralrivel.rts.cstp;

import cn.org.ralrivel.sss.port.RBFOut;
import cn.org.ralrivel.sss.port.cstp.CSTPRBFile;
import cn.org.ralrivel.sss.port.cstp.CtlCommandPacket;
import cn.org.ralrivel.sss.port.cstp.CtlRspPacket;
import cn.org.ralrivel.sss.port.cstp.ModeCtlPacket;
import cn.org.ralrivel.sss.port.cstp.RegPacket;
import cn.org.ralrivel.sss.port.cstp.RegRspPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerCtlPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerTimeCtlPacket;
import cn.org.ralrivel.sss.port.cstp.WaveSpanPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * 登陆CSTP联调服务器，作为采集端完成注册后，与之保持通讯连接。实现与RBF同步的登陆登出功能。
 */
public class CSTPProcessor implements Runnable {
	static Logger logger = Logger.getLogger(CSTPProcessor.class);

	/**
	 * Index into conf.conn_par; it also picks the ring file name, so order 0 uses rbf/cstp0.rbf.
	 */
	private int order = 0;
	private CSTPConfig conf;

	private CSTPRBFile rbf;
	private final Object lock = new Object();

	private CSTPEventDetector cstpEventDetector;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	private boolean timeSpanning = false; // false: no span; true: span
	private volatile boolean running = true;

	/**
	 * Every control message, the register reply included, is read as exactly this many bytes.
	 */
	private byte[] ctlBuf = new byte[64];
	/**
	 * Set by out0() when a write fails; run() rethrows it after draining so that the reconnect
	 * path runs.
	 */
	private IOException ioEx = null;

	public CSTPProcessor() {
		initRBF();
	}

	public CSTPProcessor(int order, CSTPConfig conf) {
		this.order = order;
		this.conf = conf;

		initRBF();
	}

	private void initRBF() {
		final int bs = 256;
		try {
			File rf = new File("rbf", "cstp" + order + ".rbf");
			if (rf.isFile() && rf.exists()) {
				// A file whose size does not match the configured layout is deleted before
				// CSTPRBFile opens it. The layout is one 256-byte block plus rbfSize blocks, so
				// rbfSize 1000 expects 256 × 1001 = 256256 bytes.
				if (rf.length() != bs * (conf.conn_par[order].rbfSize + 1)) {
					rf.delete();
				}
			}
			rbf = new CSTPRBFile(rf, bs, conf.conn_par[order].rbfSize);
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		}

		// The ring file pushes each record back through out0(), which applies the mode filter and
		// writes to the socket.
		RBFOut rbfOut = new RBFOut() {
			@Override
			public boolean out(byte[] buf, int len) {
				return CSTPProcessor.this.out0(buf, len);
			}

		};
		rbf.setRBFOut(rbfOut);
	}

	public boolean isTriggerOn() {
		if (cstpEventDetector != null)
			return cstpEventDetector.isTriggerOn();
		return false;
	}

	/**
	 * Requires conf; the socket and streams it creates are replaced on every reconnect.
	 */
	public void connect() throws IOException {
		String stationId8 = conf.net + "." + conf.station;

		socket = new Socket(conf.conn_par[order].server, conf.conn_par[order].port);
		// A read blocked for 3 minutes throws SocketTimeoutException, an IOException, which leads
		// to a reconnect.
		socket.setSoTimeout(180000); // 3min
		// 注册登陆
		RegPacket rp = new RegPacket(stationId8, conf.conn_par[order].passwd32,
				conf.conn_par[order].security_level, (int) (conf.lon * 100000), (int) (conf.lat * 100000),
				(short) (conf.alt), (int) (conf.gain[0] * 100), conf.conn_par[order].mode,
				(short) (conf.conn_par[order].triggerRatio * 100));

		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();

		out.write(rp.toBytes());
		// check register response
		in.readFully(ctlBuf);
		RegRspPacket rr = new RegRspPacket();
		rr.parse(ByteBuffer.wrap(ctlBuf));
		// The reply is accepted only if it has the expected type, echoes the same net.station id
		// and has code 0. Otherwise the socket is closed, but snLatest from the reply is still
		// applied below.
		if (rr.type != RegRspPacket.TYPE || !rr.stationId8.equals(stationId8) || rr.code != 0) {
			socket.close();
		} else {
			logger.info(String.format("Station %s connected to %s:%d.", stationId8,
					conf.conn_par[order].server, conf.conn_par[order].port));
		}
		// 更新发送序列
		if (rr.snLatest != -1)
			rbf.setLatestSentSeq(rr.snLatest);
	}

	// sendMessage to socket
	private boolean out0(byte[] buf, int len) {
		try {
			// Sends only records whose two-byte tag fits the mode: mode 1 sends "WC", mode 2 sends
			// "WT", "TI" and "SI", and mode 3 sends "TI" and "SI". Any other record is skipped and
			// still reported as sent.
			short mode = conf.conn_par[order].mode;

			if (mode == 1 && buf[0] == 'W' && buf[1] == 'C') {
				out.write(buf, 0, len);
			} else if (mode == 2 && buf[0] == 'W' && buf[1] == 'T') {
				out.write(buf, 0, len);
			} else if (mode == 2
					&& ((buf[0] == 'T' && buf[1] == 'I') || (buf[0] == 'S' && buf[1] == 'I'))) {
				out.write(buf, 0, len);
			} else if (mode == 3
					&& ((buf[0] == 'T' && buf[1] == 'I') || (buf[0] == 'S' && buf[1] == 'I'))) {
				out.write(buf, 0, len);
			}
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
			ioEx = ex;
			return false;
		}
		return true;
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ioEx) {
			logger.warn(ioEx.getMessage(), ioEx);
		}
	}

	/**
	 * Returns once connect() finishes without an exception, or when stop() clears running.
	 */
	private void loopConnect() {
		// Retries every minute until connected or stopped.
		while (running) { // one minute
			try {
				logger.info("Try to connect " + conf.conn_par[order].server + ":"
						+ conf.conn_par[order].port);
				connect();
				return;
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The notify wakes run() from its 10 ms wait so that the new data is drained at once.
	 */
	public void add(byte[] buf) {
		synchronized (lock) {
			rbf.add(buf);
			lock.notify();
		}
	}

	public void setCstpEventDetector(CSTPEventDetector cstpEventDetector) {
		this.cstpEventDetector = cstpEventDetector;
	}

	public void run() {
		loopConnect();

		while (running) {
			try {
				// A command is read only when a whole 64-byte packet is already buffered, so this
				// check never blocks.
				if (in.available() >= ctlBuf.length) {
					// 客户端主动命令模式
					in.readFully(ctlBuf);
					CtlCommandPacket ccp = CtlCommandPacket.build(ctlBuf);

					if (ccp instanceof ModeCtlPacket) {
						ModeCtlPacket mc = (ModeCtlPacket) ccp;
						conf.conn_par[order].mode = mc.mode;
						conf.saveConfiguration();

						short code = 0;
						CtlRspPacket cr = new CtlRspPacket(mc.sn, mc.stationId8, mc.subCtlCode,
								code, "OK");
						out.write(cr.toBytes());
						out.flush();
					} else if (ccp instanceof WaveSpanPacket) {
						WaveSpanPacket ws = (WaveSpanPacket) ccp;
						// Only one span transfer runs at a time; a second request is refused with
						// code -1 until timeSpanProcess reports completion.
						if (timeSpanning) {
							short err = -1;
							CtlRspPacket cr = new CtlRspPacket(ws.sn, ws.stationId8, ws.subCtlCode,
									err, "Busy");
							out.write(cr.toBytes());
							out.flush();
						} else {
							// The span fields are in seconds and the file works in milliseconds,
							// so st 1000 with length 60 selects 1000000 to 1060000 ms.
							if (rbf.getInterval(ws.st * 1000L, (ws.st + ws.length) * 1000L)) {
								timeSpanning = true;

								short code = 0;
								CtlRspPacket cr = new CtlRspPacket(ws.sn, ws.stationId8,
										ws.subCtlCode, code, "OK");
								out.write(cr.toBytes());
								out.flush();
							} else {
								short err = -1;
								CtlRspPacket cr = new CtlRspPacket(ws.sn, ws.stationId8,
										ws.subCtlCode, err, "No Data.");
								out.write(cr.toBytes());
								out.flush();
							}
						}
					} else if (ccp instanceof TriggerTimeCtlPacket) {
						TriggerTimeCtlPacket ttc = (TriggerTimeCtlPacket) ccp;
						if (timeSpanning) {
							short err = -1;
							CtlRspPacket cr = new CtlRspPacket(ttc.sn, ttc.stationId8,
									ttc.subCtlCode, err, "Busy");
							out.write(cr.toBytes());
							out.flush();
						} else {
							if (rbf.getInterval(ttc.st * 1000L, ttc.et * 1000L)) {
								timeSpanning = true;

								short code = 0;
								CtlRspPacket cr = new CtlRspPacket(ttc.sn, ttc.stationId8,
										ttc.subCtlCode, code, "OK");
								out.write(cr.toBytes());
								out.flush();
							} else {
								short err = -1;
								CtlRspPacket cr = new CtlRspPacket(ttc.sn, ttc.stationId8,
										ttc.subCtlCode, err, "No Data.");
								out.write(cr.toBytes());
								out.flush();
							}
						}
					} else if (ccp instanceof TriggerCtlPacket) {
						TriggerCtlPacket tc = (TriggerCtlPacket) ccp;
						// The ratio arrives scaled by 100, so 250 becomes 2.5, which matches the
						// ×100 scaling sent in RegPacket.
						conf.conn_par[order].triggerRatio = tc.triggerRatio / 100.0f;
						cstpEventDetector.setTriggerRatio(conf.conn_par[order].triggerRatio);
						conf.saveConfiguration();

						short code = 0;
						CtlRspPacket cr = new CtlRspPacket(tc.sn, tc.stationId8, tc.subCtlCode,
								code, "OK");
						out.write(cr.toBytes());
						out.flush();
					}
					// Loops straight back to check for further commands before draining data.
					continue;
				}

				// flush all RBF
				while (rbf.process())
					;

				// Rethrows the write error from out0() so that the catch below reconnects.
				if (ioEx != null)
					throw ioEx;
				if (timeSpanning) {
					// Streams the selected interval; a true result means the span is finished and
					// new span requests are accepted again.
					if (rbf.timeSpanProcess(out)) {
						timeSpanning = false;
						continue;
					}
				}
				synchronized (lock) {
					try {
						lock.wait(10);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			} catch (Exception ex) {
				// Any failure clears the stored error, drops the socket and waits 10 s before
				// reconnecting. The ring file keeps the data that was not yet sent.
				logger.warn(ex.getMessage(), ex);
				ioEx = null;
				close();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				// 重新连接
				loopConnect();
			}
		}

		close();
		try {
			rbf.close();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Stops the loop and closes the socket, which also unblocks a read in progress. run() closes
	 * the ring file again on exit.
	 */
	public void stop() {
		running = false;

		close();
		try {
			rbf.close();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}
}
