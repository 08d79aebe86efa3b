/*
 * Shows a status and settings dialog over the game. It lists experience and faith, plus clickable
 * labels that cycle the talent, inventory mode, pad side (Android only) and chat channel, saving
 * each change to Conf. Browsable links let the focus move vertically through the dialog and its
 * labels in a ring, while left and right stay in place. show(true, controller) must run before any
 * channel action, since that action reaches the telex through ic. onShow adds and lays out the
 * actors, and onHide removes the same set.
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
import net.valrofen.BrowsableClickableLabel;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;
import net.valrofen.util.Conf;

public class AdvDialog extends GDialog implements Browsable {
	/**
	 * Going up from the dialog leads to the talent label and going down leads to the channel
	 * label, closing the ring.
	 */
	public @Override Browsable goLeft() { return this; }
	public @Override Browsable goRight() { return this; }
	public @Override Browsable goUp() { return ability; }
	public @Override Browsable goDown() { return channel; }
	public @Override void action1() { action(); }
	public @Override void action2() { action(); }
	
    /**
     * Fires a synthetic click at zero coordinates on currentButton through the click listener cl.
     */
    private void action() {
        InputEvent evt = new InputEvent();
        evt.setTarget(currentButton);
        cl.clicked(evt, 0, 0);
	}

	protected TextButton choice3;
    protected TextButton choice4;
    protected TextButton currentButton;
    
    public Label account;
    public Label inventory;
    public Label ctrl;
    public Label talent;
    public Label faith;
    BrowsableClickableLabel ability;
    BrowsableClickableLabel mode;
    BrowsableClickableLabel pad;
    public Label chat;
    BrowsableClickableLabel channel;
    public boolean first = true;
    protected GameInputController ic;

    public AdvDialog(Label.LabelStyle active, int x, int y, GUI container, GLayer underLayer) {
        super(x, y, container, underLayer, "");

        monoChoice = true;
        opacityRate = 1;

        // Extra height, scaled to screen density, makes room for the label rows.
        h += GUI.fit2Density(180);

        choice3 = new TextButton("Chat", GUI.skin);
        // Focus and getBounds use choice1.
        currentButton = choice1;

        // Truncates the progress to two decimals: xp 1234 against 5000 gives 1234*10000/5000 =
        // 2468, shown as 24.68.
        float p = ((int)(Client.instance.character.xp*10000f/Client.instance.character.nextlvl()))/100f;
        account = new Label("EXP : "+ Client.instance.character.xp+"/"+ Client.instance.character.nextlvl()+" ("+p+" %)", GUI.skin);
        inventory = new Label(I18N.getGUILabel("label.inventory"), GUI.skin);
        talent = new Label(I18N.getGUILabel("label.talent"), GUI.skin);
        ctrl = new Label(I18N.getGUILabel("label.ctrl"), GUI.skin);
        // Shows challenges[23][1] as a whole percentage.
        faith = new Label(I18N.getGUILabel("gui.label.faith")+" : "+(int)Client.instance.character.challenges[23][1]+" %", GUI.skin);
        ability = new BrowsableClickableLabel("label.inventory", active) {
			// The up and down links form a ring whose path includes pad only on Android, where pad
			// is shown.
			public Browsable goUp() { return (GUI.android || GUI.fakeAndro) ? pad : mode; }
			public Browsable goRight() { return ability; }
			public Browsable goLeft() { return ability; }
			public Browsable goDown() { return AdvDialog.this; }
			public void action2() {
				// Wraps the talent index: with three talents, index 2 advances to 0.
				Client.instance.character.talent++;
				if(Client.instance.character.talent == Client.instance.character.talents.length) Client.instance.character.talent = 0;
				ability.setText(I18N.getAssetLabel("talent."+Client.instance.character.talents[Client.instance.character.talent]));
                // Switches to channel 0 only to send the talent command, then restores the
                // previous channel.
                int lastChannel = Conf.getChatMode();
                Conf.setChatChannel(0);
                Client.instance.say("!tal@"+Client.instance.character.talent);
                Conf.setChatChannel(lastChannel);
			}
			public void action1() { action2(); }
		};
        ability.setText(I18N.getAssetLabel("talent."+Client.instance.character.talents[Client.instance.character.talent]));
        mode = new BrowsableClickableLabel("label.inventory", active) {
			public Browsable goUp() { return channel; }
			public Browsable goRight() { return mode; }
			public Browsable goLeft() { return mode; }
			public Browsable goDown() { return (GUI.android || GUI.fakeAndro) ? pad : ability; }
			@Override
			public void action2() {
				// Toggles between farm and combat mode and persists the choice immediately.
				if(Conf.isInvFarMode()){
					mode.setText(I18N.getGUILabel("label.mode.combat"));
					Conf.setInvMode(false);
				}
				else {
					mode.setText(I18N.getGUILabel("label.mode.farm"));
					Conf.setInvMode(true);
				}
				Conf.save();
			}
			public void action1() { action2(); }
		};
        mode.setText(I18N.getGUILabel(Conf.isInvFarMode() ? "label.mode.farm" : "label.mode.combat"));
        pad = new BrowsableClickableLabel("label.ctrl", active) {
			public Browsable goUp() { return mode; }
			public Browsable goRight() { return pad; }
			public Browsable goLeft() { return pad; }
			public Browsable goDown() { return ability; }
			@Override
			public void action2() {
				if(Conf.isCtrlLeft()){
					pad.setText(I18N.getGUILabel("label.ctrl.right"));
					Conf.setCtrlPad(false);
				}
				else {
					pad.setText(I18N.getGUILabel("label.ctrl.left"));
					Conf.setCtrlPad(true);
				}
				Conf.save();
				// Moves the direction pad to its home position on the newly chosen side.
				Client.instance.getGameSpot().controls.setDirPadToHome();
			}
			public void action1() { action2(); }
		};
        pad.setText(I18N.getGUILabel(Conf.isCtrlLeft() ? "label.ctrl.left" : "label.ctrl.right"));
        chat = new Label(I18N.getGUILabel("chat.channel")+" : ", GUI.skin);
        channel = new BrowsableClickableLabel("label.inventory", active) {
			public Browsable goUp() { return AdvDialog.this; }
			public Browsable goRight() { return channel; }
			public Browsable goLeft() { return channel; }
			public Browsable goDown() { return mode; }
			@Override
			public void action2() {
		        // Cycles the channel 0 to 1 to 2 and back to 0, and any other value jumps to 1.
		        // Entering channel 2 hides the telex; leaving it shows the telex minimized.
		        if(Conf.getChatMode() == 2) {
		        	Conf.setChatChannel(0);
		        	ic.game.telex.showMin();
		        	channel.setText(Conf.getChatLabel(0));
		        }
		        else if(Conf.getChatMode() == 1) {
		            Conf.setChatChannel(2);
		            channel.setText(Conf.getChatLabel(2));
		            ic.game.telex.showNone();
		        }
		        else if(Conf.getChatMode() == 0) {
		            Conf.setChatChannel(1);
		            channel.setText(Conf.getChatLabel(1));
		        }
		        else {
		            Conf.setChatChannel(1);
		            channel.setText(Conf.getChatLabel(1));
		        }
		        Conf.save();
			}
			public void action1() { action2(); }
		};
		channel.setText(Conf.getChatLabel(Conf.getChatMode()));
	}

	@Override
    public Rectangle getBounds(Rectangle dim) {
        // Reports the current button's bounds as the focus rectangle, written into the caller's
        // rectangle.
        dim.x = currentButton.getX();
        dim.y = currentButton.getY();
        dim.width = currentButton.getWidth();
        dim.height = currentButton.getHeight();
        return dim;
    }

    @Override protected void onHide() {
        if(choice3 != null) choice3.remove();
        if(choice4 != null) choice4.remove();
        account.remove();
        chat.remove();
        channel.remove();
        inventory.remove();
        // ctrl and pad are removed only where onShow added them.
        if(GUI.android || GUI.fakeAndro) {
        	ctrl.remove();
        	pad.remove();
        }
        mode.remove();
        talent.remove();
        ability.remove();
        faith.remove();
        super.onHide();
    }

    @Override protected float getDlgWidth() {
		// Width rules: low density without zoom gives 250. Low density with zoom gives 250*(r+1),
		// plus 40 when r < 0; for example, r = 0.2 gives 300. High density gives 360, or 360*(r+1)
		// when zoom is on with r >= 0.
		float f = 250f;
		if(GUI.isLowDensity()) {
			if(GUI.zoom) {
				if(GUI.ZOOM_RATIO<0)f=250f*(GUI.ZOOM_RATIO+1f)+40f;
				else f=250f*(GUI.ZOOM_RATIO+1f);
			}
		}
		else {
			if(GUI.zoom) {
				if(GUI.ZOOM_RATIO<0)f=360f;
				else f=360f*(GUI.ZOOM_RATIO+1f);
			}
			else f=360f;
		}
		return f;
	}

    @Override protected void onShow() {
        super.onShow();

        setY(getOriginY()+10f);

        container.addActor(account);
        container.addActor(chat);
        container.addActor(channel);
        container.addActor(inventory);
        container.addActor(mode);
        if(GUI.android || GUI.fakeAndro) {
        	container.addActor(ctrl);
        	container.addActor(pad);
        }
        container.addActor(talent);
        container.addActor(ability);
        container.addActor(faith);

        GlyphLayout layout = new GlyphLayout();
        // Centers the account line using its measured width, plus a 10-pixel offset. Every later
        // row starts at account's x, one offset below the row above, with each clickable label
        // placed just past its caption's measured width.
        layout.setText(account.getStyle().font, account.getText());
        account.setX(getX() + getDlgWidth()/2f - layout.width/2f + 10f);
        account.setY(getY() + GUI.fit2Density(65));
        float off = GUI.FIT2DENSITY_30;
        if(GUI.hd) off = GUI.FIT2DENSITY_45;

        chat.setX(account.getX());
        chat.setY(account.getY()-off);
        layout.setText(chat.getStyle().font, chat.getText());
        channel.setX(account.getX()+layout.width);
        channel.setY(account.getY()-off);

        inventory.setX(account.getX());
        inventory.setY(channel.getY()-off);
        layout.setText(inventory.getStyle().font, inventory.getText());
        
        mode.setX(inventory.getX()+layout.width);
        mode.setY(channel.getY()-off);
        
        // Tracks the lowest row so the talent row sits below pad when pad is present.
        Actor lastItem = mode;
        if(GUI.android || GUI.fakeAndro) {
        	ctrl.setX(account.getX());
        	ctrl.setY(mode.getY()-off);
        	layout.setText(ctrl.getStyle().font, ctrl.getText());
        	
        	pad.setX(ctrl.getX()+layout.width);
        	pad.setY(mode.getY()-off);
        	lastItem = pad;
        }

        talent.setX(account.getX());
        talent.setY(lastItem.getY()-off);
        layout.setText(talent.getStyle().font, talent.getText());
        ability.setX(talent.getX()+layout.width);
        ability.setY(lastItem.getY()-off);
        
        faith.setX(account.getX());
        faith.setY(ability.getY()-off);

        // Lifts choice1 above the rows by a density-scaled step, plus 80 on higher density or 10
        // on low density. It then gets a fixed scaled width and is centered like the account line.
        choice1.setY(choice1.getY()+GUI.FIT2DENSITY_70);
        if(!GUI.isLowDensity()) {
        	choice1.setY(choice1.getY()+ 80f);
        }
        else {
        		choice1.setY(choice1.getY()+ 10f);
        }
        float w=GUI.fit2Density(90);
        choice1.setWidth(w);
        choice1.setX(getX()+getDlgWidth() /2f - choice1.getWidth() /2f + 10f);
    }

    @Override public void chat() { do1stChoice(); }
    @Override public void selection() { do1stChoice(); }

    @Override protected void do1stChoice() {
    }

    @Override protected void do2ndChoice() {
    }

    protected void doOthers(Actor arg) {

    }
    
	/**
	 * On true, stores the controller, puts focus on this dialog, enters menu mode and stops any
	 * player movement. On false, reverses those steps and drops ic, so it relies on an earlier
	 * show(true).
	 */
	public void show(boolean b, GameInputController imputCtrller) {
		super.show(b);
		if (b) {
			ic = imputCtrller;
			ic.focus.widget = this;
			ic.menuMode(true);
			ic.game.ui.addActor(ic.focus);

			// free anim lock
			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			// Stops the player at its current animated position while the menu holds input.
			if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE) {
				cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			}
			ic.clear();
		}
		else {
			ic.focus.widget = null;
			ic.menuMode(false);
			ic.focus.remove();
			ic = null;
		}
	}
}
