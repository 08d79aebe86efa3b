/*
 * Stand-in for the game's account store (the real one lives on the game's servers): accounts kept in
 * memory for as long as the stand-ins run, shared by the gateway, the game server and the social server.
 */
package standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Accounts {
	public static class Entry {
		public final String user;
		public final String pass;
		public String token;
		/** The account's character, kept between log-ins (one per account). */
		public Object character;
		/** Nothing is paid here (the gateway's /shop answers unpaid): only a watched ad (!ad) adds one. */
		public short credits;

		Entry(String user, String pass) {
			this.user = user;
			this.pass = pass;
		}
	}

	private static final Map<String, Entry> accounts = new HashMap<String, Entry>();
	private static final SecureRandom random = new SecureRandom();

	/** Makes an account, or returns null when the name is taken. */
	public static synchronized Entry register(String user, String pass) {
		if (accounts.containsKey(user))
			return null;
		Entry e = new Entry(user, pass);
		accounts.put(user, e);
		return e;
	}

	public static synchronized Entry get(String user) {
		return accounts.get(user);
	}

	/** Issues a new token for a known account with the right password, or returns null. */
	public static synchronized String issueToken(String user, String pass) {
		Entry e = accounts.get(user);
		if (e == null || !e.pass.equals(pass))
			return null;
		e.token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		return e.token;
	}

	/** The account that a token was issued to, or null. */
	public static synchronized Entry byToken(String token) {
		for (Entry e : accounts.values())
			if (token.equals(e.token))
				return e;
		return null;
	}
}
