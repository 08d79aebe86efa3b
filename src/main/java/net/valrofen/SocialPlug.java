package net.valrofen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

import net.ce.Log;
import net.ce.gfx.GTexture;
import net.valrofen.util.CompressionUtils;
import net.valrofen.util.VoIP;

/**
 * The client side of the social server, over one TCP connection.
 * <p>
 * Wire format. Each message is a frame: an int length (big-endian, counting the bytes that follow,
 * 1 to SPLUG.SOCIAL_MSG_SIZE), a byte id, then the fields LAYOUTS[id] names, in order:
 * s = String (DataOutput.writeUTF), S = String[] (a short count, then each String), b = byte,
 * B = byte[] (an int length, then the bytes).
 *
 * <pre>
 * id  direction  fields                         meaning
 *  1  C to S     s token, s clan                log in with the /token answer and one's clan ("" for none)
 *  2  C to S     s account, s text              private message
 *  3  C to S     s text                         message to the sender's clan
 *  4  C to S     S members, s text              message to the party members
 *  5  C to S     -                              ask for the connected accounts (answer 13)
 *  6  C to S     S accounts, b kind             store a whole contact list (kind 2: VIPs)
 *  7  C to S     s user                         ask for a user's avatar (answer 14)
 *  8  C to S     s user, s clan, s text         user joined the clan; text goes to user
 *  9  C to S     s user, s text                 user left the clan; text goes to user
 * 10  C to S     s user, s text                 user leads the clan; text goes to user
 * 11  C to S     S members, B clip              voice clip (CompressionUtils) to the party members
 * 12  S to C     s from, b channel, s text      a message; channel 0 private, 1 clan, 2 party
 * 13  S to C     S accounts, S clans, S vips, S bans   connected accounts, each one's clan, own lists
 * 14  S to C     s user, B image                a user's avatar (PNG)
 * 15  S to C     s from, B clip                 a voice clip
 * </pre>
 */
public class SocialPlug implements Social {

	public static final byte AUTH = 1, MSG = 2, CLAN_MSG = 3, PARTY_MSG = 4, ACCOUNTS = 5, CONTACT = 6, AVATAR = 7, JOIN_CLAN = 8,
			KICK = 9, PROMOTION = 10, VOIP = 11, TEXT = 12, ACCOUNT_LIST = 13, AVATAR_DATA = 14, VOICE = 15;

	public static final String[] LAYOUTS = { null, "ss", "ss", "s", "Ss", "", "Sb", "s", "sss", "ss", "ss", "SB", "sbs", "SSSS", "sB",
			"sB" };

	/**
	 * The social link before (or without) a connection: it sends nothing and every avatar is the
	 * default one.
	 */
	public static final Social NONE = new Social() {

		@Override
		public void authenticate(String token) {}

		@Override
		public void disco() {}

		@Override
		public void processEvents(GameSpot game, long now) {}

		@Override
		public GTexture getAvatar(String user) {
			return CharacterHall.avatar;
		}

		@Override
		public void getConnectedAccounts() {}

		@Override
		public void message(String text, String account) {}

		@Override
		public void message2Clan(String text) {}

		@Override
		public void message2Party(String[] members, String text) {}

		@Override
		public void updateContact(String[] list, byte kind) {}

		@Override
		public void joinClan(String user, String msg) {}

		@Override
		public void kick(String user, String msg) {}

		@Override
		public void promotion(String user, String msg) {}

		@Override
		public void voip(short[] samples) {}
	};

	/**
	 * The last token the gateway issued; the account web page is opened with it.
	 */
	public static String socialToken;
	/**
	 * When the last connection attempt started.
	 */
	public static long lastConAttempt;

	final SocialNetEventCtrller ctrl = new SocialNetEventCtrller();
	private final Socket socket;
	private final DataOutputStream out;
	/**
	 * The party members when the current voice recording started.
	 */
	private volatile String[] voipMates = new String[0];

	/**
	 * Connects, giving up after 8 s, and starts reading the server's messages.
	 */
	public SocialPlug(InetAddress host, int port) throws IOException {
		lastConAttempt = System.currentTimeMillis();
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 8000);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread("social") {

			@Override
			public void run() {
				try {
					while (true)
						ctrl.received(read(in));
				} catch (IOException e) {
					if (!socket.isClosed())
						Log.log("Social server connection lost", e, Level.WARNING);
				}
				disco();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void authenticate(String token) {
		socialToken = token;
		send(AUTH, token, Client.instance.character.guild);
	}

	/**
	 * Closes the connection; the client falls back to NONE.
	 */
	@Override
	public void disco() {
		try {
			socket.close();
		} catch (IOException e) {}
		if (Client.instance.socialPlug == this)
			Client.instance.socialPlug = NONE;
	}

	/**
	 * Runs the events received since the last frame, then lets VoIP record (when the chat button
	 * asked for it) or play the next voice clip.
	 */
	@Override
	public void processEvents(GameSpot game, long now) {
		while (ctrl.events.size() > 0)
			ctrl.events.process(now);
		if (VoIP.instance.available && VoIP.instance.update(now, game.chatAnTime.talking, ctrl.voiceMsgQ)) {
			voipMates = game.chatAnTime.getTeamMates().clone();
			game.chatAnTime.talking = false;
		}
	}

	/**
	 * A cached avatar, or the default one while the user's avatar is asked for; the avatar that
	 * arrives is cached and handed to the Socialized holders.
	 */
	@Override
	public GTexture getAvatar(String user) {
		GTexture t = CharacterHall.avatars.get(user);
		if (t != null)
			return t;
		send(AVATAR, user);
		return CharacterHall.avatar;
	}

	@Override
	public void getConnectedAccounts() {
		send(ACCOUNTS);
	}

	@Override
	public void message(String text, String account) {
		send(MSG, account, text);
	}

	@Override
	public void message2Clan(String text) {
		send(CLAN_MSG, text);
	}

	@Override
	public void message2Party(String[] members, String text) {
		send(PARTY_MSG, members, text);
	}

	@Override
	public void updateContact(String[] list, byte kind) {
		send(CONTACT, list, kind);
	}

	@Override
	public void joinClan(String user, String msg) {
		send(JOIN_CLAN, user, Client.instance.character.guild, msg);
	}

	@Override
	public void kick(String user, String msg) {
		send(KICK, user, msg);
	}

	@Override
	public void promotion(String user, String msg) {
		send(PROMOTION, user, msg);
	}

	/**
	 * Called on the recorder thread.
	 */
	@Override
	public void voip(short[] samples) {
		send(VOIP, voipMates, CompressionUtils.compress(samples));
	}

	private synchronized void send(byte id, Object... fields) {
		try {
			write(out, id, fields);
			out.flush();
		} catch (IOException e) {
			Log.log("Unable to send to the social server", e, Level.WARNING);
		}
	}

	/**
	 * Writes one frame; fields follow LAYOUTS[id].
	 */
	public static void write(DataOutputStream out, byte id, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(id);
		String layout = LAYOUTS[id];
		for (int i = 0; i < layout.length(); i++) {
			switch (layout.charAt(i)) {
				case 's' :
					d.writeUTF((String) fields[i]);
					break;
				case 'S' :
					String[] a = (String[]) fields[i];
					d.writeShort(a.length);
					for (String s : a)
						d.writeUTF(s);
					break;
				case 'b' :
					d.writeByte((Byte) fields[i]);
					break;
				default :
					byte[] b = (byte[]) fields[i];
					d.writeInt(b.length);
					d.write(b);
			}
		}
		out.writeInt(bytes.size());
		bytes.writeTo(out);
	}

	/**
	 * Reads one frame: element 0 is the id (a Byte), then the fields LAYOUTS[id] names.
	 */
	public static Object[] read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 1 || length > SPLUG.SOCIAL_MSG_SIZE)
			throw new IOException("Bad social message length " + length);
		byte[] frame = new byte[length];
		in.readFully(frame);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(frame));
		byte id = d.readByte();
		if (id < 1 || id >= LAYOUTS.length)
			throw new IOException("Unknown social message " + id);
		String layout = LAYOUTS[id];
		Object[] m = new Object[layout.length() + 1];
		m[0] = id;
		for (int i = 0; i < layout.length(); i++) {
			switch (layout.charAt(i)) {
				case 's' :
					m[i + 1] = d.readUTF();
					break;
				case 'S' :
					String[] a = new String[d.readShort()];
					for (int j = 0; j < a.length; j++)
						a[j] = d.readUTF();
					m[i + 1] = a;
					break;
				case 'b' :
					m[i + 1] = d.readByte();
					break;
				default :
					byte[] b = new byte[d.readInt()];
					d.readFully(b);
					m[i + 1] = b;
			}
		}
		return m;
	}
}
