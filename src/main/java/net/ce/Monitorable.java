package net.ce;

/**
 * A loop that reports it is alive. NIOPlug calls heartBeat once per loop turn.
 */
public interface Monitorable {
	void heartBeat();
}
