package net.valrofen;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GLayer;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.util.ByteUtil;
import net.valrofen.common.CSTE;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.ClientActor;
import net.valrofen.util.GameHelper;
import net.valrofen.util.SoundHandler;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {
    public static GameInputController ioCtrller;

    public boolean lookigShop = false;

    private static final Location tmpLoc = new Location();
    public int mapOrientCorrectness;
    public Target target;
    public StatFrame statFrame;
    public ChatAndTime chatAnTime;
    public BrowsableDialog deathDlg;
    public Label.LabelStyle stampStyle;
    public GAnnounce annouce;
    public final Control controls = new Control();
    public long lastRendered;
    public ClientActor tar;
    public byte numOfTarget;
    public SGUI ui;
    public GLayer gui;
    public ClientMap gMap;
    long lastAtt;
    public final CallBack attackCallBack;
    public Obj3D pendingActionnable;
    public Obj3D ephemerals = Obj3D.getLinkList();
    public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true),
            fxFirePlayers = (new Fx3D()).new FXPlayerSentinel(true);
    FXEmitter fxEmitts = FXEmitter.getSentinel();
    public List<Obj3D> walkables = new ArrayList<>(100);
    float d;
    long delay;
    private STEP step;

    public synchronized void attack() {
        GameSpot.ioCtrller.lastAct = System.currentTimeMillis();
        ClientActor player = Client.instance.getPlayerInfo();
        // Attacks are throttled to one per 500 ms of frame time, measured with lastRendered rather
        // than the wall clock that line 65 records.
        if (!player.statue && player.action != ClientActor.ActorAction.DEAD && lastRendered - lastAtt > 500) {
            lastAtt = lastRendered;
            boolean oddAttack;
            // A pending actionable object replaces the attack. The code 0 opens its shop unless
            // one is already being viewed, 90 on map 2 opens the NPC dialog, codes below 60 spawn
            // and every other code is sent as a game action.
            if (pendingActionnable != null) {
                GameSpot.ioCtrller.keyHistory.pressed = false;
                Client.instance.stop(player.anim.x, player.anim.z, player.anim.y);
                short mid = pendingActionnable.getActionnablePrimayTarget(),
                        sid = pendingActionnable.getActionnableSecondaryTarget();
                if (mid == 0) {
                    if (!lookigShop)
                        Client.instance.lookShop(pendingActionnable.id);
                } else if (mid == 90 && 2 == Client.instance.currentGame.info.i18nMap) {
                    showNPC();
                } else if (mid < 60) {
                    goToSpawn(mid, sid);
                } else
                    Client.instance.doGameAction((byte) mid);
            } else {
                Anim3D playerAnim = player.anim;
                Obj3D nearest;
                numOfTarget = 0;
                tmpLoc.x = playerAnim.x;
                tmpLoc.y = playerAnim.y;
                tmpLoc.z = playerAnim.z;
                short model = (short) Client.instance.character.equipments[0].clazz;
                // The current target is kept only if it is not the player, not a teammate and
                // inside the weapon's attack distance. Otherwise the nearest valid actor within
                // that distance is used.
                if ((target.info != null && target.info != Client.instance.getPlayerInfo() && !chatAnTime.isTeamMate(target.info) && target.info.anim
                        .getClient2DDistance(Client.instance.getPlayerInfo().anim) < CSTE.ATTACK_DIST[model]))
                    nearest = target.info.anim;
                else nearest = findNearest(playerAnim, CSTE.ATTACK_DIST[model]);

                // Without a target, or while shielded or with ctxt[0] flagged, the press is
                // treated as a dash request instead.
                if (nearest != null && !player.stamp.shield && !player.ctxt[0].flag) {
                    // Stamina drops only when it is above 0.2, so an attack never pushes it below
                    // zero.
                    if (statFrame.stamina > 0.2f)
                        statFrame.stamina -= 0.2f;
                    byte type = GameHelper.convertObjType2ActorType(nearest.type);
                    short actorId = nearest.id;
                    playerAnim.rotateTo(nearest.x, nearest.z);
                    ioCtrller.selectActor(actorId, nearest.type);
                    player.action = ClientActor.ActorAction.ATTACK;
                    tar = Client.instance.getActorInfo(type, nearest.id);
                    // The parity of the frame time picks between the two attack variants.
                    oddAttack = lastRendered % 2 == 1;
                    if (oddAttack) {
                        (CharacterHall.soundHandler.attacksAlt[Client.instance.character.model]).play();
                        if (Client.instance.character.model == 1) {
                            player.jump = 4.f;
                            player.jumpFloor = player.anim.y;
                            player.jumpTime = 0.f;
                            // Hop-back heading in degrees. With rotation 90 and
                            // mapOrientCorrectness 1, d = 90, so back = (x + 0, z + 2).
                            float d = playerAnim.rotation + ioCtrller.game.mapOrientCorrectness * 45 - 45f;
                            float backX = (float) (playerAnim.x + 2.f * Math.cos(Math.toRadians(d))),
                                    backY = (float) (playerAnim.z + 2.f * Math.sin(Math.toRadians(d)));
                            player.back = 1f;
                            player.backX = backX;
                            player.backY = backY;
                            player.backXOrig = playerAnim.x;
                            player.backYOrig = playerAnim.z;
                        }
                        playerAnim.lockRun(8, attackCallBack);
                    } else {
                        playerAnim.lockRun(6, attackCallBack);
                        (CharacterHall.soundHandler.attacks[Client.instance.character.model]).play();
                    }

                    Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation,
                            tar.id, tar.type);
                    // The arrow effect plays only for even attacks with a model other than 1.
                    // Everything else gets the blood effect.
                    if (model != 1 && !oddAttack) {
                        if (target != null) {
                            Fx3D.FXPlayer
                                    fxp = CharacterHall.arrowFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
                            if (fxp != null)
                                addFxPlayer(fxFirePlayers, fxp);
                        }
                    } else {
                        if (target != null && 11 != Client.instance.currentGame.info.i18nMap) {
                            Fx3D.FXPlayer
                                    fxp = CharacterHall.bloodFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
                            // No blood is shown on map 11, or on type 2 actors whose user name
                            // starts with "B" or "b".
                            if (fxp != null && (
                                    tar.type != 2 || (!tar.user.startsWith("B") && !tar.user.startsWith("b"))
                            )) {
                                fxp.setDelay(.1f);
                                addFxPlayer(fxPlayers, fxp);
                            }
                        }
                    }
                } else if (!GameSpot.ioCtrller.dash) {
                    // A dash needs 0.25 stamina and costs exactly that, so stamina stays at or
                    // above zero.
                    if (statFrame.stamina < 0.25f) {
                        annouce(I18N.getGUILabel("msg.OOS"));
                    } else {
                        player.stop();
                        Vector3 horiz;
                        // Dash reach is capped at 8 units on map 27 and 50 units elsewhere.
                        if (Client.instance.currentGame.info.i18nMap == 27) {
                            horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15),
                                    8.f);
                        } else {
                            horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15),
                                    50.f);
                        }
                        float dx = horiz.x - playerAnim.x, dy = horiz.z - playerAnim.z;
                        // A dash starts only when the reachable point is more than 5 units away.
                        // Otherwise nothing happens and no stamina is spent.
                        if (Math.sqrt(dx * dx + dy * dy) > 5.d) {
                            float ospeed = player.speed;
                            player.speed *= 2.f;
                            statFrame.stamina -= 0.25f;
                            if (player.model == 1) {
                                (CharacterHall.soundHandler.dashM).play();
                            } else {
                                (CharacterHall.soundHandler.dashF).play();
                            }
                            GameSpot.ioCtrller.moveToLocation(horiz, false, true);

                            // When the dash animation ends, the player idles if no move key is
                            // held, or keeps running toward a point up to 100 units ahead. The
                            // dash flag is cleared in both cases.
                            playerAnim.lockRun(7, new CallBack() {
                                @Override
                                public boolean doWhenEnded() {
                                    player.stop();
                                    playerAnim.lock = false;
                                    GameSpot.ioCtrller.dash = false;
                                    if (GameSpot.ioCtrller.isNotMoveKeyPushed()) {
                                        Client.instance.stop(playerAnim.x, playerAnim.z, playerAnim.y);
                                        player.action = ClientActor.ActorAction.IDLE;
                                        playerAnim.run(0, true);
                                    } else {
                                        Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(100));
                                        GameSpot.ioCtrller.moveToLocation(horiz, false, false);
                                        player.action = ClientActor.ActorAction.MOVE;
                                        playerAnim.run(5, true);
                                    }
                                    return false;
                                }
                            });
                            // The doubled speed is restored right after the move and animation are
                            // scheduled.
                            player.speed = ospeed;
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the closest selectable actor within r that is not the player, not a teammate, alive
     * and less than 4 units apart vertically. Returns null if none qualifies.
     */
    private Obj3D findNearest(Anim3D playerAnim, float r) {
        Obj3D actor = getSelectableActors(),
                nearest = null;
        float near = Float.MAX_VALUE;

        // The node with no successor ends the walk and is never tested itself.
        while (actor.nextSelectableObj != null) {
            float d = actor.getClient2DDistance(playerAnim);
            ClientActor candidate = Client.instance.getActorInfo(actor);
            if (d < r && Math.abs(actor.y - playerAnim.y) < 4
                    && actor != playerAnim
                    && !chatAnTime.isTeamMate(candidate)
                    && candidate.health > 0) {
                // The strict comparison keeps the earlier actor when two are at equal distance.
                if (near > d) {
                    near = d;
                    nearest = actor;
                }
            }
            actor = actor.nextSelectableObj;
        }
        return nearest;
    }

    @Override
    public void checkAlive(long time) {
        // This only logs. A stall longer than 3 s leaves rendering as it is.
        if (time - lastRendered > 3000)
            Log.log("Rendering is stuck at step " + step, Level.SEVERE);
    }

    /**
     * Inserts right after the sentinel, so the newest emitter is first. The sentinel's next must
     * be non-null.
     */
    public void registerEmitter(FXEmitter fxe) {
        fxe.previous = fxEmitts;
        fxe.next = fxEmitts.next;
        // The old first node's back link must be updated before the sentinel's next is
        // overwritten.
        fxEmitts.next.previous = fxe;
        fxEmitts.next = fxe;
    }

    public void stopPlayer() {
        Client.instance.getPlayerInfo().stop();
        Client.instance.getPlayerInfo().action = ClientActor.ActorAction.IDLE;
        Client.instance.getPlayerInfo().anim.smoothRun(0, true);
    }

    public void clearWalkables() {
        walkables.clear();
    }

    /**
     * Unlinks in constant time but leaves the cage's own links unchanged, so it must be called
     * only on a node that is currently linked.
     */
    public void removeFromEphemerals(Obj3D cage) {
        cage.nextObj.prevObj = cage.prevObj;
        cage.prevObj.nextObj = cage.nextObj;
    }

    /**
     * Inserts directly after the ephemerals head. The head's nextObj must be non-null.
     */
    public void add2Ephemerals(Obj3D cage) {
        cage.prevObj = ephemerals;
        cage.nextObj = ephemerals.nextObj;
        ephemerals.nextObj.prevObj = cage;
        ephemerals.nextObj = cage;
    }

    public void hideDeathDlg() {
        deathDlg.show(false, GameSpot.ioCtrller);
    }

    private Browsable showVK() {
        final VKeyBoard kb =
                new VKeyBoard() {

                    @Override
                    public void done() {
                        super.done();
                        if (!GUI.ouya && !GUI.tv)
                            GameSpot.ioCtrller.menuMode(false);
                        // The UI detached in showVK is re-attached when typing ends. Menu mode is
                        // left on for OUYA and TV builds.
                        GameSpot.this.gui.attach(GameSpot.this.ui);
                    }

                };
        kb.maxLength = 50;
        GameSpot.ioCtrller.menuMode(true);
        gui.detach(ui);
        VKeyBoard.instance = kb;
        return kb.show(ui, chatAnTime, GameSpot.ioCtrller, true, chatAnTime.chat);
    }

    public ValrofenHandler psCtxt;

    public ValrofenHandler getPH() {
        // Created once and reused, so slot and data from the previous call persist.
        if (psCtxt == null) {
            psCtxt = new ValrofenHandler(this, Client.instance);
        }
        return psCtxt;
    }

    public Fx3D.FXPlayerSentinel[] shaderPlays;

    public static class ValrofenHandler {
        public GameSpot game;
        public Client client;

        public byte[] data;
        public byte slot;
        public HashMap<String, Object> context = new HashMap<String, Object>();

        public ValrofenHandler(GameSpot gameSpot, Client instance) {
            game = gameSpot;
            client = instance;
        }

        public void hotClass(int id) throws Exception {
            CharacterHall.hotClasses[id].call();
        }

        /**
         * data layout: [0] effect id, [1] actor type, [2..3] actor id, [4] count, [5..8] delay,
         * [9..12] entropy, [13] sticky when non-zero, [14] shaderPlays index. At least 15 bytes
         * are needed.
         */
        public void registerEmitter() {
            byte fxId = data[0], actorType = data[1],
                    num = data[4],
                    shaderPlayType = data[14];
            short actorId = ByteUtil.getShortFromByte(data[2], data[3]);
            float delay = ByteUtil.getFloatFromByte(data[5], data[6], data[7], data[8]),
                    entropy = ByteUtil.getFloatFromByte(data[9], data[10], data[11], data[12]);
            boolean z = data[13] != 0;

            ClientActor actor = Client.instance.getActorInfo(actorType, actorId);
            FXEmitter fxe = new FXEmitter(CharacterHall.fxs[fxId], actor.anim, num, delay, entropy) {
                @Override
                protected void schedulePlayer(Fx3D.FXPlayer fxp) {
                    // shaderPlays is indexed when each player is scheduled, not when the emitter
                    // is created.
                    ValrofenHandler.this.game.addFxPlayer(ValrofenHandler.this.game.shaderPlays[shaderPlayType], fxp);
                }
            };
            fxe.sticky = z;
            game.registerEmitter(fxe);
        }

        public SoundHandler sound() {
            return CharacterHall.soundHandler;
        }

        public StatFrame stat() {
            return game.statFrame;
        }

        public void debug(Object msg) {
            System.out.println(msg);
        }
    }

    long lastFaith;

    public void triggerItem(int id, byte slot) {
        // Ids below itemAtions.length go to itemAtions. Ids from that length up to 35 map to
        // hotItems. For example, with 30 actions, id 32 runs hotItems[2], and ids past the
        // hotItems array are ignored.
        if (id >= itemAtions.length) {
            if (id >= 36) {
                switch (id) {
                    case 38:
                        annouce(I18N.getAssetLabel("msg.quest.item"));
                        break;
                    case 39: {
                        if (Client.instance.character.equipments[1] != CSTE.UNEQUIPED
                                && Client.instance.character.getEquipmentEnhancement((short) 1) < 100) {
                            // The stone is consumed only when useMoonStone accepts it.
                            if (controls.useMoonStone(slot))
                                Client.instance.useItem(slot);
                        } else {
                            annouce(I18N.getGUILabel("msg.fullyEnhanced"));
                        }
                        break;
                    }
                    case 40: {
                        // Repeated use of item 40 within 500 ms of frame time is ignored.
                        if (lastRendered - lastFaith < 500)
                            break;
                        lastFaith = lastRendered;
                        // Item 40 works only once challenge 23 is complete, that is, when its
                        // first value is 100.
                        if (Client.instance.character.challenges[23][0] != 100) {
                            annouce(I18N.getAssetLabel("msg.faith.lvl"));
                        } else {
                            // Each use raises progress by 1 up to 100 and grants 5 max HP plus 10
                            // bonus points, split 6/4, 4/6 or 5/5 by speciality.
                            if (Client.instance.character.challenges[23][1] < 100) {
                                Client.instance.getPlayerInfo().maxHP += 5;
                                if (Client.instance.character.speciality == 1) {
                                    statFrame.ataBonus += 6;
                                    statFrame.defBonus += 4;
                                } else if (Client.instance.character.speciality == 2) {
                                    statFrame.defBonus += 6;
                                    statFrame.ataBonus += 4;
                                } else {
                                    statFrame.defBonus += 5;
                                    statFrame.ataBonus += 5;
                                }
                                FXEmitter fxe = new FXEmitter(CharacterHall.faithFX, Client.instance.getPlayerInfo().anim, (byte) 10, 0.01f, 0.6f) {
                                    @Override
                                    protected void schedulePlayer(Fx3D.FXPlayer fxp) {
                                        Fx3D.FXPlayer faithPlayer = CharacterHall.faithFX.createPlayer(fxp.anim, fxp.anim);
                                        // With orientation 1 and lastRendered % 90 = 30, the
                                        // rotation is -45 + 90 - 30 = 15 degrees.
                                        GameSpot.this.addFxPlayer(faithPlayer.setRot(GameSpot.this.mapOrientCorrectness * -45 + 90 - GameSpot.this.lastRendered % 90));

                                    }
                                };
                                registerEmitter(fxe);
                                statFrame.refreshStats();
                                CharacterHall.soundHandler.divine.play();
                                Client.instance.character.challenges[23][1]++;
                                annouce(I18N.getAssetLabel("msg.faith.+") + " " + (int) Client.instance.character.challenges[23][1] + "%");
                                Client.instance.useItem(slot);
                            } else {
                                annouce(I18N.getAssetLabel("msg.faithfull"));
                            }
                        }
                        break;
                    }
                    default:
                        Client.instance.useItem(slot);
                }
            } else {
                ValrofenHandler valrofenHandler = getPH();
                valrofenHandler.slot = slot;
                int c = id - itemAtions.length;
                if (c < CharacterHall.hotItems.length)
                    CharacterHall.hotItems[c].execute(valrofenHandler);
            }
        } else
            itemAtions[id].doIt(slot);
    }

    public void showNPC() {
        NPCDialog npxDlg = new NPCDialog(stampStyle,
                Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {

            @Override
            protected void do2ndChoice() {
                show(false, GameSpot.ioCtrller);
            }

            @Override
            protected void do1stChoice() {
                show(false, GameSpot.ioCtrller);
            }
        };
        npxDlg.show(true, ioCtrller);
    }

    @Override
    public GameInputController getIC() {
        return ioCtrller;
    }

}
