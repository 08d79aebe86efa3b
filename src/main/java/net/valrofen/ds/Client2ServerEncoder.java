/*
 * Frames each client-to-server message into the caller's ByteBuffer through Protocol.write, with
 * one method per ToServer entry and its fields in table order. Each call clears the buffer, writes
 * the frame from position 0 and flips it, so anything the buffer held is lost. A frame must
 * therefore be sent before the same buffer is encoded into again. The encoder keeps no state of
 * its own.
 */
package net.valrofen.ds;

import java.nio.ByteBuffer;

import net.valrofen.ds.Protocol.ToServer;

/**
 * Writes each client message as one frame into a MsgBuffer's buffer, ready for sendMsg. Ids and
 * fields are those of Protocol.ToServer.
 */
public class Client2ServerEncoder {

	/**
	 * One shared instance serves every caller, since all per-message state lives in the buffer
	 * passed in.
	 */
	public static final Client2ServerEncoder instance = new Client2ServerEncoder();

	public void handshake(ByteBuffer b, short keyId) {
		Protocol.write(b, ToServer.handshake, keyId);
	}

	public void register(ByteBuffer b, String user, byte[] data, int chksum) {
		Protocol.write(b, ToServer.register, user, data, chksum);
	}

	public void authenticate(ByteBuffer b, String user, byte[] cryptedPassNum) {
		Protocol.write(b, ToServer.authenticate, user, cryptedPassNum);
	}

	/**
	 * The character is written through Floods, as Protocol.put casts it to FlooDSable; a Floods
	 * failure comes back as an IllegalArgumentException named after the message.
	 */
	public void character(ByteBuffer b, net.valrofen.common.Character character, byte model) {
		Protocol.write(b, ToServer.character, character, model);
	}

	public void join(ByteBuffer b, byte level, byte partyMember) {
		Protocol.write(b, ToServer.join, level, partyMember);
	}

	/**
	 * Five floats after the id make a 24-byte frame: 2 for the length, 2 for id 105 and 20 for the
	 * floats.
	 */
	public void move(ByteBuffer b, float startX, float startY, float endX, float endY, float z) {
		Protocol.write(b, ToServer.move, startX, startY, endX, endY, z);
	}

	public void stop(ByteBuffer b, float x, float y, float z) {
		Protocol.write(b, ToServer.stop, x, y, z);
	}

	/**
	 * With no fields the frame is only the length 4 and id 107.
	 */
	public void fixLocation(ByteBuffer b) {
		Protocol.write(b, ToServer.fixLocation);
	}

	public void casting(ByteBuffer b, float x, float y, float a, float rot) {
		Protocol.write(b, ToServer.casting, x, y, a, rot);
	}

	public void spellCasted(ByteBuffer b, short target, byte skill, byte type, float score) {
		Protocol.write(b, ToServer.spellCasted, target, skill, type, score);
	}

	public void attack(ByteBuffer b, float x, float y, float a, float rot, short target, byte skill) {
		Protocol.write(b, ToServer.attack, x, y, a, rot, target, skill);
	}

	/**
	 * Each array is written as a short element count and then its elements, so two targets and two
	 * skills add 2+4 and 2+2 bytes; nothing here ties the two lengths together.
	 */
	public void attackAll(ByteBuffer b, float x, float y, float a, float rot, short[] targets, byte[] skills) {
		Protocol.write(b, ToServer.attackAll, x, y, a, rot, targets, skills);
	}

	public void dash(ByteBuffer b, float x, float z, float y, float nx, float ny) {
		Protocol.write(b, ToServer.dash, x, z, y, nx, ny);
	}

	public void say(ByteBuffer b, String s) {
		Protocol.write(b, ToServer.say, s);
	}

	public void playerOff(ByteBuffer b, byte type) {
		Protocol.write(b, ToServer.playerOff, type);
	}

	public void learn(ByteBuffer b, byte[] indexIntoAllMaps, byte[] repartition) {
		Protocol.write(b, ToServer.learn, indexIntoAllMaps, repartition);
	}

	public void lvlup(ByteBuffer b) {
		Protocol.write(b, ToServer.lvlup);
	}

	public void useItem(ByteBuffer b, byte itemId) {
		Protocol.write(b, ToServer.useItem, itemId);
	}

	public void dropItem(ByteBuffer b, byte slotId) {
		Protocol.write(b, ToServer.dropItem, slotId);
	}

	public void trash(ByteBuffer b, byte itemId, byte quty) {
		Protocol.write(b, ToServer.trash, itemId, quty);
	}

	public void forSale(ByteBuffer b, byte slotId, byte count, int price) {
		Protocol.write(b, ToServer.forSale, slotId, count, price);
	}

	public void lookSale(ByteBuffer b, short sellerId) {
		Protocol.write(b, ToServer.lookSale, sellerId);
	}

	public void buy(ByteBuffer b, short sellerId, byte quantity, byte item) {
		Protocol.write(b, ToServer.buy, sellerId, quantity, item);
	}

	public void doGameAction(ByteBuffer b, byte actionId) {
		Protocol.write(b, ToServer.doGameAction, actionId);
	}

	public void goTo(ByteBuffer b, byte spawnId) {
		Protocol.write(b, ToServer.goTo, spawnId);
	}

	public void partyRequest(ByteBuffer b, short playerId) {
		Protocol.write(b, ToServer.partyRequest, playerId);
	}

	/**
	 * The boolean takes one byte and hostName a short byte count then its UTF-8 bytes; "abc" gives
	 * a frame of 2+2+1+2+2+3 = 12 bytes, and a null name is written as count -1.
	 */
	public void partyAnswer(ByteBuffer b, boolean accept, short hostId, String hostName) {
		Protocol.write(b, ToServer.partyAnswer, accept, hostId, hostName);
	}

	public void disband(ByteBuffer b) {
		Protocol.write(b, ToServer.disband);
	}

	public void guild(ByteBuffer b, String user, byte guildActionId) {
		Protocol.write(b, ToServer.guild, user, guildActionId);
	}

	public void leaveClan(ByteBuffer b) {
		Protocol.write(b, ToServer.leaveClan);
	}

	public void redirect(ByteBuffer b) {
		Protocol.write(b, ToServer.redirect);
	}
}
