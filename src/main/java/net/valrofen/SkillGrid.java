/*
 * Shows the character's skills as a grid of icon buttons placed from SkillCfg coordinates and lets
 * the player spend skill points on them, by clicking or by moving a focus cursor that wraps around
 * the grid. onShow reads the point total, then positions and adds each button; onHide removes them
 * again. A button's action raises its level under limits kept in the shared fields skillCount and
 * dlgSP and a level snapshot in dummyMatrix. Drawing also unlocks cells that sit next to learned
 * ones, and getSkills returns the learned buttons sorted by runeId.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.britenix.CallBack;
import net.valrofen.common.SkillCfg;

public abstract class SkillGrid extends BrowsableDialog {
	public static boolean displayed;
	public static SkillGrid instance;

	public static final byte MAX_SKILL = 5;

	public static final float OFFSET_FIX=10;
	
	/**
	 * skillMatrix is indexed [x][y] within these bounds, which are read from SkillCfg once per
	 * instance.
	 */
	private final int MATRIX_HEIGHT=SkillCfg.gridH;
	private final int MATRIX_WIDTH=SkillCfg.gridW;

	/**
	 * Number of skills with a level above zero; it starts from the character's count and is capped
	 * at MAX_SKILL when new skills are learned.
	 */
	private byte skillCount;
	/**
	 * Cursor cell of the focused button; only setAndGetCurrentSkillButton changes it.
	 */
	private int skillX=0, skillY=0;

	/**
	 * Shared by all instances and reused by getSkills, so the list one call returns is overwritten
	 * by the next call.
	 */
	private final static ArrayList<SkillButton> tmp=new ArrayList<>();
	/**
	 * Snapshot of each button's level, taken on the first action after onShow clears it; the
	 * one-point branch restores levels from it before each spend.
	 */
	byte[][] dummyMatrix;

	SkillButton[][] skillMatrix;
	
	/**
	 * Points left to spend in this dialog, reloaded from the character's sp on each show.
	 */
	protected int dlgSP;
	private String header;
	private Label.LabelStyle style;
	
	private final CallBack set2Click=new CallBack() {
		
		@Override
		public boolean doWhenEnded() {
			for(int i=0; i<skillMatrix.length; i++)
				for(int j=0; j<skillMatrix[0].length; j++)
					if(skillMatrix[i][j]!=null)
						skillMatrix[i][j].first=true;
			return false;
		}
	};
	
	public SkillGrid(Label.LabelStyle style, int x, int y, GUI container, GLayer underLayer, String cancelable, String mandatory,String msg) {
		super(x, y, container, underLayer, cancelable, mandatory, "");
		
		opacityRate=1f;
		this.header=msg;
		skillCount=Client.instance.character.getDistinctSkillCount();
		
		// Each grid row adds 58 density-scaled units; h uses the same 58 per row plus 50, so a
		// 4-row grid gives fit2Density(282).
		this.setHeight(this.getHeight()+MATRIX_HEIGHT*GUI.fit2Density(58));
	
		this.style=style;
		h = GUI.fit2Density(MATRIX_HEIGHT*58+50);
		skillMatrix=new SkillButton[MATRIX_WIDTH][MATRIX_HEIGHT];
		
		// A gridX of -1 gets no button, so unused cells stay null and every later loop must
		// null-check them.
		for(int nos=0; nos<SkillCfg.numOfSkills; nos++)	{
			if(SkillCfg.gridX[nos]==-1) continue;
			skillMatrix[SkillCfg.gridX[nos]][SkillCfg.gridY[nos]]=new SkillButton(nos, SkillCfg.gridX[nos], SkillCfg.gridY[nos]);
		}
	}

	
	
	/**
	 * Stepping wraps at the edges: with limit 4, incrementCoord(3,4) gives 0 and
	 * decrementCoord(0,4) gives 3.
	 */
	private int incrementCoord(int actual, int limit) { return (actual<limit-1)?actual+1:0;}
	private int decrementCoord(int actual, int limit) { return (actual>0)?actual-1:limit-1;}

	private void addSkill(int i, int j){
		if(skillMatrix[i][j]!=null){
			// Cell (i,j) sits i button-widths right and j button-heights up from the dialog
			// origin, lowered by 20 density units per grid row plus 10.
			skillMatrix[i][j].setX((i * skillMatrix[i][j].getWidth())+ this.getX()+8+GUI.FIT2DENSITY_15);
			skillMatrix[i][j].setY((j * skillMatrix[i][j].getHeight()) + this.getY() - (MATRIX_HEIGHT*GUI.fit2Density(20))-GUI.fit2Density(10));
			container.addActor(skillMatrix[i][j]);
		}		
	}
	
	
	/**
	 * Moves the cursor and input focus to (x,y) and flags a slot change; the caller must pass a
	 * non-null cell.
	 */
	private SkillButton setAndGetCurrentSkillButton(int x, int y) {
		Client.instance.getGameSpot().controls.slotChanged=true;
		skillX=x;
		skillY=y;
		ic.focus.widget=skillMatrix[x][y];
		ic.focusEnabled=true;
		return skillMatrix[x][y];
	}

	@Override
	protected float getDlgWidth(){
		return CharacterHall.allRunesHD[0].getWidth()*MAX_SKILL+GUI.FIT2DENSITY_30;
	}
	
	@Override
	protected void onShow(){
		// With the snapshot cleared, the next action captures the levels as they stand at this
		// show.
		dummyMatrix = null;
		dlgSP=Client.instance.character.sp;
		msg.setText(header+dlgSP);
		layout.setText(msg.getStyle().font, msg.getText());
		
		super.onShow();

		// Buttons are added after super.onShow and are placed from the dialog's current getX and
		// getY.
		for(int i=0; i<skillMatrix.length; i++)
			for(int j=0; j<skillMatrix[0].length; j++)
				addSkill(i, j);
		
		msg.setY(msg.getY()+15);
		
		displayed=true;
		
		if(GUI.zoom && GUI.ZOOM_RATIO<0){
			choice1.setX(choice1.getX()-20);
			choice2.setX(choice2.getX()+20);
		}
		
		if(GUI.zoom && !GUI.hd){
			choice1.setY(choice1.getY()-10);
			choice2.setY(choice2.getY()-10);
		}
	}
	
	@Override
	protected void onHide(){
		super.onHide();
				
		for(int i=0; i<skillMatrix.length; i++)
			for(int j=0; j<skillMatrix[0].length; j++)
				if(skillMatrix[i][j]!=null)
					skillMatrix[i][j].remove();
		
		displayed=false;
		ic.menuMode(false);
		Client.instance.getGameSpot().controls.slotChanged=true;
	}

	/**
	 * Returns only the buttons with a level above zero, in ascending runeId order.
	 */
	public ArrayList<SkillButton> getSkills(){
		tmp.clear();
		for(int i=0; i<skillMatrix.length; i++)
			for(int j=0; j<skillMatrix[0].length; j++)
				if(skillMatrix[i][j]!=null && skillMatrix[i][j].lvl>0)
					tmp.add(skillMatrix[i][j]);
		Collections.sort(tmp, new Comparator<SkillButton>(){

			@Override
			public int compare(SkillButton a, SkillButton b) {
				return a.runeId-b.runeId;
			}
			
		});
		return tmp;
	}
	
	public class SkillButton extends BrowsableIconButton{
		int runeId;
		byte xIdx, yIdx, lvl;
		boolean modified;
		
		public SkillButton(int runeId, byte xId, byte yId) {
			super(CharacterHall.allRunesHD[runeId+1], set2Click);
			// runeId is one past the SkillCfg index, the same offset used for the icon, so index 0
			// becomes rune 1.
			this.runeId=runeId+1;
			xIdx=xId;
			yIdx=yId;
			lvl=Client.instance.character.getSkillPts(this.runeId);
		}

		@Override
		public Browsable goUp(){
						
			// Stepping up past the top row wraps to 0, which hands focus back to the dialog
			// instead of a cell; an empty target cell keeps the current focus.
			final int y = incrementCoord(skillY, MATRIX_HEIGHT);			
			
			return (y==0)?SkillGrid.this:
				(isNotNull(skillMatrix[skillX][y]))?(setAndGetCurrentSkillButton(skillX, y)).set1stTime(false):
					ic.focus.widget;
		}

		@Override
		public Browsable goRight(){
			final int nx = incrementCoord(skillX, MATRIX_WIDTH);
			
			return (isNotNull(skillMatrix[nx][skillY]))?(setAndGetCurrentSkillButton(nx, skillY)).set1stTime(false):
				ic.focus.widget;
		}
		
		@Override
		public Browsable goLeft(){
			final int nx = decrementCoord(skillX, MATRIX_WIDTH);
			
			return (isNotNull(skillMatrix[nx][skillY]))?(setAndGetCurrentSkillButton(nx, skillY)).set1stTime(false):
				ic.focus.widget;
		}
		
		@Override
		public Browsable goDown(){			
			final int y = decrementCoord(skillY, MATRIX_HEIGHT);
			
			// Stepping below row 0 wraps to the last row, which hands focus back to the dialog.
			return (y==MATRIX_HEIGHT-1)?SkillGrid.this:
				(isNotNull(skillMatrix[skillX][y]))?(setAndGetCurrentSkillButton(skillX, y)).set1stTime(false):
					ic.focus.widget;
		}

		@Override
		public synchronized void action(){
			if(dummyMatrix==null){
				dummyMatrix=new byte[skillMatrix.length][skillMatrix[0].length];
				for(int i=0; i<skillMatrix.length; i++)
					for(int j=0; j<skillMatrix[i].length; j++)
						if(skillMatrix[i][j]!=null)
							dummyMatrix[i][j]=skillMatrix[i][j].lvl;
			}

			// With exactly one point, all levels are first reset to the snapshot, so clicking
			// another button moves the single point instead of adding a second.
			if(Client.instance.character.sp==1){
				if(skillMatrix[skillX][skillY]!=this){
					ic.focus.widget=this;
					ic.menuMode(true);
					setAndGetCurrentSkillButton(xIdx, yIdx);
				}
				
				for(int i=0; i<skillMatrix.length; i++)
					for(int j=0; j<skillMatrix[i].length; j++){
						if(skillMatrix[i][j]!=null){
							skillMatrix[i][j].lvl=dummyMatrix[i][j];
							if(skillMatrix[i][j].lvl<1)
								skillMatrix[i][j].modified=false;
						}
					}
				
				
				
				// Allowed when no skill is learned yet, or when the level is under MAX_SKILL*2
				// (10) and the skill is either already learned or unlocked (0) while fewer than
				// MAX_SKILL skills are learned.
				if(skillCount==0 || (lvl<MAX_SKILL*2 && ((lvl>-1 && skillCount<MAX_SKILL) || (lvl>0)))){
					dlgSP=0;
					msg.setText(header+dlgSP);
					skillCount=0;
					// The count is rebuilt from the snapshot, so a point moved off a skill that
					// had just been learned frees its slot.
					for(int i=0; i<dummyMatrix.length; i++)
						for(int j=0; j<dummyMatrix[i].length; j++)
							if(dummyMatrix[i][j]>0)
								skillCount++;
					if(lvl<1)
						lvl=1;
					else
						lvl++;
					
					modified=true;
				}
					
					
					
			}
			else {
				if(skillMatrix[skillX][skillY]!=this){
					ic.focus.widget=this;
					ic.menuMode(true);
					setAndGetCurrentSkillButton(xIdx, yIdx);
				}

				// The first point on an empty grid can go anywhere and sets the level to 1; later
				// points need dlgSP above 0 and the same limits, and only a step from 0 to 1
				// raises skillCount.
				if((dlgSP>0 && skillCount==0) || (lvl<MAX_SKILL*2 && ((lvl>-1 && skillCount<MAX_SKILL) || (lvl>0)))){								
					if(skillCount==0){
						dlgSP--;
						msg.setText(header+dlgSP);
						skillCount++;
						lvl=1;
						modified=true;
					}
					else if(dlgSP>0 && lvl<MAX_SKILL*2 && ((lvl>-1 && skillCount<MAX_SKILL) || (lvl>0))){
						dlgSP--;
						msg.setText(header+dlgSP);
						if(lvl==0)
							skillCount++;
						lvl++;
						
						modified=true;
					}

				}
			}			
		}

		private SkillButton set1stTime(boolean b){
			first=b;
			return this;
		}
		
		@Override
		public void draw(Batch batch, float parentAlpha){
			super.draw(batch, 1);			
			
			// A negative level marks a locked cell: drawing itself sets it to 0 once a direct
			// neighbour has a level above zero and fewer than MAX_SKILL skills are learned.
			if(lvl<0){
				if((skillCount<MAX_SKILL && 
					(
							(xIdx>=1					 && isNotNull(skillMatrix[xIdx - 1][yIdx]) && skillMatrix[xIdx - 1][yIdx].lvl>0) ||
							(xIdx<MATRIX_WIDTH - 1	 	&& isNotNull(skillMatrix[xIdx + 1][yIdx]) && skillMatrix[xIdx + 1][yIdx].lvl>0) ||
							(yIdx>=1					 && isNotNull(skillMatrix[xIdx][yIdx -1]) && skillMatrix[xIdx][yIdx - 1].lvl>0) ||
							(yIdx<MATRIX_HEIGHT - 1	 && isNotNull(skillMatrix[xIdx][yIdx +1]) && skillMatrix[xIdx][yIdx + 1].lvl>0)
							))
				)
				drawSkillLevel(batch, (lvl=0));
			}
			else if (skillCount<MAX_SKILL || lvl>0) 
				drawSkillLevel(batch, lvl);
		}
		
		private boolean isNotNull(Object o){ return o!=null; }
		
		private void drawSkillLevel(Batch batch, int spts){			
			batch.draw(Client.learn, getX(), getY());
			// A level of 10 or more counts as two digits and shifts the text 5 or 9 units left so
			// both digits fit.
			final boolean twoDigits=spts/10>=1;
			
			float xOffset,  yOffset;

			if(GUI.isLowDensity()){
				xOffset=getX()+this.getWidth() - 17 + ((twoDigits)?-5:0);
				yOffset=getY() + 20;
			}else{
				xOffset=getX()+this.getWidth() - 27 + ((twoDigits)?-9:0);
				yOffset=getY() + 31;
			}
			
			if(GUI.zoom){
			xOffset-=5;
			yOffset+=5;
			}
			
			style.font.draw(batch, spts+"", xOffset, yOffset);
		}
	}

	/**
	 * Entering the grid from the dialog picks the lowest non-null cell of column 0, so column 0
	 * must hold at least one button.
	 */
	@Override
	public Browsable goUp(){
		int i=0;
		while(skillMatrix[0][i]==null)
			i++;
		return setAndGetCurrentSkillButton(0, i);
	}


	@Override
	public Browsable goDown(){
		// Scans column 0 downward from the top row for the first non-null cell.
		int i=MATRIX_HEIGHT-1;
		while(skillMatrix[0][i]==null)
			i--;
		return setAndGetCurrentSkillButton(0, i);
	}
	
	public byte getSkillId(){return (byte)skillMatrix[skillX][skillY].runeId;}
}
