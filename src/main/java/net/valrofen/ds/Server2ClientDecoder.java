/*
 * Decodes one server frame at a time. decode skips the length prefix, whose size each subclass
 * gives through getMsgSize, and reads the short message id that follows it. Unless that id falls
 * in the filter range, it passes the buffer and the callback table to Protocol.call. The
 * constructor builds that table once, from the abstract methods below and ToClient.values().
 * filter and cancelFilter can run on another thread than decode. They swap one volatile array
 * reference as a whole, so decode sees either both bounds of one range or no range.
 */
package net.valrofen.ds;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.ce.Location;
import net.ce.Loot;
import net.britenix.floods.FloodsException;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Protocol.ToClient;

/**
 * Reads the server's messages: decode calls the callback named like the message (see
 * Protocol.ToClient) with its fields. Callbacks run on the network thread, and what they throw
 * leaves decode.
 */
public abstract class Server2ClientDecoder {

	/**
	 * Table built once by Protocol.callbacks and handed unchanged to Protocol.call on every
	 * decode; it is never rebuilt, so the set of callbacks is fixed per instance.
	 */
	private final Method[] callbacks;
	/**
	 * The id range dropped, or null.
	 */
	private volatile short[] filtered;

	/**
	 * Throws if a message of the table has no callback here.
	 */
	public Server2ClientDecoder() throws FloodsException {
		// The lookup is given this abstract class, not getClass(), so every subclass gets the same
		// table; a reflective call through a base-class Method still runs the subclass override.
		callbacks = Protocol.callbacks(Server2ClientDecoder.class, ToClient.values());
	}

	/**
	 * Decodes the frame at the start of data, whose length prefix is getMsgSize() bytes long.
	 */
	public void decode(byte[] data) throws FloodsException {
		// wrap shares the array instead of copying it, and the buffer reads big-endian by default,
		// so the caller must not reuse data until decode returns.
		ByteBuffer b = ByteBuffer.wrap(data);
		((Buffer) b).position(getMsgSize());
		// Absolute read at the prefix size, so the position set just before is not moved and the
		// buffer still starts at the id for Protocol.call. Example: with a 2-byte prefix, bytes 2
		// and 3 hold the id, and 0x00 0x05 gives id 5.
		short id = b.getShort(getMsgSize());
		// Local copy, so both bound checks read the same array even if filter or cancelFilter runs
		// on another thread meanwhile.
		short[] f = filtered;
		// Example: after filter(10, 20), ids 10 to 20 are dropped while 9 and 21 reach their
		// callbacks. With from greater than to, every id passes one of the two tests, so nothing
		// is dropped.
		if (f == null || id < f[0] || id > f[1])
			Protocol.call(this, callbacks, b);
	}

	/**
	 * Size of the length prefix in bytes.
	 */
	public abstract byte getMsgSize();

	/**
	 * Drops the messages whose id is within from..to (both included) until cancelFilter.
	 */
	public void filter(short from, short to) {
		// A fresh array on each call, never written afterwards, so a reader can never see one
		// bound of the old range beside one of the new.
		filtered = new short[] { from, to };
	}

	public void cancelFilter() {
		// From the next decode on, every id reaches its callback again.
		filtered = null;
	}

	// The callbacks, in the order and with the fields of Protocol.ToClient.

	protected abstract void setKey(byte[] key, long s) throws FloodsException;

	protected abstract void ackKey(long checkStr, byte[] mapCap) throws FloodsException;

	/**
	 * Fully qualified because java.lang.Character is visible here without an import, so the simple
	 * name would mean that class.
	 */
	protected abstract void character(net.valrofen.common.Character character) throws FloodsException;

	protected abstract void loginError(byte code) throws FloodsException;

	protected abstract void remoteLoginWithDataOK(long chkstr, long ping, short cred, String clan, byte rank) throws FloodsException;

	protected abstract void remoteLoginOK(long checkStr, long ping, short gems) throws FloodsException;

	protected abstract void remoteLoginKO(byte loginAck) throws FloodsException;

	protected abstract void skills(short[] achievements, short credits) throws FloodsException;

	protected abstract void startGame(short gameId, byte mapId, byte gType, ActorInfo player, StatInfo stats, InitMobTypeInfo[] mobTypes, short numOfMobs, byte tlm, short elapsed) throws FloodsException;

	protected abstract void joinAck(byte answer) throws FloodsException;

	protected abstract void playerJoined(short gameId, ActorInfo m) throws FloodsException;

	protected abstract void playerMoved(short id, float startx, float starty, float x, float y, byte height) throws FloodsException;

	protected abstract void mobMoved(short id, short fromx, short fromy, byte height, float tox, float toy) throws FloodsException;

	protected abstract void setPlayerLocation(short id, float x, float y, byte height) throws FloodsException;

	protected abstract void spell(byte skill, byte type, short score, byte skillLvl, short caster, byte casterType, short target, byte targetType, boolean preemptive, boolean death) throws FloodsException;

	protected abstract void spellAborted(short playerId) throws FloodsException;

	protected abstract void spellZone(byte skill, byte type, short caster, byte casterType, short target, byte targetType, short[] targets, byte[] targetTypes, short[] score, boolean preemptive, boolean[] deaths) throws FloodsException;

	protected abstract void echo(short id, String mess) throws FloodsException;

	protected abstract void xp(int xp, byte gotLevel) throws FloodsException;

	protected abstract void lvlup(short pid, byte lvl) throws FloodsException;

	protected abstract void stop(short pid, float toX, float toY, byte height) throws FloodsException;

	protected abstract void casting(float angle, short playerId, byte castType) throws FloodsException;

	protected abstract void airAttack(short playerId) throws FloodsException;

	protected abstract void mobInfo(MutableActorInfo info) throws FloodsException;

	protected abstract void zoneState(SaleSummary[] sales, MutableActorInfo[] mobInfos, ActorInfo[] playerInfos, Loot[] loots, Location[] locs, String[] party, short[] pIds, Sync[] syncs, long startTime, byte bScore, byte rScore, boolean isBlue) throws FloodsException;

	protected abstract void announce(byte annamce_id, byte[] param) throws FloodsException;

	protected abstract void effect(short casterId, byte casterType, byte skill, byte type, short target, byte tType, short score, boolean death) throws FloodsException;

	protected abstract void objPickedUp(byte lootId, short playerId) throws FloodsException;

	protected abstract void objSpawned(Loot[] loot, Location[] locs, short owner, byte type) throws FloodsException;

	protected abstract void playerUnjoined(short playerId) throws FloodsException;

	protected abstract void regen(short mobId) throws FloodsException;

	protected abstract void attack(byte attackerType, short attackerId, short targetId, byte targetType, short score, float x, float y, boolean dead) throws FloodsException;

	protected abstract void attackAll(byte attackerType, short attackerId, short[] targetIds, byte[] targetTypes, short[] score, float x, float y, boolean[] dead) throws FloodsException;

	protected abstract void hp(short id, short hp) throws FloodsException;

	protected abstract void equip(short playerId, short weaponId, short armorId, boolean isBewitched) throws FloodsException;

	protected abstract void tp(short id, float x, float y, byte height) throws FloodsException;

	protected abstract void killPlayers(short[] playerIds) throws FloodsException;

	protected abstract void dash(short playerId, float x, float y) throws FloodsException;

	protected abstract void meet(float angle, short mobId, float endX, float endY) throws FloodsException;

	protected abstract void kick(boolean drop) throws FloodsException;

	protected abstract void sndFwd(short gameId) throws FloodsException;

	protected abstract void party(String[] names, short[] ids) throws FloodsException;

	protected abstract void partyRequest(String initiator, short pId) throws FloodsException;

	protected abstract void forSale(SaleSummary sale) throws FloodsException;

	protected abstract void saleInfo(Sale[] summary) throws FloodsException;

	protected abstract void bought(short sellerId, short buyerId, byte quantity, byte slotIdx) throws FloodsException;

	protected abstract void bombing(short[] targets, byte[] types, short[] scores, boolean[] deaths, short lootId, short ownerId) throws FloodsException;

	protected abstract void enhance(short pts) throws FloodsException;

	protected abstract void updateClan(short playerId, String name, byte rank) throws FloodsException;

	protected abstract void clanRequest(String name) throws FloodsException;

	protected abstract void purchaseACK(short itemID, String extra, long token) throws FloodsException;

	protected abstract void mobAnim(float x, float y, boolean loop, short mobId, byte animId, byte sndExtId) throws FloodsException;

	protected abstract void earthQuake(byte attackerType, short attackerId, short[] targetIds, byte[] targetTypes, short[] score, float x, float y, boolean[] dead) throws FloodsException;

	protected abstract void gather(byte item, byte quantity, short mobId, short playerId) throws FloodsException;

	protected abstract void used(byte slot) throws FloodsException;

	protected abstract void notifyScore(boolean blue) throws FloodsException;

	protected abstract void notifyScoreAndHide(boolean blue, short target) throws FloodsException;

	protected abstract void specialAttack(short caster, short target, byte type, short score, boolean dead) throws FloodsException;

	protected abstract void specialSpell(short caster, byte skill, short[] targets, byte[] type, short[] scores, boolean[] kills) throws FloodsException;

	protected abstract void mobTP(short mob, float x, float y) throws FloodsException;

	protected abstract void credits(short credits) throws FloodsException;

	protected abstract void pstream(byte id, byte[] data) throws FloodsException;

	protected abstract void card(byte id, byte data) throws FloodsException;

	protected abstract void ride(short id, byte state) throws FloodsException;

	protected abstract void spellToAll(byte skill, short attackerId, short[] targets, byte[] tt, short[] scores, float x, float y, boolean[] kills) throws FloodsException;
}
