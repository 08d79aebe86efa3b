/*
 * Shows a queue of text messages on a scene2d label, each fading out after a time limit, with an
 * optional warning icon. Messages live in a doubly linked list between two sentinel lines. add,
 * add with a duration, and addAndReplace splice lines in before the tail sentinel, and put the
 * label back into the container when the list was empty. draw walks the list every frame: it ages
 * each line, draws the live ones stacked upward, and unlinks expired ones. When the list becomes
 * empty, the label removes itself.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;

public class GAnnounce extends Label {

	/**
	 * Gestionnaire d'affichage de messages, se deplacant d'un message au suivant
	 */

		class Line {
			float duration;
			/**
			 * When set, draw derives this line's time from the wall clock stored in ls.dispT
			 * instead of summing frame deltas; only the reusable ls line is given this flag.
			 */
			boolean skip1st = false;
			String text;
			public float time;
			Line next;
			Line previous;
			public long dispT;

			public Line(String txt) {
				text = txt;
				time = 0;
				
			}

			/**
			 * Passing true builds the head sentinel and links a fresh tail sentinel after it; line
			 * and last are this pair, so an empty list is line.next.next == null.
			 */
			Line(boolean sentinel) {
				if (sentinel) {
					next = new Line(false);
					next.previous = this;
				}
			}
		}

		float warnX;
		float warnY;
		boolean oneRow;
		Texture warningImg;
		
		public GAnnounce(Boolean oneRow, LabelStyle style, float duration, GUI container) {
			super("", style);
			this.oneRow = oneRow;
			this.duration = duration;
			this.container = container;
		}

		public void warn(Texture t, String msg) {
			warningImg = t;
			addAndReplace(msg);
			
			// Centres the icon horizontally on the label's x, e.g. a 32-pixel-wide texture with
			// the label at x=100 is drawn from x=84.
			warnX = getX() - t.getWidth() / 2;
			warnY = getY();
		}
		
		public void setBold() {
			alpha = 1;
			bold = true;
		}
		
		/**
		 * Reuses the single ls line. It is linked in only when it is not already in the list;
		 * otherwise only its text and clock are reset.
		 */
		public void addAndReplace(final String text) {
			// An empty list means draw has detached the label, so it is re-added before any
			// message can show.
			if (line.next.next == null) {
				container.addActor(this);
			}
			// After draw unlinks ls, its previous field still names the old neighbour, whose next
			// no longer points back; that mismatch shows ls must be spliced in again.
			if (ls.previous == null || ls.previous.next != ls) {
				add1Line(ls);
			}
			ls.text = text;
			ls.time = 0;
			ls.dispT = System.currentTimeMillis();
			ls.skip1st = true;
		}

		public void add(final String txt) {

			if (line.next.next == null) {
				container.addActor(this);			
			}
			
			Line l = new Line(txt);
			
			add1Line(l);
			
		}
		
		/**
		 * Inserts l just before the tail sentinel, so lines are drawn oldest first.
		 */
		private void add1Line(final Line l) {
			l.previous = last.previous;
			l.next = last;
			last.previous.next = l;
			last.previous = l;			
		}

		@Override
		public void draw(final Batch batch, final float parentAlpha) {
			if (warningImg != null) {
				batch.draw(warningImg, warnX, warnY);
			}
			Line l = line.next;
			// The origin fields hold the starting position so x can be restored after each line
			// and y after the whole pass.
			setOriginX(getX());
			setOriginY(getY());
			
			float d = duration;
			// Only the first queued line's duration is read, and it applies to every line in this
			// pass; zero falls back to the constructor's duration.
			if (l.duration != 0) d = l.duration;
			
			while (l.next != null) {
				if (l.skip1st) {
					// The long millisecond difference is divided in integer arithmetic, so this
					// time moves in whole seconds, e.g. 2500 ms gives 2.
					l.time = (System.currentTimeMillis() - ls.dispT) / 1000;
				}
				else	l.time += Gdx.graphics.getDeltaTime();
				setText(l.text);				
				if (l.time < d) {					
					layout.setText(getStyle().font, getText());
			
					// Centres the text on the anchor x and raises y by a density-scaled 17 for
					// each visible line, so later lines stack above earlier ones.
					setX(getX() - layout.width / 2);
					setY(getY() + GUI.fit2Density(17));
					
					// Draws a black copy one unit to the left first, then restores the style
					// colour and x.
					if (contrast) {
						Color c = getStyle().fontColor;
						setX(getX() - 1);
						getStyle().fontColor = Color.BLACK;
						super.draw(batch, alpha);
						getStyle().fontColor = c;
						setX(getX() + 1);
					}
					super.draw(batch, alpha);
				
					if (bold) {
						setX(getX() + 1);
						super.draw(batch, alpha);
					}
						
					setX(getOriginX());
					// In one-row mode only the oldest live line is drawn, and the lines after it
					// are not aged until it expires.
					if (oneRow) break;
					}
				else {
					// l keeps its own next pointer after being unlinked, so the walk continues
					// from it.
					l.previous.next = l.next;
					l.next.previous = l.previous;

					// Once nothing is queued, the label detaches itself and drops the warning
					// icon.
					if (line.next.next == null) {
						remove();
						warningImg = null;
					}

				}
				
				l = l.next;
			}

			setY(getOriginY());
		};
		GUI container;

		Line line = new Line(true);
		Line last = line.next;
		protected boolean contrast = false;
		public boolean event;
		float duration = 0;
		/**
		 * Passed to Label.draw in place of the parent's alpha; setBold raises it to 1.
		 */
		float alpha = 0.75f;
		GlyphLayout layout = new GlyphLayout();
		/**
		 * The single line reused by addAndReplace and warn, so repeated calls rewrite one message
		 * instead of queuing new ones.
		 */
		Line ls = new Line("");
		public boolean bold;

		/**
		 * Behaves like add, but d replaces the default lifetime; as draw reads only the first
		 * line's duration, it takes effect while this line is at the head.
		 */
		public void add(String txt, float d) {
			if (line.next.next == null) {
				container.addActor(this);			
			}
			Line l = new Line(txt);
			l.duration = d;
			add1Line(l);
		}
}
