package net.ce;

import java.nio.channels.SocketChannel;

/**
 * One peer of an NIOPlug: its socket, its ids, its state and the list of messages waiting to be
 * sent to it. At most one message of a peer is on the plug's send list (topMsgScheduled); the
 * others wait in the task list, between the sentinels tasks and last, in the order they were
 * added. Only the plug's thread touches the task list.
 */
public class PeerChannel<T> {

	/**
	 * The life of a peer. A new peer becomes READY (on login, or through next()), and CANCELLED
	 * once it is disconnected; a cancelled peer stays cancelled.
	 */
	public static class PeerState {
		public enum State {
			NEW, READY, CANCELLED
		}

		public State value = State.NEW;

		/**
		 * Moves a new peer to READY. READY and CANCELLED stay as they are.
		 */
		public void next() {
			if (value == State.NEW)
				value = State.READY;
		}
	}

	public SocketChannel socket;
	public PeerState state = new PeerState();
	public byte[] key;
	public long checkStr;
	public short playerId;
	public short gameId;
	public byte spawn;
	public boolean saveOnDisco;
	public Object attachment;

	public MsgBuffer<T> bufferGameIN;
	public MsgBuffer<T> topMsgScheduled;
	public MsgBuffer<T> tasks = new MsgBuffer.Sentinel<T>();
	public MsgBuffer<T> last = new MsgBuffer.Sentinel<T>();

	public PeerChannel() {
		clearTasks();
	}

	/**
	 * Takes a fresh socket: the reading buffer reads from it and starts with the length prefix of
	 * msgSizeLen bytes, the peer is NEW again and nothing from an earlier connection is pending.
	 */
	public void initGameSocket(byte msgSizeLen, SocketChannel socket, int size) {
		this.socket = socket;
		bufferGameIN = new MsgBuffer<T>(msgSizeLen, size);
		bufferGameIN.channel = socket;
		bufferGameIN.channelHolder = this;
		state.value = PeerState.State.NEW;
		topMsgScheduled = null;
		clearTasks();
	}

	public void addTask(MsgBuffer<T> msg) {
		msg.previous = last.previous;
		msg.next = last;
		last.previous.next = msg;
		last.previous = msg;
	}

	public boolean hasMoreTask() {
		return tasks.next != last;
	}

	/**
	 * Removes and returns the first pending task. There must be one.
	 */
	public MsgBuffer<T> nextTask() {
		MsgBuffer<T> msg = tasks.next;
		tasks.next = msg.next;
		msg.next.previous = tasks;
		msg.next = null;
		msg.previous = null;
		return msg;
	}

	public void clearTasks() {
		tasks.next = last;
		last.previous = tasks;
	}
}
