/*
 * An event that carries one MiniSEED record to a MiniSeedPortEventListener.
 */
package cn.org.ralrivel.sss.port.event;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.util.EventObject;

/** One MiniSEED record as a port received it. */
public class MiniSeedPortEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so serializing the event drops the record, and a deserialized event
	 * returns null here.
	 */
	private final transient GenericMiniSeedRecord record;

	public MiniSeedPortEvent(Object source, GenericMiniSeedRecord record) {
		super(source);
		this.record = record;
	}

	public GenericMiniSeedRecord getGenericMiniSeedRecord() {
		return record;
	}
}
