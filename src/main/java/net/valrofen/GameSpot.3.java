package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.Chunk;
import net.ce.ClassMapper;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.Map;
import net.ce.MapCltDecoder;
import net.ce.MapCmpDecoder;
import net.ce.common.HeightMapZone;
import net.ce.gfx.Anim3D;
import net.ce.gfx.ExtLoader;
import net.ce.gfx.Extension3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.britenix.floods.FloodsException;
import net.britenix.util.FileLineReader;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.Movement;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable{
	/** Base weather*/
	public static final Weather sunny = new Weather() {
		@Override
		public void run() {}
	};
	/** water value per map **/
	public byte[]         waterMaps;
	/** brightness value per map **/
	public float[]        brightnessMaps;

	public static Obj3D         moveCross;
	/** an on screen prompt surrounding the selected actor*/
	public static Obj3D         selectedCircle;
	
	/** Entry point for inputs and outputs regarding 3D game input*/
	public final Control        controls           = new Control();

	/** Anim3D sentinel linking every player animations*/
	public Anim3D.AnimSentinel  players            = new Anim3D.AnimSentinel(true);
	/** GUI entry point*/
	public SGUI                 ui;
	/** Ambient sound*/
	public LoopingSnd           loopingSnd          = LoopingSnd.NONE;
	/** Current map weather*/
	public Weather              weather            = sunny;

	public static GameInputController ioCtrller;


	/** The player initially matching current user logged in*/
	MutableActorInfo       pInfo;
	/** Registers map extensions on the map meshes **/
	private final ExtLoader.ExtRegister registrar;

	/** Current map*/
	public ClientMap        gMap;
	/** Mob templates used to produce new Anim3D mob**/
	public Anim3D[]         mobTemplates;

	Music  music;
	
	/**The zone clueing will be applied on objects*/
	ZoneGraph[]         zGraph;

	class ZoneGraph {
		/** linked zone*/
		ZoneGraph    next;
		/** all solid objects in the zone linked together */
		Obj3D objs           = new Obj3D();
		/** all alpha objects in the zone linked together*/
		Obj3D objAlphas      = new Obj3D();
		/** all selectable objects in the zone linked together*/
		Obj3D objWalkable      = new Obj3D();
		/** all selectable objects in the zone linked together*/
		Obj3D objAlphaWalkable      = new Obj3D();
		/** all discardable alpha objects in the zone linked together*/
		Obj3D objAlphaDiscarded      = new Obj3D();
		/** all non light discardable alpha objects in the zone linked together*/
		Obj3D objAlphaDiscardedNL      = new Obj3D();

		public ZoneGraph() {}
	}

	/**orientation correction read from the map extension file*/
	public int  mapOrientCorrectness;

	float       loading            = 0; // loading progress, from 0 to 1

	final Vector3 UP;
	InputMultiplexer im;

	float lastShortCutX;
	/**
	 * Define what to display in inGame shortCut component (and so as controllers
	 * that rely on theses component state).
	 * @return boolean true if gui component 'shortcuts' is visible
	 */
	public boolean isShortcutDisplayable(){
		boolean display=true;
		if(!Conf.isCtrlLeft() ||
				Client.instance.currentGame.info.i18nType==0 ||
				controls.currentSlotBar==null ||
				controls.currentSlotBar==controls.inventorySlotBar ||
				controls.inventorySlotBar==null ||
				controls.inventorySlotBar.firstSlot.contentType!=1 ||
				controls.inventorySlotBar.firstSlot.number<=0
				){
			display = false;
		}
		// The original x is saved only while lastShortCutX is 0, so a button whose real x is 0 is
		// read again on every call.
		if(lastShortCutX==0f){
			lastShortCutX = controls.shortcutButton.getX();
		}
		if(!display){
			// Hiding moves the button 999 units past autoSelection instead of making it invisible;
			// showing puts it back at the saved x.
			controls.shortcutButton.setX(999f+controls.autoSelection.getX());
		}else{
			controls.shortcutButton.setX(lastShortCutX);
		}
		return display;
	}
	
	/**
	 * Sets the current map weather according to i18nType
	 * @param i18nType int
	 */
	public void weather(int i18nType){
		// Type 1 is rain with sound, type 2 is blood rain with no sound, and any other value means
		// sunny.
		if(i18nType==1){
			weather = new Weather(CharacterHall.soundHandler.rain,this,CharacterHall.rainFX,Client.instance.getPlayerInfo().anim,(byte)15,0.012f,10.0f);
			CharacterHall.rainFX.animTemplate.texture = CharacterHall.waterRain;
		}else if(i18nType==2){
			weather = new Weather(null,this,CharacterHall.rainFX,Client.instance.getPlayerInfo().anim,(byte)15,0.012f,10.0f);
			CharacterHall.rainFX.animTemplate.texture = CharacterHall.bloodRain;
		}else{
			weather = sunny;
		}
	}
	

	private void outOfMenu() {
		ioCtrller.clear();
	}

	@Override
	public float create() throws IOException {
		if (loading != 1) {
			if(waterMaps == null){
				String[] waters = I18N.getAssetLabel("water").split(",");//throws NPE if water is not set
				waterMaps = new byte[waters.length];
				for (int i = 0; i < waters.length; i++) {
					// Byte.parseByte throws on any entry that is not a whole number from -128 to
					// 127.
					waterMaps[i] = Byte.parseByte(waters[i]);
				}
			}
			if(brightnessMaps == null){
				String[] brightness = I18N.getAssetLabel("brightness").split(",");//throws NPE if brightness is not set
				brightnessMaps = new float[brightness.length];
				for (int i = 0; i < brightness.length; i++) {
					brightnessMaps[i] = Float.parseFloat(brightness[i]);
				}
			}
			// The game is marked not ready on every call and set ready again only at the end of
			// stage 9.
			Client.instance.setGameReady(false);
			// Each call runs one loading stage and returns the progress, so the caller keeps
			// calling until it gets 1. The progress times ten, truncated, picks the case (.3f
			// gives 3, .9f gives 9). Stage 3 jumps straight to .9f, so cases 4 to 8 never run.
			switch((int)(loading*10)) {
			case 0:
				GameInputController.pin = false;
				Log.startTimer();
				loading = .1f;
				String mapName = I18N.getAssetLabel("game.map." + (int)Client.instance.currentGame.info.i18nMap);
				Client.instance.loading.setMsg(mapName);
				break;
			case 1:
				pInfo = Client.instance.currentGame.players[Client.instance.playerId];
				im.addProcessor(ui);
				initMap();
				loading = .2f;
				Log.time("init map");
				break;
			case 2:
				initPlayerAnim();
				buildPlayerStamp(pInfo.id);
				Log.time("init player");
				initMobTemplates();
				Client.instance.currentGame.initMobsAvatars();
				loading = .3f;
				Log.time("init mobs");
				break;
			case 3:
				initLevel();
				Log.time("init level");
				loading = .9f;
				break;
			case 9:
				initInSceneUIElements();
				super.create();
				// The .cam file is split into one zone entry per line.
				cam.initZones(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cam").readString().split("\n"));
				cam.setLastPosition(GameHelper.getPosition(getCurrentPlayer().anim));
				// Type 3 switches the camera to arena mode.
				if(Client.instance.currentGame.info.i18nType == 3){
					getCam().arena();
				}
				loading = 1;
				
				try {
					FileHandle fh = CE.getAssetFileHandle("map_"+Client.instance.currentGame.info.i18nMap+"_link.333");
					if(fh.exists()){
						String link = FileLineReader.readContent(fh.file().getAbsolutePath()).trim();
						// Drops the last four characters of the link file's content, so
						// "theme.ogg" becomes "theme".
						link = link.substring(0,link.length()-4);
						fh = (GUI.getUIFileHandler(link,CE.AssetType.SOUND));
						startMusic(fh);
					}else{
						final FileHandle loopProps = CE.getAssetFileHandle("map_"+Client.instance.currentGame.info.i18nMap+"_loop.333");
						if(loopProps.exists()){
							loopingSnd = new LoopingSnd(CharacterHall.soundHandler.pond, 9f);
							//make first sound emitted
							loopingSnd.t = 8f;
						}else{
							fh = (GUI.getUIFileHandler("map_"+Client.instance.currentGame.info.i18nMap,CE.AssetType.SOUND));
							if(fh.exists()){
								startMusic(fh);
							} else {
								Log.log("No sound track for map " + Client.instance.currentGame.info.i18nMap, Level.WARNING);
							}
						}
					} 
				} catch (Exception e) {
					Log.log("Unable to load sound track",e,Level.WARNING);
				}
				Log.time("init ui");
				Client.instance.setGameReady(true);
			}
		}
		return loading;
	}

	private void startMusic(final FileHandle fh) {
		music = Gdx.audio.newMusic(fh);
		music.setLooping(true);
		music.setVolume(CESoundHandler.masterVolume);
		music.play();
	}

	private void initMobTemplates() throws IOException {
		mobTemplates = new Anim3D[Client.instance.currentGame.mobTypes.length];
		for (int i = 0; i < Client.instance.currentGame.mobTypes.length; i++) {
			mobTemplates[i] = GameHelper.getMob(Client.instance.currentGame.mobTypes[i]);
		}
		// The mob array leaves 100 free slots beyond mobNum.
		Client.instance.currentGame.mobs = new ClientActor[Client.instance.currentGame.mobNum+100];
	}

	private void initMap() {
		//load common
		ByteBuffer bb = ByteBuffer.wrap(new byte[10240]);
		gMap = new ClientMap();
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cmp").read(), bb);
			byte[] buff = bb.array();
			MapCmpDecoder mapCmpDecoder = new MapCmpDecoder(){
				@Override
				protected void zoneAndColisions(final ClassMapper[] colliders, final int width, final Chunk[][] map,final byte[][] zoneLinks, final HeightMapZone[] maps) throws FloodsException {
					try {
						gMap.loadCommon(colliders, width, map, zoneLinks, maps);
					} catch (final Exception e) {
						throw new FloodsException("Unable to load map", e);
					}
				}

				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCmpDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//load client
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".clt").read(), bb);
			FileHandle ext = CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".ext");
			if(ext.exists()){
				mapOrientCorrectness = ExtLoader.load(ext);
			}
			byte[] buff = bb.array();
			MapCltDecoder mapCltDecoder = new MapCltDecoder(){
				@Override
				protected void meshes(final ClassMapper[] meshes, final short[][] meshZone) {
					gMap.loadClient(meshes, meshZone);
				}
				
				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCltDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initInSceneUIElements() throws FileNotFoundException {
		
		for (Anim3D player=players.nextAnim;player.nextAnim!=null;player=player.nextAnim) {
			add2SelectableActors(player);
		}
		
		moveCross = GameHelper.loadUIObj("move");
		moveCross.freeRotation(UP,35);
		moveCross.updateModel();
		moveCross.scale = 2f;
		moveCross.alpha = 1.0f;
		
		selectedCircle = GameHelper.loadUIObj("selected");
		selectedCircle.scale = 2f;
		selectedCircle.alpha = 1;
	}

	/**
	 * rotate map meshes and create zones
	 */
	private void initLevel() {
		// rotate meshes:
		for (Obj3D obj : gMap.meshes) {
			// The mesh's z is passed before its y.
			obj.transform(obj.x, obj.z, obj.y, obj.rotation, obj.scale);
			if(obj.isActionable()){
				add2Actionables(obj);
			}
			try {
				registrar.setObj(obj);
				ExtLoader.registerIfNeeded(obj, registrar, obj.getMapExtId());
			} catch (IOException e1) {
				Log.log("Missing map extension",e1,Level.WARNING);
			}
		}
		// create zoneGraphs:
		zGraph = new ZoneGraph[gMap.meshZone.length];
		// zoneId is a byte, so it only covers zones 0 to 127; a 129th zone would wrap to a
		// negative index.
		byte zoneId = 0;
		for (short[] meshIds : gMap.meshZone) {
			ZoneGraph zg = createGraphNode(meshIds);
			// Each zone's chain starts with its own node, followed by one new node per linked
			// zone, in the order getLinkedZone returns them.
			zGraph[zoneId] = zg;

			byte[] linkedZones = gMap.getLinkedZone(zoneId);
			if (linkedZones != null) {
				for (byte z : linkedZones) {
					zg.next = createGraphNode(gMap.meshZone[z]);
					zg = zg.next;
				}
			}
			zoneId++;
		}
	}
	
	/**
	 * Every list starts with an empty Obj3D head, and meshes are chained after it through nextObj.
	 * Actionable meshes are left out of all lists. A null meshIds gives null.
	 */
	private ZoneGraph createGraphNode(final short[] meshIds){
		ZoneGraph zg = null;
		if (meshIds != null) {
			zg = new ZoneGraph();
			Obj3D currO = zg.objs;
			Obj3D currAlpha = zg.objAlphas;
			Obj3D currWalk = zg.objWalkable;
			Obj3D currAlphaWalk = zg.objAlphaWalkable;
			Obj3D currAlphaDiscarded = zg.objAlphaDiscarded;
			Obj3D currAlphaDiscardedNL = zg.objAlphaDiscardedNL;
			for (short id : meshIds) {
				Obj3D obj = gMap.meshes[id];
				if(!obj.isActionable()){
					// Only the last digit of selectable counts: 1 means walkable, 2 means alpha
					// walkable, and anything else falls through to the alpha checks.
					if(obj.selectable%10==1){
						currWalk.nextObj = obj;
						currWalk = obj;
					}else if(obj.selectable%10==2){
						currAlphaWalk.nextObj = obj;
						currAlphaWalk = obj;
					}else{
						if(obj.alpha == 1){
							currAlpha.nextObj = obj;
							currAlpha = obj;
						}else if(obj.alpha == 6){
							currAlphaDiscarded.nextObj = obj;
							currAlphaDiscarded = obj;
							obj.alpha = 0;
						}else if(obj.alpha == 8){
							currAlphaDiscardedNL.nextObj = obj;
							currAlphaDiscardedNL = obj;
							obj.alpha = 0;
						}else{
							currO.nextObj = obj;
							currO = obj;
						}
					}
				}
			}
		}
		return zg;
	}

	private void initPlayerAnim() throws IOException {
		ClientActor p = Client.instance.currentGame.players[Client.instance.playerId];
		//weapon not the same size as other body parts
		int i;
		// Assumes charactersModels[1] is at least as long as charactersModels[0]. Models in row 0
		// are scaled to .6 and those in row 1 keep size 1.
		for (i = 0; i < CharacterHall.charactersModels[0].length; i++) {
			CharacterHall.charactersModels[0][i].resize(.6f);
			CharacterHall.charactersModels[1][i].resize(1f);
		}
		// Equipment comes in pairs: even entries are scaled to .8 and odd entries to 1, and the
		// odd entry is checked against the array end.
		for( i = 0; i < CharacterHall.allEquipmentObjs.length; i+=2 ){
			if(CharacterHall.allEquipmentObjs[i] != null){
				CharacterHall.allEquipmentObjs[i].resize(.8f);
			}
			if(i+1<CharacterHall.allEquipmentObjs.length && CharacterHall.allEquipmentObjs[i+1] != null){
				CharacterHall.allEquipmentObjs[i+1].resize(1f);
			}
		}
		p.anim = GameHelper.getCharacter(p);
		p.anim.id = p.id;
		p.anim.type = Obj3D.TYPE.PLAYER;
		p.anim.run(0);
		p.action = ClientActor.ActorAction.IDLE;
		p.mvt = new Movement(p);
		addPlayer(p);
		
		// Two extension slots are made: slot 0 holds the weapon and slot 1 the armor. Each is
		// shown only when that item is equipped.
		p.anim.addExtension(new Extension3D[]{null,null});

		if (Client.instance.isWeaponEquipped()) {
			p.anim.setExtension((short)0,CharacterHall.allEquipmentObjs[Client.instance.character.equipments[0].skin].deepClone());
			p.anim.showExtension(0, true);
		}else{
			p.anim.showExtension(0, false);
		}
		
		if(Client.instance.isArmorEquipped()){
			Obj3D eo = CharacterHall.getEquipmentObj(p.model,Client.instance.character.equipments[1].id);
			p.anim.setExtension((short)1,eo);
			p.anim.showExtension(1, true);
		}else{
			p.anim.showExtension(1, false);
		}
		CESoundHandler.setAuditor(p.anim);
	}

	/**
	 * Inserts the anim right after the sentinel. players.nextAnim must not be null here.
	 */
	public Anim3D addPlayer(final ClientActor p) {
		p.anim.nextAnim = players.nextAnim;
		p.anim.previousAnim = players;
		players.nextAnim.previousAnim = p.anim;
		players.nextAnim = p.anim;
		return p.anim;
	}
	/**
	 * Unlinks the anim from its neighbours but leaves the anim's own links as they were.
	 */
	public Anim3D removePlayer(final ClientActor p) {
		p.anim.nextAnim.previousAnim = p.anim.previousAnim;
		p.anim.previousAnim.nextAnim = p.anim.nextAnim;
		return p.anim;
	}

	@Override
	protected void initCam() {
		cam = new G3DScene.GameCam(70, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// pInfo must already be set, which stage 1 of create does.
		cam.init(39.4f, 20, 34.39f, new Vector3(pInfo.location.x, 0, pInfo.location.y));
		light.position.set(cam.position);
	}

	/**
	 * Registers the game input controller in the input multiplexer.
	 */
	public void enableCtrller(){
		InputManager.add(im,ioCtrller);
	}
	
	@Override
	protected void initController() {
		ioCtrller = new GameInputController(this);
	}
}
