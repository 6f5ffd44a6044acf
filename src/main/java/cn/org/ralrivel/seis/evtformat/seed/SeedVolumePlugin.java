package cn.org.ralrivel.seis.evtformat.seed;

import java.util.Date;

/** A source a SeedVolume reads its channels and records from (readEvtFile("")). */
public interface SeedVolumePlugin {

	/** Forgets the span and anything fetched. */
	void cleanUpSource();

	/** The span to read; end null: from start on, as it comes. */
	void setSource(Date start, Date end);

	/** Seconds to fetch ahead of the span start. */
	void setPreFetchSize(int seconds);

	/**
	 * Hands the source's channels to v.addChannel and the records of the span to v.addRecord;
	 * false when the source could not be read.
	 */
	boolean read(SeedVolume v);
}
