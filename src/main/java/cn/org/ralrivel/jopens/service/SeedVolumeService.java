package cn.org.ralrivel.jopens.service;

import cn.org.ralrivel.jopens.entity.CaliInfo;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.NetworkInfo;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.jopens.entity.seed.Dataless;

import java.util.Date;
import java.util.List;

/** The event and station database the programs share. Objects handed out are fresh copies. */
public interface SeedVolumeService {

	/** The event with its catalogs, phases, picks, magnitudes and station magnitudes; null if none. */
	EventInfo findEventInfo(String eventId);

	/** Creates the event if it is new, else moves its waveform window. */
	void updateRtsEventInfo(String eventId, Date start, Date end);

	/** Deletes one catalog of the event with its phases and magnitudes; the event stays. */
	void deleteCatalog(String eventId, String catalogId);

	/** The own network. */
	NetworkInfo findNetworkInfoSelf();

	/**
	 * Saves the event and each of its catalogs: a catalog of the same id is replaced whole,
	 * catalogs not in the list stay.
	 */
	void updateEventInfo(EventInfo info);

	/** Saves the station magnitudes (with their amplitudes) under the catalog. */
	void updateCatalog(String catalogId, List<StationMagnitude> sms);

	void writeCaliInfo(CaliInfo ci);

	/** The stations whose code matches the regular expression, with their channels. */
	Dataless findDefaultDataless(String stationRegex);

	/**
	 * Saves the moment tensor of the event, replacing an earlier one: mt Mxx, Myy, Mzz, Mxy, Mxz,
	 * Myz in N m (x north, y east, z down), depth km, pdc percent double couple, planes strike, dip,
	 * rake of both nodal planes in degrees, vr variance reduction in percent, nsta stations used.
	 */
	void writeMomentTensor(String eventId, double depth, double[] mt, double mw, double pdc, double[] planes, double vr,
			int nsta);
}
