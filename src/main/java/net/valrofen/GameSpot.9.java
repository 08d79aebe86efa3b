package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import java.util.List;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GLayer;
import net.britenix.util.StringUtil;
import net.valrofen.gui.AdvDialog;
import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.VoIP;

public class GameSpot extends S3DScene
implements KeyboardFocusHelper.TextFieldFocusable
{
	public static GameInputController ioCtrller = null;
	public final Control controls = new Control();
	public SGUI ui = null;
	public GAnnounce annouce = null;
	public GLayer gui = null;
	public Label.LabelStyle uiStyle,worldStyle;
	public StatFrame statFrame;
	public ChatAndTime chatAnTime;
	public Target target;
	
	/**
	 * The chat panel and icon to access menu
	 */
	class ChatAndTime extends TextField
	{
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		MenuDialog menuDlg = null;
		TeamMate teamMate1 = null, teamMate2 = null;
		float partyIdxX = 0, partyIdxY =0;
		boolean talking = false;
		private final com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();
		float giftBlink = 0;
		
		Label timer;
		BrowsableIconButton reward, gift, www, keyboard, chat, menu, msg;
		boolean menuDisplayed;
		
		public ChatAndTime(Skin skin) {
			// The field starts with the placeholder "abc...", which the click listener, the filter
			// and the send check all compare against literally.
			super("abc...", skin);
			addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					// The placeholder is cleared only for a click inside the field's own bounds
					// while no menu is open; a click that lands elsewhere leaves it in place.
					if(x > 0 && x < getWidth()
					   && y > 0 && y < getHeight() && !ioCtrller.menuMode)
					   if(("abc...").equals(getText()))
						   setText("");
					super.clicked(event, x, y);
				}
			});
			setTextFieldFilter(new TextFieldFilter()
			{
				@Override
				public boolean acceptChar(TextField field, char c)
				{
					boolean h=false;
					String t = getText();
					// Typing without clicking first strips the six-character placeholder "abc...",
					// so the first typed character replaces it instead of being appended.
					if(t.startsWith("abc..."))
						setText(t.substring(6, t.length()));
					// sbInput is reused to hold the text as it would read with c inserted at the
					// cursor, so each keystroke needs no new builder.
					sbInput.delete(0, sbInput.length);
					sbInput.append(field.getText());
					if(field.getCursorPosition() < sbInput.length)
						sbInput.insert(field.getCursorPosition(), c);
					else sbInput.append(c);
					// Accepts the character only if the result is at most 50 characters; with 50
					// already typed, the 51st is refused.
					return sbInput.length <= 50 ? h=true : h;
				}
			});
			partyIdxX = Client.instance.width-GUI.fit2Density(100)+GUI.getRightOverScan();
			if(GUI.android) partyIdxY = controls.dirPad.getY()+controls.dirPad.getHeight()*1.5f;
			else partyIdxY = controls.dirPad.getY()+GUI.FIT2DENSITY_15;
			timer = new Label("", skin);

			// The reward and gift buttons exist only on Android builds whose edition is not
			// ".premium"; elsewhere both stay null.
			if(GUI.android && !".premium".equals(Client.edit)) {
				reward = new BrowsableIconButton((Client.instance.character.model == 0)?Client.rewF:Client.rewM) {
					@Override
					public void action() {}
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void draw(Batch b, float t) {
						// The icon is drawn only while slot 0 holds a level-1 item and the weapon
						// enhancement is below 100. The alpha sin(giftBlink)/2+0.5 stays within
						// 0..1, so the icon fades in and out.
						if(Client.instance.character.getEquipped((short) 0).lvl == 1
								&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
							// reward and gift share giftBlink, so whichever one is drawn advances
							// the same phase.
							giftBlink += Gdx.graphics.getDeltaTime() * 3f;
							super.draw(b, (float)(Math.sin(giftBlink)/2.0+0.5));
						}
					}
				};
				gift = new BrowsableIconButton(Client.gift) {
					@Override
					public void selection() {rewardNoobs();}
					@Override
					public void action() {rewardNoobs();}
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void draw(Batch b, float t) {
						if(Client.instance.character.getEquipped((short) 0).lvl == 1
								&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
							giftBlink += Gdx.graphics.getDeltaTime() * 3f;
							super.draw(b, (float)(Math.sin(giftBlink)/2.0+0.5));
						}
					}
					
					@Override
					public void chat() {rewardNoobs();}
					
					private void rewardNoobs() {
						BrowsableDialog rewardDlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
								I18N.getGUILabel("gui.button.no"),
								I18N.getGUILabel("gui.button.yes"),
								I18N.getGUILabel("gui.msg.gift")) {
							@Override
							protected void do1stChoice() {
								// Declining swaps the buttons back: reward is removed and gift is
								// shown again, undoing the swap made when the dialog opened.
								show(false, ioCtrller);
								reward.remove();
								ui.addActor(chatAnTime.gift);
							}
							
							@Override
							protected void do2ndChoice() {
								// The condition is checked again on acceptance, because it may
								// have changed while the dialog was open.
								if(Client.instance.character.getEquipped((short) 0).lvl == 1
										&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
									Client.rewardKind = 2;
									Client.adCB.doWhenEnded();
								}
							}
						};
						// While the dialog is up, gift is replaced by reward in the ui.
						gift.remove();
						ui.addActor(chatAnTime.reward);
						rewardDlg.show(true, ioCtrller);
					}
				};
			}
			www = new BrowsableIconButton(Client.link) {
					@Override
					public void selection() {outOfMenu();}
					@Override
					public void action() {outOfMenu(); ShopGrid.goWWW(false); }
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void chat() {outOfMenu();}
			};
			www.setX(GUI.getLeftOverScan());
			// statFrame is read here, so it must be assigned before ChatAndTime is built.
			www.setY(statFrame.getY()-40f);
			// gift and reward are created in the same branch, so reward is non-null whenever gift
			// is; both sit just below www at the left overscan edge.
			if(gift!=null) {
				gift.setY(www.getY()-gift.getHeight());
				gift.setX(GUI.getLeftOverScan());
				reward.setX(GUI.getLeftOverScan());
				reward.setY(www.getY()-reward.getHeight());
			}
			
			keyboard = new BrowsableIconButton(Client.keyboard) {
				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {
					outOfMenu();
					ChatAndTime.this.setText("");
					VKeyBoard.forceHide();
					showVK();
				}
				
				@Override
				public Browsable goUp() {return menu;}
				
				@Override
				public Browsable goRight() {return menu;}
				
				@Override
				public Browsable goLeft() {return menu;}
				
				@Override
				public Browsable goDown() {return menu;}
				
				@Override
				public void chat() {outOfMenu();}
			};
			
			chat = new BrowsableIconButton(Client.chat) {
				
				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {
					outOfMenu();
					VKeyBoard.forceHide();
					// Voice chat applies only with at least one teammate and an empty text field.
					// Typed text is not sent from here.
					if(countTeamMate() > 0) {
						if(chatAnTime.getText().length()==0) {
							// Without voice available, a dialog asks for audio permission. The
							// WAITING check below still runs right after the dialog is shown.
							if(!VoIP.instance.available) {
								BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
										I18N.getGUILabel("gui.button.ok"), I18N.getGUILabel("gui.button.no"),
										I18N.getGUILabel("voice.msg.permission")) {
											@Override
											protected void do2ndChoice() {show(false, ioCtrller);}

											@Override
											protected void do1stChoice() {
												Client.intentPermissionAudio.doWhenEnded();
												show(false, ioCtrller);
											}
								};
								dlg.show(true, ioCtrller);
							}
							if(VoIP.instance.state==VoIP.STATE.WAITING) talking = true;
						}
					} else if(chatAnTime.getText().length()==0)
						annouce(I18N.getGUILabel("msg.voip.teamonly"));
				}
				
				@Override
				public Browsable goUp() {return this;}

				@Override
				public Browsable goRight() {return showVK();}

				@Override
				public Browsable goLeft() {return msg;}

				@Override
				public Browsable goDown() {return this;}
				
				@Override
				public void chat() {outOfMenu();}
			};
			
			menu = new BrowsableIconButton(Client.speak) {
				
				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {outOfMenu();}

				@Override
				public Browsable goUp() {return this;}

				@Override
				public Browsable goRight() {return msg;}

				@Override
				public Browsable goLeft() {return www;}

				@Override
				public Browsable goDown() {return this;}

				@Override
				public void chat() {outOfMenu();}
			};
			msg = new BrowsableIconButton(Client.msg) {

				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {outOfMenu();}

				@Override
				public Browsable goUp() {return chat;}

				@Override
				public Browsable goRight() {return chat;}

				@Override
				public Browsable goLeft() {return menu;}

				@Override
				public Browsable goDown() {return chat;}
				@Override
				public void chat() {outOfMenu();}
			};
			setTextFieldListener(new TextFieldListener()
			{
				@Override
				public void keyTyped(TextField field, char c)
				{
					// Enter (carriage return, 13) sends the line through talk().
					if((byte)c==13) {
						talk();
					}
				}
			});
			// Buttons are placed right to left by accumulating buttonsWidth. With widths of 32,
			// menu sits at width-32, msg at width-64 and chat at width-96.
			float buttonsWidth = 0;
			float buttonOffset = GUI.fit2Density(30);
			// On screens that are not low density, a fixed offset of 24 replaces the
			// density-scaled 30.
			if(!GUI.isLowDensity()) buttonOffset = 24f;
			setY(Client.instance.height-GUI.fit2Density(18)+GUI.getTopOverScan());
			timer.setY(getY()-GUI.FIT2DENSITY_10);
			// The timer sits left of three menu-button widths, clear of the button row.
			timer.setX(Client.instance.width-GUI.fit2Density(35)-menu.getWidth()*3f+GUI.getRightOverScan());
			
			buttonsWidth += menu.getWidth();
			menu.setX(Client.instance.width-buttonsWidth+GUI.getRightOverScan());
			menu.setY(getY()-buttonOffset);
			menu.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					// Clicks are ignored in menu mode, and menuDisplayed keeps a second MenuDialog
					// from opening while one is shown.
					if(!ioCtrller.menuMode) {
						VKeyBoard.forceHide();
						if(!menuDisplayed) {
							menuDlg = new MenuDialog(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {
								@Override
								protected void do1stChoice() {
									show(false, ioCtrller);
									menuDisplayed = false;
								}
								
								@Override
								protected void do2ndChoice() {}

								@Override
								public void party() {
									// canGroup sends a party request to the current target;
									// otherwise canLeave disbands the party, resets the request
									// marker and drops both teammate references.
									if(canGroup) {
										menuDlg.disableParty();
										annouce(target.info.user+" "+I18N.getGUILabel("msg.PR"));
										Client.party(target.info.id);
									} else if(canLeave) {
										annouce(I18N.getGUILabel("msg.disband"));
										MenuDialog.lastPartyRequest = 0;
										Client.disband();
										teamMate1 = null;
										teamMate2 = null;
									}
								}

								@Override
								public void shop() {
									ShopGrid shop = new ShopGrid(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter()+GUI.fit2Density(20), ui, gui,
																 I18N.getGUILabel("gui.button.close"), "", "") {
										@Override
										protected void do2ndChoice() {}
										
										@Override
										protected void do1stChoice() {
											// Only the close button flags the slots as changed and
											// releases ShopGrid.instance; selection and chat just
											// return to the menu.
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
											controls.slotChanged = true;
											ShopGrid.instance = null;
											
										}
										@Override
										public void selection() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
										}
										@Override
										public void chat() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
										}
									};
									menuDlg.fastHide();
		        					shop.show(true, ic);
								}

								@Override
								public void skills() {
									SkillGrid.instance = new SkillGrid(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
																	   I18N.getGUILabel("gui.button.save"),
																	   I18N.getGUILabel("gui.button.cancel"),
																	   I18N.getGUILabel("gui.msg.availableSP")) {
										@Override
										protected void do1stChoice() {
											// Saving applies only when the spent points differ
											// from the character's. The skill ids and levels are
											// copied into parallel arrays in list order before
											// they are sent to learn().
											if(Client.instance.character.sp != (byte)dlgSP) {
												List<SkillButton> skillList = getSkills();
												byte [] skills = new byte[skillList.size()];
												byte [] skillPts = new byte[skillList.size()];
												int idx = 0;
												for(SkillButton sb : skillList) {
													skills[idx] = (byte) sb.runeId;
													skillPts[idx] = sb.lvl;
													idx ++;
												}
												Client.instance.character.skills = skills;
												Client.instance.character.skillPts = skillPts;
												controls.rebuildSkills();
												Client.instance.character.sp = (byte) dlgSP;
												Client.instance.learn(skills, skillPts);
												controls.selectNextSlotbar();
												controls.selectNextSlotbar();
											}
											show(false, ioCtrller);
											menuDlg.fastShow(menuDlg.skills);
										}
										
										@Override
										protected void do2ndChoice() {
											show(false, ioCtrller);
											menuDlg.fastShow(menuDlg.skills);
										}
										@Override
										public void chat() {do2ndChoice();}
										@Override
										public void selection() {do2ndChoice();}
									};
									SkillGrid.instance.show(true, ioCtrller);
									menuDlg.fastHide();
								}

								@Override
								public void guild() {
									// A positive rank opens the clan management dialog; any other
									// rank offers only a confirmation to leave the clan.
									if(Client.instance.getPlayerInfo().rank > 0) {
										ClanDialog cdlg = new ClanDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
																		 I18N.getGUILabel("gui.button.close"),
																		 I18N.getGUILabel("gui.button.clan.lead"),
																		 I18N.getGUILabel("gui.button.clan.invit"),
																		 I18N.getGUILabel("gui.button.clan.kick"),"") {
											// The invite, kick and lead buttons send codes 0, 1
											// and 2 to guild(), and each sends nothing while the
											// account field is empty.
											@Override
											protected void do3rdChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)0);
											}
											@Override
											protected void do4thChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)1);}
											@Override
											protected void do1stChoice() {
												VKeyBoard.forceHide();
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
											}
											@Override
											protected void do2ndChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)2);
											}
										};
										cdlg.show(true, ic);
										menuDlg.fastHide();
									} else {
										BrowsableDialog leaveGuild = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(),ui,gui,
																						 I18N.getGUILabel("gui.button.no"), I18N.getGUILabel("gui.button.yes"),
																						 I18N.getGUILabel("gui.msg.clan.leave")) {
											@Override
											protected void do2ndChoice() {
												Client.instance.leaveClan();
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
												}
											@Override
											protected void do1stChoice() {
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
											}};
										leaveGuild.opacityRate = 1;
										leaveGuild.show(true, ic);
										menuDlg.fastHide();
									}
								}

								@Override
								public void selection() {
									menuDisplayed = false;
									menuDlg.show(false, ioCtrller);
								}

								@Override
								public void chat() {
									menuDisplayed = false;
									menuDlg.show(false, ioCtrller);
								}

								@Override
								public void advanced() {
									AdvDialog adlg = new AdvDialog(worldStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {
										@Override
										protected void do1stChoice() {
											show(false, ic);
											// Closing the advanced dialog also clears lock and
											// menuDisplayed, so the menu can be opened again.
											lock = false;
											menuDisplayed = false;
										}
									};
									adlg.show(true, ioCtrller);
								}
							};
							menuDisplayed = true;
							menuDlg.opacityRate = 0.9f;
							menuDlg.show(true, ioCtrller);
						}
					}
				}
			});

			buttonsWidth += msg.getWidth();
			msg.setX(Client.instance.width-buttonsWidth-GUI.fit2Density(0)+GUI.getRightOverScan());
			msg.setY(getY()-buttonOffset);
			msg.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					if(!ioCtrller.menuMode) {
						VKeyBoard.forceHide();
						// Only one RecipientGrid is open at a time, tracked through its static
						// instance.
						if(RecipientGrid.instance == null)
						{
							new RecipientGrid(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui
									, I18N.getGUILabel("gui.button.close")
									, I18N.getGUILabel("gui.button.send")
									, uiStyle, uiStyle)
							{
								@Override
								protected void do2ndChoice()
								{
									// Sending needs non-empty text that is not the placeholder. A
									// "<" prefix on the account goes to the clan, "@" goes to the
									// party, and anything else is a direct message to that
									// account.
									if(chatAnTime.getText().length() > 0 && !chatAnTime.getText().equals("abc..."))
									{
										RecipientGrid.instance.show(false, ioCtrller);
										if(!StringUtil.isEmpty(chatAnTime.getText()) && RecipientGrid.instance.isAnyoneSelected()) {
											if(RecipientGrid.instance.account.getText().startsWith("<"))
												Client.instance.socialPlug.message2Clan(chatAnTime.getText());
											else if(RecipientGrid.instance.account.getText().startsWith("@"))
												Client.instance.socialPlug.message2Party(chatAnTime.getTeamMates(), chatAnTime.getText());
											else Client.instance.socialPlug.message(chatAnTime.getText(), RecipientGrid.instance.account.getText());
										}
										// The text is cleared and the grid released even if nobody
										// was selected.
										chatAnTime.setText("");
										RecipientGrid.instance = null;
									} else annouce(I18N.getGUILabel("msg.pm"));
								}

								@Override
								protected void do1stChoice()
								{
									RecipientGrid.instance.show(false, ioCtrller);
									RecipientGrid.instance = null;
								}
							};
							// The new grid is not stored here, so this line relies on the
							// RecipientGrid constructor having set instance.
							RecipientGrid.instance.show(true, ioCtrller);
							// Connected accounts are requested after the grid is shown.
							Client.instance.socialPlug.getConnectedAccounts();
						}
					}
				}
			});

			buttonsWidth += chat.getWidth();
			chat.setX(Client.instance.width-buttonsWidth-GUI.fit2Density(0)+GUI.getRightOverScan());
			chat.setY(getY()-buttonOffset);
			chat.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					VKeyBoard.forceHide();
					talk();
				}
			});
			// The field starts 550 density units left of the zoom width, but never left of 260. A
			// zoom width of 700 gives 150, which is clamped to 260.
			float dxx=Client.instance.getZoomWidth()-GUI.fit2Density(550);
			if(dxx < GUI.fit2Density(260))
				setX(GUI.fit2Density(260));
			else setX(dxx);

			// The field stretches up to the left edge of the button row.
			setWidth(Client.instance.width-getX()-buttonsWidth+GUI.getRightOverScan());
			setHeight(GUI.fit2Density(17));
			
			// On Android the keyboard button takes the left end of the field, which shifts right
			// and shrinks by the button's width.
			if(GUI.android) {
				keyboard.setX(getX());
				setX(getX()+keyboard.getWidth());
				setWidth(getWidth()-keyboard.getWidth());
				keyboard.setY(getY()-buttonOffset);
			}
		}
	}
}
