package net.valrofen;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import net.britenix.util.CryptoEngine;
import net.valrofen.common.ActorInfo;
import net.valrofen.ds.Protocol;
import net.valrofen.ds.Protocol.ToClient;
import net.valrofen.ds.Protocol.ToServer;

/** A second player: a new account speaking the game server's wire through the project's codec. */
class WirePlayer {
	final Socket socket;
	final DataInputStream in;
	final ByteBuffer out = ByteBuffer.allocate(20 * 1024);
	short id;

	/** Registers the account (password pass1234) at the stand-in game server of the address. */
	WirePlayer(String address, String user) throws Exception {
		socket = new Socket(address, 6969);
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		send(ToServer.handshake, (short) 0);
		byte[] key = (byte[]) until(ToClient.setKey)[0];
		until(ToClient.ackKey);
		CryptoEngine crypto = new CryptoEngine();
		int sum = crypto.encode("pass1234".getBytes("latin1"), key);
		send(ToServer.register, user, crypto.out, sum);
		until(ToClient.character);
	}

	void join(byte map) throws Exception {
		send(ToServer.join, map, (byte) 0);
		id = ((ActorInfo) until(ToClient.startGame)[3]).id;
	}

	void send(ToServer msg, Object... values) throws Exception {
		Protocol.write(out, msg, values);
		socket.getOutputStream().write(out.array(), 0, out.limit());
	}

	/** Reads the next frame: its message id, then the fields. */
	ByteBuffer frame() throws Exception {
		byte[] frame = new byte[in.readUnsignedShort() - 2];
		in.readFully(frame);
		return ByteBuffer.wrap(frame);
	}

	/** Reads frames until one of msg, and gives its fields. */
	Object[] until(ToClient msg) throws Exception {
		while (true) {
			ByteBuffer b = frame();
			if (b.getShort() == msg.id())
				return Protocol.read(b, msg.fields());
		}
	}

	/** From now on reads and drops whatever the server sends, until the socket closes. */
	void drain() throws Exception {
		socket.setSoTimeout(0);
		Thread t = new Thread(() -> {
			try {
				while (true)
					frame();
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
