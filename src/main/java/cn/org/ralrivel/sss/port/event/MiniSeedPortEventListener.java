package cn.org.ralrivel.sss.port.event;

import java.util.EventListener;

/** Receives every MiniSEED record of a port, on the port's reader thread. */
public interface MiniSeedPortEventListener extends EventListener {

	void miniSeedEvent(MiniSeedPortEvent e);
}
