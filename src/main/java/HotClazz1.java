/*
 * Applies the server's reforge result to the first inventory slot. An empty payload means failure:
 * the slot and its inventory entry are cleared and the bar is unlocked at once. Otherwise the
 * first two bytes give the new item id and a success effect starts over the slot bar. A Magic
 * actor keeps that effect drawing and unlocks the bar two seconds later.
 */
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.I18N;
import net.britenix.util.ByteUtil;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

/**
 * 1 / Perfectify result 
 */
public class HotClazz1 implements HotClass {
	
	/**
	 * Stage actor that drives the shared effect each frame. It adds frame time to elapsed and
	 * removes itself once more than 2 seconds have passed.
	 */
	class Magic extends Actor {

		float elapsed;
		
		@Override
		public void draw(Batch batch, float parentAlpha) {
			float fdelta = Gdx.graphics.getDeltaTime();
			Client.perfectEffect.update(fdelta);
			Client.perfectEffect.draw(batch);
			elapsed+=fdelta;
			if(elapsed>2) {
				remove();
				gameSpot.controls.currentSlotBar.lock = false;
			}
		}
		
	}

	/**
	 * Set in call before any Magic is created, since Magic reads it to unlock the bar.
	 */
	GameSpot gameSpot;
	
	@Override
	public void call() {
		gameSpot = Client.instance.getGameSpot();
		if (gameSpot.getPH().data.length == 0) {
			gameSpot.annouce(I18N.getGUILabel("game.msg.fail"));
			Client.instance.character.inventories[gameSpot.controls.currentSlotBar.firstSlot.idx].itemId = 0;
			Client.instance.character.inventories[gameSpot.controls.currentSlotBar.firstSlot.idx].itemType = 0;
			Client.instance.character.inventories[gameSpot.controls.currentSlotBar.firstSlot.idx].itemCount = 0;

			gameSpot.controls.currentSlotBar.firstSlot.contentId = 0;
			gameSpot.controls.currentSlotBar.firstSlot.contentType = 0;
			gameSpot.controls.currentSlotBar.firstSlot.number = 0;
			gameSpot.controls.currentSlotBar.lock = false;
			gameSpot.controls.slotChanged = true;
		} else {
			byte[] data = gameSpot.getPH().data;
			short newItemID = ByteUtil.getShortFromByte(data[0], data[1]);
			Client.instance.character.inventories[gameSpot.controls.currentSlotBar.firstSlot.idx].itemId = newItemID;
			gameSpot.controls.currentSlotBar.firstSlot.contentId = newItemID;
			gameSpot.warn(I18N.getGUILabel("game.msg.success"), Client.radioactive);
			// Centres the effect on the first icon by offsetting half the icon width on both axes.
			Client.perfectEffect.setPosition(
					gameSpot.controls.currentSlotBar.getX() + CharacterHall.iconCatalog.getWidth() / 2.0f,
					gameSpot.controls.currentSlotBar.getY() + CharacterHall.iconCatalog.getWidth() / 2.0f);
			Client.perfectEffect.start();
			gameSpot.ui.addActor(new Magic());
			gameSpot.controls.slotChanged = true;
		}
	}

}
