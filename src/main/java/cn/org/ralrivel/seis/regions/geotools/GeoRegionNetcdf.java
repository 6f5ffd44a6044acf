package cn.org.ralrivel.seis.regions.geotools;

import java.io.File;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.nc2.NetcdfFile;

import cn.org.ralrivel.seis.regions.RegionsFE;
import cn.org.ralrivel.util.PropsUtil;

/**
 * Name of the region at a point, from the NetCDF grid cfg/georegion.nc: byte region(lat, lon)
 * holds the 1-based row of char name(region, name_len) at each cell centre, 0 for sea; lat and
 * lon hold the centres, evenly spaced. Sea cells, points off the grid and a missing file take
 * RegionsFE's name.
 */
public class GeoRegionNetcdf {

	static Logger logger = Logger.getLogger(GeoRegionNetcdf.class);

	private static boolean loaded;
	private static Array region;
	private static String[] names;
	private static double lat0, lon0, dlat, dlon;
	private static int nlat, nlon;

	private GeoRegionNetcdf() {
	}

	public static String getPointName(double lat, double lon) {
		load();
		if (region != null) {
			int r = (int) Math.round((lat - lat0) / dlat), c = (int) Math.round((lon - lon0) / dlon);
			if (r >= 0 && r < nlat && c >= 0 && c < nlon) {
				int n = region.getInt(r * nlon + c);
				if (n > 0)
					return names[n - 1];
			}
		}
		return RegionsFE.getFeGeoRegionName(lat, lon);
	}

	private static synchronized void load() {
		if (loaded)
			return;
		loaded = true;
		File f = new File(PropsUtil.getPath("seis", "cfg"), "georegion.nc");
		try {
			NetcdfFile nc = NetcdfFile.open(f.getPath());
			try {
				Array la = nc.findVariable("lat").read(), lo = nc.findVariable("lon").read();
				nlat = (int) la.getSize();
				nlon = (int) lo.getSize();
				lat0 = la.getDouble(0);
				lon0 = lo.getDouble(0);
				dlat = (la.getDouble(nlat - 1) - lat0) / (nlat - 1);
				dlon = (lo.getDouble(nlon - 1) - lon0) / (nlon - 1);
				ArrayChar nm = (ArrayChar) nc.findVariable("name").read();
				names = new String[nm.getShape()[0]];
				for (int i = 0; i < names.length; i++)
					names[i] = nm.getString(i).trim();
				region = nc.findVariable("region").read();
			} finally {
				nc.close();
			}
		} catch (Exception e) {
			logger.warn("Cannot read " + f + ", using RegionsFE names", e);
			region = null;
		}
	}
}
