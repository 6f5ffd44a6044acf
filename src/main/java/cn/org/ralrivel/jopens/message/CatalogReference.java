package cn.org.ralrivel.jopens.message;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.service.SeedVolumeService;

import java.io.Serializable;

/** Names a stored catalog of an event. */
public class CatalogReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public String eventId;
	public String catalogId;

	/** A fresh copy of the catalog, read with its event; throws if it is not stored. */
	public Catalog findCatalog(SeedVolumeService svs) {
		return Notifier.findCatalog(svs, eventId, catalogId);
	}
}
