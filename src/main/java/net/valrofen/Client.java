/*
 * Runs the game client as both the libGDX application listener and the network peer. It drives a
 * screen state machine: goSpot builds and disposes the current GScene, render polls that scene's
 * loading progress and then draws it, and a pending fwdSpot is applied at the start of the next
 * frame. Player actions such as move, attack, chat, trade and party each take a pooled MsgBuffer,
 * fill it through Client2ServerEncoder and pass it to sendMsg, which queues it on the NetPlug
 * thread and wakes that thread. The constructor publishes the object in the static instance field,
 * which static helpers and many instance methods use. The nested Stat class holds reversible buff
 * arithmetic, and Game holds the actor tables for the current match.
 */
package net.valrofen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.DEVICE;
import net.ce.ForwardToken;
import net.ce.GUI;
import net.ce.GameInfo;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.PeerChannel;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GScene;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.valrofen.common.Account;
import net.valrofen.common.StatInfo;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.LoadingUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.Movement;
import net.valrofen.util.VoIP;

/**
 * key, socket, playerId and checkStr are not declared in this class, so they are inherited through
 * PeerChannel.
 */
public class Client extends PeerChannel<Client> implements ApplicationListener {

	public static boolean trailer = false;
	public static boolean fulledit = false;
	/**
	 * release and version are joined in create as version + ".014." + release for the banner; edit
	 * is compared with ".premium" in enterWorld.
	 */
	public static String release = "4"; // release number
	public static String version = "2";
	public static String edit = "";

	public static final byte CREDIT_REWARD = 1, GIFT_REWARD = 2;
	/**
	 * joinGame consumes a pending reward exactly once: CREDIT_REWARD sends the ad chat command and
	 * adds one credit locally, GIFT_REWARD sends the reward command and sets the weapon slot's
	 * meta to 100, and either case resets reward to 0. A value of 0 means no reward is pending.
	 */
	public static byte rewardKind = CREDIT_REWARD;
	public static byte reward = 0;
	public static CallBack intent;
	public static CallBack intentGooglePlay;
	public static CallBack intentPermissionAudio; 
	public static String adUSR, adPASS;
	public static CallBack intentRestart;
	public static boolean selfAd = false;
	public static File dexOutputDirr = null;
	public static File dexCache = null;
	public static File sdpath = null;
	public static AD_STATE adState = AD_STATE.OFF;
	/**
	 * Default callback whose doWhenEnded does nothing and returns false, so the field is never
	 * null at start.
	 */
	public static CallBack adCB = new CallBack() {
		public boolean doWhenEnded() {
			return false;
		}
	};;

	public static boolean debug = false;
	public static Texture[] actionIcons = new Texture[]{};
	public static boolean launching = true;
	public static boolean resume = false;
	public static boolean resetSkin = false;

	/**
	 * Set as the constructor's last step; static helpers such as dropItem, buy and lic dereference
	 * it, so calling them before a Client exists throws NullPointerException.
	 */
	public static Client instance=null;	

	public boolean characterModified;
	public net.valrofen.common.Character character;
	public String pass;
	public String user;
	public boolean joining = false;
	public Game currentGame;

	public volatile byte application = (byte) (0);

	/**
	 * Last screen passed to goSpot; render checks it so that INIT_SPOT draws itself while loading
	 * instead of showing the loading bar.
	 */
	Spot curspot;

	public LoadingUI loading;

	public static Texture avaFrame;
	public static Texture bg;
	public static Texture buble;
	// ui
	public static Texture boneHead;
	public static Texture icon;
	public static Texture iconLoad;
	public static Texture rewM;
	public static Texture rewF;

	public static ParticleEffect reloadEffect;
	public static ParticleEffect perfectEffect;
	public static ParticleEffectPool reloadEffectPool;
	public static ParticleEffect[] reloadEffects;
	
	public volatile String blue = "0";
	public volatile String red = "0";
	public volatile byte gameResult = 0;

	public Social socialPlug = SocialPlug.NONE;

	public Account account=new Account();

	/**
	 * Pending screen switch. logout and checkForward set it; render applies it at the start of the
	 * next frame, clears the mesh and texture caches and then resets it to null.
	 */
	public Spot fwdSpot;

	protected byte[] mapCaps;

	public static Texture coolDownIndic;
	public static Texture bloodBar;
	public static Texture bloodBorder;
	public static Texture xpBar;
	public static Texture staminaBar;
	
	public static Texture power;
	// stat icon
	public static Texture stat_ata;
	public static Texture stat_gem;
	public static Texture stat_spe;
	public static Texture stat_def;
	
	public volatile String stepCacheStr;
	public static Texture space;
	public static Texture bar;
	public static Texture chat;
	public static Texture chatPressed;
	public static Texture speak;
	public static Texture speakPressed;
	public static Texture keyboard;
	public static Texture msgPressed;
	public static Texture msg;

	public static Texture book;
	public static Texture credit;
	// propose clan
	public static Texture clan;
	public static Texture excla;
	// chat botton
	public static Texture enter;
	public static Texture del;
	
	public static Texture goTo;
	public static Texture here;
	public static Texture link;
	public static Texture arrow;
	public static Texture hpBarTexture;

	public static Texture card;
	public static Texture cardS;
	public static Texture cardWon;
	public static Texture cardEmpty;
	public static Texture cardLost;
	public static Texture selTarget;
	public static Texture radioactive;
	public static Texture radioactive2;
	public static Texture lock;
	static Texture learn;
	public static Texture repair;
	public static Texture dice;
	public static Texture upcase;
	public static Texture event;
	
	public static Texture failure;
	public static Texture victory;
	public static Texture gemicon;
	public static Texture gift;
	
	public static Texture close;
	public static Texture fatal;
	public static Texture tuto;
	public static Texture vip;
	public static Texture lvup;
	
	public static Texture fillTexture;
	public static Texture shieldBright;
	public static Texture interestPtTexture;
	public static Texture buddyPtTexture;
	public static Texture pointTexture;
	public static Texture steerTexture;

	public static Texture dragUp;
	public static Texture dragRight;
	
	public static Texture buttonShowMap;
	public static Texture buttonDownTexture;
	public static Texture buttonUpTexture;
	public static Texture buttonRightTexture;
	public static Texture buttonLeftTexture;
	public static Texture buttonDownPushedTexture;
	public static Texture buttonUpPushedTexture;
	public static Texture buttonRightPushedTexture;
	public static Texture buttonLeftPushedTexture;
	public static Texture buttonResetPushedTexture;
	public static Texture buttonResetTexture;
	public static Texture buttonCtrlDownTexture;

	public static Texture buttonFastRightTexture;
	public static Texture buttonFastRightBDTexture;
	public static Texture buttonFastLeftTexture;
	public static Texture buttonFastLeftBDTexture;
	public static Texture buttonAttackTexture;
	public static Texture buttonDashTexture;
	public static Texture buttonAutoSelTexture;
	public static Texture buttonPlug;
	public static Texture buttonPlugBD;
	public static Texture buttonOkTexture;
	public static Texture buttonKoTexture;
	public static Texture buttonQuestionTexture;
	public static Texture buttonActiveSlotTexture;

	public volatile boolean inBlue;
	public volatile boolean invited;

	/**
	 * create sets these as 480f / width and 320f / height, so a 960x640 screen gives 0.5 for both.
	 */
	public float screenResRatioX;
	public float screenResRatioY;

	// input
	public InputMultiplexer multiplexer = new InputMultiplexer();

	/**
	 * Returns the inherited key array itself, not a copy; setKey stores the caller's array the
	 * same way.
	 */
	public byte[] getKey() {
		return key;
	}

	/**
	 * Current screen, replaced only by goSpot; render calls its create() every frame and treats
	 * the returned value as loading progress.
	 */
	private GScene spot;

	public final Stat stat=new Stat();
	public SkillHelper skillHelper=null;

	public GScene spot() {
		return spot;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * Sets the shutdown flags on LoginSpot and netPlug, disconnects the social plugin and queues
	 * playerOff(0). It then blocks the calling thread for 500 ms, ignoring interruption, before
	 * requesting the LOGIN screen, which appears on the next render.
	 */
	public void logout() {
		LoginSpot.shutdown = true;
		netPlug.logout = true;
		instance.socialPlug.disco();
		instance.playerOff((byte) (0));
		try { 
			Thread.sleep(500);
		} catch (InterruptedException e) { 
		}
		fwdSpot = Spot.LOGIN;
	}

	/**
	 * Each pooled buffer is filled by an encoder call and then handed to sendMsg.
	 */
	public MsgBuffer<Client> getMsgBuffer() {
		return netPlug.bufferPool.get();
	}

	/**
	 * Indexes currentGame.players with the inherited playerId, so currentGame must be set or this
	 * throws NullPointerException.
	 */
	public ClientActor getPlayerInfo() {
		return currentGame.players[playerId];
	}

	byte[] DEV = new byte[]{};

	/**
	 * Encodes the start and end x/y of the movement plus the z value in a single message.
	 */
	public void playerMoved(Movement mvt , float z) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.move(msg.buffer,
				mvt.startPoint.x,
				mvt.startPoint.y,
				mvt.endPoint.x,
				mvt.endPoint.y,
				z);
		sendMsg(msg);
	}

	public void stop(float x, float y , float z) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.stop(msg.buffer, x, y , z);
		sendMsg(msg);
	}

	public void fixClientLocation() {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.fixLocation(msg.buffer);
		sendMsg(msg);
	}

	/**
	 * The local actor is put back on its feet before the cast is encoded; attack and dash do the
	 * same, but attackAll does not.
	 */
	public void spellCasting(float x, float y, float a, float rot) {
		getPlayerInfo().onFeet();
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.casting(msg.buffer, x, y,a, rot);
		sendMsg(msg);
	}

	/**
	 * Prints the score to standard output before encoding it.
	 */
	public void spellCasted(short target, byte skill, byte type, float score) {
		System.out.println(score);
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.spellCasted(msg.buffer, target, skill, type, score);
		sendMsg(msg);
	}

	public void attack(float x, float y, float a, float rot, short target, byte skill) {
		getPlayerInfo().onFeet();
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.attack(msg.buffer, x, y,a, rot, target, skill);
		sendMsg(msg);
	}

	public void attackAll(float x, float y, float a, float rot, short[] targets, byte[] skills) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.attackAll(msg.buffer, x, y ,a, rot, targets, skills);
		sendMsg(msg);
	}

	public NetPlug netPlug;

	/**
	 * An actorType of 2 selects the mob table and any other value selects the player table. Any
	 * exception during lookup is swallowed and null is returned: (2, 5) gives mobs[5], while (1,
	 * 150) overruns the 100 player slots and gives null.
	 */
	public ClientActor getActorInfo(byte actorType, short actorId) {
		ClientActor actor = null;
		try {
			actor = actorType==(byte)(2) ? currentGame.mobs[actorId] : currentGame.players[actorId];
		} catch (Exception e) {
		}
		return actor;
	}

	/**
	 * Unlike getActorInfo, these lookups throw on a bad index or a null table.
	 */
	public ClientActor getMobInfo(short mobId) {
		return currentGame.mobs[mobId];
	}

	public ClientActor getMobTypeInfo(byte mobTypeId) {
		return currentGame.mobTypes[mobTypeId];
	}

	public ClientActor getPlayerInfo(short playerId) {
		return currentGame.players[playerId];
	}

	public boolean isConnected() {
		return netPlug.connected;
	}

	public void say(String string) {
		String s = Conf.getChatMode()==1?("@ll"+string):string;
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.say(msg.buffer,s);
		sendMsg(msg);
	}

	public void playerOff(byte type) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.playerOff(msg.buffer,type);
		sendMsg(msg);
	}

	/**
	 * When ready is true, the current spot is cast to GameSpot, so this must run while the GAME
	 * screen is active or it throws ClassCastException.
	 */
	public void setGameReady(boolean ready) {
		if (ready) {
			// prepare event dispatcher
			NetPlug.gameNetEvtCtrller=new GameNetEventCtrller((GameSpot) instance.spot());
			netPlug.ready = true;
		} else {
			netPlug.ready = false;
		}
	}

	public int width;
	public int height;
	private GameSpot gameSpot;
	
	
	/**
	 * Prefers IPv4 for all sockets opened in this process. dispose() runs first to clear static
	 * caches left by an earlier instance; netPlug and spot are still null at this point, so only
	 * the static cleanup acts, and errors are ignored. On Android the home directory comes from
	 * sdpath, which must already be set. The NetPlug built here has no address; connect replaces
	 * it.
	 */
	public Client(int width,int height) throws IOException, FloodsException {
		System.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperty("java.net.preferIPv6Addresses" , "false");
		fulledit = true;
		launching = true;
		try {
			dispose();
		} catch (Exception e) {
		}
		if (GUI.android) {
			Log.setLogWriter(new Log.LogWriter() { 
				public void write(String msg, Exception e, Level lvl) {
				}
				public void write(String msg, Level lvl) { 
				}
			});
		} else if (debug) {
			new File("valrofen.log").delete();
			Log.setLogFile("valrofen.log");
		}
		String home = System.getProperty("user.home")+File.separator+"valrofen";
		if (GUI.android) {
			home = Client.sdpath.getAbsolutePath();
		}
		CE.setHome(home);
		this.netPlug=new NetPlug((byte)(2));
		this.width = width;
		this.height = height;
		instance=this;
	}

	public GameSpot getGameSpot() { 
		return gameSpot;
	}

	/**
	 * With zoom on, the width shrinks by ZOOM_RATIO: width 800 and ratio 0.2 give 640.
	 * getNoZoomSize reverses this, turning 640 back into 800 with truncation to int.
	 */
	public float getZoomWidth() {
		return GUI.zoom ? (width * (1 - GUI.ZOOM_RATIO)) : width;
	}
	public float getZoomHeight() {
		return GUI.zoom ? (height * (1 - GUI.ZOOM_RATIO)) : height;
	}
	
	public int getNoZoomSize(int s) {
		return GUI.zoom ? (int) (s / (1 - GUI.ZOOM_RATIO)) : s;
	}

	/**
	 * Calls a static setCursor(Pixmap, int, int) on the class named PCGUI through reflection;
	 * where that class cannot be found, the stack trace is printed and nothing else happens.
	 */
	public void setCursorImage(Pixmap pixmap, int xHotspot, int yHotspot) {
		try { 
			Class.forName("PCGUI").getMethod("setCursor", Pixmap.class, int.class, int.class).invoke(null, pixmap, xHotspot, yHotspot);
		} catch (Exception e) { 
			// not on pc!
			e.printStackTrace();
		}
	}
	
	/**
	 * The order matters: I18N, density and zoom are initialised before anything reads GUI sizes,
	 * and the animation context is set up before goSpot builds the first screen. The loading UI is
	 * created after that first screen.
	 */
	@Override
	public void create() { 
		I18N.init( "valrofen");
		GUI.initDensity();
		GUI.initZoomAndOverscan(width,height, Conf.isFullScreen());
		String voip;
		if (VoIP.instance.available) {
			voip = " (voip on)";
		} else {
			voip = " (voip off)";
		}
		// With version "2" and release "4" this gives "2.014.4" followed by the VoIP suffix.
		String v = version+".014."+release+voip; 
		System.out.println(" ");
		System.out.println("               ###");
		System.out.println("           #######*##");
		System.out.println("              #####**#");
		System.out.println("     ###       ####***#");
		System.out.println("   ######       ###****#");
		System.out.println("##########     ####*****#    Valrofen client v"+v);
		System.out.println("####   ##### #####   ***#    install dir is "+CE.getHome());
		System.out.println("###      #######      **#    i18n is "+Locale.getDefault());
		System.out.println("###   X   #####   X   **#    screen density is "+GUI.density);
		System.out.println("####     ## # ##     ***#    resolution is "+width+"x"+height);
		System.out.println("########## ### ##*******#    zoom ratio is "+GUI.ZOOM_RATIO);
		System.out.println(" ### ############**# ###");
		System.out.println("     ##-#-#-#-#-#-##");
		System.out.println("      | | | | | | |");
		System.out.println("      |_|_|_|_|_|_|");
		System.out.println(" ");
		
		if (!GUI.android && Conf.isFullScreen()) {
			Gdx.graphics.setVSync(true);
		}
		try { 
			Anim3D.initAnimCtx();
		} catch (FileNotFoundException e) {
			Log.log("Unable to setup anim ctx", Level.WARNING);
		}
		if (!GUI.android) { 
			Pixmap pm = GUI.loadPixmap("pointer");
			setCursorImage(pm, 0, 0);
			// The pixmap is disposed as soon as it has been handed to setCursorImage.
			pm.dispose();
		}
		goSpot(Spot.INIT_SPOT);
		loading = new LoadingUI(width, height, false);
		Gdx.app.setLogLevel(Application.LOG_NONE);
		screenResRatioX = 480f / instance.width;
		screenResRatioY = 320f / instance.height;
		LoginSpot.upter = null;
		LoadingUI.map = null;
	}

	/**
	 * A pending fwdSpot is applied before any drawing, so screen changes requested from other code
	 * take effect between frames. A progress of exactly 1 means the spot has finished loading. Any
	 * exception thrown while rendering disposes the client and exits the application.
	 */
	@Override
	public void render() {
		try { 
			if (fwdSpot != null) {
				goSpot(fwdSpot);
				Mesh.clearAllMeshes(Gdx.app);
				Texture.clearAllTextures(Gdx.app);
				System.gc();
				fwdSpot = null;
			}
			if (spot != null) {
				float progress = spot.create();
				if (progress == 1) {
					spot.render();
				} else {
					// While loading, the screen is cleared each frame, and every spot except
					// INIT_SPOT is replaced by the loading bar.
					Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
					if (Spot.INIT_SPOT == curspot) {
						spot.render();
					} else {
						loading.progress(progress);
						loading.render();
					}
				}
			}
		} catch (Exception e) { 
			Log.log("Fatal error", e, Level.SEVERE);
			e.printStackTrace();
			dispose();
			Gdx.app.exit();
		}
	}

	/**
	 * Disposes each effect in its own try block, so one failure does not stop the rest. A null
	 * array is skipped, and a null element's exception is swallowed.
	 */
	private static void tryDeepDispose(Fx3D...fxs) { 
		if (fxs!=null) {
			for (int i = 0; i < fxs.length; i++) {
				try { 
					fxs[i].dispose();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Drops the CharacterHall static asset references and marks it uninitialised. Each shared
	 * resource is then released in its own try block so one failure does not skip the others. If
	 * the network thread is alive, a message for exitWriter is queued directly, so it is sent even
	 * when upStreamEnabled is false.
	 */
	@Override
	public void dispose() {  
		CharacterHall.charactersModels = null;
		CharacterHall.afks = null;
		CharacterHall.carpet=null;
		CharacterHall.charactersSkulls = null;
		CharacterHall.allRunes = null;
		CharacterHall.allRunesHD = null;
 		CharacterHall.allItems = null;
		CharacterHall.allItemsHD = null;
		CharacterHall.allEquipments = null;
		CharacterHall.allEquipmentsHD = null;
		CharacterHall.allEquipmentObjs = null;
		CharacterHall.initialized=false;

		CharacterHall.avatars = null;
		CharacterHall.lootTemplate = null;
		CharacterHall.shine = null;
 		CharacterHall.fxs = null;
		CharacterHall.upFX = null;
		CharacterHall.rainFX = null;
		CharacterHall.bloodFX = null;
		CharacterHall.pyroFX = null;
		CharacterHall.hpFX = null;
		CharacterHall.splashFX = null;
		CharacterHall.arrowFX = null;
		CharacterHall.cometFX = null;
		CharacterHall.bubbleFX = null;
		CharacterHall.middleFX = null;
		Fx3D.disposeCache();
		try { 
			if (LoadingUI.map!=null) {
				LoadingUI.map.dispose();
			}
		} catch (Exception e) { 
		}
		LoadingUI.map = null;
		GUI.disposeShared();
		try { 
			Anim3D.disposeAnimCtx();
		} catch (Exception e) { 
		}
		try { 
			if (CharacterHall.soundHandler != null) {
				CharacterHall.soundHandler.disposeAll();
			}
		} catch (Exception e) {
		}
		
		try {
			if (netPlug != null && netPlug.isAlive()) {
				MsgBuffer<Client> msg=this.netPlug.bufferPool.get();
				msg.channel=socket;
				msg.processor=netPlug.exitWriter;
				msg.channelHolder = this;
				netPlug.externalMsg.add(msg);
				//force activity
				netPlug.fireMsgReady();
			} 
		} catch (Exception e) {
		}
		if (spot != null) {
			try { 
				spot.dispose();
			} catch (Exception e) {
			}
		}
	}

	@Override 
	public void resize(int width, int height) {
 
	}

	/**
	 * Queues playerOff(0) only while a game is active; resume does nothing.
	 */
	@Override
	public void pause() {
		if (this.currentGame!=null) {
			playerOff((byte) 0);
		}
	}
	@Override
	public void resume() {

	}

	/**
	 * When upStreamEnabled is false (set by inhibateUpStream, restored by goSpot), the message is
	 * neither queued nor sent. Otherwise it is bound to the inherited socket and the normal
	 * writer, and the NetPlug thread is woken.
	 */
	public void sendMsg(MsgBuffer<Client> msg) {
		if (this.netPlug.upStreamEnabled) {
			msg.channel=socket;
			msg.processor=netPlug.writer;
			msg.channelHolder = this;
			netPlug.externalMsg.add(msg);
			//force activity
			netPlug.fireMsgReady();	
		}
	}

	/**
	 * Replaces netPlug with one aimed at the game server, starts it and polls every 200 ms. The
	 * loop also ends if the thread dies before connecting; in that case the method returns without
	 * an exception, so isConnected tells the two outcomes apart.
	 */
	public void connect() throws Exception {
		netPlug = new NetPlug((byte) 2,
				InetAddress.getByName(SPLUG.GAME_SERV), SPLUG.GAME_SERV_PORT);
		netPlug.start();
		while (!socket.isConnected() && netPlug.isAlive()) {
			Thread.sleep(200);
		}
	}

	/**
	 * Here the division is in float, so a zoomed width of 1281 gives 640.5, which rounds to 641.
	 */
	public int getXZoomCenter() {
		return Math.round(getZoomWidth() / 2);
	}
	public int getYZoomCenter() {
		return Math.round(getZoomHeight() / 2);
	}

	/**
	 * width / 2 is integer division before Math.round, so a width of 801 gives 400.
	 */
	public int getXCenter() {
		return Math.round(width / 2);
	}
	public int getYCenter() {
		return Math.round(height / 2);
	}

	/**
	 * Resets gameSpot, the input processors and the upstream flag before the old spot is disposed,
	 * so nothing from the previous screen keeps receiving input. The old spot is disposed, with
	 * errors printed, and garbage collection is requested before the new spot is built. Spot
	 * values without a case build no new screen.
	 */
	public void goSpot(Spot clientSpot) {
		curspot = clientSpot;
		gameSpot = null;
		InputManager.clear(multiplexer);
		netPlug.upStreamEnabled = true;
		if (spot != null) {
			try {
				spot.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.gc();
			}
		}
		switch (clientSpot) {
		case INIT_SPOT:
			spot = new InitSpot(multiplexer);
			break;
		case LOGIN:
			spot = new LoginSpot(multiplexer);
			break;
		case OPTIONS:
			spot = new OptionSpot(multiplexer);
			break;
		case HALL:
			spot = new CharacterHall(multiplexer, true);
			break;
		case HIDDENHALL:
			spot = new CharacterHall(multiplexer, false);
			break;
		case BLACKHOLE:
			spot = new BlackHole();
			break;
		case GAME:
			// Only this case sets gameSpot, so getGameSpot returns null on every other screen.
			this.gameSpot = new GameSpot(multiplexer);
			spot = gameSpot;
			break;
		default:
			break;
		}
	}

	public static enum Spot {
		INIT_SPOT, LOGIN, HALL, HIDDENHALL, MALL, GAME, SHOP, BLACKHOLE, OPTIONS,
	}

	public static enum AD_STATE {
		OFF, READY, FIRE,
	}

	public static enum GameLifeCycle {
		started, ended, close,
	}

	/**
	 * Holds 30 modifier slots indexed by rune id; slots without a specific effect hold the no-op
	 * nothing2Void. addStat computes a point value, records it in buffScores1 under the same id
	 * and applies it to stats; voidStat reverses exactly the recorded value. Calls must therefore
	 * alternate per id, and stats must be set before any effect runs.
	 */
	public static final class Stat { 
		public static interface StatModifier {
			void addStat(short score);
			void voidStat();
		}
		public StatInfo stats;
		public final short[] buffScores1 = new short[30];
		public final StatModifier[] statModifiers = new StatModifier[30];
		public final StatModifier nothing2Void = new StatModifier() {
			public void addStat(short score) {
				 
			}
			public void voidStat() {
				 
			}
		};
		public Stat() {
			for (int i = 0; i < statModifiers.length; i++) {
				statModifiers[i] = nothing2Void;
			}
			// Speed drops by the raw score, so a score of 3 costs 3 speed.
			statModifiers[7] = new StatModifier() {
				public void addStat(short score) {
					short pts = score;
					buffScores1[7] = pts;
					stats.speed  -= score; 
				}
				public void voidStat() {
					stats.speed += buffScores1[7];
				}
			};
			// Defence rises by half the score in integer arithmetic, so a score of 15 adds 7.
			statModifiers[8] = new StatModifier() {
				public void addStat(short score) {
					short pts = ((short)(score * 50 / 100));
					buffScores1[8] = pts;
					stats.def  += pts; 
				}
				public void voidStat() {
					stats.def -= buffScores1[8];
				}
			};
			// Magic drops by magic * score / 5 in integers, so magic 40 with score 1 loses 8.
			statModifiers[11] = new StatModifier() {
				public void addStat(short score) {
					short pts = ((short)(stats.magic * score / 5));
					buffScores1[11] = pts;
					stats.magic  -= pts; 
				}
				public void voidStat() {
					stats.magic += buffScores1[11];
				}
			};
			// Defence drops by 5 + def * 0.2 * score / 50, truncated, so def 100 with score 50
			// loses 25.
			statModifiers[9] = new StatModifier() {
				public void addStat(short score) {
					short pts = (short) (5+(stats.def * 0.2f * score / 50));
					buffScores1[9] = pts;
					stats.def  -= pts; 
				}
				public void voidStat() {
					stats.def += buffScores1[9];
				}
			};
			// Magic drops by magic * score / 100 in integers, so magic 40 with score 25 loses 10.
			statModifiers[15] = new StatModifier() {
				public void addStat(short score) {
					short pts = ((short)(stats.magic * score / 100));
					buffScores1[15] = pts;
					stats.magic  -= pts; 
				}
				public void voidStat() {
					stats.magic += buffScores1[15];
				}
			};
		}
		/**
		 * Both methods refresh the game spot's stat frame, so the GAME screen must be active; a
		 * runeId outside 0 to 29 throws.
		 */
		public void voidStatEffect(byte runeId) {
			statModifiers[runeId].voidStat(); 
			instance.getGameSpot().statFrame.refreshStats();
		}
		public void addStatEffect(short score, byte runeId) {
			statModifiers[runeId].addStat(score); 
			instance.getGameSpot().statFrame.refreshStats();
		}
	}

	/**
	 * Inner class holding per-match state. players has a fixed 100 slots indexed by player id,
	 * while mobs and mobTypes start null and must be filled before the lookups that read them.
	 */
	public class Game {
		public GTexture[] mobsAvatars;
		final ClientActor[] players = new ClientActor[100];
		volatile ClientActor[] mobs;
		public float timeLimit;
		public float duration;
		public GameInfo info;
		ClientActor[] mobTypes;
		public Game(GameInfo gameInfo) {
			info=gameInfo;
		}
		GameLifeCycle lifeCycle;
		long lastActiveTime;
		long startTime;
		short mobNum;
		public void dismissEvents() {
		}	
		/**
		 * Sizes the array to the highest skin id plus one and loads each distinct skin's texture
		 * once. Skins {2, 5, 2} give an array of length 6 holding textures at indices 2 and 5
		 * only; an empty mobTypes gives a single null slot.
		 */
		public void initMobsAvatars() {
			int size = 0;
			for (int j = 0; j < mobTypes.length; j++) {
				size = Math.max(mobTypes[j].skin, size);
			}
			mobsAvatars = new GTexture[size+1];
			for (int i = 0; i < mobTypes.length; i++) {
				if (mobsAvatars[mobTypes[i].skin] == null) {
					GTexture t = CE.getGAssetTexture("mob"+mobTypes[i].skin+"_avatar" , false);
					mobsAvatars[mobTypes[i].skin] = t;
				}
			}
		}
	}

	/**
	 * Equipment slot 0 is checked here and slot 1 in isArmorEquipped.
	 */
	public boolean isWeaponEquipped() {
		return !character.equipments[0].isNone();
	}
	public boolean isArmorEquipped() {
		return !character.equipments[1].isNone();
	}

	public void learn(byte[] indexIntoAllMaps, byte[] repartition) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.learn(msg.buffer, indexIntoAllMaps, repartition);
		instance.sendMsg(msg);
	}

	/**
	 * Clears the target selection first if it points at this actor, then drops its animation and
	 * frees its slot.
	 */
	public void removePlayer(ClientActor ca) {
		if (instance.gameSpot.target.info==ca) {
			instance.gameSpot.target.selectNone();
		}
		ca.anim = null;
		this.currentGame.players[ca.id]=null;
	}

	public int getSkillSlotsSize() {
		return character.skills.length;
	}

	/**
	 * checkForward calls this before switching to the BLACKHOLE screen.
	 */
	public void filterIncomingMsg() {
		netPlug.decoder.filter((short)(11),(short)(39));
	}

	public void levelUp() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.lvlup(msg.buffer);
		instance.sendMsg(msg);
	}

	public void unjoinGame() { 
	}

	public void useItem(byte itemId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.useItem(msg.buffer, itemId);
		instance.sendMsg(msg);
	}

	/**
	 * Only on Android with the ".premium" edit: installs a proxy callback on the activity class
	 * via reflection, then runs that class's lichk callback. When the proxy is called, it reads
	 * the static cod, dat and sig fields of the licensing validator and passes them to lic.
	 * Reflection failures are printed and ignored, and the redirect message is sent in every case.
	 */
	public void enterWorld() {
		try { 
			if (GUI.android && ".premium".equals(edit)) {
				Class<?> clazz = Class.forName("net.valrofen.client.premium.MainActivity");
				final Class clazzV = Class.forName("com.google.android.vending.licensing.LicenseValidator");
				CallBack proxCB = new CallBack(){ 
					public boolean doWhenEnded() {
						try { 
							int cod = (Integer) clazzV.getField("cod").get(null);
							byte[] dat = (byte[]) clazzV.getField("dat").get(null);
							byte[] sig = (byte[]) clazzV.getField("sig").get(null);
							lic(cod, dat, sig);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					} 
				};
				clazz.getField("proxy").set(null, proxCB);
				CallBack cb = (CallBack) clazz.getField("lichk").get(null);
				cb.doWhenEnded();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.redirect(msg.buffer);
		instance.sendMsg(msg);
	}

	/**
	 * With 10 bytes of dat and 256 of sig, the buffer is 278 bytes long and sig starts at offset
	 * 22. dat and sig must not be null.
	 */
	public static void lic(int cod, byte[] dat, byte[] sig) {
		System.out.println("Asking for license check with cod "+cod);
		// payload: cod, dat length, sig length, then dat and sig bytes
		MsgBuffer<Client> msgi = instance.getMsgBuffer();
		byte[] snd = new byte[12+dat.length+sig.length];
		ByteUtil.addInt2ByteArray(cod, snd , 0);
		ByteUtil.addInt2ByteArray(dat.length, snd , 4);
		ByteUtil.addInt2ByteArray(sig.length, snd , 8);
		System.arraycopy(dat, 0, snd, 12, dat.length);
		System.arraycopy(sig, 0, snd, 12+dat.length, sig.length);
		Client2ServerEncoder.instance.register(msgi.buffer, "", snd , 0);
		instance.sendMsg(msgi);
	}

	/**
	 * synchronized, so a pending reward is applied once even if two threads call it. Chat is
	 * switched to channel 0 around each command and then restored to the value read from
	 * getChatMode. The join request is sent only while joining is false, and joining is never
	 * cleared in this class.
	 */
	public synchronized void joinGame(byte level, byte partyMember) {
		if (reward == CREDIT_REWARD)
		{
			int lastChannel = Conf.getChatMode();
			Conf.setChatChannel(0);
			instance.say("!ad@"+instance.checkStr);
			instance.account.credits++;
			Conf.setChatChannel(lastChannel);
			reward = 0;
		}
		else if (reward == GIFT_REWARD)
		{
			int lastChannel = Conf.getChatMode();
			Conf.setChatChannel(0);
			instance.say("!reward@"+instance.checkStr);
			Conf.setChatChannel(lastChannel);
			instance.character.inventories[instance.character.getWeaponSlot()].meta = 100;		
			reward = 0;
		}
		if (!this.joining) { 
			this.joining = true;
			MsgBuffer<Client> msg = instance.getMsgBuffer();
			Client2ServerEncoder.instance.join(msg.buffer, level, partyMember);
			instance.sendMsg(msg);
		}
	}

	public String getWWW()  {  
		if (GUI.android) {
			return "https://"+SPLUG.ASSET_SERV.replaceAll("www." , "")+"/home/ssomob.html?token="+SocialPlug.socialToken+"&usr="+instance.user;
		} else {
			return "https://"+SPLUG.ASSET_SERV.replaceAll("www." , "")+"/home/sso.html?token="+SocialPlug.socialToken+"&usr="+instance.user;
		}
	}

	/**
	 * The ouya check comes first, so TV wins even when the android flag is also set.
	 */
	public DEVICE getDevice() {
		return GUI.ouya?DEVICE.TV:(GUI.android?DEVICE.MO:DEVICE.PC);
	}

	/**
	 * The encoder takes slot, count and price in that order; sellerId is not sent.
	 */
	public void forSale(byte slotId, int price, byte count, short sellerId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.forSale(msg.buffer, slotId, count, price);
		instance.sendMsg(msg);
	}

	/**
	 * When netPlug has a ready forward token, incoming messages are filtered and the BLACKHOLE
	 * screen is scheduled for the next render.
	 */
	public void checkForward() {
		ForwardToken ft = null;
		if ((ft=this.netPlug.forwards.getIfReady())!=null) {
			this.filterIncomingMsg();
			this.fwdSpot = Spot.BLACKHOLE;
		}
	}

	public void lookShop(short sellerId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.lookSale(msg.buffer, sellerId);
		instance.sendMsg(msg);
	}


	public static void dropItem(byte slotId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.dropItem(msg.buffer, slotId);
		instance.sendMsg(msg);
	}

	public static void buy(short sellerId, byte quantity, byte item) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.buy(msg.buffer, sellerId, quantity, item);
		instance.sendMsg(msg);
	}

	/**
	 * A noob character gets an announcement instead of a message for action ids 60 and above: id
	 * 59 is sent, id 60 is not.
	 */
	public void doGameAction(byte actionId) {
		if (instance.character.isNoob() && actionId >= 60) { 
			getGameSpot().annouce(I18N.getAssetLabel("look.at"));
		} else { 
			MsgBuffer<Client> msg = instance.getMsgBuffer();
			Client2ServerEncoder.instance.doGameAction(msg.buffer, (byte) actionId);
			instance.sendMsg(msg);
		}
	}

	/**
	 * spawnId is narrowed to a byte, so values above 127 wrap; 200 becomes -56.
	 */
	public void goToSpawnSpot(short spawnId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.goTo(msg.buffer, (byte)spawnId);
		instance.sendMsg(msg);
	}

	public static void disband() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.disband(msg.buffer);
		instance.sendMsg(msg);
	}

	public static void party(short playerId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.partyRequest(msg.buffer, (short)playerId);
		instance.sendMsg(msg);
	}

	public void partyAccept(short hostId, String hostName) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.partyAnswer(msg.buffer, true, hostId, hostName);
		instance.sendMsg(msg);
	}

	/**
	 * The position is taken from the local animation and passed as x, z, y, in that order,
	 * followed by the direction.
	 */
	public void dash(float nx, float ny) {
		ClientActor pi = getPlayerInfo();
		pi.onFeet();
		Anim3D me = instance.getPlayerInfo().anim;
		MsgBuffer<Client> msg = instance.getMsgBuffer();

		
		Client2ServerEncoder.instance.dash(msg.buffer, me.x, me.z, me.y, nx, ny);
		instance.sendMsg(msg);
	}

	public void guild(CharSequence user, byte guildActionId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.guild(msg.buffer, user.toString(), guildActionId);
		instance.sendMsg(msg);
	}

	public ClientActor getActorInfo(Obj3D actor) {
		return getActorInfo(GameHelper.convertObjType2ActorType(actor.type), actor.id);
	}

	public void leaveClan() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.leaveClan(msg.buffer);
		instance.sendMsg(msg);
	}

	public void inhibateUpStream() {
		netPlug.upStreamEnabled=false;
	}

	/**
	 * Scans all 100 slots, skips empty ones and returns the first actor whose user equals the
	 * name, or null if none matches.
	 */
	public ClientActor getPlayerByName(String user2) {
		ClientActor actor;
		for (int i = 0; i < currentGame.players.length; i++) {
			if (currentGame.players[i] != null &&
					user2.equals(currentGame.players[i].user)) {
				actor =currentGame.players[i];
				return actor;
			}
		}
		actor = null;
		return actor;
	}

	/**
	 * The local inventory is changed before the message is queued, so it changes even when
	 * upstream sending is disabled.
	 */
	public void trash(byte itemId, byte quty) {
		instance.character.removeFromInventory(itemId, quty);
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.trash(msg.buffer, itemId, quty);
		instance.sendMsg(msg);
	}

	/**
	 * Uses the same buy message as buy with a seller id of -1; the item id is narrowed from short
	 * to byte.
	 */
	public static void buyNPC(byte quantity, short item) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.buy(msg.buffer, (short)(-1), quantity, (byte) item);
		instance.sendMsg(msg);
	}
}
