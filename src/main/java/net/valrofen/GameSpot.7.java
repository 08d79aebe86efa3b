package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Pool;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GLayer;
import net.ce.gfx.Obj3D;
import net.valrofen.common.Sale;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable{

	public SGUI ui;
	public Target target;
	long delay;
	
	class Splash extends Actor{

		Texture texture;
		public Splash(Texture j) {
			texture = j;
			}

		@Override
		public void draw(Batch arg0, float arg1) {
			arg0.setColor(1, 1, 1, 1);
			arg0.draw(texture, Client.instance.getXCenter()-texture.getWidth()/2 , Client.instance.getYCenter()+100);
		}
		/**
		 * Returning null lets touches pass through the splash image.
		 */
		@Override
		public Actor hit(float x, float y, boolean touchable) {
			return null;
		}
	}
	
	class BattleScore extends Actor{
		private final BitmapFont font = GUI.skin.getFont("fixedlen-font");
		public BattleScore() {
		}
		/**
		 * Scores are kept as decimal strings and re-parsed on each point. The result is set only
		 * when a side reaches exactly 15, so later points never change it again.
		 */
		public void score(boolean isblue){
			if(isblue){ // if score blue
				int v = Short.valueOf(Client.instance.blue) + 1;
				if(v==15)// it's the winner!
					if(Client.instance.inBlue) {
						Client.instance.gameResult = 1;
						Client.instance.character.gems += 100;
						}
					else
						Client.instance.gameResult = 2;
				Client.instance.blue = String.valueOf(v);
			}else{
				int v = Short.valueOf(Client.instance.red) + 1;
				if(v==15)// it's the winner!
					if(Client.instance.inBlue) {
						Client.instance.gameResult = 2;
                    }
					else {
						Client.instance.gameResult = 1;
						Client.instance.character.gems += 100;
                        }
				Client.instance.red = String.valueOf(v);
			}
		}
		@Override
		public void draw(Batch g, float parentAlpha) {
			switch(Client.instance.gameResult) {
			case 0:
				float scoreOffset = chatAnTime.timer.getY() + GUI.FIT2DENSITY_10;
				font.setColor(Color.BLUE);
				font.draw(g, Client.instance.blue, chatAnTime.timer.getX() - 45, scoreOffset);
				font.setColor(1, 1, 1, 1);
				font.draw(g, "-", chatAnTime.timer.getX() - 70, scoreOffset);
				font.setColor(Color.RED);
				// The red score is shifted left 10 px per digit so that it ends next to the dash
				// whatever its length.
				font.draw(g, Client.instance.red, chatAnTime.timer.getX() - 80 - Client.instance.red.length()*10, scoreOffset);
				font.setColor(1, 1, 1, 1);
				break;				
				case 1: 
					g.draw(Client.victory, Client.instance.getZoomWidth()/2.0F - Client.victory.getWidth()/2, Client.instance.getZoomHeight()/2.0F - Client.victory.getHeight()/2);
					break;
				case 2: 
					g.draw(Client.failure, Client.instance.getZoomWidth()/2.0F - Client.failure.getWidth()/2, Client.instance.getZoomHeight()/2.0F - Client.failure.getHeight()/2);
					break;
				default: // nothing
			}
		}
		@Override
		public Actor hit(float x, float y, boolean touchable) {
			return null; // always click through
		}
	}
	
	public int score;
    public Label.LabelStyle hitStyle;
    public Label.LabelStyle stampStyle;
    public Label.LabelStyle worldStyle;
    public Label.LabelStyle healStyle;
    public Label.LabelStyle xpStyle;
    public Label.LabelStyle uiStyle;
	
	// Diff stamp types
	public class InfoStamp extends Label{
		ClientActor info;
		Label clan;
		float cPos, Upos;
		public boolean shield = false;
		boolean danger = false;
        public TextureRegion greyHP = new TextureRegion( Client.hpBarTexture, 1, 0, 1, 3 );
        public TextureRegion fillHP = new TextureRegion( Client.bloodBar, 0, 0, Client.bloodBar.getWidth(), Client.bloodBar.getHeight() );
        /**
         * The border is cut to two thirds of its height, for example 12 px high becomes 8.
         */
        public TextureRegion emptyHP = new TextureRegion( Client.bloodBorder, 0, 0, Client.bloodBorder.getWidth(),
                (int) ( Client.bloodBorder.getHeight() / 1.5D ) );
        GlyphLayout layout = new GlyphLayout();
        float size = GUI.fit2FLD(80);
		int halfSize = (int)(size/2);
		float offset, shieldOffset, dangerOffset, selTargetOffset, zzzOffset;
		BlaBla blabla;
		protected boolean hidden;
		private final com.badlogic.gdx.utils.StringBuilder ssb = new com.badlogic.gdx.utils.StringBuilder();
		float zzzTime = 0;
		InfoStamp next;
		InfoStamp previous;
		public InfoStamp(){
			super("", GUI.skin);
		}
		public InfoStamp(boolean parent){
			super("", GUI.skin);
			if(parent){
				next = new InfoStamp(false);
				next.previous = this;
			}
		}

		public InfoStamp(String user, ClientActor i, GUI u) {
			super(user, stampStyle);
			info=i;
			if(info.guild.length()>0){
				ssb.delete(0, ssb.length());
				ssb.append("<").append(info.guild).append(">");
				clan= new Label(ssb.toString(), worldStyle);
				layout.setText(clan.getStyle().font, clan.getText());
				cPos = halfSize-layout.width/2;
			}
			layout.setText(getStyle().font, getText());
			Upos = halfSize-layout.width/2;
			i.stamp = this;
			blabla = new BlaBla(u);
			shieldOffset = halfSize-Client.shieldBright.getWidth()/2;
			dangerOffset = halfSize-Client.excla.getWidth()/2;
			selTargetOffset = halfSize-Client.selTarget.getWidth()/2;
			zzzOffset = halfSize-CharacterHall.fxs[14].animTemplate.texture.getWidth()/2;
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Only players get a stamp, plus any other actor while it is the current target. An
			// empty user name or a hidden stamp draws nothing.
			if (info.user.length()==0||hidden||(info!=target.info&&info.anim.type!=Obj3D.TYPE.PLAYER)) return;
			if (shield) {
				batch.setColor( 1.0f, 1.0f, 1.0f, 0.6f );
				batch.draw(Client.shieldBright, getX()+shieldOffset, getY()+ GUI.FIT2DENSITY_40);
				batch.setColor( 1.0f, 1.0f, 1.0f, 1f );
				// The shield icon turns itself off once 5000 ms have passed since info.shieldTime.
				// The danger mark is shown only while no shield is drawn.
				shield = (System.currentTimeMillis()-info.shieldTime<5000L);
			} else
			if (danger) {
				batch.draw(Client.excla, getX()+dangerOffset,getY()+ GUI.FIT2DENSITY_40);
			}
			if(info==target.info && target.info.type == info.type) {
				batch.draw(Client.selTarget, getX()+selTargetOffset, getY() - Client.selTarget.getHeight());
			}
			if (info.ctxt[0].flag) {
				zzzTime+=Gdx.graphics.getDeltaTime();
				// The sleep icon loops every 1.5 s and rises 10 px per second, so it climbs up to
				// 15 px before it restarts.
				if (zzzTime>1.5f) zzzTime = 0;
				batch.draw(CharacterHall.fxs[14].animTemplate.texture, getX()+zzzOffset, getY()+ GUI.FIT2DENSITY_40+zzzTime*10);
			}else zzzTime = 0;
			if( info.guild.length()>0){
				clan.setX(getX()+cPos);
				if (GUI.isLowDensity()) clan.setY(getY()+15);
				else clan.setY(getY()+25);
				clan.draw(batch, parentAlpha);
				if(info.rank>0){
					batch.draw( Client.boneHead,getX()-30,getY());
				}
			}
			drawBars(batch,getX(),getY());
			// The label is moved by Upos to center the name and must be moved back after drawing.
			// With halfSize 40 and a name 50 px wide, Upos is 15.
			setX(getX()+Upos); 
			setColor(info.playerColor);
			if (Client.instance.currentGame.info.i18nMap!=6 && info.user.charAt(0)=='.')
				setColor(0.4f, 0.8f, 0.8f, 1f);
			else
			if (info.type==2&&(byte)info.user.charAt(1)<91) 
				setColor(0.9f, 0.8f, 0.2f, 1f);
			super.draw(batch, parentAlpha);
			setColor(1, 1, 1, 1);
			setX(getX()-Upos);
			// Buff runes take priority, and shop items are shown only when there are no buffs.
			// Both are stacked downward 35 density units per row.
			if(info.buffs.length>0) {
				batch.setColor(1, 1, 1, 0.5f);
				float xD = getX()+size;
				for(int i=0;i<info.buffs.length;i++){
					float yD = getY()-GUI.fit2Density(i*35);
					batch.draw(CharacterHall.allRunes[info.buffs[i]+1] ,xD,yD);
				}
				batch.setColor(1, 1, 1, 1);
			}else if(info.shop.open){
				// drawing vendors here
				batch.setColor(1, 1, 1, 1);
				float xD = getX()+size;
				for(int i=0;i<info.shop.itemCount();i++){
					float yD = getY()-GUI.fit2Density(i*35);
					Sale sale = info.shop.getItemId(i);
					info.shop.getIconCategory(sale).drawIcon(batch,sale.itemId, xD, yD);
				}
				batch.setColor(1, 1, 1, 1);
			}
		}
	
			private void drawBars(Batch batch, float px, float py) {
				// The draw order matters: grey background first, then the clipped fill, then the
				// border on top. Health is capped at maxHP so the fill never grows wider than the
				// border.
				batch.draw( greyHP, px, py - 5F, emptyHP.getRegionWidth(), emptyHP.getRegionHeight() );
		        int hp = (int) ( emptyHP.getRegionWidth() * ( Math.min( info.health, info.maxHP ) / info.maxHP ) );
		        
		        fillHP.setRegion( 0, 0, hp, emptyHP.getRegionHeight() );
		        batch.draw( fillHP, px, py - 5F, hp, emptyHP.getRegionHeight() );
		        batch.draw( emptyHP, px, py - 5F, emptyHP.getRegionWidth(), emptyHP.getRegionHeight() );
			}
		class BlaBla extends GAnnounce{

			public BlaBla(GUI ui){
				super(false, uiStyle, 6,ui);
				contrast = true;
				InfoStamp.this.layout.setText(InfoStamp.this.getStyle().font, InfoStamp.this.getText());
				InfoStamp.this.offset = InfoStamp.this.layout.width/2;
			}

			@Override
			public void draw(Batch batch,float parentAlpha) {
				setX(InfoStamp.this.getX()+InfoStamp.this.halfSize);
				setY(InfoStamp.this.getY()+ GUI.FIT2DENSITY_40);
				// Chat bubbles always draw at 0.75 alpha, whatever the parent alpha is.
				super.draw(batch, 0.75f);
			}
		}
		
		public void hit(ClientActor target, ClientActor hiter, short dammages, float delay) {
			// A damage number appears only when the local player deals or takes the hit and the
			// target is on screen.
			if (hiter==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView){
					ScoreStamp st = scorePool.obtain();
					st.set("-", dammages, hitStyle, delay);
				}
		}
		public void heal(ClientActor target, ClientActor healer, short life, float delay) {
			if (healer==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView){
					// Heal stamps are built directly rather than taken from scorePool, so isHit
					// stays false and they are never returned to the pool.
					new ScoreStamp("+", life, healStyle, delay);
				}
		}
		
		/**
		 * The pool starts with room for 20 stamps and keeps at most 50 free ones.
		 */
		Pool<ScoreStamp> scorePool = new Pool<ScoreStamp>(20, 50) {
		    @Override
		    protected ScoreStamp newObject () {
		    	return new ScoreStamp();
		    }
		};
		
		class UPStamp extends Actor{
			float halfSize,time;
 
			short high;
			private float effoff;
			
			private float effoffY;
			public UPStamp(){
				
		        if( GUI.isLowDensity() )
		        {
		            effoff = GUI.FIT2DENSITY_50;
		            effoffY = GUI.FIT2DENSITY_10;
		        } else
		        {
		        	effoff = GUI.FIT2DENSITY_70;
		        	effoffY = GUI.FIT2DENSITY_20;
		        }
		        
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				ui.addActor(this);
			}

			@Override
			public void draw(Batch batch,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime()*1.5f;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				
				// The rise speeds up as time grows. The stamp is removed once it passes 60 but is
				// still drawn on that frame.
				high = (short)(high+time*1.5f);
				if(high>60) {
					remove();
				}
				batch.draw(Client.lvup, getX(), getY());
			}
			@Override
			public Actor hit(float x, float y, boolean touchable) {
				return null; // always click through
			}
		}
		
		class ScoreStamp extends Label{
			float halfSize;
			float time, zLevel;
			boolean isHit, isFatal;
			
			short high;
			
			float delay;
			
			// Fatal stamp, drawn as a pulsing image
			public ScoreStamp(Label.LabelStyle style) {
				super("Fatal", style);	
				isFatal = true;
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				delay = 0;
				// The stamp must be added first so that getParent is set. It is then moved to
				// index 0 so it draws beneath the other actors.
				ui.addActor(this);
				Group p = getParent();
				p.removeActor(this);
				p.addActorAt(0, this);
			}
			
			// Pooled hit stamp
			public ScoreStamp() {
				super("", hitStyle);
				isHit=true;
			}

			public void set(String string, short dammages, Label.LabelStyle style, float delay) {
				// Pooled instances are reused, so the timers and position are reset on every call.
				this.setText(""+((int)dammages));
				time = 0; zLevel = 0;
				this.delay = delay;
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}
						
			public ScoreStamp(String string, short dammages, Label.LabelStyle style, float delay) {
				super(""+((int)dammages), style);
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			public ScoreStamp(String string, Label.LabelStyle style, float delay) {
				super(string,style);
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			@Override
			public void draw(Batch arg0,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime()*1.5f;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				// Nothing is drawn until the delay has passed.
				if(time>delay){
					high = (short)(high+time*1.5f);
					if(high>60) {
						remove();
						// Only pooled hit stamps go back to the pool, and only after they are
						// removed from the stage.
						if(isHit) scorePool.free(this);
					}
					// Scaled fatal image
					else if (isFatal) {
						// The scale pulses with height. At high 20 it is 0.1+|sin(π/2)| = 1.1, and
						// at high 60 it is 0.1+|sin(π)| = 0.1.
						float scale = 0.1f+Math.abs( (float) Math.sin((Math.PI / 4) +high / 60.0F * 0.75F * Math.PI));
						float wfx = Client.fatal.getWidth()*scale;
						float hfx = Client.fatal.getHeight()*scale;
						float xfx = getX()+(Client.fatal.getWidth()-wfx)/2;
						float yfx = InfoStamp.this.getY()+(Client.fatal.getHeight()-hfx)/2;
						arg0.draw(Client.fatal, xfx, yfx, wfx, hfx);
					}
					else super.draw(arg0, parentAlpha);
				}
			}
		}

		class XPStamp extends Label{
			float halfSize;
			float time;
  
			short high=60;
			int pts;
			
			float delay;

			@Override
			public void draw(Batch arg0,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime();
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				
				// The XP stamp starts at 60 and sinks. Clearing xpStamp when it is removed lets
				// the next xp() call create a new stamp instead of adding to this one.
				high = (short)(high-time);
				if(high<GUI.FIT2DENSITY_20) {
					remove();
					InfoStamp.this.xpStamp = null;
				}
				super.draw(arg0, parentAlpha);
			}
			
			public XPStamp(String string, int dammages, Label.LabelStyle style, float delay) {
				super(dammages+" ", style);
				// halfSize is taken from the width of the first text and is not updated by sum.
				halfSize = getWidth()/2;
				pts = dammages;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			public void sum(int pts){
				this.pts += pts;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				setText(this.pts+"");
			}
		}

		public void os(ClientActor hiter, ClientActor target) {
			if (hiter==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView)
				new ScoreStamp(hitStyle);
			}

		public void up() {
			new UPStamp();			
		}

		public void xp(int pts) {
			// While an XP stamp is on screen, new points are added to it rather than creating
			// another stamp.
			if(xpStamp==null) xpStamp = new XPStamp("+", pts, xpStyle, 0);
			else  xpStamp.sum(pts);
		}
		
		public void say(String text) {
			blabla.add(text);
		}
		
		public void setHidden() {
			remove();
		}
		
		public void setClan(String c){
			// The guild is shown in angle brackets and recentered under the stamp each time it
			// changes.
			if(clan==null) clan = new Label(c, worldStyle);
			clan.setText("<"+c+">");
			layout.setText(clan.getStyle().font, clan.getText());
			cPos = halfSize-layout.width/2;
		}

        XPStamp xpStamp;
	}
	
	public abstract class MapDlg extends BrowsableDialog{

		byte mapId,spawnId;
		
		public MapDlg(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
			stickUp = true;
		}
		public void setMap(byte id){
			mapId = id;
			String msg = I18N.getGUILabel("gui.msg.goto") + I18N.getAssetLabel( "game.map" + "." + id);
			// A level cap is added to the message only when the map has a positive cap.
			if(Client.instance.mapCaps[id]>0) msg+=" (max lvl "+Client.instance.mapCaps[id]+")";
			 setMsg(msg);
		}
		
		public void setSpawnSpot(byte sid){
			spawnId = sid;
		}
	}

    FileHandle s;

    public abstract class JoinClanDlg extends BrowsableDialog{
		public boolean displayed;
		public JoinClanDlg(int x, int y, GUI container, GLayer underLayer, String guiLabel) {
			super(x, y, container, underLayer, guiLabel);
		}
		public JoinClanDlg(int x, int y, SGUI container,
						   GLayer underLayer, String choice1, String choice2,
						   String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
		}
		@Override
		public void show(boolean b, GameInputController imputCtrller) {
			super.show(b, imputCtrller);
			// This mirrors the last show call, so callers can tell whether the dialog is open.
			displayed = b;
		}
	}

    public ChatAndTime chatAnTime;
}
