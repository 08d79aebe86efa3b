/*
 * Runs an NIOPlug subclass over loopback to check that length-prefixed messages are reassembled on
 * read and that queued ones are written in order. Before each test, a server socket is bound to a
 * free port and a Plug is built. Its constructor connects the peer channel and registers it for
 * reads, and the server then accepts that connection as far, the raw end the test writes to and
 * reads from. Decoded bodies land in received, a blocking queue that the test thread polls. After
 * each test, exit queues an exit message and waits for the loop thread to end.
 */
package net.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.britenix.floods.FloodsException;

/**
 * Framing over loopback: each message starts with a 2-byte big-endian length that counts those
 * two bytes too.
 */
public class NIOPlugTest {

	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final PeerChannel<Object> peer = new PeerChannel<Object>();
	private ServerSocketChannel server;
	private SocketChannel far;
	private Plug plug;

	/** The client side, read and driven like NetPlug. */
	class Plug extends NIOPlug<Object> {
		/**
		 * decode gets a whole frame with its prefix, so the body is length - 2 bytes starting at
		 * index 2.
		 */
		final NIOPlug<Object>.MsgReader reader = new MsgReader() {
			@Override
			protected void decode(byte[] data) {
				int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
				received.add(new String(data, 2, length - 2, ASCII));
			}
		};
		final NIOPlug<Object>.ScheduledMsgWriter writer = new ScheduledMsgWriter();

		Plug(InetSocketAddress address) throws IOException {
			bufferPool = new BufferPool<Object>((byte) 2, 64, 1, 1, 4);
			selector = SelectorProvider.provider().openSelector();
			// The channel is opened blocking so the connect completes, then made non-blocking,
			// which a selector needs before register.
			peer.initGameSocket(msgSizer.getOffset(), SocketChannel.open(address), 64);
			peer.socket.configureBlocking(false);
			peer.socket.register(selector, SelectionKey.OP_READ);
			// Daemon, so a stuck loop cannot keep the JVM alive after the tests.
			setDaemon(true);
		}

		@Override
		protected void processSK() throws IOException, FloodsException {
			// A false result from the reader drops the connection.
			if (!reader.process(peer.bufferGameIN))
				disconnect(peer);
		}

		@Override
		protected void doOnDisconnect(PeerChannel<Object> channel) {
		}

		@Override
		public void heartBeat() {
		}

		void send(String text) {
			MsgBuffer<Object> msg = bufferPool.get();
			((Buffer) msg.buffer).clear();
			msg.buffer.put(frame(text));
			((Buffer) msg.buffer).flip();
			msg.channel = peer.socket;
			msg.channelHolder = peer;
			msg.processor = writer;
			// Only queued here; nothing is written until fireMsgReady wakes the loop, as the test
			// does after three sends.
			externalMsg.add(msg);
		}

		/** Stops the loop through an ExitWriter message, as Client.dispose does. */
		void exit() throws InterruptedException {
			MsgBuffer<Object> msg = bufferPool.get();
			msg.channelHolder = peer;
			msg.processor = new ExitWriter();
			externalMsg.add(msg);
			fireMsgReady();
			// Waits at most 2 s; close then asserts the thread has ended.
			join(2000);
		}
	}

	static byte[] frame(String text) {
		byte[] body = text.getBytes(ASCII);
		// For "hello" the frame is 7 bytes: 0x00, 0x07, then the five letters.
		return ByteBuffer.allocate(body.length + 2).putShort((short) (body.length + 2)).put(body).array();
	}

	@Before
	public void connect() throws IOException {
		server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		plug = new Plug((InetSocketAddress) server.getLocalAddress());
		// accept blocks until the Plug's connect arrives, so the Plug must be built first.
		far = server.accept();
		plug.start();
	}

	@After
	public void close() throws Exception {
		plug.exit();
		assertFalse(plug.isAlive());
		far.close();
		server.close();
	}

	@Test(timeout = 5000)
	public void readsJoinedAndSplitMessages() throws Exception {
		byte[] first = frame("hello");
		byte[] second = frame("world!");
		byte[] third = frame("split across writes");
		// One write carries two whole frames plus the first byte of the third, so one read must
		// yield two messages and keep half a length prefix.
		far.write(ByteBuffer.wrap(ByteBuffer.allocate(first.length + second.length + 1)
				.put(first).put(second).put(third, 0, 1).array()));
		Thread.sleep(100);
		// The sleeps push the rest into separate reads: bytes 1 to 6 finish the prefix and start
		// the body, and the remainder ends it.
		far.write(ByteBuffer.wrap(third, 1, 6));
		Thread.sleep(100);
		far.write(ByteBuffer.wrap(third, 7, third.length - 7));
		assertEquals("hello", received.poll(2, TimeUnit.SECONDS));
		assertEquals("world!", received.poll(2, TimeUnit.SECONDS));
		assertEquals("split across writes", received.poll(2, TimeUnit.SECONDS));
	}

	@Test(timeout = 5000)
	public void sendsQueuedMessagesOfOnePeerInOrder() throws Exception {
		plug.send("one");
		plug.send("two");
		plug.send("three");
		plug.fireMsgReady();
		// Exactly the three frames: bodies of 3, 3 and 5 bytes, each with a 2-byte prefix, 17
		// bytes in all.
		ByteBuffer in = ByteBuffer.allocate(3 + 2 + 3 + 2 + 5 + 2);
		// Reads until the buffer is full or the stream ends; the test timeout bounds a stall.
		while (in.hasRemaining() && far.read(in) >= 0) {
		}
		in.flip();
		assertEquals(ByteBuffer.wrap(ByteBuffer.allocate(in.capacity()).put(frame("one")).put(frame("two"))
				.put(frame("three")).array()), in);
	}
}
