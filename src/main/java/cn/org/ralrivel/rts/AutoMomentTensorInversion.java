/*
 * Listens for serialized earthquake origins on a message queue and runs an automatic moment tensor
 * inversion for those that pass region, magnitude, residual and station-count checks. Each
 * accepted origin is stored in origins and gets one delayed waveform fetch in waveformEvtFutures,
 * both keyed by event id. A 30-second timer collects finished fetches, drops stations with missing
 * samples, inverts at every configured depth and logs, stores, draws and queues the best result
 * for sending. A second mode processes a directory of SEED files with companion .pha files
 * instead. The setters must be called and init run before messages arrive, because every step
 * indexes the PARA arrays by magnitude band.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.Phase;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.eqim.NetworkInfo;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.TimeSeries;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.seis.location.StnLocation;
import cn.org.ralrivel.seis.tdmt_inv.InversionGraphicResult;
import cn.org.ralrivel.seis.tdmt_inv.PARA;
import cn.org.ralrivel.seis.tdmt_inv.PreproccessEvtData;
import cn.org.ralrivel.seis.tdmt_inv.tdmt_inv;
import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import ucar.ma2.InvalidRangeException;

/**
 * Configured through its setters and run either as a JMS listener or as a one-shot directory
 * processor.
 */
public class AutoMomentTensorInversion implements MessageListener {
	static Logger logger = Logger.getLogger(AutoMomentTensorInversion.class);
	/**
	 * Receives the per-event summary of the inversion (origin time, magnitude, location, chosen
	 * depth), separate from the general log.
	 */
	static Logger resLog = Logger.getLogger("inversionResult");
	static ApplicationContext ctx;
	/**
	 * A single thread, so scheduled waveform fetches run one at a time and never use the shared
	 * plugin of awsSeedVolume concurrently.
	 */
	private final ScheduledExecutorService waveformScheduler = Executors
			.newScheduledThreadPool(1);
	/**
	 * One pending fetch per event id; its presence stops later updates of the same event from
	 * scheduling a second fetch, and Ticking removes it once the event is handled.
	 */
	private ConcurrentMap<String, ScheduledFuture<EvtData>> waveformEvtFutures = new ConcurrentHashMap<String, ScheduledFuture<EvtData>>(
			32);
	/**
	 * Latest origin per event id, overwritten on every accepted update, so the fetch and the
	 * inversion use the newest solution rather than the first.
	 */
	private ConcurrentMap<String, RtsOrigin> origins = new ConcurrentHashMap<String, RtsOrigin>(
			32);
	/**
	 * The region bounds default to the whole globe and are inclusive at both ends.
	 */
	private double lat_min = -90;
	private double lat_max = 90;
	private double lon_min = -180;
	private double lon_max = 180;
	/**
	 * Compared with the number of arrivals in the origin, while min_mBnst is compared with its
	 * mB_nst count.
	 */
	private int min_LocPha;
	private int min_mBnst;
	private double mag_min = 0;
	private int resample;
	private int degree;
	private PARA parameters;
	private SeedVolume awsSeedVolume;
	private boolean saveSAC = false;
	private String gfFile;
	/**
	 * When true, init starts the 30-second timer and the MQSender thread; otherwise mqSender stays
	 * null and results are not queued.
	 */
	private boolean auto = false;
	private JmsTemplate jmsTemplate;
	private static final String LocationDestination = "topic/rts/location";
	private MQSender mqSender;
	private NetworkInfo networkInfo;
	private SeedVolumeService seedVolumeService;

	public AutoMomentTensorInversion(boolean auto) {
		this.auto = auto;
	}

	/**
	 * Must run after setParameters. If gfdata is not an existing file, nothing is started and
	 * gfFile stays null, so no inversion can use it. The timer fires first after 1 s and then
	 * every 30 s.
	 */
	public void init() {
		File gfdata = new File(parameters.gfdata);
		if (gfdata.isFile()) {
			gfFile = parameters.gfdata;

			if (auto) {
				Timer timer = new Timer();
				timer.scheduleAtFixedRate(new Ticking(), 1000, 30 * 1000);
				mqSender = new MQSender();
				Thread thrMQSender = new Thread(mqSender);
				thrMQSender.setName("MQSender");
				thrMQSender.start();
				logger.info("start MQSender thread.");
			}

			// This is a static field, so the setting applies to all preprocessing in the process,
			// not only to this instance.
			PreproccessEvtData.saveSAC = saveSAC;
		} else {
			logger.warn(String
					.format("%s is not a gfdata file.", parameters.gfdata));
		}
	}

	@Override
	public void onMessage(Message message) {
		if (message instanceof BytesMessage) {
			BytesMessage tm = (BytesMessage) message;
			try {
				// The body length is a long and is cast to int to size the buffer for the whole
				// body.
				byte[] buf = new byte[(int) tm.getBodyLength()];
				tm.readBytes(buf);
				ByteArrayInputStream bai = new ByteArrayInputStream(buf);
				ObjectInputStream ois = new ObjectInputStream(bai);
				// The filter accepts classes under cn.org.ralrivel and its subpackages, plus
				// classes directly in java.lang, java.util and java.math, and rejects everything
				// else before the objects are built.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("cn.org.ralrivel.**;java.lang.*;java.util.*;java.math.*;!*"));
				Object o = ois.readObject();
				ois.close();

				// Serialized tdmt_inv results, possibly this program's own output read back from
				// the topic, are only logged; any other type is dropped silently.
				if (!(o instanceof RtsOrigin)) {
					if (o instanceof tdmt_inv) {
						tdmt_inv inv = (tdmt_inv) o;
						logger.info(String.format("received tdmt_inv of %s:\n%s", inv.eventId,
								inv.toLogFullString()));
					}
					return;
				}
				RtsOrigin rtsOrigin = (RtsOrigin) o;
				logger.info(String.format(
						"Received RtsOrigin: event_id=%s, m_med=%.2f, mB_nst=%d, %s",
						rtsOrigin.eventId, rtsOrigin.m_med, rtsOrigin.mB_nst,
						rtsOrigin.toString()));
				// 检测地震震级是否满足震级范围，台站数、震中地址是否满足要求
				if (feed(rtsOrigin)) {
					processRtsOrigin(rtsOrigin);
				} else {
					logger.info("feed(RtsOrigin) = false, ignore this RtsOrigin:" + rtsOrigin.eventId);
				}

			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Returns true only when every check passes. Example: with lat_max 90 an origin at latitude 91
	 * is rejected; with mag_min 3 an origin of 2.9 is rejected.
	 */
	private boolean feed(RtsOrigin rtsOrigin) {
		if (rtsOrigin == null) {
			return false;
		}
		// Only ids ending in ".0000" continue.
		if (!rtsOrigin.getId().endsWith(".0000")) {
			logger.info("not EEWMsg, ignore.");
			return false;
		}

		double rms = rtsOrigin.rms_res;
		// Residuals outside 0 to 3.5, both ends included, reject the origin without logging.
		if (rms < 0. || rms > 3.5)
			return false;

		double mag = rtsOrigin.m_med;
		if (mag < mag_min || mag > Double.MAX_VALUE) {
			logger.info("Invalid magnitude.");
			return false;
		}

		double lat = rtsOrigin.lat;
		if (lat < lat_min || lat > lat_max) {
			logger.info("Latitude out of range.");
			return false;
		}

		double lon = rtsOrigin.lon;
		if (lon < lon_min || lon > lon_max) {
			logger.info("Longitude out of range.");
			return false;
		}

		int nst = rtsOrigin.mB_nst;
		if (rtsOrigin.arr.size() < min_LocPha || nst < min_mBnst) {
			logger.info("Not enough station.");
			return false;
		}
		return true;
	}

	/**
	 * The delay is the data window of the magnitude band plus 10 s, counted from when this message
	 * is handled. Example: np[index] = 120 schedules the fetch 130 s later. Later updates replace
	 * the stored origin but do not move the delay.
	 */
	private void processRtsOrigin(RtsOrigin org) {
		origins.put(org.eventId, org);
		ScheduledFuture<EvtData> future = waveformEvtFutures.get(org.eventId);
		if (future == null) {
			int index = getParameterIndex(org.m_med);
			long delay = parameters.np[index] + 10;
			future = waveformScheduler.schedule(new WaveformEVTFetcher(org.eventId), delay, TimeUnit.SECONDS);
			waveformEvtFutures.put(org.eventId, future);
		}
	}

	/**
	 * Returns the first band i whose upper limit m[i] is above mag. Example: m = {4.0, 5.5, 7.0}:
	 * mag 5.0 gives 1 and mag 3.2 gives 0. A magnitude at or above every limit, or an empty m,
	 * also gives 0.
	 */
	private int getParameterIndex(double mag) {
		// select parameter
		int selectIndex = 0;
		for (int i = 0; i < parameters.m.length; i++) {
			if (mag < parameters.m[i]) {
				selectIndex = i;
				break;
			}
		}
		return selectIndex;
	}

	/**
	 * Seed mode: each SEED file is read with its phases and source from the same-named .pha file,
	 * then its SNRs are filled, its stations filtered and the inversion run. If dir cannot be
	 * listed, list returns null and the loop throws.
	 */
	public void autoCalulateSeedFile(String dir) {
		logger.info("list " + dir);
		File seedDir = new File(dir);
		String[] fileList = seedDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (!name.endsWith(".seed") && !name.endsWith(".SEED"))
					return false;
				return true;
			}

		});
		logger.info("get " + Arrays.toString(fileList));
		for (String f : fileList) {
			String filename = String.format("%s/%s", dir, f);
			logger.info("Processing " + filename);

			EvtData staEvt = EvtData.readEvtData(filename);

			int index = filename.lastIndexOf('.');
			// Swaps the extension, so "dir/ev1.seed" pairs with "dir/ev1.pha".
			String phaFile = String.format("%s.pha", filename.substring(0,
					index));
			SourceParam source = new SourceParam();
			source.setNetCode(networkInfo.getCode());
			// The event id is the file name with its extension, and it names the result log and
			// PNG.
			source.setEventId(f);

			loadPhaFromFile(staEvt, source, phaFile);

			// A negative magnitude means no usable source, so the file is skipped.
			if (source.getM() < 0) {
				logger.warn("SourceParam.getM() < 0, ignore " + filename);
				continue;
			}

			// Must run before filterStation, which rejects on the SNR set here; it in turn needs
			// the offsets that loadPhaFromFile filled.
			fillPhaseSNR(staEvt);
			filterStation(staEvt, source);
			logger.info(String.format("There are %d stations to be processed.",
					staEvt.getTSN()));

			// select parameter
			int paraIndex = getParameterIndex(source.getM());

			try {
				calulateInversion(staEvt, source, paraIndex);
			} catch (InvalidRangeException e) {
				logger.warn(e.getMessage(), e);
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Station data is preprocessed once with the band's filter corners. Then for each configured
	 * depth, data from gfFile is prepared and inverted, and each non-null result keeps its depth.
	 * Results using more than one station are preferred and ranked by VR[0]; single-station
	 * results count only when none use more. Example: (depth 5, 3 stations, VR 60), (10, 1, 80),
	 * (15, 2, 55) selects depth 5.
	 */
	private void calulateInversion(EvtData staEvt, SourceParam source, int index)
			throws InvalidRangeException, IOException {
		PreproccessEvtData.preproccessStaData(staEvt, source, degree,
				parameters.freqLow[index], parameters.freqHigh[index],
				resample, -1, true, parameters.rmRespFlag, parameters.idv);
		logger.info("PreproccessEvtData.preproccessStaData, processed StaData.....");
		resLog.info(String.format("=============%s=======================",
				source.getEventId()));
		resLog.info(String
				.format("=============OTime=%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL=============",
						source.originTime));
		resLog.info(String.format("=============%s=%.1f, Lat=%.2f, Lon=%.2f=============",
				"M", source.getM(), source.getLat(), source.getLon()));
		// inversion different depth
		List<tdmt_inv> tdmtList = new ArrayList<tdmt_inv>(parameters.depth.length);
		
		for (double d : parameters.depth) {
			if (resLog.isDebugEnabled())
				resLog.info(String.format("=============Depth=%.2f=============", source.getDepth()));
			// The loop changes the shared source's depth; after selection it is set again to the
			// chosen depth.
			source.setDepth(d);

			EvtData gfEvt = PreproccessEvtData.preproccessGFData(staEvt, source, degree,
					parameters.freqLow[index], parameters.freqHigh[index],
					resample, parameters.np[index], false, gfFile, parameters.idv);
			logger.info("PreproccessEvtData.preproccessGFData, got GFData.....");
			tdmt_inv inversionResult = tdmt_inv.autocalTdmtInv(staEvt, gfEvt,
					source, parameters);
			// Depths where the inversion returns null are left out, so tdmtList may be shorter
			// than the depth list or empty.
			if (inversionResult != null) {
				inversionResult.setDepth(d);
				tdmtList.add(inversionResult);
			}
		}

		// seclect a best one as result
		int size = tdmtList.size();
		List<tdmt_inv> sgltdmtList = new ArrayList<tdmt_inv>(size);
		List<tdmt_inv> multdmtList = new ArrayList<tdmt_inv>(size);
		if (size > 0) {
			int maxVRIndex = -1;
			// Starting from negative infinity means the first candidate sets the maximum, so
			// maxVRIndex is a valid index whenever its list is non-empty.
			double maxVR = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < size; i++) {
				tdmt_inv td = tdmtList.get(i);
				if (td.nsta > 1)
					multdmtList.add(td);
				else
					sgltdmtList.add(td);
			}
			int mulsize = multdmtList.size();
			int sglsize = sgltdmtList.size();
			tdmt_inv bestTDMT = null;
			if (mulsize > 0) {
				for (int i = 0; i < mulsize; i++) {
					tdmt_inv multd = multdmtList.get(i);
					if (multd.VR[0] > maxVR) {
						maxVRIndex = i;
						maxVR = multd.VR[0];
					}
				}
				bestTDMT = multdmtList.get(maxVRIndex);
			} else {
				for (int i = 0; i < sglsize; i++) {
					tdmt_inv sgltd = sgltdmtList.get(i);
					if (sgltd.VR[0] > maxVR) {
						maxVRIndex = i;
						maxVR = sgltd.VR[0];
					}
				}
				bestTDMT = sgltdmtList.get(maxVRIndex);
			}
			resLog.info(String.format("=============Used Depth=%.2f=============",bestTDMT.getDepth()));
			// The chosen depth goes back into source because the image takes its depth from there.
			source.setDepth(bestTDMT.getDepth()); // 图像显示深度用的 source 深度
			bestTDMT.eventId = source.getEventId();
			bestTDMT.src = (SourceParam) source.clone();
			// The first magnitude slot of the result is overwritten with the input magnitude.
			bestTDMT.M[0] = source.getM();
			bestTDMT.para1 = parameters;
			PreproccessEvtData.write2LogFile(bestTDMT.eventId, bestTDMT);
			PreproccessEvtData.write2DB(null, bestTDMT, seedVolumeService);
			// mqSender exists only in auto mode, so seed mode writes the log, the database and the
			// image but sends nothing.
			if (mqSender != null)
				mqSender.add(bestTDMT);
			try {
				// A failure drawing the image is only logged; the log file and database entry are
				// already written by then.
				String filename = String.format("log/%s.png",
						source.getEventId());
				InversionGraphicResult.generateGraphicResult(filename,
						bestTDMT, true);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		} else {
			logger.warn("No Inversion Result for " + source.getEventId());
			resLog.info("No Inversion Result for " + source.getEventId());
		}
	}

	/**
	 * Replaces the event's time series with all channels of stations that have a P-type phase
	 * inside the band's distance range, are listed in staList and reach the SNR threshold.
	 * Stations with no phases are dropped.
	 */
	private void filterStation(EvtData evt, SourceParam source) {
		int parameterIndex = getParameterIndex(source.getM());

		// 取出此震级分区的限制: 距离, SNR, 台站
		double dist_min = parameters.minDist[parameterIndex];
		double dist_max = parameters.maxDist[parameterIndex];
		List<String> staList = parameters.staList;
		logger.info(String
				.format("parameter limit, distance=[%.0f, %.0f], snr=%.2f, stations=%s",
						dist_min, dist_max, parameters.snratio,
						Arrays.toString(staList.toArray(new String[0]))));

		// 选取符合限制条件的波形
		int tcn = evt.getTCN();
		List<TimeSeries> tsList = new ArrayList<TimeSeries>(tcn);
		String[] allSta = evt.getAllNetStation();
		for (String netsta : allSta) {
			// Entries have the form "NET/STA": ns[0] is the network and ns[1] the station.
			String[] ns = netsta.split("/");
			if (evt.hasPhase(ns[0], ns[1])) {
				// The first phase found in the order P, Pn, Pg, Pm decides the distance and SNR; a
				// station with none of them is dropped.
				Phase p = evt.getPhase(ns[0], ns[1], "P");
				if (p == null)
					p = evt.getPhase(ns[0], ns[1], "Pn");
				if (p == null)
					p = evt.getPhase(ns[0], ns[1], "Pg");
				if (p == null)
					p = evt.getPhase(ns[0], ns[1], "Pm");
				if (p == null)
					continue;
				logger.info(String.format("%s distance=%.0f, snr=%.1f", netsta,
						p.getDistance(), p.getSnr()));
				if (p.getDistance() < dist_min || p.getDistance() > dist_max)
					continue;
				if (!staList.contains(netsta))
					continue;
				if (p.getSnr() < parameters.snratio)
					continue;
				int[] chns = evt.getChanOrder(ns[0], ns[1]);
				for (int c : chns)
					tsList.add(evt.getTimeSeries(c));
				logger.info(netsta + " Used");
			}
		}
		evt.setTimeSeries(tsList);
	}

	/**
	 * Reads serialized objects until end of file. A SourceParam replaces the origin fields of
	 * source, a StnLocation array is skipped, and any other object is taken as a phase Vector.
	 * Such a Vector is attached to the first channel matching its first phase. A missing file
	 * leaves source unchanged; any other error is logged and stops the reading.
	 */
	private void loadPhaFromFile(EvtData evt, SourceParam source,
			String phaseFileName) {
		boolean cutInvisual = true;
		Vector<Phase> stnPhase;
		File aFile = new File(phaseFileName);
		if (aFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(aFile));
				// reads until EOFException ends the loop
				boolean notReachEOF = true;
				while (notReachEOF) {
					Object obj = ois.readObject();
					if (obj instanceof SourceParam) {
						// overwrite the default properties of SourceParam with
						// what in the phase file
						SourceParam savedSource = (SourceParam) obj;
						source.setOriginTime(savedSource.getOriginTime());
						source.setMSource(savedSource.getMSource());
						source.setM(savedSource.getM());
						source.setLat(savedSource.getLat());
						source.setLon(savedSource.getLon());
						source.setDepth(savedSource.getDepth());
					} else if (obj instanceof StnLocation[]) {
						// nothing
					} else {
						stnPhase = (Vector<Phase>) obj;
						if (stnPhase.size() > 0) {
							// Try to find what center section contains the
							// phases in the phase file
							Phase phs = stnPhase.firstElement();
							for (int chn = 0; chn < evt.getTCN(); chn++) {
								// A channel matches on station and channel code, and on network
								// code unless the channel's network is "XX".
								if ((evt.getNetworkCode(chn).equals(phs
										.getNetCode()) || evt.getNetworkCode(
										chn).equals("XX"))
										&& evt.getStationCode(chn).equals(
												phs.getStationCode())
										&& evt.getChannelCode(chn).equals(
												phs.getChanCode())) {

									// Renaming the phases to "XX" lets the lookup in
									// fillPhaseOffset, which uses the phase's network code, find
									// this channel.
									if (evt.getNetworkCode(chn).equals("XX")
											&& !phs.getNetCode().equals("XX")) {
										for (int i = 0; i < stnPhase.size(); i++) {
											Phase tmpPha = stnPhase.get(i);
											tmpPha.setNetCode("XX");
										}
									}
									// Fill up the phase offset
									AutoMomentTensorInversion.fillPhaseOffset(
											evt, stnPhase);

									if (cutInvisual) {
										Iterator<Phase> it = stnPhase
												.iterator();
										while (it.hasNext()) {
											Phase p = it.next();
											// Phases outside the record are removed: before the
											// channel's start, or later than start plus
											// getTRL(chn) times 1000 in milliseconds.
											if (p.getPhaseTime().getTime() < evt
													.getArrivalTime(chn)
													.getTime()
													|| p.getPhaseTime()
															.getTime() > evt
															.getArrivalTime(chn)
															.getTime()
															+ evt.getTRL(chn)
																	* 1000.) {
												it.remove();
											}
										}
									}
									// Only the first matching channel receives the phases, because
									// of the break.
									evt.setPhases(chn, stnPhase);
									break;
								}
							}
						}
					}
				}
			} catch (ClassNotFoundException ex) {
				logger.warn(ex.getMessage(), ex);
				logger.warn("In SeisFrame.loadPhase(): Trouble reading " + aFile.getAbsolutePath());
			} catch (EOFException eofEx) {
				try {
					if (ois != null)
						ois.close();
				} catch (IOException e) {
				}
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
				logger.warn("In SeisFrame.loadPhase(): Trouble reading " + aFile.getAbsolutePath());
			}
		}
	}

	/**
	 * The offset is the sample index of the phase from the channel start. Example: a phase 2.5 s
	 * after the start at 100 samples per second gives 250. A period of 0.8 s gives iPeriod 80. At
	 * the first phase with no matching channel the method returns, leaving the remaining phases
	 * untouched.
	 */
	private static void fillPhaseOffset(EvtData evt, Vector<Phase> stnPhase) {
		Enumeration<Phase> phaseEnum = stnPhase.elements();
		while (phaseEnum.hasMoreElements()) {
			Phase phase = phaseEnum.nextElement();
			int chanOrder = evt.getChanOrder(phase.getNetCode(),
					phase.getStationCode(), phase.getLocId(),
					phase.getChanCode());
			if (chanOrder == -1)
				return;
			phase.offset = (int) ((phase.getPhaseTime().getTime() - evt
					.getArrivalTime(chanOrder).getTime())
					* evt.getSampleRate(chanOrder) / 1000.);
			if (phase.getPeriod() > 0.0) {
				phase.iPeriod = (int) (phase.getPeriod() * evt
						.getSampleRate(chanOrder));
			}
		}
	}
	/**
	 * Sets each phase's SNR from that channel's samples at the phase offset, using a window of
	 * five seconds of samples. Example: 100 samples per second gives len 500.
	 */
	private static void fillPhaseSNR(EvtData evt) {
		int tcn = evt.getTCN();
		for (int c = 0; c < tcn; c++) {
			Vector<Phase> vecPha = evt.getPhases(c);
			if (vecPha != null) {
				for (Phase p : vecPha) {
					double[] dz = evt.getSampData(c);
					int len = (int) (5 * evt.getSampleRate(c));
					double sn = EvtData.signal_noise_ratio(dz, p.offset, len);
					p.setSnr(sn);
				}
			}
		}
	}

	public double getLat_min() {
		return lat_min;
	}

	public void setLat_min(double lat_min) {
		this.lat_min = lat_min;
	}

	public double getLat_max() {
		return lat_max;
	}

	public void setLat_max(double lat_max) {
		this.lat_max = lat_max;
	}

	public double getLon_min() {
		return lon_min;
	}

	public void setLon_min(double lon_min) {
		this.lon_min = lon_min;
	}

	public double getLon_max() {
		return lon_max;
	}

	public void setLon_max(double lon_max) {
		this.lon_max = lon_max;
	}

	public int getMin_LocPha() {
		return min_LocPha;
	}

	public void setMin_LocPha(int min_LocPha) {
		this.min_LocPha = min_LocPha;
	}

	public int getMin_mBnst() {
		return min_mBnst;
	}

	public void setMin_mBnst(int min_mBnst) {
		this.min_mBnst = min_mBnst;
	}

	public double getMag_min() {
		return mag_min;
	}

	public void setMag_min(double mag_min) {
		this.mag_min = mag_min;
	}

	public int getResample() {
		return resample;
	}

	public void setResample(int resample) {
		this.resample = resample;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public PARA getParameters() {
		return parameters;
	}

	public void setParameters(PARA parameters) {
		this.parameters = parameters;
	}

	public SeedVolume getAwsSeedVolume() {
		return awsSeedVolume;
	}

	public void setAwsSeedVolume(SeedVolume awsSeedVolume) {
		this.awsSeedVolume = awsSeedVolume;
	}

	public boolean isSaveSAC() {
		return saveSAC;
	}

	public void setSaveSAC(boolean saveSAC) {
		this.saveSAC = saveSAC;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	public void setNetworkInfo(NetworkInfo networkInfo) {
		this.networkInfo = networkInfo;
	}

	public SeedVolumeService getSeedVolumeService() {
		return seedVolumeService;
	}

	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
	}

	/**
	 * Runs on waveformScheduler and looks up the origin only when it runs, so it uses the latest
	 * update. Exceptions it throws reach calMTI as an ExecutionException from future.get.
	 */
	private class WaveformEVTFetcher implements Callable<EvtData> {
		private String eventId;

		public WaveformEVTFetcher(String eventId) {
			this.eventId = eventId;
		}

		@Override
		public EvtData call() throws Exception {
			logger.info("-----------test.time.2=" + (System.currentTimeMillis() / 1000));
			return fetchTimeSpanWaveform();
		}

		/**
		 * Returns null when the read fails, which calMTI treats as no data for the event.
		 */
		private EvtData fetchTimeSpanWaveform() {
			logger.info("-----test.fetchTimeSpanWaveform");
			RtsOrigin ro = origins.get(eventId);
			int parameterIndex = getParameterIndex(ro.m_med);
			String[] staRegex = getStationRegex(parameterIndex);
			int dataLen = parameters.np[parameterIndex];
			logger.info(String.format(
					"Getting waveform of %s from AWS,len=%d sec, station list=%s......",
					ro.eventId, dataLen, staRegex));

			// A new SeedVolume is built for each fetch, but it shares the plugin of awsSeedVolume,
			// so the plugin's source is cleaned before the new time window is set.
			SeedVolume seedVolume = new SeedVolume();
			seedVolume.setSeedVolumePlugin(awsSeedVolume.getSeedVolumePlugin());
			seedVolume.getSeedVolumePlugin().cleanUpSource();
			seedVolume.setCleanNodataChannel(true);
			seedVolume.cleanTimeSpan();
			seedVolume.setChannelFilter(new String[] { ".*" }, staRegex,
					new String[] { ".*" }, new String[] { ".*" }, null, null);
			seedVolume.getSeedVolumePlugin().setPreFetchSize(0);
			Date startTime = new Date(ro.originTime.getTime());
			// The window runs from the origin time for np seconds of the band; the long literal
			// keeps the millisecond product from overflowing int. Example: np 120 gives 120000 ms.
			Date endTime = new Date(ro.originTime.getTime() + dataLen * 1000L);
			seedVolume.getSeedVolumePlugin().setSource(startTime, endTime);
			seedVolume.setTimeSpan(startTime, endTime);
			seedVolume.setUniTime(true);
			boolean succeed = seedVolume.readEvtFile("");
			if (succeed) {
				return seedVolume;
			}
			return null;
		}

		/**
		 * Builds anchored patterns that match only the exact station code, for stations in the
		 * band's distance range and in staList; the network code is not part of the pattern.
		 * Returns null when no arrival qualifies.
		 */
		private String[] getStationRegex(int parameterIndex) {
			RtsOrigin ro = origins.get(eventId);
			// 取出此震级分区的限制: 距离, 台站
			double dist_min = parameters.minDist[parameterIndex];
			double dist_max = parameters.maxDist[parameterIndex];
			List<String> staList = parameters.staList;

			// 选取符合限制条件的波形
			List<String> staRegex = new ArrayList<String>(16);
			for (RtsPhase p : ro.arr) {
				String netsta = String.format("%s/%s", p.getNetCode(),
						p.getStationCode());
				if (p.getDistance() < dist_min || p.getDistance() > dist_max)
					continue;
				if (!staList.contains(netsta))
					continue;
				staRegex.add("^" + p.getStationCode() + "$");
				logger.info(netsta + " Used");
			}
			if (staRegex.isEmpty())
				return null;
			return staRegex.toArray(new String[0]);
		}
	}

	/**
	 * A queue guarded by its own monitor. run waits up to 2 s when empty and is woken by add.
	 * Sending happens while the monitor is held, so add blocks until a send finishes. An interrupt
	 * is printed and the loop goes on.
	 */
	private class MQSender implements Runnable {
		private LinkedList<tdmt_inv> tdmtQueue = new LinkedList<tdmt_inv>();

		public void run() {
			while (true) {
				tdmt_inv inv = null;
				synchronized (this) {
					if (!tdmtQueue.isEmpty())
						inv = tdmtQueue.pop();
					if (inv == null) {
						try {
							this.wait(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// send tdmt_inv to MQ
						if (inv != null) {
							try {
								send(inv);
								logger.info(String
										.format("Sent tdmt_inv of %s to MQ: ",
												inv.eventId));
							} catch (Exception ex) {
								logger.warn(ex.getMessage(), ex);
							}
						}
					}
				}
			}
		}

		/**
		 * notify wakes the waiting run loop at once instead of letting it sleep out its 2-second
		 * wait.
		 */
		public void add(tdmt_inv inv) {
			synchronized (this) {
				tdmtQueue.add(inv);
				this.notify();
			}
		}
	}

	/**
	 * Every exception is caught so the task never throws; an exception escaping a TimerTask would
	 * cancel the Timer and stop all later ticks.
	 */
	private class Ticking extends TimerTask {
		@Override
		public void run() {
			try {
				logger.info("Ticking......");
				calMTI();
			} catch (InterruptedException e) {
				logger.warn(e.getMessage(), e);
			} catch (ExecutionException e) {
				logger.warn(e.getMessage(), e);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}

		/**
		 * Handles only fetches that are done and leaves the rest for later ticks. Iterating the
		 * ConcurrentHashMap key set allows removals during the loop. When a fetch yields no data,
		 * both entries are removed and the method returns, so events later in this pass wait for
		 * the next tick.
		 */
		private void calMTI() throws InterruptedException, ExecutionException,
				InvalidRangeException {
			for (Iterator<String> keys = waveformEvtFutures.keySet().iterator(); keys
					.hasNext();) {
				String eventId = keys.next();
				Future<EvtData> future = waveformEvtFutures.get(eventId);
				logger.info(eventId + " in waiting list.");
				if (future.isDone()) {
					EvtData staEvt = null;
					try {
						staEvt = future.get();
					} catch (ExecutionException e) {
						logger.warn(eventId + ": waveforms not fetched", e);
					}
					if (staEvt == null) {
						logger.info("---------test.staEvt=null");
						origins.remove(eventId);
						waveformEvtFutures.remove(eventId);
						return;
					}

					// 去掉没有值的波形
					String[] allSta = staEvt.getAllNetStation();
					List<TimeSeries> tsl = new ArrayList<TimeSeries>(128);
					for (String sta : allSta) {
						String[] split = sta.split("/");
						int[] ch = staEvt.getChanOrder(split[0], split[1]);
						boolean useIt = true;
						for (int c : ch) {
							if (staEvt.getSampData(c) == null) {
								useIt = false;
								break;
							}
						}
						if (useIt) {
							for (int c : ch)
								tsl.add(staEvt.getTimeSeries(c));
						}
					}
					staEvt.setTimeSeries(tsl);
					logger.info("------test.sta=" + Arrays.toString(staEvt.getAllNetStation()));
					try {
						logger.info(String
								.format("Calculating Inversion Result of %s......",
										eventId));
						RtsOrigin ro = origins.get(eventId);

						// The arrival count of the origin is passed along with the origin to build
						// the source.
						SourceParam source = DBUtil.toSourceParam(null, ro, ro.arr.size());
						source.setNetCode(networkInfo.getCode());
						// select parameter
						int index = getParameterIndex(source.getM());
						calulateInversion(staEvt, source, index);

						logger.info(String.format(
								"Finish processing %s ......", eventId));
					} catch (IOException e) {
						logger.warn(e.getMessage(), e);
					} finally {
						origins.remove(eventId);
						waveformEvtFutures.remove(eventId);
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a template. Otherwise it serializes the result into a persistent
	 * BytesMessage on the topic named by LocationDestination.
	 */
	public void send(final tdmt_inv inv) {
		if (jmsTemplate == null)
			return;
		jmsTemplate.send(LocationDestination, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oos = new ObjectOutputStream(bai);
					oos.writeObject(inv);
					oos.close();
					bai.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				bmsg.writeBytes(bai.toByteArray());
				bmsg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				return bmsg;
			}
		});
	}

	/**
	 * With no arguments it starts auto mode from two XML files and starts the listener container;
	 * the bean returned for "autoMSI" is not used. One argument is a directory processed in seed
	 * mode. Any other count does nothing.
	 */
	public static void main(String[] args) {
		Log4jConfig.loadForMain("AutoMomentTensorInversion.properties");
		if (args.length == 0) {
			logger.info("Start AutoMomentTensorInversion auto mode...");
			ctx = new FileSystemXmlApplicationContext(new String[]{
							"AutoMomentTensorInversion.xml",
							"AutoMomentTensorInversion-aws.xml"});
			ctx.getBean("autoMSI");
			DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx
					.getBean("rtsOriginContainer");
			container.start();
		} else if (args.length == 1) {
			logger.info("Start AutoMomentTensorInversion seed mode...");
			ctx = new FileSystemXmlApplicationContext(
					new String[] { "AutoMomentTensorInversion-seed.xml" });
			AutoMomentTensorInversion autoMTI = (AutoMomentTensorInversion) ctx
					.getBean("autoMSI");
			autoMTI.autoCalulateSeedFile(args[0]);
		}
	}

}
