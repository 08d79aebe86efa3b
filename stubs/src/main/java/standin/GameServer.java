/*
 * Stand-in for the game server (the real one runs on the game's own machines). It speaks the
 * client's protocol (net.valrofen.ds.Protocol) on one TCP port: the RSA login of LoginSpot
 * (CryptoEngine), accounts from Accounts with one character each kept between log-ins, and a few
 * zones (maps) where it relays what players do to each other and keeps a few mobs that fight back,
 * die, give experience and come back.
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.britenix.util.CryptoEngine;
import net.britenix.util.CryptoException;
import net.ce.Location;
import net.ce.Loot;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.common.Equipment;
import net.valrofen.common.GameActor;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Protocol;
import net.valrofen.ds.Protocol.ToClient;
import net.valrofen.ds.Protocol.ToServer;

public class GameServer {
	static final Charset LATIN1 = Charset.forName("latin1");
	/** Frame size of the client (NetPlug). */
	static final int MSG_SIZE = 20 * 1024;
	/** Player ids run 0..99: the client keeps 100 player slots. */
	static final int MAX_PLAYERS = 100;
	/** The maps served: id, game type (CSTE.GAME_TYPE_*), level cap (0: none). */
	static final byte[][] MAPS = { { 2, CSTE.GAME_TYPE_TRADE_ZONE, 0 }, { 11, CSTE.GAME_TYPE_PVE, 10 }, { 3, CSTE.GAME_TYPE_BATTLE, 0 } };
	/** A team battle lasts this many minutes; the first team to 15 wins. */
	static final byte BATTLE_MINUTES = 15;
	static final int BATTLE_WIN = 15;
	/** NPC shop of map 2: item id and price in gems. */
	static final int[][] NPC_OFFERS = { { 1, 10 }, { 10, 20 } };
	/** Game action of the sale crate (meadow.clt, town.clt): pstream 2 (hotscript_2.ps) opens the sale dialog. */
	static final byte SALE_CRATE = 70;
	/**
	 * What a killed mob leaves, in turn: item id and count (0: one equipment piece, below 0: gems),
	 * the items a new player tries: potions, armours, the quest letter, moon stones, the faith stone
	 * and the talent book.
	 */
	static final int[][] DROPS = { { 1, 2 }, { 0, -10 }, { 2, 0 }, { 10, 1 }, { 38, 1 }, { 3, 0 }, { 39, 2 }, { 40, 1 }, { 4, 0 }, { 30, 1 } };
	/** A loot lies 60 s, as long as the client shows it (LootArray.LIFE_TIME_MS). */
	static final long LOOT_LIFE_MS = 60000;
	/** Experience that a finished challenge gives. */
	static final int CHALLENGE_XP = 20;

	final SecureRandom random = new SecureRandom();
	final CryptoEngine keys = new CryptoEngine();
	final byte[] publicKey;
	final byte[] privateKey;
	/** Changes with every run, so a client holding an older key gets the new one. */
	final short keyId;
	final byte[] mapCaps = new byte[32];
	final Zone[] zones = new Zone[mapCaps.length];
	final Session[] players = new Session[MAX_PLAYERS];
	final java.lang.reflect.Method[] callbacks;
	ServerSocket server;

	public GameServer(File assets) throws Exception {
		keys.generateRSA();
		publicKey = keys.getPublicKey();
		privateKey = keys.getPrivateKey();
		keyId = (short) (1 + random.nextInt(Short.MAX_VALUE - 1));
		callbacks = Protocol.callbacks(Session.class, ToServer.values());
		try (InputStream in = new FileInputStream(new File(assets, "stats.cfg"))) {
			Equipment.loadAllFromCfgFile(in);
		}
		for (byte[] m : MAPS) {
			mapCaps[m[0]] = m[2];
			zones[m[0]] = new Zone(m[0], m[1]);
		}
		// Map 11: mob 0 guards the gate (the client opens the gate while it plays animation 1),
		// the others are the zombies of the map's challenge.
		InitMobTypeInfo guard = mobType(0, "Guard", (byte) 5, false);
		InitMobTypeInfo zombie = mobType(1, "Zombie", (byte) 2, true);
		Zone meadow = zones[11];
		meadow.mobTypes = new InitMobTypeInfo[] { guard, zombie };
		meadow.addMob(guard, 75, 75);
		meadow.addMob(zombie, 30, 60);
		meadow.addMob(zombie, 60, 30);
		meadow.addMob(zombie, 35, 35);
		Sync gate = new Sync();
		gate.id = 0;
		gate.frq = 5;
		meadow.syncs = new Sync[] { gate };
	}

	/** A mob type on model and skin 1, the mob that the asset folder ships (mob1.*). */
	static InitMobTypeInfo mobType(int id, String name, byte lvl, boolean selectable) {
		InitMobTypeInfo t = new InitMobTypeInfo();
		t.id = (short) id;
		t.user = name;
		t.model = 1;
		t.skin = 1;
		t.lvl = lvl;
		t.health = 40 + 20 * lvl;
		t.speed = 40;
		t.maxHeight = 2;
		t.shadowBlob = 15;
		t.selectable = selectable;
		return t;
	}

	/** Listens on address:port and serves each connection on its own thread. */
	public void start(InetAddress address, int port) throws IOException {
		server = Main.listen(address, port, "game", s -> new Session(s).run());
		Thread mobs = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (GameServer.this) {
					for (Zone z : zones)
						if (z != null)
							z.tick(System.currentTimeMillis());
				}
			}
		}, "game mobs");
		mobs.setDaemon(true);
		mobs.start();
	}

	/** Spawn point s of a map: a row across the middle of the (105 units wide) map. */
	static Location spawn(int s) {
		return new Location(50 + 6 * Math.max(0, s), 40, 0);
	}

	Session byName(String user) {
		for (Session s : players)
			if (s != null && s.account.user.equals(user))
				return s;
		return null;
	}

	/** A map and who and what is on it. */
	class Zone {
		final byte map;
		final byte type;
		final List<Session> players = new ArrayList<Session>();
		InitMobTypeInfo[] mobTypes = {};
		final List<Mob> mobs = new ArrayList<Mob>();
		Sync[] syncs = {};
		long roundStart = System.currentTimeMillis();
		byte blue, red;
		final List<Drop> drops = new ArrayList<Drop>();
		int dropped;

		Zone(byte map, byte type) {
			this.map = map;
			this.type = type;
		}

		void addMob(InitMobTypeInfo t, float x, float y) {
			Mob m = new Mob();
			m.info.id = (short) mobs.size();
			m.info.mobTypeId = (byte) t.id;
			m.info.type = 2;
			m.info.health = t.health;
			m.info.speed = t.speed;
			m.info.location = new Location(x, y, 0);
			m.info.toX = CSTE.NO_MOVE;
			m.info.spawned = true;
			m.info.maxHeight = t.maxHeight;
			m.info.shadowBlob = t.shadowBlob;
			m.type = t;
			mobs.add(m);
		}

		/** The mob leaves the next of DROPS where it fell. */
		void drop(Mob m) {
			int[] d = DROPS[dropped % DROPS.length];
			Drop drop = new Drop();
			drop.loot.id = (short) (dropped++ % 100);
			drop.loot.itemId = (short) d[0];
			drop.loot.num = (byte) d[1];
			drop.at = m.info.location;
			drop.born = System.currentTimeMillis();
			drops.add(drop);
			send(null, ToClient.objSpawned, new Loot[] { drop.loot }, new Location[] { drop.at }, m.info.id, (byte) 2);
		}

		void send(Session except, ToClient msg, Object... values) {
			for (Session s : players)
				if (s != except)
					s.send(msg, values);
		}

		/** Mobs hit back whoever hit them last while in reach, and come back 20 s after death. */
		void tick(long now) {
			drops.removeIf(d -> now - d.born > LOOT_LIFE_MS);
			for (Mob m : mobs) {
				if (!m.info.spawned) {
					if (now - m.diedAt > 20000) {
						m.info.spawned = true;
						m.info.health = m.type.health;
						m.foe = null;
						send(null, ToClient.mobInfo, m.info);
					}
					continue;
				}
				Session foe = m.foe;
				if (foe == null || foe.zone != this || foe.info.health <= 0
						|| foe.info.location.get2DDistance(m.info.location.x, m.info.location.y) > 12)
					continue;
				short score = (short) (3 + m.type.lvl);
				foe.info.health = Math.max(0, foe.info.health - score);
				boolean dead = foe.info.health <= 0;
				send(null, ToClient.attack, (byte) 2, m.info.id, foe.info.id, (byte) 0, score, m.info.location.x, m.info.location.y, dead);
			}
			if (type == CSTE.GAME_TYPE_BATTLE && now - roundStart > BATTLE_MINUTES * 60000L) {
				roundStart = now;
				blue = red = 0;
			}
		}

		/** A player of the zone killed by a player of the other team scores for the killer's team. */
		void score(Session killer) {
			if (killer.blue)
				blue++;
			else
				red++;
			send(null, ToClient.notifyScore, killer.blue);
			// the arena's challenges (challenge.3.* in asset.properties): score, then win
			killer.challenge(map, 0);
			if (blue >= BATTLE_WIN || red >= BATTLE_WIN) {
				for (Session s : players)
					if (s.blue == killer.blue)
						s.challenge(map, 1);
				blue = red = 0;
				roundStart = System.currentTimeMillis();
			}
		}
	}

	static class Drop {
		final Loot loot = new Loot();
		Location at;
		long born;
	}

	static class Mob {
		final MutableActorInfo info = new MutableActorInfo();
		InitMobTypeInfo type;
		Session foe;
		long diedAt;
	}

	/**
	 * One client connection. Its methods are the messages of Protocol.ToServer, called under the
	 * server's lock.
	 */
	class Session {
		final Socket socket;
		final ByteBuffer out = ByteBuffer.allocate(MSG_SIZE);
		long checkStr;
		Accounts.Entry account;
		Character character;
		ActorInfo info;
		Zone zone;
		boolean blue;
		/** Players of the party, this one included; null when alone. */
		List<Session> party;
		/** Who invited this player into a party or a clan, until answered. */
		Session partyHost, clanHost;
		final List<Sale> stall = new ArrayList<Sale>();
		/** The dealt cards 1..6 (tops, bank, reward item, quantity) and which are turned. */
		final byte[] cards = new byte[7];
		final boolean[] turned = new boolean[7];
		/** The sale crate was used: the next game action names the inventory slot to sell. */
		boolean selling;
		/** Mobs killed, for the meadow's challenge 1 (challenge.11.1 in asset.properties). */
		int kills;
		/** Replaced by a later log-in of the same account: its messages are ignored. */
		boolean retired;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				socket.setTcpNoDelay(true);
				byte[] frame = new byte[MSG_SIZE];
				while (true) {
					int len = in.readUnsignedShort() - 2;
					in.readFully(frame, 0, len);
					synchronized (GameServer.this) {
						if (!retired)
							Protocol.call(this, callbacks, ByteBuffer.wrap(frame, 0, len));
					}
				}
			} catch (Exception e) {
				// end of the connection
			} finally {
				synchronized (GameServer.this) {
					leave();
					if (info != null && players[info.id] == this)
						players[info.id] = null;
				}
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void send(ToClient msg, Object... values) {
			synchronized (out) {
				Protocol.write(out, msg, values);
				try {
					OutputStream os = socket.getOutputStream();
					os.write(out.array(), 0, out.limit());
					os.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		// --- log-in

		void handshake(short key) {
			if (key != keyId)
				send(ToClient.setKey, publicKey, (long) keyId);
			// A prime that no password number (8 bytes of text) is a multiple of, as
			// CryptoEngine.getPassNum divides by the remainder.
			checkStr = BigInteger.probablePrime(40, random).longValue();
			send(ToClient.ackKey, checkStr, mapCaps);
		}

		void register(String user, byte[] data, int checksum) {
			CryptoEngine crypto = new CryptoEngine();
			try {
				crypto.decode(data, checksum, privateKey);
			} catch (CryptoException | RuntimeException e) {
				send(ToClient.loginError, (byte) 4);
				return;
			}
			Accounts.Entry e = Accounts.register(user, new String(crypto.out, LATIN1));
			if (e == null) {
				send(ToClient.loginError, (byte) 0);
				return;
			}
			Character c = new Character(10, 50, 10, (short) 0, (short) 0, (byte) 1);
			c.lastMap = 11;
			c.lastSpawn = 0;
			c.gems = 50;
			e.character = c;
			send(ToClient.skills, new short[0], e.credits);
			enter(e);
		}

		void authenticate(String user, byte[] passNum) {
			Accounts.Entry e = Accounts.get(user);
			if (e == null) {
				send(ToClient.loginError, (byte) 1);
				return;
			}
			CryptoEngine crypto = new CryptoEngine();
			crypto.decode(passNum, privateKey);
			long expected = CryptoEngine.getPassNum(e.pass.getBytes(LATIN1), checkStr);
			if (new BigInteger(1, crypto.out).longValue() != expected) {
				send(ToClient.loginError, (byte) 2);
				return;
			}
			send(ToClient.skills, new short[0], e.credits);
			enter(e);
		}

		/**
		 * Takes a player id and sends the character. An earlier log-in of the account is retired
		 * but its connection left open: the client closes it (closing it here would reach the
		 * client's new connection, as both share its one game channel).
		 */
		void enter(Accounts.Entry e) {
			Session old = byName(e.user);
			if (old != null) {
				old.leave();
				players[old.info.id] = null;
				old.retired = true;
			}
			short id = 0;
			while (id < MAX_PLAYERS && players[id] != null)
				id++;
			if (id == MAX_PLAYERS) {
				send(ToClient.loginError, (byte) 5);
				return;
			}
			account = e;
			character = (Character) e.character;
			info = new ActorInfo();
			info.id = id;
			info.user = e.user;
			players[id] = this;
			send(ToClient.character, character);
		}

		void character(Character c, byte model) {
			if (account == null)
				return;
			c.model = model;
			account.character = character = c;
		}

		// --- zones

		void join(byte map, byte spawnId) {
			if (account == null)
				return;
			Zone z = map >= 0 && map < zones.length ? zones[map] : null;
			if (z == null) {
				send(ToClient.joinAck, CSTE.JOIN_ACK_LOCK);
				return;
			}
			if (zone != null) {
				// From a map (respawn, travel) the client first leaves its game for the black hole:
				// a game start that came while the old map still draws would find no player, and its
				// forward would land on the old map.
				leave();
				send(ToClient.sndFwd, (short) map);
				try {
					GameServer.this.wait(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			leave();
			character.lastMap = map;
			character.lastSpawn = spawnId;
			zone = z;
			fillInfo(spawn(spawnId));
			blue = z.type == CSTE.GAME_TYPE_BATTLE && countBlue(z) * 2 < z.players.size();
			List<MutableActorInfo> mobs = new ArrayList<MutableActorInfo>();
			for (Mob m : z.mobs)
				if (m.info.spawned)
					mobs.add(m.info);
			List<ActorInfo> others = new ArrayList<ActorInfo>();
			List<SaleSummary> sales = new ArrayList<SaleSummary>();
			for (Session s : z.players) {
				others.add(s.info);
				for (Sale sale : s.stall)
					sales.add(summary(sale));
			}
			List<String> mates = new ArrayList<String>();
			List<Short> mateIds = new ArrayList<Short>();
			// the party spans maps: the client shows a mate elsewhere by name (GameSpot.TeamMate)
			if (party != null)
				for (Session s : party)
					if (s != this) {
						mates.add(s.account.user);
						mateIds.add(s.info.id);
					}
			long now = System.currentTimeMillis();
			short elapsed = (short) ((now - z.roundStart) / 1000);
			// with the worn equipment's bonus (enhancement included): the client clears its own here
			Character c = character;
			c.equipments = new Equipment[] { CSTE.UNEQUIPED, CSTE.UNEQUIPED, CSTE.UNEQUIPED };
			c.setEquipmentsFromLocations();
			c.computeEquipmentsStats();
			GameActor e = c.equipmentStats;
			StatInfo stats = new StatInfo(c, c.speed + e.speed, c.getStat(c.mental) + e.mental, c.getStat(c.health) + e.health);
			send(ToClient.startGame, (short) z.map, z.map, z.type, info, stats, z.mobTypes, (short) z.mobs.size(),
					z.type >= CSTE.GAME_TYPE_DUNGEON ? BATTLE_MINUTES : (byte) 0, elapsed);
			short[] ids = new short[mateIds.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = mateIds.get(i);
			List<Loot> loots = new ArrayList<Loot>();
			List<Location> places = new ArrayList<Location>();
			for (Drop d : z.drops) {
				d.loot.liveTimeInMS = now - d.born;
				loots.add(d.loot);
				places.add(d.at);
			}
			send(ToClient.zoneState, sales.toArray(new SaleSummary[0]), mobs.toArray(new MutableActorInfo[0]),
					others.toArray(new ActorInfo[0]), loots.toArray(new Loot[0]), places.toArray(new Location[0]), mates.toArray(new String[0]), ids,
					z.syncs, now, z.blue, z.red, blue);
			z.send(null, ToClient.playerJoined, (short) z.map, info);
			z.players.add(this);
		}

		int countBlue(Zone z) {
			int n = 0;
			for (Session s : z.players)
				if (s.blue)
					n++;
			return n;
		}

		/** The player as others see it, full health, at loc. */
		void fillInfo(Location loc) {
			Character c = character;
			info.model = c.model;
			info.skin = c.skin;
			info.lvl = c.lvl;
			info.guild = c.guild;
			info.rank = c.rank;
			info.speed = c.speed;
			info.health = info.maxHP = c.getHP();
			info.location = loc;
			info.toX = CSTE.NO_MOVE;
			info.spawned = true;
			// the client picks the weapon model by the equipment's skin, the armour by its id
			short weapon = equipped(CSTE.WEAPON);
			info.equipment = (byte) (weapon == CSTE.UNEQUIPED.id ? weapon : Equipment.getSkin(weapon));
			info.equipment2 = (byte) equipped(CSTE.ARMOR);
			info.selectable = true;
		}

		short equipped(short model) {
			byte slot = character.equipmentLocations[model];
			return slot < 0 ? CSTE.UNEQUIPED.id : character.inventories[slot].itemId;
		}

		/** Leaves the current zone: the others drop the player and its stall. */
		void leave() {
			if (zone == null)
				return;
			zone.players.remove(this);
			zone.send(null, ToClient.playerUnjoined, info.id);
			for (Mob m : zone.mobs)
				if (m.foe == this)
					m.foe = null;
			stall.clear();
			zone = null;
		}

		void playerOff(byte type) {
			leave();
		}

		void goTo(byte spawnId) {
			if (zone == null)
				return;
			character.lastSpawn = spawnId;
			info.location = spawn(spawnId);
			zone.send(null, ToClient.tp, info.id, info.location.x, info.location.y, (byte) info.location.z);
		}

		void fixLocation() {
			if (zone != null)
				zone.send(null, ToClient.setPlayerLocation, info.id, info.location.x, info.location.y, (byte) info.location.z);
		}

		// --- moves

		/** A move from a point to itself (the client sends one of (0, 0) on entering a map) changes nothing. */
		void move(float sx, float sy, float ex, float ey, float z) {
			if (zone == null || sx == ex && sy == ey)
				return;
			info.location = new Location(ex, ey, z);
			reached(ex, ey);
			if (!stall.isEmpty())
				stall.clear();
			zone.send(this, ToClient.playerMoved, info.id, sx, sy, ex, ey, (byte) z);
		}

		void stop(float x, float y, float z) {
			if (zone == null)
				return;
			info.location = new Location(x, y, z);
			reached(x, y);
			zone.send(this, ToClient.stop, info.id, x, y, (byte) z);
		}

		/**
		 * The meadow's challenge 0 is to walk to its mark (loc.challenge.11.0 in asset.properties).
		 * A loot walked onto is picked up when the character can take it all.
		 */
		void reached(float x, float y) {
			if (zone.map == 11 && Math.hypot(x - 40, y - 75) < 4)
				challenge(11, 0);
			for (Drop d : zone.drops)
				if (Math.hypot(x - d.at.x, y - d.at.y) < 3 && pick(d.loot)) {
					zone.drops.remove(d);
					zone.send(null, ToClient.objPickedUp, (byte) d.loot.id, info.id);
					return;
				}
		}

		/** Gems, one equipment piece or a stack, as the client's LootPickingEvent takes them. */
		boolean pick(Loot l) {
			if (l.num < 0) {
				character.gems -= l.num;
				return true;
			}
			byte type = l.num == 0 ? CSTE.SLOT_TYPE_EQUIPMENT : CSTE.SLOT_TYPE_ITEM;
			return character.storeInInventory(type, l.itemId, l.num, l.meta, false) == 0;
		}

		/**
		 * Completes challenge n of a map when it is the character's current one there: the xp
		 * event with negative points tells the client, which then shows the next one.
		 */
		void challenge(int map, int n) {
			if (character.getCurrentChallenge4Game((short) map) != n)
				return;
			character.nextChallenge((short) map);
			character.xp += CHALLENGE_XP;
			send(ToClient.xp, -CHALLENGE_XP, (byte) map);
		}

		void dash(float x, float z, float y, float nx, float ny) {
			if (zone == null)
				return;
			info.location = new Location(nx, ny, y);
			zone.send(null, ToClient.dash, info.id, nx, ny);
		}

		// --- fights

		void casting(float x, float y, float a, float rot) {
			if (zone != null)
				zone.send(this, ToClient.casting, rot, info.id, (byte) 0);
		}

		void spellCasted(short target, byte slot, byte targetType, float score) {
			if (zone == null)
				return;
			byte skill = slot < character.skills.length ? character.skills[slot] : slot;
			short pts = (short) (10 + character.getStat(character.mental) * Math.min(1, score) / 2);
			if (targetType == 2) {
				Mob m = mob(target);
				if (m == null)
					return;
				boolean dead = hitMob(m, pts);
				zone.send(null, ToClient.spell, skill, (byte) 0, pts, (byte) 1, info.id, (byte) 0, target, (byte) 2, false, dead);
				if (dead)
					killed(m);
			} else {
				Session t = player(target);
				if (t == null)
					return;
				t.info.health = Math.min(t.info.maxHP, t.info.health + pts);
				zone.send(null, ToClient.spell, skill, (byte) 1, pts, (byte) 1, info.id, (byte) 0, target, (byte) 0, false, false);
			}
		}

		void attack(float x, float y, float a, float rot, short target, byte targetType) {
			if (zone == null || info.health <= 0)
				return;
			short score = (short) (8 + 2 * character.lvl);
			boolean dead;
			if (targetType == 2) {
				Mob m = mob(target);
				if (m == null)
					return;
				dead = hitMob(m, score);
				zone.send(null, ToClient.attack, (byte) 0, info.id, target, targetType, score, x, y, dead);
				if (dead)
					killed(m);
			} else {
				Session t = player(target);
				if (t == null || !canHit(t))
					return;
				t.info.health = Math.max(0, t.info.health - score);
				dead = t.info.health <= 0;
				zone.send(null, ToClient.attack, (byte) 0, info.id, target, targetType, score, x, y, dead);
				if (dead && zone.type == CSTE.GAME_TYPE_BATTLE)
					zone.score(this);
			}
		}

		void attackAll(float x, float y, float a, float rot, short[] targets, byte[] types) {
			for (int i = 0; i < targets.length; i++)
				attack(x, y, a, rot, targets[i], types[i]);
		}

		boolean canHit(Session t) {
			return t != this && t.info.health > 0 && zone.type != CSTE.GAME_TYPE_TRADE_ZONE
					&& (party == null || !party.contains(t)) && (zone.type != CSTE.GAME_TYPE_BATTLE || t.blue != blue);
		}

		Mob mob(short id) {
			return id >= 0 && id < zone.mobs.size() && zone.mobs.get(id).info.spawned && zone.mobs.get(id).type.selectable ? zone.mobs.get(id) : null;
		}

		Session player(short id) {
			Session s = id >= 0 && id < MAX_PLAYERS ? players[id] : null;
			return s != null && s.zone == zone ? s : null;
		}

		boolean hitMob(Mob m, short score) {
			m.foe = this;
			m.info.health = Math.max(0, m.info.health - score);
			return m.info.health <= 0;
		}

		/** The killer gets experience for the mob's level. */
		void killed(Mob m) {
			m.info.spawned = false;
			m.diedAt = System.currentTimeMillis();
			int xp = 10 * m.type.lvl;
			character.xp += character.getXP(m.type.lvl, xp);
			send(ToClient.xp, xp, m.type.lvl);
			zone.drop(m);
			if (zone.map == 11 && ++kills >= 3)
				challenge(11, 1);
		}

		void lvlup() {
			character.xp = Math.max(0, character.xp - character.nextlvl());
			character.lvl++;
			if (character.lvl % 5 == 0)
				character.sp++;
			if (character.lvl >= 5)
				challenge(2, 1);
			info.lvl = character.lvl;
			if (zone != null)
				zone.send(null, ToClient.lvlup, info.id, (byte) 1);
		}

		/** The points spent beyond those the character had in skills come off its skill points. */
		void learn(byte[] skills, byte[] pts) {
			byte before = character.getSkillPts();
			character.skills = skills;
			character.skillPts = pts;
			character.sp -= character.getSkillPts() - before;
		}

		// --- chat

		/**
		 * Chat goes to the zone; world chat ("@ll" text) also to everyone else as a world line
		 * (pstream 1, "user@ll text"); the commands of the client change the kept character.
		 */
		void say(String text) {
			if (text.startsWith("!")) {
				command(text);
				return;
			}
			boolean world = text.startsWith("@ll");
			if (zone != null)
				zone.send(null, ToClient.echo, info.id, world ? text.substring(3) : text);
			if (world) {
				byte[] line = (account.user + text).getBytes(LATIN1);
				// map 11 has no chat lines (GameSpot builds no telex there)
				for (Session s : players)
					if (s != null && s.zone != null && s.zone != zone && s.zone.map != 11)
						s.send(ToClient.pstream, (byte) 1, line);
			}
		}

		void command(String text) {
			int at = text.indexOf('@');
			String cmd = at < 0 ? text : text.substring(0, at), arg = at < 0 ? "" : text.substring(at + 1);
			try {
				if (cmd.equals("!drop")) {
					String[] p = arg.split(":");
					character.removeFromInventory(Byte.parseByte(p[0]), Byte.parseByte(p[1]));
					send(ToClient.used, Byte.parseByte(p[0]));
				} else if (cmd.equals("!tal")) {
					character.talent = Byte.parseByte(arg);
				} else if (cmd.equals("!ad") && Long.parseLong(arg) == checkStr) {
					account.credits++;
				} else if (cmd.equals("!reward") && Long.parseLong(arg) == checkStr && character.getWeaponSlot() >= 0) {
					character.inventories[character.getWeaponSlot()].meta = 100;
				}
			} catch (RuntimeException e) {
				// a malformed command changes nothing
			}
		}

		// --- items

		void useItem(byte slot) {
			if (slot < 0 || slot >= character.inventories.length)
				return;
			InventoryItem item = character.inventories[slot];
			if (item.itemType == CSTE.SLOT_TYPE_EQUIPMENT) {
				short model = Equipment.getModel(item.itemId);
				character.equipmentLocations[model] = character.equipmentLocations[model] == slot ? -1 : slot;
				if (zone != null)
					zone.send(this, ToClient.equip, info.id, equipped(CSTE.WEAPON), equipped(CSTE.ARMOR), false);
				return;
			}
			if (item.itemCount <= 0)
				return;
			if (item.itemId == 1) {
				// the health potion: the client takes it from the stock when the heal ends
				character.removeFromInventory(slot, (byte) 1);
				if (zone != null) {
					info.health = Math.min(info.maxHP, info.health + 50);
					zone.send(null, ToClient.hp, info.id, (short) 50);
				}
				return;
			}
			if (item.itemId == 39 && character.equipmentLocations[CSTE.ARMOR] >= 0) {
				InventoryItem armour = character.inventories[character.equipmentLocations[CSTE.ARMOR]];
				armour.meta = (byte) Math.min(100, armour.meta + 10);
				character.removeFromInventory(slot, (byte) 1);
				send(ToClient.enhance, (short) armour.meta);
				return;
			}
			short itemId = item.itemId;
			character.removeFromInventory(slot, (byte) 1);
			if (itemId == 10) {
				// the experience potion: the client takes it from the stock itself
				int xp = character.nextlvl() / 5;
				character.xp += xp;
				send(ToClient.xp, xp, character.lvl);
				return;
			}
			if (itemId == 40)
				character.challenges[23][1]++;
			send(ToClient.used, slot);
		}

		/** A drop is acknowledged with used(slot): the client leaves one in the slot until then. */
		void dropItem(byte slot) {
			if (slot >= 0 && slot < character.inventories.length) {
				character.removeFromInventory(slot, character.inventories[slot].itemCount);
				send(ToClient.used, slot);
			}
		}

		void trash(byte slot, byte quantity) {
			if (slot >= 0 && slot < character.inventories.length)
				character.removeFromInventory(slot, quantity);
		}

		// --- trade

		void forSale(byte slot, byte count, int price) {
			if (zone == null || slot < 0 || slot >= character.inventories.length || count <= 0
					|| character.inventories[slot].itemCount < count && character.inventories[slot].itemType != CSTE.SLOT_TYPE_EQUIPMENT)
				return;
			Sale sale = new Sale(character.inventories[slot], price, info.id, slot, count);
			stall.add(sale);
			zone.send(this, ToClient.forSale, summary(sale));
		}

		/** The summary alone: the wire carries the fields of the object's own class. */
		SaleSummary summary(Sale sale) {
			SaleSummary summary = new SaleSummary();
			summary.sellerId = sale.sellerId;
			summary.itemId = sale.itemId;
			summary.itemType = sale.itemType;
			return summary;
		}

		void lookSale(short sellerId) {
			Session seller = player(sellerId);
			if (seller != null && !seller.stall.isEmpty())
				send(ToClient.saleInfo, (Object) seller.stall.toArray(new Sale[0]));
		}

		void buy(short sellerId, byte quantity, byte item) {
			if (quantity <= 0)
				return;
			if (sellerId == -1) {
				for (int[] o : NPC_OFFERS)
					if (o[0] == item && character.gems >= o[1] * quantity) {
						character.gems -= o[1] * quantity;
						character.storeInInventory(CSTE.SLOT_TYPE_ITEM, item, quantity, (byte) 0, true);
						// the town's challenge 0: talk to the merchant
						challenge(2, 0);
					}
				return;
			}
			Session seller = player(sellerId);
			if (seller == null)
				return;
			for (Sale sale : seller.stall) {
				if (sale.slotIdx != item || sale.itemCount < quantity || character.gems < sale.price * quantity)
					continue;
				// no sale that the buyer's inventory can't take whole
				if (character.storeInInventory(sale.itemType, sale.itemId, quantity, sale.meta, false) != 0)
					return;
				character.gems -= sale.price * quantity;
				seller.character.gems += sale.price * quantity;
				seller.character.removeFromInventory(item, quantity);
				sale.itemCount -= quantity;
				if (sale.itemCount == 0)
					seller.stall.remove(sale);
				zone.send(null, ToClient.bought, sellerId, info.id, quantity, item);
				return;
			}
		}

		// --- game actions: the card table (town.clt: action 61)

		/**
		 * Flips 62..67 turn card 1..6 (10 gems each); any other action deals a new hand and opens
		 * the table. A won hand (the bank below a turned top card) pays the reward item times the
		 * quantity card once the bottom row is turned. The sale crate (SALE_CRATE) and the slot
		 * sold after it are not card actions.
		 */
		void doGameAction(byte action) {
			if (zone != null && action == SALE_CRATE) {
				selling = true;
				send(ToClient.pstream, (byte) 2, new byte[0]);
				return;
			}
			if (selling && action >= 0 && action < character.inventories.length) {
				sell(action);
				return;
			}
			if (action >= 62 && action <= 67) {
				int k = action - 61;
				if (turned[k] || character.gems < 10)
					return;
				turned[k] = true;
				character.gems -= 10;
				send(ToClient.card, (byte) k, cards[k]);
				boolean won = false;
				for (int i = 1; i <= 3; i++)
					won |= turned[i] && cards[i] > cards[4];
				if (won && turned[4] && turned[5] && turned[6] && k >= 4) {
					character.storeInInventory(CSTE.SLOT_TYPE_ITEM, cards[5], cards[6], (byte) 0, true);
					turned[5] = false;
				}
				return;
			}
			for (int i = 1; i <= 4; i++)
				cards[i] = (byte) (1 + random.nextInt(9));
			cards[5] = (byte) (random.nextBoolean() ? 1 : 10);
			cards[6] = (byte) (1 + random.nextInt(3));
			java.util.Arrays.fill(turned, false);
			send(ToClient.card, (byte) 0, (byte) 0);
		}

		/**
		 * The sale crate's second step (the client's sale dialog confirmed): the slot's stack goes
		 * for gems, an equipment's level or the item count, doubled for talent 4, and pstream 3
		 * (hotscript_3.ps) empties the slot and credits the gems on the client.
		 */
		void sell(byte slot) {
			selling = false;
			InventoryItem item = character.inventories[slot];
			if (item.itemCount <= 0)
				return;
			int gems = item.itemType == CSTE.SLOT_TYPE_EQUIPMENT ? Equipment.getEquipment(item.itemId).lvl : item.itemCount;
			if (character.talent < character.talents.length && character.getTalent() == 4)
				gems *= 2;
			character.gems += gems;
			character.removeFromInventory(slot, item.itemCount);
			send(ToClient.pstream, (byte) 3, new byte[0]);
		}

		// --- party

		void partyRequest(short playerId) {
			Session t = player(playerId);
			if (t == null || t == this || t.party != null || party != null && party.size() >= CSTE.MAX_PARTY_SIZE)
				return;
			t.partyHost = this;
			t.send(ToClient.partyRequest, account.user, info.id);
		}

		void partyAnswer(boolean accept, short hostId, String hostName) {
			Session host = partyHost;
			partyHost = null;
			if (!accept || host == null || host.info.id != hostId || party != null || host.account == null)
				return;
			if (host.party == null) {
				host.party = new ArrayList<Session>();
				host.party.add(host);
			}
			if (host.party.size() >= CSTE.MAX_PARTY_SIZE)
				return;
			host.party.add(this);
			party = host.party;
			sendParty(party);
		}

		void disband() {
			if (party == null)
				return;
			List<Session> p = party;
			p.remove(this);
			party = null;
			send(ToClient.party, new String[0], new short[0]);
			if (p.size() == 1) {
				p.get(0).party = null;
				p.get(0).send(ToClient.party, new String[0], new short[0]);
			} else
				sendParty(p);
		}

		/** Each member gets the others of the party. */
		void sendParty(List<Session> p) {
			for (Session s : p) {
				List<Session> mates = new ArrayList<Session>(p);
				mates.remove(s);
				String[] names = new String[mates.size()];
				short[] ids = new short[mates.size()];
				for (int i = 0; i < ids.length; i++) {
					names[i] = mates.get(i).account.user;
					ids[i] = mates.get(i).info.id;
				}
				s.send(ToClient.party, names, ids);
			}
		}

		// --- clan: a rank above 0 manages (the client offers invite, kick and lead from rank 1 up; 2
		// leads), 0 is a member, who can leave; negative ranks acknowledge (gui.msg.clan.ack.<n>)

		void guild(String user, byte action) {
			if (action == CSTE.CLAN_RESPONSE) {
				Session host = clanHost;
				clanHost = null;
				if (host == null || host.character.rank <= 0)
					return;
				if (!CSTE.CLAN_ACCEPT.equals(user)) {
					host.send(ToClient.updateClan, host.info.id, host.character.guild, CSTE.CLAN_ACK_DECLINE);
					return;
				}
				setClan(this, host.character.guild, (byte) 0);
				if (host.zone == zone && zone != null)
					host.send(ToClient.updateClan, info.id, character.guild, (byte) -7);
				return;
			}
			if (character.rank <= 0) {
				send(ToClient.updateClan, info.id, character.guild, (byte) -4);
				return;
			}
			Session t = byName(user);
			Character tc = t != null ? t.character : Accounts.get(user) != null ? (Character) Accounts.get(user).character : null;
			if (action == CSTE.CLAN_INVIT) {
				if (t == null || t.zone == null)
					send(ToClient.updateClan, info.id, character.guild, (byte) -1);
				else if (t.character.guild.length() > 0)
					send(ToClient.updateClan, info.id, character.guild, (byte) -2);
				else {
					t.clanHost = this;
					t.send(ToClient.clanRequest, character.guild);
				}
			} else if (tc != null && tc != character && tc.guild.equals(character.guild)) {
				if (action == CSTE.CLAN_KICK) {
					tc.guild = "";
					tc.rank = 0;
				} else if (action == CSTE.CLAN_LEAD) {
					tc.rank = 2;
					character.rank = 1;
					info.rank = 1;
					if (zone != null)
						zone.send(null, ToClient.updateClan, info.id, character.guild, (byte) 1);
				}
				if (t != null) {
					t.info.guild = tc.guild;
					t.info.rank = tc.rank;
					if (t.zone != null)
						t.zone.send(null, ToClient.updateClan, t.info.id, tc.guild, tc.rank);
					if (t.zone == zone && zone != null)
						send(ToClient.updateClan, t.info.id, tc.guild, (byte) (action == CSTE.CLAN_KICK ? -8 : -9));
				}
			}
		}

		void leaveClan() {
			setClan(this, "", (byte) 0);
		}

		void setClan(Session s, String clan, byte rank) {
			s.character.guild = s.info.guild = clan;
			s.character.rank = s.info.rank = rank;
			if (s.zone != null)
				s.zone.send(null, ToClient.updateClan, s.info.id, clan, rank);
		}

		void redirect() {
		}
	}
}
