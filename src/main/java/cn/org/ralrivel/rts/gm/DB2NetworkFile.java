/*
 * Reads the stations of the dataless volume returned by the injected SeedVolumeService and writes
 * them as a tab-separated table: one header line, then one row per station that has at least one
 * channel. Network, station, latitude, longitude and elevation come from the station's blockette
 * 50, while stream and location come from its first channel's blockette 52. Type and response file
 * are fixed. setSvs must be called before process; main does this by loading a Spring context and
 * fetching the configured bean.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.jopens.entity.SeedConfig;
import cn.org.ralrivel.jopens.entity.seed.Station;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.util.Log4jConfig;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Writes the station list of the default dataless volume as a network file.
 */
public class DB2NetworkFile {
    static Logger logger = Logger.getLogger(DB2NetworkFile.class);

    private SeedVolumeService svs;

    public SeedVolumeService getSvs() {
        return svs;
    }

    public void setSvs(SeedVolumeService svs) {
        this.svs = svs;
    }

    public void process(String networkFile) throws IOException {
        // Creating the writer replaces any existing file at that path, and the finally block
        // closes it even when a station row throws.
        FileWriter fw = new FileWriter(networkFile);
        try {
            fw.write("#NET\tSTA\tLOC\tSTREAM\tLat.\tLong.\t\tAlt.\tTYPE\tGAIN\t\tRESP_File\n");

            String net = "IA";
            String sta = null;
            String loc = "00";
            String stream = null;
            double lat = -1;
            double lon = -1;
            double elev = -1;
            double gain = -1;
            String type = null;
            String rspFile = null;

            SeedConfig seedConfig = svs.findDefaultDataless(".*").getSeedConfig();
            for (Station s : seedConfig.getStation()) {
                net = s.getBlockette050().getNetworkCode();
                sta = s.getBlockette050().getStation();
                if (s.getChannel().size() == 0)
                    continue;
                // Stream is the first two characters of the first channel's code, so "BHZ" becomes
                // "BH". A code shorter than two characters throws and ends the whole run.
                stream = s.getChannel().get(0).getBlockette052().getChannel().substring(0, 2);
                loc = s.getChannel().get(0).getBlockette052().getLocation();
                if (loc.length() == 0) {
                    loc = "__";
                }
                lat = s.getBlockette050().getLatitude();
                lon = s.getBlockette050().getLongitude();
                elev = s.getBlockette050().getElevation();
                type = "V";
                rspFile = "cfg/SAC_BBVS120.pz";
                // Gain is printed with %e, so a value of -1 appears as -1.000000e+00.
                fw.write(String.format("%s\t%s\t%s\t%s\t%.3f\t%.3f\t\t%.1f\t%s\t%e\t%s\n",  net, sta, loc, stream, lat, lon, elev, type, gain, rspFile));
            }
        } finally {
            fw.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Log4jConfig.loadForMain("GMMain.properties");
        FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(new String[]{"db2net.xml"});
        DB2NetworkFile db2NetworkFile = (DB2NetworkFile) ctx.getBean("db2NetworkFile");
        db2NetworkFile.process("/tmp/gm_network.par");
        ctx.close();
    }
}
