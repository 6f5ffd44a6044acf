/*
 * Supplies a current time as a long.
 */
package cn.org.ralrivel.rts;

public interface CurrentTime {
	long getCurrentTime();
}
