/*
 * A dialog, left abstract for subclasses, that asks for a clan name in one field placed between a
 * message label and a row of two buttons. currentButton tracks the highlighted button. Left and
 * right toggle it between choice1 and choice2, and up or down move to the clan field, whose
 * handler returns focus with choice1 highlighted. Both action methods fire a synthetic click on
 * currentButton through the base listener cl.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

public abstract class CreateClanDialog extends GDialog implements Browsable
{	
	public final Label account = new Label("", GUI.skin);
	public boolean first = true;
	
	protected GameInputController ic;
	protected TextButton currentButton;
	public TextFieldHandler clan;
	
	public CreateClanDialog(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg)
	{
		// An empty message goes to the base dialog because msg is shown by the account label
		// placed in onShow.
		super(x, y, container, underLayer, choice1, choice2, "");
		
		opacityRate = 1f;
		account.setText(msg); 
		// Extra height for the label and field, with 30 more outside low density.
		h += GUI.FIT2DENSITY_45;
		if (!GUI.isLowDensity()) h += 30;
				
		currentButton = this.choice1;		
				
		clan = new TextFieldHandler(false){

			@Override
			public Browsable goUp() {
				currentButton = CreateClanDialog.this.choice1;
				return CreateClanDialog.this;
			}

			@Override
			public Browsable goRight() {			
				return clan;
			}

			@Override
			public Browsable goLeft() {			
				return clan;
			}

			@Override
			public Browsable goDown() {
				currentButton = CreateClanDialog.this.choice1;
				return CreateClanDialog.this;
			}

			@Override
			public String format(String value) {			
				// Keeps at most 8 characters, then trims: "  abcdefghij" becomes "abcdef". Unlike
				// the account dialog, nothing is remembered.
				return (value.length() > 8 ? value.substring(0, 8): value).trim();
			}

			@Override
			public void action1() {
				VKeyBoard vk = new VKeyBoard(){					
					@Override
					public void done()
					{
						super.done();
						format();
					}
				};
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, clan.tf, ic, false, clan);				
			}
		};				
				
		// Registers a keyboard context for clan.tf. Its setup opens an 8-character keyboard and
		// hands controller focus to the clan handler, reading ic, which only show(true, ...) sets.
		VKeyBoard.reset();
		VKeyBoard.VKContext vkc = new VKeyBoard.VKContext(){
			@Override
			public void setup() {				
				VKeyBoard vk = new VKeyBoard();
				VKeyBoard.instance = vk;
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, clan.tf, ic, false, clan);
				ic.focus.widget = clan;
				ic.focusEnabled = true;
			}			
		};
		VKeyBoard.setContext(vkc, clan.tf);
		clan.tf.setText("");	
	}
				
	@Override
	public Browsable goLeft()
	{
		// Any button other than choice2 switches to choice2, so left and right both toggle.
		if (currentButton == choice2) currentButton = choice1;
		else currentButton = choice2;		
		return this;
	}

	@Override
	public Browsable goRight()
	{		
		if (currentButton == choice2) currentButton = choice1;
		else currentButton = choice2;			
		return this;
	}
	
	@Override
	public Browsable goUp()
	{		
		// From either button, up and down both lead to the clan field.
		return currentButton == choice1 || currentButton == choice2 ? clan : this;
	}
	
	@Override
	public Browsable goDown()
	{		
		return currentButton == choice1 || currentButton == choice2 ? clan : this;
	}
	
	/**
	 * Chat and selection inputs are ignored by this dialog.
	 */
	@Override
	public void chat()
	{		
	}
	
	@Override
	public void selection()
	{		
	}
	
	@Override
	public void action1()
	{
		action();
	}
	
	@Override
	public void action2()
	{
		action();
	}
	
	private void action()
	{
		InputEvent evt = new InputEvent();
		evt.setTarget(currentButton);
		cl.clicked(evt, 0, 0);
	}
	
	@Override
	public Rectangle getBounds(Rectangle dim)
	{
		dim.x = currentButton.getX();
		dim.y = currentButton.getY();
		dim.width = currentButton.getWidth();
		dim.height = currentButton.getHeight();		
		return dim;
	}
	
	@Override
	protected void onHide()
	{
		clan.tf.remove();
		account.remove();				
		super.onHide();
	}
	
	@Override
	protected float getDlgWidth() 
	{
		return super.getDlgWidth() * 1.6f;
	}
	
	@Override
	protected void onShow()
	{
		setY(getOriginY() + 10f);
		super.onShow();		
		container.addActor(clan.tf);
		container.addActor(account);
		GlyphLayout layout = new GlyphLayout();
		layout.setText(account.getStyle().font, account.getText());
		// Centres the message over the dialog width with a 10 unit shift; the field below is
		// centred the same way.
		account.setX(getX() + getDlgWidth() / 2 - layout.width / 2 + 10);
		account.setY(getY() + GUI.fit2Density(50));
		
		if (GUI.hd) clan.tf.setWidth(220);
		else clan.tf.setWidth(140);
		// Zoom scales the field: 140 wide with ZOOM_RATIO 0.5 becomes 210.
		if (GUI.zoom) clan.tf.setWidth(clan.tf.getWidth() * (1 + GUI.ZOOM_RATIO));
		clan.tf.setX(getX() + getDlgWidth() / 2 - clan.tf.getWidth() / 2 + 10);
		clan.tf.setY(getY());
		
		choice1.setY(choice1.getY() + 30f);
		choice2.setY(choice2.getY() + 30f);
		
		// HD lifts the buttons 20 more. Zoom, checked only when not HD, lowers them 15 and raises
		// the label 5.
		if (GUI.hd)
		{
			choice1.setY(choice1.getY() + 20f);
			choice2.setY(choice2.getY() + 20f);
		}
		else if (GUI.zoom)
		{
			account.setY(account.getY() + 5);
			choice1.setY(choice1.getY() - 15f);
			choice2.setY(choice2.getY() - 15f);
		}
		
		choice1.setX(choice1.getX() - GUI.FIT2DENSITY_5);		
		choice2.setX(choice2.getX() - GUI.FIT2DENSITY_5);									
		
		// For the width, zoom takes priority over HD. HD also nudges choice1 15 left, and the
		// plain case moves both buttons 8 right.
		float w = 80f;
		if (GUI.zoom) w = GUI.fit2Density(130);
		else if (GUI.hd) 
		{
			w = GUI.fit2Density(100);
			choice1.setX(choice1.getX() - 15f);
		}
		else
		{
			choice1.setX(choice1.getX() + 8f);
			choice2.setX(choice2.getX() + 8f);
		}
		
		choice1.setWidth(w);
		choice2.setWidth(w);		
	}
	
	public void show(boolean b, GameInputController imputCtrller)
	{
		super.show(b);
		if (b)
		{
			ic = imputCtrller;
			ic.focus.widget = this;								
			ic.menuMode(true);
			ic.game.ui.addActor(ic.focus);											
			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE) cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			ic.clear();
		}
		else
		{
			ic.focus.widget = null;				
			ic.menuMode(false);
			ic.focus.remove();
			ic = null;			
		}
	}
}
