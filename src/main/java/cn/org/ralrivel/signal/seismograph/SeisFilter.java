package cn.org.ralrivel.signal.seismograph;

import cn.org.ralrivel.signal.AbstractFilter;

/** A recursive seismograph filter, fed sample by sample through filter(double). */
public abstract class SeisFilter extends AbstractFilter {
}
