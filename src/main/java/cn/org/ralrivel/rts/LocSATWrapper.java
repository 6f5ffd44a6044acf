package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.BasicStation;
import cn.org.ralrivel.seis.location.StationMapping;
import cn.org.ralrivel.seis.location.locsat.LocSAT;
import cn.org.ralrivel.seis.location.locsat.Phase;
import cn.org.ralrivel.seis.location.locsat.PhaseDataHeader;
import cn.org.ralrivel.seis.location.locsat.Station;
import cn.org.ralrivel.seis.regions.RegionsFE;
import cn.org.ralrivel.util.PropsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class LocSATWrapper {
    
    static Logger logger = Logger.getLogger(LocSATWrapper.class);
    
    LocSAT locSAT = new LocSAT();
    /**
     * Capacity for station sites; initSites stops filling at 2500, so stations beyond that are
     * never passed to the locator.
     */
    LocSAT.Site[] sites = new LocSAT.Site[2500];
    LocSAT.Locator_params locator_params = new LocSAT.Locator_params();
    LocSAT.Origerr origerr = new LocSAT.Origerr();
    LocSAT.Origin origin = new LocSAT.Origin();
    String newnet = null;
    LocSAT.Arrival[] arrival;
    LocSAT.Assoc[] assoc;
    LocSAT.Locator_errors[] locator_errors;
    
    private double origin_time_init;

    int num_obs = 0;
    int num_data = 0;
    int num_sta = 0;
    
    private Hashtable<String, AutoLocStation> stations;
    private StationMapping smap = new StationMapping();
    private String locsatSta = "locsat-sta";
    private String locsatIn = "locsat-in";
    private String locsatCtl = "locsat-ctl";
    private String locsatOut = "locsat-out";
    private String tablePrefix = new File(PropsUtil.JOPENS_HOME, "lib/locsat/tables/tab").getAbsolutePath();
    private boolean verbose = true;
    private int maxIterations = 40;
    
    public RtsOrigin locate2(RtsOrigin org, int autorefine, Double fixed_depth, double minimum_depth) throws LocationFailed 
    {
        // Locates from the origin's own arrivals and start point, then keeps the input picks and
        // replaces the arrivals with the located ones.
        RtsOrigin _org = null;
        double time, lat, lon, dep;
        time = org.originTime.getTime() / 1000.0;
        lat = org.lat;
        lon = org.lon;
        dep = org.depth;

        Object[] o = locate(org.arr, time, lat, lon, dep, autorefine, fixed_depth, minimum_depth, null);
        _org = (RtsOrigin) o[0];
        _org.pcks = org.pcks;
        _org.arr = (List<RtsPhase>)o[1];
        
        return _org;
    }
    
    /**
     * 调用定位核心
     * @param arrs 输入的到时数据
     * @param time 输入的起始时间
     * @param lat 起始纬度
     * @param lon 起始经度
     * @param dep 起始深度
     * @param autorefine 自动剔除误差过大的到时数据
     * @param fixed_depth 给定的固定深度
     * @param minimum_depth 最小可信深度
     * @param badId 剔除的数据的id号，所有计算过程中均有可能会剔除粗差过大的数据
     * @return 结果包括两个元素：第一个是定位结果，第二个是算入(used=true)的到时数据。注意，输入而未使用的到时也会出现在结果中！
     * @throws LocationFailed
     */
    public Object[] locate(List<RtsPhase> arrs, double time, double lat, double lon, double dep, int autorefine, Double fixed_depth, double minimum_depth, Vector<String> badId) 
    	throws LocationFailed 
    {
        Object[] o = null;
        if (logger.isDebugEnabled())
            logger.debug(String.format("LocSAT: Before LocSAT, Origin=%s, lat=%6.2f, lon=%7.2f, depth=%.1f%s\n",
                new Date((long)(time*1000)).toString(),
                lat, lon, dep, fixed_depth == null ? "" : " (Fixed)"));
        
        // Runs at most twice. A free-depth solution shallower than minimum_depth is redone with
        // the depth fixed at minimum_depth, starting from that solution's time and position. Once
        // fixed_depth is non-null the check cannot fire again.
        while(true) {
            o = _locate(arrs, time, lat, lon, dep, autorefine, fixed_depth, badId);
            RtsOrigin _org = (RtsOrigin) o[0];
            if(fixed_depth == null && _org.getDepth() < minimum_depth){
                if(logger.isDebugEnabled()) logger.debug(String.format("LocSAT: depth %1$4.1f < %2$4.1f: setting to fixed depth %3$4.1f\n", _org.getDepth(), minimum_depth, minimum_depth));
                fixed_depth = minimum_depth;
                time = _org.getOriginTime().getTime() / 1000.0;
                lat = _org.getLat();
                lon = _org.getLon();
                dep = minimum_depth;
                continue;
            }
            break;
        }
        if (logger.isDebugEnabled()) {
            RtsOrigin _org = (RtsOrigin) o[0];
            logger.debug(String.format("LocSAT: After LocSAT, Origin=%s, lat=%6.2f, lon=%7.2f, depth=%.1f%s\n",
                    _org.originTime,
                    _org.lat, _org.lon, _org.depth, _org.dep_err != 0 ? "(" + _org.dep_err + ")" : " (Fixed)"));
        }
        return o;
    }
    
    public void setStations(Hashtable<String,AutoLocStation> stations) {
    	this.stations = stations;
        smap.buildStationMap(stations.values());
        
        initSites();
    }
	
	private Object[] _locate(List<RtsPhase> arrs_in, double time, double lat, double lon, double dep, int autorefine, Double fixed_depth, Vector<String> badId) throws LocationFailed
    {
        // A latitude beyond ±99 means no usable starting point, so LocSAT finds its own start;
        // otherwise the given lat/lon/depth are used.
        if(Math.abs(lat) > 99){
            //renew start point
            init_locator_params(null, fixed_depth);
        }
        else {
            // use initial location
            init_locator_params(new Object(), fixed_depth);
        }
        
        // Only arrivals flagged used reach the locator; unused ones are dropped here.
        List<RtsPhase> arrs = new ArrayList<RtsPhase>(arrs_in.size());
        for(RtsPhase rp : arrs_in)
            if (rp.used) arrs.add(rp); 
        
        Collections.sort(arrs);

        // At least one used arrival is required, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        RtsPhase first_arr = arrs.get(0);
        // Reference time for this run. Phase.parse receives it, and each travel time is stored
        // back as origin_time_init + datum, so data are offsets from this first sorted arrival.
        origin_time_init = first_arr.getPhaseTime().getTime() / 1000.0;

        double depth = dep;
        
        int nused = arrs.size();

        /*
         * location_init: A structure of initial locator parameters
    		--> cor_level        The depth phase correlation level:
                                -1 = depth phases uncorrelated.
                                 0 = simultaneous depth estimation assuming
                                     fixed PcP depth phase correlation with
                                     the primary P travel-time distribution.
                                 1 = fixed-depth travel-times stored in
                                     memory, assuming the fixing depth has
                                     fixed depth phase correlation.
                                 2 = All depth phases individually correlated
                                     with the fixing depth.
     					
    		--> lat_init         Initial latitude in degrees.
    		--> lon_init         Initial longitude in degrees.
    		--> depth_init       Initial depth in km.
    		--> u_data_to_use    Number of used data.
    		--> max_iterations   Maximum number of iterations allowed
    						     before convergence test fails.
    		--> use_location     A flag to indicate whether LocSAT will us
                                 the data in the "location" structure, if
                                 it is not overwritten;
                                 TRUE  = Yes
                                 FALSE = No
    		--> prefix           (character*80) The full path plus the
                                 prefix for the direct arrival travel-time
                                 tables [e.g. "/path/to/tables/local_tt"]
    		--> fix_depth        A flag to indicate whether LocSAT will use
                                 the fixed depth option to keep the depth
                                 from ranging during the location process;
                                 TRUE  = Yes
                                 FALSE = No
    		--> verbose          A flag to indicate whether LocSAT will echo
                                 the estimated locations and residuals to
                                 the output file, after each iteration;
                                 TRUE  = Yes
                                 FALSE = No
    							 Note that if the prev_orid < 0, then
                                 verbose will be reset to FALSE since we
                                 will not be computing any resolution
                                 information.
    		--> outfile_name     (character*80) The full path plus name of
                                 the output listing file. Only used when
                                 verbose = TRUE, if outfile_name = ' ',
                                 LocSAT will list to standard out.
                 
    		  NOTE: The following three items are used only if the
                  prev_orid has been specified.
                  The prev_orid is stored in the event pointer.

    		--> prev_orid        An initial reference origin id; only used
                                 if prev_orid > 0
    		--> conf_level       Confidence level for confidence ellipse,
                                 e.g. 0.90.
    		--> damp             Levenberg-Marquardt damping term. If < 0,
                                 LocSAT will auto adjust for damping.
                 
    		NOTE: The following two items are used only if the -1.0.le.damp
                 
    		--> est_std_error    An estimate of the standard error.
    		--> num_dof          Number of degrees of freedom.

    		--> outsize          The size of the output polygons for
                                 the location and the conf region.
         */
        
        // initial location of event
        locator_params.lat_init  = (float) lat;
        locator_params.lon_init  = (float) lon;
        locator_params.depth_init= (float) depth;
        num_data = nused;

        
        /*
         * initial origin, taken from initial locator params
         */
        origin.lat   = locator_params.lat_init;
        origin.lon   = locator_params.lon_init;
        origin.depth = locator_params.depth_init;
        
        // -1 marks every error term as not yet computed; parse_output relies on this through its
        // szz > 0 and stt >= 0 tests.
        origerr.sdobs = -1.f;
        origerr.smajax = -1.f; //ellipse semi-major axis
        origerr.sminax = -1.f;
        origerr.strike = -1.f; //ellipse horizontal extent, azimuth
        origerr.stime  = -1.f;
        origerr.sdepth = -1.f;
        origerr.sxx    = -1.f; //x=lon variance.
        origerr.sxz    = -1.f;
        origerr.syz    = -1.f;
        origerr.syy    = -1.f; //y=lat variance
        origerr.szz    = -1.f;
        origerr.sxy    = -1.f;
        origerr.stt    = -1.f;
        origerr.stx    = -1.f;
        origerr.sty    = -1.f;
        origerr.stz    = -1.f;
        
        /*
         * alloc memory for locating arrays
         */
        arrival = new LocSAT.Arrival[num_data];
        assoc = new LocSAT.Assoc[num_data];
        locator_errors = new LocSAT.Locator_errors[num_data];
        
        for (int i=0; i<num_data; i++) {
          arrival[i] = new LocSAT.Arrival();
          assoc[i] = new LocSAT.Assoc();
          locator_errors[i] = new LocSAT.Locator_errors();
        }
        /*
         * end of memory allocation
         */
        
        assoc[0].orid = 90000001; // initial origin id
        
        // Fixing depth is the given fixed depth, else the start depth. On the retry from locate,
        // both equal minimum_depth, so the fixed solution sits exactly there.
        locator_params.fixing_depth = fixed_depth != null ? fixed_depth.floatValue() : locator_params.depth_init;
        
        num_obs = 0;
        int n = 0;
        for(RtsPhase p : arrs) {
            if (n >= num_data) break;

            Phase ph = new Phase();
            ph.parse(origin_time_init, n, p, smap);
            
            if (ph.getDataType().equals("t")) {
                // num_obs is the slot index, not a count. Each travel-time row after the first
                // opens a new slot, while azimuth ("a") and slowness ("s") rows fill the slot of
                // the travel time before them. They must therefore follow their travel time in
                // arrs.
                if (n != 0) num_obs ++; // only one travel time per observation
                // arrival record
                arrival[num_obs].time = origin_time_init + ph.getDatum();
                arrival[num_obs].azimuth = -1.0f;
                arrival[num_obs].slow = -1.0f;
                arrival[num_obs].deltim = ph.getStdErr();
                arrival[num_obs].snr = (float) p.getSnr();

                // assoc record
                assoc[num_obs].timedef = ph.getArrivalType();
            }
            else if (ph.getDataType().equals("a")) {
                // arrival record
                arrival[num_obs].azimuth = ph.getDatum();
                arrival[num_obs].delaz = ph.getStdErr();
                // assoc record
                assoc[num_obs].azdef = ph.getArrivalType();
            }
            else if (ph.getDataType().equals("s")) {
                // horizontal slowness
                // arrival record
                arrival[num_obs].slow = ph.getDatum();
                arrival[num_obs].delslo = ph.getStdErr();
                // assoc record
                assoc[num_obs].slodef = ph.getArrivalType();
            }
            
            arrival[num_obs].arid = ph.getId();
            assoc[num_obs].arid = ph.getId();
            
            arrival[num_obs].sta = ph.getStationCode();
            assoc[num_obs].sta = ph.getStationCode();

            assoc[num_obs].phase    = ph.getPhase();
            n++;
        }
        
        // Turns the index of the last filled slot into a slot count. For example, 5 travel-time
        // rows leave num_obs at 4 and pass 5.
        ++num_obs;
        if (n >= 2500)
           logger.warn("Number of data greater than dimension: 2500, remaining Data ignored!");


        /*
         * begin location
         */
        int status = locSAT.locate_event(newnet, sites, num_sta, arrival, assoc, origin,
                origerr, locator_params, locator_errors, num_obs);

        // Any nonzero status from locate_event aborts this run with LocationFailed, including runs
        // started by the residual checks.
        if (status != 0)
            throw new LocationFailed("Failed to locate event");
        /*
         * end of location
         */
        
        /*
         * output required information
         */
        RtsOrigin org = null;
        List<RtsPhase> _arrs = null; //used phases
        Object[] o = parse_output();
        org = (RtsOrigin) o[0];
        _arrs = (List<RtsPhase>) o[1];
        
        // The arid is read back as an index into the sorted used list, so it must be the position
        // n given to Phase.parse. The phase's own id then replaces it.
        for(RtsPhase _a : _arrs) {
            int i = Integer.parseInt(_a.id);
            
            // add omitted fields to _a
            RtsPhase a = arrs.get(i);
            _a.setChanCode(a.getChanCode());
            _a.setRecType(a.getRecType());
            _a.setPhaseTime(a.getPhaseTime());
            _a.id = a.id;
        }
        
        double sum = 0.0;        
        for (RtsPhase a : _arrs) {
            // Residuals are weighted by distance in degrees (km / 111.19). For example, 222.38 km
            // counts as 2 degrees.
            double x = a.getResi() * RtsOrigin.distWeight(a.getDistance() / 111.19);
            sum += x * x;
        }
        org.rms_res =  (float) Math.sqrt(sum / _arrs.size());
        // The sign of autorefine picks the method and its size counts the rounds left; each round
        // moves it one step toward 0. For example, 3 allows up to 3 relocations. No refinement is
        // done when the weighted rms is 20 or more.
        if (autorefine != 0 && org.rms_res < 20F) {
            if (autorefine < 0)
                o = check_residuals_hwh(org, _arrs, autorefine + 1, badId);
            else
                o = check_residuals(org, _arrs, autorefine - 1, badId);
        }
        return o;
    }

    /**
     * Removes only the single largest used residual per round, then relocates with depth free and
     * a 10 km minimum depth.
     */
    private Object[] check_residuals(RtsOrigin org, List<RtsPhase> arrs, int autorefine, Vector<String> badId) throws LocationFailed
    {
        double worst_res = 0;
        RtsPhase worst_arr = null;
        // find worst residual
        for (RtsPhase arr : arrs) {
            if (!arr.used) continue;
            if (Math.abs(arr.getResi()) > worst_res) {
                worst_res = Math.abs(arr.getResi());
                worst_arr = arr;
            }
        }
        // No removal when the worst residual is under 6 s, when 6 or fewer arrivals are left, or
        // when confreg_timerr exceeds 1.5.
        if (worst_res < 6 || arrs.size() <= 6 || org.confreg_timerr > 1.5) {
            return new Object[] {org, arrs};
        }

        // rerun solution
        List<RtsPhase> _arrs = new ArrayList<RtsPhase>();
        for (RtsPhase p : arrs) _arrs.add(p);
        // remove data with big residual
        worst_arr.used = false;
        // badId collects every arrival removed across all rounds; a null badId skips the
        // bookkeeping.
        if (badId != null)
            badId.add(worst_arr.id);
        
        double time, lat, lon, dep;
        time = org.getOriginTime().getTime() / 1000.0;
        lat = org.getLat();
        lon = org.getLon();
        dep = org.getDepth();
        
        return locate(_arrs, time, lat, lon, dep, autorefine, null, 10.0, badId);
    }
    
    /**
     * Removes several picks in one round. Past the first NUM_NEAR used entries, a residual above 3
     * s is enough; anywhere in the list, above 6 s is enough.
     */
    private Object[] check_residuals_hwh(RtsOrigin org1, List<RtsPhase> arrs, int autorefine, Vector<String> badId) throws LocationFailed
    {
        final double BAD_RES = 3.0; // 3.0 秒
        final int NUM_NEAR = 4;     // 从近到远
        final int MIN_PHA = 6;      // 至少保留的到时数
        
        if (arrs.size() <= MIN_PHA)
            return new Object[] {org1, arrs};

        // i counts only used entries, so "near" means the first four used ones in list order.
        int i = 0;
        int sz = arrs.size();
        
        int ncount = 0;
        for (RtsPhase arr : arrs) {
            if (!arr.used) continue;
            float res = Math.abs(arr.getResi());
            if ((res > BAD_RES && i >= NUM_NEAR) || res > 2.0 * BAD_RES) {
                arr.used = false;
                if (badId != null) badId.add(arr.id);
                ncount++;
                logger.info(String.format("Remove worse pick: %s, resi=%.1f", arr.id, arr.getResi()));
                // Stops once more than 10 have been removed, or once sz minus the removals falls
                // below MIN_PHA. sz includes entries that were already unused.
                if (ncount > 10 || sz - ncount < MIN_PHA) // 剔除10个阈值内
                    break;
            }
            i++;
        }
        
        // When autorefine is already 0, removed picks stay marked unused in the returned list, but
        // no relocation runs.
        if(ncount == 0 || autorefine == 0) 
            return new Object[] {org1, arrs};

                double time, lat, lon, dep;
                
                List<RtsPhase> _arrs = new ArrayList<RtsPhase>(arrs.size());
                for(RtsPhase p : arrs) _arrs.add(p);
                
                time = org1.getOriginTime().getTime() / 1000.0;
                lat = org1.getLat();
                lon = org1.getLon();
                dep = org1.getDepth();
                
                return locate(_arrs, time, lat, lon, dep, autorefine, null, 10.0, badId);
    }

    /**
     * Site codes are the mapped codes from smap, the same mapping Phase.parse and parse_output
     * use. setStations must build the map before this runs.
     */
    private void initSites() {
        num_sta = 0;
        for(BasicStation bs : stations.values()) {
            sites[num_sta] = new LocSAT.Site();
            sites[num_sta].sta = smap.getStation(bs.getNet(), bs.getSta());
            sites[num_sta].lat = (float) bs.getLat();
            sites[num_sta].lon = (float) bs.getLon();
            sites[num_sta].elev= (float) bs.getAlt();
            num_sta++;
            if (num_sta >= 2500){
                logger.warn("Number of stations greater than dimension 2500 remaining Stations ignored!");
                break;
            }
        }
    }
    
    /**
     * start serves only as a flag: non-null means the given start location is used.
     */
    private void init_locator_params(Object start, Double fixed_depth) {
        locator_params.prefix = tablePrefix;
        locator_params.cor_level = 0;
        if (start != null) locator_params.use_location = true; // true: actual given lat/lon/depth/time as input
        else               locator_params.use_location = false;
        if (fixed_depth != null) locator_params.fix_depth = true; // true: perform fixed-depth looking
        else                     locator_params.fix_depth = false;
        
        locator_params.verbose = verbose;
        if(locator_params.verbose)
            locator_params.outfile_name = locsatOut;
        
        locator_params.conf_level = .90f; // confidence level (probability)
        locator_params.damp = -1.0f; // Levenberg-Marquardt damping term. If < 0, LocSAT will auto adjust for damping
        locator_params.est_std_error = 2.4f;    //An estimate of the standard error.
        locator_params.num_dof = 8;    //Number of degrees of freedom.

        locator_params.max_iterations = maxIterations;
    }

    private Object[] parse_output() {
        RtsOrigin org = new RtsOrigin();
        List<RtsPhase> arrs = new ArrayList<RtsPhase>(128);
        
        org.lat = origin.lat;
        org.lat_err = (float) Math.sqrt(origerr.syy);
        org.lon = origin.lon;
        org.lon_err = (float) Math.sqrt(origerr.sxx);
        org.depth = origin.depth;
        // dep_err is 0 for a fixed depth and -1 when the depth is not resolved. locate prints
        // "(Fixed)" whenever dep_err is 0.
        if (!locator_params.fix_depth){
            if (origerr.szz > 0) //szz=-1 if the depth not determined
                org.dep_err = (float) Math.sqrt(origerr.szz);
            else
                org.dep_err = -1;
        }
        else
            org.dep_err = 0;

        org.originTime = new Date((long)(origin.time * 1000));
        // time_err is left at its default when stt is still negative.
        if (origerr.stt >= 0)
            org.time_err = (float) Math.sqrt(origerr.stt);
        org.confreg_semmaj = origerr.smajax;
        org.confreg_semmin = origerr.sminax;
        org.confreg_majaxi = origerr.strike;

        // check_residuals reads this value and stops refining when it is above 1.5.
        org.confreg_timerr = origerr.stime;
        org.max_azimuth_gap = origin.igap;
        
        //loop through all the phases
        for (int i=0;i<num_data; i++) {
        	RtsPhase p = new RtsPhase();
        	p.id = "" + arrival[i].arid;
            String net_sta = smap.getNetStation(arrival[i].sta);
            // smap must return a "NET.STA" form, because the split happens at the first dot.
            int idx = net_sta.indexOf('.');
            p.setNetCode(net_sta.substring(0, idx));
            p.setStationCode(net_sta.substring(idx + 1));
            p.setPhaseName(assoc[i].phase);
            p.setResi(assoc[i].timeres);
            // delta is in degrees and converted at 111.19 km per degree. For example, 1.5 gives
            // 166.785 km.
            p.setDistance(assoc[i].delta * 111.19F);
            p.setAzimuth(assoc[i].esaz);
            p.imp = assoc[i].timeImp; // 权重
            p.setPhaType(0);
            p.setSnr(arrival[i].snr);
            arrs.add(p);
        }
        // Region name and Flinn-Engdahl number come from the final epicentre.
        org.location = RegionsFE.getRegionName(org.lat, org.lon);
        org.feNum = RegionsFE.getFeGeoRegionNum(org.lat, org.lon);
        
        return new Object[]{org, arrs};
    }

    public String getLocsatCtl() {
        return locsatCtl;
    }

    public void setLocsatCtl(String locsatCtl) {
        this.locsatCtl = locsatCtl;
    }

    public String getLocsatIn() {
        return locsatIn;
    }

    public void setLocsatIn(String locsatIn) {
        this.locsatIn = locsatIn;
    }

    public String getLocsatOut() {
        return locsatOut;
    }

    public void setLocsatOut(String locsatOut) {
        this.locsatOut = locsatOut;
    }

    public String getLocsatSta() {
        return locsatSta;
    }

    public void setLocsatSta(String locsatSta) {
        this.locsatSta = locsatSta;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    /**
     * Test harness that reads a station file and an event phase file, then locates once with
     * refinement on.
     */
    public static void main(String[] args) throws Exception {
        
        String line=null;
        
        LocSATWrapper wrapper = new LocSATWrapper();
        
        Hashtable<String,AutoLocStation> stations = new Hashtable<String,AutoLocStation>();
        
        List<RtsPhase> arrs_in = new ArrayList<RtsPhase>();
        double time = 0.0;
        double lat = 5.714;
        double lon = 93.350;
        double dep = 33.0;
        int autorefine = 1;
        Double fixed_depth = null;
        double minimum_depth = 10;
        wrapper.setMaxIterations(40);
        
        // Read stations
        BufferedReader br;
        br = new BufferedReader(new FileReader("TestCase/LocSATWrapper/sta"));
        while ((line = br.readLine()) != null) {
            Station s = new Station();
            s.parse(line);
            
            AutoLocStation bs = new AutoLocStation();
            bs.setLat(s.getLat());
            bs.setLon(s.getLon());
            bs.setAlt(s.getElev());
            bs.setNet("XX");
            bs.setSta(s.getStationCode());
            // Keys are "XX/" plus the station code, with every station put in network XX.
            stations.put("XX/" + s.getStationCode(), bs);
        }
        br.close();

        // Read test data for event 3
        br = new BufferedReader(new FileReader("TestCase/LocSATWrapper/in.3bad"));
        line = br.readLine(); // read header
        PhaseDataHeader pdh = new PhaseDataHeader();
        pdh.parse(line);
        time = pdh.getOriginTimeInit();
        lat = pdh.getLatInit();
        lon = pdh.getLonInit();
        dep = pdh.getDepthInit();
        
        int n = 0;
        while ((line = br.readLine()) != null) {
            Phase ph = new Phase();
            ph.parse(line);
            RtsPhase p = new RtsPhase();
            
            p.id = "" + n;
            p.setNetCode("XX");
            p.setStationCode(ph.getStationCode());
            p.setChanCode("BHZ");
            p.setRecType(1);
            p.setPhaseName(ph.getPhase());
            long ms = (long) ((time + ph.getDatum()) * 1000);
            p.setPhaseTime(new Date(ms));
            p.setPhaType(0);
            if(ph.getArrivalType().equals("d"))
            	p.setWeight(1);
            else
            	p.setWeight(0);
            
            // Every test phase enters as used, so all take part in the first location.
            p.used = true;
            arrs_in.add(p);

            n++;
        }
        br.close();

        wrapper.setTablePrefix("/usr/local/jopens/lib/locsat/tables/tab");
        wrapper.setLocsatOut("/tmp/locsat_out");

        wrapper.setStations(stations);
        wrapper.setVerbose(true);
        wrapper.locate(arrs_in, time, lat, lon, dep, autorefine, fixed_depth, minimum_depth, null);

    }

}
