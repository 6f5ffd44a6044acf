package cn.org.ralrivel.jopens.entity;

/** A solution ranked above automatic ones (priority 1). */
public class CatalogI extends Catalog {

	private static final long serialVersionUID = 1L;
}
