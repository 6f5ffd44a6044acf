/*
 * Writes a beam list file with one line per beam giving latitude, longitude, depth, diameter,
 * maximum station distance and 8. The command line is parsed in ui into the grid fields, and ui
 * then calls make, which reads only those fields. make first lays a grid at the default depth,
 * either over the whole globe or over a latitude/longitude box, with a single beam at each pole
 * the range reaches. When a catalog is set, events above magnitude 4.5 are sorted into four depth
 * bands. Every grid point within a beam diameter of such an event is then written again at that
 * band's depth.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.io.CommentReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class MakeBeams {
    /**
     * Equality and hash both use the comma-joined text of all six fields, so two beams with the
     * same numbers collapse to one Hashtable key. Ordering looks only at depth, then latitude,
     * then longitude.
     */
    private static class Beam implements Comparable<Beam> {
        public double dep, lat, lon, diam, xd, nmin;

        public Beam(double dep, double lat, double lon,
                    double diam, double xd, double nmin) {
            this.dep = dep;
            this.lat = lat;
            this.lon = lon;
            this.diam = diam;
            this.xd = xd;
            this.nmin = nmin;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public boolean equals(Object anObject) {
            if (this == anObject) {
                return true;
            }

            if (anObject instanceof Beam) {
                return toString().equals(anObject.toString());
            }

            return false;
        }

        public String toString() {
            return dep + "," + lat + "," + lon + "," + diam + "," + xd + "," + nmin;
        }

        public int compareTo(Beam o) {
            // signum keeps small gaps distinct: a depth gap of 0.5 would cast straight to 0 and
            // tie, but its signum is 1.0, which casts to 1.
            int depCmp = (int) Math.signum(dep - o.dep);

            if (depCmp != 0) { // dep: ascending order
                return depCmp;
            }

            int latCmp = (int) Math.signum(lat - o.lat);

            if (latCmp != 0) { // lat: ascending order
                return latCmp;
            }

            int lonCmp = (int) Math.signum(lon - o.lon);

            return lonCmp; // lon: ascending order
        }
    }

    /**
     * Defaults cover the globe at depth 33 km with a grid step dd of 3 degrees and a diameter of
     * 4.5 degrees. diam is derived from dd only here and in ui, so changing dd anywhere else
     * leaves diam stale.
     */
    private double latMin = -90.0, latMax = 90.0, lonMin = 0.0, lonMax = 360.0,
                                  dep = 33, dd = 3, xd = 180, diam = 1.5 * dd;
    private String catalog = null, beamFile = "beams.txt";

    public void make() throws IOException {
        // Opening the writer truncates any existing beam file before a single beam is built.
        PrintWriter pw = new PrintWriter(new File(beamFile));
        List<Beam> beams = new LinkedList<Beam>();

        // The south pole gets one beam at longitude 0 and is listed first.
        if (latMin == -90.0) { // south pole
            beams.add(new Beam(dep, -90.0, 0.0, diam, xd, 8));
        }

        if (latMin == -90.0 && latMax == 90.0) { // cover globe
            // With dd = 3, nlat is 30 and dlat is 3.0, so n runs from -29 to 29, giving 59 rows
            // from -87 to 87.
            int nlat = (int) (90.0 / dd + 0.5);

            double dlat = 90.0 / nlat;

            for (int n = 1 - nlat; n < nlat; n++) { // poles excluded
                double lat = dlat * n;
                // Beams per row follow cos(lat), which keeps the ground spacing near dd. The
                // equator gets round(120) = 120 beams 3 degrees apart, and latitude 60 gets 60
                // beams 6 degrees apart.
                int nlon = (int) (360.0 / dd * Math.cos(lat * Math.PI / 180.0) + 0.5);
                double dlon = 360.0 / nlon;

                // m stops below nlon because 360 would repeat longitude 0.
                for (int m = 0; m < nlon; m++) {
                    double lon = dlon * m;
                    beams.add(new Beam(dep, lat, lon, diam, xd, 8));
                }
            }
        } else { // part globe
            // For latitudes 20..40 with dd = 3, nlat = round(6.67) = 7 and dlat = 20/7 ≈ 2.857.
            // Rows n = 0..7 then include both 20 and 40.
            int nlat = (int) ((latMax - latMin) / dd + 0.5);
            double dlat = (latMax - latMin) / nlat;

            // The poles get their single beam above and below, so their rows are skipped here. A
            // row keeps at least one step, so both ends of its range are written even near a pole.
            for (int n = latMin == -90.0 ? 1 : 0; n < (latMax == 90.0 ? nlat : nlat + 1); n++) { // 0..nlat, poles excluded
                double lat = dlat * n + latMin;
                int nlon = Math.max(1, (int) ((lonMax - lonMin) / dd *
                                  Math.cos(lat * Math.PI / 180.0) + 0.5));
                // For longitudes 100..120 at latitude 30, nlon = round(20/3 × 0.866) = 6 and dlon
                // ≈ 3.333. With m running 0..6 that gives 7 points, and 120 is included.
                double dlon = (lonMax - lonMin) / nlon;

                for (int m = 0; m < nlon + 1; m++) { // 0..nlon
                    double lon = dlon * m + lonMin;
                    beams.add(new Beam(dep, lat, lon, diam, xd, 8));
                }
            }
        }

        // The north pole beam is added last.
        if (latMax == 90.0) { // north pole
            beams.add(new Beam(dep, 90.0, 0.0, diam, xd, 8));
        }

        for (Beam b : beams) {
            // The fifth column is the field xd and the last is the literal 8, not each beam's own
            // xd and nmin.
            pw.format("%1$6.2f %2$6.2f %3$5.1f %4$5.2f %5$5.1f 8\n", b.lat, b.lon,
                      b.dep, b.diam, xd);
        }

        // Flushing puts the grid into the file before the catalog pass, which can throw while
        // parsing.
        pw.flush();

        if (catalog != null) {
            CommentReader cr = new CommentReader(new FileReader(catalog));

            List<CatalogEvent> lst = new LinkedList<CatalogEvent>();

            String line = null;

            // Tokens are split on commas and spaces. The first four are skipped, then latitude,
            // longitude, magnitude and depth are read. A line with fewer than eight tokens throws.
            while ((line = cr.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ", ");
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();

                double lat = Double.parseDouble(st.nextToken());
                double lon = Double.parseDouble(st.nextToken());
                double mag = Double.parseDouble(st.nextToken());
                double z = Double.parseDouble(st.nextToken());
                // The test is strictly greater, so a magnitude of exactly 4.5 is dropped.
                if (mag > 4.5) lst.add(new CatalogEvent(lat, lon, mag, z));
            }

            cr.close();

            // Keyed by beam value, so a grid point near several events is written only once per
            // depth. The stored count starts at 0 on the first hit and is never read.
            Hashtable<Beam, Integer> dep_beams = new Hashtable<Beam, Integer>(1024);

            // Band bdep covers (bdep − 75, bdep + 75]. For example, 150 takes 75 < z ≤ 225, and an
            // event at 225.1 goes to 300. Events at 75 km or shallower, or deeper than 675 km, add
            // no beam.
            double dz = 75.0;

            for (double bdep : new double[] {
                         150.0, 300.0, 450.0, 600.0
                 }) {
                for (CatalogEvent e : lst) {
                    if (bdep - dz < e.z && e.z <= bdep + dz) {
                        for (Beam b : beams) {
                            SphereUtil.DELTAI di = SphereUtil.deltai(b.lat, b.lon, e.lat, e.lon);

                            // The distance from deltai is compared directly with the beam
                            // diameter, which ui sets in degrees.
                            if (di.delta <= b.diam) {
                                // The deep beam keeps the grid point's position and diameter but
                                // takes the band's depth.
                                Beam beam = new Beam(bdep, b.lat, b.lon, b.diam, xd, 8);

                                if (dep_beams.get(beam) == null) {
                                    dep_beams.put(beam, 0);
                                } else {
                                    int c = dep_beams.get(beam) + 1;
                                    dep_beams.put(beam, c);
                                }
                            }
                        }
                    }
                }
            }

            Set<Beam> set = dep_beams.keySet();
            List<Beam> xbeams = new LinkedList<Beam> ();

            for (Beam beam : set) {
                xbeams.add(beam);
            }

            // Hashtable iteration order is unspecified, so the keys are sorted to write deep beams
            // by depth, then latitude, then longitude.
            Collections.sort(xbeams);

            for (Beam b : xbeams) {
                pw.format("%1$6.2f %2$6.2f %3$5.1f %4$5.2f %5$5.1f 8\n", b.lat, b.lon,
                          b.dep, b.diam, xd);
            }
        }

        pw.close();
    }


    /**
     * Options are applied in a fixed order, whatever order they appear in on the command line.
     * With no arguments, or with -help, usage is printed and the JVM exits with -1.
     */
    public void ui(String[] args) throws Exception {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option global = new Option("global", "global beam");
        Option lat = OptionBuilder.withArgName("min max").hasArgs(2)
                     .withDescription("set min and max lat").create("lat");
        Option lon = OptionBuilder.withArgName("min max").hasArgs(2)
                     .withDescription("set min and max lon").create("lon");
        Option diamOpt = OptionBuilder.withArgName("diam").hasArg().
                      withDescription("set diameter in degree").create("diam");
        Option maxd = OptionBuilder.withArgName("xd").hasArg().
                      withDescription("maximum distance of stations relative to trigger").
                      create("xd");
        Option depth = OptionBuilder.withArgName("depth").hasArg().
                      withDescription("default depth in km").create("depth");
        Option deep = OptionBuilder.withArgName("catalog").hasArg().
                withDescription("use deep events to generate beams").create("deep");
        Option outFile = OptionBuilder.withArgName("beams_file").hasArg().
                      withDescription("output beams file.").create("o");

        OptionGroup operationGroup = new OptionGroup();
        operationGroup.addOption(help);
        options.addOption(lat).addOption(lon).addOption(diamOpt).addOption(maxd).
                addOption(depth).addOption(deep).addOption(global).addOption(outFile).
                addOptionGroup(operationGroup);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = parser.parse(options, args);

        if (args.length == 0 || cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("MakeBeams", options);
            System.exit(-1);
        }

        {
            if (cmd.hasOption(depth.getOpt())) {
                String param = cmd.getOptionValue(depth.getOpt());
                dep = Double.parseDouble(param);
            }

            // -diam sets the grid step, and the beam diameter becomes 1.5 times that step. For
            // example, -diam 2 gives a 2 degree grid and 3 degree beams.
            if (cmd.hasOption(diamOpt.getOpt())) {
                String param = cmd.getOptionValue(diamOpt.getOpt());
                dd = Double.parseDouble(param);
                diam = 1.5 * dd;
            }

            if (cmd.hasOption(maxd.getOpt())) {
                String param = cmd.getOptionValue(maxd.getOpt());
                xd = Double.parseDouble(param);
            }

            if (cmd.hasOption(deep.getOpt())) {
                String param = cmd.getOptionValue(deep.getOpt());
                catalog = param;
            }

            if (cmd.hasOption(outFile.getOpt())) {
                String param = cmd.getOptionValue(outFile.getOpt());
                beamFile = param;
            }

            if (cmd.hasOption(lat.getOpt())) {
                // -lat and -lon each take two values, read as min then max.
                String[] mm = cmd.getOptionValues(lat.getOpt());
                latMin = Double.parseDouble(mm[0]);
                latMax = Double.parseDouble(mm[1]);
            }

            if (cmd.hasOption(lon.getOpt())) {
                String[] mm = cmd.getOptionValues(lon.getOpt());
                lonMin = Double.parseDouble(mm[0]);
                lonMax = Double.parseDouble(mm[1]);
            }

            // -global is applied last, so it overrides -lat, -lon, -diam and -xd. It sets a 5
            // degree step with a diameter of 0.8 × 5 = 4.0.
            if (cmd.hasOption(global.getOpt())) {
                System.out.println("set global option.");

                latMin = -90;
                latMax = 90;
                lonMin = 0;
                lonMax = 360;

                dd = 5;
                diam = 0.8 * dd;
                xd = 180.0;
            }
        }
        make();
    }

    public static void main(String[] args) throws Exception {
        MakeBeams mb = new MakeBeams();
        mb.ui(args);
    }

    /**
     * A catalog entry whose depth z is compared against the band limits in km.
     */
    private static class CatalogEvent {
        public double lat, lon, mag, z;

        public CatalogEvent(double lat, double lon, double mag, double z) {
            this.lat = lat;
            this.lon = lon;
            this.mag = mag;
            this.z = z;
        }
    }

    public void setBeamFile(String beamFile) {
        this.beamFile = beamFile;
    }

    /**
     * A non-null catalog turns on the deep-event pass in make.
     */
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }
}
