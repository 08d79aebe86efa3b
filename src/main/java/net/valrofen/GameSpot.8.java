package net.valrofen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import net.ce.GUI;
import net.ce.gfx.GFrame;
import net.ce.gfx.GTelex;
import net.ce.gfx.GTexture;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.util.ClientActor;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {

    public ChatAndTime chatAnTime;
    public Label.LabelStyle stampStyle;
    public StatFrame statFrame;
    public Target target;
    public Label.LabelStyle uiStyle;
    public final TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(), Client.bloodBar.getHeight());
    public final TextureRegion emptyBAR = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);

    class TeamMate {
        public Label l2;
        String user;
        short pId;

        public TeamMate(String user, short pId) {
            this.l2 = new Label(user, GTelex.style);
            this.user = user;
            this.pId = pId;
        }

        public void draw(Batch batch, float parentAlpha) {
            ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
            // Bars are drawn only if the actor at pId still has this mate's name; otherwise only
            // the label is shown.
            if (mate != null && mate.user.equals(user)) {
                mate.stamp.drawBars(batch, l2.getX(), l2.getY());
                l2.draw(batch, parentAlpha);
            } else {
                l2.draw(batch, parentAlpha);
            }
        }

        public void pos(float x, float y) {
            l2.setX(x);
            l2.setY(y - 5);
        }
    }

    public class Target extends Label implements Socialized {
        volatile GTexture avatar = CharacterHall.avatar;
        public ClientActor info;

        int size = GUI.fit2FLD(80), halfSize = size / 2;

        float buffOffset = 0;

        GlyphLayout layout = new GlyphLayout();

        private final com.badlogic.gdx.utils.StringBuilder sbhp = new com.badlogic.gdx.utils.StringBuilder();
        int avaW, avaH;

        public Target() {
            // Runs with the enclosing scene's stampStyle and uiStyle, so those must be set before
            // a Target is built.
            super("", stampStyle);

            // On ouya and tv the avatar is drawn at 65%, e.g. 100x120 becomes 65x78.
            if (GUI.ouya || GUI.tv) {
                avaW = (int) (avatar.getWidth() * 0.65f);
                avaH = (int) (avatar.getHeight() * 0.65f);
            } else {
                avaW = avatar.getWidth();
                avaH = avatar.getHeight();
            }
            hp = new Label("", GUI.skin);
            lvl = new Label("", uiStyle);
            // panel
            setX(avaW + GUI.FIT2DENSITY_15 + GUI.getLeftOverScan());
            setY(Client.instance.height - 14 + GUI.getTopOverScan());

            layout.setText(getStyle().font, getText());
            // Sized from the still-empty text; setupFrame() replaces the width, height and
            // position right after.
            frame = new GFrame((int) getX(), (int) getY(), (int) layout.width, (int) (layout.height * 2 + GUI.FIT2DENSITY_10), true);

            setupFrame();
            statFrame = new StatFrame(0, (int) getY() - 80 - (avaW - 100), GUI.fit2Density(50), GUI.fit2Density(130));

            // The offsets below are fixed from the position at construction and do not follow
            // later moves.
            LVL_OFFSET_Y_1 = getY() - (float) frame.getHeight() / 2 - Client.buble.getHeight() / 2;
            LVL_OFFSET_Y_2 = LVL_OFFSET_Y_1 + 19 + GUI.fit2Density(5);
            LVL_OFFSET_X_1 = getX() + frame.getWidth();
            LVL_OFFSET_X_2 = LVL_OFFSET_X_1 + 18;

            AVA_Y = getY() - avaH + 15;
            AVA_X = getX() - avaW - GUI.FIT2DENSITY_15;

            HP_Y = getY() - GUI.FIT2DENSITY_20;
        }

        public boolean canGroup() {
            // Grouping needs a targeted player other than oneself, fewer than two mates, and a
            // target not already a mate.
            return isPlayerTargeted() && !target.isCurrentPlayer() && chatAnTime.countTeamMate() < 2
                    && (chatAnTime.teamMate1 == null || !chatAnTime.teamMate1.user.equals(target.info.user))
                    && (chatAnTime.teamMate2 == null || !chatAnTime.teamMate2.user.equals(target.info.user));
        }

        public boolean canLeaveGroup() {
            return Client.instance.currentGame.info.i18nType != 3 && chatAnTime.countTeamMate() >= 1;
        }

        public boolean isCurrentPlayer() {
            // Compares the anim objects by identity.
            return info.anim == getPlayer();
        }

        public boolean isPlayerTargeted() {
            return info != null && info.type == 0;
        }

        Label hp, lvl;
        GFrame frame;

        // rank frame offset
        float LVL_OFFSET_Y_1, LVL_OFFSET_Y_2;
        float LVL_OFFSET_X_1, LVL_OFFSET_X_2;
        float AVA_Y;
        float AVA_X;
        float HP_Y;

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (info != null) {
                // Targets farther than 52.5 client 2D units from the player are dropped instead of
                // drawn; statFrame is still drawn below.
                if (info.anim.getClient2DDistance(Client.instance.getPlayerInfo().anim) > 52.5f) {
                    selectNone();
                } else {
                    frame.draw(batch, 0.3f);

                    // health bar and avatar
                    Texture t = avatar;
                    batch.draw(emptyBAR, getX(), getY() - GUI.FIT2DENSITY_15, Client.bloodBar.getWidth(), Client.bloodBar.getHeight());
                    // Health is capped at maxHP so the filled bar never runs past the empty bar's
                    // width.
                    short realHP = (short) Math.min(info.health, info.maxHP);
                    int hps = (int) (Client.bloodBar.getWidth() * (realHP / info.maxHP));
                    // The fill region is cut to the filled width so the bar texture is cropped,
                    // not squeezed.
                    fillHP.setRegion(0, 0, hps, Client.bloodBar.getHeight());
                    batch.draw(fillHP, getX(), getY() - GUI.FIT2DENSITY_15, hps, Client.bloodBar.getHeight());
                    if (GUI.ouya || GUI.tv) {
                        batch.draw(t, AVA_X, AVA_Y, avaW, avaH);
                    } else {
                        batch.draw(t, AVA_X, AVA_Y);
                        batch.draw(Client.avaFrame, AVA_X, AVA_Y);
                    }
                    // level
                    batch.setColor(1, 1, 1, 1);
                    batch.draw(Client.buble, LVL_OFFSET_X_1, LVL_OFFSET_Y_1);
                    // HP float
                    hp.setX(getX());
                    hp.setY(HP_Y - GUI.FIT2DENSITY_5);
                    // The builder is reused each frame to avoid allocating a new string buffer per
                    // draw.
                    sbhp.delete(0, sbhp.length);
                    sbhp.append(realHP).append("/").append((short) info.maxHP);
                    hp.setText(sbhp.toString());
                    if (GUI.zoom) {
                        hp.setFontScale(1.1f);
                    }
                    hp.draw(batch, 0.6f);

                    // Two-digit levels shrink in hd and shift further left to stay inside the
                    // bubble.
                    if (info.lvl > 9 && GUI.hd) {
                        lvl.setFontScale(0.75f);
                    } else {
                        lvl.setFontScale(1f);
                    }
                    lvl.setText(String.valueOf(info.lvl));
                    if (GUI.hd) {
                        lvl.setY(LVL_OFFSET_Y_2 - 9);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 12);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 7);
                        }
                    } else if (GUI.zoom) {
                        lvl.setY(LVL_OFFSET_Y_2 - 5);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 15);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 7);
                        }
                    } else {
                        lvl.setY(LVL_OFFSET_Y_2 - 5);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 10);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 5);
                        }
                    }
                    lvl.draw(batch, 1);
                    // buffs
                    if (info.buffs.length > 0) {
                        for (int i = 0; i < info.buffs.length; i++) {
                            // Buff ids are offset by one into allRunes; icons sit 35 units apart.
                            batch.draw(CharacterHall.allRunes[info.buffs[i] + 1], getX() + i * 35,
                                    frame.getY() - frame.getHeight() - 50 + GUI.FIT2DENSITY_30 + buffOffset);
                        }
                    }

                    if (GUI.hd) {
                        setFontScale(0.85f);
                    } else {
                        setFontScale(1.0f);
                    }
                    setColor(info.playerColor);
                    // Names starting with '.' get a teal tint; type 2 actors whose second
                    // character code is below 91 get a yellow one.
                    if (info.user.charAt(0) == '.') setColor(0.4f, 0.8f, 0.8f, 1);
                    else if (info.type == 2 && (byte) info.user.charAt(1) < 91) setColor(0.9f, 0.8f, 0.2f, 1);
                    super.draw(batch, parentAlpha);
                    // Restore white after the name is drawn so the tint does not persist into
                    // later frames.
                    setColor(1, 1, 1, 1);
                }
            }
            statFrame.draw(batch, 8);
        }

        private void setupFrame() {
            frame.setWidth(size + 5);
            frame.setHeight(GUI.FIT2DENSITY_17 * 2 - 15 + GUI.FIT2DENSITY_5);

            frame.setX(getX() - 10);
            frame.setY(getY() + 2 - GUI.FIT2DENSITY_17 * 2 - GUI.FIT2DENSITY_5);

            if (GUI.zoom) {
                // In zoom the frame grows downward by buffOffset and the buff icons rise by the
                // same amount.
                buffOffset = 10;
                frame.setHeight(frame.getHeight() + buffOffset);
                frame.setY(frame.getY() - buffOffset);
            }
        }

        public void select(ClientActor inf) {
            // Avatars are counted with use()/free(). Only an avatar taken in select() or update()
            // has been use()d, so free it only while a target is held.
            if (info != null) avatar.free();

            setText(inf.user);
            info = inf;
            // Mobs take their avatar from mobsAvatars by skin index; other actors are looked up by
            // user name.
            if (inf.type == 2) avatar = Client.instance.currentGame.mobsAvatars[inf.skin];
            else avatar = Client.instance.socialPlug.getAvatar(info.user);
            avatar.use();
        }

        @Override
        public Actor hit(float x, float y, boolean touchable) {
            // Returning null lets touches pass through the target label to whatever lies beneath.
            return null;
        }

        public void selectNone() {
            if (info != null) avatar.free();
            target.info = null;
        }

        @Override
        public void update(GTexture avatar, String id) {
            if (info != null && info.user.equals(id)) {
                // Swap only when the new avatar belongs to the current target, and free the old
                // one before using the new so counts stay balanced.
                this.avatar.free();
                this.avatar = avatar;
                this.avatar.use();
            }
        }
    }

    class ChatAndTime extends TextField {

        float TUT_ARROW_X, TUT_ARROW_Y;
        float TUT_PTS_X, TUT_PTS_Y;
        com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
        boolean menuDisplayed;
        MenuDialog menuDlg = null;
        TeamMate teamMate1 = null, teamMate2 = null;

        float partyIdxX = 0, partyIdxY = 0;

        boolean talking = false;

        private final com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();

        float giftBlink = 0;

        boolean tutoInit = false;

        boolean noHurryUp = true;

        String[] members = new String[0];

        Label timer;
        BrowsableIconButton reward, gift, www, keyboard;
        BrowsableIconButton chat, menu, msg;
    }
}
