/*
 * Builds IIR filter sets, one Filter per channel, in three ways: designing Butterworth-style
 * coefficients at run time through IIRFilter, with or without a shared cache, or choosing fixed
 * coefficient tables from ButterFilter by sample rate and a type code. buildIntensityFilter picks
 * one of three fixed seven-tap coefficient pairs held in this class. All members are static.
 * getButterFilter is the only user of the cache table.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.signal.ButterFilter;
import cn.org.ralrivel.signal.Filter;
import cn.org.ralrivel.signal.filter.design.IIRFilter;

import java.util.WeakHashMap;

/** 
 * 预先设计好的一些滤波器实例<br> 
 * */  
public class DummyFilter{  
      
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private DummyFilter(){}  
      
    /** 
     * butterworth bandposs filter <br> 
     *  
     * @param srate 
     *            sample rate <br> 
     * @param nchn 
     *            number of channel <br> 
     * @param filterType 
     *            filter type <br> 
     * @param order 
     *            filter order <br> 
     * @param fp1 
     *            freq1 <br> 
     * @param fp2 
     *            freq2 <br> 
     * @return Filter array <br> 
     *  
     */  
    public static Filter[] getButterFilter(double srate, int nchn, String filterType, int order, double fp1, double fp2) {  
        // Designs one filter per parameter set, caches it in tbl, and returns nchn new Filter
        // objects built from copies of the cached coefficients. Each channel and the cached entry
        // get separate arrays, so nothing done to one returned filter's coefficient arrays can
        // reach another or the cache. nchn of 0 returns an empty array.
        int i = 0;  
        Filter[] filter = new Filter[nchn];  
        for (i = 0; i < filter.length; i++) {  
            // The key is the same on every pass and is built from the parameters' default string
            // forms, e.g. srate 100, order 2, fp1 0.7, fp2 5 gives "100.0_<type>_2_0.7_5.0".
            String key = srate + "_" + filterType + "_" + order + "_" + fp1 + "_" + fp2;  
            // WeakHashMap may drop an entry once nothing else references its key string, so a miss
            // here can mean either a new parameter set or a dropped one; both lead to a fresh
            // design.
            Filter flt = tbl.get(key);  
            if (flt == null) {  
                IIRFilter iirFilter = new IIRFilter();  
                iirFilter.setFilterType(filterType);  
                // The IIRFilter is asked for twice the requested order, e.g. order 2 becomes 4.
                iirFilter.setOrder(order * 2);  
                iirFilter.setFreq1(fp1);  
                iirFilter.setFreq2(fp2);  
                iirFilter.setFreqPoints(250);  
                iirFilter.setRate(srate);  
                // Coefficients are only read after design() and filterGain() have both run on the
                // configured object.
                iirFilter.design();  
                iirFilter.filterGain();  
                double[] num = iirFilter.getNumCoeff();  
                double[] den = iirFilter.getDenCoeff();  
                // The designer's arrays are copied before being handed to the cached Filter.
                double[] b = new double[num.length];  
                System.arraycopy(num, 0, b, 0, num.length);  
                double[] a = new double[den.length];  
                System.arraycopy(den, 0, a, 0, den.length);  
                flt = new Filter(b, a);  
                tbl.put(key, flt);  
            }  
            double[] _b = flt.getNumCoef();  
            double[] _a = flt.getDenCoef();  
            double[] b = new double[_b.length];  
            System.arraycopy(_b, 0, b, 0, _b.length);  
            double[] a = new double[_a.length];  
            System.arraycopy(_a, 0, a, 0, _a.length);  
            filter[i] = new Filter(b, a);  
        }  
  
        return filter;  
    }  
      
    /**
     * Same design steps as getButterFilter but without the cache: a new IIRFilter is designed on
     * every call, and each of the nchn filters receives its own copy of the numerator and
     * denominator arrays.
     */
    public static Filter[] buildButterFilter(double srate, int nchn, String filterType, int order, double fp1, double fp2) {  
        int i = 0;  
        Filter[] filter = new Filter[nchn];  
        IIRFilter iirFilter = new IIRFilter();  
        iirFilter.setFilterType(filterType);  
        iirFilter.setOrder(order * 2);  
        iirFilter.setFreq1(fp1);  
        iirFilter.setFreq2(fp2);  
        iirFilter.setFreqPoints(250);  
        iirFilter.setRate(srate);  
        iirFilter.design();  
        iirFilter.filterGain();  
        double[] num = iirFilter.getNumCoeff();  
        double[] den = iirFilter.getDenCoeff();  
          
        for (i = 0; i < filter.length; i++) {  
            double[] b = new double[num.length];  
            System.arraycopy(num, 0, b, 0, num.length);  
            double[] a = new double[den.length];  
            System.arraycopy(den, 0, a, 0, den.length);  
            filter[i] = new Filter(b, a);     
        }  
        return filter;  
    }  
      
    /**
     * Chooses precomputed ButterFilter tables by type (0, 1 or 2) and srate (10, 20, 25, 40, 50 or
     * 100). For type 0 an unlisted rate falls back to the 10 tables, and for types 1 and 2 to the
     * 100 tables. Any other type leaves every array entry null. The same static table arrays are
     * passed to every channel's Filter.
     */
    public static Filter[] buildFilter(int srate, int nchn, int type)  
    {  
        Filter[] filter = new Filter[nchn];  
        int i = 0;  
        for(i=0; i<nchn; i++)  
        {  
            if( type == 0 )  
                switch(srate)  
                {  
                case 10:  
                    filter[i] = new Filter(ButterFilter.B_10_4, ButterFilter.A_10_4);  
                    break;  
                case 20:  
                    filter[i] = new Filter(ButterFilter.B_20_4, ButterFilter.A_20_4);  
                    break;  
                case 25:  
                    filter[i] = new Filter(ButterFilter.B_25_4, ButterFilter.A_25_4);  
                    break;  
                case 40:  
                    filter[i] = new Filter(ButterFilter.B_40_4, ButterFilter.A_40_4);  
                    break;  
                case 50:  
                    filter[i] = new Filter(ButterFilter.B_50_4, ButterFilter.A_50_4);  
                    break;  
                case 100:  
                    filter[i] = new Filter(ButterFilter.B_100_4, ButterFilter.A_100_4);  
                    break;  
                default:  
                    filter[i] = new Filter(ButterFilter.B_10_4, ButterFilter.A_10_4);  
                    break;  
                }  
            else if( type == 1 )   
                switch(srate)  
                {  
                case 10:  
                    filter[i] = new Filter(ButterFilter.B_10_4_07_5, ButterFilter.A_10_4_07_5);  
                    break;  
                case 20:  
                    filter[i] = new Filter(ButterFilter.B_20_4_07_5, ButterFilter.A_20_4_07_5);  
                    break;  
                case 25:  
                    filter[i] = new Filter(ButterFilter.B_25_4_07_5, ButterFilter.A_25_4_07_5);  
                    break;  
                case 40:  
                    filter[i] = new Filter(ButterFilter.B_40_4_07_5, ButterFilter.A_40_4_07_5);  
                    break;  
                case 50:  
                    filter[i] = new Filter(ButterFilter.B_50_4_07_5, ButterFilter.A_50_4_07_5);  
                    break;  
                case 100:  
                    filter[i] = new Filter(ButterFilter.B_100_4_07_5, ButterFilter.A_100_4_07_5);  
                    break;  
                default:  
                    filter[i] = new Filter(ButterFilter.B_100_4_07_5, ButterFilter.A_100_4_07_5);  
                    break;  
                }  
            else if( type == 2 )  
                switch(srate)  
                {  
                case 10:  
                    filter[i] = new Filter(ButterFilter.B_10_4_07_5, ButterFilter.A_10_4_07_5);  
                    break;  
                case 20:  
                    filter[i] = new Filter(ButterFilter.B_20_4_07_10, ButterFilter.A_20_4_07_10);  
                    break;  
                case 25:  
                    filter[i] = new Filter(ButterFilter.B_25_4_07_10, ButterFilter.A_25_4_07_10);  
                    break;  
                case 40:  
                    filter[i] = new Filter(ButterFilter.B_40_4_07_10, ButterFilter.A_40_4_07_10);  
                    break;  
                case 50:  
                    filter[i] = new Filter(ButterFilter.B_50_4_07_10, ButterFilter.A_50_4_07_10);  
                    break;  
                case 100:  
                    filter[i] = new Filter(ButterFilter.B_100_4_07_10, ButterFilter.A_100_4_07_10);  
                    break;  
                default:  
                    filter[i] = new Filter(ButterFilter.B_100_4_07_10, ButterFilter.A_100_4_07_10);  
                    break;  
                }  
        }  
        return filter;  
    }  
      
    /**
     * Rates 50, 100 and 200 map to their own coefficient pair; any other rate, e.g. 250, falls
     * back to the 100 pair.
     */
    public static Filter buildIntensityFilter(int srate)  
    {  
        if(srate ==  50)  
            return new Filter(intensity_b50, intensity_a50);  
        else if(srate ==  100)  
            return new Filter(intensity_b100, intensity_a100);  
        else if(srate ==  200)  
            return new Filter(intensity_b200, intensity_a200);  
        else  
            return new Filter(intensity_b100, intensity_a100);  
    }  
  
    /**
     * Each intensity pair has seven numerator and seven denominator coefficients, with the leading
     * denominator term 1.0.
     */
    private static final double[] intensity_b50 = new double[]{  
            0.1812174839720822,   2.213110054874905e-16,  -0.5436524519162457,  -4.828603756090701e-16,  0.5436524519162478,  2.011918231704459e-16,  -0.1812174839720824};  
    private static final double[] intensity_a50 = new double[]{  
            1.0,     -2.867205074974714,     2.958232915811575,     -1.635092363991600,     0.8542137004678851,     -0.2998283523661677,     -0.01031983816275489};  
    private static final double[] intensity_b100 = new double[]{  
            0.03476038263668673,   4.245095486283313e-17,   -0.1042811479100600,    -9.262026515527227e-17,    0.1042811479100604,    3.859177714803012e-17,      -0.03476038263668679};  
    private static final double[] intensity_a100 = new double[]{  
            1.0,     -4.390510047584543,     8.031077172487961,     -7.930474426661600,     4.512558918665024,     -1.405442124972298,     0.1827905317252162};  
    private static final double[] intensity_b200 = new double[]{  
            0.005873285909835321,   7.172722972036252e-18,   -0.01761985772950593,    -1.564957739353364e-17,    0.01761985772950600,    6.520657247305684e-18,      -0.00587328590983533};  
    private static final double[] intensity_a200 = new double[]{  
            1.0,     -5.183889932829926,     11.22105172097694,     -12.99689919877447,     8.503496599728447,     -2.981052364517784,     0.4372931759165016};  
  
  
    /**
     * Shared by every getButterFilter call; its keys are the parameter strings built there.
     */
    private static final WeakHashMap<String, Filter> tbl = new WeakHashMap<String, Filter>(16);  
  
}
