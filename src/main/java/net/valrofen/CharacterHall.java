/*
 * Drives the character hall, the screen where a player creates a character or re-spends its stats
 * before joining the game. create() is called repeatedly and runs one loading step per call,
 * returning loadingStep / COMPLETE as progress, so the caller repeats it until it returns 1. Step
 * 0 parses configs, builds shared objects and counts icon files; later steps load skulls, runes
 * with their effects and sounds, items, equipment, character skins, and finally poses, mount and
 * hall props before initHall dresses the current character. Most assets are public static fields
 * that outlive one instance: resetHall clears them, and `initialized` gates that reset. render()
 * plays a fading story intro, then draws the UI with the 3D character in the right-hand frame. The
 * embedded SGUI builds class arrows, a skin slider and three linked stat sliders, and its enter
 * button sends the character to the server and joins a map.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.ce.BobLoader;
import net.ce.CE;
import net.ce.CEButton;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.gfx.Anim3D;
import net.ce.gfx.BAnim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.Extension3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.ce.tool.FSQLoader;
import net.britenix.util.LRUMap;
import net.valrofen.common.Equipment;
import net.valrofen.common.SkillCfg;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.GameHelper;
import net.valrofen.util.HotClass;
import net.valrofen.util.InputManager;
import net.valrofen.util.SocialInitiator;
import net.valrofen.util.SoundHandler;

/**
 * Scene for the hall whose static fields keep loaded assets for use outside one instance, such as
 * getEquipmentObj, while instance fields hold this screen's UI and intro state.
 */
public class CharacterHall extends S3DScene {

    /**
     * Loot animation built from the mob0 asset in loading step 0.
     */
    public static Anim3D lootTemplate;
    /**
     * Index of the last loading step, a float so that loadingStep / COMPLETE is a float division.
     * resetHall gives it a provisional value and step 0 sets the full count; once loadingStep
     * equals it, create() returns 1 at once.
     */
    static float COMPLETE;
    protected static final float ANGLE = 180;
    /**
     * fx's
     */
    static public Fx3D[] newfxs;
    static public Fx3D bubbleFX;
    static public Fx3D bloodFX;
    static public Fx3D pyroFX;
    static public Fx3D cometFX;
    static public Fx3D splashFX;
    /**
     * Not loaded from its own file: initPngs takes the texture of rainFX's template, so rainFX
     * must be built first. bloodRain, by contrast, is a separate asset texture.
     */
    static public Texture waterRain;
    static public Texture bloodRain;
    static public Fx3D rainFX;

    public static Fx3D hpFX;

    static public Fx3D waveFX;
    static public Fx3D middleFX;
    static public Fx3D upFX;
    static public Fx3D faithFX;
    static public Fx3D aoeSpikeFX;
    static public Fx3D arrowFX;
    /**
     * Shared key-value map; loadHotClazz empties it each time the hot classes are reloaded.
     */
    public static HashMap<String, Object> context = new HashMap<String, Object>();
    /**
     * Suffix of high-resolution icon files. initPngs keeps .hd.666 on low-density screens and
     * switches to .xd.666 otherwise. Each low-resolution file name is made by replacing this
     * suffix with .666, so item_0.hd.666 becomes item_0.666.
     */
    public static String hdExt = ".hd.666";
    /**
     * Loaded in step 0 from garrow.fx.666 in the home folder.
     */
    public static Texture shine;

    /**
     * all equipment's textures.
     */
    public static Texture[] allEquipments;

    /**
     * All hd equipment's textures.
     */
    public static Texture[] allEquipmentsHD;

    /**
     * All animation for equipment's.
     */
    public static Anim3D[] allEquipmentObjs;

    /**
     * all item's texture.
     */
    public static Texture[] allItems;

    /**
     * All hd item's texture.
     */
    public static Texture[] allItemsHD;

    /**
     * All HD rune's textures.
     */
    public static Texture[] allRunesHD;

    /**
     * All rune texture.
     */
    public static Texture[] allRunes;

    /**
     * Chosen in step 0 by screen density: gritz.666 on low-density screens, gritz.hd.666
     * otherwise.
     */
    public static GTexture gritz;
    /**
     * Loaded in the final step from add16_luggage; unlike lugages it is not resized.
     */
    public static Obj3D lugages2;

    /**
     * Idle poses indexed [class][skin slot]. The final step fills slot i from afk_<class>_<i mod
     * 3>.banim, so with more than three skins per class the poses repeat every three slots.
     */
    public static float[][][][] afks;
    public static GTexture avatar;
    /**
     * Created in step 0 with argument 10 and set to null by resetHall.
     */
    public static LRUMap<String, GTexture> avatars;
    /**
     * Loaded from the cage 3DA asset in step 0.
     */
    public static Obj3D cage;
    /**
     * Loaded from the carpet 3DA asset in step 0.
     */
    public static Obj3D carpet;
    /**
     * Character models indexed [class][skin]. initPngs sizes it CLAZZ_NUM by SKIN_NUM / 2, and the
     * skin steps put file char(n+1).fsq into class n mod 2, slot n / 2.
     */
    public static Anim3D[][] charactersModels;
    /**
     * Skeleton data per class: slot 0 from female.banim, slot 1 from male.banim. Every character
     * and equipment model is loaded against one of them, chosen by index parity.
     */
    public static float[][][][][] charactersSkulls;
    /**
     * One effect per rune, from rune_<i>.fx, sized in initPngs and filled by loadRune.
     */
    public static Fx3D[] fxs;
    /**
     * Loaded in the final step and scaled to 0.30.
     */
    public static Obj3D guides;
    /**
     * Instances of the classes HotClazz0, HotClazz1 and so on, in number order. initHall calls
     * element 2, so the hall needs at least three of them.
     */
    public static HotClass[] hotClasses;
    /**
     * Scripts parsed in order from hotitem_0.ps, hotitem_1.ps and so on, up to the first missing
     * file.
     */
    public static PScript[] hotItems;
    /**
     * Scripts parsed in order from hotscript_0.ps, hotscript_1.ps and so on, up to the first
     * missing file.
     */
    public static PScript[] hotScripts;
    /**
     * Built in initHall with four categories in this order: runes, items, action icons, equipment.
     * The icon width comes from the first HD item texture.
     */
    public static PaddedIcons.IconCatalog iconCatalog;
    /**
     * create() calls resetHall while this is false. Both resetHall and the final loading step set
     * it to true.
     */
    public static boolean initialized;
    public static Obj3D lugages;
    /**
     * Mount model from dino.fsq, scaled and moved in the final step.
     */
    public static Anim3D mount;
    /**
     * Up to ten mount skins, filled from dino1.666 upward until the first missing file.
     */
    public static Texture[] mountTex;
    /**
     * User whose character is being re-statted. When it equals the current user, create skips the
     * story and the class arrows do nothing. The enter button clears it after sending the new
     * stats.
     */
    public static String restatUSR;
    /**
     * Ride poses: slot 0 from female_ride.banim, slot 1 from male_ride.banim.
     */
    public static float[][][] riders;
    public static byte[] skillGrid;
    /**
     * Created in step 0 before initPngs, which replaces its fxSounds array with one slot per rune.
     */
    public static SoundHandler soundHandler;
    public static Texture worldMap;
    /**
     * Number of classes. Loading steps 1 to CLAZZ_NUM load one skull each, and the class arrows
     * cycle through 0 to CLAZZ_NUM - 1.
     */
    public static int CLAZZ_NUM = 2;
    /**
     * Number of char<n>.fsq skin files; it stays -1 until the UI create counts them. Each class
     * gets SKIN_NUM / 2 skins, so 6 files give 3 skins per class.
     */
    public static int SKIN_NUM = -1;


    // ---------------------------------------------------------
    // -------------------- INSTANCE VARS ---------------------+
    // ---------------------------------------------------------
    public Anim3D[] noobEquipmentHallObjs;
    /**
     * Class description placed under gFrame each frame; changeClazz swaps its text.
     */
    private DarkLabel cdesc;
    /**
     * Stat legend drawn with stat icons, placed under sFrame each frame.
     */
    private DarkLabel cdesc2;
    private Table frameStat;
    /**
     * Frame holding the stat sliders; the random and go buttons are centred beneath it.
     */
    private GFrame sFrame;
    /**
     * Frame around the 3D character; its centre is the point the pick ray is cast through.
     */
    private GFrame gFrame;
    /**
     * Equipment icon file names in probe order; the loading steps index textures and models by
     * position in this list.
     */
    public String[] equipmentPngs;
    public String[] runesPngs;
    public String[] itemsPngs;
    /**
     * Set by create for a new character outside a re-stat. The story actor clears it once 12.5
     * seconds have passed, and render then switches to the hall.
     */
    private boolean displayStory;
    /**
     * True when the description labels are part of the form, which happens only on large screens.
     */
    public boolean legend;
    /**
     * slideBG draws only while this is false. render clears it for the first of its two ui.render
     * calls, so the frame backgrounds appear under the 3D model and not again on top.
     */
    boolean hideBG;
    /**
     * Built the first time the story is drawn and disposed in dispose().
     */
    Stage storyStage;

    private Actor storyDlg;

    /**
     * -1 before the first create call. Each call increments it before doing work, so the first
     * call runs step 0.
     */
    int loadingStep = -1;
    Actor slideBG;
    private Texture story;
    private int si = 0;
    /**
     * Seconds since the story overlay started drawing; drives its fade.
     */
    private float storyElapsed = 0;
    /**
     * Used only when not creating a character: the first render joins the game and later renders
     * just draw.
     */
    private boolean first = true;
    float d;

    /**
     * Registers the UI stage and a new game input controller on the multiplexer, points the
     * controller's focus at the go button and adds the focus actor to the stage.
     */
    public CharacterHall(InputMultiplexer im, boolean newCharacter) {
        this.newCharacter = newCharacter;
        im.addProcessor(ui);
        GameInputController ic = new GameInputController();
        InputManager.add(im, ic);
        ic.focus.widget = go;
        ui.addActor(ic.focus);
    }

    /**
     * Builds the shared effects from the home folder, picks the HD suffix, lists the rune, item
     * and equipment icon files, and allocates the texture, model, skull, effect and sound arrays
     * sized to those lists. It only allocates; the later loading steps fill the arrays one entry
     * per call.
     */
    private void initPngs() throws IOException {
        /**
         * load skull fx's
         */
        newfxs = new Fx3D[2];
        newfxs[0] =
                new Fx3D(
                        Gdx.files.absolute(CE.getHome() + File.separator + "ns_skull.fx"), (byte) 2);
        newfxs[1] =
                new Fx3D(
                        Gdx.files.absolute(CE.getHome() + File.separator + "ns_burn.fx"), (byte) 2);
        upFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "UP.fx"), true);
        upFX.animTemplate.resizeXY(0.5f);
        faithFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "FAITH.fx"), true);
        faithFX.animTemplate.resizeXY(0.2f);
        bloodFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "blood.fx"), true);
        pyroFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "pyro.fx"), true);
        bubbleFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "buble.fx"), true);
        middleFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "middle.fx"), true);
        rainFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "rain.fx"), false);
        bloodRain = CE.getAssetTexture("bloodrain.fx");
        // Reuses the texture of rainFX's template, so this line must follow rainFX's creation.
        waterRain = rainFX.animTemplate.texture;
        splashFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "splash.fx"), (byte) 2);
        cometFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "comet.fx"), (byte) 2);
        waveFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "wave.fx"), false);
        aoeSpikeFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "aoe_spikes.fx"), (byte) 2);
        arrowFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "fire.fx"), true);
        hpFX = new Fx3D(Gdx.files.absolute(CE.getHome() + File.separator + "hp.fx"), false);

        // Low-density screens keep the .hd.666 icons; other screens use .xd.666.
        if (GUI.isLowDensity())
            hdExt = ".hd.666";
        else {
            hdExt = ".xd.666";
        }

        /**
         * load runes icons
         */
        runesPngs = initIcons(0, "rune_", hdExt);

        // Only the list length is used here; loadRune fills these arrays one rune per loading
        // step.
        allRunesHD = new Texture[runesPngs.length];
        allRunes = new Texture[runesPngs.length];
        /**
         * load items icons
         */
        itemsPngs = initIcons(0, "item_", hdExt);
        // Sized to the item list; loading steps fill one HD and one low-resolution texture per
        // item.
        allItemsHD = new Texture[itemsPngs.length];
        allItems = new Texture[itemsPngs.length];

        /**
         * load stuff icons
         */
        equipmentPngs = initIcons(false, 0, "equip_", hdExt);

        // Sized to the equipment list; loading steps fill one HD and one low-resolution texture
        // per item of equipment.
        allEquipmentsHD = new Texture[equipmentPngs.length];
        allEquipments = new Texture[equipmentPngs.length];

        /**
         * allocate skin models
         */
        initIcons(1, "char", ".fsq");
        // SKIN_NUM comes from countNumOfSkin in the UI create. If it is still -1, skinNum / 2 is 0
        // and each class gets an empty model array.
        byte skinNum = (byte) SKIN_NUM;

        // Each class gets half of the skin files: 6 files give a 2 by 3 array.
        charactersModels = new Anim3D[CLAZZ_NUM][skinNum / 2];

        // Inner arrays stay null until loading steps 1 to CLAZZ_NUM load the skulls.
        charactersSkulls = new float[CLAZZ_NUM][][][][];
        // One effect slot per rune icon. The sound array is replaced with the same length, so rune
        // i's sound sits at index i.
        fxs = new Fx3D[runesPngs.length];
        soundHandler.fxSounds = new CESoundHandler.CESound[fxs.length];
        SKIN_NUM = skinNum;
    }

    /**
     * initialize runes, items, avatars icons.
     *
     * @param ridx,   next index.
     * @param suffix, item's suffix icon
     * @param hdExt
     * @return an array filled of loaded filename of icons.
     */
    private String[] initIcons(int ridx, String suffix, String hdExt) {
        // Same as the four-argument form with sorting turned on.
        return initIcons(true, ridx, suffix, hdExt);
    }

    /**
     * initialize items, avatars icons.
     *
     * @param sort,   if the list must be sorted by index.
     * @param ridx,   next index.
     * @param suffix, item's suffix icon
     * @param fext
     * @return an array filled of loaded filename of icons.
     */
    private String[] initIcons(boolean sort, int ridx, final String suffix, final String fext) {
        // Probes <suffix><n> from ridx upward and stops at the first number whose resolved file is
        // missing, so a gap in the numbering ends the list.
        boolean more = true;
        List<String> rl = new ArrayList<String>();
        String root = CE.getHome() + File.separator;
        String shortcut, name, base;
        while (more) {
            String radi = suffix + ridx;
            // A <suffix><n>.sc file, when present, holds the base name to use instead; its trimmed
            // text gets the extension appended. For example, item_3.sc holding item_7 makes the
            // entry item_7.hd.666.
            shortcut = root + radi + ".sc";
            FileHandle fh = Gdx.files.absolute(shortcut);
            if (fh.exists()) {
                name = fh.readString().trim() + fext;
            } else {
                name = radi + fext;
            }
            base = root + name;
            fh = Gdx.files.absolute(base);
            // A missing target ends the probe even when its .sc file existed.
            if (fh.exists()) {
                rl.add(name);
            } else
                more = false;
            // Advances on every pass, including the last one that fails.
            ridx++;
        }
        String[] pngs = new String[rl.size()];
        final String[] pngs1 = rl.toArray(pngs);
        // The sort parses the number between the prefix and the extension, so rune_2 sorts before
        // rune_10, unlike string order. A redirected name that does not start with the prefix or
        // end with the extension makes parseInt throw NumberFormatException.
        if (sort)
            Arrays.sort(pngs1, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int id1 = Integer.parseInt(o1.substring(suffix.length(), o1.length() - fext.length()));
                    int id2 = Integer.parseInt(o2.substring(suffix.length(), o2.length() - fext.length()));
                    // Ascending by number; the ids are small icon numbers, so the subtraction
                    // cannot overflow.
                    return id1 - id2;
                }
            });
        return pngs1;
    }

    /**
     * One loading step per call. Step 0 does setup; steps 1 to CLAZZ_NUM load skulls; then come
     * runes, items, equipment and skins; step COMPLETE does the final setup. With 2 classes, 5
     * runes, 4 items, 8 equipment and 6 skins: runes load at steps 3 to 7, items at 7 to 10,
     * equipment at 11 to 18, skins at 19 to 24, and the final step runs at 25.
     */
    @Override
    public float create() throws IOException {
        float ret;
        // After the final step loadingStep stays at COMPLETE, because the increment below is never
        // reached again, so later calls return 1 without doing any work.
        if (loadingStep == COMPLETE) {
            ret = 1;
            return ret;
        }

        // Runs on every call; the story texture is reloaded just below when it is still needed.
        if (story != null)
            story.dispose();
        // dispose login spot textures to free memory
        if (LoginSpot.mapMode) {
            LoginSpot.circleTexture.dispose();
            LoginSpot.gamePad.dispose();
            LoginSpot.padR1Texture.dispose();
            LoginSpot.padL1Texture.dispose();
            LoginSpot.padL2Texture.dispose();
        }
        // Clears static assets left by an earlier hall. resetHall also sets initialized, so this
        // runs at most once until something clears the flag.
        if (!initialized) {
            resetHall();
        }

        // The first call turns -1 into 0, so the step-0 branch runs first.
        loadingStep++;
        // New characters and re-stat sessions both need the hall backgrounds; only a new character
        // that is not being re-statted also gets the story.
        if (newCharacter || Client.instance.user.equals(restatUSR)) {
            if (!Client.instance.user.equals(restatUSR)) {
                displayStory = true;
                // Android uses the smaller story texture.
                if (GUI.android)
                    story = GUI.loadTexture("story.small");
                else
                    story = GUI.loadTexture("story");
            }
            // The backgrounds are loaded once while bg is null; dispose() releases them.
            if (bg == null) {
                bg = GUI.loadTexture("bg");
                cloud = GUI.loadTexture("cloud");
                if (ch_r == null)
                    ch_r = GUI.loadTexture("ch_R");
                if (ch_l == null)
                    ch_l = GUI.loadTexture("ch_L");
            }
        }

        // Setup step: configs, sound handler, scene, shared textures and models, hot scripts and
        // classes, effects, and the icon lists that fix COMPLETE.
        if (loadingStep == 0) {
            // parse skillCfgs & character stats
            Equipment.loadAllFromCfgFile(CE.getAssetFileHandle("stats.cfg").read());
            // Equipment stats are parsed before skills; both come from asset config files.
            SkillCfg.loadAllFromCfgFile(CE.getAssetFileHandle("skill.cfg").read());

            /**
             * init. sound handler.
             */
            soundHandler = new SoundHandler();
            // The scene's own create runs after the sound handler exists and before any hall
            // assets load.
            super.create();


            // The card textures live on Client and are loaded only when not already present.
            if (Client.card == null) {
                Client.card = CE.getAssetTexture("card");
                Client.cardS = CE.getAssetTexture("cardS");
                Client.cardWon = CE.getAssetTexture("card_won");
                Client.cardLost = CE.getAssetTexture("card_lost");
                Client.cardEmpty = CE.getAssetTexture("card_empty");
            }

            lootTemplate = GameHelper.loadLootAnim("mob0");
            // Uses SKIN_NUM / 2 slots per class, so the skin count must already be known here.
            afks = new float[CLAZZ_NUM][SKIN_NUM / 2][][];
            worldMap = CE.getAssetTexture("map");
            carpet = Obj3D.loadFrom3da(CE.getAsset3DAHandler("carpet"));
            cage = Obj3D.loadFrom3da(CE.getAsset3DAHandler("cage"));

            shine = new Texture(Gdx.files.getFileHandle(CE.getHome() + File.separator + "garrow.fx.666",
                    Files.FileType.Absolute));

            if (GUI.isLowDensity())
                gritz = new GTexture(CE.getAssetFileHandle("gritz.666"));
            else
                gritz = new GTexture(CE.getAssetFileHandle("gritz.hd.666"));

            // Any avatar map from an earlier hall is replaced.
            avatars = new LRUMap<String, GTexture>(10);
            // Hot items, then scripts, then classes; loadHotClazz also empties context.
            loadHotItems();
            loadHotScripts();
            loadHotClazz();

            // Fx3D's shared state is initialised before initPngs builds any effect.
            Fx3D.init();

            /**
             * initialize fx's
             */
            initPngs();
            avatar = CE.getGAssetTexture("avatar", false);
            // One slot per equipment icon; a slot stays null when the equipment has no FSQ model.
            allEquipmentObjs = new Anim3D[equipmentPngs.length];

            // Allocated with one slot per equipment icon; dispose() walks it.
            noobEquipmentHallObjs = new Anim3D[equipmentPngs.length];


            // COMPLETE is SKIN_NUM + CLAZZ_NUM plus one step per icon, which makes it the index
            // of the last step. With 6 skins, 2 classes, 5 runes, 4 items and 8 equipment,
            // COMPLETE is 25 and steps 0 to 25 run.
            COMPLETE = SKIN_NUM + CLAZZ_NUM + runesPngs.length + itemsPngs.length + equipmentPngs.length;
            // loadingStep is 0 here, so step 0 reports 0 progress.
            ret = loadingStep / COMPLETE;
        } else if (loadingStep <= CLAZZ_NUM) {
            // load skulls
            int i = loadingStep - 1;


            // Step 1 loads skull slot 0 from female.banim and step 2 loads slot 1 from male.banim.
            // Any loader exception is rethrown as an IOException with the cause attached, so
            // callers see a single failure type.
            try {
                if (i == 1)

                    charactersSkulls[1] = BobLoader.loadSkullAnim((CE.getAssetFileHandle("male.banim").file()));
                else

                    charactersSkulls[0] = BobLoader.loadSkullAnim((CE.getAssetFileHandle("female.banim").file()));
            } catch (Exception e) {
                throw new IOException("unable to load character skulls ", e);
            }
            ret = loadingStep / COMPLETE;
        } else if (loadingStep < runesPngs.length + CLAZZ_NUM)
            ret = loadRune(loadingStep - CLAZZ_NUM - 1);
        else {
            // the last rune is loaded together with the first item
            if (loadingStep == runesPngs.length + CLAZZ_NUM) {
                loadRune(loadingStep - CLAZZ_NUM - 1);
            }
            // Set again on every step from the items onward.
            upFX.front = true;
            faithFX.front = true;
            // Item index counts from the first step after the runes. With 2 classes and 5 runes,
            // step 7 loads item 0.
            if (loadingStep < itemsPngs.length + runesPngs.length + CLAZZ_NUM) {
                int i = loadingStep - CLAZZ_NUM - runesPngs.length;
                allItemsHD[i] = new Texture(CE.getAssetFileHandle(itemsPngs[i]));
                // replaceAll treats hdExt as a regular expression, in which each '.' matches any
                // character; for these names the result is the plain .666 file.
                allItems[i] = new Texture(CE.getAssetFileHandle(itemsPngs[i].replaceAll(hdExt, ".666")));

                ret = loadingStep / COMPLETE;
            } else if (loadingStep < equipmentPngs.length + itemsPngs.length + runesPngs.length + CLAZZ_NUM) {
                // Equipment index starts after runes and items. In the example above, step 11
                // loads equipment 0.
                int i = loadingStep - CLAZZ_NUM - runesPngs.length - itemsPngs.length;
                allEquipmentsHD[i] = new Texture(CE.getAssetFileHandle(equipmentPngs[i]));
                allEquipments[i] = new Texture(CE.getAssetFileHandle(equipmentPngs[i].replaceAll(hdExt, ".666")));

                // The model is optional: the slot stays null when equip_<i> has no FSQ file.
                FileHandle fh = CE.getAssetFSQHandler("equip_" + i);
                if (fh.file().exists()) {
                    // Even-numbered equipment binds to skull 0 and scales by 0.39; odd-numbered
                    // equipment binds to skull 1 and scales by 0.63, the same parity rule as the
                    // skins.
                    allEquipmentObjs[i] = FSQLoader.loadModel(fh.file().getAbsolutePath(), charactersSkulls[i % 2]);
                    if (i % 2 == 1)
                        allEquipmentObjs[i].resize(resFix * 0.63f);
                    else
                        allEquipmentObjs[i].resize(resFix * 0.39f);
                }
                ret = loadingStep / COMPLETE;
            } else if (loadingStep < COMPLETE) {
                // Skin index counts from the first step after the equipment.
                int idx = loadingStep - runesPngs.length - itemsPngs.length - CLAZZ_NUM - equipmentPngs.length;
                Log.log("loading skins and avatars #" + idx, Level.INFO);
                // Skin files alternate classes: idx 0 (char1.fsq) goes to class 0 slot 0, idx 1
                // (char2.fsq) to class 1 slot 0, and idx 2 (char3.fsq) to class 0 slot 1.
                int cs = idx % 2;
                int cm = idx / 2;
                charactersModels[cs][cm] =
                        FSQLoader.loadModel(CE.getAssetFileHandle("char" + (idx + 1) + ".fsq").file().getAbsolutePath(),
                                charactersSkulls[cs]);

                // The same per-class scale factors as the equipment, so models and their equipment
                // match in size.
                if (cs == 1)
                    charactersModels[cs][cm].resize(resFix * 0.63f);
                else
                    charactersModels[cs][cm].resize(resFix * 0.39f);

                ret = loadingStep / COMPLETE;
            } else {
                // Final step, run when loadingStep equals COMPLETE. hsn is the number of skins per
                // class.
                int hsn = SKIN_NUM / 2;
                for (int i = 0; i < hsn; i++) {
                    // Only three idle pose files exist per class. With 6 skins, hsn is 3 and ii
                    // takes the values 0, 1 and 2; larger skin counts wrap back to afk_*_0.
                    int ii = i % 3;
                    afks[0][i] =
                            BAnim3D.getPoseFromFile((CE.getAssetFileHandle("afk_0_" + ii + ".banim").file()));
                    afks[1][i] =
                            BAnim3D.getPoseFromFile((CE.getAssetFileHandle("afk_1_" + ii + ".banim").file()));
                }

                // Ride poses: slot 0 uses the female file and slot 1 the male file, the same order
                // as the skulls.
                riders = new float[2][][];
                riders[0] = BAnim3D.getPoseFromFile(CE.getAssetFileHandle("female_ride.banim").file());
                riders[1] = BAnim3D.getPoseFromFile(CE.getAssetFileHandle("male_ride.banim").file());

                mount = FSQLoader.load(CE.getAssetFileHandle("dino.fsq").file().getAbsolutePath(), true, 3.0f);

                // Mount skins are numbered from dino1.666; the first missing number ends the list.
                // Only ten slots exist, so an eleventh file would throw
                // ArrayIndexOutOfBoundsException.
                boolean ok = true;
                int ijx = 1;
                if (mountTex == null)
                    mountTex = new Texture[10];
                while (ok) {
                    String na = "dino" + ijx + ".666";
                    FileHandle f = CE.getAssetFileHandle(na);
                    if (f.exists()) {
                        mountTex[ijx - 1] = new Texture(f);
                        ijx++;
                    } else {
                        ok = false;
                    }
                }
                // Scale first, then move, so the offset is applied in the mount's final size.
                mount.resize(2.5f);
                mount.translate(3.0f, -2.0f, -1.5f);
                guides = Obj3D.loadFrom3da(CE.getAsset3DAHandler("guides"));
                guides.resize(0.30f);

                lugages = Obj3D.loadFrom3da(CE.getAsset3DAHandler("lugages"));
                lugages2 = Obj3D.loadFrom3da(CE.getAsset3DAHandler("add16_luggage"));
                lugages.resize(0.30f);
                // Runs last because it reads allItemsHD[0], the character models and the equipment
                // objects.
                initHall();

                // Marks the statics as loaded, so the next hall skips resetHall.
                initialized = true;
                ret = loadingStep / COMPLETE;
            }
        }

        return ret;
    }

    /**
     * Instantiates HotClazz0, HotClazz1 and so on by name with their no-argument constructors. Any
     * exception, whether the class is missing, construction fails or the cast fails, ends the list
     * silently, so the array holds the unbroken run from 0.
     */
    private void loadHotClazz() {
        ArrayList<HotClass> list = new ArrayList<HotClass>();
        int i = 0;
        try {
            Class<?> c;
            while (true) {
                c = Class.forName("HotClazz" + i);
                HotClass hc = (HotClass) c.newInstance();
                list.add(hc);
                i++;
            }
        } catch (Exception e) {
            // no more hot classes to load
        }
        hotClasses = new HotClass[list.size()];
        hotClasses = list.toArray(hotClasses);
        // Emptied after every reload of the hot classes.
        context.clear();
    }

    /**
     * Parses hotscript_0.ps, hotscript_1.ps and so on into PScript objects in order, stopping at
     * the first missing file. Fewer than one file leaves an empty array.
     */
    private void loadHotScripts() {
        int i = 0;
        FileHandle fh = CE.getAssetFileHandle("hotscript_" + i + ".ps");
        ArrayList<PScript> list = new ArrayList<PScript>();
        while (fh.exists()) {
            PScript p = new PScript(fh.readString());
            list.add(p);
            i++;
            fh = CE.getAssetFileHandle("hotscript_" + i + ".ps");
        }
        hotScripts = new PScript[list.size()];
        hotScripts = list.toArray(hotScripts);
    }

    /**
     * Parses hotitem_0.ps, hotitem_1.ps and so on into PScript objects in order, stopping at the
     * first missing file.
     */
    private void loadHotItems() {
        int i = 0;
        FileHandle fh = CE.getAssetFileHandle("hotitem_" + i + ".ps");
        ArrayList<PScript> list = new ArrayList<PScript>();
        while (fh.exists()) {
            PScript p = new PScript(fh.readString());
            list.add(p);
            i++;
            fh = CE.getAssetFileHandle("hotitem_" + i + ".ps");
        }
        hotItems = new PScript[list.size()];
        hotItems = list.toArray(hotItems);
    }

    /**
     * @return number of skin sets.
     */
    private int countNumOfSkin() {
        // Counts char1.fsq, char2.fsq and so on in the home folder up to the first gap. idx ends
        // one past the last file found, hence idx - 1. With no char1.fsq the result is 0.
        boolean more = true;
        short idx = 1;
        while (more) {
            String name = "char" + idx + ".fsq";
            FileHandle fh = Gdx.files.absolute(CE.getHome() + File.separator + name);
            if (fh.exists()) {
                idx++;
            } else
                break;
        }
        return idx - 1;
    }


    /**
     * Loads rune i's HD and low-resolution icons and its effect. Fx3D.sndName, read after the
     * effect is built, names a sound loaded into slot i. Resetting it to null keeps the next rune
     * from picking up this rune's sound.
     */
    private float loadRune(int i) throws IOException {
        allRunesHD[i] = new Texture(CE.getAssetFileHandle(runesPngs[i]));
        allRunes[i] = new Texture(CE.getAssetFileHandle(runesPngs[i].replaceAll(hdExt, ".666")));
        fxs[i] = new Fx3D(CE.getAssetFileHandle("rune_" + i + ".fx"), false);

        if (Fx3D.sndName != null)
            soundHandler.fxSounds[i] = soundHandler.load(Fx3D.sndName.trim());
        Fx3D.sndName = null;

        // Progress for the current step; at the boundary step the caller discards it.
        float ret = loadingStep / COMPLETE;
        return ret;
    }

    /**
     * Final setup after all assets are loaded. For a new character it loads the plate under the
     * model and, unless re-statting, equips the class's starting item in slot 0. It then builds
     * the icon catalog, updates the plate, dresses the model and calls the third hot class.
     */
    private void initHall() throws FileNotFoundException {
        if (newCharacter) {
            plate = GameHelper.loadUIObj("plate");
            // The plate scale follows the same resFix as the character models.
            plate.scale = resFix * 2.5f;
            plate.resize();
            if (!Client.instance.user.equals(restatUSR))
            // add clazz
            {
                // The equipment entry keyed by the class number becomes slot 0.
                Client.instance.character.equipments[0] = Equipment.allEquipments.get(Client.instance.character.model);
                Client.instance.character.setEquipmentLocation((short) 0, (byte) 0);
            }
        }
        // init. icon catalog
        iconCatalog = new PaddedIcons.IconCatalog(
                allItemsHD[0].getWidth(),
                new PaddedIcons.IconCatalog.BasicIconCategory(allRunes, allRunesHD),
                new PaddedIcons.IconCatalog.OverlayCategory(allItems, allItemsHD, Client.lock),
                new PaddedIcons.IconCatalog.BasicIconCategory(Client.actionIcons, Client.actionIcons),
                new PaddedIcons.IconCatalog.OverlayCategory(allEquipments, allEquipmentsHD, Client.lock)
        );
        // The plate exists only for new characters.
        if (plate != null)
            plate.updateModel();
        startUpCharacter();
        // Requires at least three hot classes; a shorter list throws
        // ArrayIndexOutOfBoundsException.
        hotClasses[2].call();


    }

    /**
     * Acts only in register mode. Each missing piece throws a NullPointerException whose message
     * names it. Then it unlocks the selected model, attaches the class's equipment object as an
     * extension, sets its alpha, shows extension 0 and runs animation 0. It is called whenever the
     * class or skin changes.
     */
    private void startUpCharacter() {
        if (LoginSpot.registerMode) {
            if (charactersModels == null) {
                throw new NullPointerException("ANR : npe => characterModels on 'random stat' button pressed");
            }
            if (Client.instance == null) {
                throw new NullPointerException("ANR : npe => Client.instance  on 'random stat' button");
            }
            if (Client.instance.character == null) {
                throw new NullPointerException("ANR : npe => Client.instance.character on 'random stat' button pressed");
            }
            if (charactersModels[Client.instance.character.model][Client.instance.character.skin] == null) {
                throw new NullPointerException("ANR : npe => Client.instance.character[" + Client.instance.character.model + "][" + Client.instance.character.skin + "] on 'random stat' button pressed");
            }

            charactersModels[Client.instance.character.model][Client.instance.character.skin].lock = false;

            // The equipment object is picked by Equipment.getSkin of the class number, not by the
            // character's skin.
            charactersModels[Client.instance.character.model][Client.instance.character.skin].addExtension(new Extension3D[]{allEquipmentObjs[Equipment.getSkin(Client.instance.character.model)]});
            allEquipmentObjs[Equipment.getSkin(Client.instance.character.model)].alpha = 7;
            charactersModels[Client.instance.character.model][Client.instance.character.skin].showExtension(0, true);
            charactersModels[Client.instance.character.model][Client.instance.character.skin].run(0);
        }
    }


    /**
     * A single layout reused for every text measurement in render.
     */
    GlyphLayout layout = new GlyphLayout();
    /**
     * Computed once from the pick ray, then reused every frame.
     */
    Vector3 characterLocation = new Vector3();
    /**
     * The plate is placed at the model's position only on the first drawn frame.
     */
    boolean firstFrame = true;
    /**
     * The pick ray is cast only once; later changes to gFrame's layout do not move the character.
     */
    boolean rayInit = true;

    /**
     * Three modes. A new character gets the story intro first and then the hall. Otherwise, the
     * first render joins the character's last map and spawn, and later renders draw the scene and
     * UI.
     */
    @Override
    public void render() {
        if (newCharacter) {
            super.render();

            if (displayStory) {
                // The story stage and its labels are built on the first story frame only.
                if (storyStage == null) {
                    storyStage = new Stage();

                    final Label storyLine1 = new Label("", GUI.skin);
                    // The font belongs to the shared skin, so this scale affects every label that
                    // uses it until it is set back to 1.5 after drawing.
                    if (GUI.ZOOM_RATIO < 0)
                        storyLine1.getStyle().font.getData().setScale(1f);
                    storyLine1.setText(I18N.getAssetLabel("story." + 1));
                    final Label storyLine2 = new Label("", GUI.skin);
                    storyLine2.setText(I18N.getAssetLabel("story." + 2));
                    final Label storyLine3 = new Label("", GUI.skin);
                    storyLine3.setText(I18N.getAssetLabel("story." + 3));
                    final Label storyLine4 = new Label("", GUI.skin);
                    storyLine4.setText(I18N.getAssetLabel("story." + 4));
                    final Label storyLine5 = new Label("", GUI.skin);
                    storyLine5.setText(I18N.getAssetLabel("story." + 5));
                    layout.setText(storyLine1.getStyle().font, storyLine1.getText());
                    float w = layout.width;

                    // The story image fills the stage width and keeps its aspect ratio. A
                    // 1280-wide stage and a 640-wide texture give r = 2, so the drawn height is
                    // twice the texture's height.
                    float r = storyStage.getWidth() / story.getWidth();
                    final float sh = story.getHeight() * r;
                    storyLine1.setX(storyStage.getWidth() / 2f - w / 2);
                    storyLine2.setX(storyLine1.getX());
                    storyLine3.setX(storyLine1.getX());
                    storyLine4.setX(storyLine1.getX());
                    storyLine5.setX(storyLine1.getX());
                    storyLine1.setY(storyStage.getHeight() / 2f + GUI.getFLFSize() * 4);
                    storyLine2.setY(storyLine1.getY() - GUI.getFLFSize() * 2);
                    storyLine3.setY(storyLine2.getY() - GUI.getFLFSize() * 2);
                    storyLine4.setY(storyLine3.getY() - GUI.getFLFSize() * 2);
                    storyLine5.setY(storyLine4.getY() - GUI.getFLFSize() * 2);
                    storyDlg = new Actor() {
                        @Override
                        public void draw(Batch batch, float parentAlpha) {
                            // Alpha falls linearly from 1 at the start to 0 at 13 seconds, with
                            // 0.5 at 6.5 seconds. Display stops after 12.5 seconds, when alpha is
                            // about 0.04.
                            storyElapsed += Gdx.graphics.getDeltaTime();
                            float fade = 1.0f - storyElapsed / 13f;
                            if (storyElapsed > 12.5f)
                                displayStory = false;
                            storyLine1.setColor(1.0f, 1.0f, 1.0f, fade);
                            storyLine2.setColor(1.0f, 1.0f, 1.0f, fade);
                            storyLine3.setColor(1.0f, 1.0f, 1.0f, fade);
                            storyLine4.setColor(1.0f, 1.0f, 1.0f, fade);
                            storyLine5.setColor(1.0f, 1.0f, 1.0f, fade);
                            batch.setColor(1.0f, 1.0f, 1.0f, fade);
                            batch.draw(story, 0, storyStage.getHeight() / 2f - sh / 2, storyStage.getWidth(), sh);
                        }

                        // Returning null lets input pass through the overlay.
                        @Override
                        public Actor hit(float x, float y, boolean touchable) {
                            return null;
                        }
                    };
                    storyStage.addActor(storyDlg);
                    storyStage.addActor(storyLine1);
                    storyStage.addActor(storyLine2);
                    storyStage.addActor(storyLine3);
                    storyStage.addActor(storyLine4);
                    storyStage.addActor(storyLine5);
                }
                // The hall is not drawn underneath while the story is shown.
                storyStage.draw();
                if (GUI.ZOOM_RATIO < 0)
                    new Label("", GUI.skin).getStyle().font.getData().setScale(1.5f);

            } else {
                // put in the Fx3D bloom rendering.
                Fx3D.bloomHandler.startCapture();
                // The descriptions follow their frames every frame. Each label is as tall as its
                // measured text plus 40.
                cdesc.setX(gFrame.getX() + 25);
                cdesc.setY(gFrame.getY() + GUI.getSFSize() * 3 - 10);
                layout.setText(cdesc.getStyle().font, cdesc.getText());
                // tb is the same object as layout; measuring cdesc2 below overwrites cdesc's
                // measurement.
                GlyphLayout tb = layout;
                cdesc.setWidth(gFrame.getWidth() - 5f);
                cdesc.setHeight(tb.height + 40);

                cdesc2.setX(sFrame.getX() + 25);
                cdesc2.setY(sFrame.getY() + GUI.getSFSize() * 3 - 10);
                tb.setText(cdesc2.getStyle().font, cdesc2.getText());
                cdesc2.setWidth(sFrame.getWidth() - 5f);
                cdesc2.setHeight(tb.height + 40);

                // The first UI pass draws the frame backgrounds before the 3D model; the second
                // pass, after bloom, draws the UI on top without them.
                hideBG = false;
                ui.render();
                hideBG = true;

                // The character is drawn only while the hall form is attached and the UI is not
                // forwarding.
                if (form.isAttached() && !ui.isForwarding()) {
                    Ray ray;

                    // The ray passes through gFrame's centre, with screen Y scaled by 1.5, or by
                    // 1.5 - ZOOM_RATIO after removing the zoom offsets. The character sits 1.5
                    // units along it, or 2 units when ZOOM_RATIO is negative.
                    if (rayInit) {
                        rayInit = false;
                        if (GUI.zoom) {
                            ray = getController().cam.getPickRay(gFrame.getCenterX() - GUI.getXZoomOffset(), (int) ((gFrame.getCenterY() - GUI.getYZoomOffset()) * (1.5 - GUI.ZOOM_RATIO)));
                        } else {
                            ray = getController().cam.getPickRay(gFrame.getCenterX(), (int) (gFrame.getCenterY() * 1.5));
                        }

                        if (GUI.ZOOM_RATIO < 0) {
                            characterLocation = ray.getEndPoint(characterLocation, 2);
                        } else
                            characterLocation = ray.getEndPoint(characterLocation, 1.5f);
                    }

                    // Only the selected class and skin are placed and drawn, raised by 0.3 above
                    // the ray point.
                    charactersModels[Client.instance.character.model][Client.instance.character.skin].x = characterLocation.x;
                    charactersModels[Client.instance.character.model][Client.instance.character.skin].y = characterLocation.y + 0.3f;
                    charactersModels[Client.instance.character.model][Client.instance.character.skin].z = characterLocation.z;
                    charactersModels[Client.instance.character.model][Client.instance.character.skin].rotation = angle;


                    // The light sits at the camera and looks at the origin.
                    light.position.set(cam.position.x, cam.position.y, cam.position.z);
                    light.lookAt(0, 0, 0);
                    light.normalizeUp();
                    light.update();

                    // The skinned character uses the bone shader; the plate then uses the
                    // projected-texture shader.
                    prepareRendering();
                    shaders.begin(shaders.boneShader);
                    charactersModels[Client.instance.character.model][Client.instance.character.skin].animateStickAndRender(shaders);
                    shaders.end();
                    shaders.begin(shaders.projTexShader);

                    // The plate is moved to the model's position and angle once, on the first
                    // frame.
                    if (firstFrame) {
                        plate.transform(charactersModels[Client.instance.character.model][Client.instance.character.skin].x, charactersModels[Client.instance.character.model][Client.instance.character.skin].y,
                                charactersModels[Client.instance.character.model][Client.instance.character.skin].z, angle,
                                1f);

                        firstFrame = false;
                    }
                    plate.render(shaders);
                    shaders.projTexShader.end();
                }

                // Bloom from the capture started above is composited before the UI is drawn on
                // top.
                Fx3D.bloomHandler.render();

                ui.render();
            }
        } else if (first) {
            // Cleared before joining, so the join request is sent only once.
            first = false;
            Client.instance.joinGame(Client.instance.character.lastMap, Client.instance.character.lastSpawn);
        } else {
            // Later frames after the join.
            super.render();
            ui.render();
        }
    }


    /**
     * Drops the static asset references so the next loading run refills them; no texture is
     * disposed here. COMPLETE gets the provisional value SKIN_NUM + CLAZZ_NUM until step 0
     * recomputes it.
     */
    private static final void resetHall() {
        allItemsHD = null;
        allItems = null;
        allEquipmentsHD = null;
        allEquipments = null;
        allEquipmentObjs = null;
        allRunes = null;
        allRunesHD = null;
        charactersModels = null;
        afks = null;
        carpet = null;
        cage = null;
        charactersSkulls = null;
        shine = null;
        avatars = null;
        fxs = null;
        upFX = null;
        faithFX = null;
        worldMap = null;
        mount = null;
        mountTex = null;
        bloodFX = null;
        pyroFX = null;
        arrowFX = null;
        COMPLETE = SKIN_NUM + CLAZZ_NUM;
        initialized = true;
    }

    /**
     * Marks the client's character as modified; every slider or class change calls this.
     */
    private void setSaveMode(boolean b) {
        Client.instance.characterModified = b;
    }


    /**
     * Releases this hall's own textures, plate, story stage and scene, each in its own try block,
     * so one failure does not stop the rest. Static assets are kept.
     */
    @Override
    public void dispose() {
        // An exception from any model stops the loop and is swallowed.
        if (noobEquipmentHallObjs != null)
            try {
                for (Obj3D obj : noobEquipmentHallObjs)
                    obj.disposeMesh();
            } catch (Exception e) {
                // ignore disposal exception
            }
        try {
            if (bg != null)
                bg.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
        try {
            if (cloud != null)
                cloud.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
        try {
            if (arkandia != null)
                arkandia.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
        try {

            if (ch_l != null)
                ch_l.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
        try {

            if (ch_r != null)
                ch_r.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
        try {

            // Cleared so the plate is not disposed a second time.
            if (plate != null) {
                plate.dispose();
                plate = null;
            }
        } catch (Exception e) {
            // ignore disposal exception
        }

        try {
            if (storyStage != null)
                storyStage.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }

        try {
            // The scene's own cleanup runs last.
            super.dispose();
        } catch (Exception e) {
            // ignore disposal exception
        }
    }

    @Override
    public GUI getGUI() {
        return ui;
    }

    @Override
    protected SGUI getUI() {
        return ui;
    }

    /**
     * Returns a deep copy of an equipment's 3D object for a given class. Equipment whose model is
     * 1 comes in pairs: even ids for class 0, odd ids for class 1. When the id's parity does not
     * match, the neighbour is used, so clazz 1 with id 4 uses id 5, and clazz 0 with id 5 uses id
     * 4. The object is then looked up by the entry's skin index.
     */
    public static Obj3D getEquipmentObj(short clazz, short contentId) {
        Equipment e = Equipment.allEquipments.get(contentId);
        // use the counterpart of the other clazz when the model is clazz dependent
        if (e.model == 1 && clazz != contentId % 2) {
            if (clazz == 1)
                e = Equipment.allEquipments.get(contentId + 1);
            else
                e = Equipment.allEquipments.get(contentId - 1);
        }
        return allEquipmentObjs[e.skin].deepClone();
    }

    // ---------------------------------------------------------
    // ---------------------- UI DEF -------------------------+
    // ---------------------------------------------------------

    final int FIX_ALIGN = -(int) (Client.instance.width / 800f * 50);
    /**
     * Model rotation in degrees, also used for the plate.
     */
    protected float angle = 180;
    /**
     * Guards the slider listeners. setValue fires change events, so without the guard a doOnChange
     * that moves other sliders would re-enter doOnChange.
     */
    AtomicBoolean changing = new AtomicBoolean();

    /**
     * The hall's stage. Its create builds the controls only in register mode, and its render lays
     * out the random and go buttons each frame.
     */
    SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {

        Table table;
        // Slider width, fitted to the screen from 120.
        int ATTR_LENTGH;
        Attribute skinSlider;
        final int ATTR_SPACING = 20;
        // Cell width given to the slider labels.
        int ATTR_LBL = 70;

        // The buttons are centred as a pair under sFrame, with a 5-pixel gap and a 12-pixel shift.
        // With widths 40 and 100 and a frame at x 100 of width 200: bw is 72.5, random goes to
        // 139.5 and go to 184.5. Outside character creation the stage only forwards.
        @Override
        public void render() {
            if (newCharacter) {
                float bw = random.getWidth() + go.getWidth() + 5;
                bw /= 2f;
                float xOff = sFrame.getWidth() / 2f + sFrame.getX() - bw + 12;
                random.setX(xOff);

                random.setY(sFrame.getY() - random.getHeight() / 2f + 5);

                go.setX(random.getWidth() + xOff + 5);
                go.setY(sFrame.getY() - go.getHeight() / 2f + 5);
                super.render();
            } else {
                Client.instance.checkForward();
                super.doForward();
            }
        }

        // Writes the slider values into the character before switching spot.
        @Override
        public void leave(Client.Spot spot) {
            // The sliders exist only in register mode.
            if (LoginSpot.registerMode)
                updateCharacter();
            Client.instance.goSpot(spot);
        }

        // Copies the sliders into the character: slot 0 is speed plus 40, slot 1 is health and
        // slot 2 is mental. Inventory slot 0 gets one item of type 3 whose id is the class number.
        // Sliders at 10/10/10 give speed 50, health 10 and mental 10.
        private void updateCharacter() {
            Client.instance.character.mental = statBalance[2].last;
            Client.instance.character.speed = statBalance[0].last + 40;
            Client.instance.character.health = statBalance[1].last;
            Client.instance.character.inventories[0].itemCount = 1;
            Client.instance.character.inventories[0].itemId = Client.instance.character.model;
            Client.instance.character.inventories[0].itemType = 3;
        }

        // Counts skins if not yet known, resets the client's join and invite state and computes
        // resFix. In register mode it then builds the skin slider, class arrows, three stat
        // sliders, buttons, focus navigation, both frames and the descriptions, and attaches them
        // as one layer.
        @Override
        public void create() {
            if (SKIN_NUM == -1)
                SKIN_NUM = countNumOfSkin();
            SocialInitiator.connect();
            Client.instance.invited = false;
            Client.instance.joining = false;
            Client.instance.application = 0;
            ATTR_LENTGH = GUI.fit2Screen(120);
            // With no crop and zero scaling, resFix is 0.24, so class 0 models scale by about
            // 0.094 and class 1 models by about 0.151.
            resFix = (0.24f - GUI.cropY * Math.abs(GUI.aspectRatio - 0.666f) * 0.0015f + scaling * 0.01f);

            table = new Table();
            table.setHeight(getHeight());
            table.padTop(fit2Screen(-80));
            // The three stats start at 10 each, a total of 30, the same total the random button
            // keeps.
            float SIV = 10, DIV = 10, AIV = 10;
            if (LoginSpot.registerMode) {
                buildLook();

                Table turnT = buildTurnButtons();
                // Order matters: each Stat constructor appends its rows to the table and takes ids
                // 0, 1 and 2 in this order.
                statBalance = new Stat[]{
                        new Stat("gui.label.speed", skin, SIV),
                        new Stat("gui.label.defense", skin, DIV),
                        new Stat("gui.label.attack", skin, AIV),
                };


                buildCtrlButtons();

                // Arguments are up, down, right, left. The stat labels form a vertical chain from
                // the skin label down to go, and left and right point back to the same label.
                statBalance[0].nav = new Navigable(skinSlider.label, statBalance[1].label, statBalance[0].label, statBalance[0].label);
                statBalance[1].nav = new Navigable(statBalance[0].label, statBalance[2].label, statBalance[1].label, statBalance[1].label);
                statBalance[2].nav = new Navigable(statBalance[1].label, go, statBalance[2].label, statBalance[2].label);
                skinSlider.nav = new Navigable(go, statBalance[0].label, clazzLabel, clazzLabel);

                // Width is half the stage minus half the widest stat label; the widths were
                // measured in the Stat constructors.
                table.setWidth(getWidth() / 2f - getWiderStatLabel() / 2f);

                Table frameT = new Table();
                frameT.setWidth(getWidth());
                frameT.setHeight(getHeight());
                frameT.padTop(fit2Screen(5));
                frameT.padLeft(fit2Screen(205));

                gFrame = new GFrame(0, 0, fit2Screen(220), fit2Screen(265));

                frameT.add(gFrame);

                frameStat = new Table();
                frameStat.setWidth(getWidth());
                frameStat.setHeight(getHeight());
                frameStat.padTop(fit2Screen(5));
                frameStat.padLeft(fit2Screen(-225));

                table.padLeft((short) -fit2Screen(180f));
                table.setWidth(frameStat.getWidth());
                sFrame = new GFrame(0, 0, fit2Screen(195), fit2Screen(265));

                frameStat.add(sFrame);

                cdesc = new DarkLabel(GUI.skin, false);
                cdesc.setWrap(true);
                cdesc2 = new DarkLabel(GUI.skin, true);
                cdesc2.setWrap(true);
                // Three lines that match the three stat icons DarkLabel draws, from top to bottom:
                // speed, defense, attack.
                cdesc2.setText("movement and cast time\nresistance and health\nincrease damages");
                // Starts with class 0's text, the same text changeClazz sets for class 0.
                cdesc.setText("Females use pyrodactyls to hit\n and burn enemies. Like males, \nthey can learn any magical skill.");
                // Draws both frame backgrounds and a cloud strip scrolling one pixel every 0.1
                // seconds through a 197-pixel window, wrapping once the offset passes 197. It
                // draws only while hideBG is false.
                slideBG = new Actor() {
                    int cx, cy;
                    float dt;

                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        if (!hideBG) {
                            dt += Gdx.graphics.getDeltaTime();
                            if (dt > 0.1) {
                                cx++;
                                dt = 0;
                                if (cx > 197) {
                                    cx = 0;
                                }
                            }
                            // A new region is made each frame from the current offset; cy stays 0.
                            TextureRegion tr = new TextureRegion(cloud, cx, cy, 197, cloud.getHeight());

                            // Both backgrounds are placed vertically from sFrame, and the cloud
                            // covers the upper half of each frame.
                            batch.draw(ch_l, sFrame.getX() + 13, sFrame.getY() + 37, sFrame.getWidth(), sFrame.getHeight() - 20);
                            batch.draw(ch_r, gFrame.getX() + 13, sFrame.getY() + 37, gFrame.getWidth(), gFrame.getHeight() - 20);
                            batch.draw(tr, sFrame.getX() + 13, sFrame.getY() + 37 + sFrame.getHeight() / 2f, sFrame.getWidth(), sFrame.getHeight() / 2f - 20);
                            batch.draw(tr, gFrame.getX() + 13, sFrame.getY() + 37 + sFrame.getHeight() / 2f, gFrame.getWidth(), gFrame.getHeight() / 2f - 20);
                        }
                    }

                    @Override
                    public Actor hit(float x, float y, boolean touchable) {
                        // Returning null keeps the background from taking input.
                        return null;

                    }
                };
                // The descriptions appear only on large screens: at least 1024x700, low density
                // and not zoomed, or at least 1600x1200.
                if (//
                        (Client.instance.width >= 1024 && Client.instance.height >= 700 && !GUI.zoom && GUI.isLowDensity())
                                ||
                                (Client.instance.width >= 1600 && Client.instance.height >= 1200)//
                        ) {
                    form = new GLayer(slideBG, turnT, table, go, random, frameT, frameStat, cdesc, cdesc2);
                    legend = true;
                } else {
                    form = new GLayer(slideBG, turnT, table, go, random, frameT, frameStat);
                    legend = false;
                }

                form.attach(this);
            }
        }

        // Returns the largest width measured in the Stat constructors, or 0 with no stats.
        private float getWiderStatLabel() {
            float ret = 0;
            for (Stat stat : statBalance) {
                ret = Math.max(ret, stat.layout.width);
            }
            return ret;
        }

        /**
         * builds the skin slider
         */
        private void buildLook() {
            // Range 0 to SKIN_NUM / 2 - 1 in steps of 1, so 6 skin files give values 0 to 2.
            skinSlider = new Attribute("gui.label.skin", 0, SKIN_NUM / 2 - 1, 1, skin) {
                @Override
                protected void doOnChange(float val) {
                    short prevVal = Client.instance.character.skin;
                    // The value is cast through byte before being stored as a short.
                    Client.instance.character.skin = (short) (byte) val;
                    slide.setValue(Client.instance.character.skin);
                    // The model is rebuilt only when the skin actually changed; the save flag is
                    // set either way.
                    if (prevVal != val) {
                        startUpCharacter();
                    }
                    setSaveMode(true);
                }
            };
            table.row();
            table.add().height(fit2Screen(ATTR_SPACING));
            table.row();
            skinSlider.slide.setValue(Client.instance.character.skin);
            table.row();
            skinSlider.layout.setText(skinSlider.label.getStyle().font, skinSlider.label.getText());
            GlyphLayout tb = skinSlider.layout;
            // Centres the label over its slider: FIX_ALIGN plus half the slider width minus half
            // the label width.
            table.add(skinSlider.label).width(ATTR_LBL).left().padLeft(FIX_ALIGN + (ATTR_LENTGH / 2) - tb.width / 2f);
            table.row();
            table.add(skinSlider.slide).width(ATTR_LENTGH).padLeft(FIX_ALIGN);

        }


        private void buildCtrlButtons() {
            // Enter button: sends the character to the server and joins a map.
            go = new BrowsableButton(I18N.getGUILabel("gui.button.enter"), skin) {
                @Override
                public Browsable goLeft() {
                    return clazzLabel;
                }

                @Override
                public Browsable goRight() {
                    return random;
                }

                @Override
                public Browsable goUp() {
                    return statBalance[2].label;
                }

                @Override
                public Browsable goDown() {
                    return skinSlider.label;
                }

                @Override
                public void action() {
                    // Re-stat path: applies the three stats without touching inventory, clears the
                    // re-stat user, sends the character and joins its last map and spawn.
                    if (Client.instance.user.equals(restatUSR)) {
                        restatUSR = null;
                        Client.instance.character.mental = statBalance[2].last;
                        Client.instance.character.speed = statBalance[0].last + 40;
                        Client.instance.character.health = statBalance[1].last;
                        MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
                        Client2ServerEncoder.instance.character(msg.buffer, Client.instance.character, (byte) Client.instance.character.model);
                        Client.instance.sendMsg(msg);
                        Client.instance.characterModified = false;

                        Client.instance.joinGame(Client.instance.character.lastMap, Client.instance.character.lastSpawn);
                    } else {
                        // New-character path: the full updateCharacter copy, the send, then a join
                        // of map 11 at spawn 0.
                        updateCharacter();
                        MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
                        Client2ServerEncoder.instance.character(msg.buffer, Client.instance.character, (byte) Client.instance.character.model);
                        Client.instance.sendMsg(msg);
                        Client.instance.characterModified = false;
                        Client.instance.joinGame((byte) 11, (byte) 0);
                    }
                }
            };
            random = new BrowsableIconButton(Client.dice) {
                @Override
                public Browsable goLeft() {
                    return go;
                }

                @Override
                public Browsable goRight() {
                    return clazzLabel;
                }

                @Override
                public Browsable goUp() {
                    return statBalance[2].label;
                }

                @Override
                public Browsable goDown() {
                    return skinSlider.label;
                }

                @Override
                public void action() {
                    // Values come from the current time. Skin is r mod (SKIN_NUM / 2); speed and
                    // defense each fall in 7 to 12; attack takes 30 minus both, landing in 6 to
                    // 16. With r = 1000 and 6 skins: skin 1, speed 10, defense 11, attack 9.
                    if (charactersModels != null && charactersModels[Client.instance.character.model][Client.instance.character.skin] != null) {
                        long r = System.currentTimeMillis();
                        short v1 = (short) (r % (SKIN_NUM / 2));
                        short v2 = (short) ((r / 3) % 6 + 7);
                        short v3 = (short) ((r / 7) % 6 + 7);
                        short v4 = (short) (30 - (v2 + v3));
                        skinSlider.slide.setValue(v1);
                        statBalance[0].slide.setValue(v2);
                        statBalance[1].slide.setValue(v3);
                        statBalance[2].slide.setValue(v4);
                        Client.instance.character.skin = v1;
                        startUpCharacter();
                        setSaveMode(true);
                    }
                }
            };
        }


        /**
         * stat sliders: speed, defense, attack.
         */
        Stat[] statBalance;


        // Next Stat id, incremented in each Stat constructor.
        int statIdx = 0;
        // Stat that receives the next redistributed half-point. It persists between changes, so
        // spreading carries on round robin from where it stopped.
        int dispatchStatRollingId = 0;

        // Builds two tables with the same padding: the returned one holds the prev and next arrows
        // 100 apart for the form, and the other holds the class label and is added straight to the
        // stage.
        private Table buildTurnButtons() {
            Table clazzT = new Table();
            clazzT.setWidth(getWidth());
            clazzT.setHeight(getHeight());
            clazzT.padTop(fit2Screen(260));
            clazzT.padLeft(fit2Screen(227));
            Table clazzL = new Table();
            clazzL.setWidth(getWidth());
            clazzL.setHeight(getHeight());
            clazzL.padTop(fit2Screen(260));
            clazzL.padLeft(fit2Screen(227));
            prevClazz = new CEButton(new TextureRegion(Client.buttonLeftTexture), new TextureRegion(Client.buttonLeftPushedTexture));
            nextClazz = new CEButton(new TextureRegion(Client.buttonRightTexture), new TextureRegion(Client.buttonRightPushedTexture));
            clazzLabel = new BrowsableLabel("clazz." + Client.instance.character.model, skin.get(Label.LabelStyle.class)) {
                @Override
                public Browsable goLeft() {
                    return random;
                }

                @Override
                public Browsable goRight() {
                    return go;
                }

                @Override
                public Browsable goUp() {
                    // Up and down stay on the class label.
                    return this;
                }

                @Override
                public Browsable goDown() {
                    return this;
                }

                @Override
                public void action1() {
                    previousClazz();
                }

                @Override
                public void action2() {
                    nextClazz();
                }
            };
            clazzT.add(prevClazz).space(fit2Screen(100));
            clazzL.add(clazzLabel);

            prevClazz.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    previousClazz();
                }
            });
            nextClazz.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    nextClazz();
                }
            });
            clazzT.add(nextClazz);
            addActor(clazzL);
            return clazzT;
        }

        // Cycles forward through 0 to CLAZZ_NUM - 1 and wraps to 0; does nothing while
        // re-statting.
        private void nextClazz() {
            if (restatUSR == null) {
                if (Client.instance.character.model == CLAZZ_NUM - 1) {
                    Client.instance.character.model = 0;
                } else {
                    Client.instance.character.model++;
                }
                changeClazz(Client.instance.character.model);
            }
        }

        // Cycles backward and wraps to CLAZZ_NUM - 1; does nothing while re-statting.
        private void previousClazz() {
            if (restatUSR == null) {
                if (Client.instance.character.model == 0) {
                    Client.instance.character.model = (short) (CLAZZ_NUM - 1);
                } else {
                    Client.instance.character.model--;
                }
                changeClazz(Client.instance.character.model);
            }
        }

        // Order: label, model rebuild, save flag, then the class's starting equipment in slot 0,
        // then the description text.
        private void changeClazz(int clazzIdx) {
            clazzLabel.setText(I18N.getGUILabel("clazz." + clazzIdx));
            startUpCharacter();
            setSaveMode(true);

            Client.instance.character.equipments[0] = Equipment.allEquipments.get(clazzIdx);
            Client.instance.character.setEquipmentLocation((short) 0, (byte) 0);
            if (clazzIdx == 1)
                cdesc.setText("Males use axes and swords\nto attack their enemies.\nThey can learn any magical skill.");
            else
                cdesc.setText("Females use pyrodactyls to hit\n and burn enemies. Like males, \nthey can learn any magical skill.");
        }

        // Slider from 0 to 20 in 0.5 steps. Its constructor appends a spacer, its label and its
        // slider to the table, and its id follows creation order.
        class Stat extends Attribute {
            GlyphLayout layout = new GlyphLayout();
            float last;
            int id;

            public Stat(String name, Skin skin, float value) {
                super(name, 0, 20, 0.5f, skin);
                slide.setRange(0, 20);
                slide.setValue(value);
                // The last accepted value, which doOnChange uses to measure each change.
                this.last = slide.getValue();
                table.row();
                // Uses a 3-pixel spacer instead of the fitted spacing when ZOOM_RATIO is negative.
                if (GUI.ZOOM_RATIO < 0)
                    table.add().height(3);
                else
                    table.add().height(GUI.fit2Screen(ATTR_SPACING));
                table.row();
                this.label.setText(I18N.getGUILabel(name));
                this.layout.setText(this.label.getStyle().font, this.label.getText());
                GlyphLayout tb = this.layout;
                table.add(this.label).width(ATTR_LBL).left().padLeft(FIX_ALIGN + (ATTR_LENTGH / 2) - tb.width / 2f);
                table.row();
                table.add(slide).width(ATTR_LENTGH).padLeft(FIX_ALIGN);
                id = statIdx++;
            }

            /**
             * Keeps the three stats' total constant. The change, counted in half-points, is handed
             * to the other stats one half-point at a time round robin, skipping this stat and any
             * stat whose new value would reach 0 or 20. Speed going from 10 to 12 gives -4
             * half-points, so defense and attack each lose 1.0 and end at 9.
             */
            @Override
            protected void doOnChange(float value) {
                // statBalance is null while the constructors call setValue, so those early events
                // change nothing.
                if (statBalance != null) {
                    // spread the difference over the other stats, round robin
                    int pts2dispatch = (int) ((last - value) / 0.5f);
                    float step;
                    if (pts2dispatch > 0)
                        step = 0.5f;
                    else
                        step = -0.5f;
                    if (pts2dispatch != 0) {
                        while (pts2dispatch != 0) {
                            if (dispatchStatRollingId != id) {
                                float newVal = statBalance[dispatchStatRollingId].last + step;
                                if (newVal > 0 && newVal < 20) {
                                    statBalance[dispatchStatRollingId].slide.setValue(newVal);
                                    statBalance[dispatchStatRollingId].last = newVal;
                                    // The int minus a float step truncates toward zero, so each
                                    // pass moves the count one unit closer to zero: -4 becomes -3.
                                    pts2dispatch -= step;
                                }
                            }
                            dispatchStatRollingId++;
                            if (dispatchStatRollingId == statBalance.length) {
                                dispatchStatRollingId = 0;
                            }
                        }
                    }
                    // Stored after dispatching, so the next change is measured from this value.
                    last = value;
                    setSaveMode(true);
                }
            }
        }
    };
    /**
     * True when the hall creates a character. False makes render join the last map on its first
     * frame.
     */
    public boolean newCharacter;

    // ---------------------------------------------------------
    // ------------------ UI COMPONENTS ----------------------+
    // ---------------------------------------------------------
    Texture ch_l, ch_r;

    /**
     * The hall's control layer, attached only in register mode; render draws the 3D character only
     * while it is attached.
     */
    GLayer form;

    Texture arkandia, cloud;
    Texture bg;

    CEButton nextClazz;
    CEButton prevClazz;
    BrowsableLabel clazzLabel;


    BrowsableIconButton random;
    BrowsableButton go;

    // ---------------------------------------------------------
    // ---------------------- 3D COMPONENTS ------------------+
    // ---------------------------------------------------------
    Obj3D plate;
    /**
     * Scale factor for character models and the plate, set in the UI create before loading needs
     * it.
     */
    float resFix;

    /**
     * Focus targets for an Attribute label in each direction.
     */
    class Navigable {
        Browsable up, down, right, left;

        public Navigable(Browsable up, Browsable down, Browsable right, Browsable left) {
            super();
            this.up = up;
            this.down = down;
            this.right = right;
            this.left = left;
        }
    }

    /**
     * Table builder Utility
     */
    abstract public class Attribute {
        /**
         * The slider's changes reach doOnChange through the guarded ChangeListener below.
         */
        NiceSlider slide;
        BrowsableLabel label;
        GlyphLayout layout = new GlyphLayout();
        /**
         * Must be set before the label's go methods run; each of them returns nav's field.
         */
        Navigable nav;

        /**
         * action1 raises the value by one step and action2 lowers it, each only within min to max,
         * and both call doOnChange directly. Drag changes go through the ChangeListener guarded by
         * changing.
         */
        Attribute(final String name, final float min, final float max, final float step, Skin skin) {
            slide = new NiceSlider(min, max, step, skin);
            label = new BrowsableLabel(name, skin.get(Label.LabelStyle.class)) {
                @Override
                public Browsable goLeft() {
                    return nav.left;
                }

                @Override
                public Browsable goRight() {
                    return nav.right;
                }

                @Override
                public Browsable goUp() {
                    return nav.up;
                }

                @Override
                public Browsable goDown() {
                    return nav.down;
                }

                @Override
                public void action1() {
                    float val = slide.getValue() + step;
                    if (val <= max) {
                        slide.setValue(val);
                        doOnChange(val);
                    }
                }

                @Override
                public void action2() {
                    float val = slide.getValue() - step;
                    if (val >= min) {
                        slide.setValue(val);
                        doOnChange(val);
                    }
                }
            };
            slide.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Skips the call if another slider change is already being handled.
                    if (changing.compareAndSet(false, true)) {
                        doOnChange(slide.getValue());
                        changing.set(false);
                    }
                }
            });

        }

        /**
         * Called with the new slider value; subclasses keep related state in step with it.
         */
        protected abstract void doOnChange(float val);
    }

    public class NiceSlider extends Slider {
        public NiceSlider(float min, float max, float steps, Skin skin) {
            super(min, max, steps, false, skin);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // The bar image is stretched to twice the slider height and centred on it, and the
            // slider is drawn at full alpha.
            batch.draw(Client.bar, getX(), getY() - getHeight() / 2, getWidth(), getHeight() * 2);
            super.draw(batch, 1);
        }
    }

    /**
     * Label on a dark fill panel. Text is centred by shifting X during the draw and shifting it
     * back afterwards; with icons set, three stat icons are drawn at the left.
     */
    class DarkLabel extends Label {

        GlyphLayout layout = new GlyphLayout();
        boolean icons;

        public DarkLabel(Skin skin, boolean icons) {
            super("", skin);
            this.icons = icons;
        }

        public DarkLabel(CharSequence text, Label.LabelStyle style, boolean icons) {
            super(text, style);
            this.icons = icons;
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            layout.setText(getStyle().font, getText());
            GlyphLayout tb = layout;
            // A third of the text height; the icons are stacked at multiples of it.
            float oi = tb.height / 3.0f;
            batch.draw(Client.fillTexture, getX() - 12, getY(), 5 + getWidth(), getHeight());
            // Offset that centres the text inside the label width; it is undone after drawing so
            // the stored X does not drift.
            float o = (getWidth() - tb.width) / 2f;
            this.setX(getX() + o);
            if (icons) {
                // Icons stack bottom-up as attack, defense, speed, matching cdesc2's lines read
                // top-down as speed, defense, attack.
                batch.draw(Client.stat_ata, getX() - 30, getY() + oi + 18 - GUI.fit2Density(15), Client.stat_ata.getWidth() / 2.0f, Client.stat_def.getHeight() / 2.0f);
                batch.draw(Client.stat_def, getX() - 30, getY() + oi * 2 + 3 - GUI.fit2Density(3), Client.stat_def.getWidth() / 2.0f, Client.stat_ata.getHeight() / 2.0f);
                batch.draw(Client.stat_spe, getX() - 30, getY() + oi * 3 + 3, Client.stat_spe.getWidth() / 2.0f, Client.stat_spe.getHeight() / 2.0f);
            }
            super.draw(batch, parentAlpha);
            // Restores X so the next frame's centring starts from the same position.
            this.setX(getX() - o);
        }

    }
}
