/*
 * Builds a shop dialog offering two fixed Sale entries, each shown as a row with item icon, name,
 * gem price, and buy-1 and buy-10 buttons. The constructor lays out one BuyPanel per sale. It then
 * fills a navigation matrix with two rows per panel plus a final row holding the dialog itself, so
 * directional moves step across the buttons. A buy checks the player's gems against the shown
 * price, adds the items to the inventory slot bar, and charges sale.price for qty minus the count
 * addToBar returns. Drawing hides the dialog when currentSeller is -1, and showing or hiding
 * attaches or detaches the panels' own layer.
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

public abstract class NPCDialog extends BrowsableDialog {

    /**
     * Extra dialog width; half of it is also the panels' left shift, and a quarter of it widens
     * each row frame.
     */
    static final int CENTER = initCenter();

    private static int initCenter() {
        return GUI.zoom ? GUI.fit2Density(60)+40 : GUI.fit2Density(80);
    }

    @Override protected float getDlgWidth() {
        return GUI.fit2Density(240)+CENTER;
    }

    public NPCDialog( Label.LabelStyle style , int x , int y , GUI container , GLayer underLayer  ) {
        super(x, y, container, underLayer, I18N.getGUILabel("gui.button.close"),
                I18N.getGUILabel("gui.button.all"),I18N.getGUILabel("gui.dlg.buy"));

        Sale[] sales = new Sale[2];

        sales[0] = new Sale((byte)1,(short)10);
        sales[1] = new Sale((byte)10,(short)20);

        // dlgLayer must exist before the BuyPanels below are built, because add2Layer creates each
        // GRow on it.
        this.dlgLayer = new GLayer();
        this.monoChoice = true;

        // Matrix shape for two sales is 2*2+1 = 5 rows by 2 columns. Each row is replaced below:
        // rows 0 to 3 by the panels' buttons, and row 4 by the dialog.
        int[] sizes = new int[2];
        sizes[0] = sales.length*2 + 1;
        sizes[1] = 2;
        Browsable[][] matrix = (Browsable[][]) Array.newInstance(Browsable.class, sizes);

        NPCDialog.currentSeller = sales[0].sellerId;

        setHeight(getHeight()+GUI.fit2Density(190));

        this.h = GUI.fit2Density(240);

        // Panel x is shifted right by CENTER/2, and add2Layer subtracts CENTER/2 again, so a row
        // starts at the dialog's left edge plus xOff and the zoom offset.
        int offset = CENTER /2;
        itemPanels = new BuyPanel[sales.length];

        for (int i=0; i < sales.length; i++) {
            Sale sale = sales[i];
            itemPanels[i] = new BuyPanel(sale);
           Texture item = CharacterHall.iconCatalog.categories[sale.itemType].getIcon(sale.itemId);
            itemPanels[i].x = x-getDlgWidth()/2+offset;
            itemPanels[i].y = y+45-GUI.fit2Density(100)*i;
            itemPanels[i].add2Layer( item, Client.stat_gem);

            int idx = i * 2;
            int idx2 = idx+1;
            // The two rows of a panel list the same buttons in opposite order.
            Browsable[] line1 = {itemPanels[i].buy10 , itemPanels[i].buy1};
            Browsable[] line2 = {itemPanels[i].buy1, itemPanels[i].buy10};
            matrix[idx]=line1;
            matrix[idx2]=line2;
        }
        matrix[matrix.length-1] = new Browsable[]{this,this};
        this.navigation.setWidgets( matrix );
    }


    /**
     * Java field initializers run before the constructor body, so this is ready when each BuyPanel
     * creates its buttons through navigation.
     */
    BrowsableMatrix navigation = new BrowsableMatrix();
    BuyPanel[] itemPanels;
    private GLayer dlgLayer;

    /**
     * Set from the first sale when the dialog is built; a value of -1 makes draw hide the dialog.
     */
    static public short currentSeller;

    class BuyPanel {

        public BuyPanel( Sale sale ) {
            this.sale = sale;
        }

        public void buy( byte qty ) {

            // The price label holds sale.price as text, so 10 items at price 20 need at least 200
            // gems.
            if ( Client.instance.character.gems < Integer.parseInt( price.getText().toString())*qty ) {
                Client.instance.getGameSpot().annouce.addAndReplace(I18N.getGUILabel("gui.msg.brokenIG"));
                } else {
                    byte added = Client.instance.getGameSpot().controls.inventorySlotBar.addToBar(sale.itemId,  (byte)1 ,qty);
                // For qty 10 and an addToBar result of 3, 7 are charged. A result equal to qty
                // charges nothing and shows the announcement instead.
                byte num = (byte)(qty-added);
                if (num==0) Client.instance.getGameSpot().annouce.addAndReplace(I18N.getAssetLabel("msg.announce.0"));
                else {
                    CharacterHall.soundHandler.cash.play();
                    Client.instance.character.gems-=sale.price*num;
                    Client.instance.getGameSpot().statFrame.refreshStats();
                    Client.buyNPC(num,sale.itemId);
                }
            }
        }

        BrowsableMatrix.TextButton buy1 = navigation.new TextButton( I18N.getGUILabel("gui.button.buy1")) {

            @Override public void action( ) {
                buy((byte) 1);
            }

        };

        BrowsableMatrix.TextButton buy10 = navigation.new TextButton( I18N.getGUILabel("gui.button.buy10")){

            @Override public void action( ) {
                buy((byte)10);
            }
        };


        public void updatePanel() {
        }

        public void add2Layer( Texture item, Texture gem ) {
            opacityRate = 0.8f;
            // Row inset: 15 by default, 20 on hd with zoom, and 25 on hd without zoom.
            int xOff = 15;

            if (GUI.hd) {
                if (GUI.zoom) {
                    xOff = 20;
                } else {
                    xOff = 25;
                }
            }

            float rowX = x+xOff+GUI.getXZoomOffset()-CENTER/2;
            float baseY = y;
            float rowY = baseY+GUI.getYZoomOffset();
            int height = 20;
            row = new GRow( rowX, rowY , height , dlgLayer) {
                @Override
                public void endBorder() {
                    super.endBorder();
                    // Widens the bordered frame by fit2Density(CENTER/4) once the border is
                    // closed.
                    row.frame.setWidth(frame.getWidth() + GUI.fit2Density(CENTER/4));
                }
            };
            icon1 = new Image(item);
            icon2 = new Image(gem);
            count = new Label("", GUI.skin);
            count.setWidth(GUI.fit2Density(25));
            row.startBorder();
            row.add(icon1,height-GUI.fit2Density(20));
            row.add(count,GUI.fit2Density(10)-5);
            price = new Label(String.valueOf(sale.price), GUI.skin);
            // The gap before the price shrinks as the price label widens, so prices end near the
            // same spot.
            row.space(GUI.fit2Density(70)-price.getWidth());
            row.add(price,GUI.fit2Density(10)-5);
            row.add(icon2,GUI.fit2Density(16)-12);
            row.space();
            row.endBorder();
            row.space();
            if (GUI.hd) {
                row.space();
                row.space();
            }

            row.add(buy10);
            row.stackOnLast(buy1, GUI.fit2Density(10)-10);
            // buy1 is stacked on buy10 and given buy10's width so the two buttons line up.
            buy1.setWidth(buy10.getWidth());

            name = new Label("", GUI.skin);
            row.add2Layer(name);
            name.setX(icon1.getX()+icon1.getWidth());
            if (GUI.hd && !GUI.zoom)
                name.setY(icon1.getY()+icon1.getHeight()-10);
            else
                name.setY(icon1.getY()+icon1.getHeight());

            if (GUI.zoom) name.setY(name.getY()+GUI.getSFSize()/2+5);

            // Item type 3 is looked up as equipment: its short description becomes the name, and
            // an extra label shows extended info from sale.meta. Other types use the plain item
            // label.
            if (sale.itemType!=3) {
                this.name.setText(I18N.getAssetLabel("item."+sale.itemId));
            } else {
                Equipment e = Equipment.getEquipment(sale.itemId);
                String name = I18N.getAssetLabel("equip."+sale.itemId);
                this.name.setText(e.getShortDesc(name));
                description = new Label("",GUI.skin);
                description.setText(e.getExtendedInfo((short) sale.meta));
                description.setX(this.name.getX());
                if (GUI.isLowDensity())
                    description.setY(icon1.getY()-4);
                else description.setY(icon1.getY()+5);

                row.add2Layer(description);

            }

        }

        Sale sale;

        GRow row;
        float x;
        float y;
        Image icon1;
        Image icon2;
        Label count;
        Label price;
        Label name;
        Label description;
    }

    @Override public void draw( Batch batch , float alpha ) {
        super.draw( batch , alpha );

        for (int i=0; i<itemPanels.length; i++) itemPanels[i].updatePanel();
        if (currentSeller==-1) show(false,ic);
    }

    @Override protected void onShow() {
        super.onShow();
        // onShow attaches both underlayer and dlgLayer, while onHide detaches only dlgLayer.
        underlayer.attach(container);
        dlgLayer.attach(container);
    }

    @Override protected void onHide() {
        super.onHide();
        dlgLayer.detach(container);
        ic.menuMode = false;
    }


    @Override public Browsable goUp() {
        // Both moves reset the navigation matrix to cell 0,0 before stepping.
        navigation.setLocation(0,0);
        return navigation._up();
    }

    @Override public Browsable goDown() {
        navigation.setLocation(0,0);
        return navigation._down();
    }


}
