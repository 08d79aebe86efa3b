/*
 * Runs a six-card gamble inside a browsable dialog, laid out as a three-column, two-row grid. The
 * top row holds numeric cards. The bottom row holds a bank value, a reward item and a multiplier
 * quantity. The player turns cards through `action`, which spends gems and sends a game action,
 * and the revealed values come back through `notify`. `notify` also moves the shared `state`
 * through RUN, WIN, CLOSE, LOST and ENDED. `state` is read by every card's drawing and input code
 * and by the overlay, and ENDED stores the reward in the inventory. Layout actors are created in
 * `onShow` and removed in `onHide`.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;

public abstract class CardDlg extends BrowsableDialog {
	
	private static final int MATRIX_WIDTH = 3;
	private static final int MATRIX_HEIGHT = 2;
	private static final String EVANESCENCE_FONT = "evanescence-font";

	public static CardDlg instance ;
	public static boolean inGame = false ;
	
	public static boolean displayed;
	
	/**
	 * LOST and ENDED lock navigation and input. CLOSE blocks further turns until `notify` decides
	 * between WIN and ENDED.
	 */
	enum State {RUN,LOST,WIN,CLOSE, ENDED};
	WinOverlay winOverlay;
	Texture card, cardEmpty ;
	GFrame bankFrame, rewardFrame,multiplicatorFrame,cardsFrame;
	State state = State.RUN;
	
	/**
	 * Indexed as [column][row], three columns of two. Only the middle bottom card is non-numeric,
	 * so it draws an item texture instead of digits. Each `Card` constructor reads and bumps
	 * `cardCounter`, and this initializer runs before the one on the next line, so the
	 * construction order gives the cards xIdx/yIdx equal to their own matrix indices.
	 */
	Card[][] cardMatrix = { {new Card(true), new Card(true)}, {new Card(true), new Card(false)}, {new Card(true), new Card(true)}};
	/**
	 * Reset to zero after the six cards above have used it during construction.
	 */
	private byte cardCounter = 0 ;
	
	Label.LabelStyle digit;
	GameSpot.Control controls;
	GameSpot.StatFrame statFrame;
	GameSpot gameSpot ;
	private int skillX;
	private int skillY;
	float space;
	
	Label bank,reward,multiplicator;
	
	/**
	 * Wraps forward inside 0..lim-1, so for lim 3 the values 0, 1, 2 step to 1, 2, 0.
	 */
	private int incrementCoord(int actual, int lim) {
		return actual < lim-1 ? actual+1 : 0;
	}
	
	
	/**
	 * Wraps backward, so for lim 2, 0 steps to 1 and 1 steps to 0.
	 */
	private int decrementCoord(int actual, int lim) {
		return actual>0 ? actual-1 : lim-1;
	}
	
	
	private void dealCard(int i, int j) {
		// Splits the leftover width into four equal gaps around three columns. With a dialog width
		// of 300 and a card width of 80, the gap is 15, and column 1 starts at 95 + 15 + 10 past
		// the dialog's x.
		space = (getDlgWidth()-(cardMatrix[i][j].getWidth()*3))/4 ;
		cardMatrix[i][j].setX(i*(cardMatrix[i][j].getWidth()+space) + getX() + space+10);
		cardMatrix[i][j].setY(j*(cardMatrix[i][j].getHeight()+GUI.fit2Density(10)) + getY()  - 40 -25);
		container.addActor(cardMatrix[i][j]);
		
	}
	
	
	/**
	 * Stores the cursor in `skillX`/`skillY`, which `Card` navigation reads as its starting point.
	 * It also moves keyboard or pad focus to that card and flags the control bar slot as changed.
	 */
	private Card setAndGetCurrentSkillButton(int x, int y) {
		Client.instance.getGameSpot().controls.slotChanged = true;
		skillX= x ; skillY = y;
		ic.focus.widget = cardMatrix[x][y];
		ic.focusEnabled = true;
		return  cardMatrix[x][y];
	}
	
	public CardDlg(GameSpot game,int x, int y, GUI container , GLayer underLayer, String choice1, String choice2, String msg) {
		super(x,y,container,underLayer,choice1,choice2,"");
		digit = game.xpStyle ;
		controls = game.controls;
		statFrame = game.statFrame;
		gameSpot = game;
		opacityRate = 1.0f;
		this.setHeight(getHeight()+156-55+GUI.fit2Density(55));
		h = 156 + GUI.fit2Density(60) ;
		bank = new Label(I18N.getGUILabel("gui.card.bank"), GUI.skin,EVANESCENCE_FONT,Color.BLACK);
		reward = new Label(I18N.getGUILabel("gui.card.reward"), GUI.skin,EVANESCENCE_FONT,Color.BLACK);
		multiplicator = new Label(I18N.getGUILabel("gui.card.mul"), GUI.skin,EVANESCENCE_FONT,Color.BLACK);
		multiplicator
        .addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x,
                                        float y) {
                                // Each label sits over a bottom-row card, so clicking the label
                                // turns that card.
                                cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].action();
                        }
        });
		reward
		.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x,
                                        float y) {
                                cardMatrix[1][MATRIX_HEIGHT-1].action();
                        }
        });
		bank
		.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x,
                                        float y) {
                                cardMatrix[0][MATRIX_HEIGHT-1].action();
                        }
        });
	}
	
	/**
	 * Card numbers 1 to 6 fill the top row left to right, then the bottom row. Any other number
	 * sets nothing, but the state checks below still run.
	 */
	public void notify (byte card, byte val) {
		switch (card) {
		case 1: setVal(cardMatrix[0][0],val); break;
		case 2: setVal(cardMatrix[1][0],val); break;
		case 3: setVal(cardMatrix[2][0],val); break;
		case 4: setVal(cardMatrix[0][1],val); break;
		case 5: setVal(cardMatrix[1][1],val); break;
		case 6: setVal(cardMatrix[2][1],val); break;
		}
		if (isLost()) {
			state = State.LOST;
			// A loss parks focus on the dialog itself, and the navigation overrides then keep it
			// there.
			gameSpot.ioCtrller.focus.widget = this;
		} else {
			if (state == State.RUN && isWon()) {
				Client.perfectEffect.start();
				state = State.WIN;
			}
			// CLOSE is set by `action` once the bank and any top card are turned. A winning reveal
			// ends the game only when all three bottom cards are turned; otherwise play goes back
			// to WIN so the remaining bottom cards can be turned.
			if (state == State.CLOSE && isWon()){
			if (isEnded()) {
				state = State.ENDED;
				gameSpot.ioCtrller.focus.widget = this;
			} else {
				state = State.WIN;
			}}
			if (state == State.ENDED) {
				// On ENDED, the multiplier card's value becomes the quantity and the reward card's
				// value becomes the item id, both stored and put on the slot bar.
				byte quty = (byte)  cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].valNum ;
				short itmId = cardMatrix[1][MATRIX_HEIGHT-1].valNum ;
				Client.instance.character.storeInInventory((byte) 1,itmId,quty,(byte) 0,true);
				controls.inventorySlotBar.addToBar(itmId, (byte) 1, quty);
			}
		}
	}


	@Override
	protected float getDlgWidth() {
		// Scales the grid width by 1.2, or by 2 when zoomed. For a card 60 wide that gives (75 × 3
		// + FIT2DENSITY_30) × 1.2. A negative zoom ratio replaces this with a fixed 400 in HD or
		// 300 otherwise.
		float rw = 1.2f ;
		if (GUI.zoom) rw = 2 ;
		float w2 = ((Client.card.getWidth()+15)*MATRIX_WIDTH+GUI.FIT2DENSITY_30)*rw;
		if (GUI.ZOOM_RATIO<0) if (GUI.hd) w2= 400 ; else w2= 300f;
		return w2;
	}


	@Override
	protected void onShow() {
		cardCounter = 0 ;
		super.onShow();
		// Cards are positioned only here, because their coordinates depend on the dialog position
		// set by `super.onShow()`.
		for (int i = 0; i<cardMatrix.length ; i++) {
			for (int j = 0; j<cardMatrix[0].length ; j++) {
				dealCard(i, j);
			}
		}
		// Each bottom frame traces its card minus 22 wide and 25 high. The cards frame below spans
		// from the first to the last top-row column.
		bankFrame = new GFrame((int) cardMatrix[0][MATRIX_HEIGHT-1].getX(),(int) cardMatrix[0][MATRIX_HEIGHT-1].getY(),(int) cardMatrix[0][MATRIX_HEIGHT-1].getWidth()-22,(int) cardMatrix[0][MATRIX_HEIGHT-1].getHeight()-25,true);
		rewardFrame = new GFrame((int) cardMatrix[1][MATRIX_HEIGHT-1].getX(),(int) cardMatrix[1][MATRIX_HEIGHT-1].getY(),(int) cardMatrix[1][MATRIX_HEIGHT-1].getWidth()-22,(int) cardMatrix[1][MATRIX_HEIGHT-1].getHeight()-25,true);
		multiplicatorFrame = new GFrame((int) cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].getX(),(int) cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].getY(),(int)  cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].getWidth()-22,(int) cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].getHeight()-25,true);
		cardsFrame = new GFrame((int) cardMatrix[0][0].getX(),(int) cardMatrix[0][0].getY(),(int) (cardMatrix[MATRIX_WIDTH-1][0].getX()-cardMatrix[0][0].getX()+cardMatrix[MATRIX_WIDTH-1][0].getWidth()-20),(int) cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].getHeight()-25,true);
		bank.setX(bankFrame.getX()+bankFrame.getWidth()/2+5);
		bank.setY(bankFrame.getY()+20);
		reward.setX(rewardFrame.getX()+rewardFrame.getWidth()/2+5);
		reward.setY(rewardFrame.getY()+20);
		multiplicator.setX(multiplicatorFrame.getX()+multiplicatorFrame.getWidth()/2+5);
		multiplicator.setY(multiplicatorFrame.getY()+20);
		if (GUI.hd) {
			bank.setX(bank.getX()-5);
			reward.setX(reward.getX()-5) ;
			multiplicator.setX(multiplicator.getX()-5);
			bank.setY(bank.getY()-10);
			reward.setY(reward.getY()-10) ;
			multiplicator.setY(multiplicator.getY()-10);
		}
		winOverlay =new WinOverlay();
		container.addActor(bankFrame);
		container.addActor(rewardFrame);
		container.addActor(multiplicatorFrame);
		container.addActor(cardsFrame);
		container.addActor(bank);
		container.addActor(reward);
		container.addActor(multiplicator);
		container.addActor(statFrame);
		container.addActor(winOverlay);
		// Lifts the dialog message 15 units above its default spot.
		msg.setY(msg.getY()+15);
		displayed = true;
	}
	
	@Override
	protected void onHide() {
		super.onHide();
		for (int i = 0; i<cardMatrix.length ; i++) {
			for (int j = 0; j<cardMatrix[0].length ; j++) {
				cardMatrix[i][j].remove();
			}
		}
		// Removes every actor added in `onShow`, since each call to `onShow` adds them again.
		bankFrame.remove();rewardFrame.remove();multiplicatorFrame.remove();cardsFrame.remove();bank.remove();reward.remove();multiplicator.remove();statFrame.remove();winOverlay.remove();
		inGame = false ;
		displayed = false;
		ic.menuMode(false);
		Client.instance.getGameSpot().controls.slotChanged = true;
	}
	
	@Override
	public Browsable goUp() {
		// Entering the grid from the dialog lands on the top-left card, unless the game is lost or
		// ended.
		return state != State.ENDED && state != State.LOST ? setAndGetCurrentSkillButton(0, 0) : this;
	}
	
	@Override
	public Browsable goDown() {
		return state != State.ENDED && state != State.LOST ? setAndGetCurrentSkillButton(0, 1) : this;
	}
	
	
	/**
	 * A grid cell that can be turned once and then shows its revealed value. Its xIdx/yIdx fix its
	 * role: row 1 holds the bank, reward and multiplier at columns 0, 1 and 2.
	 */
	public class Card extends BrowsableIconButton {


		boolean turned;
		short valNum ;
		String value ;
		@Override
		public String toString() {
			return value;
		}
		boolean numeric;
		byte xIdx, yIdx ;
		public Card(boolean num) {
			super(Client.card);
			numeric = num ;
			this.xIdx = (byte) (cardCounter/2);
			this.yIdx = (byte) (cardCounter%2) ;
			cardCounter++;
		}
		
		@Override
		public Browsable goUp() {
			// Up from row 0 goes to row 1. Up from row 1 wraps to 0 and hands focus back to the
			// dialog.
			int y = incrementCoord(skillY, MATRIX_HEIGHT);
			Browsable sb ;
			if (y == 0) {
				sb = CardDlg.this;
			} else {
				Card card = setAndGetCurrentSkillButton(skillX, y);
				sb = card;
				card.first = false;
			}
			return sb;
		}

		@Override
		public Browsable goRight() {
			// Moves to the next higher column index, wrapping from 2 to 0.
			Card sb = setAndGetCurrentSkillButton(incrementCoord(skillX, MATRIX_WIDTH), skillY) ;
			sb.first = false;
			return sb;
		}
		
		@Override
		public Browsable goLeft() {
			Card sb = setAndGetCurrentSkillButton(decrementCoord(skillX, MATRIX_WIDTH), skillY) ;
			sb.first = false;
			return sb;
		}

		@Override
		public Browsable goDown() {
			// Down from row 1 goes to row 0. Down from row 0 wraps to 1 and returns to the dialog.
			int y = decrementCoord(skillY, MATRIX_HEIGHT);
			Browsable sb ;
			if (y == 1) {
				sb = CardDlg.this;
			} else {
				Card card = setAndGetCurrentSkillButton(skillX, y);
				sb = card;
				card.first = false;
			}
			return sb;
		}
		
		public void action() {
			// In WIN only the bottom row may still be turned, and no card turns twice.
			if (state != State.LOST && state != State.ENDED &&  state != State.CLOSE && !turned && !(state == State.WIN && yIdx == 0)) {
				if (Client.instance.character.gems >= 10 ) {
					Client.instance.character.gems -= 10 ;
					statFrame.refreshStats();
					this.turned = true ;
					// The action id comes from the position: column 1 of row 1 gives 1 + 62 + 3 =
					// 66.
					byte aid = (byte) (xIdx+62+yIdx*3);
					Client.instance.doGameAction(aid);
					if (isLost()) {
						gameSpot.ioCtrller.focus.widget = this;
						state = State.LOST;
					} else if (cardMatrix[0][MATRIX_HEIGHT-1].turned && (cardMatrix[0][0].turned || cardMatrix[1][0].turned || cardMatrix[2][0].turned)){
						state = State.CLOSE;
					}
				} else {
					gameSpot.annouce(I18N.getGUILabel("gui.msg.brokenIG"));
				}
			}
		}
		
		@Override
		public void draw(Batch batch,float parentAlpha) {
			// Catches a loss that became visible while turning was closed.
			if (state == State.CLOSE && isLost())
				state = State.LOST;
			if (!turned) {
				if (yIdx == 0) {
					super.draw(batch, 1);
					
				} else {
					batch.draw(Client.cardS, getX(),getY());
				}
			} else {
				// Hides the overlaid label once its bottom card is face up.
				if (yIdx == 1 ) {
					if (xIdx == 0) 
						bank.setVisible(false);
					else if (xIdx == 1)
						reward.setVisible(false);
					else 
						multiplicator.setVisible(false);
					
				}
				batch.draw(Client.cardEmpty, getX(),getY());
				if (value != null ) {
					if  (numeric) {
						digit.font.draw(batch,value,getX() + Client.cardEmpty.getWidth()/2-GUI.fit2Density(8),getY() + Client.cardEmpty.getHeight() + GUI.fit2Density(40) - 60);
					} else {
						// For the reward card, `valNum` is used as an index into the item texture
						// table.
						Texture itm = CharacterHall.allItemsHD[valNum];
						batch.draw(itm, getX() + Client.cardEmpty.getWidth()/2-itm.getWidth()/2 ,getY() - GUI.fit2Density(40)+60);
						if (state == State.ENDED){
							batch.draw(Client.cardWon, getX(),getY());
						}
					}
				}			}
			// Marks the bank card on a loss.
			if (state == State.LOST && xIdx == 0 && yIdx == 1) {
				batch.draw(Client.cardLost, getX(),getY());
			}
		}
	}
	
	
	private void setVal(Card c, byte val) {
		c.value = String.valueOf(val);
		c.valNum = val;
	}
	
	private boolean isEnded() {
		return cardMatrix[0][MATRIX_HEIGHT-1].turned && cardMatrix[1][MATRIX_HEIGHT-1].turned && cardMatrix[MATRIX_WIDTH-1][MATRIX_HEIGHT-1].turned && ((cardMatrix[0][0].turned) || (cardMatrix[1][0].turned) || (cardMatrix[MATRIX_WIDTH-1][0].turned));
	}
	
	private boolean isWon() {
		// The game is won once the bank is turned and is below at least one top card. Unrevealed
		// cards keep valNum 0.
		return ((cardMatrix[0][MATRIX_HEIGHT-1].valNum  <  cardMatrix[0][0].valNum) || (cardMatrix[0][MATRIX_HEIGHT-1].valNum < cardMatrix[1][0].valNum) || (cardMatrix[0][MATRIX_HEIGHT-1].valNum <  cardMatrix[MATRIX_WIDTH-1][0].valNum))  && cardMatrix[0][MATRIX_HEIGHT-1].turned   ;
	}
	
	private boolean isLost() {
		// The game is lost when the turned bank is at least every top value. A top row that is
		// still all zeros does not count as a loss.
		return  cardMatrix[0][MATRIX_HEIGHT-1].turned  &&  ((cardMatrix[0][MATRIX_HEIGHT-1].valNum  >=  cardMatrix[0][0].valNum) && (cardMatrix[0][MATRIX_HEIGHT-1].valNum >= cardMatrix[1][0].valNum) && (cardMatrix[0][MATRIX_HEIGHT-1].valNum >=  cardMatrix[MATRIX_WIDTH-1][0].valNum)) && !(cardMatrix[0][0].valNum == 0 &&  cardMatrix[1][0].valNum == 0 && cardMatrix[MATRIX_WIDTH-1][0].valNum == 0);
	}
	
	class WinOverlay extends Actor {

		@Override
		public void draw(Batch batch,float parentAlpha) {
			// Pulls focus back to the dialog on every frame while the game is over.
			if (state == State.ENDED || state == State.LOST) {
				ic.focus.widget = CardDlg.this;
			}
			if (state == State.WIN) {
				// The win effect is advanced by the frame delta and drawn near the screen centre,
				// above the other actors.
				Client.perfectEffect.setPosition(Client.instance.getZoomWidth()/2+10, Client.instance.getZoomHeight()/2+55);
				Client.perfectEffect.update(Gdx.graphics.getDeltaTime());
				this.setZIndex(500);
				Client.perfectEffect.draw(batch);
			}
		}
		
	}
	

}
