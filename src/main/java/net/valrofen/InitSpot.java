/*
 * Runs the startup loading scene: a launcher icon with a growing progress bar, shown while game
 * textures and particle effects load into static fields of Client in five batches. Each call to
 * create() loads one batch and moves initPercent through 0, 0.2, 0.4, 0.6 and 0.8 to 1. Once it
 * reaches 1, render() switches to the login spot. The anonymous ForwardGUI builds a single
 * CuteLabel, whose draw override paints the icon and bar from initPercent. When the static
 * badResolution flag is set, the label shows an orange error message instead, and the process
 * exits after about five seconds.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.io.File;
import java.io.IOException;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GDialog;
import net.ce.gfx.GScene;
import net.valrofen.gui.ForwardGUI;

public class InitSpot implements GScene {

    /**
     * Built by ui.create and used by both render() and CuteLabel.draw, so ui.create has to run
     * before the first render().
     */
    Label progress;
    /**
     * Measures the bad-resolution message so it can be centered; the normal branch centers on the
     * icon size instead.
     */
    GlyphLayout layout = new GlyphLayout();

    /**
     * Seconds spent showing the bad-resolution message, summed from frame deltas in
     * CuteLabel.draw.
     */
    float time = 0.0f;

    public InitSpot( InputMultiplexer im ) {
    }

    /**
     * Screen GUI sized to the zoomed client size. Its create() picks one of two layouts from
     * badResolution, and both layouts set Client.instance.width and height from the GUI size
     * converted back with getNoZoomSize.
     */
    ForwardGUI ui = new ForwardGUI( Client.instance.getZoomWidth() , Client.instance.getZoomHeight(),false ) {

        @Override public void dispose() {
            super.dispose();
        }

        @Override public void create() {
                if (!badResolution) {
                    // Client.icon and Client.iconLoad are loaded here rather than in the staged
                    // create() of the scene, because the centering below and CuteLabel.draw both
                    // need them.
                    Client.icon = loadTexture("launcher");
                    Client.iconLoad = loadTexture("launcherProgress");
                    Client.instance.width = Client.instance.getNoZoomSize((int)getWidth()); Client.instance.height = Client.instance.getNoZoomSize((int)getHeight());
                    setZoomFont(true);
                    progress = new CuteLabel(skin);
                    // Places the label's corner so the icon is centered: for an 800 by 480 zoomed
                    // size and a 240 by 120 icon, x is 400-120=280 and y is 240-60=180.
                    progress.setX(Client.instance.getZoomWidth()/2f-Client.icon.getWidth()/2);
                    progress.setY(Client.instance.getZoomHeight()/2f-Client.icon.getHeight()/2);
                    addActor(progress);
                } else {
                    Client.instance.width = Client.instance.getNoZoomSize((int)getWidth()); Client.instance.height = Client.instance.getNoZoomSize((int)getHeight());
                    setZoomFont(true);
                    progress = new CuteLabel(skin);
                    progress.setText(I18N.getGUILabel("gui.msg.err.badRes"));
                    // Lays out the message in the label's font so that layout.width and
                    // layout.height give its drawn size for centering.
                    layout.setText(progress.getStyle().font, progress.getText());
                    progress.setX(Client.instance.getZoomWidth()/2f-layout.width/2);
                    progress.setY(Client.instance.getZoomHeight()/2f-layout.height/2);
                    addActor(progress);
                }
        }

    };

    /**
     * Label position cached on the first normal draw; zero means it has not been cached yet.
     */
    float initIconX;
    float initIconY;
    /**
     * Loading progress from 0 to 1, stepped by create() in 0.2 increments. The exact float
     * comparisons there hold because each value is assigned from the same literal it is compared
     * with.
     */
    float initPercent = 0f;

    /**
     * Read by ui.create to pick the layout, by render() to hold back the switch to login, and by
     * CuteLabel.draw, which clears it just before exiting.
     */
    public static boolean badResolution = false;

    @Override public void render() {
        // The percentage never shows below 10: at 0 the text is "10 %", and at 0.4 it is "40 %".
        // The normal branch of CuteLabel.draw does not call super.draw, so this text is not
        // painted there; in the bad-resolution branch it is replaced by the message.
        progress.setText(Math.max(10, (int)(initPercent*100f))+" %");
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        ui.render();
        // Leaves for the login spot once all five batches are loaded, but never while the
        // bad-resolution message is up.
        if (initPercent==1f && !badResolution) Client.instance.goSpot(Client.Spot.LOGIN);
    }

    @Override public void dispose() {
        ui.dispose();
    }

    @Override public void checkAlive( long now ) {
    }

    /**
     * Loads one batch per call, chosen by the current initPercent, then advances initPercent by
     * 0.2 and returns it. Once initPercent is 1, a call loads nothing and returns 1, so a caller
     * can repeat until the result is 1.
     */
    @Override public float create() throws IOException {
        if (initPercent!=1f )
            if (initPercent==0f) {
                Client.buttonUpTexture = GUI.loadTexture("up");
                Client.buttonDownTexture = GUI.loadTexture("down");
                Client.buttonDownPushedTexture = GUI.loadTexture("downBD");
                Client.buttonUpPushedTexture = GUI.loadTexture("upBD");
                Client.buttonLeftPushedTexture = GUI.loadTexture("leftBD");
                Client.buttonLeftTexture = GUI.loadTexture("left");
                Client.buttonRightPushedTexture = GUI.loadTexture("rightBD");
                Client.buttonRightTexture = GUI.loadTexture("right");
                Client.buttonActiveSlotTexture = GUI.loadTexture("rune_empty");
                Client.buttonDashTexture = GUI.loadTexture("dash");
                initPercent = 0.2f;
            } else
                if (initPercent==0.2f ) {
                 Client.link = GUI.loadTexture("www");
                Client.keyboard = GUI.loadTexture("keyboard");
                Client.selTarget = GUI.loadTexture( "selTarget");
                Client.event = GUI.loadTexture("dir");
                // The reward and gift textures load only on Android and only when Client.edit is
                // not ".premium"; otherwise those fields are not set here.
                if (GUI.android) {
                    if (!".premium".equals(Client.edit)) {
                        Client.rewF = GUI.loadTexture("reward_F");
                        Client.rewM = GUI.loadTexture("reward_M");
                        Client.gift = GUI.loadTexture("gift");
                    }
                }
                Client.buttonFastRightTexture = GUI.loadTexture("fast_right");
                Client.buttonFastLeftTexture = GUI.loadTexture("fast_left");
                Client.buttonFastRightBDTexture = GUI.loadTexture("fast_rightBD");
                Client.buttonFastLeftBDTexture = GUI.loadTexture("fast_leftBD");
                Client.buttonPlug = GUI.loadTexture("plug");
                Client.buttonPlugBD = GUI.loadTexture("plugBD");
                Client.dice = GUI.loadTexture("dice");
                Client.buttonResetTexture = GUI.loadTexture("reset.hd");
                Client.buttonOkTexture = GUI.loadTexture("ok");
                Client.buttonKoTexture = GUI.loadTexture("ko");
                Client.goTo = GUI.loadTexture("goto");
                Client.coolDownIndic = GUI.loadTexture("cooldown");
                initPercent = 0.4f;
                } else
                if (initPercent==0.4f ) {
                    Client.buttonResetPushedTexture = GUI.loadTexture("resetBD");
                    Client.buttonAutoSelTexture = GUI.loadTexture("autoSel");
                    Client.buttonAttackTexture = GUI.loadTexture("attack");
                    Client.buttonQuestionTexture = GUI.loadTexture("qm");
                    Client.buttonCtrlDownTexture = GUI.loadTexture("buttonDown");
                    Client.avaFrame = GUI.loadTexture("avaFrame");
                    Client.close = GUI.loadTexture("close");
                    Client.enter = GUI.loadTexture("enter");
                    Client.space = GUI.loadTexture("space");
                    Client.del = GUI.loadTexture("del");
                    Client.upcase = GUI.loadTexture("upcase");
                    Client.victory = GUI.loadTexture("victory");
                    Client.failure = GUI.loadTexture("failure");
                    Client.shieldBright = GUI.loadTexture("brightShield");
                    Client.bg  = GUI.loadTexture("shopitm");
                    Client.power = GUI.loadTexture( "power" );
                    initPercent = 0.6f;
                } else
                if ( initPercent==0.6f ) {
                    Client.radioactive = GUI.loadTexture("radio");
                    Client.radioactive2 = GUI.loadTexture("radio2");
                    Client.perfectEffect = new ParticleEffect();
                    // The effect file sits under ui, and the images it names are looked up in that
                    // same ui directory.
                    Client.perfectEffect.load(Gdx.files.internal("ui" + File.separator + "runei.pe"), Gdx.files.internal("ui"));
                    Client.buttonShowMap = GUI.loadTexture("map");
                    Client.reloadEffect = new ParticleEffect();
                    Client.reloadEffect.load(Gdx.files.internal("ui" + File.separator + "reload.pe"), Gdx.files.internal("ui"));
                    // The pool is built around reloadEffect with an initial capacity and a maximum
                    // of 5, matching the five effects obtained below.
                    Client.reloadEffectPool = new ParticleEffectPool(Client.reloadEffect, 5, 5);
                    Client.reloadEffects = new ParticleEffect[5];
                    // Fills the five slots from the pool; on hd screens each copy is scaled by
                    // 1.8.
                    for (int i=0; i<5; i++) {
                        Client.reloadEffects[i] = Client.reloadEffectPool.obtain();
                        if (GUI.hd) Client.reloadEffects[i].scaleEffect(1.8f);
                    }
                    GDialog.bg = GUI.loadTexture( "bg");
                    Client.chat = GUI.loadTexture("chat");
                    Client.chatPressed = GUI.loadTexture("chatBD");
                    Client.speak = GUI.loadTexture("voice");
                    Client.speakPressed = GUI.loadTexture("voiceBD");
                    Client.msg = GUI.loadTexture("msg");
                    Client.msgPressed = GUI.loadTexture("msgBD");
                    Client.book = GUI.loadTexture("crown");
                    Client.excla = GUI.loadTexture("excla");
                    Client.here = GUI.loadTexture("here");
                    initPercent = 0.8f;
                } else if ( initPercent==0.8f ) {
                    Client.hpBarTexture = GUI.loadTexture("hpbar");
                    Client.fillTexture = GUI.loadTexture("fill");
                    Client.pointTexture = GUI.loadTexture("point");
                    Client.buddyPtTexture = GUI.loadTexture("pointBuddy");
                    Client.interestPtTexture = GUI.loadTexture("pointInterest");
                    Client.fatal = GUI.loadTexture("fatal");
                    Client.dragUp =GUI.loadTexture("tuto-up");
                    Client.dragRight =GUI.loadTexture("tuto-right");
                    Client.credit = GUI.loadTexture("buy");
                    Client.repair = GUI.loadTexture("repair");
                    Client.buble = GUI.loadTexture("buble");
                    Client.bloodBar = GUI.loadTexture("bloodBar");
                    Client.xpBar = GUI.loadTexture("xpbar");
                    Client.bloodBorder  =  GUI.loadTexture("bloodBorder");
                    Client.staminaBar  =  GUI.loadTexture("staminaBar");
                    Client.steerTexture = GUI.loadTexture( "steer");
                    Client.stat_gem = GUI.loadTexture( "stat_gem");
                    Client.stat_def = GUI.loadTexture( "stat_def");
                    Client.stat_ata = GUI.loadTexture( "stat_ata");
                    Client.stat_spe = GUI.loadTexture( "stat_spe");
                    Client.arrow = GUI.loadTexture( "arrow");
                    Client.tuto = GUI.loadTexture( "tuto");
                    Client.gemicon = GUI.loadTexture( "gem_icon");
                    Client.lock = GUI.loadTexture( "lock");
                    Client.bar = GUI.loadBiggestTexture("bar", Files.FileType.Internal);
                    Client.boneHead = GUI.loadTexture("boneHead");
                    Client.lvup = GUI.loadTexture("lvup");
                    Client.vip = GUI.loadTexture("vip");
                    Client.clan = GUI.loadTexture("clan");
                    Client.learn = GUI.loadBiggestTexture("learn", Files.FileType.Internal);
                    // Last batch: after this, create() does nothing more and render() moves on to
                    // login.
                    initPercent = 1f;
                }
        return initPercent;
    }

    @Override public GUI getGUI( ) {
        return ui;
    }

    class CuteLabel extends Label {

        public CuteLabel( Skin ui ) {
            super("", ui);
        }

        @Override public void draw( Batch batch , float alpha ) {
            if (badResolution) {
                // Sums frame time so the message stays up for just over 5 seconds before the
                // process ends.
                time+=Gdx.graphics.getDeltaTime();
                if (time>5.f) {
                    badResolution = false;
                    System.exit(0);
                }
                // Colour and text are reapplied on every frame before the standard Label drawing.
                progress.setColor(Color.ORANGE);
                progress.setText(I18N.getGUILabel("gui.msg.err.badRes"));
                super.draw(batch, alpha);
            } else {
                // The first normal draw takes the label's position, set in ui.create, as the spot
                // for the icon and the bar.
                if (initIconX==0) {
                    initIconX = getX();
                    initIconY = getY();
                }
                batch.draw(Client.icon,initIconX,initIconY,Client.icon.getWidth(),Client.icon.getHeight());
                // Bar width is 190 times progress plus 50: at 0.4 the region is 76+50=126 pixels
                // wide, and at 1 it is 240. It is cut from the left edge of iconLoad at the
                // texture's full height.
                float len = 190*initPercent;
                TextureRegion tr = new TextureRegion(Client.iconLoad, 0, 0, (int)len+50,Client.iconLoad.getHeight());
                batch.draw(tr,initIconX,initIconY, tr.getRegionWidth(), Client.iconLoad.getHeight());
                batch.draw(tr,initIconX,initIconY, tr.getRegionWidth(), Client.iconLoad.getHeight());
            }
        }
    }

}
