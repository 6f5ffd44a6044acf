/*
 * Contract for publishing a single RtsPick; RtsPickSenderImpl sends it over JMS.
 */
package cn.org.ralrivel.rts;

public interface RtsPickSender {
	public void send(RtsPick pick);
}
