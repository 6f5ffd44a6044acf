package cn.org.ralrivel.jopens.entity;

/** An automatic solution. */
public class CatalogA extends Catalog {

	private static final long serialVersionUID = 1L;
}
