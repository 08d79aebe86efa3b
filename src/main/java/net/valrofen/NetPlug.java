/*
 * Runs the client side of the game-server connection. It opens a non-blocking socket channel,
 * finishes the connect when the selector reports it, then reads framed messages and passes each
 * one to a Server2ClientDecoder. The decoder's callbacks either change the shared Client.instance
 * state directly (login, credits, scores) or build events and add them to the static
 * gameNetEvtCtrller for the game loop to consume. The constructor's order matters: buffer pool,
 * writers, reader, decoder, selector, then connect. A read failure triggers disconnect, and
 * doOnDisconnect tells the current spot unless logout is set.
 */
package net.valrofen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Level;

import net.ce.BufferPool;
import net.ce.CE;
import net.ce.ForwardToken;
import net.ce.GameInfo;
import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Loot;
import net.ce.MsgBuffer;
import net.ce.NIOPlug;
import net.ce.PeerChannel;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.LoginFailedException;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Server2ClientDecoder;
import net.valrofen.gui.Disconnectable;
import net.valrofen.gui.ForwardGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Movement;

/**
 * NIOPlug specialised for Client, overriding processSK, doOnDisconnect and heartBeat; nearly all
 * per-connection state lives in Client.instance rather than in this object.
 */
public class NetPlug extends NIOPlug<Client> {

	/**
	 * Fixed value returned by the decoder's getMsgSize override, independent of the msgSizeLen
	 * passed to the constructors.
	 */
	public static final short MSG_SIZE_LENGTH = 2;
	/**
	 * Shared sink for decoded game messages: most decoder callbacks create inner-class events on
	 * it and append them to its events list, so it must be assigned before any in-game message is
	 * decoded; only joinAck checks it for null.
	 */
	public static GameNetEventCtrller gameNetEvtCtrller;

	protected static final int IPTOS_LOWDELAY = 0x10;

	/**
	 * Set back to 0 by finish when completing the connection fails.
	 */
	public static long conlastattempt = 0;

	/**
	 * Assigned by initDecoder in the connecting constructor; serverReader's decode forwards every
	 * received array to it.
	 */
	Server2ClientDecoder decoder;

	/**
	 * volatile because startGame polls it on the decoding thread while another thread sets it;
	 * startGame resets it to false after each successful wait.
	 */
	volatile boolean ready; // wait for client to be initialized in local game

	/**
	 * Receives a create call for each game id that arrives through sndFwd.
	 */
	ForwardToken.ForwardHandler forwards = new ForwardToken.ForwardHandler();

	public boolean upStreamEnabled = true;
	protected int timeOut = 5000;
	/**
	 * When true, doOnDisconnect closes the socket without notifying the current spot.
	 */
	protected boolean logout = false;
	protected InetAddress hostAddress;
	protected int port;
	/**
	 * Starts false in the connecting constructor and becomes true only once the server
	 * acknowledges the key in ackKey.
	 */
	public boolean connected;

	/**
	 * Builds only the buffer pool; no reader, writer, decoder or selector exists and no connection
	 * is made, so processSK and establishConnection cannot run on an instance built this way.
	 */
	public NetPlug(byte msgSizeLen) {
		// The second argument is 20 * 1024 = 20480, the same size establishConnection gives the
		// game socket.
		bufferPool = new BufferPool<Client>(msgSizeLen, 20 * 1024,
				1, 3, 20);
	}

	/**
	 * Connecting constructor: stores the target, wires the writer, reader and decoder, opens a
	 * selector and starts a non-blocking connect; the connect finishes later when processSK sees
	 * the key become connectable.
	 */
	public NetPlug(byte msgSizeLen, final InetAddress host, final int port)
			throws IOException, FloodsException {

		this.hostAddress = host;
		this.port = port;

		connected = false;
		bufferPool = new BufferPool<Client>(msgSizeLen, 20 * 1024,
				1, 3, 20);

		exitWriter = new ExitWriter();

		// Scheduled writer whose discard hook does nothing, so messages it drops get no further
		// handling here.
		writer = new ScheduledMsgWriter() {

			@Override
			public void discard(MsgBuffer<Client> msg) {
			}
		};

		// Reader whose decode hands each complete message array to the decoder built by
		// initDecoder.
		serverReader = new MsgReader() {

			@Override
			protected void decode(byte[] array) throws FloodsException {
				try {
					decoder.decode(array);
				} catch (NullPointerException npe) {
					// tolerated while no game is running
					if (Client.instance.currentGame != null)
						throw npe;
				}
			}
		};

		// The decoder must exist before establishConnection, because read readiness can arrive as
		// soon as the channel is connected.
		initDecoder();

		// Opened before establishConnection, which registers the new channel with this selector
		// for OP_CONNECT.
		selector = SelectorProvider.provider().openSelector();

		establishConnection();
	}

	/**
	 * Replaces the decoder with an anonymous subclass; each callback runs on the thread that calls
	 * serverReader's decode, so a blocking callback such as startGame stalls all further decoding.
	 */
	private void initDecoder() throws FloodsException {
		decoder = new Server2ClientDecoder() {

			// Keeps the key in memory, writes its raw bytes to the key file, then overwrites the
			// key-id file with s as decimal text; an exception while writing the key file is
			// printed and the id file is still written.
			protected void setKey(final byte[] key, long s) {

				Client.instance.key = key;
				File f = CE.getAssetFileHandle(LoginSpot.getKeyFile()).file();
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(f);
					fos.write(key);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				CE.getAssetFileHandle(LoginSpot.getKeyIdFile()).writeString(
						String.valueOf(s), false);
			}

			// Stores the check value and map capabilities, marks the plug connected, then enters
			// the login spot; the current spot must be a LoginSpot, and anything thrown by enter
			// is wrapped in a FloodsException with an empty message.
			protected void ackKey(long checkStr, byte[] mapCap)
					throws FloodsException {

				LoginSpot spot = (LoginSpot) Client.instance.spot();

				Client.instance.checkStr = checkStr;
				Client.instance.mapCaps = mapCap;

				try {
					connected = true;

					spot.enter(checkStr);

				} catch (Exception e) {
					throw new FloodsException("", e);
				}
			}

			// Stores the character sent by the server and moves the login UI to SUCCESS.
			protected void character(net.valrofen.common.Character character) {
				LoginSpot spot = (LoginSpot) Client.instance.spot();

				Client.instance.character = character;
				spot.uiState = LoginSpot.LoginState.SUCCESS;
			}

			// Maps the server code to a popup label: 0, 1, 2, 3, 5 and 10 have their own labels,
			// and any other value such as 4 or 7 uses the default. Code 2 also empties the
			// password field. Every path ends in state FAIL and a LoginFailedException.
			@Override
			protected void loginError(byte code) throws LoginFailedException {

				LoginSpot spot = (LoginSpot) Client.instance.spot();

				switch (code) {
				case 0:
					spot.popup(I18N.getGUILabel("errmsg.account.exists"));
					break;
				case 1:
					spot.popup(I18N.getGUILabel("errmsg.account.unknown"));
					break;
				case 2:
					spot.popup(I18N.getGUILabel("errmsg.password.bad"));
					spot.password.setText("");
					break;
				case 3:
					spot.popup(I18N.getGUILabel("errmsg.account.ban"));
					break;
				case 5:
					spot.popup(I18N.getGUILabel("errmsg.server.full"));
					break;
				case 10:
					spot.popup(I18N.getGUILabel("errmsg.server.close"));
					break;
				default:
					spot.popup(I18N.getGUILabel("errmsg.default"));
					break;
				}

				spot.uiState = LoginSpot.LoginState.FAIL;
				throw new LoginFailedException();
			}

			@Override
			protected void remoteLoginWithDataOK(long chkstr, long ping,
					short cred, String clan, byte rank) throws FloodsException {
			}

			@Override
			protected void remoteLoginOK(long checkStr, long ping, short gems)
					throws FloodsException {

			}

			@Override
			protected void remoteLoginKO(byte loginAck) throws FloodsException {

			}

			// Replaces the stored credit total, unlike credits, which adds a delta; the
			// achievements array is not used here.
			@Override
			protected void skills(short[] achievements, short credits) {
				Client.instance.account.credits = credits;
			}

			// Queues a join event for the actor; gameId is not used.
			protected void playerJoined(short gameId, ActorInfo m)
					throws FloodsException {

				GameNetEventCtrller.PlayerJoinEvent pje = gameNetEvtCtrller.new PlayerJoinEvent(m);
				gameNetEvtCtrller.events.add(pje);
			}

			// Builds the client-side game, then waits on this thread first for a GUI and then for
			// the ready flag. Actor tables are filled only when the forward to Client.Spot.GAME
			// ends. Only after that are the decoder filter cancelled and the player's position
			// reported.
			@Override
			protected void startGame(final short gameId, byte mapId,
					byte gType, final ActorInfo player, StatInfo stats,
					InitMobTypeInfo[] mobTypes, short numOfMobs, byte tlm,
					short elapsed) throws FloodsException {

				Log.log("Spawn player " + player.id + " in game " + gameId
						+ ", map " + mapId, Level.INFO);

				// gameId is narrowed to byte, so ids above 127 wrap; for example 300 becomes 44.
				GameInfo gi = new GameInfo((byte) gameId,
						mapId, gType, (byte) 1, (byte) 1);
				Client.instance.currentGame = Client.instance.new Game(gi);
				Client.instance.joining = false;

				// elapsed is multiplied by 1000 before it is subtracted from time, so elapsed 30
				// puts the start 30000 units earlier than the current time value.
				Client.instance.currentGame.startTime = time - elapsed * 1000;

				// For games whose i18nType is 3, application is reset to 0.
				if (gi.i18nType == 3) {
					Client.instance.application = -0;
				}
				// tlm is scaled by 60, so tlm 15 gives 900; duration starts equal to that limit.
				Client.instance.currentGame.timeLimit = tlm * 60;
				Client.instance.currentGame.duration = Client.instance.currentGame.timeLimit;

				Client.instance.playerId = player.id;

				Client.instance.currentGame.lifeCycle = Client.GameLifeCycle.started;

				Client.instance.stat.stats = stats;

				Client.instance.character.skin = player.skin;

				// One-shot flag: it is cleared before socialPlug.disco runs, so the disconnect
				// happens once per set.
				if (Client.resetSkin) {
					Client.resetSkin = false;
					Client.instance.socialPlug.disco();
				}

				// Equipment stats are cleared for every new game.
				Client.instance.character.equipmentStats.clearStats();

				// Polls every 100 ms until a spot with a GUI exists, because the cast and
				// setForward call below need that GUI.
				while ((Client.instance.spot() == null
						|| Client.instance.spot().getGUI() == null))
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

				((ForwardGUI) (Client.instance.spot().getGUI()))
						.setForward(new CallBack() {

							// Runs when the forward to the game spot ends. It creates the local
							// player actor at players[player.id] and copies its bewitched flag,
							// then converts the mob types and records the mob count.
							@Override
							public boolean doWhenEnded() {

								Client.instance.currentGame.players[player.id] = ClientActor
										.getLocalFrom(player);
								Client.instance.currentGame.players[player.id].bewitched = player.bewitched;

								Client.instance.currentGame.mobTypes = ClientActor
										.getFrom(mobTypes);
								Client.instance.currentGame.mobNum = numOfMobs;

								return false;
							}
						}, Client.Spot.GAME);

				// Polls every 500 ms until ready becomes true; no further message is decoded until
				// then.
				while (!ready) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Once the game is ready, the decoder filter is cancelled and the player's current
				// anim x, y and z are reported through playerMoved.
				decoder.cancelFilter();
				Client.instance.playerMoved(
						new Movement(Client.instance.getPlayerInfo().anim.x,
								Client.instance.getPlayerInfo().anim.y),
						Client.instance.getPlayerInfo().anim.z);
				// Reset so that the next startGame waits again for a fresh ready signal.
				ready = false;
			}

			// Takes a pooled move event and tags it with actor type 0; mobMoved uses type 2 and
			// widens its short start coordinates to float.
			protected void playerMoved(short id, float startx, float starty,
					float x, float y, byte height) throws FloodsException {

				GameNetEventCtrller.ActorMoveTo event = gameNetEvtCtrller.moveEventPool
						.getInstance();
				event.set(id, (byte) 0, startx, starty, x, y, height);
				gameNetEvtCtrller.events.add(event);
			}

			protected void mobMoved(short id, short fromx, short fromy,
					byte height, float tox, float toy) throws FloodsException {

				GameNetEventCtrller.ActorMoveTo event = gameNetEvtCtrller.moveEventPool
						.getInstance();
				event.set(id, (byte) 2, fromx, fromy, tox, toy, height);
				gameNetEvtCtrller.events.add(event);
			}

			// Unlike playerMoved, this allocates a new PlayerIsAt event instead of taking one from
			// a pool.
			protected void setPlayerLocation(short id, float x, float y,
					byte height) throws FloodsException {

				GameNetEventCtrller.PlayerIsAt event = gameNetEvtCtrller.new PlayerIsAt(
						id, x, y, height);
				gameNetEvtCtrller.events.add(event);
			}

			// type picks the event class: 0 hit, 1 heal (which takes no death flag), 2 special
			// skill. Caster and target are resolved through their own type codes.
			@Override
			protected void spell(byte skill, byte type, short score,
					byte skillLvl, short caster, byte casterType, short target,
					byte targetType, boolean preemptive, boolean death)
					throws FloodsException {

				GameNetEventCtrller.GameEvent event = null;
				ClientActor c = Client.instance.getActorInfo(casterType, caster);
				ClientActor t = Client.instance.getActorInfo(targetType, target);

				switch (type) {
				case 0:
					event = gameNetEvtCtrller.new HitTarget(score, skillLvl, t,
							c, skill, preemptive, death);
					break;
				case 1:
					event = gameNetEvtCtrller.new HealTarget(score, skillLvl, t,
							c, skill, preemptive);
					break;
				case 2:
					event = gameNetEvtCtrller.new SpecialSkill(score, skillLvl,
							t, c, skill, preemptive, death);
					break;
				default:
					break;
				};

				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void spellAborted(short playerId) throws FloodsException {

				gameNetEvtCtrller.events.add(gameNetEvtCtrller.new SkillAbortEvent(Client.instance
						.getPlayerInfo(playerId)));
			}

			// Only type 0 builds an event, a HitAllTarget carrying the per-target arrays.
			@Override
			@Deprecated
			protected void spellZone(byte skill, byte type, short caster,
					byte casterType, short target, byte targetType,
					short[] targets, byte[] targetTypes, short[] score,
					boolean preemptive, boolean[] deaths) throws FloodsException {

				GameNetEventCtrller.GameEvent event = null;
				ClientActor c = Client.instance.getActorInfo(casterType, caster);
				ClientActor t = Client.instance.getActorInfo(targetType, target);

				switch (type) {
				case 0:
					event = gameNetEvtCtrller.new HitAllTarget(t, c, skill,
							targets, targetTypes, score, preemptive, deaths);
					break;
				default:
					break;
				};

				gameNetEvtCtrller.events.add(event);
			}

			// Wraps the message with the sender resolved by player id.
			protected void echo(short id, String mess) throws FloodsException {
				gameNetEvtCtrller.events.add(gameNetEvtCtrller.new EchoEvent(Client.instance
						.getPlayerInfo(id), mess));
			}

			// Negative xp is passed through together with gotLevel. Any other value goes through
			// character.getXP, doubled while xpBoost is positive, and each boosted gain uses up
			// one boost. Example: xp 50 with xpBoost 2 calls getXP(gotLevel, 100) and leaves
			// xpBoost at 1.
			@Override
			protected void xp(int xp, byte gotLevel) throws FloodsException {

				GameNetEventCtrller.GameEvent event = null;

				if (xp < 0) {
					event = gameNetEvtCtrller.new XPEvent(xp, gotLevel);
				} else {
					if (Client.instance.character.xpBoost > 0) {
						event = gameNetEvtCtrller.new XPEvent(Client.instance.character.getXP(gotLevel, xp * 2));
						--Client.instance.character.xpBoost;
					}
					else
						event = gameNetEvtCtrller.new XPEvent(Client.instance.character.getXP(gotLevel, xp));
				}
				gameNetEvtCtrller.events.add(event);
			};

			@Override
			protected void lvlup(short pid, byte lvl) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new UPEvent(lvl,
						Client.instance.getPlayerInfo(pid));

				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void stop(short pid, float toX, float toY, byte height)
					throws FloodsException {
				GameNetEventCtrller.StopEvent event = gameNetEvtCtrller.new StopEvent(
						Client.instance.getPlayerInfo(pid), toX, toY, height);

				gameNetEvtCtrller.events.add(event);

			}

			@Override
			protected void casting(float angle, short playerId, byte castType)
					throws FloodsException {
				GameNetEventCtrller.CastEvent event = gameNetEvtCtrller.new CastEvent(angle,
						Client.instance.getActorInfo(castType, playerId));

				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void airAttack(short playerId) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new AirAttackEvent(
						Client.instance.getPlayerInfo(playerId));
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void mobInfo(MutableActorInfo info)
					throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new MobInfoEvent(info);
				gameNetEvtCtrller.events.add(event);
			}

			// Needs currentGame to be set. In games whose i18nType is 3, the red and blue scores
			// are stored as text, the side is recorded and gameResult is reset to 0. A non-empty
			// party produces a group event, which is added before the ZoneChanged event.
			@Override
			protected void zoneState(SaleSummary[] sales,
					MutableActorInfo[] mobInfos, ActorInfo[] playerInfos,
					Loot[] loots, Location[] locs, String[] party, short[] pIds,
					Sync[] syncs, long startTime, byte bScore, byte rScore,
					boolean isBlue) throws FloodsException {

				if (Client.instance.currentGame.info.i18nType == 3) {
					Client.instance.red = String.valueOf(rScore);
					Client.instance.blue = String.valueOf(bScore);
					Client.instance.inBlue = isBlue;
					Client.instance.gameResult = 0;
				}

				if (party.length > 0) {
					GameNetEventCtrller.JoinGroupEvent event2 = gameNetEvtCtrller.new JoinGroupEvent(party, pIds);
					gameNetEvtCtrller.events.add(event2);
				}

				GameNetEventCtrller.ZoneChanged event = gameNetEvtCtrller.new ZoneChanged(sales, mobInfos,
						playerInfos, loots, locs, syncs, startTime);

				gameNetEvtCtrller.events.add(event);
			}

			// joining is always cleared. 0, 1 and 2 announce specific refusals, and values above 5
			// append the number to the level label (12 gives the label followed by "12"). Any
			// other value, 3 to 5 or negative, is stored in application, and the wait notice
			// appears only if application was 0 before. With no controller set, application is
			// left unchanged.
			@Override
			protected void joinAck(byte answer) throws FloodsException {
				Client.instance.joining = false;

				if (gameNetEvtCtrller != null)
					if (answer == 0) {
						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
								I18N.getGUILabel("msg.ack.full"));
						gameNetEvtCtrller.events.add(event);
					} else if (answer == 1) {
						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
								I18N.getGUILabel("msg.ack.heterogen"));
						gameNetEvtCtrller.events.add(event);
					} else if (answer == 2) {
						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
								I18N.getGUILabel("msg.ack.lock"));
						gameNetEvtCtrller.events.add(event);
					} else if (answer > 5) {
						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
								I18N.getGUILabel("msg.ack.lvl") + answer);
						gameNetEvtCtrller.events.add(event);
					} else {
						if (Client.instance.application == 0) {
							GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
									I18N.getGUILabel("msg.ack.wait"));
							gameNetEvtCtrller.events.add(event);
						}
						Client.instance.application = answer;
						Client.instance.stepCacheStr = null;
					}
			}

			// For ids 100 and 101, the first two param bytes form a short that is added to gems,
			// and the stats frame is refreshed. Only 101 also announces, with the first % in the
			// label replaced by the amount. Any other id is shown when there are no params or when
			// the first short matches the local player's id. A param-less announcement with an id
			// above 3 is flagged as a game event.
			@Override
			protected void announce(byte annamce_id, byte[] param)
					throws FloodsException {

				if (annamce_id == 101 || annamce_id == 100) {
					short num = ByteUtil.getShortFromByte(param[0], param[1]);
					Client.instance.character.gems += num;
					Client.instance.getGameSpot().statFrame.refreshStats();

					if (annamce_id == 101) {
						String msg = I18N.getGUILabel("msg.income").replaceFirst("%",
								"" + num);
						gameNetEvtCtrller.income = true;

						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(msg);
						gameNetEvtCtrller.events.add(event);
					}
				} else {
					if (param.length == 0
							|| ByteUtil.getShortFromByte(param[0], param[1]) == Client.instance
									.getPlayerInfo().id) {
						GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(
								I18N.getAssetLabel("msg.announce." + annamce_id));

						if (param.length == 0 && annamce_id > 3) {
							event.gameEvent = true;
						}

						gameNetEvtCtrller.events.add(event);
					}
				}
			}

			@Override
			protected void kick(boolean drop) throws FloodsException {
				GameNetEventCtrller.Kicked event = gameNetEvtCtrller.new Kicked(drop);
				gameNetEvtCtrller.events.add(event);
			}

			// Resolves target and caster by their own type codes before queuing the effect.
			@Override
			protected void effect(short casterId, byte casterType, byte skill,
					byte type, short target, byte tType, short score,
					boolean death) throws FloodsException {

				ClientActor t = Client.instance.getActorInfo(tType, target);
				ClientActor c = Client.instance.getActorInfo(casterType, casterId);

				GameNetEventCtrller.Effect effect = gameNetEvtCtrller.new Effect(c, skill, score, t,
						death);
				gameNetEvtCtrller.events.add(effect);
			}

			@Override
			protected void objPickedUp(byte lootId, short playerId)
					throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new LootPickingEvent((short) lootId,
						playerId);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void objSpawned(Loot[] loot, Location[] locs,
					short owner, byte type) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new LootSpawnedEvent(loot, locs,
						owner, type);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void playerUnjoined(short playerId)
					throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new PlayerUnJoinEvent(
						Client.instance.getPlayerInfo(playerId));
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void regen(short mobId) throws FloodsException {
				GameNetEventCtrller.Regen event = gameNetEvtCtrller.new Regen(Client.instance.getMobInfo(mobId));
				gameNetEvtCtrller.events.add(event);
			}

			// Takes an event from the shared attack pool and fills it with the resolved target,
			// the attacker, the position and the death flag.
			@Override
			protected void attack(final byte attackerType,
					final short attackerId, final short targetId,
					byte targetType, final short score, float x, float y,
					boolean dead) throws FloodsException {

				GameNetEventCtrller.Attack event = gameNetEvtCtrller.attackEventPool.getInstance();

				event.set(score, Client.instance.getActorInfo(targetType, targetId),
						Client.instance.getActorInfo(attackerType, attackerId),
						x, y, dead);
				gameNetEvtCtrller.events.add(event);
			}

			// Uses the same pool as attack but the array-based set overload; the x and y values
			// are not passed on.
			@Override
			protected void attackAll(byte attackerType, short attackerId,
					short[] targetIds, byte[] targetTypes, short[] score,
					float x, float y, boolean[] dead) throws FloodsException {

				GameNetEventCtrller.Attack event = gameNetEvtCtrller.attackEventPool.getInstance();

				event.set(attackerId, attackerType, score, targetIds,
						targetTypes, dead);
				gameNetEvtCtrller.events.add(event);
			}

			// Updates for id -99 are dropped; every other id gets a pooled HP event.
			@Override
			protected void hp(short id, short hp) throws FloodsException {
				if (id != -99) {
					GameNetEventCtrller.HPEvent event = gameNetEvtCtrller.hpEventPool.getInstance();
					event.set(Client.instance.getPlayerInfo(id), hp);
					gameNetEvtCtrller.events.add(event);
				}
			}

			@Override
			protected void equip(short playerId, short weaponId,
					short armorId, boolean isBewitched) throws FloodsException {
				GameNetEventCtrller.EquipSwitch event = gameNetEvtCtrller.new EquipSwitch(
						Client.instance.getPlayerInfo(playerId), weaponId, armorId,
						isBewitched);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void tp(short id, float x, float y, byte height)
					throws FloodsException {
				GameNetEventCtrller.TPEvent event = gameNetEvtCtrller.new TPEvent(
						Client.instance.getPlayerInfo(id), x, y, height);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void killPlayers(short[] playerIds)
					throws FloodsException {
				GameNetEventCtrller.PlayerKilled event = gameNetEvtCtrller.new PlayerKilled(playerIds);
				gameNetEvtCtrller.events.add(event);
			}

			// Registers a forward for the given game id; nothing is queued on the controller.
			@Override
			protected void sndFwd(short gameId) throws FloodsException {
				forwards.create(gameId);
			}

			@Override
			protected void party(String[] names, short[] ids)
					throws FloodsException {
				GameNetEventCtrller.JoinGroupEvent event = gameNetEvtCtrller.new JoinGroupEvent(names, ids);
				gameNetEvtCtrller.events.add(event);
			}

			// Ignored while Client.instance.invited is set; unlike clanRequest, this does not set
			// that flag itself.
			@Override
			protected void partyRequest(String initiator, short pId)
					throws FloodsException {
				if (!Client.instance.invited) {
					GameNetEventCtrller.GroupEvent event = gameNetEvtCtrller.new GroupEvent(
							initiator, pId);
					gameNetEvtCtrller.events.add(event);
				}
			}

			@Override
			protected void forSale(SaleSummary sale) throws FloodsException {
				GameNetEventCtrller.SaleEvent event = gameNetEvtCtrller.new SaleEvent(sale);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void saleInfo(Sale[] summary) throws FloodsException {
				GameNetEventCtrller.SaleEvent event = gameNetEvtCtrller.new SaleEvent(
						summary);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void bought(short sellerId, short buyerId, byte quantity, byte slotIdx)
					throws FloodsException {
				GameNetEventCtrller.BuyEvent event = gameNetEvtCtrller.new BuyEvent(sellerId, buyerId, quantity,
						slotIdx);
				gameNetEvtCtrller.events.add(event);
			}

			// Reports MSG_SIZE_LENGTH to the decoder base class.
			@Override
			public byte getMsgSize() {
				return MSG_SIZE_LENGTH;
			}

			// Dashes by the local player are not queued; other players are resolved with actor
			// type 0.
			@Override
			protected void dash(short playerId, float x, float y)
					throws FloodsException {
				if (Client.instance.getPlayerInfo().id != playerId) {
					GameNetEventCtrller.DashEvent event = gameNetEvtCtrller.new DashEvent(x, y,
							Client.instance.getActorInfo((byte) 0,
									playerId));
					gameNetEvtCtrller.events.add(event);
				}
			}

			// The mob is resolved with actor type 2, the same code mobMoved uses.
			@Override
			protected void meet(float angle, short mobId, float endX, float endY)
					throws FloodsException {

				GameNetEventCtrller.MeetEvent event = gameNetEvtCtrller.new MeetEvent(endX, endY, angle,
						Client.instance.getActorInfo((byte) 2, mobId));
				gameNetEvtCtrller.events.add(event);

			}

			@Override
			protected void bombing(short[] targets, byte[] types,
					short[] scores, boolean[] deaths, short lootId, short ownerId)
					throws FloodsException {

				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new BombingEvent(targets, types,
						scores, deaths, lootId, ownerId);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void enhance(short pts) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new EnhanceEvent(pts);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void updateClan(short playerId, String name, byte rank)
					throws FloodsException {
				ClientActor info = Client.instance.getPlayerInfo(playerId);
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new ClanEvent(info, name, rank);
				gameNetEvtCtrller.events.add(event);
			}

			// Sets invited before queuing, so later clan or party requests are suppressed while
			// the flag stays set.
			@Override
			protected void clanRequest(String name) throws FloodsException {
				if (!Client.instance.invited) {
					Client.instance.invited = true;
					GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new JoinClanEvent(name);
					gameNetEvtCtrller.events.add(event);
				}
			}

			@Override
			protected void purchaseACK(short itemID, String extra, long token)
					throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new PurchaseEvent(itemID, extra, token);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void mobAnim(float x, float y, boolean loop,
					short mobId, byte animId, byte sndExtId)
					throws FloodsException {

				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new MobAnimEvent(x, y,
						loop, Client.instance.getMobInfo(mobId), animId,
						sndExtId);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void earthQuake(byte attackerType, short attackerId,
					short[] targetIds, byte[] targetTypes, short[] score,
					float x, float y, boolean[] dead) throws FloodsException {

				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new EarthQuakeEvent(x, y,
						attackerId, attackerType, score, targetIds,
						targetTypes, dead);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void gather(byte item, byte quantity, short mobId,
					short playerId) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new GatherEvent(item,
						quantity, mobId, playerId);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void used(byte slot) throws FloodsException {
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new UsedEvent(slot);
				gameNetEvtCtrller.events.add(event);
			}

			// Updates the battle score directly; no event is queued.
			@Override
			protected void notifyScore(boolean blue) throws FloodsException {
				Client.instance.getGameSpot().battle.score(blue);
			}

			@Override
			protected void notifyScoreAndHide(boolean blue, short target)
					throws FloodsException {
				Client.instance.getGameSpot().battle.score(blue);
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new HideMobEvent(target);
				gameNetEvtCtrller.events.add(event);
			}

			// The caster is always looked up as type 2, and type applies only to the target.
			@Override
			protected void specialAttack(short caster, short target, byte type, short score,
					boolean dead) throws FloodsException {

				ClientActor info = Client.instance.getActorInfo((byte) 2, caster);
				ClientActor c = Client.instance.getActorInfo(type, target);
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new HitHardTarget(c, info,
						score, dead);

				gameNetEvtCtrller.events.add(event);

			}

			@Override
			protected void specialSpell(short caster, byte skill, short[] targets,
					byte[] type, short[] scores, boolean[] kills)
					throws FloodsException {

				ClientActor info = Client.instance.getActorInfo((byte) 2, caster);
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new SpecialSpell(info, skill,
						targets, type, scores, kills);
				gameNetEvtCtrller.events.add(event);
			}

			@Override
			protected void mobTP(short mob, float x, float y)
					throws FloodsException {
				ClientActor info = Client.instance.getActorInfo((byte) 2, mob);
				GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new MobTP(info, x, y);
				gameNetEvtCtrller.events.add(event);
			}

			// Adds a delta to the credit total, and asks the shop grid to refresh when it is
			// shown.
			@Override
			protected void credits(short credits) throws FloodsException {
				Client.instance.account.credits += credits;
				if (ShopGrid.displayed)
					ShopGrid.refresh = true;
			}

			@Override
			protected void pstream(byte id, byte[] data)
					throws FloodsException {
				GameNetEventCtrller.GameEvent evt = gameNetEvtCtrller.new PSEvent(id,data);
				gameNetEvtCtrller.events.add(evt);
			}

			@Override
			protected void card(byte id, byte data) throws FloodsException {
				GameNetEventCtrller.GameEvent evt = gameNetEvtCtrller.new CardEvent(id,data);
				gameNetEvtCtrller.events.add(evt);
			}

			@Override
			protected void ride(short id, byte state) throws FloodsException {
				GameNetEventCtrller.GameEvent evt = gameNetEvtCtrller.new RideEvent(id,state);
				gameNetEvtCtrller.events.add(evt);
			}

			@Override
			protected void spellToAll(byte skill, short attackerId, short[] targets,
					byte[] tt, short[] scores, float x, float y,
					boolean[] kills) throws FloodsException {
				GameNetEventCtrller.SpellToAllEvent evt = gameNetEvtCtrller.new SpellToAllEvent(
						skill, attackerId, targets, tt, scores, x, y, kills);
				gameNetEvtCtrller.events.add(evt);
			}
		};
	}

	/**
	 * These three are assigned only by the connecting constructor.
	 */
	NIOPlug<Client>.ExitWriter exitWriter;
	NIOPlug<Client>.ScheduledMsgWriter writer;
	protected NIOPlug<Client>.MsgReader serverReader;

	/**
	 * A readable key is handed to serverReader with the client's input buffer. Any result other
	 * than true, whether false, a swallowed IOException or an exception that propagates,
	 * disconnects the client in finally. The early return leaves success true, so it does not
	 * disconnect. A connectable key is completed by finish.
	 */
	@Override
	protected void processSK() throws FloodsException, IOException {

		if (sk.isReadable()) {
			boolean success = false;
			try {
				if ((serverReader.process(Client.instance.bufferGameIN))) {
					success = true;
					return;
				}
			} catch (IOException e) {
			} finally {
				if (!success) {
					disconnect(Client.instance);
				}
			}
		} else if (sk.isConnectable()) {
			finish(sk);
		}
	}

	/**
	 * Completes the pending connect, then registers the same channel for OP_READ on the same
	 * selector, which replaces OP_CONNECT as its interest. On failure it resets conlastattempt,
	 * shows the server-unreachable popup, sets the login UI to FAIL and rethrows as IOException.
	 */
	private void finish(SelectionKey sk) throws IOException {
		try {
			Client.instance.socket.finishConnect();
			Client.instance.socket.register(selector, SelectionKey.OP_READ);
		} catch (Exception e) {
			conlastattempt = 0;
			LoginSpot spot = (LoginSpot) Client.instance.spot();
			spot.popup(I18N.getGUILabel("errmsg.server.ko"));
			spot.uiState = LoginSpot.LoginState.FAIL;
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Errors from close are ignored. The finally block still tells the current spot, which must
	 * implement Disconnectable, unless logout is set.
	 */
	@Override
	protected void doOnDisconnect(PeerChannel<Client> channel) {
		try {
			channel.socket.close();
		} catch (IOException e) {
		} finally {

			if (!logout) {
				Disconnectable disco = (Disconnectable) Client.instance.spot();
				disco.disconnected();
			}
		}
	}

	/**
	 * Creates the game socket with the sizer's offset and a 20480-byte buffer, then starts a
	 * connect that returns without waiting. Completion arrives as OP_CONNECT readiness, which
	 * processSK passes to finish.
	 */
	public void establishConnection() throws IOException {

		Log.log("connecting to " + hostAddress + " on port " + port,
				Level.INFO);

		Client.instance.initGameSocket(msgSizer.getOffset(),
				SocketChannel.open(), 20 * 1024);

		// The channel must be non-blocking before it is registered with a selector, or register
		// throws IllegalBlockingModeException.
		Client.instance.socket.configureBlocking(false);
		Client.instance.socket.register(selector, SelectionKey.OP_CONNECT);

		Client.instance.socket.connect(new InetSocketAddress(hostAddress, port));
	}

	/**
	 * Hands the current time value to the active spot's checkAlive on every call.
	 */
	@Override
	public void heartBeat() {
		// detect disco
		Client.instance.spot().checkAlive(time);
	}

}
