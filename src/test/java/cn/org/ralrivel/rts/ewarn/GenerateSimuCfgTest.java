/*
 * Checks that GenerateSimuCfg.generate, run on a directory of three empty files, writes only one
 * line. That line holds the absolute path of the time-stamped SC.ST01 file followed by 1.000000 0.
 * The file for station XX01 and the file without a time prefix are left out.
 */
package cn.org.ralrivel.rts.ewarn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class GenerateSimuCfgTest {

	@Test
	public void listsTheSacFilesOfChannelsInEWDetectorPar() throws Exception {
		File dir = Files.createTempDirectory("sac").toFile();
		File out = new File(dir, "simu.cfg");
		File st01 = new File(dir, "2026.351.11.33.00.0000.SC.ST01.00.HHZ.D.SAC");
		for (File f : new File[] { st01, new File(dir, "2026.351.11.33.00.0000.SC.XX01.00.HHZ.D.SAC"),
				new File(dir, "SC.ST02.00.HHZ.SAC") })
			f.createNewFile();
		try {
			new GenerateSimuCfg().generate(dir, out);
			assertEquals(Arrays.asList(st01.getAbsolutePath() + " 1.000000 0"), Files.readAllLines(out.toPath()));
		} finally {
			// This cleanup also removes simu.cfg, which generate wrote into the same directory.
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}
}
