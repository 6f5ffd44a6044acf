/*
 * Builds a simulation list of waveform files. readEWDetector loads the configured channels from
 * EWDetector.par, keyed "net.sta.loc.chan". generate then lists the given directory sorted by path
 * and writes one line for each file whose dot-separated name contains a configured channel. main
 * takes the directory and the output file as its two arguments.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.util.Log4jConfig;
import cn.org.ralrivel.util.PropsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class GenerateSimuCfg {

	static Logger logger = Logger.getLogger(GenerateSimuCfg.class);

	/**
	 * Channel key to fifth-column value; a repeated key keeps the last line's value.
	 */
	private Hashtable<String, Double> pckTbl = new Hashtable<String, Double>(64);

	public GenerateSimuCfg(){	

	}

	/**
	 * Each non-# line is read as whitespace columns net, sta, loc, chan and a number; a line with
	 * fewer columns throws NoSuchElementException.
	 */
	private void readEWDetector(String fname) throws IOException{

		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line = null;
		while( (line = br.readLine()) != null ) {
			if(line.startsWith("#")) continue;
			StringTokenizer st = new StringTokenizer(line);
			String net = st.nextToken();
			String sta = st.nextToken();
			String loc = st.nextToken();
			String chan = st.nextToken();
			double gain = Double.parseDouble(st.nextToken());
			String key = net + "." + sta + "." + loc + "." + chan;
			pckTbl.put(key, gain);
		}	
		br.close();

	}

	public void generate(File dir, File simuCfg) throws IOException{
		File path = PropsUtil.getPath("ewarn", "cfg");
		readEWDetector(new File(path, "EWDetector.par").getAbsolutePath());

		File[] sacFiles = dir.listFiles();
		Arrays.sort(sacFiles);

		PrintWriter pw = new PrintWriter(new FileWriter(simuCfg));

		for(int i=0;i<sacFiles.length;i++) {
			StringTokenizer st = new StringTokenizer(sacFiles[i].getName(), ".");
			// Example: in a.b.c.d.e.f.XX.ABC.00.BHZ.SAC the seventh to tenth segments give the key
			// XX.ABC.00.BHZ; names with fewer than 10 segments are skipped.
			if(st.countTokens() >= 10){
				// 文件名第7~10段为 net.sta.loc.chan，跳过前6段
				String net, sta, loc, chan;
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				net = st.nextToken();
				sta = st.nextToken();
				loc = st.nextToken();
				chan = st.nextToken();
				String key = net + "." + sta + "." + loc + "." + chan;
				Double gain = pckTbl.get(key);
				// Only the key's presence is tested; each written line holds the absolute path,
				// then 1.0, then 0.
				if(gain != null){
					// 只有在配置文件中存在的才生成
					// sac 全路径, gain, 时间偏移
					pw.printf("%s %f 0\n", sacFiles[i].getAbsolutePath(), 1.0);
				}
			}
		}

		pw.close();
	}

	public static void main(String[] args) throws IOException{

		Log4jConfig.loadForMain("SimuSac.properties");
		File dir = new File(args[0]);
		File simuCfg = new File(args[1]);
		GenerateSimuCfg gsc = new GenerateSimuCfg();
		gsc.generate(dir, simuCfg);
	}

}
