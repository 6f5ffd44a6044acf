/*
 * Groups incoming seismic picks into origins, locates them with LocSAT and reports them after a
 * delay that depends on phase count. loopPick filters each pick and calls feed, which wraps _feed.
 * _feed first tries to attach the pick to a known origin, and otherwise gets trial origins from
 * the beams and locates them, either serially or through pooled TrialLocation tasks. The tables
 * all_picks, associated, origins, origin_ids and origin_hashes link picks to origins, and truncate
 * prunes them. setLocsat, setBeamList and setStnList must run before any pick is fed.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.location.LocsatTable;
import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Implements CurrentTime so that one clock drives pick expiry, the future-pick check and the
 * report timestamps: wall time in real-time mode, or a time taken from the picks in offline mode.
 */
public class AutoLocation implements CurrentTime {

    /**
     * One LocSAT location job for a trial origin, run on the pool. Each instance owns its own
     * LocSATWrapper, built in initTrialLocSAT with separate working file names. Slot i is reused
     * on every round, which works because _feed waits for every future before returning.
     */
    public class TrialLocation implements Callable<RtsOrigin> {

        private LocSATWrapper locsat;
        private RtsOrigin trial_org;
        /**
         * Passed to locate2 as given; the serial path in _feed instead chooses 0 or 1 from the
         * pick count.
         */
        private int nn = 1;
        /**
         * Starting depth passed to locate2, the same value the serial path passes as a literal 10.
         */
        private double depth = 10;
        private double maxRmsRes = 3.5;

        /**
         * Must be called before each submit, because the slot keeps the last trial origin and
         * threshold it was given.
         */
        public void setTrialOrg(RtsOrigin trial_org, double maxRmsRes) {
            this.trial_org = trial_org;
            this.maxRmsRes = maxRmsRes;
        }

        @Override
        public RtsOrigin call() {
            RtsOrigin org = null;
            try {
                trial_org.arr = toRtsPhase(trial_org.pcks);
                org = locsat.locate2(trial_org, nn, null, depth);

                // Sorting keeps arr in phase-time order, which the binary searches on org.arr in
                // _feed rely on.
                Collections.sort(org.arr);
                if (org.getRms_res() > maxRmsRes) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Use Thread, Trial Location Failed RMS=%1$6.2f", org.getRms_res()));
                    }

                    org = null;
                } else {
                    logger.info(String.format("Use Thread, trial origin OT=%s,Lat=%.2f,Lon=%.2f,npck=%d,rms=%.1f", String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", org.originTime), org.lat, org.lon, org.arr.size(), org.rms_res));
                    org = setAttribute(org);
                }
            } catch (LocationFailed ex) {
                org = null;
            } catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);
            }

            return org;
        }

        /**
         * Stamps a fresh origin with the detection time and status "N", the same two steps the
         * serial path in _feed performs inline; a null origin passes through as null.
         */
        public RtsOrigin setAttribute(RtsOrigin org) {
            if (org == null) {
                return null;
            }
            org.setDetectedTime(new Date());
            org.setStatus("N");

            return org;
        }

        public LocSATWrapper getLocsat() {
            return locsat;
        }

        public void setLocsat(LocSATWrapper locsat) {
            this.locsat = locsat;
        }

    }

    static Logger logger = Logger.getLogger(AutoLocation.class);
    /**
     * Limit on an origin's confreg_timerr. It is passed to good_origin, and it decides whether
     * picks that fail to improve an origin are still recorded in its associations.
     */
    private double maxConTimeErr = 1.5;
    private double maxRmsRes = 3.5;
    /**
     * loopPick does not queue origins whose getConfreg_semmaj exceeds this value for reporting.
     */
    private double maxConReg = 300;
    /**
     * Minimum picks a trial origin needs to be located, and minimum arrivals a new origin must
     * keep after merge and overlap removal.
     */
    private int nmin = 8;
    private int picksOfGoodOrigin = 15;
    /**
     * Caps the trial origins located per pick, and sizes the thread pool, the TrialLocation and
     * future arrays, and FindBeam. Set it before setStnList and setBeamList, which size those from
     * it.
     */
    private int maxTrial = 10;
    /**
     * 40 minutes in ms. truncate drops picks and origins older than the current time minus this
     * value.
     */
    private long maxAge = 40 * 60 * 1000;
    /**
     * Expiry cut-off set by truncate. It stays 0 until the first truncate, so until then no pick
     * is rejected as expired.
     */
    private long min_time;
    /**
     * False switches getCurrentTime to pick-derived time and disables the check for picks more
     * than 10 minutes in the future.
     */
    private boolean realTime = true;
    private LocsatTable locsatTbl = new LocsatTable();
    private LocSATWrapper locsat;
    private List<LocationBeam> beamList;
    /**
     * Known stations keyed "net/sta". Pick lookups in the distance helpers assume every pick's
     * station is present.
     */
    private Hashtable<String, AutoLocStation> stnList;

    /**
     * Known origins kept in RtsOrigin.ComparatorBySize order by the binary insert in addRtsOrigin.
     */
    private List<RtsOrigin> origins = new LinkedList<>();
    /**
     * Scratch list of beam trial origins for the current pick; it is cleared by _feed when no
     * known origin was improved.
     */
    private List<RtsOrigin> trial_origins = new LinkedList<>();
    /**
     * Scratch list of located trial origins for the current pick, cleared together with
     * trial_origins.
     */
    private List<RtsOrigin> new_origins = new LinkedList<>();
    /**
     * Every accepted pick keyed by pick id, until truncate removes it; duplicates of an id update
     * the stored object in place.
     */
    private Hashtable<String, RtsPick> all_picks = new Hashtable<>();
    /**
     * Pick id to the origin that owns it as an arrival. feed fills it only for origins that pass
     * good_origin.
     */
    private Hashtable<String, RtsOrigin> associated = new Hashtable<>();
    /**
     * Origin id to origin. Reporting skips queued ids that are no longer here, and getTempOriginId
     * and addRtsOrigin use it to avoid id clashes.
     */
    private Hashtable<String, RtsOrigin> origin_ids = new Hashtable<>();
    /**
     * Origin id to the md5hash last reported. handleDelayOrigin skips an origin whose hash already
     * appears under any id.
     */
    private Hashtable<String, String> origin_hashes = new Hashtable<>();

    /**
     * Counts feed calls between truncates.
     */
    private int pickCount = 0;

    private TrialLocation[] trialLocations = null;
    private ExecutorService pool = null;
    private Future<RtsOrigin>[] futureOrigins = null;
    /**
     * Chooses the TrialLocation thread pool instead of the serial LocSAT loop in _feed.
     */
    private boolean useThreadCallLocSAT = false;
    private FindBeam findBeam = null;
    /**
     * Chooses FindBeam over the serial beam loop with its 10 s budget.
     */
    private boolean useThreadCallBeam = true;
    /**
     * When false, queued origins are released on the next handleDelayOrigin call without waiting
     * for their deadlines.
     */
    private boolean delayResult = true;

    /**
     * A failure to load travel-time tables is only logged, so construction still succeeds.
     */
    public AutoLocation() {
        try {
            initTaupTk();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * Loads travel-time tables for the default phase set from lib/locsat/tables/iasp91 under
     * PropsUtil.JOPENS_HOME.
     */
    private void initTaupTk() throws Exception {
        String prefix = new File(PropsUtil.JOPENS_HOME, "lib/locsat/tables/iasp91").getAbsolutePath();
        locsatTbl.setup_tttables(prefix, LocsatTable.default_phases, LocsatTable.default_phases.length);
    }

    private static class ORG_TIMEOUT {

        // Phase-count thresholds and the matching report delays in ms
        static final int[] nphaList = new int[]{100, 50, 0};
        static final int[] timeoutList = new int[]{10000, 5000, 2000};
        /**
         * Queue time in ms; the origin becomes due once the time passes trg plus timeout.
         */
        public long trg;
        public int timeout;

        /**
         * The npha argument is not stored.
         */
        public ORG_TIMEOUT(int npha, long trg, int timeout) {
            this.trg = trg;
            this.timeout = timeout;
        }
    }

    /**
     * Origin id to its report deadline. loopPick adds an entry once per id, and a successful
     * report removes it.
     */
    private Hashtable<String, ORG_TIMEOUT> id_status = new Hashtable<>(8);

    /**
     * Works in two passes. The first collects the due ids, or every id when force is set or
     * delayResult is false. The second reports them, so id_status is never changed while its keys
     * are being iterated. Each reported origin gets magnitudes and a detail result, is logged, and
     * is appended to r. Ids whose origin has left origin_ids are skipped but stay queued.
     */
    private void handleDelayOrigin(List<RtsOrigin> r, boolean force) {
        List<String> pids = new LinkedList<>();
        long now = System.currentTimeMillis();
        if (force) {
            // With force, every deadline counts as passed, because trg plus timeout is always
            // below Long.MAX_VALUE.
            now = Long.MAX_VALUE;
        }

        for (String id : id_status.keySet()) {
            RtsOrigin org = origin_ids.get(id);

            ORG_TIMEOUT ot = id_status.get(id);
            if ((org == null) || (ot == null)) {
                continue;
            }

            if (!this.delayResult) {
                pids.add(id);
                continue;
            }

            // Example: an origin with 60 arrivals queued at trg with timeout 5000 is released on
            // the first call more than 5 s later.
            if (now > ot.trg + ot.timeout) {
                pids.add(id);
            }
        }

        for (String id : pids) {
            RtsOrigin org = origin_ids.get(id);
            if (org == null) {
                continue;
            }

            org.compute_magnitudes();
            org.detailResult(null);

            String md5 = org.md5hash;
            // The duplicate check compares values across all ids, so an origin whose detailed
            // result hashes the same as one already reported is not emitted again.
            if (origin_hashes.containsValue(md5)) {
                continue;
            }

            origin_hashes.put(org.id, md5);
            logger.info("RESULT delayed: " + org);
            
            RtsOriginLogger.logger.info(org.detailResult(true, new Date(getCurrentTime())));
            r.add(org);
            // Only reported ids are dequeued; a skipped duplicate stays in id_status and is
            // checked again on every later call.
            id_status.remove(id);

            now = System.currentTimeMillis();
            // Every beam drops the phases of the reported origin, using the same good-origin
            // thresholds that feed uses.
            for (LocationBeam beam : beamList) {
                beam.removeAssociatedPhase(org, picksOfGoodOrigin, maxConTimeErr);
            }
            logger.info("Remove associated phase in beams time: " + (System.currentTimeMillis() - now) + " ms");
        }
    }

    /**
     * findBeam exists only after setBeamList. The pool may be the one passed to setStnList, and it
     * is shut down here too.
     */
    public void shutdown() {
        findBeam.shutdown();
        if (pool != null) {
            pool.shutdown();
        }
    }

    /**
     * Entry point for each pick. It returns null when setup is incomplete, the station is unknown,
     * the pick is an online/offline notice, or mb period, mb amplitude or amp_max is missing.
     * Otherwise it feeds the pick, queues the reportable origins with a delay based on phase
     * count, and returns the delayed origins that are now due, possibly as an empty list.
     */
    public List<RtsOrigin> loopPick(RtsPick pck, int nleft) {
        if (locsat == null) {
            return null;
        }
        if (beamList == null) {
            return null;
        }
        if (stnList == null) {
            return null;
        }

        ChannelLocator cl = pck.getChannelLocator();
        String net_sta = cl.getNetCode() + "/" + cl.getStationCode();
        if (!stnList.containsKey(net_sta)) {
            return null;
        }

        // A nonzero online flag is a station status change rather than a pick: positive means
        // online, negative offline, and every beam recomputes its distance limit for that station.
        if (pck.online != 0) {
            String status = pck.online > 0 ? "online" : "offline";
            logger.info(String.format("%s is %s now.", pck.id, status));

            long now = System.currentTimeMillis();
            AutoLocStation sta = stnList.get(net_sta);
            sta.online = pck.online > 0;
            for (LocationBeam beam : beamList) {
                beam.configMaxDist(net_sta);
            }
            logger.info("ReConfig MaxDist time: " + (System.currentTimeMillis() - now) + " ms");

            return null;
        }

        Double peri_mb = pck.peri_mb;
        Double ampl_mb = pck.amp_mb;
        if (ampl_mb == null) {
            return null;
        }

        if (peri_mb == null) {
            return null;
        }

        if (pck.amp_max == null) {
            return null;
        }

        LocStatus ls = this.feed(pck, nleft);
        // Status 1 (an updated pick that an origin already owns) is also above 0, so its origin is
        // queued like the new or improved ones of status 2.
        if (ls.status > 0) {
            for (RtsOrigin org2 : ls.origins) {
                // Example: with maxConReg 300, an origin whose semi-major axis is 400 is not
                // queued.
                if (org2.getConfreg_semmaj() > maxConReg) {
                    continue;
                }

                if (org2.bad) {
                    logger.info("LocStatus.status=" + ls.status + ", Remove : " + org2);
                    continue;
                }

                int phSize = org2.arr.size();
                int n = 0;
                // Takes the first threshold the phase count exceeds: 120 arrivals give index 0
                // (10000 ms), 60 give index 1 (5000 ms), and 20 end the loop at the last index, 2
                // (2000 ms), which is never tested. Exactly 100 arrivals give index 1.
                for (n = 0; n < ORG_TIMEOUT.nphaList.length - 1; n++) {
                    if (phSize > ORG_TIMEOUT.nphaList[n]) {
                        break;
                    }
                }
                logger.info(String.format("Delay process %s, Phase size %d: " + org2, org2.id, phSize));

                ORG_TIMEOUT ot = id_status.get(org2.id);

                // Only the first queuing sets the deadline, so later improvements of the same id
                // do not postpone its report.
                if (ot == null) {
                    id_status.put(org2.id, new ORG_TIMEOUT(ORG_TIMEOUT.nphaList[n], System.currentTimeMillis(), ORG_TIMEOUT.timeoutList[n]));
                }
            }
        }

        List<RtsOrigin> r = new LinkedList<>();

        this.handleDelayOrigin(r, false);

        return r;
    }

    /**
     * Releases every queued origin regardless of its deadline; hash duplicates are still skipped.
     */
    public List<RtsOrigin> getLeftDelayOrigin() {
        List<RtsOrigin> r = new LinkedList<>();

        this.handleDelayOrigin(r, true);

        return r;
    }

    /**
     * Returns true when another origin in orgList shares at least one phase with org and that
     * origin's compare_origin_quality against org is 0 or less. The first such origin decides; an
     * origin is never compared with itself.
     */
    private boolean isOverlapBadOrigin(List<RtsOrigin> orgList, RtsOrigin org) {
        for (RtsOrigin _org : orgList) {
            if (_org.id.equals(org.id)) {
                continue;
            }
            
            List<RtsPhase> overlap = RtsPhase.overlap(_org.arr, org.arr);
            if (overlap.size() == 0) {
                continue;
            }
            
            double comp = _org.compare_origin_quality(org);
            
            if (comp <= 0) {
                logger.info(String.format("compare_origin_quality Z %s(%d), %s(%d), QA=%8.4f, overlap arrs=%d", _org.id, _org.arr.size(), org.id, org.arr.size(), comp, overlap.size()));
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps _feed. For status 2 or 3 results it tries extra picks on each returned origin, records
     * pick ownership for good origins, and then drops lower-quality overlapping origins from every
     * table and from the returned list. Statuses 0 and 1 pass through unchanged; otherwise the
     * result is status 2.
     */
    public LocStatus feed(RtsPick pck0, int nleft) {
        // Truncates on the 52nd call after each reset: the old value is compared before the
        // increment, and setting 0 discards the increment.
        if (pickCount++ > 50) {
            pickCount = 0;
            this.truncate();
        }
        
        if (nleft > 0) {
            logger.info(String.format("feeding %s, pending picks %d", pck0.id, nleft));
        }

        ChannelLocator cl = pck0.getChannelLocator();
        String net_sta = cl.getNetCode() + "/" + cl.getStationCode();
        // Repeats the station check from loopPick because feed is public and may be called
        // directly.
        if (!stnList.containsKey(net_sta)) {
            return new LocStatus(0, null);
        }

        LocStatus ls = this._feed(pck0);
        if (ls.status == 0 || ls.status == 1) {
            return ls;
        }
        // A status 2 or 3 result counts only if the pick is still stored in all_picks.
        if (!all_picks.containsKey(pck0.id)) {
            return new LocStatus(0, null);
        }

        for (RtsOrigin org : ls.origins) {
            long now = System.currentTimeMillis();
            if (org.isNeedPostAction()) {
                // Repeats both passes while retry is true. retry holds the result of the last pick
                // attempted, not of any attempt, so the loop ends when the final candidate does
                // not improve the origin.
                boolean retry = true;
                while (retry) {
                    retry = false;

                    /*# Repeatedly add picks, they may have disassociated in beam searching */
                    logger.info(String.format("perform Repeatedly adding: %s(%d)", org.id, org.arr.size()));
                    for (String pck_id : associated.keySet()) {
                        RtsOrigin xorg = associated.get(pck_id);

                        if (!all_picks.containsKey(pck_id)) {
                            continue;
                        }

                        RtsPick xpck = all_picks.get(pck_id);
                        if (xpck.ignore) {
                            continue;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.info("perform Repeatedly adding pick: " + xpck.id);
                        }

                        // Only picks this origin already owns are retried; perhaps_improve_origin
                        // returns false for a pick whose id is already in org.arr.
                        if (xorg.id.equals(org.id)) {
                            retry = perhaps_improve_origin(org, xpck);

                            if (retry) {
                                logger.info(String.format("Repeatedly added pick %1$s to event %2$s(%3$d)", xpck.id, org.id, org.arr.size()));
                            }
                        }
                    }

                    /*# Belatedly add unassociated picks that match the origin */
                    logger.info(String.format("perform Belatedly adding: %s(%d)", org.id, org.arr.size()));
                    // pick_matches_origin is tested last, only after the cheaper tests pass. It
                    // can set ignore on the pick and add it to org.associations when the pick fits
                    // a later phase, which keeps that pick out of later passes.
                    long otime = org.getOriginTime().getTime();
                    for (RtsPick pck : all_picks.values()) {
                        if (pck.ignore) {
                            continue;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("perform Belatedly adding pick: " + pck.id);
                        }
                        // Only picks from 5 s before to 30 min after the origin time
                        if (otime < pck.on + 5 * 1000 && pck.on < otime + 30 * 60 * 1000
                                && !associated.containsKey(pck.id) && !isInRtsOriginAssoc(pck)
                                && pick_matches_origin(org, pck) > 0) {
                            retry = perhaps_improve_origin(org, pck);

                            if (retry) {
                                logger.info(String.format("Belatedly added pick %s to event %s(%d)", pck.id, org.id, org.arr.size()));
                            }
                        }
                    }
                }

                logger.info("Perform Belatedly and Repeatedly adding pick time: " + (System.currentTimeMillis() - now) + " ms");
            } else {
                logger.warn("Do not Belatedly and Repeatedly adding picks.");
            }

            // Ownership is kept only for good origins. A pick present in arr is claimed if no
            // origin owns it yet, and a pick kept in pcks but absent from arr loses its claim if
            // this origin held it.
            if (org.good_origin(picksOfGoodOrigin, maxConTimeErr)) {
                for (RtsPick pck : org.pcks) {
                    RtsPhase arr = null;
                    for (RtsPhase a : org.arr) {
                        if (a.id.equals(pck.id)) {
                            arr = a;
                            break;
                        }
                    }

                    if (arr == null) {
                        if (associated.containsKey(pck.id) && associated.get(pck.id)== org) {
                            logger.info(String.format("Remove disassociated pick %s in %s(%d)", pck.id, org.id, org.arr.size()));
                            associated.remove(pck.id);
                        }
                    } else if (!associated.containsKey(pck.id)) {
                        associated.put(pck.id, org);
                    }
                }
            }
        }

        // Ids are collected first so that removal does not disturb the iteration over origins.
        // Only origins that pass isGood are checked against the rest.
        List<String> bad_ids = new LinkedList<>();
        for (RtsOrigin org : origins) {
            if (!org.isGood(stnList, false)) {
                continue;
            }
            
            if (this.isOverlapBadOrigin(origins, org)) {
                bad_ids.add(org.id);
            }
        }

        for (String id : bad_ids) {
            RtsOrigin org = origin_ids.get(id);
            if (org == null) {
                continue;
            }
            
            logger.info(String.format("Remove bad origin that picks overlaped: %s(%d)", org.id, org.arr.size()));
            origin_hashes.remove(id);
            origin_ids.remove(id);

            for (RtsPick pck : org.pcks) {
                RtsOrigin _org = associated.get(pck.id);
                if ((_org != null) && _org.id.equals(org.id)) {
                    associated.remove(pck.id);
                }
            }

            // bad is the mark the two sweeps below use to remove the origin from origins and from
            // the returned list.
            org.bad = true;
        }

        if (bad_ids.size() != 0) {
            Iterator<RtsOrigin> itr = origins.iterator();
            while (itr.hasNext()) {
                RtsOrigin r_org = itr.next();
                if (r_org.bad) {
                    itr.remove();
                }
            }

            itr = ls.origins.iterator();
            while (itr.hasNext()) {
                RtsOrigin r_org = itr.next();
                if (r_org.bad) {
                    itr.remove();
                }
            }

            // Also drops claims that bad origins hold on picks not listed in their pcks.
            List<String> r_pcks = new LinkedList<>();
            for (String pck_id : associated.keySet()) {
                RtsOrigin _org = associated.get(pck_id);
                if ((_org != null) && _org.bad) {
                    r_pcks.add(pck_id);
                }
            }

            for (String pck_id : r_pcks) {
                associated.remove(pck_id);
            }
            r_pcks.clear();
        }
        bad_ids.clear();

        return new LocStatus(2, ls.origins);
    }

    /**
     * Core association step for one pick. It returns status 0 for nothing, 1 for an already stored
     * pick that an origin owns, 2 when the pick improved a known origin, and 3 with the new or
     * improved origins found through the beams and LocSAT, possibly as an empty list.
     */
    private LocStatus _feed(RtsPick pck0) {
       // Window in seconds before the pick, used to look for an earlier phase from the same
       // station.
       final int MAX_RESI = 5;

        // A repeated pick id updates the stored pick in place by copying bean properties while
        // keeping its ignore flag; no relocation follows. A copy failure is printed, not rethrown.
        if (all_picks.containsKey(pck0.id)) {
            RtsPick pck = all_picks.get(pck0.id);
            boolean ignore = pck.ignore;
            try {
                BeanUtils.copyProperties(pck, pck0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pck.ignore = ignore;
            logger.info(String.format("Updated pick %s", pck0.id));

            if (associated.containsKey(pck0.id)) {
                RtsOrigin org = associated.get(pck0.id);
                LinkedList<RtsOrigin> orgs = new LinkedList<>();
                orgs.add(org);

                logger.info(String.format("The pick %s was associated %s", pck0.id, org.id));

                return new LocStatus(1, orgs);
            } else {
                return new LocStatus(0, null);
            }
        }

        // Rejects picks older than the truncate cut-off and, in real-time mode, picks more than 10
        // minutes ahead of the current time.
        if (pck0.on < min_time || (realTime && pck0.on > getCurrentTime() + 10 * 60 * 1000)) {
            logger.info(String.format("ignoring expired pick %s", pck0.id));
            return new LocStatus(0, null);
        }

        // A pick that comes later than a phase from the same net and station in a good origin,
        // within the 5 s before it, is dropped. Example: phase at T, pick at T+2 s; the search
        // range is [T-3 s, T+2 s], and T lies inside it and is earlier, so the pick is ignored.
        // The search relies on org.arr being in phase-time order.
        for (RtsOrigin org : origins) {
            //# Skip origins of insufficient quality
            if (!org.good_origin(picksOfGoodOrigin, maxConTimeErr)) {
                continue;
            }
          
            RtsPhase minPh = new RtsPhase();
            minPh.setPhaseTime(new Date(pck0.on - MAX_RESI * 1000));
            RtsPhase maxPh = new RtsPhase();
            maxPh.setPhaseTime(new Date(pck0.on + 1));

            int imin = Collections.binarySearch(org.arr, minPh);
            if (imin < 0) {
                imin = -imin - 1;
            }
            int imax = Collections.binarySearch(org.arr, maxPh);
            if (imax < 0) {
                imax = -imax - 1;
            }

            for (int i = imin; i < imax; i++) {
                RtsPhase rp = org.arr.get(i);
                if ((pck0.getChannelLocator().getStationCode().equals(rp.getStationCode()))
                        && (pck0.getChannelLocator().getNetCode().equals(rp.getNetCode()))
                        && (pck0.on > rp.getPhaseTime().getTime())) {
                    logger.info(String.format("Ignore %s, as %s is used in %s", pck0.id, rp.id, org.id));
                    return new LocStatus(0, null);
                }
            }

        }

        boolean ignore_new_trigger = false;
                
        // Counts stored picks on the same channel within 15 minutes, adding 1 each when pck0's
        // freqBand ends with fp5 and 2 otherwise. Picks later than pck0 count too, since their
        // difference is negative.
        int look_back = 15 * 60;
        int pcnt = 0;
        for (RtsPick p : all_picks.values()) {
            if (!p.getChannelLocator().equals(pck0.getChannelLocator())) {
                continue;
            }
            //# Sufficiently recent triggers only
            if (pck0.on - p.on < look_back * 1000) {
                if (pck0.freqBand.endsWith("fp5")) {
                    pcnt += 1;
                } else {
                      pcnt += 2;
                }
            }
        }
        
            //# Number of triggers to use
        if (pck0.freqBand.endsWith("fp5")) {
            // fp5 picks are dropped above a count of 10; other picks are dropped when the count
            // exceeds amp_max. Example: 6 recent picks give 12, which drops a non-fp5 pick whose
            // amp_max is 10.
            if (pcnt > 10) {
                ignore_new_trigger = true;
            }
        } else if (pck0.amp_max != null && pcnt > pck0.amp_max) {
            ignore_new_trigger = true;
        }

        // Every accepted pick starts as a used P phase, and toRtsPhase carries pha and used into
        // the phase built from it.
        pck0.pha = "P";
        pck0.used = true;
        pck0.ignore = false;
       
        if (ignore_new_trigger) {
            pck0.ignore = true;
            
            logger.info(String.format("feed %s too many triggers - IGNORED", pck0.id));
            return new LocStatus(0, null);
        }

        all_picks.put(pck0.id, pck0);
        logger.info(String.format("feeded %s, delay=%.1fsec", pck0.id, System.currentTimeMillis() / 1000.0 - pck0.on / 1000.0));

        RtsOrigin match_org = compare_with_known_events(pck0);
        // compare_with_known_events resets ignore and pick_matches_origin sets it again on a
        // later-phase match, so this catches picks that a known origin claimed as secondary
        // phases.
        if (pck0.ignore) {
            logger.info(String.format("feed: %s marked ignored", pck0.id));
            
            return new LocStatus(0, null);
        }

        if (match_org != null) {
            logger.info(String.format("Trg %1$s might match evt %2$s", pck0.id, match_org.id));

            // A successful improvement keeps the match only if the origin still passes
            // good_origin; otherwise the pick goes on to the beams as an unmatched pick.
            if (perhaps_improve_origin(match_org, pck0)) {
                logger.info(String.format("%1$s improved origin %2$s(%3$d)", pck0.id, match_org.id, match_org.arr.size()));
                if (!match_org.good_origin(picksOfGoodOrigin, maxConTimeErr)) {
                    match_org = null;
                }
            } else {
                logger.info(String.format("New pick %1$s, failed to improve %2$s", pck0.id, match_org.id));

               match_org = null;
            }
        }

        // The work lists are cleared only when no known origin was improved. In add-only mode the
        // beams still receive the pick, but the trial list is not used.
        if (match_org == null) {
            new_origins.clear();
            trial_origins.clear();
        }

        boolean add_only = false;
        if (match_org != null) {
            add_only = true;
        }
        //locate events
        long now = System.currentTimeMillis();
        // The serial loop checks its 10 s budget before each beam, so a single slow beam can run
        // past it.
        if (!useThreadCallBeam) {
            for (LocationBeam beam : beamList) {
                if (System.currentTimeMillis() - now > 10000) {
                    logger.warn("beam found too long, abort");
                    return new LocStatus(0, null);
                }

                RtsOrigin org = beam.feed(pck0, add_only);
                if (org != null) {
                    trial_origins.add(org);
                }
            }
        } else {
            findBeam.feed(pck0, add_only, trial_origins);
        }

        if (trial_origins.size() > 0 && !add_only) {
            logger.info("Beam found time: " + (System.currentTimeMillis() - now) + " ms, trial_origins.size()=" + ((!add_only) ? trial_origins.size() : 0));
        }

        //# Return the improved known origin
        if (match_org != null) {
            List<RtsOrigin> orgs = new LinkedList<>();
            orgs.add(match_org);
            return new LocStatus(2, orgs);
        }

        now = System.currentTimeMillis();
        // Drops trial origins with fewer than 5 picks before redundancy removal and sorting.
        trial_origins = this.remove_outlying_picks(trial_origins);

        if (trial_origins.size() > 1) {
            trial_origins = RtsOrigin.remove_redundant_trial_origins(trial_origins);
        }
        
        if (trial_origins.size() == 0) {
            return new LocStatus(0, null);
        }
        
        trial_origins = RtsOrigin.sort_trial_origins(trial_origins);
        logger.info("beam sort time: " + (System.currentTimeMillis() - now) + " ms, trial_origins.size()=" + trial_origins.size());

        //# Construct origins with LOCSAT
        if (logger.isDebugEnabled()) {
            for (RtsOrigin trial_org : trial_origins) {
                logger.debug(trial_org);
                
                List<String> d = new LinkedList<>();
                for (RtsPick p : trial_org.pcks) {
                    d.add(p.id);
                }
                Collections.sort(d);
                for(String s : d) {
                    logger.debug(s);
                }
            }
        }

        now = System.currentTimeMillis();
        int trial_n = 0;
        // Submits up to maxTrial trial origins that have at least nmin picks, one per
        // TrialLocation slot, and waits for the futures in submission order. An exception from any
        // get is printed, and the remaining futures are not collected.
        if (this.useThreadCallLocSAT) {
            for (RtsOrigin trial_org : trial_origins) {
                if (trial_n >= maxTrial) {
                    break;
                }

                if (trial_org.pcks.size() < nmin) {
                    continue;
                }

                trialLocations[trial_n].setTrialOrg(trial_org, maxRmsRes);
                futureOrigins[trial_n] = pool.submit(trialLocations[trial_n]);
                if (logger.isDebugEnabled()) {
                    logger.info("Submit: " + trial_n);
                }
                trial_n++;
            }
            
            if (trial_n > 0 || logger.isDebugEnabled()) {
                logger.debug("Waiting Thread end...");
            }
            
            try {
                for (int j = 0; j < trial_n; j++) {
                    RtsOrigin newOrigin = futureOrigins[j].get();
                    if (newOrigin != null) {
                        new_origins.add(newOrigin);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Pass: " + j + ", " + trial_n);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Here trial_n counts every trial examined, including those skipped for too few picks,
            // so at most maxTrial sorted trials are examined.
            for (RtsOrigin trial_org : trial_origins) {
                if (trial_n >= maxTrial) {
                    break;
                }

                trial_n += 1;
                if (trial_org.pcks.size() < nmin) {
                    continue;
                }

                RtsOrigin org = null;
                try {
                    int nn = 0;
                    // nn is 1 above 9 picks and 0 otherwise, and is passed to locate2 unchanged.
                    if (trial_org.pcks.size() > 9) {
                        nn = 1;
                    }

                    trial_org.arr = toRtsPhase(trial_org.pcks);
                    org = locsat.locate2(trial_org, nn, null, 10);

                    Collections.sort(org.arr);

                    if (org.getRms_res() > maxRmsRes) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Trial Location Failed RMS=%1$6.2f", org.getRms_res()));
                        }

                        continue;
                    }

                    logger.info(String.format("Trial origin OT=%s,Lat=%.2f,Lon=%.2f,npck=%d,rms=%.1f", String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", org.originTime), org.lat, org.lon, org.arr.size(), org.rms_res));
                } catch (LocationFailed ex) {
                    continue;
                }

                if (org.pcks == null) {
                    logger.warn("XXX_X: RtsOrigin.pcks should not be null: " + org);
                    continue;
                }

                org.setDetectedTime(new Date());
                org.setStatus("N");

                new_origins.add(org);
            }
        }
        // From here trial_n counts the located origins.
        trial_n = new_origins.size();

        if (trial_n > 0) {
            logger.info("Trial origins location time: " + (System.currentTimeMillis() - now) + " ms, trial_n=" + trial_n);
        }
        
        //# Rate new origins
        if (new_origins.size() == 0) {
            return new LocStatus(0, null);
        }

        now = System.currentTimeMillis();
        new_origins = this.remove_outlying_picks(new_origins);
        Collections.sort(new_origins, new RtsOrigin.ComparatorBySize());

        // merge moves picks that fit existing origins out of new_org; an origin left with fewer
        // than nmin arrivals is discarded.
        Iterator<RtsOrigin> itOrig = new_origins.iterator();
        while (itOrig.hasNext()) {
            RtsOrigin new_org = itOrig.next();
            this.merge(new_org);

            if (new_org.arr.size() < nmin) {
                itOrig.remove();
                continue;
            }
        }

        List<RtsOrigin> new_origins2 = new LinkedList<>();
        // Keyed by existing origin id, so each known origin takes at most one relocated new origin
        // per call; the first in size order wins.
        Hashtable<String, IMP_E> improvement = new Hashtable<>(8);
        for (RtsOrigin new_org : new_origins) {
            // The temporary id comes from the earliest pick onset of the new origin.
            long _tmin = Long.MAX_VALUE;
            for (RtsPick td : new_org.pcks) {
                if (_tmin > td.on) {
                    _tmin = td.on;
                }
            }

            new_org.id = getTempOriginId(new Date(_tmin));
            logger.info(String.format("new_org.id=%2$s, date=%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", new Date(_tmin), new_org.id));
            new_org.bad = false;
            
            boolean is_new = true;
            for (RtsOrigin org : origins) {
                //                        # Ensure trial origins do not overlap with other
                List<RtsPhase> overlap = RtsPhase.overlap(new_org.arr, org.arr);
                int overlapSize = overlap.size();
                // A new origin with more than 15 arrivals that shares fewer than 3 phases with an
                // origin only drops the shared picks and phases. It becomes bad if fewer than nmin
                // arrivals remain. Example: 20 arrivals with 2 shared leave 18, and it stays.
                if (new_org.arr.size() > 15 && overlapSize < 3) {
                    removeOverlap(overlap, new_org);

                    if (new_org.arr.size() < nmin) {
                        logger.info(String.format("%s is bad as too few station.", new_org.id));
                        new_org.bad = true;
                    }
                    
                    continue;
                }
                
                // Otherwise, fewer than 3 picks outside the overlap makes it bad. Example: 10
                // picks with 8 shared leave 2.
                if (new_org.pcks.size() - overlapSize < 3) {
                    logger.info(String.format("%s is bad as too many overlap station.", new_org.id));
                    new_org.bad = true;
                    continue;
                }

                double comp = 0.0;
                // Overlap with a good known origin makes new_org a candidate improvement instead
                // of a new origin. It is compared, relocated from its own position at the known
                // origin's depth, and compared again; a result of 0 or below either time marks it
                // bad.
                if (overlapSize > 0 && org.isGood(stnList, false)) {
                    is_new = false;
                    comp = org.compare_origin_quality(new_org);
                    if (comp <= 0.0) {
                        logger.info(String.format("%s is bad as compare good origin %s.", new_org.id, org.id));
                        new_org.bad = true;
                        continue;
                    }

                    try {
                        int nn = -5;
                        List<RtsPhase> rtsPhs = new LinkedList<>();
                        rtsPhs.addAll(new_org.arr);
                        Vector<String> badId = new Vector<>(8);
                        Object[] result = locsat.locate(rtsPhs, new_org.getOriginTime().getTime() / 1000.0, new_org.getLat(), new_org.getLon(), org.getDepth(), nn, null, 10, badId);

                        List<RtsPhase> arr = (List<RtsPhase>) result[1];
                        Collections.sort(arr);
                        new_org.arr = arr;
                    } catch (LocationFailed ex) {
                        logger.info(String.format("%s is bad as location failed.", new_org.id));
                        new_org.bad = true;
                        continue;
                    }

                    comp = org.compare_origin_quality(new_org);
                    logger.info(String.format("compare_origin_quality Y %s(%d/%d), %s(%d/%d), QA=%8.4f", org.id, org.arr.size(), org.pcks.size(), new_org.id, new_org.arr.size(), new_org.pcks.size(), comp));
                    if (comp <= 0) {
                        logger.info(String.format("%s is bad as compare good origin %s after relocated.", new_org.id, org.id));
                        new_org.bad = true;
                        continue;
                    }

                    if ((improvement.get(org.id)) == null) {
                        improvement.put(org.id, new IMP_E(org, new_org));
                    } else {
                        logger.info(String.format("Already new origin for add %s(%d) improvement, ignore picks size less one.", org.id, org.arr.size()));
                    }
                    // Stops scanning once new_org has been accepted as the improvement of one
                    // origin.
                    break;
                }
            }

            // Bad origins are dropped. New ones are inserted into origins and returned.
            // Improvement-only ones get status U and reach the result only through the improvement
            // map.
            if (new_org.bad) {
            } else if (is_new) {
                new_org.setStatus("N");
                new_org.setDetectedTime(new Date());
                this.addRtsOrigin(new_org);
                new_origins2.add(new_org);
                logger.info(String.format("New origin %s(%d).", new_org.id, new_org.arr.size()));
            } else {
                new_org.setStatus("U");
            }
        }

        // Each recorded improvement is applied to its known origin through update, and the origin
        // is returned unless it is bad.
        for (IMP_E e : improvement.values()) {
            e.org.update(e.new_org);
            if (!e.org.bad) {
                new_origins2.add(e.org);
            }
        }

        if ((System.currentTimeMillis() - now) > 50) {
            logger.info("Search good origin time: " + (System.currentTimeMillis() - now) + " ms");
        }

        // Origins that another good origin already explains are removed from the result, from
        // origins and from origin_ids.
        Iterator<RtsOrigin> it = new_origins2.iterator();
        while (it.hasNext()) {
            RtsOrigin new_org = it.next();
            if (this.removeCloseDup(new_org)) {
                logger.info(String.format("Delete origin %s(%d).", new_org.id, new_org.arr.size()));

                it.remove();
                origins.remove(new_org);
                this.origin_ids.remove(new_org.id);
            }
        }

        return new LocStatus(3, new_origins2);
    }

    /**
     * Removes every pick and phase of new_org whose id appears in overlap, keeping pcks and arr
     * consistent with each other.
     */
    private void removeOverlap(List<RtsPhase> overlap, RtsOrigin new_org) {
        Iterator<RtsPick> pckIt = new_org.pcks.iterator();
        while (pckIt.hasNext()) {
            RtsPick pck = pckIt.next();
            String id = pck.id;

            for (RtsPhase rp : overlap) {
                if (rp.id.equals(id)) {
                    pckIt.remove();
                    break;
                }
            }
        }

        Iterator<RtsPhase> phIt = new_org.arr.iterator();
        while (phIt.hasNext()) {
            RtsPhase ph = phIt.next();
            String id = ph.id;

            for (RtsPhase rp : overlap) {
                if (rp.id.equals(id)) {
                    phIt.remove();
                    break;
                }
            }
        }
    }

    /**
     * For each known origin, picks of new_org with a nonzero match are taken out of new_org when
     * that origin's confreg_timerr is under maxConTimeErr. Positive matches not yet in any
     * association list are offered to perhaps_improve_origin, and are added to associations if
     * that fails. pick_matches_origin runs for every pick and origin, so its side effects happen
     * even when the error test fails.
     */
    private void merge(RtsOrigin new_org) {
        for (RtsOrigin org : origins) {
            Vector<String> ids = new Vector<>(16);
            for (RtsPick pck : new_org.pcks) {
                int match = this.pick_matches_origin(org, pck);
                if (org.confreg_timerr < maxConTimeErr && match != 0) {
                    ids.add(pck.id);
                    if (!this.isInRtsOriginAssoc(pck) && match > 0) {
                        if (this.perhaps_improve_origin(org, pck)) {
                            logger.info("Merge " + new_org.id + " into " + org.id);
                        } else {
                            // associations is kept sorted by pick id; when the id is absent,
                            // -idx-1 is its insertion point.
                            int idx = Collections.binarySearch(org.associations, pck, new RtsPick.PickIdComparator());
                            if (idx < 0) {
                                logger.info(String.format("Add pick %s into origin.associations %s from merge", pck.id, org.id));
                                org.associations.add(-idx - 1, pck);
                            }
                        }
                    }
                }
            }

            Iterator<RtsPick> it = new_org.pcks.iterator();
            while (it.hasNext()) {
                RtsPick pck = it.next();
                if (ids.contains(pck.id)) {
                    it.remove();
                }
            }

            Iterator<RtsPhase> it0 = new_org.arr.iterator();
            while (it0.hasNext()) {
                RtsPhase ph = it0.next();
                if (ids.contains(ph.id)) {
                    it0.remove();
                }
            }
        }
    }
    
    /**
     * Returns true when another good known origin with depth 0 to 800 explains at least 10 of
     * new_org's phases within 6 s, by P or S time, or by Pg or Sg when delta is under 8. Example:
     * a phase 61 s after the origin time at a station with a 58 s P time has a 3 s residual and
     * counts.
     */
    private boolean removeCloseDup(RtsOrigin new_org) {
        final double MAX_RESI = 6.0;
        final int MIN_PHA = 10;

        for (RtsOrigin org : origins) {            
            if (org.id.equals(new_org.id)) {
                continue;
            }
            
            if (org.getDepth() < 0 || org.getDepth() > 800) {
                continue;
            }
            
            if (!org.isGood(stnList, false)) {
                continue;
            }
            
            Vector<String> ids = new Vector<>(16);
            for (RtsPhase nrp :  new_org.arr) {
                String net_sta = nrp.getNetCode() + "/" + nrp.getStationCode();
                
                AutoLocStation sta = this.getStation(net_sta);
                if (sta == null) {
                    logger.warn("BasicStation should not be null for " + net_sta);
                    continue;
                }
                
                AutoLocStation s = stnList.get(net_sta);                

                SphereUtil.DELTAI di = SphereUtil.deltai(org.getLat(), org.getLon(), s.getLat(), s.getLon());
                double diff = (nrp.getPhaseTime().getTime() / 1000.0) - (org.originTime.getTime() / 1000.0);
                double tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "P");
                if (Double.isNaN(tt) == false && Math.abs(diff - tt) < MAX_RESI) {
                    ids.add(nrp.id);
                    continue;
                }
                
                tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "S");
                if (Double.isNaN(tt) == false && Math.abs(diff - tt) < MAX_RESI) {
                    ids.add(nrp.id);
                    continue;
                }
                
                if (di.delta < 8) {
                    tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "Pg");
                    if (Double.isNaN(tt) == false && Math.abs(diff - tt) < MAX_RESI) {
                        ids.add(nrp.id);
                        continue;
                    }
                    
                    tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "Sg");
                    if (Double.isNaN(tt) == false && Math.abs(diff - tt) < MAX_RESI) {
                        ids.add(nrp.id);
                    }
                }
            }

            if (ids.size() >= MIN_PHA) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when any known origin with confreg_timerr below 1.5 already lists the pick in
     * its id-sorted associations.
     */
    private boolean isInRtsOriginAssoc(RtsPick pck) {
        for (RtsOrigin org : origins) {
            if (org.confreg_timerr < 1.5) {
                int idx = Collections.binarySearch(org.associations, pck, new RtsPick.PickIdComparator());
                if (idx >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first origin, in origins order, whose origin time lies between 30 minutes before
     * and 5 s after the pick and which the pick matches as a first arrival. Exceptions are logged
     * per origin. A later-phase match on any origin checked still sets ignore, which _feed tests
     * before the returned origin.
     */
    private RtsOrigin compare_with_known_events(RtsPick pck) {
        pck.ignore = false;
        for (RtsOrigin org : origins) {
            if (pck.on + 5 * 1000 < org.getOriginTime().getTime() || (pck.on / 1000 - 1800) > (org.getOriginTime().getTime() / 1000)) {
                continue;
            }

            try {
                if (this.pick_matches_origin(org, pck) > 0) {
                    return org;
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Tries to add pck to org by relocating from org's current solution. An existing phase from
     * the same station is replaced only by a different pick that is not later and has at least its
     * SNR. On success org.update takes the new solution. On LocationFailed the removed phase and
     * pick are restored, and when org's time error is under maxConTimeErr the pick is recorded in
     * associations.
     */
    private boolean perhaps_improve_origin(RtsOrigin org, RtsPick pck) {
        RtsPhase fndPh = org.getSameStationPhase(pck);
        if (fndPh != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found same pick: " + fndPh.id);
            }
            
            if (fndPh.id.equals(pck.id)) {
                return false;
            }
            if (pck.getOn() > fndPh.getPhaseTime().getTime()) {
                return false;
            }
            if (pck.snr < fndPh.getSnr()) {
                return false;
            }

            org.arr.remove(fndPh);
        }
        RtsPick fndPck = org.getSameStationPick(pck);
        if (fndPck != null) {
            org.pcks.remove(fndPck);
        }

        List<RtsPick> pcks = new LinkedList<>();
        pcks.addAll(org.pcks);
        pcks.add(pck);

        // nn is 0 for up to 9 picks and -5 above that, and is passed to locate unchanged. Example:
        // 10 picks give -5.
        int nn = 0;
        if (pcks.size() > 9) {
            nn = -5;
        }

        List<RtsPhase> rtsPhs = new LinkedList<>();
        rtsPhs.addAll(org.arr);
        rtsPhs.add(toRtsPhase(pck));
        
        try {
            RtsOrigin tmp_org = null;
            
            long now = System.currentTimeMillis();
            Vector<String> badId = new Vector<>(8);
            Object[] o = locsat.locate(rtsPhs, org.getOriginTime().getTime() / 1000.0, org.getLat(), org.getLon(), org.getDepth(), nn, null, 10, badId);
            tmp_org = (RtsOrigin) o[0];
            List<RtsPhase> arr = (List<RtsPhase>) o[1];

            tmp_org.pcks = pcks;
            // tmp_org shares org's associations list, so the additions below are seen through both
            // origins.
            tmp_org.associations = org.associations;

            Collections.sort(arr);
            tmp_org.arr = arr;
            
            // Picks that locate reports in badId and that are still stored are recorded in
            // associations.
            for (String pck_id : badId) {
                RtsPick rp = all_picks.get(pck_id);
                if (rp == null) {
                    continue;
                }
                
                int idx = Collections.binarySearch(org.associations, rp, new RtsPick.PickIdComparator());
                if (idx < 0) {
                    logger.info(String.format("Add pick %s into origin.associations %s from bad ids", pck_id, org.id));
                    org.associations.add(-idx - 1, rp);
                }
            }
            
            // If the relocation kept no phase from the new pick's station, the attempt counts as
            // failed.
            if(tmp_org.getSameStationPhase(pck) == null){
                throw new LocationFailed("Location Failed, as worst phase.");
            }
            logger.info(String.format("Adding %s for %s, improve origin location time: %d", pck.id, org.id, System.currentTimeMillis() - now));

            double comp = org.compare_origin_quality(tmp_org);
            logger.info(String.format("compare_origin_quality X %s(%d->%d), QA=%8.4f", org.id, org.arr.size(), tmp_org.arr.size(), comp));

            // Unlike the new-origin checks in _feed, a comparison result of exactly 0 is accepted
            // here.
            if (tmp_org.getRms_res() > maxRmsRes || comp < 0) {
                throw new LocationFailed("Location Failed");
            }

            logger.info(String.format("UPDATING %1$s RMS from %2$6.2f to %3$6.2f", org.id, org.getRms_res(), tmp_org.getRms_res()));
            
            org.update(tmp_org);
            return true;
        } catch (LocationFailed lfEx) {
            logger.info(lfEx);

            if (fndPh != null) {
                org.arr.add(fndPh);
                Collections.sort(org.arr); // back in its place: arr is kept in time order
            }
            if (fndPck != null) {
                org.pcks.add(fndPck);
            }

            if (org.confreg_timerr < maxConTimeErr) {
                int idx = Collections.binarySearch(org.associations, pck, new RtsPick.PickIdComparator());
                if (idx < 0) {
                    logger.info(String.format("Add pick %s into origin.associations %s from perhaps_improve_origin", pck.id, org.id));
                    org.associations.add(-idx - 1, pck);
                }
            }

            return false;
        }
    }

    /**
     * Scores td against org. 2 means it fits the P time within 3 s, and 1 means within
     * 10/distWeight(delta) s. 0 means no match. A negative code marks a later phase: -1 S, -2 Pg,
     * -3 Sg, -4 PP, -5 pP, -6 sP, -9 within 3 s after the station's phase. A negative result also
     * sets td.ignore and adds td to associations.
     */
    private int pick_matches_origin(RtsOrigin org, RtsPick td) {
        RtsPhase fndPh = org.getSameStationPhase(td);
        boolean scnd = false;

        // A pick already in arr scores 0. A later pick from a station that already has a phase can
        // only be a later phase (scnd). An earlier pick with lower SNR scores 0.
        if (fndPh != null) {
            if (fndPh.id.equals(td.id)) {
                return 0;
            }
            if (td.getOn() > fndPh.getPhaseTime().getTime()) {
                scnd = true;
            } else {
                if (td.snr < fndPh.getSnr()) {
                    return 0;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("pick_matches_origin: " + td.id + ", " + org.id);
        }

        ChannelLocator cl = td.getChannelLocator();
        String net_sta = cl.getNetCode() + "/" + cl.getStationCode();

        AutoLocStation sta = this.getStation(net_sta);
        if (sta == null) {
            logger.warn("BasicStation should not be null for " + net_sta);
            return 0;
        }
        if (org.getDepth() < 0 || org.getDepth() > 800) {
            return 0;
        }
        
        AutoLocStation s = stnList.get(net_sta);

        SphereUtil.DELTAI di = SphereUtil.deltai(org.getLat(), org.getLon(), s.getLat(), s.getLon());
        // An origin with a positive ml_avg below 3.5 attracts no picks beyond delta 8.
        if (org.ml_avg > 0 && org.ml_avg < 3.5 && di.delta > 8) {
            return 0;
        }
        
        double tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "P");
        if (Double.isNaN(tt)) {
            return 0;
        }

        // Example: origin time 0 s, P travel time 40 s and pick at 42.5 s give resi 2.5, which
        // returns 2 as long as dt_max is larger.
        double resi = (td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0);

        if (!scnd && Math.abs(resi) < 100) {
            double dt_max = 10.0 / RtsOrigin.distWeight(di.delta);
            if (Math.abs(resi) < dt_max) {
                logger.info(String.format("pick_matches_origin %1$s %2$s dt =%3$7.2f dt_max=%4$7.2f", td.id, org.id, resi, dt_max));
                if (Math.abs(resi) < 3)
                {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.info(String.format("pick_matches_origin, NOT MATCH %1$s %2$s dt =%3$7.2f dt_max=%4$7.2f", td.id, org.id, resi, dt_max));
                }
            }
        }

        int match = 0;

        // get(0) needs arr to be non-empty. For an origin that is not yet good, a pick whose
        // station is absent from the first phase's station's sortedSta list scores 0; the binary
        // search needs sortedSta in natural string order.
        RtsPhase fp = org.arr.get(0);
        String ns = fp.getNetCode() + "/" + fp.getStationCode();
        AutoLocStation closestStn = stnList.get(ns);
        if (closestStn != null) {
            if ((Collections.binarySearch(closestStn.sortedSta, net_sta) < 0)
                    && !org.good_origin(picksOfGoodOrigin, maxConTimeErr)) {
                return match;
            }
        }

        // Check whether the pick is a later phase of this origin
        String phName = "";
        // Every window that fits overwrites match, so when several fit, the last one tested
        // decides. A NaN travel time in any window tested returns 0.
        if (di.delta < 5 && (org.depth < 150))
        {
            tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "S");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 3) {
                match = -1;
                phName = "S";
            }
        }
        
        if (di.delta > 3.5 && di.delta < 10 && org.depth < 80) {
            tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "Pg");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 3) {
                match = -2;
                phName = "Pg";
            }
        }
        
        if (di.delta > 1.5 && di.delta < 10 && org.depth < 80) {
            tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "Sg");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 3) {
                match = -3;
                phName = "Sg";
            }
        }
        
        if (di.delta > 30) {
            tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "PP");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 3) {
                match = -4;
                phName = "PP";
            }
        }
        
        if (di.delta > 7.0 && org.depth > 150) {
            tt = locsatTbl.calTravelTime(org.getDepth(), di.delta, "pP");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 5) {
                match = -5;
                phName = "pP";
            }
        }
        
        if (di.delta > 7.0 && di.delta < 105) {
            double depth = org.depth;
            // sP travel time is computed at a depth of at least 33.
            if (depth < 33) {
                depth = 33;
            }
            
            tt = locsatTbl.calTravelTime(depth, di.delta, "sP");
            if (Double.isNaN(tt)) {
                return 0;
            }
            
            resi = Math.abs((td.on / 1000.0) - tt - (org.getOriginTime().getTime() / 1000.0));
            if (resi < 5) {
                match = -6;
                phName = "sP";
            }
        }
        
        // Example: the station's phase is at T and this pick at T+2 s, so it scores -9 whatever
        // the windows above found; scnd guarantees fndPh is set.
        if (scnd && td.getOn() - fndPh.getPhaseTime().getTime() < 3 * 1000) {
            match = -9;
            phName = "closest " + fndPh.id;
        }
        
        if (match < 0) {
            td.ignore = true;
            
            int idx = Collections.binarySearch(org.associations, td, new RtsPick.PickIdComparator());
            if (idx < 0) {
                logger.info(String.format("Associated %s with %s phase of event %s - ignored", td.id, phName, org.id));
                logger.info(String.format("Add pick %s into origin.associations %s from pick_matches_origin", td.id, org.id));
                org.associations.add(-idx - 1, td);
            }
        }
    
        return match;
    }

    /**
     * Sets min_time from the current clock and drops picks, claims, beam data and origins older
     * than maxAge. Example: with maxAge at 40 minutes, a pick 45 minutes old is removed. Queued
     * ids of removed origins stay in id_status, but reporting skips them.
     */
    public void truncate(){
        long now = this.getCurrentTime();
        
        min_time = now - maxAge;

        List<String> todelete = new LinkedList<>();
        for (RtsPick td : all_picks.values()) {
            if (td.on < min_time) {
                todelete.add(td.id);
            }
        }

        for (String k : todelete) {
            all_picks.remove(k);
            associated.remove(k);
        }

        int pickListSize = 0;
        for (LocationBeam beam : beamList) {
            beam.truncate(now, maxAge);
            pickListSize += beam.getPickListSize();
        }

        todelete.clear();
        for (Iterator<RtsOrigin> it = origins.iterator(); it.hasNext();) {
            RtsOrigin org = it.next();
            if (now - org.getOriginTime().getTime() > maxAge) {
                origin_ids.remove(org.id);
                origin_hashes.remove(org.id);
                it.remove();
            }
        }
        
        // origin_hashes is otherwise pruned only per removed id, so it is fully cleared once no
        // origin remains.
        if (origin_ids.size() == 0) {
            origin_hashes.clear();
        }

        logger.info("all_picks.size=" + all_picks.size() + " / beamPickList.size=" + pickListSize + " / associated.size=" + associated.size() + " / origin_ids.size=" + origin_ids.size() + " / origin_hashes.size=" + origin_hashes.size());
    }

    /**
     * Inserts org at its ComparatorBySize position so that origins stays sorted. An id already in
     * origin_ids gets X appended once before registration.
     */
    private void addRtsOrigin(RtsOrigin org) {
        int idx = Collections.binarySearch(origins, org, new RtsOrigin.ComparatorBySize());
        if (idx < 0) {
            origins.add(-idx - 1, org);
        } else {
            origins.add(idx, org);
        }

        if (origin_ids.containsKey(org.id)) {
            org.setId(org.id + "X");
            logger.info("duplicate origin id " + org.id);
        }

        origin_ids.put(org.id, org);
    }

    /**
     * In offline mode with fewer than five distinct stations, this returns the value for the last
     * new station found while scanning from the end of the sorted picks; with no picks it returns
     * the wall clock.
     */
    public long getCurrentTime() {
        long now = System.currentTimeMillis();
        if (realTime) {
            return now;
        } else {
            // Offline: use the latest pick time of the fifth most recent station
            Collection<RtsPick> c = all_picks.values();
            List<RtsPick> lst = new LinkedList<>();
            lst.addAll(c);
            Collections.sort(lst);

            List<String> stns = new LinkedList<>();
            for (int i = lst.size() - 1; i >= 0; i--) {
                RtsPick d = lst.get(i);
                ChannelLocator cl = d.getChannelLocator();
                String net_sta = cl.getNetCode() + "/" + cl.getStationCode();
                if (!stns.contains(net_sta)) {
                    stns.add(net_sta);
                    now = d.on;
                    if (stns.size() == 5) {
                        return now;
                    }
                }
            }

            return now;
        }
    }

    AutoLocStation getStation(String net_sta) {
        return stnList.get(net_sta);
    }

    /**
     * Calls remove_arrival on each trial origin for every pick that associated already claims, and
     * returns the same list.
     */
    public List<RtsOrigin> remove_associated_picks(List<RtsOrigin> trial_origins) {
        for (RtsOrigin org : trial_origins) {
            List<String> ids = new LinkedList<>();
            for (RtsPick pck : org.pcks) {
                if (associated.containsKey(pck.id)) {
                    ids.add(pck.id);
                }
            }
            
            for (String id : ids) {
                org.remove_arrival(id);
            }
        }

        return trial_origins;
    }

    /**
     * Keeps trial origins with at least 5 picks in which some pick's station has 8 or more of the
     * origin's stations, itself included, within delta 10. Example: 9 mutually close stations
     * pass, while 7 picks never can.
     */
    public List<RtsOrigin> cluster_filter(List<RtsOrigin> trial_origins) {
        List<RtsOrigin> new_trial_origins = new LinkedList<>();
        for (RtsOrigin org : trial_origins) {
            if (org.pcks.size() < 5) {
                continue;
            }

            for (RtsPick pck : org.pcks) {
                int nsta = 0;
                ChannelLocator cl = pck.getChannelLocator();
                String net_sta = cl.getNetCode() + "/" + cl.getStationCode();
                AutoLocStation s = stnList.get(net_sta);

                for (RtsPick pck1 : org.pcks) {
                    ChannelLocator cl1 = pck1.getChannelLocator();
                    String net_sta1 = cl1.getNetCode() + "/" + cl1.getStationCode();
                    AutoLocStation s1 = stnList.get(net_sta1);

                    SphereUtil.DELTAI dt = SphereUtil.deltai(s1.getLat(), s1.getLon(), s.getLat(), s.getLon());
                    if (dt.delta < 10) {
                        nsta++;
                    }
                }

                if (nsta >= 8) {
                    new_trial_origins.add(org);
                    break;
                }
            }
        }

        return new_trial_origins;
    }

    /**
     * Returns, in order, the same trial origin objects that have more than 4 picks. The distance
     * ranking only logs candidates: the farthest pick when it is over 3 times as far as the
     * second, otherwise the two farthest when the second is over 3 times the third.
     */
    private List<RtsOrigin> remove_outlying_picks(List<RtsOrigin> trial_origins) {
        List<RtsOrigin> new_trial_origins = new LinkedList<>();
        for (RtsOrigin org : trial_origins) {
            if (org.pcks.size() < 5) {
                continue;
            }

            class Dist_Pck implements Comparable<Dist_Pck>{
                public double dist;
                public RtsPick pck;

                public Dist_Pck(double dist, RtsPick pck) {
                    this.dist = dist;
                    this.pck = pck;
                }

                @Override
                public int compareTo(Dist_Pck o) {
                        // Uses the sign of the difference so that gaps under 1 are not cut to 0 by
                        // an int cast. Example: 0.4 against 0.1 gives 1.
                        return (int) Math.signum(this.dist - o.dist);
                }

            }
            List<Dist_Pck> dist_pck = new LinkedList<>();
            for (RtsPick pck : org.pcks) {
                ChannelLocator cl = pck.getChannelLocator();
                String net_sta = cl.getNetCode() + "/" + cl.getStationCode();
                AutoLocStation s = stnList.get(net_sta);
                SphereUtil.DELTAI dt = SphereUtil.deltai(org.getLat(), org.getLon(), s.getLat(), s.getLon());
                dist_pck.add(new Dist_Pck(dt.delta, pck));
            }
            
            Collections.sort(dist_pck);
            
            // Only reports the farthest picks that stand far apart from the rest
            int i1 = dist_pck.size() -1;
            int i2 = i1 -1;
            int i3 = i2 -1;
            
            if (i2 >= 0 && i3 >= 0) {
                Dist_Pck dp1 = dist_pck.get(i1);
                Dist_Pck dp2 = dist_pck.get(i2);
                Dist_Pck dp3 = dist_pck.get(i3);
                
                if (dp1.dist > 3 * dp2.dist) {
                    logger.info("XXX Need to remove pick: " + dp1.pck.id);
                } else if (dp2.dist > 3 * dp3.dist) {
                    logger.info("XXX Need to remove pick: " + dp2.pck.id);
                    logger.info("XXX Need to remove pick: " + dp1.pck.id);
                }
            }

            if (org.pcks.size() > 4) {
                new_trial_origins.add(org);
            }
        }
        return new_trial_origins;
    }
    /**
     * Formats year, month, day, hour and minute, then a dot and a four-digit counter starting at
     * 0001, and increments the counter until the id is free in origin_ids.
     */
    private String getTempOriginId(Date originTime) {
        int n = 1;
        String orgId = null;
        do {
            StringBuilder sb = new StringBuilder();
            Formatter fmt = new Formatter(sb);
            fmt.format("%1$tY%1$tm%1$td%1$tH%1$tM.%2$04d", originTime, n++);
            fmt.close();
            orgId = sb.substring(0);
        } while (origin_ids.get(orgId) != null);

        return orgId;
    }


    /**
     * Result of feed and _feed: a status code and the affected origins, with origins null whenever
     * the status is 0.
     */
    public static class LocStatus {

        public int status;
        public List<RtsOrigin> origins;

        public LocStatus() {
        }

        public LocStatus(int status, List<RtsOrigin> origins) {
            this.status = status;
            this.origins = origins;
        }

    }

    /**
     * Pairs a known origin with the relocated new origin that _feed applies to it through update.
     */
    private static class IMP_E {

        public RtsOrigin org;
        public RtsOrigin new_org;

        public IMP_E(RtsOrigin org, RtsOrigin new_org) {
            this.org = org;
            this.new_org = new_org;
        }
    }

    public Hashtable<String, AutoLocStation> getStnList() {
        return stnList;
    }

    /**
     * With threaded location on, this also builds the per-slot LocSAT workers, so setLocsat and
     * setUseThreadCallLocSAT must come first. A null pool makes a fixed pool of maxTrial threads.
     */
    public void setStnList(Hashtable<String, AutoLocStation> stnList, ExecutorService pool) {
        this.stnList = stnList;

        if (this.useThreadCallLocSAT) {
            this.initTrialLocSAT(stnList, pool);
        }
    }

    /**
     * Each slot gets its own LocSATWrapper with control, input, output and station files suffixed
     * -t plus the slot index. Iteration count, verbosity and table prefix are copied from the main
     * wrapper.
     */
    private void initTrialLocSAT(Hashtable<String, AutoLocStation> stations, ExecutorService pool) {
        this.pool = pool;
        if (this.pool == null) {
            this.pool = Executors.newFixedThreadPool(maxTrial);
        }

        trialLocations = new TrialLocation[maxTrial];
        futureOrigins = new Future[maxTrial];
        for (int i = 0; i < trialLocations.length; i++) {
            trialLocations[i] = new TrialLocation();
            LocSATWrapper trialLocSAT = new LocSATWrapper();

            trialLocSAT.setLocsatCtl("locsat-ctl-t" + i);
            trialLocSAT.setLocsatIn("locsat-in-t" + i);
            trialLocSAT.setLocsatOut("locsat-out-t" + i);
            trialLocSAT.setLocsatSta("locsat-sta-t" + i);

            trialLocSAT.setStations(stations);

            trialLocSAT.setMaxIterations(locsat.getMaxIterations());
            trialLocSAT.setVerbose(locsat.isVerbose());
            trialLocSAT.setTablePrefix(locsat.getTablePrefix());
            trialLocations[i].locsat = trialLocSAT;
        }
    }

    public LocSATWrapper getLocsat() {
        return locsat;
    }

    public List<LocationBeam> getBeamList() {
        return beamList;
    }

    /**
     * Creates a new FindBeam on beamPool, sized by maxTrial, on each call.
     */
    public void setBeamList(List<LocationBeam> beamList, ExecutorService beamPool) {
        this.beamList = beamList;
        findBeam = new FindBeam(maxTrial, beamPool);
        findBeam.setBeamList(this.beamList);
    }

    public boolean isRealTime() {
        return realTime;
    }

    /**
     * Affects getCurrentTime and the future-pick rejection in _feed.
     */
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Takes effect at the next truncate.
     */
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public double getMaxConReg() {
        return maxConReg;
    }

    public void setMaxConReg(double maxConReg) {
        this.maxConReg = maxConReg;
    }

    public double getMaxRmsRes() {
        return maxRmsRes;
    }

    public void setMaxRmsRes(double maxRmsRes) {
        this.maxRmsRes = maxRmsRes;
    }


    public void setLocsat(LocSATWrapper locsat) {
        this.locsat = locsat;
    }


    public void setMaxTrial(int maxTrial) {
        this.maxTrial = maxTrial;
    }

    public int getMaxTrial() {
        return maxTrial;
    }

    public int getPicksOfGoodOrigin() {
        return picksOfGoodOrigin;
    }

    public void setPicksOfGoodOrigin(int picksOfGoodOrigin) {
        this.picksOfGoodOrigin = picksOfGoodOrigin;
    }

    /**
     * Must be set before setStnList when enabling, since setStnList allocates the worker slots
     * that the threaded path uses.
     */
    public void setUseThreadCallLocSAT(boolean useThreadCallLocSAT) {
        this.useThreadCallLocSAT = useThreadCallLocSAT;

        logger.info("useThreadCallLocSAT=" + useThreadCallLocSAT);
    }

    /**
     * Only switches paths; setBeamList creates FindBeam either way.
     */
    public void setUseThreadCallBeam(boolean useThreadCallBeam) {
        this.useThreadCallBeam = useThreadCallBeam;

        logger.info("useThreadCallBeam=" + useThreadCallBeam);
    }

    /**
     * False releases queued origins at the next call instead of after their timeout.
     */
    public void setDelayResult(boolean delayResult) {
        this.delayResult = delayResult;
    }

    /**
     * Builds one phase per pick with its id, channel, phase name, onset time, used flag and SNR,
     * and record type 1. The order of pcks is kept, so callers sort afterwards.
     */
    public static List<RtsPhase> toRtsPhase(List<RtsPick> pcks) {
        List<RtsPhase> lst = new ArrayList<>(pcks.size());
        for (RtsPick pck : pcks) {
            RtsPhase p = new RtsPhase();
            p.id = pck.id;
            ChannelLocator cl = pck.getChannelLocator();
            p.setNetCode(cl.getNetCode());
            p.setStationCode(cl.getStationCode());
            p.setChanCode(cl.getChanCode());
            p.setRecType(1);
            p.setPhaseName(pck.pha);
            p.setPhaseTime(new Date(pck.on));
            p.used = pck.used;
            p.setSnr(pck.snr);
            lst.add(p);
        }
        return lst;
    }

    /**
     * Single-pick form of the conversion above, used when one pick joins an existing origin's
     * phases in perhaps_improve_origin.
     */
    public static RtsPhase toRtsPhase(RtsPick pck) {
        RtsPhase p = new RtsPhase();
        p.id = pck.id;
        ChannelLocator cl = pck.getChannelLocator();
        p.setNetCode(cl.getNetCode());
        p.setStationCode(cl.getStationCode());
        p.setChanCode(cl.getChanCode());
        p.setRecType(1);
        p.setPhaseName(pck.pha);
        p.setPhaseTime(new Date(pck.on));
        p.used = pck.used;
        p.setSnr(pck.snr);
        return p;
    }
    
}
