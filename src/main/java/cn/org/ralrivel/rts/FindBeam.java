package cn.org.ralrivel.rts;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Ray traverse supported class to find locaiton relative beams.
 * 
 */
public class FindBeam {
	/**
	 * Rounds are processed one after another. Each round submits at most one task per slot and
	 * waits for all of them. This is needed because BeamFeed instances are reused and must not be
	 * reset while a task still runs.
	 */
	static Logger logger = Logger.getLogger(FindBeam.class);

	private ExecutorService pool = null;
	private Future<RtsOrigin>[] futureOrigins = null;

	private BeamFeed[] beamFeed = null;

	private List<LocationBeam> beamList;

	/**
	 * set locaiton beam routine.
	 * 
	 * @param beamList
	 *            the location beams to feed.
	 */
	public void setBeamList(List<LocationBeam> beamList) {
		this.beamList = beamList;
	}

	/**
	 * 
	 * @param nthread
	 *            thread pool number; the wanted processer number.
	 * @param beamPool
	 *            thread pool or null to create it in inline.
	 */
	public FindBeam(int nthread, ExecutorService beamPool) {
		if (beamPool == null) {
			pool = Executors.newFixedThreadPool(nthread);
		} else {
			pool = beamPool;
		}
		// nthread sets the number of slots per round even when a shared pool is passed in.
		futureOrigins = new Future[nthread];

		beamFeed = new BeamFeed[nthread];
		for (int i = 0; i < nthread; i++) {
			beamFeed[i] = new BeamFeed();
		}
	}

	public void feed(RtsPick pck, boolean addOnly, List<RtsOrigin> trial_origins) {
		int size = beamList.size();
		int nseg = futureOrigins.length;

		// Rounds are the ceiling of size / nseg. For 10 beams and 4 slots that is 3 rounds, and
		// the last has 2 tasks. An empty list gives no rounds.
		int n = size / nseg;
		if (size % nseg != 0) {
			n += 1;
		}

		for (int i = 0; i < n; ++i) {
			int ncount = 0;
			for (int k = 0; k < futureOrigins.length; ++k) {
				int idx = i * nseg + k;
				if (idx >= size) {
					break;
				}

				beamFeed[k].setLocationBeam(beamList.get(idx), pck, addOnly);
				futureOrigins[k] = pool.submit(beamFeed[k]);

				ncount++;
			}

			// Every task of the round is awaited before the next round resets its BeamFeed; a task
			// that throws gives no origin.
			for (int j = 0; j < ncount; j++) {
				try {
					RtsOrigin org = futureOrigins[j].get();
					if (org != null) {
						trial_origins.add(org);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}// for i
	}

	public void shutdown() {
		pool.shutdown();
	}

	/**
	 * Feeds one location beam with a pick.
	 * 
	 */
	public static class BeamFeed implements Callable<RtsOrigin> {
		private LocationBeam locationBeam;
		private RtsPick pck;
		private boolean addOnly;

		public void setLocationBeam(LocationBeam locationBeam, RtsPick pck,
				boolean addOnly) {
			this.locationBeam = locationBeam;
			this.pck = pck;
			this.addOnly = addOnly;
		}

		@Override
		public RtsOrigin call() {
			return this.locationBeam.feed(pck, addOnly);
		}
	}
}
