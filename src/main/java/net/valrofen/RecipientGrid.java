/*
 * Shows a paged, single-column list of message recipients beside an avatar, an account text field
 * and a VIP checkbox, and lets the player pick a recipient by touch or by directional navigation.
 * setAccounts reorders the names (bracketed guild name, party entry, VIPs, clan members, then the
 * rest), computes the page count and calls loadPage, which builds Recipient labels for one page
 * into currentPage and positions them. Clicking a Recipient fills the account field, and
 * loadStatus loads its avatar and sets the checkbox. The checkbox listener adds or removes that
 * name in the static VIP list and sends the whole list through socialPlug.updateContact. onShow
 * lays out the frames and creates the page buttons that loadPage reads, so it must run before
 * setAccounts; onHide removes the actors and restores the default avatar texture.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GCol;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.valrofen.gui.ClickableLabel;
import net.valrofen.gui.TextFieldHandler;
import net.valrofen.gui.VKeyBoard;

/**
 * Recipient grid
 *
 */
public abstract class RecipientGrid extends BrowsableDialog
{
   /**
    * The grid has one column, so every Recipient sits at x index 0 and userX only ever holds 0.
    */
   private static final byte MATRIX_WIDTH = 1;
   /**
    * Rows per page: 6 under zoom and 9 otherwise. It is also the page size and the wrap point for
    * vertical navigation.
    */
   private static final byte MATRIX_HEIGHT = initPageSize();
   /**
    * True from the end of onShow until onHide.
    */
   public static boolean displayed;
   public static volatile RecipientGrid instance;
   /**
    * Slot of the focused Recipient. Because these are static, all instances share them.
    * Recipient.goUp and goDown step from userY.
    */
   private static int userX, userY;
   /**
    * Names the player marked as VIP, shared across instances. The checkbox listener caps it at
    * five entries, and setAccounts refills it only while it is empty.
    */
   private static List<String> vips = new ArrayList(0);
   private GLayer dlglayer;
   /**
    * Labels of the shown page, indexed [column][row]. It starts empty, so removePageActors does
    * nothing before the first loadPage.
    */
   Recipient[][] currentPage = new Recipient[0][0];
   byte page = 0;
   volatile boolean initialized = false;
   private final byte pageSize = (byte) (MATRIX_HEIGHT * MATRIX_WIDTH);
   /**
    * Next free row in currentPage. Each Recipient constructor takes this slot and increments it,
    * so loadPage resets it before building a page.
    */
   private byte cpt = 0;
   /**
    * Page count computed by setAccounts as the ceiling of the account count over MATRIX_HEIGHT. It
    * is 0 for an empty list.
    */
   private byte numOfPage = 1;
   private List<String> clanMembers = new ArrayList(20);
   private List<String> accounts = new ArrayList(0);
   /**
    * VIP names that find did not locate in the accounts given to setAccounts. Their labels are
    * drawn at half alpha.
    */
   private List<String> offLineVips = new ArrayList();
   BrowsableIconButton next = null;
   BrowsableIconButton previous = null;
   /**
    * Held true while loadStatus sets the checkbox, so the click listener leaves vips unchanged
    * during that time.
    */
   AtomicBoolean initVip = new AtomicBoolean();
   private Label position = new Label("1 / 1", GUI.skin);
   Label.LabelStyle vipStyle;
   Label.LabelStyle banStyle;
   private CheckBox status;
   ClickListener vipClickListener;
   private ClickableLabel vip;
   TextFieldHandler account;
   private Avatar avatar;
   private String header;
   private GFrame listF;
   private GFrame recicient;
   private GFrame buttonF;

   /**
    * Builds the checkbox, the VIP label and the account field, and wires their navigation. It also
    * registers this grid as the static instance and grows the dialog by three density-scaled rows
    * of 58.
    */
   public RecipientGrid(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, Label.LabelStyle vS, Label.LabelStyle banS)
   {
      super(x, y, container, underLayer, choice1, choice2, "");
      vipStyle = vS;
      banStyle = banS;
      instance = this;
      status = new CheckBox("", GUI.skin);
      vipClickListener = new ClickListener()
      {
         @Override
         public void clicked(InputEvent event, float x, float y)
         {
            // A name can be toggled only when it differs from the player's own, contains no '>'
            // (which rules out the bracketed guild entry) and is an exact entry of accounts.
            // Otherwise the box is flipped back.
            if (!(Client.instance.user.equalsIgnoreCase(account.getText()))
                  && account.getText().indexOf('>') == -1
                  && accounts.indexOf(account.getText()) != -1)
            {
               // An unchecked box marks a VIP, as loadStatus shows, and the listener sees the
               // state after the click. So unchecked here means an add; with five VIPs already,
               // the add is refused and the box restored.
               if (vips.size() == 5 && !status.isChecked())
               {
                  Client.instance.getGameSpot().annouce("5 vip max !");
                  status.setChecked(status.isChecked() ? false : true);
               }
               else if (!initVip.get())
               {
                  if (!status.isChecked())
                  {
                     vips.add(account.getText());
                  }
                  else
                  {
                     vips.remove(account.getText());
                  }
                  // The full VIP list is sent on each change, not only the name that changed.
                  String[] list = new String[vips.size()];
                  list = vips.toArray(list);
                  Client.instance.socialPlug.updateContact(list, (byte) 2);
               }
            }
            else
            {
               status.setChecked(status.isChecked() ? false : true);
            }
         }
      };
      status.addListener(vipClickListener);

      // Clicking the label toggles the checkbox and calls its listener directly with a synthetic
      // event, so label and box act alike. The field must hold a name that find accepts and that
      // is not the player's own. Navigation goes up to the field, right to the next-page button,
      // left into the list and down to the dialog.
      vip = new ClickableLabel(I18N.getGUILabel("gui.label.vip"), GUI.skin)
      {
         @Override
         protected void clicked()
         {
            if (initialized)
            {
               if (find(account.getText()))
               {
                  if (!account.getText().equals(Client.instance.user))
                  {
                     status.setChecked(!status.isChecked());
                     InputEvent ie = new InputEvent();
                     ie.setTarget(status);
                     vipClickListener.clicked(ie, 0, 0);
                  }
               }
            }
         }          

         @Override
         public Browsable goUp()
         {

            return account;
         }

         @Override
         public Browsable goRight()
         {
            return next;
         }

         @Override
         public Browsable goLeft()
         {
            return goPage();
         }

         @Override
         public Browsable goDown()
         {
            return RecipientGrid.this;
         }
      };
      // Account name field, with text passed through unchanged. Left leads into the list, right to
      // the next-page button, up to the dialog and down to the VIP label.
      account = new TextFieldHandler(false)
      {
         @Override
         public String format(String str)
         {
            return str;
         }

         @Override
         public Browsable goLeft()
         {
            return goPage();
         }

         @Override
         public Browsable goRight()
         {
            return next;
         }

         @Override
         public Browsable goUp()
         {
            return RecipientGrid.this;
         }

         @Override
         public Browsable goDown()
         {
            return vip;
         }

         /**
          * shows the virtual keyboard for this field
          */
         @Override
         public void action1()
         {
            // The virtual keyboard limits typed names to 8 characters.
            VKeyBoard vKeyBoard = new VKeyBoard();
            vKeyBoard.maxLength = 8;
            vKeyBoard.show(getStage(), account.tf, ic, false, account);
         }
      };
      // ShrinkAvatar draws its texture at half size.
      if (GUI.isWR() && GUI.hd)
      {
         avatar = new ShrinkAvatar();
      }
      else
      {
         avatar = new Avatar();
      }
      header = "";
      setHeight(getHeight() + (GUI.fit2Density(58) * 3));

      listF = new GFrame();
      recicient = new GFrame();
      buttonF = new GFrame();
      h = GUI.fit2Density(224);
   }

   /**
    * Row above with wrap-around: for MATRIX_HEIGHT 9, 3 gives 4 and 8 gives 0. Recipient.goUp
    * treats the wrap to 0 as leaving the list.
    */
   private int incrementCoord(int actual)
   {
      return actual < MATRIX_HEIGHT - 1 ? actual + 1 : 0;
   }

   private static byte initPageSize()
   {
      return GUI.zoom ? (byte) 6 : (byte) 9;
   }

   /**
    * Row below with wrap-around: 0 gives MATRIX_HEIGHT - 1, which Recipient.goDown treats as
    * leaving the list.
    */
   private int decrementCoord(int actual)
   {
      return actual > 0 ? actual - 1 : MATRIX_HEIGHT - 1;
   }

   /**
    * Positions the label at slot (i, j), if any, and adds it to the container. Rows are one font
    * line apart, scaled by zoomFix above the list frame's y, so row 0 gets the smallest y.
    */
   private void addAccount(int i, int j)
   {
      int STEP = GUI.getFLFSize() * 8;
      float zoomFix = 1.0f;
      float zoomOffset = 0.0f;
      if (GUI.zoom)
      {
         if (GUI.ZOOM_RATIO < 0)
         {
            zoomFix = 1.33f;
         }
         else
         {
            zoomFix += GUI.ZOOM_RATIO;
         }
         // For a zoom ratio of 1, zoomFix is 2 and zoomOffset is 20 / 10 = 2.
         zoomOffset = 20.0f / (GUI.ZOOM_RATIO * 10);
      }

      if (currentPage[i][j] != null)
      {
         currentPage[i][j].setX(i * STEP + getX() + GUI.fit2Density(25));

         if (GUI.isLowDensity())
         {
            currentPage[i][j].setY((GUI.getFLFSize() * j) * zoomFix + listF.getY() + 20.0f);
         }
         else
         {
            currentPage[i][j].setY((GUI.getFLFSize() * j) * zoomFix + listF.getY() + GUI.FIT2DENSITY_15 + zoomOffset);
         }
         container.addActor(currentPage[i][j]);
      }
   }

   /**
    * Returns the label at (x, y) and makes it the focus position. An empty slot returns null and
    * leaves userX and userY unchanged.
    */
   private RecipientGrid.Recipient setAndGetCurrentAccount(int x, int y)
   {
      RecipientGrid.Recipient result = null;

      if (currentPage[x][y] != null)
      {
         userX = x;
         userY = y;
         result = currentPage[userX][userY];
      }
      return result;
   }

   /**
    * The width is six times the first HD rune texture, scaled by 1.2 for a negative zoom ratio or
    * by ratio + 1 for other zoom.
    */
   @Override
   protected float getDlgWidth()
   {
      float result;
      if (GUI.zoom)
      {
         if (GUI.ZOOM_RATIO < 0)
         {
            result = (CharacterHall.allRunesHD[0].getWidth() * 6 * 1.2f);
         }
         else
         {
            result = (CharacterHall.allRunesHD[0].getWidth() * 6 * (GUI.ZOOM_RATIO + 1));
         }
      }
      else
      {
         result = (CharacterHall.allRunesHD[0].getWidth() * 6);
      }

      return result;
   }

   /**
    * Case-insensitive search of accounts that skips entries starting with '@'. setAccounts uses it
    * to split VIPs into listed and absent ones, and the VIP label uses it to allow a toggle.
    */
   private boolean find(String account)
   {
      boolean result = false;

      for (String usr : this.accounts)
      {
         if (usr.equalsIgnoreCase(account) && !usr.startsWith("@"))
         {
            result = true;
            break;
         }
      }
      return result;
   }

   /**
    * Loads the avatar for the name and sets the box checked, clearing it if the name is in vips
    * (case-insensitive). The compareAndSet keeps a nested call from running while one is in
    * progress; either way initVip ends false.
    */
   private void loadStatus(String account)
   {
      if (initVip.compareAndSet(false, true))
      {
         askAvatar(account);
         status.setChecked(true);
         for (String usr : RecipientGrid.vips)
         {
            if (usr.equalsIgnoreCase(account))
            {
               status.setChecked(false);
               initVip.set(false);
               return;
            }
         }
         initVip.set(false);
      }
      else
      {
         initVip.set(false);
      }
   }

   /**
    * Entry point into the list: slot [0][0] with userY reset, or the dialog itself when the page
    * is empty.
    */
   private Browsable goPage()
   {
      Browsable browsable = this;
      if (currentPage[0][0] != null)
      {
         userY = 0;
         browsable = currentPage[0][0];
      }
      return browsable;
   }

   /**
    * Rebuilds the layer and layout on every show. The branches depend on density and zoom: listF
    * takes the left half above the choice buttons and buttonF the strip below it. recicient is the
    * right half beside listF, with listF's height.
    */
   @Override
   protected void onShow()
   {
      cpt = 0;
      dlglayer = new GLayer();
      msg.setText(header);
      super.onShow();

      container.addActor(listF);
      container.addActor(recicient);
      container.addActor(buttonF);
      container.addActor(avatar);

      if (GUI.isLowDensity())
      {
         if (GUI.zoom)
         {
            if (GUI.ZOOM_RATIO < 0)
            {
               listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - 20,
                     (int) ((getDlgWidth() / 2)) - 10,
                     (int) (getHeight() - choice1.getHeight() - 8), true);
            }
            else
            {
               listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - ((int) ((GUI.ZOOM_RATIO + 1) * 20)),
                     (int) ((getDlgWidth() / 2)) - 10,
                     (int) (getHeight() - choice1.getHeight() - (5 * (GUI.ZOOM_RATIO + 1))), true);
            }
         }
         else
         {
            listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - 20,
                  (int) ((getDlgWidth() / 2)) - 10,
                  (int) (getHeight() - choice1.getHeight() - (5 * (GUI.ZOOM_RATIO + 1))), true);
         }
         if (GUI.ZOOM_RATIO < 0)
         {
            buttonF.init((int) getX(), ((int) listF.getY()) - (int) (getHeight() - listF.getHeight()) - 30,
                  (int) getDlgWidth(), (int) getHeight() - (int) listF.getHeight() + 7, true);
         }
         else
         {
            buttonF.init((int) getX(), ((int) listF.getY()) - (int) (getHeight() - listF.getHeight()) - 30,
                  (int) getDlgWidth(), (int) getHeight() - (int) listF.getHeight() + 5, true);
         }

      }
      else
      {
         if (GUI.zoom)
         {
            if (GUI.ZOOM_RATIO < 0)
            {
               listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - 21,
                     (int) ((getDlgWidth() / 2)) - 10,
                     (int) (getHeight() - choice1.getHeight() + 23), true);
            }
            else
            {
               listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - ((int) ((GUI.ZOOM_RATIO + 1) * 25)),
                     (int) ((getDlgWidth() / 2)) - ((int) ((GUI.ZOOM_RATIO + 1) * 10)),
                     (int) (getHeight() - choice1.getHeight() + 25), true);
            }
         }
         else
         {
            listF.init((int) getX(), (int) (choice1.getY() + choice1.getHeight() * 2) - 25,
                  (int) ((getDlgWidth() / 2)) - ((int) ((GUI.ZOOM_RATIO + 1) * 10)),
                  (int) (getHeight() - choice1.getHeight() + 25), true);
         }

         if (GUI.ZOOM_RATIO < 0)
         {
            buttonF.init((int) getX(), ((int) listF.getY()) - (int) (getHeight() - listF.getHeight()) - 59,
                  (int) getDlgWidth(), (int) getHeight() - (int) listF.getHeight() + 30, true);
         }
         else
         {
            buttonF.init((int) getX(), ((int) listF.getY()) - (int) (getHeight() - listF.getHeight()) - 58,
                  (int) getDlgWidth(), (int) getHeight() - (int) listF.getHeight() + 35, true);
         }
      }

      recicient.init((int) (getX() + listF.getWidth()) + 20, (int) listF.getY(),
            (int) (getDlgWidth() / 2) - 10, (int) listF.getHeight(), true);

      // ShrinkAvatar is drawn at half width, so a quarter of the texture width centres it.
      if (avatar instanceof ShrinkAvatar)
      {
         avatar.setX(recicient.getX() + recicient.getWidth() / 2 - (avatar.t.getWidth() / 4) + 10);
      }
      else
      {
         avatar.setX(recicient.getX() + recicient.getWidth() / 2 - (avatar.t.getWidth() / 2) + 10);
      }
      avatar.setY(recicient.getY() + recicient.getHeight() / 2 - GUI.fit2Density(10));
      if (GUI.hd)
      {
         avatar.setY(avatar.getY() + 35);
      }
      if (GUI.zoom)
      {
         if (GUI.ZOOM_RATIO < 0)
         {
            account.widget.setWidth(GUI.fit2Density(130));
         }
         else
         {
            account.widget.setWidth(GUI.fit2Density(130) * (GUI.ZOOM_RATIO + 1));
         }
      }
      else
      {
         account.widget.setWidth(GUI.fit2Density(130));
      }
      // The field is centred under the avatar, and HD screens push it 40 lower.
      account.widget.setX(avatar.getX() - account.widget.getWidth() / 2 + 50);
      account.widget.setY(avatar.getY() - 35);
      if (GUI.hd)
      {
         account.widget.setY(account.widget.getY() - 40);
      }

      // Must follow the listF layout and the new dlglayer, because the buttons are placed relative
      // to listF and added to dlglayer.
      initButtons();

      // Measures the VIP label text so it can be aligned vertically with the checkbox.
      GlyphLayout layout = new GlyphLayout();
      layout.setText(vip.getStyle().font, vip.getText());

      int zoomOffset = 0;
      if (GUI.zoom)
      {
         zoomOffset = 20;
      }

      if (GUI.ZOOM_RATIO < 0)
      {
         status.setX(account.widget.getX() + account.widget.getWidth() / 2
               - ((status.getWidth() + vip.getWidth()) / 2) - GUI.fit2Density(zoomOffset) * 2
               - GUI.FIT2DENSITY_10);
         vip.setX(status.getX() + GUI.fit2Density(zoomOffset) * 4);
      }
      else
      {
         status.setX(account.widget.getX() + account.widget.getWidth() / 2
               - ((status.getWidth() + vip.getWidth()) / 2) - zoomOffset);
         vip.setX(status.getX() + zoomOffset);
      }

      // Checked means not a VIP, so the dialog opens without a VIP mark until a name is selected.
      status.setChecked(true);
      status.setY(account.widget.getY() - GUI.fit2Density(30));
      status.setWidth(account.widget.getWidth());

      dlglayer.addActor(account.widget);
      dlglayer.addActor(status);
      dlglayer.addActor(vip);
      dlglayer.attach(container);
      vip.setY(status.getY() + layout.height / 4);
      dlglayer.replaceLast(vip);

      msg.setY(msg.getY() + 15);
      displayed = true;
   }

   /**
    * Creates fresh next and previous page buttons on each show. It stacks previous, the page label
    * and next in a GCol on dlglayer, near the list frame's right edge. loadPage reads next's
    * position, so pages load only after this has run.
    */
   private void initButtons()
   {
      next = new BrowsableIconButton(Client.buttonUpTexture)
      {

         @Override
         public Browsable goUp()
         {
            return RecipientGrid.this;
         }

         @Override
         public Browsable goRight()
         {
            return goPage();
         }

         @Override
         public Browsable goLeft()
         {
            return account;
         }

         @Override
         public Browsable goDown()
         {
            return previous;
         }

         @Override
         public void action()
         {
            if (initialized)
            {
               // Wraps forward: with 3 pages, page 2 goes back to 0.
               if (page < (numOfPage - 1))
               {
                  page++;
               }
               else
               {
                  page = 0;
               }
               loadPage();
            }
         }
      };

      previous = new BrowsableIconButton(Client.buttonDownTexture)
      {

         @Override
         public Browsable goUp()
         {
            return next;
         }

         @Override
         public Browsable goRight()
         {
            return goPage();
         }

         @Override
         public Browsable goLeft()
         {
            return account;
         }

         @Override
         public Browsable goDown()
         {
            return RecipientGrid.this;
         }

         @Override
         public void action()
         {
            if (initialized)
            {
               if (page > 0)
               {
                  page--;
               }
               else
               {
                  // Wraps to the last page. Math.max keeps it at 0 when numOfPage is 0.
                  page = (byte) Math.max(0, numOfPage - 1);
               }
               loadPage();
            }
         }
      };
      float offset = 0;

      if (GUI.hd)
      {
         offset = 30;
      }

      GCol ctrl = new GCol(listF.getX() + listF.getWidth() - Client.buttonDownTexture.getWidth() + 10,
            getY() - GUI.fit2Density(15) - offset, 5, dlglayer);
      ctrl.add(previous);
      ctrl.add(position);
      ctrl.add(next);
   }

   /**
    * Besides removing the actors, it releases the avatar's texture with free and installs the
    * default one with use, keeping each use paired with a free.
    */
   @Override
   protected void onHide()
   {
      super.onHide();
      listF.remove();
      recicient.remove();
      buttonF.remove();
      avatar.remove();
      dlglayer.detach(container);
      removePageActors();
      displayed = false;
      avatar.t.free();
      avatar.t = CharacterHall.avatar;
      avatar.t.use();
      ic.menuMode(false);
   }

   private void removePageActors()
   {
      // Bounds use currentPage[0].length, and the outer loop never runs for the initial empty
      // array.
      for (int i = 0; i < currentPage.length; i++)
      {
         for (int j = 0; j < currentPage[0].length; j++)
         {
            if (currentPage[i][j] != null)
            {
               currentPage[i][j].remove();
            }
         }
      }
   }

   @Override
   public Browsable goUp()
   {
      // Before setAccounts, focus stays on the dialog.
      return initialized ? goPage() : this;
   }

   /**
    * Enters the list at the top row. On a short page that slot is empty, so focus stays on the
    * dialog.
    */
   @Override
   public Browsable goDown()
   {
      Browsable browsable = this;
      if (initialized)
      {
         browsable = setAndGetCurrentAccount(0, MATRIX_HEIGHT - 1);
         if (browsable != null)
         {
            return browsable;
         }
      }
      browsable = this;
      return browsable;
   }

   /**
    * Rebuilds the current page. With 20 accounts and page size 9, page 2 has offset 18 and limit
    * 18 + min(2, 9) = 20, giving two labels, and the text reads "3 / 3".
    */
   private void loadPage()
   {
      removePageActors();
      cpt = 0;
      currentPage = new Recipient[MATRIX_WIDTH][MATRIX_HEIGHT];
      position.setText((page + 1) + " / " + numOfPage);

      int offset = page * pageSize;
      int limit = offset + Math.min((accounts.size() - offset), pageSize);
      int i;
      for (i = offset; i < limit; i++)
      {
         // The constructor registers the label in currentPage at row cpt.
         new Recipient(accounts.get(i));
      }
      for (i = 0; i < currentPage.length; i++)
      {
         for (int j = 0; j < currentPage[0].length; j++)
         {
            addAccount(i, j);
         }
      }
      // Centres the page label on the next-page button.
      position.setX(next.getX() + next.getWidth() / 2 - position.getWidth() / 2);
   }

   /**
    * The given list becomes this.accounts and is reordered in place, then the first page is loaded
    * and the grid marked initialized.
    */
   public void setAccounts(List<String> accounts, List<String> vips, List<String> bans, String[] clans)
   {
      this.offLineVips = new ArrayList();
      this.clanMembers = new ArrayList();
      this.accounts = accounts;
      // The static VIP list is replaced only while empty. Duplicates are removed through a set,
      // then it is sorted.
      if (RecipientGrid.vips.size() == 0)
      {
         RecipientGrid.vips = new ArrayList(new HashSet(vips));
         Collections.sort(RecipientGrid.vips);
      }
      int idx = 0;

      // Each clans entry is paired by position with the accounts list. A name whose clan equals
      // the player's guild is moved to the front and recorded in clanMembers.
      for (String clan : clans)
      {
         if (clan.length() > 0 && clan.equalsIgnoreCase(Client.instance.character.guild))
         {
            String member = accounts.get(idx);
            this.accounts.remove(member);
            this.accounts.add(0, member);
            this.clanMembers.add(member);
         }
         idx++;
      }

      // Each VIP is inserted at index 0, so VIPs land ahead of clan members in reverse sorted
      // order: [ann, bob] yields bob, ann. Absent VIPs are inserted too and recorded in
      // offLineVips.
      for (String vip : RecipientGrid.vips)
      {
         if (!find(vip))
         {
            this.offLineVips.add(vip);
         }
         else
         {
            this.accounts.remove(vip);
         }
         this.accounts.add(0, vip);
      }
      // The party entry, then the bracketed guild name, are put at the very front, so the guild
      // name ends up first.
      if (Client.instance.getGameSpot().chatAnTime.countTeamMate() > 0)
      {
         this.accounts.add(0, I18N.getGUILabel("msg.recipient.party"));
      }

      if (Client.instance.character.guild.length() > 0)
      {
         this.accounts.add(0, "<" + Client.instance.character.guild + ">");
      }

      // Ceiling division: 20 names and 9 rows give 2 remainder 2, so 3 pages.
      numOfPage = (byte) (this.accounts.size() / MATRIX_HEIGHT);
      if (this.accounts.size() % MATRIX_HEIGHT != 0)
      {
         numOfPage++;
      }
      loadPage();

      initialized = true;
   }

   /**
    * Exact, case-sensitive match of the field text against accounts.
    */
   public boolean isAnyoneSelected()
   {
      return accounts.indexOf(account.getText()) != -1;
   }

   /**
    * Swaps in the texture only when it belongs to the name currently in the non-empty field.
    */
   public void update(GTexture t, String id)
   {
      if (account.getText().length() > 0 && account.getText().equals(id))
      {
         avatar.t.free();
         avatar.t = t;
         avatar.t.use();
      }
   }

   private void askAvatar(String account)
   {
      avatar.t.free();
      avatar.t = Client.instance.socialPlug.getAvatar(account);
      avatar.t.use();
   }

   /**
    * The second choice button is shown only while the field text exactly matches an entry, and
    * this is checked on every frame.
    */
   @Override
   public void draw(Batch batch, float parentAlpha)
   {
      if (accounts.indexOf(account.getText()) == -1)
      {
         choice2.setVisible(false);
      }
      else
      {
         choice2.setVisible(true);
      }

      super.draw(batch, parentAlpha);
   }

   /**
    * Draws its texture unscaled at its position. hit returns null, so it never takes input.
    */
   private class Avatar extends Actor
   {
      GTexture t;

      public Avatar()
      {
         t = CharacterHall.avatar;
         t.use();
      }

      @Override
      public void draw(Batch batch, float parentAlpha)
      {
         batch.draw(t, getX(), getY());
      }

      @Override
      public Actor hit(float x, float y, boolean touchable)
      {
         return null;
      }
   }

   private class ShrinkAvatar extends Avatar
   {

      @Override
      public void draw(Batch batch, float parentAlpha)
      {
         batch.draw(t, getX(), getY(), t.getWidth() * 0.5f, 0.5f * t.getHeight());
      }
   }

   /**
    * List entry for one name that registers itself in the current page slot. It draws a VIP or
    * clan icon to its left and walks the rows for directional navigation.
    */
   public class Recipient extends ClickableLabel
   {
      String account;
      byte xIdx;
      byte yIdx;

      @Override
      public void draw(Batch batch, float c)
      {
         // Absent VIPs are faded to half alpha. The VIP icon takes precedence over the clan icon.
         super.draw(batch, offLineVips.indexOf(account) != -1 ? 0.5f : c);
         if (vips.indexOf(account) != -1)
         {
            batch.draw(Client.vip, getX() - Client.vip.getWidth(), getY() + 2);
         }
         else if (clanMembers.contains(account))
         {
            batch.draw(Client.clan, getX() - Client.clan.getWidth(), getY() + 2);
         }
      }

      /**
       * Must be built only inside loadPage, after currentPage is allocated and cpt reset; each one
       * takes the next row.
       */
      public Recipient(String account)
      {
         super(account, GUI.skin);
         this.account = account;
         xIdx = 0;
         yIdx = cpt;
         currentPage[xIdx][yIdx] = this;
         cpt++;
      }

      /**
       * Moves to the row above. Wrapping from the top row, or hitting an empty slot, returns focus
       * to the dialog.
       */
      @Override
      public Browsable goUp()
      {
         int y = incrementCoord(userY);
         Browsable b;
         if (y == 0)
         {
            b = RecipientGrid.this;
         }
         else
         {
            b = setAndGetCurrentAccount(userX, y);
            if (b == null)
            {
               b = RecipientGrid.this;
            }
         }

         return b;
      }

      /**
       * Moves to the row below. From row 0 the decrement wraps to MATRIX_HEIGHT - 1, which returns
       * focus to the dialog.
       */
      @Override
      public Browsable goDown()
      {
         int y = decrementCoord(userY);
         Browsable b;

         if (y == MATRIX_HEIGHT - 1)
         {
            b = RecipientGrid.this;
         }
         else
         {
            b = setAndGetCurrentAccount(userX, y);
            if (b == null)
            {
               b = RecipientGrid.this;
            }
         }
         return b;
      }

      @Override
      public Browsable goRight()
      {
         return RecipientGrid.this.account;
      }

      @Override
      public Browsable goLeft()
      {
         return next;
      }

      @Override
      protected void clicked()
      {
         // Selecting a name fills the account field, then loads its avatar and VIP state.
         RecipientGrid.this.account.setText(getText().toString());
         loadStatus(getText().toString());
      }
   }
}
