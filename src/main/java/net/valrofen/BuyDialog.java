/*
 * Shop purchase dialog with one BuyPanel per Sale. Each row shows the item icon, stock count,
 * price with a gem icon, item name, and buy-1 and buy-10 buttons. The buttons and the dialog
 * itself fill a BrowsableMatrix that up and down navigation moves through. Each draw refreshes the
 * stock counts and closes the dialog once the static currentSeller is -1.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.lang.reflect.Array;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GRow;
import net.valrofen.common.Equipment;
import net.valrofen.common.Sale;

public abstract class BuyDialog extends BrowsableDialog {

	BrowsableMatrix navigation = new BrowsableMatrix();
	
	private GLayer dlgLayer = new GLayer();
	
	BuyPanel[] itemPanels;
	
	/**
	 * Static, so shared by all instances: set from the first sale at construction, and -1 makes an
	 * open dialog close itself on its next draw.
	 */
	public static short currentSeller;
	
	/**
	 * Computed once at class load from zoom and density; it widens the dialog and offsets the
	 * rows.
	 */
	static final int CENTER = initCenter();
	
	@Override
	protected float getDlgWidth(){
		return GUI.fit2Density(240)+CENTER;
	}
	
	private static int initCenter(){
		return GUI.zoom ? GUI.fit2Density(60)+40 : GUI.fit2Density(80);
	}
	
	@Override
	public void draw( Batch batch, float parentAlpha){
		super.draw(batch, parentAlpha);
		int i = 0;
		for( ; i < itemPanels.length; i++){
			itemPanels[i].updatePanel();
		}
		if( currentSeller == -1 ){
			this.show(false, this.ic);
			Client.instance.getGameSpot().lookigShop = false;
		}
	}
	
	@Override
	protected void onShow(){
		super.onShow();
		this.underlayer.attach(container);
		this.dlgLayer.attach(container);
	}
	
	@Override
	protected void onHide(){
		super.onHide();
		this.dlgLayer.detach(container);
		this.ic.menuMode = false;
	}
	
	public BuyDialog(Sale[] v, Label.LabelStyle cellSkin, int x, int y, GUI container, GLayer underLayer) {
		super(x, y, container, underLayer, I18N.getGUILabel("gui.button.close"), I18N.getGUILabel("gui.button.all"), I18N.getGUILabel("gui.dlg.buy"));
		this.monoChoice = true;
		// Two rows per sale plus one for the dialog: three sales give seven rows of two columns.
		int[] dims = {((v.length)*2)+1, 2};
		Browsable[][] matrix = (Browsable[][]) Array.newInstance( Browsable.class, dims );
		// v must not be empty; the seller is taken from its first sale only.
		currentSeller = v[0].sellerId;
		this.setHeight( this.getHeight() + GUI.fit2Density(190) );
		this.h = GUI.fit2Density(240);
		int split = CENTER / 2;
		this.itemPanels = new BuyPanel[v.length];
		
		
		int idx = 0;
		
		for( ; idx < v.length; idx++){
			
			Sale sale = v[idx];
			
			this.itemPanels[idx] = new BuyPanel(sale);
			
			Texture item = CharacterHall.iconCatalog.categories[sale.itemType].getIcon(sale.itemId);
			
			this.itemPanels[idx].x = x-this.getDlgWidth()/2f + split;
			
			// Rows stack downward: sale idx sits idx times fit2Density(100) below the first, which
			// starts 45 above y.
			this.itemPanels[idx].y = y + (GUI.zoom ? 45 : 45 )  - GUI.fit2Density( 100 )*idx;
			
			this.itemPanels[idx].add2Layer(item, Client.stat_gem);
						
			// Each sale takes two matrix rows, holding its buttons in swapped order.
			matrix[idx*2] = new Browsable[]{this.itemPanels[idx].buy10, this.itemPanels[idx].buy1 };
			
			matrix[idx*2+1] = new Browsable[]{this.itemPanels[idx].buy1, this.itemPanels[idx].buy10 };
			
			
		}
		
		// The last row holds only the dialog, so navigation can bring focus back to its close
		// button.
		matrix[matrix.length-1] = new Browsable[]{this, this};
		
		navigation.setWidgets(matrix);
		
	}
	
	@Override
	public Browsable goUp(){
		// Resets the matrix to its first cell before moving, so the move never starts from where
		// focus was left.
		navigation.setLocation(0, 0);
		return navigation._up();
	}
	
	@Override
	public Browsable goDown(){
		navigation.setLocation(0, 0);
		return navigation._down();
	}
	
	class BuyPanel{
		
		float x, y;
		GRow row;
		Image icon1, icon2;
		Label price, count, name, description;
		Sale sale;
		
		BrowsableMatrix.TextButton buy1 = navigation.new TextButton(I18N.getGUILabel("gui.button.buy1")) {

			@Override
			public void action() {
				buy( (byte)1 );				
			}
		};
		
		public void buy( byte qty ){
			// Price is parsed back from the label text. Buying 10 at price 15 needs 150 gems;
			// otherwise a message is shown and nothing is sent.
			if( Client.instance.character.gems < Integer.parseInt( this.price.getText().toString() )*qty ){
				Client.instance.getGameSpot().annouce.addAndReplace( I18N.getGUILabel("gui.msg.brokenIG"));
				return;
			}
			Client.buy(this.sale.sellerId, qty, sale.slotIdx );
		}

		BrowsableMatrix.TextButton buy10 = navigation.new TextButton(I18N.getGUILabel("gui.button.buy10")) {

			@Override
			public void action() {
				buy( (byte)10 );
			}
		};
		
		public BuyPanel(Sale sale) {
			this.sale = sale;
		}

		public void updatePanel(){
			count.setText(String.valueOf(sale.itemCount)+" x");
		}
		
		public void add2Layer( Texture item, Texture gem ){
			BuyDialog.this.opacityRate = 0.8f;
			// Left offset is 15 by default, 20 on HD with zoom, and 25 on HD without zoom.
			int xOffset = 15;
			if(GUI.hd){
				if(GUI.zoom)
					xOffset = 20;
				else
					xOffset = 25;
			}
			row = new GRow(this.x + xOffset + GUI.getXZoomOffset() - CENTER/2, this.y + GUI.getYZoomOffset(), 20, dlgLayer ){

				@Override
				public void endBorder() {
					super.endBorder();
					row.frame.setWidth( row.frame.getWidth() + GUI.fit2Density(CENTER/4) );
				}
				
			};
			
			icon1 = new Image(item);
			icon2 = new Image(gem);
			count = new Label(String.valueOf(sale.itemCount), GUI.skin);
			count.setWidth(GUI.fit2Density(25));
			row.startBorder();
			row.add(icon1, 20-GUI.fit2Density(20));
			row.add(count, GUI.fit2Density(10)-5);
			price = new Label(String.valueOf(sale.price), GUI.skin);
			// The spacer is fit2Density(70) less the price width, so a wider price gets less space
			// before it.
			row.space( GUI.fit2Density(70) - price.getWidth() );
			row.add(price, GUI.fit2Density(10)-5);
			row.add(icon2, GUI.fit2Density(16)-12);
			row.space();
			row.endBorder();
			row.space();
			
			if(GUI.hd){
				row.space();
				row.space();	
			}
			//buttons
			row.add(buy10);
			// buy1 is stacked on buy10 and given its width.
			row.stackOnLast(buy1, GUI.fit2Density(10)-10);
			buy1.setWidth(buy10.getWidth());
			name = new Label("", GUI.skin);
			row.add2Layer(name);
			name.setX(icon1.getX() + icon1.getWidth());
			
			if(GUI.hd && !GUI.zoom)
				name.setY(icon1.getY() + icon1.getHeight() - 10);
			else
				name.setY(icon1.getY() + icon1.getHeight());
			
			if(GUI.zoom){
				name.setY(name.getY() + GUI.getSFSize() / 2 + 5);
			}
			
			// Type 3 is handled as equipment: the name comes from its short description, and a
			// second label shows details built from sale.meta.
			if( sale.itemType != 3 ){
				name.setText( I18N.getAssetLabel("item."+(int)sale.itemId) );
			}else{
				Equipment e = Equipment.getEquipment(this.sale.itemId); 
				name.setText(e.getShortDesc(I18N.getAssetLabel("equip."+(int)this.sale.itemId)));
				description = new Label("", GUI.skin);
				description.setText( e.getExtendedInfo((short) this.sale.meta) );
				description.setX( name.getX() );
				if(GUI.isLowDensity() )
					description.setY(icon1.getY() - 4);
				else
					description.setY(icon1.getY() + 5);
				row.add2Layer(description);
			} 
			
		}
		
	}

}
