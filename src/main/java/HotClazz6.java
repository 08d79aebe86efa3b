/*
 * Handles the server's reply to using the item in the first slot of the current slot bar, read
 * from game.getPH().data. An empty payload means failure: a message is shown, one unit of the slot
 * is consumed at once, the slot is cleared when it reaches zero, and the bar is unlocked. A
 * non-empty payload holds a new item id, which is stored in the inventory and shown with a success
 * message and a particle effect. The Magic actor then plays the effect and consumes the used unit
 * and unlocks the bar about two seconds later.
 */
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.I18N;
import net.britenix.util.ByteUtil;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz6 implements HotClass {
    GameSpot game;

    @Override
    public void call() {
        game = Client.instance.getGameSpot();
        if (game.getPH().data.length == 0) {
            game.annouce(I18N.getGUILabel("game.msg.fail"));
            Client.instance.character.removeFromInventory(game.controls.currentSlotBar.firstSlot.idx, (byte) 1);
            game.controls.currentSlotBar.firstSlot.number -= 1;
            if (game.controls.currentSlotBar.firstSlot.number == 0) {
                game.controls.currentSlotBar.firstSlot.contentId = 0;
                game.controls.currentSlotBar.firstSlot.contentType = 0;
            }
            game.controls.currentSlotBar.lock = false;
            game.controls.slotChanged = true;
        } else {
            byte[] data = game.getPH().data;
            // Only the first two bytes are read, so a non-empty payload must hold at least two.
            short newItemID = ByteUtil.getShortFromByte(data[0], data[1]);
            Client.instance.character.storeInInventory((byte) 1, newItemID, (byte) 1, (byte) 0, false);
            game.controls.inventorySlotBar.addToBar(newItemID, (byte) 1, (byte) 1);
            game.warn(I18N.getGUILabel("game.msg.success"), Client.radioactive);
            ParticleEffect pe = Client.perfectEffect;
            // Both offsets use the icon width, so the effect is centred on a square icon at the
            // bar's position.
            pe.setPosition(game.controls.currentSlotBar.getX()+CharacterHall.iconCatalog.getWidth()/2f,
                    game.controls.currentSlotBar.getY()+CharacterHall.iconCatalog.getWidth()/2f);
            pe.start();
            // The consumed unit and the unlock are left to this actor, so the bar stays locked
            // while the effect plays.
            game.ui.addActor(new Magic());
            game.controls.slotChanged=true;
        }
    }

    /**
     * Advances and draws the shared effect each frame, using the frame's delta time, and counts
     * the time in elapsed.
     */
    class Magic extends Actor {
        float elapsed;

        @Override
        public void draw(Batch batch, float parentAlpha) {
            float d = Gdx.graphics.getDeltaTime();
            Client.perfectEffect.update(d);
            Client.perfectEffect.draw(batch);
            elapsed += d;
            // At 60 frames per second the delta is about 0.0167, so this runs after roughly 121
            // frames.
            if (elapsed > 2) {
                // The actor is removed before the item is consumed, so this block runs only once.
                remove();
                Client.instance.character.removeFromInventory(game.controls.currentSlotBar.firstSlot.idx, (byte) 1);
                game.controls.currentSlotBar.firstSlot.number -= 1;
                if (game.controls.currentSlotBar.firstSlot.number == 0) {
                    game.controls.currentSlotBar.firstSlot.contentId = 0;
                    game.controls.currentSlotBar.firstSlot.contentType = 0;
                }
                game.controls.currentSlotBar.lock = false;
            }
        }
    }
}
