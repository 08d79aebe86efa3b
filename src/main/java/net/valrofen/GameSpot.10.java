package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.gfx.GFrame;
import net.ce.gfx.GProgress;
import net.ce.gfx.GTelex;
import net.ce.gfx.Obj3D;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Movement;

/**
 * Bottom HUD scene: the chat/timer field, team mate bars, and the stat frame with its XP and
 * stamina bars and item row.
 */
public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {
	public static GameInputController ioCtrller;
	public static boolean tutoMode = false;

	public ChatAndTime chatAnTime;

	private STEP step;

	public Target target;

	public Label.LabelStyle uiRedStyle;

	public Label.LabelStyle uiStyle;

	public SGUI ui;

    class ChatAndTime extends TextField {

		@Override
		public Actor hit(float x, float y, boolean touchable) {
			Actor ret = null;
			
			// On Android this always returns null, so the field never takes touch focus itself. A
			// tap inside its bounds opens the virtual keyboard instead, unless the menu is open.
			if (!GUI.android) {
				ret = super.hit(x, y, touchable);
			} else {
				if (x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
					if (!ioCtrller.menuMode) {					
						if ("abc...".equals(getText())) {
							setText("");
						}
						showVK();
					}
				}
			}
			return ret;
		}

		float TUT_ARROW_X;

		float TUT_ARROW_Y;

		float TUT_PTS_X;

		float TUT_PTS_Y;

		Label timer;

		BrowsableIconButton menu;
    	
    	com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();

    	TeamMate teamMate1 = null;

		TeamMate teamMate2 = null;

    	float partyIdxX = 0, partyIdxY = 0;
    	
    	String [] members = new String[0];

		/**
		 * The array is reused and only reallocated when the team mate count changes, so callers
		 * share it and see it overwritten by the next call. Slots fill in order: teamMate1, then
		 * teamMate2.
		 */
		protected String [] getTeamMates() {
			if (members.length != countTeamMate()) {
				members = new String[countTeamMate()];
			}
			
			int i = 0;
			if (teamMate1 != null) {
				members[i++] = teamMate1.user;
			}
			
			if (teamMate2 != null) {
				members[i] = teamMate2.user;
			}
			return members;
		}

		public ChatAndTime(String text, Skin skin) {
			super(text, skin);
		}

		private void talk() {
    		String text = getText();

			// Focus goes back to the pad before any early return, so every path leaves the field
			// unfocused.
			ui.setKeyboardFocus(controls.getPad());
			// Empty input sends the voip label, but only when there is at least one team mate;
			// otherwise nothing is sent.
			if (text.length() == 0) {
				if (chatAnTime.countTeamMate() <= 0) {
					return;
				}
				text = I18N.getGUILabel("chat.action.voip");
			}
			// chat commands: !x,y  !v  !go x,y  !lock [user]
			if (text.charAt(0) == '!') {
				if (text.equals("!x,y")) {
					// Coordinates are truncated through short, so they wrap outside -32768..32767.
					text = ((int) (short) Client.instance.getPlayerInfo().anim.x) + "," + ((int) (short) Client.instance.getPlayerInfo().anim.z);
				} else if (text.equals("!v")) {
					 text = "v" + Client.version + ".014 release#" + Client.release;
				} else {
					// The number must follow "!go" directly because parsing starts at index 3,
					// e.g. "!go12,-5" gives 12 and -5. Any parse failure is swallowed, and the
					// text is cleared without being said.
					if (text.startsWith("!go")) {
						int sepIdx = text.indexOf(",");
						try {
							float cx = Short.parseShort(text.substring(3, sepIdx));
							float cy = Short.parseShort(text.substring(sepIdx + 1, text.length()));

							ioCtrller.pointOfInterest = new Location();
							ioCtrller.pointOfInterest.x = cx;
							ioCtrller.pointOfInterest.z = cy;
							ioCtrller.goTo(cx, cy);
						} catch (Exception e) {}
						setText("");
						return;
					} else if (text.startsWith("!lock")) {
						int sepIdx = text.indexOf(" ");
						try {
							String usr = null;
							if (sepIdx == -1 && target != null && target.info != null) {
								usr = target.info.user;
							} else {
								usr = text.substring(sepIdx + 1, text.length());
							}
							ioCtrller.pointOfInterest = Client.instance.getPlayerByName(usr).anim;
						} catch (Exception e) {}
						setText("");
						return;
					}
				}
			}

			// Any other text, including unrecognised '!' text, is sent as chat.
			Client.instance.say(text);
			setText("");
    	}
    	
    	public void updateTime() {
    		// Only games with i18nType >= 2 have a timer; ended() uses the same test before
    		// removing it.
    		if (Client.instance.currentGame.info.i18nType >= 2) {
        		long now = System.currentTimeMillis();
        		// The remaining time is recomputed from the wall clock on every frame. It can go
        		// negative, but the display clamps it to 0.
        		Client.instance.currentGame.timeLimit = Client.instance.currentGame.duration - ((float) (now - Client.instance.currentGame.startTime) / 1000.0f);
        		float secTotal = Math.max(0, Client.instance.currentGame.timeLimit);
        		float min = secTotal / 60.0f;
    			float sec = secTotal % 60.0f;
    			// Runs once per game, when under one minute remains. It swaps the timer for a
    			// red-styled label at the same position.
    			if (noHurryUp && min < 1) {
    				noHurryUp = false;
    				Label nt = new Label("", uiRedStyle);
    				nt.setX(timer.getX());
    				nt.setY(timer.getY());
    				timer.remove();
    				timer = nt;
    				ui.addActor(chatAnTime.timer);
    			}
    			// The builder is reused on every frame. Example: 125 s remaining gives min 2.08
    			// and sec 5, shown as "2:05".
    			sb.delete(0, sb.length);
        		sb.append((int) min).append(":");
        		String t = String.valueOf((int) sec); 
        		if (t.length() == 1) {
        			sb.append("0");
        		}
        		sb.append(t);
    			timer.setText(sb.toString());
        	}
    	}
    	
    	boolean tutoInit = false;

        boolean noHurryUp = true;

        @Override
        public void draw(Batch graph, float parentAlpha) {
        	// When i18nMap is 11, nothing in this field is drawn and the timer is not updated.
        	if (Client.instance.currentGame.info.i18nMap != 11) {
    			if (Client.instance.character.sp > 0) {
    				double ms = System.currentTimeMillis();
    				// Pulsing alpha in 0..1 for the points hint.
    				float b = (float) Math.abs(Math.cos((ms / 500) % 360));
    				graph.setColor(1, 1, 1, b);
    				// Hint positions are taken from the menu button on the first frame with points
    				// available, and are not recomputed afterwards.
    				if (!tutoInit) {
    					tutoInit = true;
    					
						float yp = getY() + 15;
						if (GUI.hd) {
	        				float TUT_OFFSET = 10;
	        				float TUT_OFFSET2 = -20;
	        				float TUT_OFFSET3 = 12;
	        				
	        				TUT_ARROW_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth();
	        				TUT_ARROW_Y = yp - Client.tuto.getHeight() - 2 - TUT_OFFSET;
			
	        				TUT_PTS_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth() + TUT_OFFSET3;
	        				TUT_PTS_Y = yp - Client.tuto.getHeight() - TUT_OFFSET2;
						} else {
	        				float TUT_OFFSET = 20;
	        				float TUT_OFFSET2 = -5;
	        				float TUT_OFFSET3 = 14;
	        				
	        				TUT_ARROW_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth();
	        				TUT_ARROW_Y = yp - Client.tuto.getHeight() - 2 - TUT_OFFSET;
	
	        				TUT_PTS_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth() + TUT_OFFSET3;
	        				TUT_PTS_Y = yp - Client.tuto.getHeight() - TUT_OFFSET2;
						}
    				}
    				graph.draw(Client.tuto, TUT_ARROW_X, TUT_ARROW_Y);
    				uiStyle.font.setColor(1, 1, 1, b);
    				uiStyle.font.draw(graph, ((int) Client.instance.character.sp) + " PTS", TUT_PTS_X, TUT_PTS_Y);
        			uiStyle.font.setColor(1, 1, 1, 1);
    				graph.setColor(1, 1, 1, 1);
    			}
    	    	updateTime();
    			
    			if (teamMate1 != null) {
    				teamMate1.pos(partyIdxX, partyIdxY + 10);
    				teamMate1.draw(graph, parentAlpha);
    			}
    			
    			if (teamMate2 != null) {
    				// The second mate sits one font size plus 20 below the partyIdxY origin, while
    				// the first sits 10 below it.
    				teamMate2.pos(partyIdxX, partyIdxY + GUI.getSFSize() + 20);
    				teamMate2.draw(graph, parentAlpha);
    			}
    			
    			// The field itself is drawn at 0.6 alpha, after the hint and the mates.
    			super.draw(graph, .6f);
	        }
    	}
		
		public void ended() {
			if (Client.instance.currentGame.info.i18nType >= 2) {
    			timer.remove();
    		}
		}
    	
    	public boolean isTeamMate(ClientActor info) {
    		return (teamMate1 != null && info.user.equals(teamMate1.user))
    				|| (teamMate2 != null && info.user.equals(teamMate2.user));
    	}
    	
    	/**
    	 * The result is always 0, 1 or 2.
    	 */
    	public byte countTeamMate() {
    		byte num = 0;
    		if (teamMate1 != null) {
    			num++;
    		}
    		
    		if (teamMate2 != null) {
    			num++;
    		}
    		return num;
    	}
    }
    
    class TeamMate {
    	public Label l2;
    	
    	String user;

    	short pId;
    	
    	public TeamMate(String user, short pId) {
    		l2 = new Label(user, GTelex.style);
    		this.user = user;
    		this.pId = pId;
    	}
    	
    	public void draw(Batch batch, float parentAlpha) {
    		ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
    		
    		// Bars are drawn only while the actor at pId still carries this user name. The label
    		// is drawn either way.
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

    public final Control controls = new Control();

	float arrowX;

	float arrowY;

	class ZoneGraph {
		ZoneGraph next;
		
		public ZoneGraph() {
			super();
		}

		Obj3D objs = new Obj3D();

		Obj3D objAlphas = new Obj3D();
		
		Obj3D objWalkable = new Obj3D();
		
		Obj3D objAlphaWalkable = new Obj3D();

		Obj3D objAlphaDiscarded = new Obj3D();

		Obj3D objAlphaDiscardedNL = new Obj3D();

	}
	
    public class StatFrame extends GFrame {
    	
    	public float stamina = 1f;

    	public float xOffset = 0;

		public float xOffset2 = 0;
		
		public float xOffset1 = 0;
		
		public float defY = 0, ataY = 0, speY = 0, gemY = 0;
        int staminaBarWidth = 18;
        int xpBarWidth = 18;
        /**
         * Labels take rows 2..5 with a step of font size + 7, and their icons sit 10 below (14 for
         * gems). Columns with i = 0: stamina bar at 2, XP bar at 28, icons at 54, labels at 79.
         */
        public StatFrame(int x, int y, int width, int height) {
			super();

			setHeight(height * .7f);
			setY(y - GUI.fit2Density(140) + 15);
			
			def = new Label("", GUI.skin);
			ata = new Label("", GUI.skin);
			gem = new Label("", GUI.skin);
			spe = new Label("", GUI.skin);
			
			int i = (int) (x + GUI.getLeftOverScan());
			
			def.setY(y - (GUI.getFLFSize() + 7) * 2);
			defY = def.getY() - 10;
			def.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			
			ata.setY(y - (GUI.getFLFSize() + 7) * 3);
			ata.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			ataY = ata.getY() - 10;

			spe.setY(y - (GUI.getFLFSize() + 7) * 4);
			spe.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			speY = spe.getY() - 10;

			gem.setY(y - (GUI.getFLFSize() + 7) * 5);
			gem.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			gemY = gem.getY() - 14;
			
			xOffset = i + 18 + staminaBarWidth + xpBarWidth;
			xOffset2 = i + 10 + staminaBarWidth;
			xOffset1 = i + 2;

			computeNextLvlXP();
			refreshStats();
		}

        public void powerUp() {
        	CharacterHall.soundHandler.potz.play();
        	powerUp = true;
        	refreshStats();
        }

		
		public float defBonus, speBonus, ataBonus;

        public void computeNextLvlXP() {
        	nextLvl = Client.instance.character.nextlvl();
        }
        
		/**
		 * Returns true once XP reaches the next level. The bar fill ratio is capped at 1.
		 */
		public boolean refreshStats() {
			boolean ret = false;
			double p = Client.instance.character.xp / nextLvl;
			if (p >= 1) {
				p = 1;
				ret = true;
			}

			xp = (int) (getHeight() * p);
			
			float defStat = Client.instance.stat.stats.def + Client.instance.character.equipmentStats.health;
			float attackStat = Client.instance.stat.stats.magic + Client.instance.character.equipmentStats.mental;

			if (powerUp) {
				// The power-up adds a quarter of the base stat, truncated: a stat of 30 adds 7.
				// Jewels are applied after it.
				defStat += (short) (Client.instance.character.getStat(Client.instance.character.health) * .25f);
				attackStat += (short) (Client.instance.character.getStat(Client.instance.character.mental) * .25f);
			}
    		
    		attackStat = Client.instance.character.applyJewelsOnStat((short) 12, attackStat);
    		defStat = Client.instance.character.applyJewelsOnStat((short) 14, defStat);
			
			// Shown values are truncated to short. Defence and attack show their absolute value.
			def.setText(String.valueOf(Math.abs((short) (defBonus + defStat))));
			spe.setText(String.valueOf((short) (Client.instance.stat.stats.speed + Client.instance.character.equipmentStats.speed + speBonus)));
			ata.setText(String.valueOf(Math.abs((short) (ataBonus + attackStat))));
			gem.setText(String.valueOf(Client.instance.character.gems));
			return ret;
		}

		public Label def, ata, gem, spe;

		public int xp;

		public TextureRegion stamReg = new TextureRegion(Client.staminaBar, 0, 0, Client.staminaBar.getWidth(), Client.staminaBar.getHeight());
        
		public TextureRegion xpReg = new TextureRegion(Client.xpBar, 0, 0, Client.xpBar.getWidth(), Client.xpBar.getHeight());

        public short [] items = new short[5]; 
        
		public boolean powerUp;
		
		private float premItemOffset = 0;
        public double nextLvl;

    	@Override
        public void draw(Batch graph, float arg1) {
        	if (Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.RUN && Client.instance.getPlayerInfo().mvt.clickedTarget) {
        		graph.draw(Client.goTo, arrowX, arrowY);
        	}
        	
        	// The item row offset restarts every frame. Each display call moves it right by 36 in
        	// low density or 66 otherwise.
        	if (GUI.android) {
        		premItemOffset = GUI.getLeftOverScan();
        	} else {
        		premItemOffset = 0;
        	}
        	def.draw(graph, .7f);
        	ata.draw(graph, .7f);
        	spe.draw(graph, .7f);
        	gem.draw(graph, .7f);
        	graph.setColor(1, 1, 1, 1);
    		graph.draw(Client.stat_def, xOffset, defY);
        	graph.draw(Client.stat_ata, xOffset, ataY);
        	graph.draw(Client.stat_spe, xOffset, speY);
        	graph.draw(Client.stat_gem, xOffset, gemY);
        	graph.setColor(1, 1, 1, 1);
        	graph.setColor(1, 1, 1, .5f);
        	xpReg.setRegion(0, 0, Client.xpBar.getWidth(), Client.xpBar.getHeight());
        	float yS = getY();
        	if (GUI.isLowDensity()) {
        		yS = getY() - 3;
        	}
    		// Each bar is drawn twice: the full texture at half alpha as a track, then the filled
    		// part at full alpha. The fill is cropped from the texture bottom and grows upward.
    		graph.draw(xpReg, xOffset2, yS, xpBarWidth, Client.xpBar.getHeight());
        	graph.setColor(1, 1, 1, 1);
        	xpReg.setRegion(0, Client.xpBar.getHeight() - xp, Client.xpBar.getWidth(), xp);
    		graph.draw(xpReg, xOffset2, yS, xpBarWidth, xp);
        	
        	int diff = (int) (stamina * Client.staminaBar.getHeight());
        	graph.setColor(1, 1, 1, .5f);
        	stamReg.setRegion(0, 0, Client.staminaBar.getWidth(), Client.staminaBar.getHeight());
        	yS = getY();
        	if (GUI.isLowDensity()) {
        		yS = getY() - 3;
        	}
        	graph.draw(stamReg, xOffset1, yS, staminaBarWidth, Client.staminaBar.getHeight());
        	graph.setColor(1, 1, 1, 1);
        	stamReg.setRegion(0, Client.staminaBar.getHeight() - diff, Client.staminaBar.getWidth(), diff);
        	graph.draw(stamReg, xOffset1, yS, staminaBarWidth, diff);
        	// Stamina refills at 0.1 per second, so it goes from empty to full in 10 s, capped at
        	// 1.
        	stamina += (float) Gdx.graphics.getDeltaTime() * .1f;
        	stamina = Math.min(1f, stamina);

        	if (controls.inventorySlotBar.slots.length > 5) {
        		// Slots beyond the first five are shown as a count on item 4.
        		displayPremiumItem(graph, 4, controls.inventorySlotBar.slots.length - 5);
        	}
        	if (Client.instance.character.xpBoost > 0) {
        		displayPremiumItem(graph, 5, Client.instance.character.xpBoost);
        	}
        	if (Client.instance.character.dropBoost > 0) {
        		displayPremiumItem(graph, 7, Client.instance.character.dropBoost);
        	}
        	if (powerUp) {
        		displayItem(graph, 9);
        	}
        	int i = 0;
        	// The item list stops at the first zero entry.
        	while (items[i] > 0) {
        		displayItem(graph, items[i]);
        		i ++;
        	}
        	if (Client.instance.character.jewel > 0) {
        		displayItem(graph, Client.instance.character.jewel);
        	}
        	// A negative application value is shown as a positive step.
        	if (Client.instance.application < 0) {
        		displayLastItem(graph, 10, -Client.instance.application);
        	}
        	if (GUI.android && !GUI.ouya && !GUI.tv && tutoMode) {
        		float QUATERX = controls.currentSlotBar.getX() + 100;
        		float QUATERY = controls.currentSlotBar.getY() + 100;
        		if (controls.currentSlotBar == controls.inventorySlotBar) {
        			if (controls.currentSlotBar.firstSlot.contentType != 1 ||
        					controls.currentSlotBar.firstSlot.contentId != 1) {
        				graph.draw(Client.dragRight, tutoX, QUATERY);
        				// The drag hint moves 200 px per second and jumps back after 200 px.
        				tutoX += Gdx.graphics.getDeltaTime() * 200;
        				if (tutoX - QUATERX > 200) {
        					tutoX = QUATERX;
        				}
        			}
        		} else {
    				graph.draw(Client.dragUp, QUATERX, tutoY);
    				tutoY += Gdx.graphics.getDeltaTime() * 200;
    				if (tutoY - QUATERY > 200) {
    					tutoY = QUATERY;
    				}
        		}
        	}
    	}
    	
    	private float tutoX;

		private float tutoY;

		public void displayPremiumItem(Batch graph, int id, int quty) {
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		GProgress.font.draw(graph, String.valueOf(quty), premItemOffset + xOffset1 + 12, getY() + getHeight() + 40);
        		premItemOffset += 36;
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		GProgress.font.draw(graph, String.valueOf(quty), premItemOffset, getY() + getHeight() + 70);
        		premItemOffset += 66;
        	}
		}

		/**
		 * Does not advance the row offset, so it has to be drawn after every other item. The step
		 * text is only built while stepCacheStr is null.
		 */
		public void displayLastItem(Batch graph, int id, int step) {
			if (Client.instance.stepCacheStr == null) {
				Client.instance.stepCacheStr = String.valueOf(step);
			}
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset + xOffset1 + 12, getY() + getHeight() + 40);
        		GProgress.font.draw(graph, "/", premItemOffset + xOffset1 + 17, getY() + getHeight() + 40);
        		GProgress.font.draw(graph, "6", premItemOffset + xOffset1 + 26, getY() + getHeight() + 40);
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset, getY() + getHeight() + 70);
        		GProgress.font.draw(graph, "/", premItemOffset + 12, getY() + getHeight() + 70);
        		GProgress.font.draw(graph, "6", premItemOffset + 26, getY() + getHeight() + 70);
        	}
		}

		public void displayItem(Batch graph, int id) {
        	// In low density the row is placed relative to xOffset1; otherwise it uses the offset
        	// alone.
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		premItemOffset += 36;
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		premItemOffset += 66;
        	}
		}
    }
}
