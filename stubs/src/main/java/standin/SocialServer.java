/*
 * Stand-in for the game's social server (the real one runs on the game's own machines). It speaks
 * the wire format of net.valrofen.SocialPlug: a client logs in with a token that the gateway's
 * /token issued, then sends private, clan and party messages and voice clips to other connected
 * accounts, asks who is connected, keeps its contact lists (for as long as the stand-in runs) and
 * asks for avatars; every account has the asset folder's default avatar here.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.valrofen.SocialPlug;

public class SocialServer {
	static final String[] NONE = {};
	final byte[] avatar;
	/** Connected accounts by name, in log-in order. */
	final Map<String, Connection> online = new LinkedHashMap<String, Connection>();
	/** Contact lists by account and kind (2: VIPs, 3: bans). */
	final Map<String, String[][]> contacts = new HashMap<String, String[][]>();
	ServerSocket server;

	public SocialServer(File assets) throws IOException {
		avatar = Files.readAllBytes(new File(assets, "avatar.666").toPath());
	}

	public void start(InetAddress address, int port) throws IOException {
		server = Main.listen(address, port, "social", s -> new Connection(s).run());
	}

	class Connection {
		final Socket socket;
		DataOutputStream out;
		String user;
		String clan = "";

		Connection(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					Object[] m = SocialPlug.read(in);
					synchronized (SocialServer.this) {
						if (!received(m))
							break;
					}
				}
			} catch (IOException e) {
				// end of the connection
			} finally {
				synchronized (SocialServer.this) {
					if (user != null && online.get(user) == this)
						online.remove(user);
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Handles one message; false ends the connection (a log-in with an unknown token). */
		boolean received(Object[] m) {
			byte id = (Byte) m[0];
			if (id == SocialPlug.AUTH) {
				Accounts.Entry e = Accounts.byToken((String) m[1]);
				if (e == null)
					return false;
				user = e.user;
				clan = (String) m[2];
				online.put(user, this);
				return true;
			}
			if (user == null)
				return false;
			switch (id) {
				case SocialPlug.MSG :
					to((String) m[1], SocialPlug.TEXT, user, (byte) 0, m[2]);
					break;
				case SocialPlug.CLAN_MSG :
					if (clan.length() > 0)
						for (Connection c : online.values())
							if (c != this && c.clan.equals(clan))
								c.send(SocialPlug.TEXT, user, (byte) 1, m[1]);
					break;
				case SocialPlug.PARTY_MSG :
					for (String mate : (String[]) m[1])
						to(mate, SocialPlug.TEXT, user, (byte) 2, m[2]);
					break;
				case SocialPlug.ACCOUNTS :
					List<String> names = new ArrayList<String>(), clans = new ArrayList<String>();
					for (Connection c : online.values()) {
						names.add(c.user);
						clans.add(c.clan);
					}
					String[][] lists = contacts.get(user);
					send(SocialPlug.ACCOUNT_LIST, names.toArray(NONE), clans.toArray(NONE), lists == null ? NONE : lists[2], lists == null ? NONE : lists[3]);
					break;
				case SocialPlug.CONTACT :
					byte kind = (Byte) m[2];
					if (kind == 2 || kind == 3) {
						if (!contacts.containsKey(user))
							contacts.put(user, new String[][] { NONE, NONE, NONE, NONE });
						contacts.get(user)[kind] = (String[]) m[1];
					}
					break;
				case SocialPlug.AVATAR :
					if (Accounts.get((String) m[1]) != null)
						send(SocialPlug.AVATAR_DATA, m[1], avatar);
					break;
				case SocialPlug.JOIN_CLAN :
					if (online.containsKey(m[1]))
						online.get(m[1]).clan = (String) m[2];
					to((String) m[1], SocialPlug.TEXT, user, (byte) 1, m[3]);
					break;
				case SocialPlug.KICK :
					if (online.containsKey(m[1]))
						online.get(m[1]).clan = "";
					to((String) m[1], SocialPlug.TEXT, user, (byte) 1, m[2]);
					break;
				case SocialPlug.PROMOTION :
					to((String) m[1], SocialPlug.TEXT, user, (byte) 1, m[2]);
					break;
				case SocialPlug.VOIP :
					for (String mate : (String[]) m[1])
						to(mate, SocialPlug.VOICE, user, m[2]);
					break;
				default :
					return false;
			}
			return true;
		}

		void to(String account, byte id, Object... fields) {
			Connection c = online.get(account);
			if (c != null)
				c.send(id, fields);
		}

		void send(byte id, Object... fields) {
			try {
				SocialPlug.write(out, id, fields);
				out.flush();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
				}
			}
		}
	}
}
