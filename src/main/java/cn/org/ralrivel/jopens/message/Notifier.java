/*
 * Wraps a serializable reference with an integer operation code. The reference classes call its
 * findCatalog to look a catalog up through the service.
 */
package cn.org.ralrivel.jopens.message;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.service.SeedVolumeService;

import java.io.Serializable;

/** A reference with what happened to it: 0 added, 1 updated. */
public class Notifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private int operation;
	private Serializable object;

	public static Notifier buildNotifier(int op, Serializable ref) {
		Notifier n = new Notifier();
		n.operation = op;
		n.object = ref;
		return n;
	}

	public Serializable getObject() {
		return object;
	}

	static Catalog findCatalog(SeedVolumeService svs, String eventId, String catalogId) {
		EventInfo info = svs.findEventInfo(eventId);
		if (info != null) {
			for (Catalog c : info.getCatalogs()) {
				if (c.getId().equals(catalogId))
					return c;
			}
		}
		// Reached both when the event is not found and when none of its catalogs has the id, so
		// callers never get null.
		throw new IllegalStateException("No catalog " + catalogId + " of event " + eventId + " in the database");
	}
}
