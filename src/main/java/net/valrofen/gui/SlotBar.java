package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GFrame;
import net.ce.gfx.PaddedIcons;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.SkillGrid;
import net.valrofen.common.Equipment;
import net.valrofen.util.ClientActor;

/**
 * Un SlotBar est une barre de {@link PaddedIcons}.
 */
public abstract class SlotBar extends PaddedIcons {

	
	public static float X;	// X de la souris
	public static float Y;	// Y de la souris
	public static boolean noMove	= false;	// mode "slot selection avec la souris"
	
	public SlotBar previous;			// SlotBar précédente
	public SlotBar next;				// SlotBar suivante
	public boolean scored;
	public boolean lock;				// SlotBar verouillée
	
	// Position des labels des Slots des Actions (-1 : non définie).
	protected float skillLabelX	= -1;
	protected float skillLabelY	= -1;
	
	// Cadre de sélection + label du SlotBar
	public ActiveActionFrame	activeActionFrame;
	
	boolean first	= true;
	
	// Bouton transparent couvrant le cadre de sélection.
	Button	button;
	
	
	/**
	 * Constructeur de SlotBar
	 */
	public SlotBar(IconCatalog icons, byte slotNumber) {
		// The super constructor runs before the lines below, and activeActionFrame is only
		// assigned in getOffset(). The button placement here therefore relies on getOffset()
		// having already built the frame.
		super(icons, slotNumber, (int)GUI.FIT2DENSITY_20);
		setX(GUI.getLeftOverScan());
		setY(GUI.getBottomOverScan() +GUI.FIT2DENSITY_20 +4);
		
		// Création du bouton autour du cadre de sélection.
		button	= new TransparentButton();
		// The button is drawn slightly larger than the selection frame and offset by 2 from its
		// corner, so it covers the frame and its label.
		button.setX(activeActionFrame.getX() +2);
		button.setY(activeActionFrame.getY() +2);
		button.setWidth(activeActionFrame.getWidth() +16);
		button.setHeight(activeActionFrame.getHeight() +23);

		// Binding du click souris
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, final float x, final float y) {
				// The icon id passed here is never read. hit(int) always acts on firstSlot.
				hit(-1);
			}
		});
	}

	
	/**
	 * Cadre de sélection + label des SlotBar.
	 */
	@Override
	public float getOffset() {
		// Adaptation à la densité
		if (GUI.isLowDensity()) {
			// Each call builds a new frame, which also runs init() through the ActiveActionFrame
			// constructor.
			activeActionFrame	= new ActiveActionFrame(
					(int)(getX() +GUI.getLeftOverScan()),
					(int)(ACTIVE_OFFSET +getY() +GUI.getBottomOverScan()),
					63, 38, true);
		} else {
			activeActionFrame	= new ActiveActionFrame(
					(int)(getX() +GUI.getLeftOverScan()),
					(int)(ACTIVE_OFFSET +getY() +GUI.getBottomOverScan()),
					100, 75, true);
		}
		// The result is the frame width plus a 25 margin. This gives 63+25=88 at low density and
		// 100+25=125 otherwise.
		float fw	= activeActionFrame.getWidth() +25f;
		return fw;
	}
	
	
	/**
	 * Attache ou détache le SlotBar à/de l'IO.
	 */
	public void attach2UI(GUI ui, boolean attached) {
		if (attached) {
			// The button is added first and given z-index 0 so the bar at z-index 1 draws over it.
			// Because hit(float, float, boolean) returns null, clicks fall through to the button.
			ui.addActor(button);
			ui.addActor(this);
			button.setZIndex(0);
			setZIndex(1);
		} else {
			remove();
			button.remove();
		}
	}

	
	/**
	 * Retourne l'icône du Slot actif.
	 */
	public Texture getCurrentIcon() {
		return iconsRef.categories[firstSlot.contentType].getIcon(firstSlot.contentId);
	}

	
	/**
	 * Rendu de l'Actor.
	 */
	@Override
	public void draw(Batch renderer, float alph) {
		super.draw(renderer, alph);
		activeActionFrame.draw(renderer, alph);
	}

	
	/**
	 * Performe l'action de la Slot Action sélectionnée + défini si l'action est complète ou non.
	 */
	public void hit(int iconId) {
		// Pendant un skill, l'action n'est pas lancée
		if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
			// While the player is in a skill, the slot content is not used and scored is set to
			// true instead.
			scored	= false;
			useCurrentSlotContent(firstSlot.contentId);
		} else {
			scored	= true;
		}
	}

	
	/**
	 * Détermine si le Slot sélectionné est vide.
	 */
	public boolean isCurrentSlotEmpty() {
		return firstSlot.contentId == 0;
	}

	
	/**
	 * Défini le Slot suivant comme actif.
	 */
	public void selectNextSlot() {
		// Moves at least one step, then skips slots with no charges. The loop stops once it
		// is back on the starting slot.
		Slot start = firstSlot;
		firstSlot = firstSlot.next;
		while (firstSlot.number == 0 && firstSlot != start) {
			firstSlot = firstSlot.next;
		}
	}

	
	/**
	 * Défini le Slot précédent comme actif.
	 */
	public void selectPreviousSlot() {
		Slot start = firstSlot;
		firstSlot = firstSlot.previous;
		while (firstSlot.number == 0 && firstSlot != start) {
			firstSlot = firstSlot.previous;
		}
	}


	/**
	 * 
	 * Performe l'action du Slot actif puis le consomme s'il le faut.
	 *
	 */
	public void useCurrentSlotContent() {
		// done() is only reached when the active slot had at least one charge.
		if (firstSlot.number > 0) {
			useCurrentSlotContent(firstSlot.contentId);
			done();
		}
	}


	/**
	 * 
	 * Décrémente le nombre de charges du Slot actif, le supprime si égal à 0.
	 *
	 */
	public void done() {
		// At 0 or below, the slot is fully cleared and its count is clamped back to 0. The
		// notification is sent in both cases.
		firstSlot.number--;
		if (firstSlot.number <= 0) {
			firstSlot.contentId		= 0;
			firstSlot.contentType	= 0;
			firstSlot.number			= 0;
		}
		// Notifie que le nombre de stock a été modifié !
		notifyStockUpdated(firstSlot);
	}


	/**
	 * Ajoute un contenu donné au SlotBar.
	 * S'il n'y avait pas de Slot vide, n'ajoute pas.
	 */
	public boolean addToBar(short contentId, byte type) {
		// Returns true only when the single occurrence was placed.
		return addToBar(contentId, type, (byte)1) == 0;
	}
	
	
	/**
	 * Ajoute un contenu donné à la place spécifiée dans le SlotBar.
	 */
	public void setInBar(short contentId, byte type, byte occurences, int index) {
		addContent(contentId, type, slots[index], occurences);
	}
	
	
	/**
	 * 
	 * Ajoute un contenu x fois dans le SlotBar.
	 * S'il reste des occurences non placées, on retourne le nombre restant d'occurences.
	 *
	 */
	public byte addToBar(short contentId, byte type, byte occurences) {
		// Slot auquel ajouter le contenu
		Slot	availableSlotIdx	= null;
		
		// Parcours tous les Slots
		Slot slot 	 = slots[0];
		// The bar is a ring of slots. One pass from slots[0] back to it visits every slot once.
		Slot first = slot;
		do {
			// Si c'est le contenu du slot recherché (on ne stack pas le type 3)
			if (slot.contentId == contentId && slot.contentType == type && type != 3) {
				// Every matching slot absorbs occurrences, up to 99 each. Type 3 is never stacked,
				// so each such content needs its own empty slot.
				occurences	= stackContent(slot, occurences);
				//--- Si le nombre d'occurences est nul, on sort. 
				if (occurences == 0)
					return 0;
			}
			//--- Sinon, retient le Slot s'il est vide
			else if (slot.number == 0)
				availableSlotIdx	= slot;
			// When several slots are empty, the last one met in ring order is the one that is
			// kept.
			slot = slot.next;
		} while (slot != first);
		
		// Whatever is left after stacking goes into that one empty slot through addContent, which
		// adds the count as is. With no empty slot, the leftover count is returned.
		if (availableSlotIdx != null)
			addContent(contentId, type, availableSlotIdx, occurences);
		else
			return occurences;
		return 0;
	}


	/**
	 * Ajoute un contenu sur une slot vide.
	 * 
	 * La valeur retournée est un booléen déguisé en byte :
	 * 0 = le contenu à bien été ajouté.
	 * 1 = aucune slot vide n'a été trouvée.
	 * 
	 */
	public byte addToBarIfEmptySlot(short contentId, byte type, byte meta) {
		//--- Slot auquel ajouter le contenu
		Slot	availableSlotIdx	= null;
		
		//--- Parcours tous les Slots
		Slot slot	= slots[0];
		Slot first	= slot;
		// Same ring pass as addToBar. No stacking is tried, so each call takes a new empty slot
		// and stores meta with it.
		do {
			//--- Si on a trouvé une slot vide
			if (slot.number == 0) {
				availableSlotIdx = slot;
			}
			slot	= slot.next;
		} while (slot != first);
		
		//--- Si une slot vide à été trouvée
		if (availableSlotIdx != null) {
			//--- Ajout du contenu
			addContent(contentId, type, availableSlotIdx, (byte)1, meta);
			return 0;
		} else
			return 1;
	}

	
	/**
	 * 
	 * Ajoute tout une liste de contenu au SlotBar
	 *
	 */
	public void addAllToBar(byte type, byte[] contentIds, byte[] occurences) {
		// On part de la fin.
		for (int idx=contentIds.length-1; idx >= 0; idx--)
			addToBar((short)contentIds[idx], type, occurences[idx]);
	}

	
	/**
	 * 
	 * Stock le nombre maximum de contenus. 
	 *
	 */
	private byte stackContent(Slot slot, byte increment) {
		// The sum is computed in int so a byte overflow cannot occur before the 99 cap. Example:
		// 95+10 = 105, so the slot is set to 99 and 6 is returned.
		int total = slot.number + increment;
		byte remaining;
		if (total > 99) {
			//--- Ajustement à 99 du nombre de charges
			slot.number	= 99;
			// Notifie que le nombre de stock a été modifié !
			notifyStockUpdated(slot);
			// On retourne le nombre restant d'occurences
			remaining = (byte) (total-99);
		} else {
			slot.number += increment;
			// Notifie que le nombre de stock a été modifié !
			notifyStockUpdated(slot);
			remaining	= 0;
		}
		return remaining;
	}
	
	
	/**
	 * 
	 * Met à jour un Slot avec un nouveau contenu.
	 *
	 */
	private void addContent(short id, byte type, Slot slot, byte occurences) {
		// The count is added to the slot's current number, which is 0 for an empty slot.
		slot.number += occurences;
		slot.contentId = id;
		slot.contentType = (short) type;
		// Notifie que le nombre de stock a été modifié !
		notifyStockUpdated(slot);
	}

	
	/**
	 * 
	 * Met à jour un Slot avec un nouveau contenu.
	 *
	 */
	private void addContent(short id, byte type, Slot slot, byte occurences, byte meta) {
		slot.number += occurences;
		slot.contentId	= id;
		slot.contentType	= (short) type;
		slot.meta			= meta;
		// Notifie que le nombre de stock a été modifié !
		notifyStockUpdated(slot);
	}
	
	
	/**
	 * info
	 */
	@Override
	public String toString() {
		StringBuilder sb 	= new StringBuilder();
		Slot slot 			= firstSlot;
		Slot first 			= firstSlot;
		do {
			// Starts from the active slot, not from slots[0].
			sb.append(" @").append(slot.idx).append(">");
			sb.append(slot.toString());
			slot = slot.next;
		} while (slot != first);
		return sb.toString();
	}
	
	
	/**
	 * 
	 * Sélection directe d'un slot à la souris.
	 *
	 */
	public void directSelect() {
		
		// Adds the left overscan to the stored mouse X before comparing it to actor coordinates.
		X	= X +GUI.getLeftOverScan();
		
		Slot fs	= Client.instance.getGameSpot().controls.currentSlotBar.firstSlot;
		byte nbSlots	= 0;
		byte index	= 0;
		// An empty active slot is still counted once, since the loop below only counts slots with
		// charges.
		if (fs.number == 0) {
			nbSlots	= 1;
		}
		// Compte les slots non vides
		while (index < slots.length) {
			if (fs.number > 0) {
				nbSlots++;
			}
			index++;
			fs	= fs.next;
		}
		
		float off	= activeActionFrame.getWidth();
		float slotBeginX	= getX() +off +GUI.fit2Density(17);
		float slotEndY		= iconsRef.getWidth();
		
		// Si on est dans les limites verticales et horizontales :
		if (Y < slotEndY && X > slotBeginX && X < ((nbSlots-1) *iconsRef.getWidth()) +slotBeginX) {
			
			// MODE D'AFFICHAGE/SELECTION DE SLOT A LA SOURIS !
			noMove	= true;
			
			// Nombre de slots à avancer selon la position de la souris.
			byte got	= (byte)((X -slotBeginX) /iconsRef.getWidth() +1);
			// Example: with a width of 40 and X 90 past slotBeginX, 90/40+1 = 3.25 truncates to 3
			// calls to nextSlot().
			byte step	= 0;
			while (step < got) {
				Client.instance.getGameSpot().controls.nextSlot();
				step++;
			}
			first	= false;
		} else {
			noMove	= false;
		}
		
	}


	/**
	 * Normalisation des coordonnées.
	 */
	@Override
	public Actor hit (float X, float Y, boolean touchable) {
		// Récup de la position de souris
		this.X	= X;
		// These writes go to the static X and Y, so they are shared by every SlotBar.
		this.Y	= Y;
		// On ne retourne pas le SlotBar car celui ci n'est pas interactif (ce sont ses enfants qui sont pressables).
		return null;
	}
	
	
	protected void init() {
		
	}
	
	
	/**
	 * Rendu du SlotBar lorsqu'il est sélectionné.
	 */
	public abstract void drawWhenSelected(Batch r);
	
	
	/**
	 * Action d'un {@link Slot} quelconque.
	 * 
	 * @param
	 * 		contentId : l'identifiant du contenu du Slot
	 */
	public abstract void useCurrentSlotContent(short contentId);

	
	/**
	 * Récup des informations sur le contenu d'un Slot.
	 */
	public CharSequence getInfo(GameInputController uikc) {
		String s = null;
		// Skill Rune avec focus hors de la SkillGrid
		if (SkillGrid.displayed && !(uikc.focus.widget instanceof SkillGrid)) {
			// Rune labels use the skill id minus one. A skill id of 5 reads the "rune.4.title" and
			// "rune.4.info" keys.
			byte rid		= (byte)(SkillGrid.instance.getSkillId() -1);
			s	= I18N.getAssetLabel("rune." + (int)rid + ".title");
			s	= s + " > " + I18N.getAssetLabel("rune." + (int)rid + ".info");
		} else {
			switch (firstSlot.contentType) {
				case 0: {
					if (firstSlot.contentId != 0) {
						byte rid	= (byte)(firstSlot.contentId -1);
						return I18N.getAssetLabel("rune." + (int)rid + ".title") + " > " + I18N.getAssetLabel("rune." + (int)rid + ".info");
					} else {
						return I18N.getGUILabel("gui.slot.empty");
					}
				}
				case 1: {
					s	= I18N.getAssetLabel("item." + firstSlot.contentId);
					return s;
				}
				case 2: {
					s	= I18N.getGUILabel("action." + firstSlot.contentId);
					return s;
				}
				case 3: {
					Equipment eq		= Equipment.getEquipment(firstSlot.contentId);
					s	= eq.getFullDesc(I18N.getAssetLabel("equip." + firstSlot.contentId), (short) firstSlot.meta);
					return s;
				}
			}
		}
		// Content types outside 0 to 3 leave s null and show the empty-slot label.
		if (s == null) {
			s	= I18N.getGUILabel("gui.slot.empty");
		}
		return s;
	}

	
	public class ActiveActionFrame extends GFrame {
		
		
		public ActiveActionFrame(int x, int y, int width, int height,
				boolean automaticRepeat) {
			super(x, y, width, height, automaticRepeat);
			SlotBar.this.init();
		}

		
		@Override
		public void draw(Batch r, float a) {
			// The subclass rendering is drawn before the frame, so the frame is painted on top of
			// it.
			SlotBar.this.drawWhenSelected(r);
			super.draw(r, a);
		}


		@Override
		public Actor hit(float x, float y, boolean touchable) {
			return null;
		}

		
	}
	
	
	public class TransparentButton extends Button {

		
		public TransparentButton() {
			super(new TextureRegionDrawable(Client.buttonActiveSlotTexture));
		}
		

		@Override
		public void draw(Batch batch, float alph) {
			if (isPressed()) {
				// When pressed, the down texture is stretched over the whole button instead of the
				// normal drawable.
				batch.draw(Client.buttonCtrlDownTexture, getX(), getY(), getWidth(), getHeight());
			} else {
				super.draw(batch, alph);
			}
		}
		
		
	}
	

	/**
	 * Verouillage du Slot.
	 */
	public void lock(int index) {
		slots[index].lock = true;
	}
	
	
	/**
	 * Suppression d'un contenu du Slot.
	 * Si le nombre de charges est inférieur ou égal à zéro cela supprime définitivement le contenu !
	 */
	public void remove(byte slotIdx, byte quantity) {
		//--- Décrémentation de la quantité de charges
		slots[slotIdx].number -= quantity;
		//--- Si le nombre de charges est inférieur ou égal à zéro, suppression du contenu
		if (slots[slotIdx].number <= 0) {
			//--- Réinitialisation des data décrivant le contenu
			slots[slotIdx].contentId	= 0;
			// As in done(), number is reset to 0 here.
			slots[slotIdx].contentType	= 0;
			slots[slotIdx].number		= 0;
		}
		//--- Notification de la modification du nombre de charges
		notifyStockUpdated(slots[slotIdx]);
	}
	
	
	public byte findItemSlotIdx(byte contentId, byte quty) {
		Slot slot	= slots[0];
		Slot first	= slot;
		// Only slots of type 1 match. Returns the idx of the first match in ring order from
		// slots[0], or -1 after a full turn.
		while (slot.contentId != contentId || slot.contentType != 1) {
			slot	= slot.next;
			if (slot == first) {
				return -1;
			}
		}
		return slot.idx;
	}
	
	
}
