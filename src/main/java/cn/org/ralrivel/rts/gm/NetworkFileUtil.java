/*
 * Converts a station description file, read as whitespace-separated tokens, into a network
 * parameter table with one row per recognised vertical prototype. process tracks the current
 * station name and the latest latitude, longitude and elevation. On each known Z prototype it sets
 * type, stream, gain and a response file path under the rts cfg directory, then prints and writes
 * a row. Network and location are fixed at IA and 00, and each row uses whatever coordinates were
 * read last.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class NetworkFileUtil {

	static Logger logger = Logger.getLogger(NetworkFileUtil.class);
	
	
	/**
	 * The header is written before the input is opened and both are closed in finally, so a
	 * missing input file still leaves a header-only output.
	 */
	public void process(String naqsFile, String networkFile) throws IOException {
		FileWriter fw = new FileWriter(networkFile);
		Scanner sc = null;
		try {
			fw.write("#NET\tSTA\tLOC\tSTREAM\tLat.\tLong.\t\tAlt.\tTYPE\tGAIN\t\tRESP_File\n");

			sc = new Scanner(new File(naqsFile));

			String net = "IA", sta = null, loc = "00", stream = null;
			double lat = -1., lon = -1., elev = -1., gain = -1.;
			String type = null, rspFile = null;
			int status = -1;
			int nch = 0;

			while (sc.hasNext()){
				String key = sc.next();
				// Needs the tokens [ Station ] then Name, skips one token and takes the next as
				// the station name; the chained next() calls consume tokens even when the match
				// fails.
				if (key.equals("[") && sc.next().equals("Station") && sc.next().equals("]")) {
					if (sc.next().equals("Name")) {
						sc.next();
						sta = sc.next();
						status = 0;
						nch = 0;
					}
					continue;
				}

				// Each coordinate key skips one token before reading a double and bumps status; a
				// non-numeric value there throws InputMismatchException out of process.
				if (key.equals("Latitude")) {
					sc.next();
					lat = sc.nextDouble();
					status ++;
					continue;
				}

				if (key.equals("Longitude")) {
					sc.next();
					lon = sc.nextDouble();
					status ++;
					continue;
				}

				if (key.equals("Elevation")) {
					sc.next();
					elev = sc.nextDouble();
					status ++;
					continue;
				}

				if (key.equals("Prototype") && sc.next().equals("=")){
					String chan = sc.next();
					// Only prototypes with Z third and '-' fourth are considered, so horizontal
					// components give no row; e.g. BHZ-2 gives a type V, stream BH row with gain
					// 4.66130e8 and SAC_TRL40.pz, while BHN-2 is passed over.
					if (chan.charAt(2) == 'Z' && chan.charAt(3) == '-'){
						if (chan.equals("BHZ-1")){
							type = "V";
							stream = "BH";
							gain = 3.72902e8;
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_Trillium120P.pz").getAbsolutePath();
							status ++;
							nch ++;

						} else if (chan.equals("BHZ-2")){
							type = "V";
							stream = "BH";
							gain = 4.66130e8;
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_TRL40.pz").getAbsolutePath();
							status ++;
							nch ++;

						} else if (chan.equals("BHZ-3")){
							type = "V";
							stream = "BH";
							gain = 4.66130e8;
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_STS2.pz").getAbsolutePath();
							status ++;
							nch ++;

						} else if (chan.equals("BHZ-4")){
							type = "V";
							stream = "BH";
							gain = 6.2150e8;
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_BBVS120.pz").getAbsolutePath();
							status ++;
							nch ++;

						} else if (chan.equals("ACZ-1") || chan.equals("ACZ-3")){
							type = "A";
							stream = "BN";
							gain = 174828.9;  // TSA100S
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_TSA100S.pz").getAbsolutePath();
							status ++;
							nch ++;

						} else if (chan.equals("ACZ-2")) {
							type = "A";
							stream = "BN";
							gain = 204880.0;
							rspFile = new File(PropsUtil.getPath("rts", "cfg"), "SAC_BBAS2.pz").getAbsolutePath();
							status ++;
							nch ++;
						}

						// status reaches 4 after Latitude, Longitude, Elevation and one recognised
						// prototype. Resetting it to -1 means the coordinates must be seen again; nch
						// is reset too, so a later prototype writes a line only when recognised.
						if (status == 4 || nch > 0){
							status = -1;
							nch = 0;
							System.out.printf("%s %s %.3f %.3f %.1f %s %e  %s\n", 
									sta, stream, lat, lon, elev, type, gain, rspFile);
							fw.write(String.format("%s\t%s\t%s\t%s\t%.3f\t%.3f\t\t%.1f\t%s\t%e\t%s\n", 
									net, sta, loc, stream, lat, lon, elev, type, gain, rspFile));
						}
					}
				}
			}
		} finally {
			if (sc != null)
				sc.close();
			fw.close();
		}
	}


	/**
	 * Runs process on fixed input and output paths.
	 */
	public static void main(String[] args) throws Exception {
		NetworkFileUtil nfu = new NetworkFileUtil();
		nfu.process("/usr/local/gmi/gm/reference/Naqs28001.stn", "/tmp/gm_network.par");
	}

}
