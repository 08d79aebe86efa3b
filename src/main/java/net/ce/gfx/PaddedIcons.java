/*
 * An abstract actor that draws a bar of item slots. The slots form a circular doubly linked list,
 * and firstSlot is the active one, drawn raised by ACTIVE_OFFSET. Each later slot that holds stock
 * is drawn at the next entry of positions. IconCatalog sends each slot to an IconCategory chosen
 * by its contentType. BasicIconCategory draws the icon and, while a cooldown runs, a radial
 * indicator with a ShapeRenderer plus a particle effect. The static peFlag marks frames in which
 * the active slot changed, so particle effects are reset.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;
import net.ce.common.TYPES;

public abstract class PaddedIcons extends Actor implements TYPES {
	
	/**
	 * Vertical raise of the active slot; it is static, so every bar shares it.
	 */
	public static float ACTIVE_OFFSET = GUI.FIT2DENSITY_15;
	public static class IconCatalog {

		/**
		 * Draws overlay on top of the HD icon only for locked slots; the plain drawIcon is
		 * unchanged.
		 */
		public static class OverlayCategory extends BasicIconCategory {

			Texture overlay;

			public OverlayCategory(Texture[] icons, Texture[] iconsHD, Texture overlay) {
				super(icons, iconsHD);
				this.overlay = overlay;
			}

			@Override
			public void drawIcon(Batch g, Slot slot, float x, float y) {
				super.drawIcon(g, slot, x, y);
			}

			@Override
			public void drawIconHD(Batch g, Slot slot, float x, float y) {
				super.drawIconHD(g, slot, x, y);
				if (slot.lock)
					g.draw(overlay, x, y);
			}

		}

		public static class BasicIconCategory implements IconCategory {

			private Texture coolDownIndic;
			private ParticleEffect[] pe;
			/**
			 * coolDown holds the remaining fraction per content id, from 1 down to 0; times is an
			 * external array of durations in seconds.
			 */
			private float[] times, coolDown;
			private long[] cdStart;
			private ShapeRenderer sr;
			private Texture[] icons, iconsHD;

			public BasicIconCategory(Texture[] icons, Texture[] iconsHD) {
				// Cooldown arrays are sized from iconsHD, so content ids must be valid indices
				// into it.
				coolDown = new float[iconsHD.length];
				cdStart = new long[iconsHD.length];
				sr = new ShapeRenderer();
				if (GUI.zoom) {
					// A zoom ratio of exactly 0.1 scales shapes by 1.11; any other zoom ratio uses
					// 1.53, so a ratio of 0.2 gives 1.306.
					if (GUI.ZOOM_RATIO == 0.1f)
						sr.scale(GUI.ZOOM_RATIO * 1.1f + 1, GUI.ZOOM_RATIO * 1.1f + 1, 0);
					else
						sr.scale(GUI.ZOOM_RATIO * 1.53f + 1, GUI.ZOOM_RATIO * 1.53f + 1, 0);
				}
				this.icons = icons;
				this.iconsHD = iconsHD;
			}

			@Override
			public void drawIcon(Batch g, Slot slot, float x, float y) {
				g.draw(icons[slot.contentId], x, y);
			}

			@Override
			public void drawIconHD(Batch g, Slot slot, float x, float y) {
				float cd = coolDown[slot.contentId];

				// Each slot takes the effect at its own position in pe once, and keeps it.
				if (pe != null && slot.pe == null && slot.idx < pe.length)
					slot.pe = pe[slot.idx];
				if (cd > 0) {
					float d = (System.currentTimeMillis() - cdStart[slot.contentId]) / 1000f;
					// times is indexed by contentId - 1; with a duration of 4 s and 1 s elapsed,
					// cd is 0.75 and the arc sweeps 270 degrees.
					cd = 1 - (d / times[slot.contentId - 1]);
					if (cd < 0)
						cd = 0;

					// Once cd reaches 0 it is stored, so later frames take the plain-icon branch.
					coolDown[slot.contentId] = cd;

					Texture t = iconsHD[slot.contentId];
					float degrees = (360 * cd);
					float offset = GUI.fit2Density(44);
					float r = 0.19f;
					float offY2 = 1, offX2 = 1;
					// At a zoom ratio of -0.25 the indicator centre is multiplied by 1.3 on both
					// axes.
					if (GUI.ZOOM_RATIO == -0.25) {
						offY2 = 1.3f;
						offX2 = 1.3f;
					}
					float indicatorW = t.getWidth() * r;
					float indX = x + t.getWidth() / 2;
					float indY = offset + y + t.getWidth() / 2;
					// The batch is ended because it cannot be active while the ShapeRenderer
					// draws; it is begun again afterwards.
					g.end();
					Gdx.gl.glDepthMask(true);
					Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
					sr.begin(ShapeRenderer.ShapeType.Filled);
					sr.setColor(Color.CYAN);
					// A cyan disc, fit2Density(2) wider than the dark-grey arc, frames the arc,
					// and the arc shrinks as cd falls.
					sr.circle(indX * offX2, indY * offY2, GUI.fit2Density(2) + indicatorW);
					sr.setColor(Color.DARK_GRAY);
					sr.arc(indX * offX2, indY * offY2, indicatorW, 0, degrees);
					sr.end();
					Gdx.gl.glDepthMask(true);
					Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
					g.begin();
					g.setColor(1, 1, 1, 1);
					g.draw(coolDownIndic, indX - coolDownIndic.getWidth() / 2 - GUI.fit2Density(2), indY - coolDownIndic.getHeight() / 2);
					// The icon is drawn at half opacity while it cools down.
					g.setColor(1, 1, 1, 0.5f);
					g.draw(iconsHD[slot.contentId], x, y);
					if (slot.pe != null) {
						float hdOff = 30;
						if (GUI.hd)
							hdOff = GUI.FIT2DENSITY_45;
						slot.pe.setPosition(x + hdOff, offset + y + hdOff);
						slot.pe.update(Gdx.graphics.getDeltaTime());
						slot.pe.draw(g);
					}
				} else {
					g.draw(iconsHD[slot.contentId], x, y);
				}
				// In the frame where the active slot changed, the effect restarts, scaled by 1.8
				// in HD.
				if (slot.pe != null && peFlag) {
					slot.pe.reset();
					if (GUI.hd) {
						slot.pe.scaleEffect(1.8f);
					}
				}
				// Restores opaque white for the rest of the batch.
				g.setColor(1, 1, 1, 1);
			}

			@Override
			public Texture getIcon(int id) {
				return GUI.isLowDensity() ? icons[id] : iconsHD[id];
			}
			
			@Override
			public void drawIcon(Batch g, short id, float x, float y) {
				g.draw(icons[id], x, y);
			}

			@Override
			public void setCoolDown(float[] timeRef, int id) {
				times = timeRef;
				cdStart[id] = System.currentTimeMillis();
				coolDown[id] = 1;
			}

			@Override
			public float getCoolDown(short contentId) {
				return coolDown[contentId];
			}

			@Override
			public void registerCoolDownEffect(Texture indic, ParticleEffect[] pe) {
				this.coolDownIndic = indic;
				this.pe = pe;
			}
		}
		
		
		public static interface IconCategory {
			public void drawIcon(Batch g, Slot slot, float x, float y);
			public void drawIcon(Batch g, short id, float x, float y);
			public void drawIconHD(Batch g, Slot slot, float x, float y);
			public Texture getIcon(int id);
			public void setCoolDown(float[] timeRef, int id);
			public float getCoolDown(short contentId);
			public void registerCoolDownEffect(Texture indic, ParticleEffect[] pe);
		}
		
		private float width;
		/**
		 * Indexed by Slot.contentType.
		 */
		public IconCategory[] categories;
		
		public IconCatalog(float iconWidth, IconCategory... categories) {
			this.categories = categories;
			width = iconWidth;
		}

		public float getWidth() {
			return width;
		}

		private static final TextureRegion tr = new TextureRegion();

		private static final Color indicatorCol = new Color(0.33203125f, 0.47265625f, 0.49609375f, 0.1f);
		private static final Color indicatorCol2 = new Color(0.13671875f, 0.40234375f, 0.41015625f, 0.1f);
		private static final Color indicatorCol3 = new Color(0.2f, 0.2f, 0.2f, 0.1f);

		public void drawIcon(Slot s, Batch g, float x, float y) {
			categories[s.contentType].drawIcon(g, s, x, y);
		}

		public void drawIconHD(Slot s, Batch g, float x, float y) {
			categories[s.contentType].drawIconHD(g, s, x, y);
		}
	}

	/**
	 * Static, so it is shared by every bar.
	 */
	static boolean peFlag;

	public Slot firstSlot;
	public float[] positions;
	public Slot[] slots;
	/**
	 * The firstSlot seen in the previous draw, used to detect a change.
	 */
	Slot last1stSloat;
	/**
	 * counters[j] is the position index that follows j, and the last one wraps to 0.
	 */
	public short[] counters;

	public IconCatalog iconsRef;

	public PaddedIcons(IconCatalog icons, byte slotNumber, int yOffset) {
		setY(yOffset);
		build(icons, slotNumber);
	}

	boolean firstCall = true;

	/**
	 * For slotNumber 3 the ring is 0→1→2→0 and counters is {1,2,0}; slotNumber must be at least 1.
	 */
	private void build(IconCatalog icons, byte slotNumber) {
		iconsRef = icons;
		Slot first = new Slot((byte) 0);
		slots = new Slot[slotNumber];
		Slot last = first;
		int i = 1;
		counters = new short[slotNumber];
		for (; i < slotNumber; i++) {
			Slot slot = new Slot((byte) i);
			slot.previous = last;
			last.next = slot;
			last = slot;
			slots[i] = last;
			counters[i - 1] = (short) i;
		}
		counters[i - 1] = 0;
		slots[0] = first;
		first.previous = last;
		last.next = first;
		firstSlot = first;
		positions = new float[slotNumber];
		// This also resets every slot's contentId to 0.
		computePositions(getOffset());
	}

	public PaddedIcons(IconCatalog icons, byte slotNumber) {
		build(icons, slotNumber);
	}

	public void setPosition(int x, int y) {
		setY(y);
		setX(x);
		float offset = getOffset();
		// These positions leave out getX(), unlike computePositions; draw adds getX() on its own.
		for (int j = 0; j < positions.length; j++)
			positions[j] = offset + (j * iconsRef.getWidth());
	}

	/** The gap between the left border of the actor, and the first icon **/
	public float getOffset() {
		return 0;
	}

	protected void computePositions(float offset) {
		for (int j = 0; j < positions.length; j++) {
			// Uses getX() as it is at call time.
			positions[j] = getX() + offset + (j * iconsRef.getWidth());
			slots[j].contentId = (short) 0;
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.setColor(1, 1, 1, 1);
		Slot s = firstSlot;
		// peFlag is raised only for the frame in which firstSlot changed and is cleared at the end
		// of draw.
		if (s != last1stSloat)
			peFlag = true;
		last1stSloat = s;
		int idx = 0;
		
		// the first slot is the active one, drawn raised above the others
		iconsRef.drawIconHD(s, batch, getX(), getY() + ACTIVE_OFFSET);
		
		// Walks the ring once. Empty slots are skipped and take no position, so with slot 1 empty,
		// slot 2 is drawn at positions[0].
		while ((s = s.next) != firstSlot) {
			if (s.number > 0) {
				iconsRef.drawIconHD(s, batch, getX() + positions[idx], getY());
				idx = counters[idx];
			}
		}
		peFlag = false;
	}

	/**
	 * Returning null means the bar never receives touch input.
	 */
	@Override
	public Actor hit(float X, float Y, boolean touchable) {
		return null;
	}

	/**
	 * The class is not static, so decreaseStock can call the owning bar's notifyStockUpdated.
	 */
	public final class Slot {
		public short contentId;
		public short contentType;
		public byte number;
		public Slot next;
		public Slot previous;
		public byte meta;
		public byte idx;
		public ParticleEffect pe;
		public boolean lock;

		public Slot() {

		}

		public Slot(byte idx) {
			this.idx = idx;
		}
		
		public void decreaseStock(byte quantity) {
			// number is a byte; the slot is cleared only when the count lands exactly on 0.
			number -= quantity;
			if (number == 0) {
				contentId = 0;
				contentType = 0;
			}
			notifyStockUpdated(this);
		}

		@Override
		public String toString() {
			return contentId + "(" + contentType + ")x" + number;
		}
	}

	public void setInBar(short contentId, int idx) {
		// This sets the count to 1 and leaves contentType unchanged.
		slots[idx].contentId = contentId;
		slots[idx].number = 1;
	}
	
	/**
	 * Empty hook that runs after each decreaseStock.
	 */
	public void notifyStockUpdated(Slot s) {
		
	}
	
}
