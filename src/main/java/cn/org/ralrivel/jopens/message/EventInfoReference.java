/*
 * A serializable message that holds only the id of a stored event.
 */
package cn.org.ralrivel.jopens.message;

import java.io.Serializable;

/** Names a stored event. */
public class EventInfoReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public String eventId;
}
