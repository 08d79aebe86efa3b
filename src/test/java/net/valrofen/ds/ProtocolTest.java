/*
 * Checks that Protocol's generic read and write, the per-message methods of Client2ServerEncoder
 * and the callbacks of Server2ClientDecoder agree byte for byte. Each message is written into the
 * shared buffer b and its frame copied out. It is then decoded and written again, and both copies
 * must match. Outgoing messages carry values from samples; incoming ones reach Recorder, which
 * keeps the callback's name and arguments. Other tests check nested state contents, the login
 * error exception and the decode filter.
 */
package net.valrofen.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import net.ce.Location;
import net.ce.Loot;
import net.britenix.floods.FloodsException;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.LoginFailedException;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Protocol.ToClient;
import net.valrofen.ds.Protocol.ToServer;

public class ProtocolTest {

	/**
	 * Shared by every write of a test; after a write the limit ends the new frame and reading
	 * starts at its first byte, which frame and the getShort calls rely on.
	 */
	private final ByteBuffer b = ByteBuffer.allocate(20 * 1024);

	@Test
	public void everyClientMessageFramesItsArgumentsInOrder() throws Exception {
		// Each ToServer constant must name a public method of Client2ServerEncoder whose
		// parameters are the buffer followed by the message's fields in order; otherwise getMethod
		// throws NoSuchMethodException and the test fails.
		for (ToServer msg : ToServer.values()) {
			Class<?>[] f = msg.fields();
			Class<?>[] p = new Class<?>[f.length + 1];
			p[0] = ByteBuffer.class;
			System.arraycopy(f, 0, p, 1, f.length);
			Object[] args = samples(f);
			Object[] call = new Object[p.length];
			call[0] = b;
			System.arraycopy(args, 0, call, 1, args.length);
			Client2ServerEncoder.class.getMethod(msg.name(), p).invoke(Client2ServerEncoder.instance, call);
			byte[] frame = frame(b);
			// The frame opens with its total length, the two length bytes included, and then the
			// message id.
			assertEquals(frame.length, b.getShort());
			assertEquals(msg.id(), b.getShort());
			Object[] read = Protocol.read(b, f);
			// Decoding must consume the frame exactly, with no byte left over.
			assertFalse(b.hasRemaining());
			// Writing the sample arguments and then the decoded values must both give the
			// encoder's bytes, so encoder, read and write agree field by field and decoding loses
			// nothing.
			Protocol.write(b, msg, args);
			assertArrayEquals(msg.name(), frame, frame(b));
			Protocol.write(b, msg, read);
			assertArrayEquals(msg.name(), frame, frame(b));
		}
	}

	@Test
	public void everyServerMessageReachesItsCallback() throws Exception {
		Recorder r = new Recorder();
		for (ToClient msg : ToClient.values()) {
			// loginError throws, see loginErrorCodesLeaveDecodeAsLoginFailedException
			if (msg == ToClient.loginError)
				continue;
			Protocol.write(b, msg, samples(msg.fields()));
			byte[] frame = frame(b);
			// decode reads the backing array from its start, where the frame was just written, and
			// the callback it reaches records its own name and the decoded arguments.
			r.decode(b.array());
			// The callback's name must equal the constant's name, which ties each message id to
			// its callback.
			assertEquals(msg.name(), r.name);
			// Re-encoding what the callback received must give the same bytes.
			Protocol.write(b, msg, r.args);
			assertArrayEquals(msg.name(), frame, frame(b));
		}
	}

	@Test
	public void characterAndZoneStateKeepTheirContents() throws Exception {
		Recorder r = new Recorder();
		Character c = new Character(20, 50, 15, (short) 1, (short) 2, (byte) 4);
		c.storeInInventory(CSTE.SLOT_TYPE_EQUIPMENT, (short) 42, (byte) 1, (byte) 15, false);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 7, (byte) 30, (byte) 0, false);
		c.guild = null;
		Protocol.write(b, ToClient.character, c);
		r.decode(b.array());
		// Compared through toString, so the character must survive the round trip in every field
		// its toString prints.
		assertEquals(c.toString(), r.args[0].toString());

		MutableActorInfo mob = new MutableActorInfo();
		mob.id = 3;
		mob.buffs = new byte[] { 7 };
		mob.buffDuration = new int[] { 900 };
		mob.buffPts = new short[] { 20 };
		mob.location.x = 12;
		ActorInfo player = new ActorInfo((short) 1, (short) 2, "Ann", (short) 0, (short) 1, (short) 5, 100, 50, new Location(1, 2, 3), (byte) 3, 100, "Clan", (byte) 1, (byte) 0);
		Loot loot = new Loot();
		loot.itemId = 5;
		Sync sync = new Sync();
		sync.frq = 2;
		// Arguments follow the zoneState field order: sales, mobs, players, loot, loot locations,
		// a String array, shorts, syncs, then a long, two bytes and a boolean that come back as
		// args 8 to 11.
		Protocol.write(b, ToClient.zoneState, new SaleSummary[0], new MutableActorInfo[] { mob }, new ActorInfo[] { player }, new Loot[] { loot }, new Location[] { new Location(4, 5, 6) }, new String[] { "Ann", "Bob" }, new short[] { 5, 6 }, new Sync[] { sync }, 123456789L, (byte) 1, (byte) 2, true);
		r.decode(b.array());
		MutableActorInfo m = ((MutableActorInfo[]) r.args[1])[0];
		assertEquals(3, m.id);
		assertEquals(12, m.location.x, 0);
		assertArrayEquals(new int[] { 900 }, m.buffDuration);
		ActorInfo p = ((ActorInfo[]) r.args[2])[0];
		// Location(1, 2, 3) puts 2 in y and the float prints as 2.0, so the line joins user, guild
		// and y.
		assertEquals("Ann Clan 2.0", p.user + " " + p.guild + " " + p.location.y);
		assertEquals(5, ((Loot[]) r.args[3])[0].itemId);
		assertEquals(6, ((Location[]) r.args[4])[0].z, 0);
		assertArrayEquals(new String[] { "Ann", "Bob" }, (String[]) r.args[5]);
		assertEquals(2, ((Sync[]) r.args[7])[0].frq, 0);
		assertEquals(Arrays.asList(123456789L, (byte) 1, (byte) 2, true), Arrays.asList(r.args).subList(8, 12));
	}

	@Test
	public void loginErrorCodesLeaveDecodeAsLoginFailedException() throws Exception {
		Recorder r = new Recorder();
		for (byte code : new byte[] { CSTE.CODE_INVALID_ACCOUNT, CSTE.CODE_UNKNOWN_ACCOUNT, CSTE.CODE_INVALID_PASSWD, CSTE.CODE_BANNED_ACCOUNT,
				CSTE.CODE_MAX_NUM_OF_PEER_EXCEEDED, CSTE.CODE_QUARANTINE, CSTE.CODE_UNKNOWN }) {
			Protocol.write(b, ToClient.loginError, code);
			try {
				// Recorder.loginError records the code and then throws, so decode must let the
				// exception out; reaching fail means it returned normally, and the AssertionError
				// from fail is not caught below.
				r.decode(b.array());
				fail();
			} catch (LoginFailedException e) {
				assertEquals(code, r.args[0]);
			}
		}
	}

	@Test
	public void filterDropsItsRangeUntilCancelled() throws Exception {
		Recorder r = new Recorder();
		// Ids from 11 to 39, both ends included, must stop before their callback; hp, joinAck,
		// meet and kick are judged against that range, whatever ids they hold.
		r.filter((short) 11, (short) 39);
		for (ToClient msg : new ToClient[] { ToClient.hp, ToClient.joinAck, ToClient.meet, ToClient.kick }) {
			// Cleared first, so a dropped message leaves null instead of the name of the one
			// before.
			r.name = null;
			Protocol.write(b, msg, samples(msg.fields()));
			r.decode(b.array());
			assertEquals(msg.name(), msg.id() >= 11 && msg.id() <= 39 ? null : msg.name(), r.name);
		}
		r.cancelFilter();
		Protocol.write(b, ToClient.hp, (short) 1, (short) 2);
		r.decode(b.array());
		assertEquals("hp", r.name);
	}

	private static byte[] frame(ByteBuffer b) {
		// Copies only the bytes up to the limit, which is the last frame written.
		return Arrays.copyOf(b.array(), b.limit());
	}

	/**
	 * One value per field, each different from the others of its type; arrays have two elements.
	 */
	private static Object[] samples(Class<?>[] fields) throws Exception {
		Object[] ret = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
			ret[i] = sample(fields[i], i);
		return ret;
	}

	/**
	 * Values come from the field index, so two fields of one type differ: byte -3 at index 0,
	 * short -295 at index 5. An int above the short range and a long above the int range catch a
	 * field written at the wrong width.
	 */
	private static Object sample(Class<?> c, int i) throws Exception {
		if (c == byte.class)
			return (byte) (i - 3);
		if (c == short.class)
			return (short) (i - 300);
		if (c == int.class)
			return 70000 + i;
		if (c == long.class)
			return (1L << 40) + i;
		if (c == float.class)
			return i + .5f;
		if (c == boolean.class)
			return i % 2 == 0;
		// The é lies outside ASCII, so the string encoding must carry a non-ASCII character.
		if (c == String.class)
			return "R\u00e9" + i;
		// Element j is sample(component, i + j), so a short[] at index 2 gives {-298, -297};
		// nested array types recurse.
		if (c.isArray()) {
			Object a = Array.newInstance(c.getComponentType(), 2);
			for (int j = 0; j < 2; j++)
				Array.set(a, j, sample(c.getComponentType(), i + j));
			return a;
		}
		// Any other type is built with its no-argument constructor, so every object type used as a
		// field needs an accessible one, or newInstance throws.
		return c.newInstance();
	}

	/**
	 * Keeps the name and arguments of the last callback; loginError throws as NetPlug's does.
	 */
	static class Recorder extends Server2ClientDecoder {
		String name;
		Object[] args;

		Recorder() throws FloodsException {
		}

		void got(Object... v) {
			// Frame 0 of the stack trace is got itself and frame 1 is the overriding callback, so
			// name is the callback's method name, which everyServerMessageReachesItsCallback
			// compares with the ToClient constant.
			name = new Throwable().getStackTrace()[1].getMethodName();
			args = v;
		}

		@Override
		public byte getMsgSize() {
			return 2;
		}

		@Override protected void setKey(byte[] a, long b) { got(a, b); }
		@Override protected void ackKey(long a, byte[] b) { got(a, b); }
		@Override protected void character(Character a) { got(a); }
		/**
		 * Records the code before throwing, so the login error test can read it from args after
		 * catching.
		 */
		@Override protected void loginError(byte a) throws LoginFailedException { got(a); throw new LoginFailedException(); }
		@Override protected void remoteLoginWithDataOK(long a, long b, short c, String d, byte e) { got(a, b, c, d, e); }
		@Override protected void remoteLoginOK(long a, long b, short c) { got(a, b, c); }
		@Override protected void remoteLoginKO(byte a) { got(a); }
		@Override protected void skills(short[] a, short b) { got(a, b); }
		@Override protected void startGame(short a, byte b, byte c, ActorInfo d, StatInfo e, InitMobTypeInfo[] f, short g, byte h, short i) { got(a, b, c, d, e, f, g, h, i); }
		@Override protected void joinAck(byte a) { got(a); }
		@Override protected void playerJoined(short a, ActorInfo b) { got(a, b); }
		@Override protected void playerMoved(short a, float b, float c, float d, float e, byte f) { got(a, b, c, d, e, f); }
		@Override protected void mobMoved(short a, short b, short c, byte d, float e, float f) { got(a, b, c, d, e, f); }
		@Override protected void setPlayerLocation(short a, float b, float c, byte d) { got(a, b, c, d); }
		@Override protected void spell(byte a, byte b, short c, byte d, short e, byte f, short g, byte h, boolean i, boolean j) { got(a, b, c, d, e, f, g, h, i, j); }
		@Override protected void spellAborted(short a) { got(a); }
		@Override protected void spellZone(byte a, byte b, short c, byte d, short e, byte f, short[] g, byte[] h, short[] i, boolean j, boolean[] k) { got(a, b, c, d, e, f, g, h, i, j, k); }
		@Override protected void echo(short a, String b) { got(a, b); }
		@Override protected void xp(int a, byte b) { got(a, b); }
		@Override protected void lvlup(short a, byte b) { got(a, b); }
		@Override protected void stop(short a, float b, float c, byte d) { got(a, b, c, d); }
		@Override protected void casting(float a, short b, byte c) { got(a, b, c); }
		@Override protected void airAttack(short a) { got(a); }
		@Override protected void mobInfo(MutableActorInfo a) { got(a); }
		@Override protected void zoneState(SaleSummary[] a, MutableActorInfo[] b, ActorInfo[] c, Loot[] d, Location[] e, String[] f, short[] g, Sync[] h, long i, byte j, byte k, boolean l) { got(a, b, c, d, e, f, g, h, i, j, k, l); }
		@Override protected void announce(byte a, byte[] b) { got(a, b); }
		@Override protected void effect(short a, byte b, byte c, byte d, short e, byte f, short g, boolean h) { got(a, b, c, d, e, f, g, h); }
		@Override protected void objPickedUp(byte a, short b) { got(a, b); }
		@Override protected void objSpawned(Loot[] a, Location[] b, short c, byte d) { got(a, b, c, d); }
		@Override protected void playerUnjoined(short a) { got(a); }
		@Override protected void regen(short a) { got(a); }
		@Override protected void attack(byte a, short b, short c, byte d, short e, float f, float g, boolean h) { got(a, b, c, d, e, f, g, h); }
		@Override protected void attackAll(byte a, short b, short[] c, byte[] d, short[] e, float f, float g, boolean[] h) { got(a, b, c, d, e, f, g, h); }
		@Override protected void hp(short a, short b) { got(a, b); }
		@Override protected void equip(short a, short b, short c, boolean d) { got(a, b, c, d); }
		@Override protected void tp(short a, float b, float c, byte d) { got(a, b, c, d); }
		@Override protected void killPlayers(short[] a) { got(a); }
		@Override protected void dash(short a, float b, float c) { got(a, b, c); }
		@Override protected void meet(float a, short b, float c, float d) { got(a, b, c, d); }
		@Override protected void kick(boolean a) { got(a); }
		@Override protected void sndFwd(short a) { got(a); }
		@Override protected void party(String[] a, short[] b) { got(a, b); }
		@Override protected void partyRequest(String a, short b) { got(a, b); }
		@Override protected void forSale(SaleSummary a) { got(a); }
		/**
		 * The cast passes the Sale[] as a single argument; uncast, an Object[] subtype would
		 * become the varargs array itself and args would hold the sales.
		 */
		@Override protected void saleInfo(Sale[] a) { got((Object) a); }
		@Override protected void bought(short a, short b, byte c, byte d) { got(a, b, c, d); }
		@Override protected void bombing(short[] a, byte[] b, short[] c, boolean[] d, short e, short f) { got(a, b, c, d, e, f); }
		@Override protected void enhance(short a) { got(a); }
		@Override protected void updateClan(short a, String b, byte c) { got(a, b, c); }
		@Override protected void clanRequest(String a) { got(a); }
		@Override protected void purchaseACK(short a, String b, long c) { got(a, b, c); }
		@Override protected void mobAnim(float a, float b, boolean c, short d, byte e, byte f) { got(a, b, c, d, e, f); }
		@Override protected void earthQuake(byte a, short b, short[] c, byte[] d, short[] e, float f, float g, boolean[] h) { got(a, b, c, d, e, f, g, h); }
		@Override protected void gather(byte a, byte b, short c, short d) { got(a, b, c, d); }
		@Override protected void used(byte a) { got(a); }
		@Override protected void notifyScore(boolean a) { got(a); }
		@Override protected void notifyScoreAndHide(boolean a, short b) { got(a, b); }
		@Override protected void specialAttack(short a, short b, byte c, short d, boolean e) { got(a, b, c, d, e); }
		@Override protected void specialSpell(short a, byte b, short[] c, byte[] d, short[] e, boolean[] f) { got(a, b, c, d, e, f); }
		@Override protected void mobTP(short a, float b, float c) { got(a, b, c); }
		@Override protected void credits(short a) { got(a); }
		@Override protected void pstream(byte a, byte[] b) { got(a, b); }
		@Override protected void card(byte a, byte b) { got(a, b); }
		@Override protected void ride(short a, byte b) { got(a, b); }
		@Override protected void spellToAll(byte a, short b, short[] c, byte[] d, short[] e, float f, float g, boolean[] h) { got(a, b, c, d, e, f, g, h); }
	}
}
