/*
 * Runs several client effects on each call. It sets weather once on maps 16 and 31, loops effect 7
 * on players whose context slot 1 flag is set, and regenerates stamina when item 20 is in the stat
 * frame's items. On map 14 it resets mobs to idle once after their movement ends. It also calls an
 * optional "EP" callback from the context and draws a timed area circle on maps 15, 17, 19 and 24.
 * State that lasts between calls is kept in the fields and in the game's context map: "wea" marks
 * weather as set, "IA" holds the circle's start time and "XY" holds its center.
 */
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;

import net.ce.CE;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;
import net.valrofen.util.Movement;

public class HotClazz3 implements HotClass {

    /**
     * -1 marks the circle center as not yet read; it is read from "XY" on the first drawing call
     * and reset to -1 when the circle expires.
     */
    public float aoeX = -1;
    public float aoeY;
    public Obj3D o;
    public ShaderProgram sp;
    public final Matrix4 modelNormal = new Matrix4();
    public final Vector3 position = new Vector3();
    public final Matrix4 planeTrans = new Matrix4();
    public float rot;
    public float[] speedMobs;
    public float[] speedPlays;
    /**
     * Indexed by mob id, so ids must be below 20; a value of 1 means the mob was seen moving.
     */
    public final byte[] mobRoll = new byte[20];
    
    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        if (Client.instance.currentGame.info.i18nMap == 16) {
            // The "wea" context entry makes the weather call happen once instead of on every call.
            if (g.getPH().context.get ("wea") == null) {
                g.weather (1);
                g.getPH().context.put ("wea", true);
            }
        } else if (Client.instance.currentGame.info.i18nMap == 31) {
            if (g.getPH().context.get ("wea") == null) {
                g.weather (2);
                g.getPH().context.put ("wea", true);
            }
        }

        Anim3D player = g.players.nextAnim;
        // Starts at the node after the list head and stops at a node with no successor, which is
        // itself not visited.
        while (player.nextAnim != null) {
            final ClientActor ca = Client.instance.getPlayerInfo (player.id);
            if (ca.ctxt[1].flag) {
                // The stored player marks the effect as running, so it isn't started twice while
                // the flag stays set.
                if (ca.ctxt[1].fx == null) {
                    Fx3D.FXPlayer p = CharacterHall.fxs[7].createPlayerFromPool (ca.anim, ca.anim);
                    ca.ctxt[1].fx = p;
                    // restarts the effect for as long as the flag stays set
                    p.callback = new CallBack() {
                        public boolean doWhenEnded() {
                            if (ca.ctxt[1].flag) {
                                Fx3D.FXPlayer p = CharacterHall.fxs[7].createPlayerFromPool (ca.anim, ca.anim);
                                p.callback = this;
                                g.addFxPlayer (g.fxDiscardPlayers, p);
                            }
                            return false;
                        }
                    };
                    g.addFxPlayer (g.fxDiscardPlayers, p);
                }
            } else {
                // Clearing the marker lets a later flag start a fresh effect, and the running
                // chain stops on its own because its callback sees the flag is off.
                ca.ctxt[1].fx = null;
            }
            player = player.nextAnim;
        }

        // stamina
        GameSpot.StatFrame sf = g.getPH().stat();
        short[] items = sf.items;
        // Only the used part of the items list is scanned, up to the first zero.
        for (byte i = 0; i < items.length && items[i] != 0; i++) {
            if (items[i] == 20) {
                float d = Gdx.graphics.getDeltaTime();
                // Stamina grows by 0.1 per second of frame time and is capped at 1, so a delta of
                // 0.02 s adds 0.002.
                sf.stamina = Math.min (1, sf.stamina + (0.1f * d));
                break;
            }
        }

        if (Client.instance.currentGame.info.i18nMap == 14) {
            Anim3D mob = g.mobs.nextAnim;
            while (mob.nextAnim != null) {
                ClientActor info = Client.instance.getMobInfo (mob.id);
                // Any state other than END marks the mob as moving. The first call that then sees
                // END unlocks the mob, restarts animation 0, sets it idle and clears the mark, so
                // this runs once per movement.
                if (info.mvt.state == Movement.MvtState.END) {
                    if (mobRoll[mob.id] == 1) {
                        mobRoll[mob.id] = 0;
                        mob.lock = false;
                        mob.smoothRun (0, true, 0);
                        info.action = ClientActor.ActorAction.IDLE;
                    }
                } else {
                    mobRoll[mob.id] = 1;
                }
                mob = mob.nextAnim;
            }
        }
        
        // The callback is called on every pass while it stays in the context, and its return value
        // is ignored.
        CallBack cb = (CallBack) g.getPH().context.get ("EP");
        if (cb != null) {
            cb.doWhenEnded();
        }
        
        // aoe circle
        if (Client.instance.currentGame.info.i18nMap == 15 
            || Client.instance.currentGame.info.i18nMap == 17 
            || Client.instance.currentGame.info.i18nMap == 19
            || Client.instance.currentGame.info.i18nMap == 24) {

            // The circle model and shader are built once, on the first call on one of these maps;
            // if the shader fails to compile, its log is printed and an exception is thrown.
            if (o == null) {
                o = GameSpot.selectedCircle.clone();

                ShaderProgram.pedantic = false;
                sp = new ShaderProgram (Gdx.files.classpath ("net/ce/gfx/shaders/simple-vert.glsl").readString(), 
                                                   CE.getAssetFileHandle ("circle.glsl").readString());
                if (!sp.isCompiled()) {
                    System.out.println (sp.getLog());
                    throw new GdxRuntimeException ("Couldn't compile shader: " + sp.getLog());
                }
            }
           Long tia = (Long) g.getPH().context.get ("IA");
           if (tia != null) {
               long t2 = System.currentTimeMillis();
                // The circle is drawn for 4000 ms after the time stored in "IA". After that the
                // entry is removed and the center reset, so the next circle reads a new "XY".
                if ((t2 - tia) < 4000) {
                    sp.begin();
                    ShaderProgram.pedantic = false;
                    position.set (g.light.position);
                    modelNormal.set (planeTrans).toNormalMatrix();

                    sp.setUniformMatrix ("u_camera", g.getCam().combined);
                    sp.setUniformf ("u_projectorPos", position.x, position.y, position.z);
                    sp.setUniformMatrix ("u_model", planeTrans);
                    sp.setUniformMatrix ("u_modelNormal", modelNormal);
                    sp.setUniformf ("u_color", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b);
                    sp.setUniformi ("u_texture", 0);

                    o.alpha = 2;
                    if (aoeX == -1) {
                        Location loc = (Location) g.getPH().context.get ("XY");
                        this.aoeX = loc.x;
                        this.aoeY = loc.y;
                    }
                    // Circle height is 2.5 on maps 17 and 19, 10 on map 24 and 7.5 on map 15; the
                    // last two transform arguments stay the same on every map.
                    if (Client.instance.currentGame.info.i18nMap == 17 || Client.instance.currentGame.info.i18nMap == 19) {
                        o.transform (aoeX, 2.5f, aoeY, 1.0f, 11.5f);
                    } else if (Client.instance.currentGame.info.i18nMap == 24) {
                        o.transform (aoeX, 10f, aoeY, 1.0f, 11.5f);
                    } else {
                        o.transform (aoeX, 7.5f, aoeY, 1.0f, 11.5f);
                    }

                    // Alpha blending is switched on before the draw. Afterwards depth testing is
                    // on and face culling is off, and these settings are not restored here.
                    Gdx.gl.glEnable (GL20.GL_BLEND);
                    Gdx.gl.glBlendFunc (GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    Mesh m = o.getMesh();
                    o.texture.bind (0);
                    m.render (sp, GL20.GL_TRIANGLES);

                    Gdx.gl.glEnable (GL20.GL_DEPTH_TEST);
                    Gdx.gl.glDisable (GL20.GL_CULL_FACE);
                    sp.end();
                } else {
                    g.getPH().context.remove ("IA");
                    aoeX = -1;
                }
            }
        }        
    }
}
