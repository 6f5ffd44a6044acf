package cn.org.ralrivel.jopens.entity;

/** A solution of the top rank (priority 2, above CatalogI). */
public class CatalogC extends Catalog {

	private static final long serialVersionUID = 1L;
}
