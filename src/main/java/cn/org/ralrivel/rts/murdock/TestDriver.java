package cn.org.ralrivel.rts.murdock;

import java.io.BufferedReader;
import java.io.FileReader;

public class TestDriver {
	public static void main(String[] argrs) throws Exception {
		double startt=0.;
		double sr=100.;  //sample rate
		int datapts = (int) sr;  //sample per transfer
		int[] samps = new int[datapts];

		// Sized for one hour at 100 Hz (360000); a longer file overflows, a shorter one leaves
		// trailing zeros.
		int [] wf = new int[(int) (3600 * sr)];
		BufferedReader br = new BufferedReader(new FileReader("/tmp/GD_DGD_BHZ_2.txt"));
		String line=null;
		int i=0;
		while((line=br.readLine())!=null) {
			double a = Double.parseDouble(line);
			wf[i++] = (int) a;
		}
		br.close();

		DetectorDriver di = new DetectorDriver();
        di.setallparams(
        		(int) (0.2 * sr),
        		(int) (0.4 * sr), //ta1 - short sta
        		(int) (4. * sr),  //ta2 - long lta
        		24,   // pre-trig
        		16,   // post-trig
        		8,   // calc period
        		13,   // twosd
        		4,    // onset period
        		500,  // max on
        		1014, // tw
        		16);  // ring size in second

        String detnam = "SP";

        Filter filt;
        filt = new Null();

        // do select
        int k=0;
        int filtern = 1;

        // filtern is fixed at 1, so FfirSP40 with lookback 18 is used; default keeps Null with
        // k=0.
        switch(filtern) {
        case 1:
        	k=18; //lookback
        	filt=new FfirSP40();
        	break;
        case 2:
        	k=38; //lookback
        	filt=new FfirBB20();
        	break;
        case 3:
        	k=7; //lookback
        	filt=new FfirSP20();
        	break;
        case 4:
        	k=8; //lookback
        	filt=new F1();
        	break;
        case 5:
        	k=3; //lookback
        	filt=new Ffpav();
        	break;
		default:
			break;
		}
        di.create(k, 1, detnam, filt);

        // Bound is 3600-1, so the final second is never fed; transfer r starts at sample r*100 and
        // is stamped startt+r seconds.
        for(int r=0; r<(wf.length/sr-1); r++) {
        	// copy 1 transfer worth of data to samps
        	System.arraycopy(wf, r*samps.length, samps, 0, samps.length);
        	di.feed(startt+r, samps, sr);
        }
	}
}
