/*
 * A dialog with two rows of buttons and an account-name field, left abstract so subclasses supply
 * what the third and fourth buttons do. currentButton tracks the highlighted button for controller
 * navigation. Left and right swap within a row, while up and down move between the rows and the
 * account field, whose handler hands focus back to the dialog. Both action methods fire a
 * synthetic click on currentButton through the base dialog's listener cl.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

public abstract class ClanDialog extends GDialog implements Browsable
{	
	public final Label accountLabel = new Label("", GUI.skin);
	public boolean first = true;
	
	public TextFieldHandler account;
	protected TextButton choice3, choice4;
	protected TextButton currentButton;
	protected GameInputController ic;
	
	/**
	 * Shared by every instance: the last formatted account name, used to prefill the field when
	 * the game target carries no info.
	 */
	private static String lastUser = "";
	
	public ClanDialog(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, 
			String choice3, String choice4, String msg)
	{
		super(x, y, container, underLayer, choice1, choice2, msg);
		
		opacityRate = 1f;
		accountLabel.setText(I18N.getGUILabel("gui.label.user"));
		
		// Extra height for the label, the account field and the second button row laid out in
		// onShow.
		h += GUI.fit2Density(100);
		
		this.choice3 = new TextButton(choice3, GUI.skin);
		this.choice4 = new TextButton(choice4, GUI.skin);				
		currentButton = this.choice1;
				
		account = new TextFieldHandler(false){

			@Override
			public Browsable goUp() {
				currentButton = ClanDialog.this.choice1;
				return ClanDialog.this;
			}

			@Override
			public Browsable goRight() {			
				return account;
			}

			@Override
			public Browsable goLeft() {			
				return account;
			}

			@Override
			public Browsable goDown() {
				currentButton = ClanDialog.this.choice3;
				return ClanDialog.this;
			}

			@Override
			public String format(String value) {			
				// Keeps at most 8 characters, then trims, and remembers the result: "  abcdefghij"
				// becomes "  abcdef", then "abcdef".
				lastUser = (value.length() > 8 ? value.substring(0, 8): value).trim();
				return lastUser;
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
				VKeyBoard.instance = vk;
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, account.tf, ic, false, account);				
			}
		};				
				
		// Registers a keyboard context for account.tf. Its setup opens an 8-character keyboard on
		// the field and hands controller focus to the account handler, reading ic, which only
		// show(true, ...) sets.
		VKeyBoard.reset();
		VKeyBoard.VKContext vkc = new VKeyBoard.VKContext(){
			@Override
			public void setup() {				
				VKeyBoard vk = new VKeyBoard();
				VKeyBoard.instance = vk;
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, account.tf, ic, false, account);
				ic.focus.widget = account;
				ic.focusEnabled = true;
			}			
		};
		VKeyBoard.setContext(vkc, account.tf);
		// A name from the current target takes priority over the name last typed.
		if (Client.instance.getGameSpot().target.info != null) account.tf.setText(Client.instance.getGameSpot().target.info.user);
		else account.tf.setText(lastUser);			
	}
				
	@Override
	public Browsable goLeft()
	{
		// Swaps choice1 with choice2 and choice3 with choice4; goRight makes the same swaps, so
		// both directions toggle.
		if (currentButton == choice2) currentButton = choice1;
		else if (currentButton == choice1) currentButton = choice2;
		else if (currentButton == choice4) currentButton = choice3;
		else if (currentButton == choice3) currentButton = choice4;
		
		return this;
	}

	@Override
	public Browsable goRight()
	{
		if (currentButton == choice1) currentButton = choice2;
		else if (currentButton == choice2) currentButton = choice1;
		else if (currentButton == choice3) currentButton = choice4;
		else if (currentButton == choice4) currentButton = choice3;
		
		return this;
	}
	
	@Override
	public Browsable goUp()
	{
		Browsable ret = this;
		
		// From the choice3/choice4 row, up goes to the account field; from choice1 or choice2 it
		// moves to the same column in the other row.
		if (currentButton == choice3 || currentButton == choice4) ret = account;
		else
		{
			if (currentButton == choice1) currentButton = choice3;
		
			if (currentButton == choice2) currentButton = choice4;
		}
				
		return ret;
	}
	
	@Override
	public Browsable goDown()
	{
		Browsable ret = this;
		
		// Mirror of goUp: the choice1/choice2 row leads to the account field, and the other row
		// drops to the same column.
		if (currentButton == choice1 || currentButton == choice2) ret = account;
		else
		{
			if (currentButton == choice3) currentButton = choice1;
		
			if (currentButton == choice4) currentButton = choice2;
		}
				
		return ret;
	}
	
	@Override
	public void chat()
	{
		do1stChoice();	
	}
	
	@Override
	public void selection()
	{
		do1stChoice();		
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
		// A new event targeting the highlighted button is passed to the base listener at local
		// point (0, 0), as if it were clicked.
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
		choice3.remove();
		choice4.remove();
		account.tf.remove();
		accountLabel.remove();
		super.onHide();
	}
	
	@Override
	protected float getDlgWidth() 
	{
		// Normal density gives 334 and low density 250; with zoom and ZOOM_RATIO 0.5 these become
		// 501 and 375, and a negative ratio leaves them unscaled.
		float ret = 334f;
		if (GUI.isLowDensity()) ret = 250f;
		if (GUI.zoom && GUI.ZOOM_RATIO >= 0) ret *= GUI.ZOOM_RATIO + 1f;		
		return ret;
	}
	
	@Override
	protected void onShow()
	{
		// Detaching before super.onShow and attaching afterwards keeps repeated shows from
		// stacking listeners and uses whatever cl holds after the base setup.
		if (cl != null) {
			choice3.removeListener(cl);
			choice4.removeListener(cl);
		}
		super.onShow();
		choice3.addListener(cl);
		choice4.addListener(cl);	
		
		setY(getOriginY() + 10f);	
		container.addActor(choice3);		
		container.addActor(choice4);
		container.addActor(account.tf);
		container.addActor(accountLabel);
		GlyphLayout layout = new GlyphLayout();
		layout.setText(accountLabel.getStyle().font, accountLabel.getText());
		// Centres the label with a 10 unit shift: dialog width 334 and text width 100 put it at
		// getX() + 127.
		accountLabel.setX(getX() + getDlgWidth() / 2 - layout.width / 2 + 10);
		accountLabel.setY(getY() + GUI.fit2Density(65));
		account.tf.setWidth(GUI.FIT2DENSITY_17 * 8);
		if (GUI.zoom) account.tf.setWidth(account.tf.getWidth() * (1 + GUI.ZOOM_RATIO));
		account.tf.setX(getX() + getDlgWidth() / 2 - account.tf.getWidth() / 2 + 10);
		account.tf.setY(getY() + GUI.fit2Density(20));
		
		choice1.setY(choice1.getY() + GUI.FIT2DENSITY_60);
		choice2.setY(choice2.getY() + GUI.FIT2DENSITY_60);
		
		if (GUI.hd)
		{
			choice1.setY(choice1.getY() + 50f);
			choice2.setY(choice2.getY() + 50f);
		}
				
		choice3.setY(choice1.getY() + GUI.FIT2DENSITY_50);				
		choice4.setY(choice3.getY());
		
		float w = GUI.fit2Density(90);
		choice1.setX(getX() + 30f);
		choice2.setX(getX() + getDlgWidth() - w  - 10f);
		if (GUI.zoom)
		{
			int cste = 40;
			// Under zoom the buttons widen by cste and choice2 shifts left by the same amount, so
			// its right edge stays put; a negative ratio narrows them by 30 instead.
			if (GUI.ZOOM_RATIO < 0) cste = -30;
			w += cste;
			choice2.setX(choice2.getX() - cste);
		}
		choice1.setWidth(w);
		choice2.setWidth(w);
		choice3.setWidth(w);
		choice4.setWidth(w);		
		// The second row reuses the first row's x positions, so the columns line up.
		choice4.setX(choice2.getX());
		choice3.setX(choice1.getX());
		
		if (GUI.zoom)
		{
			account.tf.setY(account.tf.getY() - 10f);
			if (GUI.hd)
			{				
				choice4.setY(choice4.getY());
				choice3.setY(choice3.getY());
			}			
			else
			{
				choice4.setY(choice4.getY() - 20f);
				choice3.setY(choice3.getY() - 20f);
			}
			choice2.setY(choice2.getY() - 20f);
			choice1.setY(choice1.getY() - 20f);
		}
	}

	@Override
	protected void doOthers(Actor arg) 
	{
		if (arg == choice3) do3rdChoice();
		else if (arg == choice4) do4thChoice();		
	}
	
	protected abstract void do3rdChoice();
	
	protected abstract void do4thChoice();
	
	public void show(boolean b, GameInputController imputCtrller)
	{
		super.show(b);
		if (b)
		{
			// Focuses this dialog in menu mode, stops the player if it is walking, then clears the
			// controller.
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
			// Requires a prior show(true, ...), since ic is null otherwise.
			ic.focus.widget = null;				
			ic.menuMode(false);
			ic.focus.remove();
			ic = null;			
		}
	}
}
