/*
 * Extends Phase with an id, a used flag and an imp value, and makes phases equal by id and used so
 * they can be kept in hash-based collections.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.Phase;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class RtsPhase extends Phase implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean used = true;
	public String id;
	public double imp;
	
	/**
	 * Equal only when both id and used match, and hashCode goes by the same two. This object's id
	 * must be non-null.
	 */
	@Override 
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof RtsPhase) {
			if (id.equals(((RtsPhase)obj).id)) {
				if (used == ((RtsPhase)obj).used) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, used);
	}
	
	/**
	 * Keeps, in lista's order, each element whose id appears anywhere in listb. It matches on id
	 * alone, so unlike equals a differing used flag still counts, and duplicates in lista are all
	 * kept.
	 */
	public static List<RtsPhase> overlap(List<RtsPhase> lista, List<RtsPhase> listb) {
		List<RtsPhase> result = new LinkedList<RtsPhase>();
		for (RtsPhase o : lista) {
			for (RtsPhase ob : listb) {
				if (o.id.equals(ob.id)) {
					result.add(o);
					break;
				}
			}
		}
		return result;
	}
	
	public String toString() {
		return "id=" + id + "\n" + super.toString() + ", imp=" + imp + "\n";
	}
}
