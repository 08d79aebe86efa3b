package net.valrofen.ds;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.ce.Location;
import net.ce.Loot;
import net.britenix.floods.FlooDSable;
import net.britenix.floods.Floods;
import net.britenix.floods.FloodsException;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;

/**
 * The game protocol, both directions, defined once: the two tables below give each message its id
 * and its fields, and write/call turn them into frames and back.
 * <p>
 * A frame is, big-endian: [length: short, counting itself][id: short][fields], as NIOPlug and
 * MsgBuffer frame it. The fields follow the order of the method's parameters: byte, short, int,
 * long and float as ByteBuffer puts them; boolean one byte (1 true); String a short byte count (-1
 * for null) then UTF-8; an array a short element count (-1 for null) then its elements; a
 * FlooDSable object through Floods.
 * <p>
 * The client writes ToServer messages with Client2ServerEncoder and reads ToClient ones with
 * Server2ClientDecoder, which calls its protected method of the message's name. A server does the
 * mirror with the same tables: {@code write(buffer, ToClient.hp, id, hp)} frames a message for the
 * client, and {@code call(handler, callbacks(Handler.class, ToServer.values()), buffer)} hands a
 * client frame, read past its length, to the handler's method of the message's name (e.g.
 * {@code move(float, float, float, float, float)}); read gives the fields alone.
 */
public final class Protocol {

	/**
	 * Client to server, ids 100 to 130.
	 */
	public enum ToServer implements Msg {
		handshake(100, short.class), // keyId, 0 when the client holds no key
		register(101, String.class, byte[].class, int.class), // user, RSA-encoded password, checksum
		authenticate(102, String.class, byte[].class), // user, RSA-encoded password number
		character(103, net.valrofen.common.Character.class, byte.class), // character, model
		join(104, byte.class, byte.class), // map, spawn
		move(105, float.class, float.class, float.class, float.class, float.class), // start x y, end x y, height
		stop(106, float.class, float.class, float.class), // x, y, height
		fixLocation(107),
		casting(108, float.class, float.class, float.class, float.class), // x, y, height, rotation
		spellCasted(109, short.class, byte.class, byte.class, float.class), // target, skill slot, target type, score
		attack(110, float.class, float.class, float.class, float.class, short.class, byte.class), // x, y, height, rotation, target, target type
		attackAll(111, float.class, float.class, float.class, float.class, short[].class, byte[].class),
		dash(112, float.class, float.class, float.class, float.class, float.class), // x, y, height, direction x y
		say(113, String.class),
		playerOff(114, byte.class),
		learn(115, byte[].class, byte[].class),
		lvlup(116),
		useItem(117, byte.class), // slot
		dropItem(118, byte.class), // slot
		trash(119, byte.class, byte.class), // slot, quantity
		forSale(120, byte.class, byte.class, int.class), // slot, count, price
		lookSale(121, short.class), // seller
		buy(122, short.class, byte.class, byte.class), // seller (-1 NPC), quantity, sale slot or item
		doGameAction(123, byte.class),
		goTo(124, byte.class), // spawn
		partyRequest(125, short.class), // player
		partyAnswer(126, boolean.class, short.class, String.class), // accept, host id, host name
		disband(127),
		guild(128, String.class, byte.class), // user, CSTE.CLAN_* action
		leaveClan(129),
		redirect(130);

		private final short id;
		private final Class<?>[] fields;

		ToServer(int id, Class<?>... fields) {
			this.id = (short) id;
			this.fields = fields;
		}

		public short id() {
			return id;
		}

		public Class<?>[] fields() {
			return fields;
		}
	}

	/**
	 * Server to client, ids 1 to 65. Ids 11 to 39 are the world events, which
	 * Server2ClientDecoder.filter(11, 39) drops during a forward; login messages, startGame and
	 * joinAck come before them so they always get through.
	 */
	public enum ToClient implements Msg {
		setKey(1, byte[].class, long.class), // RSA public key, key id
		ackKey(2, long.class, byte[].class), // checkStr, level cap per map
		character(3, net.valrofen.common.Character.class), // login succeeded
		loginError(4, byte.class), // CSTE.CODE_*
		remoteLoginWithDataOK(5, long.class, long.class, short.class, String.class, byte.class),
		remoteLoginOK(6, long.class, long.class, short.class),
		remoteLoginKO(7, byte.class),
		skills(8, short[].class, short.class), // achievements, credits
		startGame(9, short.class, byte.class, byte.class, ActorInfo.class, StatInfo.class, InitMobTypeInfo[].class, short.class, byte.class, short.class),
		joinAck(10, byte.class),
		playerJoined(11, short.class, ActorInfo.class),
		playerMoved(12, short.class, float.class, float.class, float.class, float.class, byte.class),
		mobMoved(13, short.class, short.class, short.class, byte.class, float.class, float.class),
		setPlayerLocation(14, short.class, float.class, float.class, byte.class),
		spell(15, byte.class, byte.class, short.class, byte.class, short.class, byte.class, short.class, byte.class, boolean.class, boolean.class),
		spellAborted(16, short.class),
		spellZone(17, byte.class, byte.class, short.class, byte.class, short.class, byte.class, short[].class, byte[].class, short[].class, boolean.class, boolean[].class),
		echo(18, short.class, String.class),
		xp(19, int.class, byte.class),
		lvlup(20, short.class, byte.class),
		stop(21, short.class, float.class, float.class, byte.class),
		casting(22, float.class, short.class, byte.class),
		airAttack(23, short.class),
		mobInfo(24, MutableActorInfo.class),
		zoneState(25, SaleSummary[].class, MutableActorInfo[].class, ActorInfo[].class, Loot[].class, Location[].class, String[].class, short[].class, Sync[].class, long.class, byte.class, byte.class, boolean.class),
		announce(26, byte.class, byte[].class),
		effect(27, short.class, byte.class, byte.class, byte.class, short.class, byte.class, short.class, boolean.class),
		objPickedUp(28, byte.class, short.class),
		objSpawned(29, Loot[].class, Location[].class, short.class, byte.class),
		playerUnjoined(30, short.class),
		regen(31, short.class),
		attack(32, byte.class, short.class, short.class, byte.class, short.class, float.class, float.class, boolean.class),
		attackAll(33, byte.class, short.class, short[].class, byte[].class, short[].class, float.class, float.class, boolean[].class),
		hp(34, short.class, short.class),
		equip(35, short.class, short.class, short.class, boolean.class),
		tp(36, short.class, float.class, float.class, byte.class),
		killPlayers(37, short[].class),
		dash(38, short.class, float.class, float.class),
		meet(39, float.class, short.class, float.class, float.class),
		kick(40, boolean.class),
		sndFwd(41, short.class),
		party(42, String[].class, short[].class),
		partyRequest(43, String.class, short.class),
		forSale(44, SaleSummary.class),
		saleInfo(45, Sale[].class),
		bought(46, short.class, short.class, byte.class, byte.class),
		bombing(47, short[].class, byte[].class, short[].class, boolean[].class, short.class, short.class),
		enhance(48, short.class),
		updateClan(49, short.class, String.class, byte.class),
		clanRequest(50, String.class),
		purchaseACK(51, short.class, String.class, long.class),
		mobAnim(52, float.class, float.class, boolean.class, short.class, byte.class, byte.class),
		earthQuake(53, byte.class, short.class, short[].class, byte[].class, short[].class, float.class, float.class, boolean[].class),
		gather(54, byte.class, byte.class, short.class, short.class),
		used(55, byte.class),
		notifyScore(56, boolean.class),
		notifyScoreAndHide(57, boolean.class, short.class),
		specialAttack(58, short.class, short.class, byte.class, short.class, boolean.class),
		specialSpell(59, short.class, byte.class, short[].class, byte[].class, short[].class, boolean[].class),
		mobTP(60, short.class, float.class, float.class),
		credits(61, short.class), // added to the balance
		pstream(62, byte.class, byte[].class),
		card(63, byte.class, byte.class),
		ride(64, short.class, byte.class),
		spellToAll(65, byte.class, short.class, short[].class, byte[].class, short[].class, float.class, float.class, boolean[].class);

		private final short id;
		private final Class<?>[] fields;

		ToClient(int id, Class<?>... fields) {
			this.id = (short) id;
			this.fields = fields;
		}

		public short id() {
			return id;
		}

		public Class<?>[] fields() {
			return fields;
		}
	}

	/**
	 * A message of either table. name() is the name of the method it maps to.
	 */
	public interface Msg {
		String name();

		short id();

		Class<?>[] fields();
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * The highest id of both tables.
	 */
	private static final int MAX_ID = 130;

	private Protocol() {
	}

	/**
	 * Frames msg with its values into b from position 0, and leaves b ready to send: position 0,
	 * limit the frame length. values must match msg's fields in number and type; a lone object
	 * array is passed as one value: {@code write(b, ToClient.saleInfo, (Object) sales)}.
	 */
	public static void write(ByteBuffer b, Msg msg, Object... values) {
		((Buffer) b).clear();
		((Buffer) b).position(2);
		b.putShort(msg.id());
		Class<?>[] fields = msg.fields();
		try {
			for (int i = 0; i < fields.length; i++) {
				put(b, fields[i], values[i]);
			}
		} catch (FloodsException e) {
			throw new IllegalArgumentException(msg.name(), e);
		}
		b.putShort(0, (short) b.position());
		((Buffer) b).flip();
	}

	/**
	 * The methods declared by handler class c that the messages map to, indexed by id: each has
	 * the message's name and its fields as parameters. A missing one throws.
	 */
	public static Method[] callbacks(Class<?> c, Msg[] msgs) throws FloodsException {
		Method[] ret = new Method[MAX_ID + 1];
		for (Msg msg : msgs) {
			try {
				ret[msg.id()] = c.getDeclaredMethod(msg.name(), msg.fields());
				ret[msg.id()].setAccessible(true);
			} catch (NoSuchMethodException e) {
				throw new FloodsException("No callback for " + msg.name(), e);
			}
		}
		return ret;
	}

	/**
	 * Reads the id at b's position, then the message's fields, and calls its callback on handler.
	 * An id without a callback throws. What the callback throws goes through unwrapped.
	 */
	public static void call(Object handler, Method[] callbacks, ByteBuffer b) throws FloodsException {
		short id = b.getShort();
		Method m = id >= 0 && id <= MAX_ID ? callbacks[id] : null;
		if (m == null) {
			throw new FloodsException("Unknown message " + id);
		}
		try {
			m.invoke(handler, read(b, m.getParameterTypes()));
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof FloodsException)
				throw (FloodsException) t;
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new FloodsException(m.getName(), t);
		} catch (IllegalAccessException e) {
			throw new FloodsException(m.getName(), e);
		}
	}

	/**
	 * Reads fields from b's position on, in the order given.
	 */
	public static Object[] read(ByteBuffer b, Class<?>[] fields) throws FloodsException {
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = get(b, fields[i]);
		}
		return values;
	}

	private static void put(ByteBuffer b, Class<?> c, Object v) throws FloodsException {
		if (c == byte.class) {
			b.put((Byte) v);
		} else if (c == short.class) {
			b.putShort((Short) v);
		} else if (c == int.class) {
			b.putInt((Integer) v);
		} else if (c == long.class) {
			b.putLong((Long) v);
		} else if (c == float.class) {
			b.putFloat((Float) v);
		} else if (c == boolean.class) {
			b.put((byte) ((Boolean) v ? 1 : 0));
		} else if (v == null && (c == String.class || c.isArray())) {
			b.putShort((short) -1);
		} else if (c == String.class) {
			byte[] s = ((String) v).getBytes(UTF8);
			b.putShort((short) s.length);
			b.put(s);
		} else if (c.isArray()) {
			int n = Array.getLength(v);
			b.putShort((short) n);
			for (int i = 0; i < n; i++) {
				put(b, c.getComponentType(), Array.get(v, i));
			}
		} else {
			Floods.write((FlooDSable) v, b);
		}
	}

	private static Object get(ByteBuffer b, Class<?> c) throws FloodsException {
		if (c == byte.class)
			return b.get();
		if (c == short.class)
			return b.getShort();
		if (c == int.class)
			return b.getInt();
		if (c == long.class)
			return b.getLong();
		if (c == float.class)
			return b.getFloat();
		if (c == boolean.class)
			return b.get() != 0;
		if (c == String.class || c.isArray()) {
			short n = b.getShort();
			if (n < 0)
				return null;
			if (c == String.class) {
				byte[] s = new byte[n];
				b.get(s);
				return new String(s, UTF8);
			}
			Object a = Array.newInstance(c.getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(a, i, get(b, c.getComponentType()));
			}
			return a;
		}
		return Floods.read(c.asSubclass(FlooDSable.class), b);
	}
}
