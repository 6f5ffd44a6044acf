/*
 * Carries lists of events and catalogs as one serializable message, with access by index and by
 * id. Catalogs are added through getCatalogs and events through add.
 */
package cn.org.ralrivel.jopens.message;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.EventInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Events and catalogs being matched; catalog 0 is the incoming one. */
public class EventParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<EventInfo> eventInfos = new ArrayList<EventInfo>();
	private List<Catalog> catalogs = new ArrayList<Catalog>();

	public int catalogCount() {
		return catalogs.size();
	}

	public List<Catalog> getCatalogs() {
		return catalogs;
	}

	public Catalog getCatalog(int i) {
		return catalogs.get(i);
	}

	public Catalog findCatalog(String id) {
		for (Catalog c : catalogs) {
			// Returns the first catalog with an equal id, or null; a catalog whose id is null
			// throws NullPointerException here.
			if (c.getId().equals(id))
				return c;
		}
		return null;
	}

	public int eventInfoCount() {
		return eventInfos.size();
	}

	public EventInfo getEventInfo(int i) {
		return eventInfos.get(i);
	}

	public void add(EventInfo info) {
		eventInfos.add(info);
	}
}
