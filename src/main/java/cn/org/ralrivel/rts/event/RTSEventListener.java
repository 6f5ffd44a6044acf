package cn.org.ralrivel.rts.event;

import java.util.EventListener;

/**
 * Common base interface for all RTS event listeners.
 */
public interface RTSEventListener extends EventListener{

}
