package cn.org.ralrivel.jopens.entity;

import cn.org.ralrivel.jopens.entity.seed.Station;

import java.util.ArrayList;
import java.util.List;

/** The stations of a dataless volume. */
public class SeedConfig {

	private List<Station> station = new ArrayList<Station>();

	public List<Station> getStation() {
		return station;
	}
}
