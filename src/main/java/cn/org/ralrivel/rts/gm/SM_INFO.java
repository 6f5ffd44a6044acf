package cn.org.ralrivel.rts.gm;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SM_INFO implements Serializable {

	private static final long serialVersionUID = 1L;
	// max number of RSA for each channel
	public static final int SM_MAX_RSA = 20; 

	// value for "null"
	public static final int SM_NULL = -1;

	// Data before publish
	public String sta;
	public String comp;
	public String net;
	public String loc;

	public String qid; // quake ID reported
	public String qauthor; // 'JMA','USGS',etc. indicate the source

	// stream related Data

	/** UNIX time for data */
	public double t; // start time for the group below, UNIX time
	/** Time when status last changes */
	public double talt; // time when status last changes, UNIX time
	/** Status code */
	public int altcode;
	public double pga; // mm/s**2, peak ground acceleration
	/** Time for the pga */
	public double tpga;
	public double pgv; // mm/s, peak ground velocity
	/** Time for the pgv */
	public double tpgv;
	public double pgd; // mm, peak ground displacement
	/** Time for the pgd */
	public double tpgd;

	public int nrsa; // number of RSA present
	/**
	 * The arrays always hold SM_MAX_RSA slots, and only the first nrsa entries are meaningful.
	 */
	public double pdrsa[] = new double[SM_MAX_RSA]; // damping percent, range
													// from [0-1.0]
	/** RSA values, one dimension for each pdrsa's value */
	public double rsa[] = new double[SM_MAX_RSA]; // mm/s**2, relative spectrum acceleration
	/** RSA peak time array, one dimension for each pdrsa's value */
	public double RSAPeakTime[] = new double[SM_MAX_RSA]; // UNIX time

	public SM_INFO() {

	}

	/**
	 * 生成SM_INFO的文本表示
	 * 
	 * @return SM_INFO的文本表示
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(String.format("SCNL: %s.%s.%s.%s\n", sta, comp, net, loc));
		// Seconds are scaled to milliseconds, and the cast drops anything finer than a
		// millisecond.
		sb.append(String.format("TIME: %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL\n", new Date((long) (t * 1000))));
		sb.append(String.format("ALT: %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL CODE: %2$d\n", 
				new Date((long) (talt * 1000)), altcode));
		// The date is the first argument, so the value is referenced as %2$.
		sb.append(String.format("PGA: %2$.4f TPGA: %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL\n", 
				new Date((long) (tpga * 1000)), pga));
		sb.append(String.format("PGV: %2$.4f TPGV: %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL\n", 
				new Date((long) (tpgv * 1000)), pgv));
		sb.append(String.format("PGD: %2$.4f TPGD: %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL\n", 
				new Date((long) (tpgd * 1000)), pgd));
		sb.append("RSA: ");
		for (int i = 0; i < nrsa; i++) {
			sb.append(String.format("%.4f/%.2f ", rsa[i], pdrsa[i]));
		}
		sb.append("\nTRSA:");
		for (int i = 0; i < nrsa; i++) {
			sb.append(String.format(" %1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL",
					new Date((long) (RSAPeakTime[i] * 1000))));
		}
		sb.append(String.format("\nQID: %s\n", qid));
		return sb.substring(0);
	}

	/**
	 * 将输入的文本解析得到SM_INFO
	 * 
	 * @param buf 输入的文本
	 * @return 解析得到的SM_INFO
	 */
	public static SM_INFO parse(String buf) {
		SM_INFO smInfo = new SM_INFO();
		// Both this parser and toString use the default time zone, so a round trip keeps times
		// only within the same zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

		/** 需要处理的关键字段正则表达式（含空格已经换行符） */
		String splitRegex = "SCNL:|\nTIME:|\nALT:|CODE:|\nPGA:|TPGA:|\nPGV:|TPGV:|\nPGD:|TPGD:|\nRSA:|\nTRSA:|\nQID:";
		// Text before "SCNL:" becomes values[0], so fields start at index 1. CODE: splits the ALT
		// line into its time and its code. The labels must appear in the order toString writes
		// them.
		String[] values = buf.split(splitRegex);

		// SCNL: 值处理
		String[] scnl = values[1].trim().split("\\.");
		smInfo.sta = scnl[0];
		smInfo.comp = scnl[1];
		smInfo.net = scnl[2];
		smInfo.loc = scnl[3];

		try {
			// TIME: 值处理
			Date time = df.parse(values[2].trim());
			smInfo.t = time.getTime() / 1000.0;

			// ALT_TIME: 和 ALTCODE: 值处理
			Date talt = df.parse(values[3].trim());
			smInfo.talt = talt.getTime() / 1000.0;
			smInfo.altcode = Integer.valueOf(values[4].trim());

			// PGA: 和 PGA_TIME 值处理
			smInfo.pga = Double.valueOf(values[5].trim());
			Date tpga = df.parse(values[6].trim());
			smInfo.tpga = tpga.getTime() / 1000.0;

			// PGV: 和 PGV_TIME 值处理
			smInfo.pgv = Double.valueOf(values[7].trim());
			Date tpgv = df.parse(values[8].trim());
			smInfo.tpgv = tpgv.getTime() / 1000.0;

			// PGD: 和 PGD_TIME 值处理
			smInfo.pgd = Double.valueOf(values[9].trim());
			Date tpgd = df.parse(values[10].trim());
			smInfo.tpgd = tpgd.getTime() / 1000.0;

			// RSA: 和 PD_RSA: 值处理
			String[] rsa = values[11].trim().split(" |/");
			// Each peak time contains a space, so it spans two tokens that are rejoined below.
			String[] trsa = values[12].trim().split(" ");
			// Tokens come in value/damping pairs, e.g. "12.3400/0.05 5.6700/0.10" gives 4 tokens
			// and nrsa 2. More than SM_MAX_RSA pairs do not fit the arrays.
			smInfo.nrsa = rsa.length / 2;
			for (int i = 0; i < smInfo.nrsa; i++) {
				smInfo.rsa[i] = Double.valueOf(rsa[2 * i].trim());
				smInfo.pdrsa[i] = Double.valueOf(rsa[2 * i + 1].trim());

				// TRSA:值处理
				Date dateRSA = df.parse(trsa[2 * i].trim() + " " + trsa[2 * i + 1].trim());
				smInfo.RSAPeakTime[i] = dateRSA.getTime() / 1000.0;
			}

			// QID: 值处理
			smInfo.qid = values[13].trim();
		}
		catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		return smInfo;
	}

}
