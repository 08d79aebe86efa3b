/*
 * Builds an in-game menu with six clickable entries: party, skills, shop, guild, advanced and
 * quit. The entries are stacked on their own layer and wired into a seven-row, one-column
 * navigation grid whose last cell is the dialog itself. An entry's action runs only while lock is
 * false, and most entries set lock and remove the first choice button before calling an abstract
 * hook that a subclass supplies. show and onShow attach the layers and switch the game controller
 * into menu mode. fastHide and fastShow hide and restore the menu without the full hide path, for
 * example around the quit confirmation.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.lang.reflect.Array;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.valrofen.BrowsableClickableLabel;
import net.valrofen.BrowsableDialog;
import net.valrofen.BrowsableMatrix;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.GameSpot;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

public abstract class MenuDialog extends BrowsableDialog {

	/**
	 * Time in milliseconds of the last party request, set by disableParty; the party entry offers
	 * grouping only after more than 15000 ms have passed since then.
	 */
	public static long lastPartyRequest=0;
	/**
	 * Widest text width among the stacked items; it grows in stackMenuItems and is applied to
	 * every item on draw.
	 */
	private float itemWidth;
	/**
	 * While lock is true, MenuItem.action ignores input; entries that open another screen set it,
	 * and fastShow clears it.
	 */
	public boolean lock,ready;
	Browsable[][] matrix;
	BrowsableMatrix navigation=new BrowsableMatrix();
	public boolean canGroup=false;
	public boolean canLeave=false;
	
	private GLayer dlgLayer;
	
	public BrowsableClickableLabel advanced,quit,skills,party,guild,shop;
	
	public MenuDialog( Label.LabelStyle style, int x,int y, GUI container, GLayer underLayer) {
		super(x,y,container,underLayer,"");
		if(GUI.ZOOM_RATIO<0)
			setY(y-25);
		dlgLayer=new GLayer();
		// Rows 0 to 5 hold the entries from party down to quit, and row 6 holds the dialog itself,
		// so navigation can step from the dialog into the list.
		int[] size={7,1};
		Browsable[][] mat=(Browsable[][]) Array.newInstance(Browsable.class,size);
		
		
		if (GUI.zoom) {
			setHeight((1+GUI.ZOOM_RATIO)*(getHeight() + GUI.fit2Density(120)));
			h=(int)((1+GUI.ZOOM_RATIO)*(GUI.fit2Density(160)));
		}
		else {
			setHeight(getHeight() + GUI.fit2Density(120));
			h=GUI.fit2Density(170);
		}
		
		advanced=new MenuItem(navigation,"action.6",style) {
			@Override
			protected void doAction() {
				if(!lock) {
					advanced();
					fastHide();
					lock=true;
					choice1.remove();
				}
			}
		};
		quit=new MenuItem(navigation,"action.0",style) {
			@Override
			public void doAction() {
				if(!lock) {
					// Yes logs out; No hides the confirmation and fastShow restores this menu with
					// focus on the quit entry.
					final BrowsableDialog quitDlg=new BrowsableDialog(Client.instance.getXCenter(),Client.instance.getYCenter(),Client.instance.getGameSpot().ui,Client.instance.getGameSpot().gui,I18N.getGUILabel("gui.button.yes"),I18N.getGUILabel("gui.button.no"),I18N.getGUILabel("gui.msg.quit")) {			
						@Override
						protected void do2ndChoice() {
							show(false,ic);
							fastShow(quit);
						}
						@Override
						protected void do1stChoice() {
							Client.instance.logout();
						}
					};
					quitDlg.opacityRate=1;
					// The menu is hidden quickly rather than through show(false), so the
					// controller stays in menu mode for the confirmation dialog.
					fastHide();
					quitDlg.show(true,ic);
					lock=true;
					choice1.remove();
				}
				
			}
		};
		Label.LabelStyle s=style;
		// Skills is tinted orange while the character's sp is nonzero.
		if(Client.instance.character.sp!=0)
			s=new Label.LabelStyle(style.font,new Color(1,.7f,0,5));
		skills=new MenuItem(navigation,"action.3",s) {	
			@Override
			public void doAction() {
				lock=true;
				choice1.remove();
				skills();
			}
		};
		
		party=new MenuItem(navigation,"action.2",style) {
			
			@Override
			public void doAction() {
				party();
			}
	
		};
		guild=new MenuItem(navigation,"action.4",style) {
			
			@Override
			public void doAction() {
				// The entry does nothing when the player's guild name is empty, and draw dims it
				// in that case.
				if(Client.instance.getPlayerInfo().guild.length()!=0) {
					lock=true;
					choice1.remove();
					guild();
				}
			}
		};
		shop=new MenuItem(navigation,"action.1",style) {
			
			@Override
			public void doAction() {
				lock=true;
				choice1.remove();
				shop();
			}
	
		};
		mat[0][0]=party;
		mat[1][0]=skills;
		mat[2][0]=shop;
		mat[3][0]=guild;
		mat[4][0]=advanced;
		mat[5][0]=quit;
		mat[6][0]=this;
		// Items are passed in bottom-to-top order; quit gets offset 0 and lies lowest, while party
		// lies highest, which matches the grid rows.
		stackMenuItems(x+GUI.getXZoomOffset(),dlgLayer,quit,advanced,guild,shop,skills,party);
		
		navigation.setWidgets(mat);
	}


	@Override
	protected float getDlgWidth() {
		// The base width is 140 density units, scaled by (1+ZOOM_RATIO) only when zoomed with a
		// non-negative ratio; for example, a ratio of 0.5 gives 210.
		return GUI.zoom ? GUI.ZOOM_RATIO < 0 ? GUI.fit2Density(140) :(1+GUI.ZOOM_RATIO)*GUI.fit2Density(140):GUI.fit2Density(140);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Z-indices are reapplied every frame, so the dialog stays at 1000 and its choice button
		// at 2000, above other actors.
		setZIndex(1000);
		choice1.setZIndex(2000);
		if(GUI.ZOOM_RATIO<0)
		{
			frame.setHeight(getHeight()*2.2f);
			choice1.setY(frame.getY()+10);
		}
		super.draw(batch,parentAlpha);
		if ( GUI.zoom ) {
			if(GUI.ZOOM_RATIO<0) {
				batch.draw(Client.book,getX(),frame.getY()+frame.getHeight()-Client.book.getHeight()/3.0f,getWidth()+20,(getHeight()));
			}
			else
				batch.draw(Client.book,getX(),getY()+getHeight()/2,getWidth()+20,(getHeight()/1.8f));
		}
		else
			batch.draw(Client.book,getX(),30+(getY()+getHeight()/2),getWidth()+20,(getHeight()/1.8f));
	}

	protected void stackMenuItems(float x,GLayer layer,BrowsableClickableLabel... labels) {
		float offset=0;
		for(BrowsableClickableLabel item:labels) {
			// The first pass finds the final itemWidth before any item is placed, so every item
			// shares the same centered x.
			itemWidth=Math.max(itemWidth,item.getTextBounds().width);
			layer.addActor(item);
		}
		
		 
		for(BrowsableClickableLabel item:labels) {
			
			item.setX(x-getWidth()/2-itemWidth/2+10);
			if(GUI.zoom) {
				if(GUI.ZOOM_RATIO<0 && GUI.hd)
					item.setY((getY()+getHeight()/2)-120*(1+GUI.ZOOM_RATIO)-offset-(GUI.fit2Density(30)-30));
				else
					item.setY((getY()+getHeight()/2)-(GUI.fit2Density(110)*(1+GUI.ZOOM_RATIO))-offset-(GUI.fit2Density(30)-30));
			}
			else
				item.setY((getY()+getHeight()/2)-GUI.fit2Density(110)-offset-(GUI.fit2Density(30)-30));
			// Each later item sits higher by 1.5 times the font size, plus 10 more when zoomed
			// without hd; a font size of 20 gives a 30-unit step.
			offset-=GUI.getFLFSize()*1.5;
			
			if(GUI.zoom&&!GUI.hd)
				offset+=-10;
		}
	}

	@Override
	public void show(boolean b,GameInputController gameCtrller) {
		ready=true;
		super.show(b);
		if(b) {
			// When showing, the controller is kept, the focus points at this dialog and the focus
			// actor is added to the game UI.
			ic=gameCtrller;
			ic.focus.widget=this;
			gameCtrller.menuMode(true);
			ic.game.ui.addActor(ic.focus);
			// stop the player while the menu is open
			ClientPlayer cp=(ClientPlayer)Client.instance.getPlayerInfo();
			if (cp.action == ClientActor.ActorAction.MOVE) {
				cp.stopMove(cp.anim.x,cp.anim.z,cp.anim.y);
			}
				
		}
		else {
			// When hiding, the focus and menu mode are cleared and ic is set to null, so onHide
			// later skips its own menuMode call.
			if(ic.focus!=null)
				ic.focus.widget=null;
			gameCtrller.menuMode(false);
			if(ic.focus!=null)
				ic.focus.remove();
			ic=null;
		}
	}


	@Override
	protected void onShow() {
		// A full show uses offsetH 65, while fastShow uses 100.
		offsetH=65;
		super.onShow();
		underlayer.attach(container);
		dlgLayer.attach(container);
	}
	

	@Override
	public void onHide() {
		super.onHide();
		dlgLayer.detach(container);
		if(ic!=null)
			ic.menuMode(false);
	}

	@Override
	public Browsable goUp() {
		// Up and down from the dialog always start at its own cell, row 6, whatever location was
		// used before.
		navigation.setLocation(6,0);
		return navigation._up();
	}
	
	@Override
	public Browsable goDown() {
		navigation.setLocation(6,0);
		return navigation._down();
	}
	
	/**
	 * Only the time is recorded; each item's draw then withholds grouping for 15000 ms.
	 */
	public void disableParty() {
		lastPartyRequest=System.currentTimeMillis();
	}
	
	public void setDisbandAllowed() {
		canLeave=true;
		canGroup=false;
		party.setText(I18N.getGUILabel("action.5"));
	}

	/**
	 * A menu label bound to a BrowsableMatrix through a qualified superclass call; chat and
	 * selection both run the dialog's first choice rather than doAction.
	 */
	public abstract class MenuItem extends BrowsableMatrix.MenuLabel {
		public MenuItem(BrowsableMatrix browsableMatrix, String text, Label.LabelStyle style) {
			browsableMatrix.super(text, style);
		}

		@Override
		public void action() {
			if(!lock)
				doAction();
		}
		
		@Override
		public void chat() {
			do1stChoice();
		}
		
		@Override
		public void selection() {
			do1stChoice();
		}

		protected abstract void doAction();
		
		@Override
		public void draw(Batch batch, float parentAlpha) {
			setZIndex(2000);
			setWidth(itemWidth);
			
			GameSpot gs=Client.instance.getGameSpot();
			GameSpot.Target target=gs.target;
			// Each item's draw recomputes the party state; grouping is checked before leaving, and
			// an i18nType of 3 turns both off.
			if(Client.instance.currentGame.info.i18nType==3) {
				canGroup=false;
				canLeave=false;
			} else
			if (target.canGroup() && (System.currentTimeMillis()-MenuDialog.lastPartyRequest)>15000L) {
				setGroupAllowed();
			 } else if(target.canLeaveGroup())
				setDisbandAllowed();	
			 else {
				canGroup=false;
				canLeave=false;
			}
				
				
			if (this==guild && Client.instance.getPlayerInfo().guild.length()==0) {
				// Lowering parentAlpha to 0.5 dims an entry that cannot be used.
				parentAlpha=.5f;
			}
			if(!canLeave&&!canGroup&&this==party) {
				parentAlpha=.5f;
			}
			else
				ready=true;
			
			// The background is drawn at itemWidth before the label text, so the text sits on top
			// of it.
			batch.draw(Client.bg,getX(),getY(),itemWidth,getHeight());
			super.draw(batch, parentAlpha);
		}

		private void setGroupAllowed() {
			party.setText(I18N.getGUILabel("action.2"));
			canGroup=true;
			canLeave=false;
		}
	}
	
	/**
	 * Detaches the layer and removes msg and frame without running onHide, so lock and menu mode
	 * stay as they are.
	 */
	public void fastHide() {
		dlgLayer.detach(Client.instance.getGameSpot().ui);
		setVisible(false);
		msg.remove();
		frame.remove();
	}
	
	/**
	 * Re-adds the frame and choice button, clears lock and re-enters menu mode through the static
	 * controller, focusing on w.
	 */
	public void fastShow(Browsable w) {
		dlgLayer.attach(Client.instance.getGameSpot().ui);
		setVisible(true);
		offsetH=100;
		Client.instance.getGameSpot().ui.addActor(frame);
		lock=false;
		GameSpot.ioCtrller.menuMode(true);
		ic=GameSpot.ioCtrller;
		GameSpot.ioCtrller.focus.widget=w;
		Client.instance.getGameSpot().ui.addActor(choice1);
		GameSpot.ioCtrller.game.ui.addActor(GameSpot.ioCtrller.focus);
	}
	
	public abstract void shop();
	public abstract void skills();
	public abstract void party();
	public abstract void guild();
	public abstract void advanced();


}
